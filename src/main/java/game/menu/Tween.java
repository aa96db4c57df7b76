package game.menu;

/**
 * Linear movement between two values over a duration.
 */
public final class Tween {

    public static int interpolate(int from, int to, long elapsed, long duration) {
        return from + (int) ((long) (to - from) * elapsed / duration);
    }
}
