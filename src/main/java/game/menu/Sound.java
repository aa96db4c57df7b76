/*
 * Keeps one shared player. play closes any current player before starting the named MIDI resource.
 * If creating or starting it fails, no player is kept.
 */
package game.menu;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI resource at a time on MMAPI; with no audio device it stays quiet.
 */
public final class Sound {

    private static Sound instance;
    public boolean enabled;
    private Player player;

    public static Sound getInstance() {
        if (instance == null) {
            instance = new Sound();
        }
        return instance;
    }

    public void play(String music) {
        this.stop(music);
        try {
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream(music), "audio/midi");
            this.player.start();
        } catch (Exception e) {
            this.player = null;
        }
    }

    public void stop(String music) {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
    }

    public boolean isPlaying() {
        // Only the STARTED state counts, so a tune that has ended reads false.
        return this.player != null && this.player.getState() == Player.STARTED;
    }
}
