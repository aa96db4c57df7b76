/*
 * STAND-IN, not the game: the block gameplay is not part of this code and is not rebuilt. This
 * plain screen only shows stage, lives and score and lets a player clear the stage (fire), lose
 * a life (right soft key) or pause (left soft key), handing back to the menu as the game does.
 */
package play;

import javax.microedition.lcdui.Graphics;

import game.menu.GraphicsUtil;
import game.menu.MenuScreen;
import game.menu.NetRequest;
import z.playw.hyperblocks.GameMIDlet;
import z.playw.hyperblocks.MainCanvas;

public final class PlayScreen {

    public void update(MenuScreen menu) {
        MainCanvas keys = GameMIDlet.keyboard;
        if (keys.take(MainCanvas.KEY_FIRE)) {
            // Stage cleared: the story comes before the next stage.
            GameMIDlet.score += 1000L * GameMIDlet.stage;
            GameMIDlet.play = null;
            menu.setState((byte) 16);
        } else if (keys.take(MainCanvas.KEY_SOFT_RIGHT)) {
            if (--GameMIDlet.lives == 0) {
                GameMIDlet.play = null;
                GameMIDlet.deleteRecordStore("savedhyperblocks");
                menu.setState(NetRequest.rankingEnabled ? (byte) 17 : (byte) 2);
            }
        } else if (keys.take(MainCanvas.KEY_SOFT_LEFT)) {
            GameMIDlet.saveGame();
            GameMIDlet.play = null;
            menu.setState((byte) 2);
        }
    }

    public void paint(Graphics g) {
        GraphicsUtil.resetClip(g);
        GraphicsUtil.fillArea(g, 0, 0, 132, 176, -16777216);
        GameMIDlet.menuFont.drawString(g, GameMIDlet.texts[15] + " " + GameMIDlet.stage, 66, 50, Graphics.TOP | Graphics.HCENTER);
        GameMIDlet.menuFont.drawString(g, GameMIDlet.texts[16] + " " + GameMIDlet.lives, 66, 80, Graphics.TOP | Graphics.HCENTER);
        GameMIDlet.menuFont.drawString(g, GameMIDlet.texts[35] + " " + GameMIDlet.score, 66, 110, Graphics.TOP | Graphics.HCENTER);
    }
}
