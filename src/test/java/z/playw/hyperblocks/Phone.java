/*
 * Drives the game in a headless MicroEmulator session for the tests. start launches the emulator
 * with the JAD's properties and waits until the GameMIDlet has built its menu, then keeps both in
 * static fields that the other helpers read, so start must run first. Keys go straight to the
 * midlet's keyboard canvas, each followed by a short pause. waitUntil polls a condition and fails
 * the test after twenty seconds. inDialog finds a blocked dialog by reading thread stack traces,
 * and field reads private state by reflection.
 */
package z.playw.hyperblocks;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import game.menu.MenuScreen;

/**
 * Starts the game in MicroEmulator's headless host, as the JAD sets it up, and presses its keys.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static GameMIDlet midlet;
    static MenuScreen menu;

    static void start() {
        Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", "HyperBlocks.jad", GameMIDlet.class.getName()});
        // Waits for the menu as well as the midlet, because the midlet can be current before its
        // menu exists; reading it earlier would store a null menu.
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && ((GameMIDlet) MIDletBridge.getCurrentMIDlet()).menu != null);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        menu = midlet.menu;
    }

    /**
     * From a fresh start through the intro, the language picker (English) and the title, answered
     * with the given key, to the finished main menu.
     */
    static void startToMainMenu(int titleKey) {
        start();
        // Each key is pressed only after the menu reaches the state that takes it, so no press is
        // lost while a screen is still coming up.
        waitUntil(() -> menu.state == 8);
        press(FIRE);
        waitUntil(() -> menu.state == 0);
        press(titleKey);
        waitUntil(() -> menu.state == 2);
        // Any phase other than 16 still needs one more FIRE before the main menu is finished.
        if ((Byte) field(menu, "phase") != 16) {
            press(FIRE);
        }
    }

    static void press(int keyCode) {
        GameMIDlet.keyboard.keyPressed(keyCode);
        // The pause gives the game loop time to take the key before the next press replaces it.
        pause(200);
    }

    static void pressAll(int keyCode, int times) {
        for (int i = 0; i < times; ++i) {
            press(keyCode);
        }
    }

    /**
     * Waits until the loop thread waits for an answer in Dialogs.method, then presses the key.
     */
    static void answer(String method, int keyCode) {
        waitUntil(() -> inDialog(method));
        press(keyCode);
    }

    static boolean inDialog(String method) {
        // Stack arrays list the innermost call first, so a match needs Dialogs.answer before
        // method in the array, meaning method called answer and is blocked waiting for a key.
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            // Reset for each thread so frames from different threads are never combined.
            boolean answering = false;
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().equals("game.menu.Dialogs")) {
                    if (frame.getMethodName().equals("answer")) {
                        answering = true;
                    } else if (answering && frame.getMethodName().equals(method)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.getAsBoolean()) {
            // Fails the test with "timed out" once twenty seconds have passed without the
            // condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(20);
        }
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the object's own class, so inherited fields are not
            // found.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Turns any reflection failure into a test failure instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    static int selected() {
        return (Integer) field(menu, "selectedIndex");
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
