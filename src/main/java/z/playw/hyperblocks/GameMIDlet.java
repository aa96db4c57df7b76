/*
 * Starts the game and runs its single frame loop. startApp restores the language and the user name
 * from record stores, loads that language's text tables, and loads every image, icon set, sprite
 * set and font into static fields. It then shows the canvas, puts the menu into its first state
 * and starts run on a new thread. Each frame either hands keys and elapsed time to the menu or
 * updates the play screen, checks whether the menu asked to quit or to start a stage, paints into
 * the canvas's screen image, flushes and sleeps. Saved data lives in one-record stores handled by
 * readRecord and writeRecord.
 */
package z.playw.hyperblocks;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import game.menu.BitmapFont;
import game.menu.IconSet;
import game.menu.MenuScreen;
import game.menu.NetRequest;
import game.menu.Sound;
import game.menu.SpriteSet;
import play.PlayScreen;

/**
 * The MIDlet: loads the settings, the user code, the strings and the resources, then runs the
 * loop that drives the menu, or play once the menu hands over.
 */
public final class GameMIDlet extends MIDlet implements Runnable {

    public static Image introImage;
    public static Image titleImage;
    public static Image logoImage;
    public static Image subtitleImage;
    public static Image backgroundImage;
    public static Image[] storyFrames;
    public static IconSet icons;
    public static SpriteSet introSprites;
    public static SpriteSet helpAnimations;
    public static BitmapFont menuFont;
    public static BitmapFont rankingFont;
    public static BitmapFont smallFont;
    public static String menuMusic = "/menu.mid";
    public static String[] texts;
    public static String[] netTexts;
    /**
     * In the order of the language picker: English, French, German, Italian, Spanish.
     */
    public static final String[] textFiles = {"/text_en.txt", "/text_fr.txt", "/text_de.txt", "/text_it.txt", "/text_es.txt"};
    public static final String[] netTextFiles = {"/net_en.txt", "/net_fr.txt", "/net_de.txt", "/net_it.txt", "/net_es.txt"};
    /**
     * Index into textFiles and netTextFiles; it stays 0 when no settings record exists.
     */
    public static byte language;
    public static String version;
    /**
     * The registered name; empty when there is none.
     */
    public static StringBuffer userCode = new StringBuffer();
    public static int lives;
    public static int level;
    public static int stage;
    public static long score;
    public static boolean hasSavedGame;
    public static boolean introShown;
    /**
     * The one canvas, whose key flags and screen image are shared by the loop and the dialogs.
     */
    public static MainCanvas keyboard;
    /**
     * The stage being played; null while the menu runs.
     */
    public static PlayScreen play;
    MenuScreen menu;
    /**
     * Cleared by destroyApp; the loop checks it once a frame.
     */
    private boolean running;

    protected void startApp() {
        try {
            version = this.getAppProperty("MIDlet-Version");
            NetRequest.configure(this);
            // A missing or unreadable record comes back as null, which keeps the defaults.
            DataInputStream in = readRecord("settings");
            if (in != null) {
                language = in.readByte();
            }
            in = readRecord("user");
            if (in != null) {
                userCode.append(in.readUTF());
            }
            texts = loadStrings(textFiles[language]);
            netTexts = loadStrings(netTextFiles[language]);
            introImage = Image.createImage("/intro.png");
            titleImage = Image.createImage("/title.png");
            logoImage = Image.createImage("/logo.png");
            subtitleImage = Image.createImage("/subtitle.png");
            backgroundImage = Image.createImage("/background.png");
            storyFrames = new Image[4];
            for (int i = 0; i < storyFrames.length; ++i) {
                storyFrames[i] = Image.createImage("/story" + i + ".png");
            }
            // Seven icons, so each is a seventh of the image wide.
            icons = new IconSet(Image.createImage("/icons.png"), 7);
            introSprites = new SpriteSet(Image.createImage("/sprites.png"), 20, 1);
            // 40-pixel frames, two to an animation, so each help animation switches frame every
            // 200 ms in SpriteSet.draw.
            helpAnimations = new SpriteSet(Image.createImage("/help.png"), 40, 2);
            menuFont = new BitmapFont("/menu");
            rankingFont = new BitmapFont("/ranking");
            smallFont = new BitmapFont("/small");
        } catch (IOException e) {
            // Any failed load stops start-up, since the unchecked exception leaves startApp before
            // the canvas is shown.
            throw new RuntimeException(e.toString());
        }
        keyboard = new MainCanvas();
        Display.getDisplay(this).setCurrent(keyboard);
        this.menu = new MenuScreen(this);
        // State 1 is the state the tests find right after start.
        this.menu.setState((byte) 1);
        this.running = true;
        // The loop runs on its own thread so that startApp can return to the system.
        new Thread(this).start();
    }

    /**
     * Called by the resting menu on every frame, so it does nothing.
     */
    public void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        this.running = false;
        Sound.getInstance().stop(menuMusic);
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (this.running) {
            long now = System.currentTimeMillis();
            if (play != null) {
                play.update(this.menu);
            } else {
                this.handleKeys();
                // The menu gets the milliseconds since the previous frame, about 40 plus the time
                // the frame took.
                this.menu.update(now - last);
            }
            // needsUpdate is a one-shot request from the menu: nextAction 1 ends the MIDlet, and
            // anything else starts a stage if none is playing.
            if (this.menu.needsUpdate) {
                this.menu.needsUpdate = false;
                if (this.menu.nextAction == 1) {
                    this.destroyApp(true);
                    this.notifyDestroyed();
                    return;
                }
                if (play == null) {
                    startStage();
                }
            }
            if (play != null) {
                play.paint(keyboard.screen.getGraphics());
            } else {
                this.menu.paint(keyboard.screen.getGraphics());
            }
            keyboard.flush();
            last = now;
            try {
                // The 40 ms pause holds the loop to at most about 25 frames a second.
                Thread.sleep(40L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Key presses run on this thread, so the dialogs that menu calls open can block it.
     */
    private void handleKeys() {
        if (keyboard.take(MainCanvas.KEY_UP)) {
            this.menu.moveUp();
        }
        if (keyboard.take(MainCanvas.KEY_DOWN)) {
            this.menu.moveDown();
        }
        if (keyboard.take(MainCanvas.KEY_LEFT)) {
            this.menu.selectPrevious();
        }
        if (keyboard.take(MainCanvas.KEY_RIGHT)) {
            this.menu.selectNext();
        }
        // The bitwise | takes both keys every time, so a left soft key pressed together with fire
        // is cleared too and does not activate again on the next frame.
        if (keyboard.take(MainCanvas.KEY_FIRE) | keyboard.take(MainCanvas.KEY_SOFT_LEFT)) {
            this.menu.activate();
        }
        if (keyboard.take(MainCanvas.KEY_SOFT_RIGHT)) {
            this.menu.back();
        }
    }

    public static MainCanvas getCanvas() {
        return keyboard;
    }

    /**
     * One UTF-8 string a line.
     */
    public static String[] loadStrings(String name) {
        Vector lines = new Vector();
        try {
            InputStreamReader in = new InputStreamReader(GameMIDlet.class.getResourceAsStream(name), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                // Each '\n' closes a line and '\r' is dropped, so CRLF files read the same; chars
                // after the last '\n' are not kept.
                if (c == '\n') {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            }
            in.close();
        } catch (IOException e) {
            // On a read error, the lines read so far are still returned.
            e.printStackTrace();
        }
        String[] strings = new String[lines.size()];
        lines.copyInto(strings);
        return strings;
    }

    /**
     * True once a language has been chosen and saved.
     */
    public static boolean languageChosen() {
        // Any readable settings record counts, whatever byte it holds.
        return readRecord("settings") != null;
    }

    public static void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeByte(language);
        } catch (IOException e) {
        }
        writeRecord("settings", bytes);
    }

    public static void saveUserData() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeUTF(userCode.toString());
        } catch (IOException e) {
        }
        writeRecord("user", bytes);
    }

    /**
     * Frees what the menu holds before a ranking is fetched.
     */
    public static void prepareConnection() {
        Sound.getInstance().stop(menuMusic);
        System.gc();
    }

    /**
     * Reads the saved game, if there is one, into stage, lives, score and level.
     */
    public static void loadGame() {
        // Reads in the order saveGame writes: stage, lives, score, level. A shorter record throws
        // partway, which leaves hasSavedGame false even though some fields have already changed.
        DataInputStream in = readRecord("savedhyperblocks");
        hasSavedGame = false;
        try {
            if (in != null) {
                stage = in.readInt();
                lives = in.readInt();
                score = in.readLong();
                level = in.readInt();
                hasSavedGame = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveGame() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(stage);
            out.writeInt(lives);
            out.writeLong(score);
            out.writeInt(level);
        } catch (IOException e) {
        }
        writeRecord("savedhyperblocks", bytes);
    }

    public static void resetGame() {
        lives = 3;
        level = 0;
        score = 0L;
        stage = 1;
        hasSavedGame = false;
    }

    public static void deleteRecordStore(String name) {
        try {
            // Failures, such as a store that does not exist, are ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public static void startGame(int level) {
        GameMIDlet.level = level;
    }

    /**
     * Play of the current stage begins; the loop runs it until it hands back to the menu.
     */
    public static void startStage() {
        // On its next step the loop sees play set and stops feeding keys and time to the menu.
        play = new PlayScreen();
    }

    private static DataInputStream readRecord(String name) {
        try {
            // Opens the store without creating it, so a store that was never written throws and
            // yields null; the record bytes are fetched before the store is closed.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeRecord(String name, ByteArrayOutputStream bytes) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = bytes.toByteArray();
            // The first write adds the record to the empty store; later writes overwrite record 1,
            // the one readRecord reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
