package game.menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Icons of one size side by side in one image: 0 select, 1 back, 2 cancel, 3 and 4 left and
 * right arrows, 5 and 6 down and up arrows.
 */
public final class IconSet {

    private Image image;
    private int width;

    public IconSet(Image image, int count) {
        this.image = image;
        this.width = image.getWidth() / count;
    }

    public int getWidth(int icon) {
        return this.width;
    }

    public int getHeight(int icon) {
        return this.image.getHeight();
    }

    /**
     * Draws at most clipWidth by clipHeight pixels of the icon.
     */
    public void draw(Graphics g, byte icon, int x, int y, int clipWidth, int clipHeight, int anchor) {
        g.drawRegion(this.image, icon * this.width, 0, Math.min(this.width, clipWidth), Math.min(this.image.getHeight(), clipHeight), 0, x, y, anchor);
    }
}
