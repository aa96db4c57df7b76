package game.menu;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.hyperblocks.MainCanvas;

/**
 * Message boxes drawn over the current screen. Each blocks the calling thread until it is
 * answered with the canvas keys: buttons bit 1 shows the icon iconIds[0] and takes the accept
 * keys (fire, left soft key), bit 2 shows the last of iconIds and takes the right soft key.
 */
public final class Dialogs {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /**
     * Returns 1 for accept and 2 for decline; a notice (buttonMode 0) returns 1 for either. No
     * caller passes a picture.
     */
    public static int show(String message, BitmapFont font, int colour, int buttonMode, byte buttons, IconSet icons, byte[] iconIds, Image picture, MainCanvas canvas) {
        canvas.reset();
        while (true) {
            Graphics g = canvas.screen.getGraphics();
            int bottom = drawBox(g, message, font, colour, icons.getHeight(0) + 4);
            drawButtons(g, buttons, icons, iconIds, bottom);
            int answer = answer(canvas, buttons);
            if (answer != 0) {
                return buttonMode == 0 ? 1 : answer;
            }
        }
    }

    /**
     * Shows the message until the thread ends.
     */
    public static void waitFor(String message, BitmapFont font, int colour, Thread thread, MainCanvas canvas) {
        while (thread.isAlive()) {
            drawBox(canvas.screen.getGraphics(), message, font, colour, 0);
            canvas.flush();
            try {
                thread.join(50L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Name entry: up and down change the last letter, right adds one, left removes one. Accept
     * returns the text when it is empty or has min letters; decline returns "".
     */
    public static String input(String prompt, BitmapFont font, int colour, byte buttons, IconSet icons, byte[] iconIds, Image picture, MainCanvas canvas, int min, int max) {
        StringBuffer text = new StringBuffer();
        canvas.reset();
        while (true) {
            Graphics g = canvas.screen.getGraphics();
            int bottom = drawBox(g, prompt, font, colour, font.height + icons.getHeight(0) + 12);
            int fieldY = bottom - icons.getHeight(0) - font.height - 10;
            g.setColor(-1);
            g.fillRect(30, fieldY, 72, font.height + 4);
            g.setColor(-16777216);
            g.fillRect(31, fieldY + 1, 70, font.height + 2);
            font.drawString(g, text.toString() + "_", 66, fieldY + 2, Graphics.TOP | Graphics.HCENTER);
            drawButtons(g, buttons, icons, iconIds, bottom);
            int last = text.length() - 1;
            boolean up = canvas.take(MainCanvas.KEY_UP);
            if ((up || canvas.take(MainCanvas.KEY_DOWN)) && last >= 0) {
                int letter = LETTERS.indexOf(text.charAt(last)) + (up ? 1 : LETTERS.length() - 1);
                text.setCharAt(last, LETTERS.charAt(letter % LETTERS.length()));
            }
            if (canvas.take(MainCanvas.KEY_RIGHT) && text.length() < max) {
                text.append('A');
            }
            if (canvas.take(MainCanvas.KEY_LEFT) && last >= 0) {
                text.setLength(last);
            }
            switch (answer(canvas, buttons)) {
                case 1:
                    if (text.length() == 0 || text.length() >= min) {
                        return text.toString();
                    }
                    break;
                case 2:
                    return "";
            }
        }
    }

    /**
     * A box across the screen with the wrapped message, room below it for extra pixels; returns
     * the y of the box bottom.
     */
    private static int drawBox(Graphics g, String message, BitmapFont font, int colour, int extra) {
        char[] chars = message.toCharArray();
        short[][] lines = font.wrap(chars, 112);
        int height = lines.length * (font.height + font.spacing) + 12 + extra;
        int y = 176 - height >> 1;
        GraphicsUtil.resetClip(g);
        GraphicsUtil.fillArea(g, 4, y, 124, height, -1);
        GraphicsUtil.fillArea(g, 5, y + 1, 122, height - 2, colour);
        font.drawLines(g, chars, lines, 10, y + 6, 112, Graphics.TOP | Graphics.HCENTER, 0, lines.length);
        return y + height;
    }

    private static void drawButtons(Graphics g, byte buttons, IconSet icons, byte[] iconIds, int bottom) {
        if ((buttons & 1) != 0) {
            icons.draw(g, iconIds[0], 8, bottom - 3, 132, 176, Graphics.BOTTOM | Graphics.LEFT);
        }
        if ((buttons & 2) != 0) {
            icons.draw(g, iconIds[iconIds.length - 1], 124, bottom - 3, 132, 176, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Shows the frame, waits a moment and reads the answer keys: 1 accept, 2 decline, 0 none.
     */
    private static int answer(MainCanvas canvas, byte buttons) {
        canvas.flush();
        try {
            Thread.sleep(40L);
        } catch (InterruptedException e) {
            return 2;
        }
        if ((buttons & 1) != 0 && (canvas.take(MainCanvas.KEY_FIRE) | canvas.take(MainCanvas.KEY_SOFT_LEFT))) {
            return 1;
        }
        return (buttons & 2) != 0 && canvas.take(MainCanvas.KEY_SOFT_RIGHT) ? 2 : 0;
    }
}
