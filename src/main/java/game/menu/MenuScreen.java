/*
 * Runs the game's front-end screens on a 132 by 176 display, with one byte state selecting what
 * update, paint and the key handlers (moveUp, moveDown, selectPrevious, selectNext, activate,
 * back) do. setState rebuilds the item list and layout for each state, and may call itself again
 * to redirect. Animations advance in update from an accumulated elapsedTime, moving phase and
 * counter fields that the paint methods read. The online ranking states run blocking network
 * exchanges from inside setState: an account check, optional name registration, a score upload and
 * a ranking download, each looping until a success status or handleResponse ends it, with failures
 * sending the screen back to state 2. The web entry packs a code into bytes, encrypts them with
 * XTEA under cipherKey and opens the resulting URL through the MIDlet's platformRequest.
 */
package game.menu;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import z.playw.hyperblocks.GameMIDlet;
import z.playw.hyperblocks.MainCanvas;

/**
 * Every position and size below assumes the fixed 132 by 176 screen, so 66 and 88 are its centre
 * and 161 is the top of the 15-pixel bottom bar.
 */
public final class MenuScreen {

    // XTEA key for the web request payload (placeholder)
    public static int[] cipherKey = {0x00000000, 0x00000000, 0x00000000, 0x00000000};

    /**
     * Filled by readScores and set to null when the server reports zero entries; setState 18 and
     * 19 and paintHighscores test for null.
     */
    public ScoreEntry[] rows;

    /**
     * One ranking line as read by readScores and drawn by paintHighscores.
     */
    public static class ScoreEntry {

        public int rank;   // posición en el ranking (1, 2, 3, ...)
        /**
         * Compared with GameMIDlet.userCode in paintHighscores to highlight the player's own row.
         */
        public String name;
        /**
         * Three raw bytes from the stream turned into a String with the platform default charset.
         */
        public String code;
        /**
         * Drawn as a plain decimal number with Long.toString, not formatted as a date.
         */
        public long timestamp;
        /**
         * Read as a long and cast to int, so values beyond the int range are truncated.
         */
        public int score;
    }

    /**
     * Reset to 0 by readScores and raised to 1 only when the last row gets a rank past the list;
     * setState 18 and 19 add it to the row count when computing maxScroll.
     */
    public int newEntries = 0;

    /**
     * Indexed by selectedIndex in state 8, so its order must match the five language labels added
     * in setState 8 and the text file arrays used in activate.
     */
    private static final String[] languageTitles = {"LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"};
    /**
     * slideX, slideY, bounceY and slideExtra are written by updateSlide and read by paintSlide
     * during state 1.
     */
    private int slideX;
    private int slideY;
    private int bounceY;
    private int slideExtra;
    private int hiddenX;
    private int centerX;
    private int imageWidth;
    private int logoX;
    private int logoY;
    private int subLogoX;
    private int subLogoY;
    private int bottomBarY;
    /**
     * Right end of the horizontal line currently growing in the intro grid, tweened from 0 to 132.
     */
    private int lineProgress;
    /**
     * Endpoints of the diagonal group being drawn, written by paintSpotlights and read by
     * updateIntro as its tween range.
     */
    private int lineLeftX;
    private int lineRightX;
    /**
     * Moving ends of the growing diagonals; diagBottomX mirrors diagTopX around the centre (132 -
     * diagTopX).
     */
    private int diagTopX;
    private int diagBottomX;
    private int diagEndY;
    /**
     * Counts of finished diagonal groups (0 to 4) and horizontal groups (0 to 6); the group whose
     * index equals the count is the one drawn part-way.
     */
    private int vLinesShown;
    private int hLinesShown;
    /**
     * Number of intro sprites revealed, stepped every 200 ms up to 10 in phase 12.
     */
    private int tickCount;
    private int cursorY;
    private int selectorY;
    private int hintY;
    /**
     * Vertical offsets that centre each icon in the 15-pixel bottom bar; added to bottomBarY to
     * get cursorY, selectorY and hintY.
     */
    private int arrowOffsetY;
    private int selectOffsetY;
    private int backOffsetY;
    /**
     * Current screen: 0 title, 1 slide intro, 2 main menu, 3 about, 4 extras, 6 ranking choice, 8
     * and 9 language, 10 web, 11 options, 13 instructions, 14 help, 15 continue or new, 16 story,
     * 17 to 19 online ranking, 20 delete confirmation.
     */
    public byte state;
    /**
     * Animation step inside a state: 0 to 4 for the slide in state 1, 10 to 16 for the main menu
     * intro, where 16 means the intro has ended and the menu accepts selections.
     */
    private byte phase;
    /**
     * False until the first setState finishes; paint draws nothing before then.
     */
    private boolean ready;
    /**
     * Set when the menu hands control back; nextAction then tells whether to start play (0) or
     * leave (1).
     */
    public boolean needsUpdate;
    public byte nextAction;
    /**
     * Start time of the current phase; compared with elapsedTime everywhere except state 16, where
     * it holds System.currentTimeMillis.
     */
    private long phaseStart;
    /**
     * Positions of each main menu item in itemLabels, recorded as the items are added;
     * rankingIndex and webIndex are assigned only when their feature flag is on.
     */
    private int playIndex;
    private int optionsIndex;
    private int rankingIndex;
    private int webIndex;
    private int extrasIndex;
    private int aboutIndex;
    private int exitIndex;
    /**
     * Index of the highlighted item; setState resets it to 0 through resetLists.
     */
    private int selectedIndex;
    /**
     * Number of selectable items, kept by hand next to itemLabels; the wrap-around in selectNext
     * and selectPrevious uses this, not the Vector size.
     */
    private int itemCount;
    /**
     * Number of wrapped lines that fit in the text box, computed by setText.
     */
    private int visibleLines;
    /**
     * First wrapped line shown; moved by the keys in states 3 and 13 and by time in state 16.
     */
    private int scrollOffset;
    /**
     * Geometry of the centred text box set by setText and used by the box, help and text painters.
     */
    private int boxWidth;
    private int boxHeight;
    private int boxX;
    private int boxY;
    private int textInsetX;
    private int textInsetY;
    private int splashX;
    private int splashY;
    /**
     * Milliseconds each story frame stays on screen in state 16.
     */
    private int frameDuration;
    private int maxScroll;
    private int scrollStep;
    private int visibleRows;
    /**
     * Sum of every deltaMs passed to update; all phase timers except state 16 measure against it.
     */
    private long elapsedTime;
    private long slideStart;
    private long tickStart;
    /**
     * One-shot flag that makes the next text or help paint clear the whole screen before drawing
     * the box.
     */
    private boolean redrawBackground;
    /**
     * Row layout of the ranking list, computed by initRows from the font heights.
     */
    private int rowCount;
    private int rowHeight;
    /**
     * Vertical scroll of the ranking list, 0 at the top and negative when scrolled down.
     */
    private int listScrollY;
    private int rankWidth;
    private int rowPadX;
    private int nameX;
    private int nameOffsetY;
    private int valueX;
    private int timeOffsetY;
    private int scoreOffsetY;
    private int rowGap;
    /**
     * Parallel lists: itemLabels holds the drawn text and itemValues the value passed to addItem,
     * which is the same string in every call here.
     */
    private Vector itemLabels;
    private Vector itemValues;
    private String bodyText;
    /**
     * Line ranges from menuFont.wrap for bodyText; its length is the line count used for scroll
     * limits.
     */
    private short[][] wrappedLines;
    private GameMIDlet midlet;
    /**
     * Time when silence after a finished track was first noticed; checkMusic restarts the music 3
     * seconds later.
     */
    private long musicTimer;
    /**
     * True right after music is started; checkMusic uses it to notice the first silent update and
     * stamp musicTimer.
     */
    private boolean soundDirty;
    private String listTitle;
    /**
     * Request kind sent by writeRequestType: 1 for the list of state 18, 2 for the list of state
     * 19.
     */
    public int requestType;
    /**
     * Name typed by the player or code proposed by the server; sent as raw bytes by
     * runNameRequest.
     */
    public String responseText;
    /**
     * Story frame shown in state 16, derived from elapsed time.
     */
    private byte frameIndex;

    public MenuScreen(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Places the intro image just off the left edge and computes its centred x; the shift binds
     * looser than the minus, so an image 60 wide gives centerX (132 - 60) >> 1 = 36 and hiddenX
     * -60.
     */
    private final void initSlide() {
        this.phaseStart = this.elapsedTime;
        this.imageWidth = GameMIDlet.introImage.getWidth();
        this.hiddenX = -this.imageWidth;
        this.centerX = 132 - GameMIDlet.introImage.getWidth() >> 1;
        this.slideX = this.hiddenX;
        // Centres the image vertically in the 109-pixel black band that paintSlide draws from y =
        // 40.
        this.slideY = 40 + (109 - GameMIDlet.introImage.getHeight() >> 1);
        this.slideExtra = 0;
        this.bounceY = 0;
    }

    /**
     * Lays out a centred box at least 120 wide and exactly 120 high and wraps text inside it minus
     * the insets; with width 120 and insets 4 and 26 the box sits at (6, 28), lines wrap at 112
     * and 68 pixels of height hold the visible lines.
     */
    private final void setText(String text, int width, int insetX, int insetY) {
        this.boxWidth = width < 120 ? 120 : width;
        this.boxHeight = 120;
        this.boxX = 132 - this.boxWidth >> 1;
        this.boxY = 176 - this.boxHeight >> 1;
        this.textInsetX = insetX;
        this.textInsetY = insetY;
        this.bodyText = text;
        this.scrollOffset = 0;
        // A null text only sets the box geometry, leaving wrappedLines and visibleLines as they
        // were, which the help screen relies on.
        if (text != null) {
            this.wrappedLines = GameMIDlet.menuFont.wrap(this.bodyText.toCharArray(), this.boxWidth - (this.textInsetX << 1));
            this.visibleLines = (this.boxHeight - (this.textInsetY << 1)) / (GameMIDlet.menuFont.height + GameMIDlet.menuFont.spacing);
        }
    }

    /**
     * Plays the state 1 intro as five timed phases, each ending by restamping phaseStart and
     * bumping phase: slide in over 1 s, pause 500 ms, widen the band over 1 s, grow it vertically
     * by 40 over 1 s, then slide out over 500 ms.
     */
    private final void updateSlide() {
        long elapsed = this.elapsedTime - this.phaseStart;
        switch (this.phase) {
            case 0:
                if (elapsed > 1000L) {
                    this.phaseStart = this.elapsedTime;
                    ++this.phase;
                } else {
                    this.slideX = Tween.interpolate(this.hiddenX, this.centerX, elapsed, 1000L);
                }
                break;
            case 1:
                if (elapsed > 500L) {
                    this.phaseStart = this.elapsedTime;
                    ++this.phase;
                }
                break;
            case 2:
                if (elapsed > 1000L) {
                    this.phaseStart = this.elapsedTime;
                    ++this.phase;
                } else {
                    // Makes the band's right end reach 14 pixels past the screen: paintSlide ends
                    // it at slideX + imageWidth + 7 + slideExtra, so this target puts it at 132 +
                    // 14 = 146, hiding the rounded corner off screen.
                    this.slideExtra = Tween.interpolate(0, 132 - (this.slideX + this.imageWidth + 7) + 14, elapsed, 1000L);
                }
                break;
            case 3:
                if (elapsed > 1000L) {
                    this.phaseStart = this.elapsedTime;
                    ++this.phase;
                } else {
                    this.bounceY = Tween.interpolate(0, 40, elapsed, 1000L);
                }
                break;
            case 4:
                if (elapsed > 500L) {
                    // After the slide out, the title screen follows when a language is stored,
                    // otherwise the language picker; setState changes state so updateSlide is not
                    // called again.
                    if (GameMIDlet.languageChosen()) {
                        this.setState((byte) 0);
                    } else {
                        this.setState((byte) 8);
                    }
                } else {
                    this.slideX = Tween.interpolate(this.centerX, 132, elapsed, 500L);
                }
        }
    }

    /**
     * Drives the main menu intro from phase 10 to 16: a 250 ms pause, the spotlight grid line by
     * line, ten sprites at 200 ms each, the logo and subtitle sliding in for 1 s each, and the
     * bottom bar rising in 500 ms.
     */
    private final void updateIntro() {
        long elapsed = this.elapsedTime - this.phaseStart;
        switch (this.phase) {
            case 10:
                if (elapsed > 250L) {
                    this.phaseStart = this.elapsedTime;
                    ++this.phase;
                    // Resets the grid counters and tween ends so phase 11 starts from a single
                    // point at the top centre.
                    this.vLinesShown = 0;
                    this.hLinesShown = 0;
                    this.slideStart = this.elapsedTime;
                    this.lineProgress = 0;
                    this.diagTopX = 66;
                    this.diagBottomX = 66;
                    this.diagEndY = 0;
                }
                break;
            case 11:
                // Diagonals grow first, one group per 166 ms; once all four are done the six
                // horizontal groups follow at the same pace.
                if (this.vLinesShown == 4) {
                    if (this.hLinesShown == 6) {
                        this.phaseStart = this.elapsedTime;
                        this.tickStart = this.elapsedTime;
                        this.tickCount = 0;
                        ++this.phase;
                    } else if ((elapsed = this.elapsedTime - this.slideStart) > 166L) {
                        this.slideStart = this.elapsedTime;
                        ++this.hLinesShown;
                        this.lineProgress = 0;
                    } else {
                        // The horizontal tween uses its own timer slideStart, restamped for each
                        // group, not phaseStart.
                        this.lineProgress = Tween.interpolate(0, 132, elapsed, 166L);
                    }
                } else if ((elapsed = this.elapsedTime - this.slideStart) > 166L) {
                    this.slideStart = this.elapsedTime;
                    ++this.vLinesShown;
                    this.diagEndY = 0;
                } else {
                    // lineLeftX and lineRightX come from the previous paintSpotlights call, which
                    // writes the endpoints of the group now growing, so this tween depends on
                    // paint having run for the current group.
                    this.diagTopX = Tween.interpolate(this.lineLeftX, this.lineRightX, elapsed, 166L);
                    this.diagBottomX = 132 - this.diagTopX;
                    this.diagEndY = Tween.interpolate(0, 176, elapsed, 166L);
                }
                break;
            case 12:
                elapsed = this.elapsedTime - this.tickStart;
                // Ten 200 ms ticks reveal one more sprite each in paintCharacters before the logo
                // phase starts.
                if (this.tickCount == 10) {
                    this.phaseStart = this.elapsedTime;
                    ++this.phase;
                } else if (elapsed > 200L) {
                    this.tickStart = this.elapsedTime;
                    ++this.tickCount;
                }
                break;
            case 13:
                if (elapsed > 1000L) {
                    this.phaseStart = this.elapsedTime;
                    ++this.phase;
                } else {
                    // Logo moves from fully off the left edge to horizontal centre; its y is the
                    // screen's vertical centre.
                    this.logoX = Tween.interpolate(-132, 132 - GameMIDlet.logoImage.getWidth() >> 1, elapsed, 1000L);
                    this.logoY = 176 - GameMIDlet.logoImage.getHeight() >> 1;
                }
                break;
            case 14:
                if (elapsed > 1000L) {
                    this.phaseStart = this.elapsedTime;
                    ++this.phase;
                } else {
                    // Subtitle enters from the right edge and stops at horizontal centre.
                    this.subLogoX = Tween.interpolate(132, 132 - GameMIDlet.subtitleImage.getWidth() >> 1, elapsed, 1000L);
                }
                break;
            case 15:
                if (elapsed > 500L) {
                    this.phaseStart = this.elapsedTime;
                    ++this.phase;
                } else {
                    // The bar rises from below the screen to 161, and the arrow and selector icons
                    // move with it through their fixed offsets.
                    this.bottomBarY = Tween.interpolate(176, 161, elapsed, 500L);
                    this.cursorY = this.bottomBarY + this.arrowOffsetY;
                    this.selectorY = this.bottomBarY + this.selectOffsetY;
                }
                break;
            case 16:
                // Remembers that the intro played so setupIntro shows the finished menu next time.
                GameMIDlet.introShown = true;
        }

    }

    /**
     * Puts every intro counter at its final value so the main menu draws in its finished form;
     * phase 16 also lets activate act on selections.
     */
    private final void showMainMenu() {
        this.phase = 16;
        this.vLinesShown = 4;
        this.hLinesShown = 6;
        this.tickCount = 10;
        this.logoX = 132 - GameMIDlet.logoImage.getWidth() >> 1;
        this.logoY = 176 - GameMIDlet.logoImage.getHeight() >> 1;
        this.subLogoX = 132 - GameMIDlet.subtitleImage.getWidth() >> 1;
        this.subLogoY = 176 - GameMIDlet.subtitleImage.getHeight() >> 1;
        this.bottomBarY = 161;
        this.selectOffsetY = 15 - GameMIDlet.icons.getHeight(0) >> 1;
        // The arrows sit one pixel lower here than in setupIntro and resetMenuLayout.
        this.arrowOffsetY = (15 - GameMIDlet.icons.getHeight(3) >> 1) + 1;
        this.cursorY = this.bottomBarY + this.arrowOffsetY;
        this.selectorY = this.bottomBarY + this.selectOffsetY;
    }

    /**
     * Picks between the finished menu and a fresh intro run at phase 10 with the logo off the left
     * and the subtitle off the right.
     */
    private final void setupIntro() {
        if (GameMIDlet.introShown) {
            this.showMainMenu();
        } else {
            this.phase = 10;
            this.logoX = -132;
            this.logoY = 176 - GameMIDlet.logoImage.getHeight() >> 1;
            this.subLogoX = 132;
            this.subLogoY = 176 - GameMIDlet.subtitleImage.getHeight() >> 1;
            this.bottomBarY = 161;
            this.selectorY = this.bottomBarY;
            this.cursorY = this.bottomBarY;
            this.selectOffsetY = 15 - GameMIDlet.icons.getHeight(0) >> 1;
            this.arrowOffsetY = 15 - GameMIDlet.icons.getHeight(3) >> 1;
        }

    }

    /**
     * Centres each bottom bar icon in the 15-pixel bar at y = 161; an icon 9 high gets offset (15
     * - 9) >> 1 = 3, so it sits at 164. paintMenu calls this every frame, which also keeps
     * restamping phaseStart.
     */
    private final void resetMenuLayout() {
        this.bottomBarY = 161;
        this.selectOffsetY = 15 - GameMIDlet.icons.getHeight(0) >> 1;
        this.arrowOffsetY = 15 - GameMIDlet.icons.getHeight(3) >> 1;
        this.backOffsetY = 15 - GameMIDlet.icons.getHeight(1) >> 1;
        this.selectorY = this.bottomBarY + this.selectOffsetY;
        this.hintY = this.bottomBarY + this.backOffsetY;
        this.cursorY = this.bottomBarY + this.arrowOffsetY;
        this.phaseStart = this.elapsedTime;
    }

    /**
     * Gives each state a fresh item list and clears the hand-off flag, so a stale needsUpdate from
     * an earlier state cannot fire.
     */
    private final void resetLists() {
        this.needsUpdate = false;
        this.itemLabels = new Vector();
        this.itemValues = new Vector();
        this.selectedIndex = 0;
        this.itemCount = 0;
    }

    /**
     * Resets keys and lists, then builds the items and layout of the new state; some cases call
     * setState again from inside, and the network cases block here until their dialogs and
     * requests finish. ready is set only at the end.
     */
    public final void setState(byte state) {
        GameMIDlet.keyboard.reset();
        this.resetLists();
        this.state = state;
        switch (this.state) {
            case 1:
                this.initSlide();
                break;
            case 2:
                // Items are appended in menu order and each index is taken from itemCount before
                // it grows, so with both network features on the indices run 0 to 6, and with both
                // off exit is 4.
                this.itemCount = 0;
                this.setupIntro();
                this.addItem(GameMIDlet.texts[19]);
                this.playIndex = this.itemCount;
                ++this.itemCount;
                this.addItem(GameMIDlet.texts[22]);
                this.optionsIndex = this.itemCount;
                ++this.itemCount;
                if (NetRequest.rankingEnabled) {
                    this.addItem(GameMIDlet.texts[23]);
                    this.rankingIndex = this.itemCount;
                    ++this.itemCount;
                }

                if (NetRequest.webEnabled) {
                    this.addItem(GameMIDlet.texts[24]);
                    this.webIndex = this.itemCount;
                    ++this.itemCount;
                }

                this.addItem(GameMIDlet.texts[25]);
                this.extrasIndex = this.itemCount;
                ++this.itemCount;
                this.addItem(GameMIDlet.texts[28]);
                this.aboutIndex = this.itemCount;
                ++this.itemCount;
                this.addItem(GameMIDlet.texts[1]);
                this.exitIndex = this.itemCount;
                ++this.itemCount;
                break;
            case 3:
                // About text: game name and version above texts[33], in the standard 120-wide box
                // with insets 4 and 26.
                this.setText("HYPER BLOCKS \n V. " + GameMIDlet.version + "\n\n" + GameMIDlet.texts[33], 120, 4, 26);
                this.redrawBackground = true;
                break;
            case 4:
                this.addItem(GameMIDlet.texts[26]);
                this.addItem(GameMIDlet.texts[27]);
                this.itemCount = 2;
                break;

            case 6:
                this.addItem(GameMIDlet.texts[41]);
                this.addItem(GameMIDlet.texts[42]);
                this.itemCount = 2;
                break;
            case 8:
                this.addItem("ENGLISH");
                this.addItem("FRANÇAIS");
                this.addItem("DEUTSCH");
                this.addItem("ITALIANO");
                this.addItem("ESPAÑOL");
                // Places the selector icon centred in the bottom bar, since this state does not
                // call resetMenuLayout.
                this.selectorY = (15 - GameMIDlet.icons.getHeight(0) >> 1) + 161;
                this.itemCount = 5;
                break;
            case 9:
                this.addItem("ENGLISH");
                this.addItem("FRANÇAIS");
                this.addItem("DEUTSCH");
                this.addItem("ITALIANO");
                this.addItem("ESPAÑOL");
                this.itemCount = 5;
                break;
            case 10:
                // Failure to build or open the web URL is printed and the menu is rebuilt in state
                // 2.
                try {
                    this.openWebRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                    this.setState((byte) 2);
                }
                break;
            case 11:
                // The first label shows the current sound setting; activate rewrites it in place
                // when toggled.
                if (Sound.getInstance().enabled) {
                    this.addItem(GameMIDlet.texts[29] + " " + GameMIDlet.texts[30]);
                } else {
                    this.addItem(GameMIDlet.texts[29] + " " + GameMIDlet.texts[31]);
                }

                this.addItem(GameMIDlet.texts[37]);
                this.itemCount = 2;
                break;
            case 13:
                this.setText(GameMIDlet.texts[32], 120, 4, 26);
                this.redrawBackground = true;
                break;
            case 14:
                this.addItem(GameMIDlet.texts[10]);
                this.addItem(GameMIDlet.texts[9]);
                this.addItem(GameMIDlet.texts[14]);
                this.addItem(GameMIDlet.texts[4]);
                this.addItem(GameMIDlet.texts[3]);
                this.addItem(GameMIDlet.texts[12]);
                this.addItem(GameMIDlet.texts[13]);
                this.addItem(GameMIDlet.texts[2]);
                this.addItem(GameMIDlet.texts[5]);
                this.addItem(GameMIDlet.texts[8]);
                this.addItem(GameMIDlet.texts[6]);
                this.addItem(GameMIDlet.texts[7]);
                this.addItem(GameMIDlet.texts[11]);
                // Thirteen help labels, one per help animation indexed by selectedIndex; the null
                // text only sets the box geometry used by paintHelp.
                this.setText(null, 120, 4, 26);
                this.redrawBackground = true;
                this.itemCount = 13;
                break;
            case 15:
                this.addItem(GameMIDlet.texts[0]);
                this.addItem(GameMIDlet.texts[20]);
                itemCount = 2;
                break;
            case 16:
                this.frameIndex = 0;
                // Position comes from frame 0 and is reused for every story frame in paintLoading.
                this.splashX = 132 - GameMIDlet.storyFrames[0].getWidth() >> 1;
                this.splashY = 176 - GameMIDlet.storyFrames[0].getHeight() >> 1;
                this.phaseStart = System.currentTimeMillis();
                // The 20 seconds are split evenly among the frames, rounded up so the frame index
                // stays below the frame count before the story ends.
                this.frameDuration = (20000 + GameMIDlet.storyFrames.length - 1) / GameMIDlet.storyFrames.length;
                // The scrolling text box takes the width of the story frame with insets of 10.
                this.setText("HYPER BLOCKS \n V. " + GameMIDlet.version + "\n\n" + GameMIDlet.texts[33], GameMIDlet.storyFrames[0].getWidth(), 10, 10);
                break;

            case 17:

                byte[] buttonFlags = new byte[]{0, 2};
                runAccountCheck(GameMIDlet.userCode, GameMIDlet.netTexts, GameMIDlet.menuFont, -15781286, buttonFlags, GameMIDlet.icons);
                // runAccountCheck sets state 2 when the player declines, the server ends the exchange
                // or the exchange fails. The state check is how this case learns that it must
                // not continue.
                if (this.state != 2) {
                    // The score upload runs only if the account check left the state alone; it can
                    // set state 2 itself, hence the second check below.
                    runScoreRequest(GameMIDlet.userCode, GameMIDlet.menuFont, -15781286, buttonFlags, GameMIDlet.icons);
                }
                if (this.state != 2) {
                    // After a successful upload the screen moves to the first ranking list, which
                    // runs its own account check and download.
                    this.resetMenuLayout();
                    this.setState((byte) 18);
                } else {
                    this.setState((byte) 2);
                }
                break;
            case 18:

                buttonFlags = new byte[]{0, 2};
                listTitle = GameMIDlet.texts[41];
                this.selectorY = (15 - GameMIDlet.icons.getHeight(0) >> 1) + 161;
                // A registered player skips this check; otherwise it may register a name or bail
                // out to state 2.
                runAccountCheck(GameMIDlet.userCode, GameMIDlet.netTexts, GameMIDlet.menuFont, -15781286, buttonFlags, GameMIDlet.icons);
                if (this.state != 2) {
                    GameMIDlet.prepareConnection();
                    // requestType is written by writeRequestType inside runRankingRequest, so it
                    // must be set before that call.
                    requestType = 1;
                    runRankingRequest(GameMIDlet.userCode, GameMIDlet.netTexts, GameMIDlet.menuFont, -15781286, buttonFlags, GameMIDlet.icons);
                    // rows is null when the server reported zero entries, and then the screen goes
                    // back to the menu.
                    if (this.rows != null) {
                        maxScroll = rows.length + newEntries - visibleRows;
                        maxScroll = scrollStep * maxScroll;
                        if (maxScroll < 0) {
                            maxScroll = 0;
                        }
                        // Row geometry and scroll position are computed from the freshly read
                        // rows.
                        initRows();
                    } else {
                        setState((byte) 2);
                    }
                }

                break;
            case 19:

                buttonFlags = new byte[]{0, 2};
                // Same flow as state 18 but with the second list title and requestType 2.
                listTitle = GameMIDlet.texts[42];
                this.selectorY = (15 - GameMIDlet.icons.getHeight(0) >> 1) + 161;
                runAccountCheck(GameMIDlet.userCode, GameMIDlet.netTexts, GameMIDlet.menuFont, -15781286, buttonFlags, GameMIDlet.icons);
                GameMIDlet.prepareConnection();
                if (this.state != 2) {
                    requestType = 2;
                    runRankingRequest(GameMIDlet.userCode, GameMIDlet.netTexts, GameMIDlet.menuFont, -15781286, buttonFlags, GameMIDlet.icons);
                    if (this.rows != null) {
                        maxScroll = rows.length + newEntries - visibleRows;
                        maxScroll = scrollStep * maxScroll;
                        if (maxScroll < 0) {
                            maxScroll = 0;
                        }
                        initRows();
                    } else {
                        setState((byte) 2);
                    }
                }
                break;
            case 20:
                // Confirmation text shown before deleting the saved game.
                this.setText(GameMIDlet.texts[21], 120, 4, 26);
                this.redrawBackground = true;
                break;
        }

        this.ready = true;
    }

    /**
     * Uses the label as its own value.
     */
    private final int addItem(String label) {
        return this.addItem(label, label);
    }

    /**
     * Returns the index of the new item; itemCount is not changed here and callers keep it in
     * step.
     */
    private final int addItem(String label, String logicValue) {
        this.itemLabels.addElement(label);
        this.itemValues.addElement(logicValue);
        return this.itemLabels.size() - 1;
    }

    /**
     * Up key: scrolls text states back one line down to 0, wraps the language selection to the
     * last item, and moves the ranking list 10 pixels toward its top limit of 0.
     */
    public final void moveUp() {
        switch (this.state) {
            case 3:
            case 13:
                --this.scrollOffset;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
                break;
            case 8:
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.itemCount > 0 ? this.itemCount - 1 : 0;
                }
                break;
            case 18:
            case 19:
                this.listScrollY += 10;
                if (this.listScrollY > 0) {
                    this.listScrollY = 0;
                }
                break;

        }
    }

    /**
     * Down key: mirrors moveUp with the limits of each state.
     */
    public final void moveDown() {
        switch (this.state) {
            case 3:
            case 13:
                ++this.scrollOffset;
                // Lets the window end one line past the text; with 10 lines and 5 visible the
                // largest offset is 10 + 1 - 5 = 6, and a text shorter than the window stays at 0.
                if (this.scrollOffset + this.visibleLines > this.wrappedLines.length + 1) {
                    this.scrollOffset = this.wrappedLines.length + 1 - this.visibleLines;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                }
                break;
            case 8:
                if (this.itemCount > 0) {
                    // Wraps from the last item to the first; with 5 items, index 4 becomes 0.
                    this.selectedIndex = (this.selectedIndex + 1) % this.itemCount;
                }
                break;
            case 18:
            case 19:
                this.listScrollY -= 10;
                // Stops when the last row reaches the top of the list; with 5 rows 30 high the
                // lowest value is -120.
                if (this.listScrollY < -((this.rowCount - 1) * this.rowHeight)) {
                    this.listScrollY = -((this.rowCount - 1) * this.rowHeight);
                }
                break;
        }
    }

    /**
     * Left key: moves to the previous item, wrapping to the last, and stays at 0 when the list is
     * empty.
     */
    public final void selectPrevious() {
        --this.selectedIndex;
        if (this.selectedIndex < 0) {
            this.selectedIndex = this.itemCount > 0 ? this.itemCount - 1 : 0;
        }

    }

    /**
     * Right key: moves to the next item, wrapping to 0; an empty list is left unchanged so the
     * modulo never divides by zero.
     */
    public final void selectNext() {
        if (this.itemCount > 0) {
            this.selectedIndex = (this.selectedIndex + 1) % this.itemCount;
        }

    }

    /**
     * Select key: carries out the highlighted choice of the current state, either by moving to
     * another state or by setting needsUpdate with nextAction.
     */
    public final void activate() {
        switch (this.state) {
            case 0:
                // Choosing sound on the title screen turns sound on, starts the menu music and
                // marks it as just started for checkMusic.
                Sound.getInstance().enabled = true;
                Sound.getInstance().play(GameMIDlet.menuMusic);
                this.soundDirty = true;
                this.setState((byte) 2);
                break;
            case 2:

                // A press during the intro only skips it; selections count once phase is 16.
                if (this.phase != 16) {
                    this.showMainMenu();
                } else if (this.selectedIndex == this.playIndex) {
                    if (this.phase == 16) {
                        // With a saved game the player chooses continue or new in state 15;
                        // otherwise a new game starts with 3 lives at level 0 and stage 1.
                        GameMIDlet.loadGame();
                        if (GameMIDlet.hasSavedGame) {
                            this.setState((byte) 15);
                            this.resetMenuLayout();
                        } else {
                            GameMIDlet.lives = 3;
                            GameMIDlet.level = 0;
                            GameMIDlet.score = 0L;
                            GameMIDlet.stage = 1;
                            this.needsUpdate = true;
                            this.nextAction = 0;
                        }
                    }
                } else if (this.selectedIndex == this.optionsIndex) {
                    this.setState((byte) 11);
                    this.resetMenuLayout();
                } else if (this.selectedIndex == this.rankingIndex) {
                    this.setState((byte) 6);
                    this.resetMenuLayout();
                } else if (this.selectedIndex == this.webIndex) {
                    // The web entry asks for confirmation first; answer 1 opens the web request in
                    // state 10 and anything else rebuilds the main menu.
                    byte[] buttonFlags = new byte[]{0, 2};
                    // Fire and left soft key are cleared before the dialog reads keys.
                    GameMIDlet.getCanvas().clearKey(MainCanvas.KEY_FIRE);
                    GameMIDlet.getCanvas().clearKey(MainCanvas.KEY_SOFT_LEFT);
                    switch (Dialogs.show(GameMIDlet.texts[43], GameMIDlet.menuFont, -15781286, 1, (byte) 3, GameMIDlet.icons, buttonFlags, null, GameMIDlet.getCanvas())) {
                        case 1:
                            this.setState((byte) 10);
                            break;
                        default:
                            this.setState((byte) 2);
                    }

                } else if (this.selectedIndex == this.extrasIndex) {
                    this.setState((byte) 4);
                    this.resetMenuLayout();
                } else if (this.selectedIndex == this.aboutIndex) {
                    this.setState((byte) 3);
                } else {
                    this.needsUpdate = true;
                    this.nextAction = 1;
                }
                break;

            case 4:
                // Extras: item 0 opens the instructions text (state 13), item 1 the help screen
                // (state 14).
                switch (this.selectedIndex) {
                    case 0:
                        this.setState((byte) 13);
                        break;
                    case 1:
                        this.setState((byte) 14);
                }
                break;
            case 6:
                // Item 0 opens the list of state 18 and item 1 that of state 19, matching the
                // titles texts[41] and texts[42] they show.
                switch (this.selectedIndex) {
                    case 0:
                        this.setState((byte) 18);
                        break;
                    case 1:
                        this.setState((byte) 19);
                }
                break;

            case 8:
                // The language index also selects the text files, so both text tables are reloaded
                // before setState builds labels in the new language.
                GameMIDlet.language = (byte) this.selectedIndex;
                GameMIDlet.texts = GameMIDlet.loadStrings(GameMIDlet.textFiles[this.selectedIndex]);
                GameMIDlet.netTexts = GameMIDlet.loadStrings(GameMIDlet.netTextFiles[this.selectedIndex]);
                GameMIDlet.saveSettings();
                this.setState((byte) 0);
                break;
            case 9:
                GameMIDlet.language = (byte) this.selectedIndex;
                GameMIDlet.texts = GameMIDlet.loadStrings(GameMIDlet.textFiles[this.selectedIndex]);
                GameMIDlet.netTexts = GameMIDlet.loadStrings(GameMIDlet.netTextFiles[this.selectedIndex]);
                GameMIDlet.saveSettings();
                setState((byte) 11);
                this.selectedIndex = 0;
                break;
            case 11:
                switch (this.selectedIndex) {
                    case 0:
                        // Toggling edits the first label in place instead of rebuilding the list,
                        // so the selection stays on this item.
                        Sound.getInstance().enabled = !Sound.getInstance().enabled;
                        if (Sound.getInstance().enabled) {
                            this.itemLabels.setElementAt(GameMIDlet.texts[29] + " " + GameMIDlet.texts[30], 0);
                            Sound.getInstance().play(GameMIDlet.menuMusic);
                            this.soundDirty = true;
                        } else {
                            Sound.getInstance().stop(GameMIDlet.menuMusic);
                            this.itemLabels.setElementAt(GameMIDlet.texts[29] + " " + GameMIDlet.texts[31], 0);
                        }
                        break;
                    case 1:
                        this.setState((byte) 9);
                        this.resetMenuLayout();
                }
                break;
            case 12:
                this.needsUpdate = true;
                this.nextAction = 1;
                break;
            case 15:


                // Item 0 continues the saved game; item 1 asks to confirm starting over in state
                // 20.
                switch (this.selectedIndex) {
                    case 0:
                        this.needsUpdate = true;
                        this.nextAction = 0;
                        break;
                    case 1:
                        this.setState((byte) 20);
                        break;
                }
                break;
            case 16:
                // A key press ends the story early and starts play the same way the 20-second
                // timeout in update does.
                this.needsUpdate = true;
                this.nextAction = 0;
                GameMIDlet.startGame(0);
                ++GameMIDlet.stage;
                GameMIDlet.startStage();
                break;
            case 18:
            case 19:

                this.setState((byte) 2);
                break;
            case 20:

                // Confirmed new game: the saved game record store is removed and the game state
                // reset before play starts.
                GameMIDlet.deleteRecordStore("savedhyperblocks");
                GameMIDlet.resetGame();
                this.needsUpdate = true;
                this.nextAction = 0;
        }

    }

    /**
     * Back key: returns to the parent screen; for the main menu the highlight goes back to the
     * item that led here, set after setState since setState resets it to 0.
     */
    public final void back() {
        switch (this.state) {
            case 0:
                // Declining sound on the title screen still enters the menu, with the intro
                // skipped and play highlighted.
                Sound.getInstance().enabled = false;
                this.setState((byte) 2);
                this.showMainMenu();
                this.selectedIndex = this.playIndex;
                break;
            case 3:
                this.setState((byte) 2);
                this.selectedIndex = this.aboutIndex;
                break;
            case 4:
                this.setState((byte) 2);
                this.showMainMenu();
                this.selectedIndex = this.extrasIndex;
                break;
            case 5:
                this.setState((byte) 11);
                break;
            case 6:
                this.setState((byte) 2);
                break;
            case 9:
                this.setState((byte) 11);
                break;
            case 11:
                this.setState((byte) 2);
                this.showMainMenu();
                this.selectedIndex = this.optionsIndex;
                break;
            case 12:
                this.setState((byte) 2);
                this.showMainMenu();
                this.selectedIndex = this.exitIndex;
                break;
            case 13:
                this.setState((byte) 4);
                this.selectedIndex = 0;
                break;
            case 14:
                this.setState((byte) 4);
                this.selectedIndex = 1;
                break;
            case 15:
                this.setState((byte) 2);
                this.showMainMenu();
                this.selectedIndex = this.playIndex;
                break;
            case 18:
            case 19:
                this.setState((byte) 2);
                break;
            case 20:
                this.setState((byte) 2);
                this.showMainMenu();
        }

    }

    /**
     * Draws the select icon at the left of the bottom bar at selectorY.
     */
    private final void paintFooter(Graphics g) {
        g.setClip(0, 0, 132, 176);
        GameMIDlet.icons.draw(g, (byte) 0, 3, this.selectorY, 132, 176, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws icons 6 and 5 side by side so that they meet at the screen centre x = 66, centred
     * vertically in the bottom bar.
     */
    private final void paintButtons(Graphics g) {
        int x = 66 - GameMIDlet.icons.getWidth(5);
        int y = this.bottomBarY + (15 - GameMIDlet.icons.getHeight(5) >> 1);
        GraphicsUtil.resetClip(g);
        GameMIDlet.icons.draw(g, (byte) 6, x, y, 132, 176, Graphics.TOP | Graphics.LEFT);
        GameMIDlet.icons.draw(g, (byte) 5, 66, y, 132, 176, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the back icon right-aligned 3 pixels from the right edge at hintY.
     */
    private final void paintRightIcon(Graphics g) {
        int x = 129 - GameMIDlet.icons.getWidth(1);
        GameMIDlet.icons.draw(g, (byte) 1, x, this.hintY, 132, 176, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the language picker: a title band in the highlighted language, the five names centred
     * as a block, and the bottom bar with the select icon.
     */
    private final void paintLanguageMenu(Graphics g) {
        paintBackground(g);
        byte lineHeight = GameMIDlet.menuFont.height;
        g.setColor(-1);
        g.fillRect(0, 22, 132, lineHeight + 4);
        g.setColor(-15781286);
        g.fillRect(0, 23, 132, lineHeight + 2);
        GameMIDlet.menuFont.drawInBox(g, languageTitles[this.selectedIndex], 0, 22, 132, lineHeight + 2, Graphics.HCENTER | Graphics.VCENTER);
        // Centres the whole list vertically; 5 items with a line height of 10 and gaps of 6 take
        // 74 pixels, so the first starts at (176 - 74) >> 1 = 51.
        int y = 176 - (this.itemCount * lineHeight + (this.itemCount - 1) * 6) >> 1;

        for (int i = 0; i < this.itemCount; ++i) {
            g.setClip(0, 0, 132, 176);
            // The highlighted row gets a coloured frame one pixel wider than a white fill, so the
            // label shows on white.
            if (i == this.selectedIndex) {
                g.setColor(-15781286);
                g.fillRect(0, y - 2, 132, lineHeight + 4);
                g.setColor(-1);
                g.fillRect(0, y - 1, 132, lineHeight + 2);
            }

            GameMIDlet.menuFont.drawInBox(g, (String) this.itemLabels.elementAt(i), 0, y - 2, 132, lineHeight + 2, Graphics.HCENTER | Graphics.VCENTER);
            y += lineHeight + 6;
        }

        g.setColor(-1);
        g.fillRect(0, 161, 132, 15);
        g.setColor(-16777216);
        g.fillRect(0, 162, 132, 13);
        this.paintFooter(g);
    }

    /**
     * Places arrow icons 3 pixels either side of the centred label; a label 40 wide with arrows 5
     * wide puts the text at 46, the left arrow at 38 and the right arrow at 89.
     */
    private final void paintSelectedItem(Graphics g) {
        g.setClip(0, 0, 132, 176);
        String label = this.itemLabels.elementAt(this.selectedIndex).toString();
        int textWidth = GameMIDlet.menuFont.charsWidth(label.toCharArray());
        int textX = 132 - textWidth >> 1;
        int leftX = textX - 3 - GameMIDlet.icons.getWidth(3);
        int rightX = textX + textWidth + 3;
        GameMIDlet.icons.draw(g, (byte) 3, leftX, this.cursorY, 132, 176, Graphics.TOP | Graphics.LEFT);
        GameMIDlet.icons.draw(g, (byte) 4, rightX, this.cursorY, 132, 176, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the bottom bar at bottomBarY with a 1-pixel white border on black and the selected
     * label centred in it.
     */
    private final void paintCursor(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.setColor(-1);
        g.fillRect(0, this.bottomBarY, 132, 15);
        g.setColor(-16777216);
        g.fillRect(0, this.bottomBarY + 1, 132, 13);
        GameMIDlet.menuFont.drawInBox(g, this.itemLabels.elementAt(this.selectedIndex).toString(), 0, this.bottomBarY, 132, 15, Graphics.HCENTER | Graphics.VCENTER);
    }

    private static void paintBackground(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.drawImage(GameMIDlet.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Title screen asking about sound: prompt centred on black, texts[30] bottom-left and
     * texts[31] bottom-right.
     */
    private static void paintTitleScreen(Graphics g) {
        g.setColor(-16777216);
        g.fillRect(0, 0, 132, 176);
        g.setClip(0, 0, 132, 176);
        GameMIDlet.menuFont.drawInBox(g, GameMIDlet.texts[18], 0, 0, 132, 176, Graphics.HCENTER | Graphics.VCENTER);
        g.setClip(0, 0, 132, 176);
        GameMIDlet.menuFont.drawString(g, GameMIDlet.texts[30], 3, 161, Graphics.TOP | Graphics.LEFT);
        // Right-aligns the second choice so it ends 3 pixels from the right edge.
        int textX = 132 - (GameMIDlet.menuFont.charsWidth(GameMIDlet.texts[31].toCharArray()) + 3);
        g.setClip(0, 0, 132, 176);
        GameMIDlet.menuFont.drawString(g, GameMIDlet.texts[31], textX, 161, Graphics.TOP | Graphics.LEFT);
    }

    // Intro grid: diagonal pairs grow first, then the horizontal pairs
    private final void paintSpotlights(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.setColor(9028836);

        int line;
        // Group 0 is a single vertical line at x = 66; groups 1 to 3 are pairs of crossing
        // diagonals with ends further apart. Each group drawn full or growing writes lineLeftX and
        // lineRightX, so after the loop they hold the growing group's ends for updateIntro.
        for (line = 0; line < 4; ++line) {
            switch (line) {
                case 0:
                    this.lineLeftX = 66;
                    this.lineRightX = 66;
                    if (line < this.vLinesShown) {
                        g.drawLine(this.lineLeftX, 0, this.lineRightX, 176);
                    } else {
                        // Until group 0 is finished it is drawn from the top centre to the current
                        // tween point.
                        g.drawLine(this.lineLeftX, 0, this.diagTopX, this.diagEndY);
                    }
                    break;
                case 1:
                    if (line < this.vLinesShown) {
                        this.lineLeftX = 33;
                        this.lineRightX = 99;
                        g.drawLine(this.lineLeftX, 0, this.lineRightX, 176);
                        g.drawLine(this.lineRightX, 0, this.lineLeftX, 176);
                    } else if (line == this.vLinesShown) {
                        this.lineLeftX = 33;
                        this.lineRightX = 99;
                        g.drawLine(this.lineLeftX, 0, this.diagTopX, this.diagEndY);
                        g.drawLine(this.lineRightX, 0, this.diagBottomX, this.diagEndY);
                    }
                    break;
                case 2:
                    if (line < this.vLinesShown) {
                        this.lineLeftX = -8;
                        this.lineRightX = 140;
                        g.drawLine(this.lineLeftX, 0, this.lineRightX, 176);
                        g.drawLine(this.lineRightX, 0, this.lineLeftX, 176);
                    } else if (line == this.vLinesShown) {
                        this.lineLeftX = -8;
                        this.lineRightX = 140;
                        g.drawLine(this.lineLeftX, 0, this.diagTopX, this.diagEndY);
                        g.drawLine(this.lineRightX, 0, this.diagBottomX, this.diagEndY);
                    }
                    break;
                case 3:
                    if (line < this.vLinesShown) {
                        this.lineLeftX = -89;
                        this.lineRightX = 221;
                        g.drawLine(this.lineLeftX, 0, this.lineRightX, 176);
                        g.drawLine(this.lineRightX, 0, this.lineLeftX, 176);
                    } else if (line == this.vLinesShown) {
                        this.lineLeftX = -89;
                        this.lineRightX = 221;
                        g.drawLine(this.lineLeftX, 0, this.diagTopX, this.diagEndY);
                        g.drawLine(this.lineRightX, 0, this.diagBottomX, this.diagEndY);
                    }
            }
        }

        // Six horizontal groups: the centre line at y = 88, then symmetric pairs further out up to
        // 18 and 158; only the growing group uses lineProgress and later groups are not drawn.
        for (line = 0; line < 6; ++line) {
            switch (line) {
                case 0:
                    if (line < this.hLinesShown) {
                        g.drawLine(0, 88, 132, 88);
                    } else {
                        g.drawLine(0, 88, this.lineProgress, 88);
                    }
                    break;
                case 1:
                    if (line < this.hLinesShown) {
                        g.drawLine(0, 70, 132, 70);
                        g.drawLine(0, 106, 132, 106);
                    } else if (line == this.hLinesShown) {
                        g.drawLine(0, 70, this.lineProgress, 70);
                        g.drawLine(0, 106, this.lineProgress, 106);
                    }
                    break;
                case 2:
                    if (line < this.hLinesShown) {
                        g.drawLine(0, 62, 132, 62);
                        g.drawLine(0, 114, 132, 114);
                    } else if (line == this.hLinesShown) {
                        g.drawLine(0, 62, this.lineProgress, 62);
                        g.drawLine(0, 114, this.lineProgress, 114);
                    }
                    break;
                case 3:
                    if (line < this.hLinesShown) {
                        g.drawLine(0, 52, 132, 52);
                        g.drawLine(0, 124, 132, 124);
                    } else if (line == this.hLinesShown) {
                        g.drawLine(0, 52, this.lineProgress, 52);
                        g.drawLine(0, 124, this.lineProgress, 124);
                    }
                    break;
                case 4:
                    if (line < this.hLinesShown) {
                        g.drawLine(0, 40, 132, 40);
                        g.drawLine(0, 136, 132, 136);
                    } else if (line == this.hLinesShown) {
                        g.drawLine(0, 40, this.lineProgress, 40);
                        g.drawLine(0, 136, this.lineProgress, 136);
                    }
                    break;
                case 5:
                    if (line < this.hLinesShown) {
                        g.drawLine(0, 18, 132, 18);
                        g.drawLine(0, 158, 132, 158);
                    } else if (line == this.hLinesShown) {
                        g.drawLine(0, 18, this.lineProgress, 18);
                        g.drawLine(0, 158, this.lineProgress, 158);
                    }
            }
        }

    }

    /**
     * Draws the intro sprites cumulatively: tickCount n shows sprites 0 to n, each at its fixed
     * spot, and 9 and 10 both show all ten.
     */
    private final void paintCharacters(Graphics g) {
        g.setClip(0, 0, 132, 176);
        switch (this.tickCount) {
            case 0:
                GameMIDlet.introSprites.drawFrame(g, 0, 40, 0, (byte) 0);
                break;
            case 1:
                GameMIDlet.introSprites.drawFrame(g, 0, 40, 0, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 1, 21, 42, (byte) 0);
                break;
            case 2:
                GameMIDlet.introSprites.drawFrame(g, 0, 40, 0, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 1, 21, 42, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 2, 57, 44, (byte) 0);
                break;
            case 3:
                GameMIDlet.introSprites.drawFrame(g, 0, 40, 0, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 1, 21, 42, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 2, 57, 44, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 3, 110, 16, (byte) 0);
                break;
            case 4:
                GameMIDlet.introSprites.drawFrame(g, 0, 40, 0, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 1, 21, 42, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 2, 57, 44, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 3, 110, 16, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 4, 120, 48, (byte) 0);
                break;
            case 5:
                GameMIDlet.introSprites.drawFrame(g, 0, 40, 0, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 1, 21, 42, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 2, 57, 44, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 3, 110, 16, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 4, 120, 48, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 5, 100, 122, (byte) 0);
                break;
            case 6:
                GameMIDlet.introSprites.drawFrame(g, 0, 40, 0, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 1, 21, 42, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 2, 57, 44, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 3, 110, 16, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 4, 120, 48, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 5, 100, 122, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 6, 106, 82, (byte) 0);
                break;
            case 7:
                GameMIDlet.introSprites.drawFrame(g, 0, 40, 0, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 1, 21, 42, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 2, 57, 44, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 3, 110, 16, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 4, 120, 48, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 5, 100, 122, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 6, 106, 82, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 7, 70, 84, (byte) 0);
                break;
            case 8:
                GameMIDlet.introSprites.drawFrame(g, 0, 40, 0, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 1, 21, 42, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 2, 57, 44, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 3, 110, 16, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 4, 120, 48, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 5, 100, 122, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 6, 106, 82, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 7, 70, 84, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 8, 29, 109, (byte) 0);
                break;
            case 9:
            case 10:
                GameMIDlet.introSprites.drawFrame(g, 0, 40, 0, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 1, 21, 42, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 2, 57, 44, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 3, 110, 16, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 4, 120, 48, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 5, 100, 122, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 6, 106, 82, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 7, 70, 84, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 8, 29, 109, (byte) 0);
                GameMIDlet.introSprites.drawFrame(g, 9, 4, 82, (byte) 0);
        }

    }

    private final void paintLogo(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.drawImage(GameMIDlet.logoImage, this.logoX, this.logoY, Graphics.TOP | Graphics.LEFT);
    }

    private final void paintSubLogo(Graphics g) {
        g.setClip(0, 0, 132, 176);
        g.drawImage(GameMIDlet.subtitleImage, this.subLogoX, this.subLogoY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Bottom bar with label, arrows, select icon and back icon; the layout is reset every frame so
     * positions left by the intro tween do not apply.
     */
    private final void paintMenu(Graphics g) {
        this.resetMenuLayout();
        this.paintCursor(g);
        this.paintSelectedItem(g);
        this.paintFooter(g);
        this.paintRightIcon(g);
    }

    /**
     * Draws the state 1 intro: a filled background, the title image lifted by bounceY, a black
     * rounded band around the intro image, then the image.
     */
    private final void paintSlide(Graphics g) {
        g.setColor(-6697984);
        g.fillRect(0, 0, 132, 176);
        g.drawImage(GameMIDlet.titleImage, 12, -this.bounceY, Graphics.TOP | Graphics.LEFT);
        g.setColor(-16777216);
        // Once the image is on screen the band starts at -14 so its left rounded corners are
        // hidden; before that it hugs the image 7 pixels on each side as it slides in.
        if (this.slideX >= 0) {
            // The band grows by bounceY above and below, keeping it centred on the image.
            g.fillRoundRect(-14, 40 - this.bounceY, this.slideX + this.imageWidth + 7 + this.slideExtra + 14, 109 + (this.bounceY << 1), 14, 14);
        } else {
            g.fillRoundRect(this.slideX - 7, 40 - this.bounceY, this.imageWidth + 14 + this.slideExtra, 109 + (this.bounceY << 1), 14, 14);
        }

        g.drawImage(GameMIDlet.introImage, this.slideX, this.slideY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Adds layers as the intro phase advances: background, grid, sprites, logo, subtitle, and from
     * phase 15 the bottom bar.
     */
    private final void paintMainMenu(Graphics g) {
        GraphicsUtil.resetClip(g);
        switch (this.phase) {
            case 10:
                paintBackground(g);
                break;
            case 11:
                paintBackground(g);
                this.paintSpotlights(g);
                break;
            case 12:
                paintBackground(g);
                this.paintSpotlights(g);
                this.paintCharacters(g);
                break;
            case 13:
                paintBackground(g);
                this.paintSpotlights(g);
                this.paintCharacters(g);
                this.paintLogo(g);
                break;
            case 14:
                paintBackground(g);
                this.paintSpotlights(g);
                this.paintCharacters(g);
                this.paintLogo(g);
                this.paintSubLogo(g);
                break;
            case 15:
                paintBackground(g);
                this.paintSpotlights(g);
                this.paintCharacters(g);
                this.paintLogo(g);
                this.paintSubLogo(g);
                this.paintCursor(g);
                this.paintSelectedItem(g);
                this.paintFooter(g);
                break;
            case 16:
                paintBackground(g);
                this.paintSpotlights(g);
                this.paintCharacters(g);
                this.paintLogo(g);
                this.paintSubLogo(g);
                this.paintCursor(g);
                this.paintSelectedItem(g);
                this.paintFooter(g);
                this.midlet.pauseApp();
        }

    }

    /**
     * Help screen: the selected animation centred in the box, its label 5 pixels below it, left
     * and right arrows 45 pixels in from the box sides and the back icon bottom-right.
     */
    private final void paintHelp(Graphics g) {
        GraphicsUtil.resetClip(g);
        int x = this.boxX + (this.boxWidth - 2 >> 1);
        int y = this.boxY + (this.boxHeight - 3 >> 1);
        if (this.redrawBackground) {
            GraphicsUtil.clearArea(g, 0, 0, 132, 176);
            this.redrawBackground = false;
        }

        paintBox(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, this.textInsetY - 6);
        GameMIDlet.helpAnimations.draw(g, this.selectedIndex, System.currentTimeMillis(), x, y, (byte) 0, true);
        GraphicsUtil.resetClip(g);
        GameMIDlet.menuFont.drawString(g, this.itemLabels.elementAt(this.selectedIndex).toString(), this.boxX + (this.boxWidth >> 1), y + GameMIDlet.helpAnimations.getHeight(this.selectedIndex) + 5, Graphics.HCENTER | Graphics.VCENTER);
        x = this.boxX + this.boxWidth - GameMIDlet.icons.getWidth(1) - 4;
        // Since the box is centred, 176 - boxY is its bottom edge; with boxY 28 the icon is
        // centred 12 pixels above 148.
        y = 176 - this.boxY - 12 - (GameMIDlet.icons.getHeight(1) >> 1);
        GameMIDlet.icons.draw(g, (byte) 1, x, y, 132, 176, Graphics.TOP | Graphics.LEFT);
        int leftX = this.boxX + 45 - (GameMIDlet.icons.getWidth(3) >> 1);
        int rightX = 132 - this.boxX - 45 - (GameMIDlet.icons.getWidth(4) >> 1);
        y = 176 - this.boxY - 12 - (GameMIDlet.icons.getHeight(3) >> 1);
        GameMIDlet.icons.draw(g, (byte) 3, leftX, y, GameMIDlet.icons.getWidth(3), GameMIDlet.icons.getHeight(3), Graphics.TOP | Graphics.LEFT);
        GameMIDlet.icons.draw(g, (byte) 4, rightX, y, GameMIDlet.icons.getWidth(4), GameMIDlet.icons.getHeight(4), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Text box with scrolled text, scroll icons centred at the top and bottom of the box and the
     * back icon bottom-right.
     */
    private final void paintTextFrame(Graphics g) {
        if (this.redrawBackground) {
            GraphicsUtil.clearArea(g, 0, 0, 132, 176);
            this.redrawBackground = false;
        }

        paintBox(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, this.textInsetY - 6);
        this.paintText(g, this.boxX + this.textInsetX, this.boxY + this.textInsetY, this.boxWidth - (this.textInsetX << 1));
        int x = this.boxX + this.boxWidth - GameMIDlet.icons.getWidth(1) - 4;
        int y = 176 - this.boxY - 12 - (GameMIDlet.icons.getHeight(1) >> 1);
        GameMIDlet.icons.draw(g, (byte) 1, x, y, 132, 176, Graphics.TOP | Graphics.LEFT);
        x = this.boxX + (this.boxWidth >> 1) - (GameMIDlet.icons.getWidth(5) >> 1);
        y = this.boxY + 12 - (GameMIDlet.icons.getHeight(6) >> 1);
        int bottomY = 176 - this.boxY - 12 - (GameMIDlet.icons.getHeight(5) >> 1);
        GraphicsUtil.resetClip(g);
        GameMIDlet.icons.draw(g, (byte) 6, x, y, 132, 176, Graphics.TOP | Graphics.LEFT);
        GameMIDlet.icons.draw(g, (byte) 5, x, bottomY, 132, 176, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Text box with the confirm icon bottom-left and the back icon bottom-right, each 4 pixels
     * inside the box.
     */
    private final void paintOkCancel(Graphics g) {
        if (this.redrawBackground) {
            GraphicsUtil.clearArea(g, 0, 0, 132, 176);
            this.redrawBackground = false;
        }

        paintBox(g, this.boxX, this.boxY, this.boxWidth, this.boxHeight, this.textInsetY - 6);
        this.paintText(g, this.boxX + this.textInsetX, this.boxY + this.textInsetY, this.boxWidth - (this.textInsetX << 1));
        GameMIDlet.icons.draw(g, (byte) 0, this.boxX + 4, this.boxY + (this.boxHeight - 4 - GameMIDlet.icons.getHeight(0)), 132, 176, Graphics.TOP | Graphics.LEFT);
        GameMIDlet.icons.draw(g, (byte) 1, this.boxX + this.boxWidth - (4 + GameMIDlet.icons.getWidth(1)), this.boxY + (this.boxHeight - 4 - GameMIDlet.icons.getHeight(1)), 132, 176, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws visibleLines wrapped lines starting at scrollOffset, centred in the given width, then
     * restores the full clip.
     */
    private final void paintText(Graphics g, int x, int y, int width) {
        GameMIDlet.menuFont.drawLines(g, this.bodyText.toCharArray(), this.wrappedLines, x, y, width, Graphics.TOP | Graphics.HCENTER, this.scrollOffset, this.visibleLines);
        GraphicsUtil.resetClip(g);
    }

    /**
     * Story screen: black fill, current frame, scrolling text and a blinking prompt.
     */
    private final void paintLoading(Graphics g) {
        GraphicsUtil.resetClip(g);
        GraphicsUtil.fillArea(g, 0, 0, 132, 176, -16777216);
        g.drawImage(GameMIDlet.storyFrames[this.frameIndex], this.splashX, this.splashY, Graphics.TOP | Graphics.LEFT);
        this.paintText(g, this.boxX + this.textInsetX, this.boxY + this.textInsetY, this.boxWidth - (this.textInsetX << 1));
        // The prompt appears only in one of every four 100 ms slots, so it shows for 100 ms and
        // hides for 300 ms.
        switch ((int) (System.currentTimeMillis() / 100L) % 4) {
            case 0:
                GameMIDlet.menuFont.drawInBox(g, GameMIDlet.texts[36], 0, this.splashY + 120, 132, 176 - (this.splashY + 120), Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    /**
     * Dispatches drawing on state and draws nothing before the first setState; state 5 draws
     * nothing and state 17 shares the main menu painter.
     */
    public final void paint(Graphics g) {
        if (this.ready) {
            switch (this.state) {
                case 0:
                    paintTitleScreen(g);
                    break;
                case 1:
                    this.paintSlide(g);
                    break;
                case 2:
                case 17:
                    this.paintMainMenu(g);
                    break;
                case 3:
                case 13:
                    this.paintTextFrame(g);
                    break;
                case 4:
                    paintBackground(g);
                    this.paintSpotlights(g);
                    this.paintCharacters(g);
                    this.paintLogo(g);
                    this.paintSubLogo(g);
                    this.paintMenu(g);
                    break;
                case 5:
                    break;
                case 6:
                    this.paintMenu(g);
                    break;
                case 8:
                    paintLanguageMenu(g);
                    break;
                case 9:
                    this.paintMenu(g);
                    break;
                case 11:
                    this.paintMenu(g);
                    break;
                case 14:
                    this.paintHelp(g);
                    break;
                case 15:
                    this.paintMenu(g);
                    break;
                case 16:
                    this.paintLoading(g);
                    break;
                case 18:
                case 19:
                    this.paintHighscores(g);
                    break;
                case 20:
                    this.paintOkCancel(g);
            }

        }
    }

    /**
     * Restarts the menu music after 3 seconds of silence: the first silent update stamps
     * musicTimer and clears soundDirty, and a track ending at 10000 ms replays on the first update
     * after 13000 ms.
     */
    private final void checkMusic() {
        if (Sound.getInstance().enabled && !Sound.getInstance().isPlaying()) {
            if (this.soundDirty) {
                this.musicTimer = this.elapsedTime;
                this.soundDirty = false;
            } else {
                if (this.elapsedTime - this.musicTimer <= 3000L) {
                    return;
                }

                Sound.getInstance().play(GameMIDlet.menuMusic);
                this.soundDirty = true;
            }
        }

    }

    /**
     * Advances elapsedTime and runs the timers of the current state; states 0 and 8 run no music
     * check, and all states without their own case check the music.
     */
    public final void update(long deltaMs) {
        this.elapsedTime += deltaMs;
        switch (this.state) {
            case 0:
                break;
            case 1:
                this.updateSlide();
                break;
            case 2:
                this.checkMusic();
                this.updateIntro();
                break;
            case 3:
            case 4:
            case 11:
                this.checkMusic();
                break;
            case 8:
                break;
            default:
                this.checkMusic();
                break;
            case 16:
                // At 20 seconds the story ends and play starts the same way a key press does in
                // activate state 16.
                long elapsed = System.currentTimeMillis() - this.phaseStart;
                if (elapsed >= 20000L) {
                    this.needsUpdate = true;
                    this.nextAction = 0;
                    GameMIDlet.startGame(0);
                    ++GameMIDlet.stage;
                    GameMIDlet.startStage();
                } else {
                    // Scrolls the whole text once over 20 s and picks frames by time; with 4
                    // frames of 5000 ms, 12000 ms shows frame 2.
                    this.scrollOffset = Tween.interpolate(0, this.wrappedLines.length + 1 - this.visibleLines, elapsed, 20000L);
                    this.frameIndex = (byte) (elapsed / this.frameDuration);
                }
        }

    }

    /**
     * Draws a framed box: black, white and black 1-pixel borders, a base colour fill, then a
     * second-colour band inset by bandInset at top and bottom with white lines along both band
     * edges; callers pass textInsetY - 6, so an inset of 26 gives a band inset of 20.
     */
    private static void paintBox(Graphics g, int boxX, int boxY, int boxWidth, int boxHeight, int bandInset) {
        g.setColor(-16777216);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(-1);
        g.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
        g.setColor(-16777216);
        g.fillRect(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
        g.setColor(-15781286);
        g.fillRect(boxX + 3, boxY + 3, boxWidth - 6, boxHeight - 6);
        g.setColor(-14983508);
        g.fillRect(boxX + 3, boxY + 3 + bandInset, boxWidth - 6, boxHeight - 6 - (bandInset << 1));
        g.setColor(-1);
        g.drawLine(boxX + 3, boxY + 3 + bandInset, boxX + 3 + (boxWidth - 6), boxY + 3 + bandInset);
        g.drawLine(boxX + 3, boxY + 3 + bandInset + boxHeight - 6 - (bandInset << 1), boxX + 3 + (boxWidth - 6), boxY + 3 + bandInset + boxHeight - 6 - (bandInset << 1));
    }

    // Opens the web URL with the encrypted code as a hex "dat" parameter
    private void openWebRequest() throws Exception {
        try {
            // The first three characters are a decimal number written as a 16-bit value and the
            // rest is hex; for "123ABCD" the bytes start 00 7B AB CD, followed by the fixed bytes
            // 4 and 1 and the int 1001.
            int prefix = Integer.parseInt(NetRequest.webCode.substring(0, 3));
            byte[] payload = hexToBytes(NetRequest.webCode.substring(3));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(prefix);
            out.write(payload);
            out.write(4);
            out.write(1);
            out.writeInt(1001);
            // The packed bytes are zero-padded to whole 8-byte blocks, encrypted and sent as
            // uppercase hex with no separators.
            byte[] encrypted = padAndEncrypt(bytes.toByteArray());
            String hex = toHex(encrypted, false);
            String url = NetRequest.getUrl(1) + "?dat=" + hex;
            this.midlet.platformRequest(url);
        } catch (Exception e) {
            this.setState((byte) 2);
            return;
        }
        this.needsUpdate = true;
        this.nextAction = 1;
    }

    /**
     * Turns each pair of hex characters into one byte; an odd trailing character is dropped, so
     * "0A1" yields the single byte 0x0A, and a non-hex pair throws NumberFormatException.
     */
    private static byte[] hexToBytes(String hex) {
        byte[] result = new byte[hex.length() / 2];

        for (int i = 0; i < result.length; ++i) {
            result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }

        return result;
    }

    // Zero-pads to a multiple of 8 bytes and encrypts each block
    private static byte[] padAndEncrypt(byte[] data) {
        // Rounds the length up to whole blocks: 11 bytes give 2 blocks, 16 bytes, with 5 zero
        // bytes added; empty input gives empty output.
        int blocks = data.length / 8;
        if (data.length % 8 > 0) {
            ++blocks;
        }

        byte[] padded = new byte[blocks * 8];
        byte[] result = new byte[padded.length];
        System.arraycopy(data, 0, padded, 0, data.length);

        for (int i = 0; i < blocks; ++i) {
            System.arraycopy(xteaBlock(padded, i * 8, false), 0, result, i * 8, 8);
        }

        return result;
    }

    // XTEA, 32 rounds, on one 8-byte block read as two little-endian words
    private static byte[] xteaBlock(byte[] data, int offset, boolean decrypt) {
        // Bytes are assembled little-endian; the top byte needs no mask because shifting by 24
        // pushes its sign bits out of the int.
        int left = data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | data[offset++] << 24;
        int right = data[offset++] & 255 | (data[offset++] & 255) << 8 | (data[offset++] & 255) << 16 | data[offset] << 24;
        int rounds = 32;
        if (!decrypt) {
            // Encryption starts the sum at 0 and lowers it by the fixed step each round, with int
            // overflow wrapping.
            int sum = 0;

            while (rounds-- > 0) {
                left += ((right << 4 ^ right >> 5) + right ^ sum + cipherKey[sum & 3]);
                sum -= 1640531527;
                right += ((left << 4 ^ left >> 5) + left ^ sum + cipherKey[sum >> 11 & 3]);
            }
        } else {
            // Decryption starts from the sum reached after 32 encryption rounds (32 times
            // -1640531527 wraps to -957401312) and runs the half-rounds in reverse order.
            int sum = -957401312;

            while (rounds-- > 0) {
                right -= ((left << 4 ^ left >> 5) + left ^ sum + cipherKey[sum >> 11 & 3]);
                sum += 1640531527;
                left -= ((right << 4 ^ right >> 5) + right ^ sum + cipherKey[sum & 3]);
            }
        }

        // The result is written back little-endian, matching how the input words were read.
        byte[] block = new byte[8];
        block[0] = (byte) left;
        block[1] = (byte) (left >>> 8);
        block[2] = (byte) (left >>> 16);
        block[3] = (byte) (left >>> 24);
        block[4] = (byte) right;
        block[5] = (byte) (right >>> 8);
        block[6] = (byte) (right >>> 16);
        block[7] = (byte) (right >>> 24);
        return block;
    }

    /**
     * Two uppercase hex digits per byte, with a leading zero below 16; {0x05, 0xAF} gives "05AF",
     * and with spaceBetween a space follows each byte, the last included.
     */
    private static String toHex(byte[] data, boolean spaceBetween) {
        StringBuffer buffer = new StringBuffer(data.length * 2);

        for (int i = 0; i < data.length; ++i) {
            int value = data[i] & 255;
            if (value < 16) {
                buffer.append('0');
            }

            buffer.append(Integer.toHexString(value));
            if (spaceBetween) {
                buffer.append(' ');
            }
        }

        return buffer.toString().toUpperCase();
    }

    private final void initRows() {
        byte padding = 10;
        this.rowGap = GameMIDlet.rankingFont.spacing - 4;
        int twoLineHeight = (GameMIDlet.rankingFont.height << 1) + this.rowGap + padding;
        int mixedHeight = GameMIDlet.rankingFont.height + GameMIDlet.smallFont.height + this.rowGap + padding + GameMIDlet.smallFont.height;
        // The rank column fits five digits plus 7 pixels, and the name starts 6 pixels past it.
        this.rankWidth = GameMIDlet.rankingFont.charsWidth("00000".toCharArray()) + 4 + 3;
        this.rowHeight = mixedHeight > twoLineHeight ? mixedHeight : twoLineHeight;
        this.visibleRows = 126 / this.rowHeight;
        this.rowCount = this.rows.length;
        padding = 5;
        this.nameOffsetY = padding;
        this.rowPadX = padding;
        this.nameX = this.rankWidth + 6;
        // With the same fonts the name sits 5 pixels down, the score at 5 + 10 + 2 = 17 and the
        // time at 5 + (8 + 2) * 2 = 25, since the shift applies to the whole sum.
        this.scoreOffsetY = this.nameOffsetY + (GameMIDlet.rankingFont.height + this.rowGap);
        this.timeOffsetY = this.nameOffsetY + (GameMIDlet.smallFont.height + this.rowGap << 1);
        this.listScrollY = 0;
    }

    /**
     * Three-pixel horizontal rule: black, white, black.
     */
    private static void paintRule(Graphics g, int y) {
        g.setColor(-16777216);
        g.drawLine(0, y, 132, y);
        g.drawLine(0, y + 2, 132, y + 2);
        g.setColor(-1);
        g.drawLine(0, y + 1, 132, y + 1);
    }

    /**
     * Three-pixel vertical rule whose white centre line runs two pixels further down than its
     * black sides.
     */
    private static void paintVerticalRule(Graphics g, int x, int y, int height) {
        g.setColor(-16777216);
        g.drawLine(x, y + 1, x, y + height - 2);
        g.drawLine(x + 2, y + 1, x + 2, y + height - 2);
        g.setColor(-1);
        g.drawLine(x + 1, y + 1, x + 1, y + height);
    }

    /**
     * Ranking list: a 25-pixel title band, rows clipped to y 25 to 151, and a footer band with
     * icons below.
     */
    private final void paintHighscores(Graphics g) {
        GraphicsUtil.resetClip(g);
        g.setColor(-13083793);
        g.fillRect(0, 0, 132, 176);
        int previousRank = 0;
        int y = 25 + this.listScrollY;
        g.setColor(10321);
        g.fillRect(0, 0, 132, 25);
        GameMIDlet.rankingFont.drawInBox(g, listTitle, 0, 0, 132, 25, Graphics.HCENTER | Graphics.VCENTER);
        if (rows == null) {
            GameMIDlet.rankingFont.drawInBox(g, GameMIDlet.texts[44], 0, 0, 132, 176, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            for (int i = 0; i < rows.length; ++i) {
                g.setClip(0, 25, 132, 126);
                int rank = rows[i].rank;
                StringBuffer rankText = new StringBuffer();
                // A jump in rank inserts a ". . ." row, taking one more row height before the far
                // rank.
                if (rank > previousRank + 1) {
                    GameMIDlet.rankingFont.drawInBox(g, ". . .", 0, y, 132, this.rowHeight, Graphics.HCENTER | Graphics.VCENTER);
                    y += this.rowHeight;
                }

                String code = rows[i].code;
                String name = rows[i].name;
                long timestamp = rows[i].timestamp;
                int score = rows[i].score;
                rankText.append(code);
                rankText.append("\n");
                rankText.append(rank);
                rankText.append(".");
                // The player's own row, found by name equal to the stored user code, gets a
                // highlighted background.
                if (GameMIDlet.userCode.toString().equals(name)) {
                    g.setColor(-10170379);
                    g.fillRect(0, y, 132, this.rowHeight);
                }

                // The first row and the row after a gap get top and bottom rules; other rows draw
                // only a bottom rule and extend their vertical rule upward to join the row above.
                if (i == 0) {
                    paintRule(g, y);
                    paintRule(g, y + this.rowHeight - 3);
                    paintVerticalRule(g, this.rankWidth + 1, y + 1, this.rowHeight - 3);
                } else if (rank > previousRank + 1) {
                    paintRule(g, y);
                    paintRule(g, y + this.rowHeight - 3);
                    paintVerticalRule(g, this.rankWidth + 1, y + 1, this.rowHeight - 3);
                } else {
                    paintRule(g, y + this.rowHeight - 3);
                    paintVerticalRule(g, this.rankWidth + 1, y - 2, this.rowHeight);
                }

                this.valueX = 128;
                g.setClip(0, 25, 132, 126);
                // Each text is skipped once its top passes the bottom of the list area at 151.
                if (y <= 151) {
                    GameMIDlet.rankingFont.drawInBox(g, rankText.toString(), 0, y, this.rankWidth, this.rowHeight, Graphics.HCENTER | Graphics.VCENTER);
                }

                if (y + this.nameOffsetY <= 151) {
                    GameMIDlet.rankingFont.drawString(g, name, this.nameX, y + this.nameOffsetY, Graphics.TOP | Graphics.LEFT);
                }

                if (y + this.scoreOffsetY <= 151) {
                    GameMIDlet.smallFont.drawString(g, GameMIDlet.texts[35] + " " + Integer.toString(score), this.valueX, y + this.scoreOffsetY, Graphics.TOP | Graphics.RIGHT);
                }

                if (y + this.timeOffsetY <= 151) {
                    GameMIDlet.smallFont.drawString(g, Long.toString(timestamp), this.valueX, y + this.timeOffsetY, Graphics.TOP | Graphics.RIGHT);
                }

                previousRank = rank;
                y += this.rowHeight;
            }
        }

        GraphicsUtil.resetClip(g);
        g.setColor(10321);
        // Repaints the footer after the rows so rows scrolled below 151 are covered.
        g.fillRect(0, 151, 132, 176);
        this.paintButtons(g);
        this.paintRightIcon(g);
    }

    private void returnToMain() {
        this.setState((byte) 2);
    }

    private static void saveUserCode() {
        GameMIDlet.saveUserData();
    }

    /**
     * Asks for a name using Dialogs.input; a non-empty answer is sent through runNameRequest and
     * an empty one returns to the main menu.
     */
    private void askForName(StringBuffer hexKey, String[] commonStrings, BitmapFont menuFont, int bgColour, byte[] buttonFlags, IconSet buttonTextures) {
        this.responseText = Dialogs.input(GameMIDlet.netTexts[5], menuFont, bgColour, (byte) 3, buttonTextures, buttonFlags, null, GameMIDlet.getCanvas(), 3, 8);
        if (!this.responseText.equals("")) {
            this.runNameRequest(hexKey, commonStrings, menuFont, bgColour, buttonFlags, buttonTextures);
        } else {
            this.setState((byte) 2);
        }
    }

    /**
     * Score upload body: three fixed header bytes, the score and level + 1 as longs, and a closing
     * byte 10, 20 bytes in all.
     */
    private static void writeRequest(DataOutputStream out) throws IOException {
        out.writeByte(1);
        out.writeByte(1);
        out.writeByte(3);
        out.writeLong(GameMIDlet.score);
        out.writeLong(GameMIDlet.level + 1);
        out.writeByte(10);
    }

    /**
     * Reads a signed count byte, then if it is non-zero one int and per row a name, 3 code bytes,
     * a timestamp and a score as longs; a negative count throws when the array is created, which
     * the caller reports as error -6.
     */
    private void readScores(DataInputStream in, NetRequest request) throws IOException {
        newEntries = 0;
        byte count = in.readByte();
        if (count == 0) {
            this.rows = null;
        } else {
            int lastRank = in.readInt() - 1;
            this.rows = new ScoreEntry[count];

            for (int i = 0; i < this.rows.length; ++i) {

                this.rows[i] = new ScoreEntry();
                this.rows[i].rank = i + 1;
                // The name goes through NetRequest.readString on request.input, the same stream
                // that in wraps, so reads stay in order.
                this.rows[i].name = NetRequest.readString(request.input);
                byte[] codeBytes = new byte[3];
                in.readFully(codeBytes);
                this.rows[i].code = new String(codeBytes);
                this.rows[i].timestamp = in.readLong();
                this.rows[i].score = (int) in.readLong();
            }

            // the last row takes the rank sent by the server when it lies past the list
            if (lastRank > count) {
                rows[count - 1].rank = lastRank;
                newEntries += 1;
            }

        }

    }

    /**
     * Writes the list request: the type byte and a closing 10; a type other than 1 or 2 only
     * prints a warning and is still sent.
     */
    private void writeRequestType(DataOutputStream out) throws IOException {
        switch (this.requestType) {
            case 1:
            case 2:
                break;
            default:
                System.out.println("NO PUEDES HACER ESTE TIPO DE PETICIÓN EN ESTE JUEGO");
        }
        out.writeByte(this.requestType);
        out.writeByte(10);
    }

    /**
     * Runs only while no user code is stored: after the player agrees it sends request 3 on its
     * own thread and waits in a dialog, then either asks for a name on status 0 or lets
     * handleResponse decide whether to retry. Any exception shows error -6 and returns to state 2.
     */
    private void runAccountCheck(StringBuffer hexKey, String[] commonStrings, BitmapFont menuFont, int bgColour, byte[] buttonFlags, IconSet buttonTextures) {
        if (GameMIDlet.userCode.toString().equals("")) {
            String message;
            int buttonMode;
            byte dialogType;
            // Every caller here passes two button flags, so the two-button dialog of the default
            // branch is used.
            switch (buttonFlags.length) {
                case 1:
                    if (buttonFlags[0] == 0) {
                        message = GameMIDlet.netTexts[2];
                        buttonMode = 0;
                        dialogType = 1;
                    } else {
                        message = GameMIDlet.netTexts[2];
                        buttonMode = 0;
                        dialogType = 2;
                    }
                    break;
                default:
                    message = GameMIDlet.netTexts[2];
                    buttonMode = 1;
                    dialogType = 3;
            }

            // Choice 2 declines, which sets state 2; the callers in setState check the state
            // afterwards.
            if (Dialogs.show(message, GameMIDlet.menuFont, -15781286, buttonMode, dialogType, buttonTextures, buttonFlags, null, GameMIDlet.getCanvas()) == 2) {
                this.returnToMain();
            } else {
                try {
                    boolean done = false;
                    while (!done) {
                        NetRequest request = new NetRequest(3, new ByteArrayOutputStream());
                        Thread thread = new Thread(request);
                        thread.start();
                        Dialogs.waitFor(GameMIDlet.netTexts[8], menuFont, bgColour, thread, GameMIDlet.getCanvas());
                        // Status 0 clears the stored code, closes the request and registers a
                        // name; done is already true, so continue ends the loop.
                        if (request.status == 0) {
                            done = true;
                            hexKey.delete(0, hexKey.length());
                            if (request.input != null) {
                                request.input.close();
                            }

                            if (request.connection != null) {
                                request.connection.close();
                            }

                            // Runs the garbage collector after each pass to free the closed
                            // request before the next one.
                            System.gc();
                            this.askForName(GameMIDlet.userCode, GameMIDlet.netTexts, GameMIDlet.menuFont, -15781286, buttonFlags, GameMIDlet.icons);
                            continue;
                        }

                        try {
                            done = this.handleResponse(hexKey, request, commonStrings, menuFont, bgColour, buttonFlags, buttonTextures);
                        } finally {
                            // Input and connection are closed on every pass, even when reading the
                            // answer fails, so each retry starts with new resources.
                            if (request.input != null) {
                                request.input.close();
                            }

                            if (request.connection != null) {
                                request.connection.close();
                            }
                        }

                        System.gc();
                    }
                } catch (Exception e) {
                    Dialogs.show("-6: " + GameMIDlet.netTexts[7], menuFont, bgColour, 0, (byte) 1, buttonTextures, buttonFlags, null, GameMIDlet.getCanvas());
                    this.setState((byte) 2);
                }
            }
        }

    }

    /**
     * Sends the typed name, retrying until handleResponse ends the exchange. Any exception shows
     * error -6 and returns to the main menu.
     */
    private void runNameRequest(StringBuffer hexKey, String[] commonStrings, BitmapFont menuFont, int bgColour, byte[] buttonFlags, IconSet buttonTextures) {
        try {
            boolean done = false;

            while (!done) {
                NetRequest request = new NetRequest(2, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                // The typed name is written into the request body before the thread starts sending
                // it.
                request.output.write(this.responseText.getBytes());
                thread.start();
                Dialogs.waitFor(GameMIDlet.netTexts[6], menuFont, bgColour, thread, GameMIDlet.getCanvas());
                try {
                    // On acceptance the typed name becomes the stored user code and is saved.
                    if (request.status == 0) {
                        hexKey.delete(0, hexKey.length());
                        hexKey.insert(0, this.responseText);
                        saveUserCode();
                        done = true;
                    } else {
                        done = this.handleResponse(hexKey, request, commonStrings, menuFont, bgColour, buttonFlags, buttonTextures);
                    }
                } finally {
                    if (request.input != null) {
                        request.input.close();
                    }

                    if (request.connection != null) {
                        request.connection.close();
                    }
                }
                System.gc();
            }
        } catch (Exception e) {
            Dialogs.show("-6: " + GameMIDlet.netTexts[7], menuFont, bgColour, 0, (byte) 1, buttonTextures, buttonFlags, null, GameMIDlet.getCanvas());
            this.setState((byte) 2);
        }

    }

    /**
     * Uploads the current score: the body is written before the thread starts, and status 0 reads
     * the returned list into rows; other statuses go to handleResponse until it returns true.
     */
    private void runScoreRequest(StringBuffer hexKey, BitmapFont menuFont, int bgColour, byte[] buttonFlags, IconSet buttonTextures) {
        try {
            boolean done = false;

            while (!done) {
                NetRequest request = new NetRequest(0, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                DataOutputStream out = new DataOutputStream(request.output);
                writeRequest(out);
                thread.start();
                Dialogs.waitFor(GameMIDlet.netTexts[6], menuFont, bgColour, thread, GameMIDlet.getCanvas());
                out.close();
                try {
                    if (request.status == 0) {
                        DataInputStream in = new DataInputStream(request.input);
                        readScores(in, request);
                        done = true;
                    } else {
                        done = this.handleResponse(hexKey, request, GameMIDlet.netTexts, menuFont, bgColour, buttonFlags, buttonTextures);
                    }
                } finally {
                    if (request.input != null) {
                        request.input.close();
                    }

                    if (request.connection != null) {
                        request.connection.close();
                    }
                }

                System.gc();
            }
        } catch (Exception e) {
            Dialogs.show("-6: " + GameMIDlet.netTexts[7], menuFont, bgColour, 0, (byte) 1, buttonTextures, buttonFlags, null, GameMIDlet.getCanvas());
            this.setState((byte) 2);
        }

    }

    /**
     * Downloads the list selected by requestType and reads it into rows; the error dialog layout
     * on failure follows the number of button flags, as in runAccountCheck.
     */
    private void runRankingRequest(StringBuffer hexKey, String[] commonStrings, BitmapFont menuFont, int bgColour, byte[] buttonFlags, IconSet buttonTextures) {
        try {
            boolean done = false;

            while (!done) {
                NetRequest request = new NetRequest(1, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                DataOutputStream out = new DataOutputStream(request.output);
                writeRequestType(out);
                thread.start();
                Dialogs.waitFor(GameMIDlet.netTexts[6], menuFont, bgColour, thread, GameMIDlet.getCanvas());
                out.close();
                try {
                    if (request.status == 0) {
                        DataInputStream in = new DataInputStream(request.input);
                        readScores(in, request);
                        done = true;
                    } else {
                        done = handleResponse(hexKey, request, commonStrings, menuFont, bgColour, buttonFlags, buttonTextures);
                    }
                } finally {
                    if (request.input != null) {
                        request.input.close();
                    }

                    if (request.connection != null) {
                        request.connection.close();
                    }
                }

                System.gc();
            }
        } catch (Exception e) {
            switch (buttonFlags.length) {
                case 1:
                    if (buttonFlags[0] == 0) {
                        Dialogs.show("-6: " + GameMIDlet.netTexts[7], menuFont, bgColour, 0, (byte) 1, buttonTextures, buttonFlags, null, GameMIDlet.getCanvas());
                    } else {
                        Dialogs.show("-6: " + GameMIDlet.netTexts[7], menuFont, bgColour, 0, (byte) 2, buttonTextures, buttonFlags, null, GameMIDlet.getCanvas());
                    }
                    break;
                default:
                    Dialogs.show("-6: " + GameMIDlet.netTexts[7], menuFont, bgColour, 0, (byte) 3, buttonTextures, buttonFlags, null, GameMIDlet.getCanvas());
            }

            this.setState((byte) 2);
        }

    }

    /**
     * Maps a failed request status to dialogs and next steps; true ends the caller's loop and
     * false makes it send again. Several branches call askForName, whose own request loop runs to
     * the end before this returns.
     */
    private boolean handleResponse(StringBuffer hexKey, NetRequest request, String[] commonStrings, BitmapFont menuFont, int bgColour, byte[] buttonFlags, IconSet buttonTextures) throws Exception {
        switch (request.status) {
            // Status 1 shows a message and returns to the main menu.
            case 1:
                Dialogs.show(GameMIDlet.netTexts[9], menuFont, bgColour, 0, (byte) 1, buttonTextures, buttonFlags, null, GameMIDlet.getCanvas());
                returnToMain();
                return true;
            case 2:
                // Status 2 asks for a different name.
                Dialogs.show(GameMIDlet.netTexts[10], menuFont, bgColour, 0, (byte) 3, buttonTextures, buttonFlags, null, GameMIDlet.getCanvas());
                this.askForName(hexKey, commonStrings, menuFont, bgColour, buttonFlags, buttonTextures);
                return true;
            case 3:
                // Status 3 reads a code from the server and offers it; accepting stores it in
                // responseText and returns false so runNameRequest sends that code, while choice 2
                // asks for another name.
                String code = NetRequest.readString(request.input).toUpperCase();

                String message;
                int buttonMode;
                byte dialogType;
                switch (buttonFlags.length) {
                    case 1:
                        if (buttonFlags[0] == 0) {
                            message = GameMIDlet.netTexts[11] + " " + code;
                            buttonMode = 0;
                            dialogType = 1;
                        } else {
                            message = GameMIDlet.netTexts[11] + " " + code;
                            buttonMode = 0;
                            dialogType = 2;
                        }
                        break;
                    default:
                        message = GameMIDlet.netTexts[11] + " " + code;
                        buttonMode = 1;
                        dialogType = 3;
                }

                if (Dialogs.show(message, menuFont, bgColour, buttonMode, dialogType, buttonTextures, buttonFlags, null, GameMIDlet.getCanvas()) == 2) {
                    this.askForName(hexKey, commonStrings, menuFont, bgColour, buttonFlags, buttonTextures);
                    return true;
                }

                this.responseText = code;
                return false;
            case 4:
                // Status 4 reads the assigned code, shows it, then stores and saves it as the user
                // code.
                String assignedCode = NetRequest.readString(request.input).toUpperCase();

                Dialogs.show(GameMIDlet.netTexts[13] + " " + assignedCode, menuFont, bgColour, 0, (byte) 1, buttonTextures, buttonFlags, null, GameMIDlet.getCanvas());
                hexKey.delete(0, hexKey.length());
                hexKey.insert(0, assignedCode);
                saveUserCode();
                return true;
            case 5:
                Dialogs.show(GameMIDlet.netTexts[12], menuFont, bgColour, 0, (byte) 1, buttonTextures, buttonFlags, null, GameMIDlet.getCanvas());
                this.responseText = "";
                this.returnToMain();
                return true;
            case 6:
                // Status 6 reads one byte as a signed error number shown before the message;
                // choice 2 gives up to the main menu and any other choice retries.
                if (Dialogs.show(String.valueOf((byte) request.input.read()) + ": " + GameMIDlet.netTexts[7] + ". " + commonStrings[14], menuFont, bgColour, 1, (byte) 3, buttonTextures, buttonFlags, null, GameMIDlet.getCanvas()) == 2) {
                    this.responseText = "";
                    this.setState((byte) 2);

                    return true;
                }

                return false;
            case 7:
                // Status 7 always clears and saves an empty user code; choice 1 then asks for a
                // new name, any other choice returns to the main menu.
                if (Dialogs.show(GameMIDlet.netTexts[1], menuFont, bgColour, 1, (byte) 3, buttonTextures, buttonFlags, null, GameMIDlet.getCanvas()) == 1) {
                    hexKey.delete(0, hexKey.length());
                    saveUserCode();
                    this.askForName(hexKey, GameMIDlet.netTexts, menuFont, bgColour, buttonFlags, buttonTextures);
                } else {
                    this.responseText = "";
                    hexKey.delete(0, hexKey.length());
                    saveUserCode();
                    this.returnToMain();
                }

                return true;
            default:
                // Any other status offers a retry; choice 2 gives up to the main menu.
                if (Dialogs.show(commonStrings[7] + ". " + GameMIDlet.netTexts[14], menuFont, bgColour, 1, (byte) 3, buttonTextures, buttonFlags, null, GameMIDlet.getCanvas()) == 2) {
                    this.responseText = "";
                    this.setState((byte) 2);
                    return true;
                }

                return false;
        }
    }
}
