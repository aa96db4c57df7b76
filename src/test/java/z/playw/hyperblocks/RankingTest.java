/*
 * Tests ranking and the web link against an in-memory ranking server. The tests run in name order
 * on one session whose title was answered with the right soft key. Accounts and scores added in
 * one test carry into the later ones until the server is stopped. send skips the menu: it creates
 * accounts and posts scores through NetRequest in the server's request format. Most tests end back
 * at menu state 2 so the next can start from the main menu.
 */
package z.playw.hyperblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static z.playw.hyperblocks.Phone.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

import com.sun.net.httpserver.HttpServer;

import game.menu.NetRequest;
import game.menu.Sound;
import ranking.RankingServer;

/**
 * Ranking and web link against the ranking server stand-in, started on the JAD's port.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RankingTest {

    private static HttpServer server;

    @BeforeClass
    public static void startGame() throws IOException {
        server = RankingServer.start(8765);
        startToMainMenu(SOFT_RIGHT);
    }

    /**
     * From the main menu with the first item selected to ranking 1 or 2.
     */
    private static void openRanking(int ranking) {
        // Two right presses and FIRE reach state 6. From there, ranking − 1 more right presses
        // pick ranking 1 or 2.
        pressAll(RIGHT, 2);
        press(FIRE);
        waitUntil(() -> menu.state == 6);
        pressAll(RIGHT, ranking - 1);
        press(FIRE);
    }

    /**
     * Sends one request as the given user through NetRequest and returns its status.
     */
    static int send(String user, int type, byte[] body) throws IOException {
        // The phone's own user code is kept and put back, so requests sent as other users leave
        // the player's name unchanged.
        String player = GameMIDlet.userCode.toString();
        GameMIDlet.userCode.setLength(0);
        GameMIDlet.userCode.append(user);
        NetRequest request = new NetRequest(type, new ByteArrayOutputStream());
        request.output.write(body);
        // run sends the request on the test thread, so the status is set once it returns.
        request.run();
        GameMIDlet.userCode.setLength(0);
        GameMIDlet.userCode.append(player);
        if (request.connection != null) {
            request.connection.close();
        }
        // Compared below with the server's status bytes: 0 for success, 7 for an unknown user.
        return request.status;
    }

    static byte[] scoreBody(long score) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The server skips these three bytes, reads score and then level 1, and never reads the
        // trailing byte.
        out.write(new byte[]{1, 1, 3});
        out.writeLong(score);
        out.writeLong(1L);
        out.write(10);
        return bytes.toByteArray();
    }

    @Test
    public void a_job3TitleBackLeavesSoundOffAndJob9DeclinedNameReturns() {
        // Answering the title with the right soft key leaves sound off, and the first menu item is
        // selected.
        assertFalse(Sound.getInstance().enabled);
        assertEquals(0, selected());
        openRanking(1);
        // Declining the name prompt returns to the menu without asking for a name.
        answer("show", SOFT_RIGHT);
        waitUntil(() -> menu.state == 2);
    }

    @Test
    public void b_job9EmptyNameCancels() {
        openRanking(1);
        answer("show", FIRE);
        // FIRE on an empty entry cancels and leaves the user code empty.
        answer("input", FIRE);
        waitUntil(() -> menu.state == 2 && !inDialog("input"));
        assertEquals("", GameMIDlet.userCode.toString());
    }

    @Test
    public void c_job9TakenNameAsksAgainAndNewNameIsKept() throws Exception {
        // Registers AAA directly with a type 2 request, so the phone's later pick of AAA is
        // refused as taken.
        assertEquals(0, send("", 2, "AAA".getBytes()));
        openRanking(1);
        answer("show", FIRE);
        answer("input", RIGHT);
        pressAll(RIGHT, 1);
        press(FIRE);
        // Two letters are too few: the entry stays open.
        waitUntil(() -> inDialog("input"));
        // A third letter makes AAA, which the server refuses, so the prompt comes again.
        press(RIGHT);
        press(FIRE);
        answer("show", FIRE);
        answer("input", RIGHT);
        pressAll(RIGHT, 2);
        // UP changes the last letter, giving the name AAB that is stored in record 1 of the user
        // store.
        press(UP);
        press(FIRE);
        waitUntil(() -> menu.state == 2 && GameMIDlet.userCode.length() > 0);
        assertEquals("AAB", GameMIDlet.userCode.toString());
        byte[] stored = RecordStore.openRecordStore("user", false).getRecord(1);
        assertEquals("AAB", new DataInputStream(new ByteArrayInputStream(stored)).readUTF());
    }

    @Test
    public void d_job9ListIsBestFirstWithThePlayersFarRankLast() throws Exception {
        // Adds eleven accounts P0 to P10 with scores 100 to 1100, so one more than fits in the
        // list of ten.
        for (int i = 0; i < 11; ++i) {
            assertEquals(0, send("", 2, ("P" + i).getBytes()));
            assertEquals(0, send("P" + i, 0, scoreBody(100 * (i + 1))));
        }
        assertEquals(0, send("AAB", 0, scoreBody(5)));
        // NOBODY was never registered, so the server answers 7.
        assertEquals(7, send("NOBODY", 0, scoreBody(5)));
        openRanking(1);
        waitUntil(() -> menu.state == 18 && menu.rows != null);
        // Twelve scores are sorted best first, P10 to P0 and then AAB. The top ten end with 200.
        // AAB's index of 11 is past them, so AAB takes the last row and rows[8] holds 300.
        assertEquals(10, menu.rows.length);
        assertEquals("P10", menu.rows[0].name);
        assertEquals(1100, menu.rows[0].score);
        // Level 1 is sent as "1001".substring(1), which is "001".
        assertEquals("001", menu.rows[0].code);
        assertEquals(300, menu.rows[8].score);
        assertEquals("AAB", menu.rows[9].name);
        // The server writes index 11 + 2 = 13, and the menu shows rank 12.
        assertEquals(12, menu.rows[9].rank);
        assertEquals(1, menu.newEntries);
        press(DOWN);
        assertEquals(-10, field(menu, "listScrollY"));
        press(SOFT_RIGHT);
        waitUntil(() -> menu.state == 2);
        // Ranking 2 holds only today's scores; all twelve were sent today, so it also fills ten
        // rows.
        openRanking(2);
        waitUntil(() -> menu.state == 19 && !inDialog("waitFor"));
        assertEquals(GameMIDlet.texts[42], field(menu, "listTitle"));
        assertEquals(10, menu.rows.length);
        press(SOFT_RIGHT);
        waitUntil(() -> menu.state == 2);
    }

    @Test
    public void e_job9NoServerShowsErrorThenMenu() {
        // With the server stopped, the request fails and shows an error dialog that the right soft
        // key closes.
        server.stop(0);
        openRanking(1);
        answer("show", SOFT_RIGHT);
        waitUntil(() -> menu.state == 2);
    }

    @Test
    public void f_job10WebAsksThenHandsTheEncryptedLinkAndExits() {
        StringBuffer shown = new StringBuffer();
        // Collects the text of every emulator message, where the link shows up.
        Message.addListener((level, title, text, throwable) -> shown.append(text));
        pressAll(RIGHT, 3);
        press(FIRE);
        // The first visit declines; the second accepts, which stops the midlet and hands the link
        // to the emulator.
        answer("show", SOFT_RIGHT);
        waitUntil(() -> menu.state == 2);
        pressAll(RIGHT, 3);
        press(FIRE);
        answer("show", FIRE);
        waitUntil(() -> !(Boolean) field(midlet, "running"));
        waitUntil(() -> shown.length() > 0);
        assertTrue(shown.toString(), shown.toString().matches("(?s).*http://localhost:8765/web\\?dat=[0-9A-F]{32}.*"));
    }
}
