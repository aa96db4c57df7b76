/*
 * Sets the clip to the full 132x176 screen and fills rectangles in a given colour.
 */
package game.menu;

import javax.microedition.lcdui.Graphics;

/**
 * Drawing helpers for the 132x176 screen.
 */
public final class GraphicsUtil {

    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 132, 176);
    }

    public static void clearArea(Graphics g, int x, int y, int width, int height) {
        // setColor keeps only the low 24 bits of this value, which are zero, so the area is filled
        // black.
        fillArea(g, x, y, width, height, -16777216);
    }

    public static void fillArea(Graphics g, int x, int y, int width, int height, int colour) {
        g.setColor(colour);
        g.fillRect(x, y, width, height);
    }
}
