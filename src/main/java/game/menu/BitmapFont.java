/*
 * Draws text from one strip of glyphs. The constructor loads the strip and a table of glyph
 * widths, then turns the widths into x offsets into the strip, and glyph maps each char to a slot
 * in that table. Measuring, wrapping and drawing all sum or step by those widths. wrap produces
 * {start, end} pairs that drawLines draws, and drawInBox chains the two and adds vertical
 * placement, while drawString measures a single unwrapped line to honour its anchor.
 */
package game.menu;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A font drawn from a strip of glyphs: name.png holds the glyphs of characters 32 to 126 and 160
 * to 255 side by side, name.fnt the height, the line spacing and one width a glyph.
 */
public final class BitmapFont {

    public byte height;
    public byte spacing;
    private Image glyphs;
    /**
     * 95 glyphs for 32 to 126 plus 96 for 160 to 255, so the .fnt file must hold at least this
     * many width bytes after its two header bytes, or readFully throws an EOFException.
     */
    private byte[] widths = new byte[191];
    private short[] offsets = new short[191];

    public BitmapFont(String name) throws IOException {
        this.glyphs = Image.createImage(name + ".png");
        DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream(name + ".fnt"));
        this.height = in.readByte();
        this.spacing = in.readByte();
        in.readFully(this.widths);
        in.close();
        // Each offset is the running sum of the widths before that glyph: widths 3, 4, 5 give
        // offsets 0, 3, 7.
        for (int i = 1; i < this.widths.length; ++i) {
            this.offsets[i] = (short) (this.offsets[i - 1] + this.widths[i - 1]);
        }
    }

    private static int glyph(char c) {
        if (c >= ' ' && c < 127) {
            // ' ' is slot 0 and '~' slot 94; 160 minus 65 gives 95, so the upper range continues
            // the table right after.
            return c - 32;
        }
        // Characters outside the strip show as '?'.
        return c >= 160 && c <= 255 ? c - 65 : '?' - 32;
    }

    public int charsWidth(char[] chars) {
        return this.charsWidth(chars, 0, chars.length);
    }

    private int charsWidth(char[] chars, int start, int end) {
        int width = 0;
        for (int i = start; i < end; ++i) {
            width += this.widths[glyph(chars[i])];
        }
        return width;
    }

    /**
     * Splits the text into lines no wider than width, at spaces where it can and at every '\n';
     * each line is {start, end} in chars.
     */
    public short[][] wrap(char[] chars, int width) {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        int lineWidth = 0;
        // Runs one step past the end so the final line is closed by the same code that handles
        // '\n'; the newline char itself belongs to no line.
        for (int i = 0; i <= chars.length; ++i) {
            if (i == chars.length || chars[i] == '\n') {
                // Positions are kept as shorts, so the text must stay under 32768 chars.
                lines.addElement(new short[]{(short) start, (short) i});
                start = i + 1;
                space = -1;
                lineWidth = 0;
                continue;
            }
            if (chars[i] == ' ') {
                space = i;
            }
            lineWidth += this.widths[glyph(chars[i])];
            // i > start keeps at least one char on each line, so a glyph wider than width gets a
            // line of its own instead of an empty one.
            if (lineWidth > width && i > start) {
                // Breaks at the last space inside the line and drops that space, else breaks
                // before char i. With width 10 and 3-pixel glyphs, 'ab cd' overflows at 'c' (12),
                // giving {0, 2} and restarting at 3.
                int end = space > start ? space : i;
                lines.addElement(new short[]{(short) start, (short) end});
                start = space > start ? space + 1 : i;
                space = -1;
                // Recounts the carried-over width from the new start through char i, since the
                // chars after the space move to the next line.
                lineWidth = this.charsWidth(chars, start, i + 1);
            }
        }
        short[][] result = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws count lines from first on, one under the other, placed across width by the anchor's
     * horizontal part.
     */
    public void drawLines(Graphics g, char[] chars, short[][] lines, int x, int y, int width, int anchor, int first, int count) {
        for (int i = first; i < first + count && i < lines.length; ++i) {
            if (i >= 0) {
                int lineX = x;
                int lineWidth = this.charsWidth(chars, lines[i][0], lines[i][1]);
                if ((anchor & Graphics.HCENTER) != 0) {
                    // + and - bind before >>, so a 40-pixel line in a 100-pixel box moves right by
                    // 30.
                    lineX += width - lineWidth >> 1;
                } else if ((anchor & Graphics.RIGHT) != 0) {
                    lineX += width - lineWidth;
                }
                this.drawChars(g, chars, lines[i][0], lines[i][1], lineX, y);
            }
            // y advances for indices below 0 too, so a negative first leaves empty rows above the
            // text.
            y += this.height + this.spacing;
        }
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        char[] chars = text.toCharArray();
        int width = this.charsWidth(chars);
        if ((anchor & Graphics.HCENTER) != 0) {
            // The anchor names which point of the text sits at x, y: HCENTER with a 40-pixel
            // string moves x back by 20.
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.height;
        }
        this.drawChars(g, chars, 0, chars.length, x, y);
    }

    /**
     * Wraps the text to the box and places the lines in it by the anchor.
     */
    public void drawInBox(Graphics g, String text, int x, int y, int width, int height, int anchor) {
        char[] chars = text.toCharArray();
        short[][] lines = this.wrap(chars, width);
        // No spacing is counted below the last line: three lines of height 10 and spacing 2 take
        // 34 pixels.
        int textHeight = lines.length * (this.height + this.spacing) - this.spacing;
        if ((anchor & Graphics.VCENTER) != 0) {
            y += height - textHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y += height - textHeight;
        }
        this.drawLines(g, chars, lines, x, y, width, anchor, 0, lines.length);
    }

    private void drawChars(Graphics g, char[] chars, int start, int end, int x, int y) {
        for (int i = start; i < end; ++i) {
            int glyph = glyph(chars[i]);
            // Copies the glyph's column of the strip, untransformed, with its top-left corner at
            // x, y.
            g.drawRegion(this.glyphs, this.offsets[glyph], 0, this.widths[glyph], this.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += this.widths[glyph];
        }
    }
}
