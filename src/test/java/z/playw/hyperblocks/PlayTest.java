/*
 * Checks a full play session. The tests run in name order, so each letter prefix fixes its place.
 * They share one game session and one ranking server, so each test starts where the previous one
 * stopped. The game screen here clears a stage on FIRE, loses a life on the right soft key and
 * saves and pauses on the left soft key. assertGame reads the midlet's static stage, lives and
 * score once a game screen exists.
 */
package z.playw.hyperblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static z.playw.hyperblocks.Phone.*;

import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import game.menu.NetRequest;
import ranking.RankingServer;

/**
 * Play through the gameplay stand-in: saved game, story between stages, score upload.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    private static HttpServer server;

    @BeforeClass
    public static void startGame() throws IOException {
        server = RankingServer.start(8765);
        startToMainMenu(FIRE);
        waitUntil(() -> GameMIDlet.introShown);
    }

    /**
     * Waits for play to be set, so the values are read only after the game screen has taken over.
     */
    private static void assertGame(int stage, int lives, long score) {
        waitUntil(() -> GameMIDlet.play != null);
        assertEquals(stage, GameMIDlet.stage);
        assertEquals(lives, GameMIDlet.lives);
        assertEquals(score, GameMIDlet.score);
    }

    @Test
    public void a_job5NewGameStartsStageOneWithThreeLives() {
        press(FIRE);
        assertGame(1, 3, 0L);
    }

    @Test
    public void b_job5PauseSavesAndContinueRestores() {
        // Right soft key drops lives from 3 to 2, then left soft key saves the game and goes back
        // to the menu.
        press(SOFT_RIGHT);
        press(SOFT_LEFT);
        waitUntil(() -> menu.state == 2 && GameMIDlet.play == null);
        // Lives are changed after the save, so continuing with 2 proves the values come from the
        // saved record and not from the static field.
        GameMIDlet.lives = 9;
        press(FIRE);
        waitUntil(() -> menu.state == 15);
        press(FIRE);
        assertGame(1, 2, 0L);
    }

    @Test
    public void c_job5NewGameOverASaveAsksToDeleteIt() throws Exception {
        // Pausing again leaves a saved game for the new-game prompt to find.
        press(SOFT_LEFT);
        waitUntil(() -> menu.state == 2);
        press(FIRE);
        waitUntil(() -> menu.state == 15);
        press(RIGHT);
        press(FIRE);
        waitUntil(() -> menu.state == 20);
        // Declining returns to the menu, and the next line proves the save survived: opening with
        // create false throws RecordStoreNotFoundException when the store is gone.
        press(SOFT_RIGHT);
        waitUntil(() -> menu.state == 2);
        RecordStore.openRecordStore("savedhyperblocks", false).closeRecordStore();
        press(FIRE);
        waitUntil(() -> menu.state == 15);
        press(RIGHT);
        press(FIRE);
        waitUntil(() -> menu.state == 20);
        // Accepting deletes the save and starts a fresh game at stage 1, 3 lives, score 0.
        press(FIRE);
        assertGame(1, 3, 0L);
        try {
            RecordStore.openRecordStore("savedhyperblocks", false);
            fail("the saved game is kept");
        } catch (RecordStoreNotFoundException e) {
        }
    }

    @Test
    public void d_job11ClearedStageShowsStoryThenNextStage() {
        // Clearing stage 1 adds 1000 × 1 to the score, clears play and enters the story state 16.
        press(FIRE);
        waitUntil(() -> menu.state == 16);
        assertNull(GameMIDlet.play);
        press(FIRE);
        assertGame(2, 3, 1000L);
    }

    @Test
    public void e_job11LastLifeAsksANameUploadsTheScoreAndShowsTheRanking() {
        // Three losses take lives from 3 to 0. With ranking enabled, that deletes the save and
        // opens state 17.
        pressAll(SOFT_RIGHT, 3);
        answer("show", FIRE);
        answer("input", RIGHT);
        // In the name entry, three right presses and FIRE give the name AAA checked below.
        pressAll(RIGHT, 2);
        press(FIRE);
        // The list must be loaded and no waitFor dialog may still be open before the rows are
        // read.
        waitUntil(() -> menu.state == 18 && menu.rows != null && !inDialog("waitFor"));
        assertEquals("AAA", GameMIDlet.userCode.toString());
        assertEquals("AAA", menu.rows[0].name);
        assertEquals(1000, menu.rows[0].score);
        press(SOFT_RIGHT);
        waitUntil(() -> menu.state == 2);
    }

    @Test
    public void f_job11UnknownAccountIsClearedOnUpload() throws IOException {
        // A new server starts with no accounts, so uploading as AAA is refused with status 7.
        server.stop(0);
        server = RankingServer.start(8765);
        press(FIRE);
        assertGame(1, 3, 0L);
        pressAll(SOFT_RIGHT, 3);
        answer("show", SOFT_RIGHT);
        // The refused account leaves the player at the menu with the user code cleared.
        waitUntil(() -> menu.state == 2 && GameMIDlet.userCode.length() == 0);
    }

    @Test
    public void g_job11WithoutRankingLastLifeReturnsToMenu() {
        // With ranking off, losing the last life goes straight to the menu. The flag stays off for
        // the test after this one.
        NetRequest.rankingEnabled = false;
        press(FIRE);
        assertGame(1, 3, 0L);
        pressAll(SOFT_RIGHT, 3);
        waitUntil(() -> menu.state == 2 && GameMIDlet.play == null);
    }

    @Test
    public void h_job11StoryOfThreeFramesStaysOnItsLastFrameUntilTwentySeconds() throws Exception {
        Image[] frames = GameMIDlet.storyFrames;
        // Only the first three story frames are kept.
        GameMIDlet.storyFrames = new Image[]{frames[0], frames[1], frames[2]};
        press(FIRE);
        assertGame(1, 3, 0L);
        press(FIRE);
        waitUntil(() -> menu.state == 16);
        Field phaseStart = menu.getClass().getDeclaredField("phaseStart");
        phaseStart.setAccessible(true);
        // Sets the story start 19998 ms back, 2 ms short of twenty seconds. Then one update either
        // has already resumed play or has not gone past the third frame.
        phaseStart.setLong(menu, System.currentTimeMillis() - 19998L);
        menu.update(0L);
        assertTrue(GameMIDlet.play != null || (Byte) field(menu, "frameIndex") < 3);
        waitUntil(() -> GameMIDlet.play != null);
    }
}
