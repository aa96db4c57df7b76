/*
 * Presents a fixed 132x176 off-screen image. Game code draws into screen and calls flush, which
 * repaints and waits for paint to copy the image, centred, onto a black background. Key events set
 * one flag per game key, and the game thread clears the flags with take, clearKey or reset; these
 * methods are synchronized, so the event thread and the game thread never interleave on the flags.
 */
package z.playw.hyperblocks;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen canvas: whoever runs draws the 132x176 screen image and flushes it;
 * key presses are only recorded, for the running thread to take.
 */
public final class MainCanvas extends Canvas {

    public static final byte KEY_UP = 0;
    public static final byte KEY_DOWN = 1;
    public static final byte KEY_LEFT = 2;
    public static final byte KEY_RIGHT = 3;
    public static final byte KEY_FIRE = 4;
    public static final byte KEY_SOFT_LEFT = 5;
    public static final byte KEY_SOFT_RIGHT = 6;
    public final Image screen = Image.createImage(132, 176);
    private boolean[] pressed = new boolean[7];

    public MainCanvas() {
        this.setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Centres the image: on a 176x208 display it lands at 22, 16.
        g.drawImage(this.screen, this.getWidth() - 132 >> 1, this.getHeight() - 176 >> 1, Graphics.TOP | Graphics.LEFT);
    }

    protected synchronized void keyPressed(int keyCode) {
        // Raw codes are checked first; any key that is neither listed here nor mapped to one of
        // these game actions is ignored.
        switch (keyCode) {
            case -6:
                this.pressed[KEY_SOFT_LEFT] = true;
                return;
            case -7:
                this.pressed[KEY_SOFT_RIGHT] = true;
                return;
        }
        switch (this.getGameAction(keyCode)) {
            case UP:
                this.pressed[KEY_UP] = true;
                break;
            case DOWN:
                this.pressed[KEY_DOWN] = true;
                break;
            case LEFT:
                this.pressed[KEY_LEFT] = true;
                break;
            case RIGHT:
                this.pressed[KEY_RIGHT] = true;
                break;
            case FIRE:
                this.pressed[KEY_FIRE] = true;
        }
    }

    /**
     * True once for each press of the key.
     */
    public synchronized boolean take(byte key) {
        // The flag holds no count, so two presses between takes read as one.
        boolean wasPressed = this.pressed[key];
        this.pressed[key] = false;
        return wasPressed;
    }

    public synchronized void clearKey(byte key) {
        this.pressed[key] = false;
    }

    public synchronized void reset() {
        // Clears every flag, so presses made before a dialog opens cannot answer it.
        for (int i = 0; i < this.pressed.length; ++i) {
            this.pressed[i] = false;
        }
    }

    /**
     * Shows what has been drawn on the screen image.
     */
    public void flush() {
        this.repaint();
        // serviceRepaints returns once paint has run, so the image is on screen before the caller
        // draws into it again.
        this.serviceRepaints();
    }
}
