package game.menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of one size side by side in one image, grouped into animations of the same length.
 */
public final class SpriteSet {

    private Image image;
    private int width;
    private int framesPerAnimation;

    public SpriteSet(Image image, int width, int framesPerAnimation) {
        this.image = image;
        this.width = width;
        this.framesPerAnimation = framesPerAnimation;
    }

    public void drawFrame(Graphics g, int frame, int x, int y, byte transform) {
        this.drawFrame(g, frame, x, y, transform, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the frame of the animation that is showing at timeMillis, 200 ms a frame; centred
     * puts x at the middle of the frame rather than at its left edge.
     */
    public void draw(Graphics g, int animation, long timeMillis, int x, int y, byte transform, boolean centred) {
        int frame = animation * this.framesPerAnimation + (int) (timeMillis / 200L % this.framesPerAnimation);
        this.drawFrame(g, frame, x, y, transform, centred ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT);
    }

    public int getHeight(int animation) {
        return this.image.getHeight();
    }

    private void drawFrame(Graphics g, int frame, int x, int y, byte transform, int anchor) {
        g.drawRegion(this.image, frame * this.width, 0, this.width, this.image.getHeight(), transform, x, y, anchor);
    }
}
