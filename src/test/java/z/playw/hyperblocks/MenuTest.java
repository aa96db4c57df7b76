/*
 * Drives the real MIDlet through the phone helpers as one player session. The class starts the
 * game once, and each test continues from the menu state, selection and saved settings that the
 * test before it left, which is why the methods run in name order. States are checked by number,
 * text through the loaded tables, and private menu fields through field.
 */
package z.playw.hyperblocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static z.playw.hyperblocks.Phone.*;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.menu.Sound;

/**
 * The offline menu jobs, one after another as a player walks through them.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startGame() {
        start();
    }

    @Test
    public void job1StartPlaysSlideIntroThenLanguagePicker() {
        // Right after start, the menu is in state 1 and no settings record exists yet.
        assertEquals(1, menu.state);
        assertFalse(GameMIDlet.languageChosen());
        waitUntil(() -> menu.state == 8);
    }

    @Test
    public void job2LanguagePickerWrapsAndRemembersTheChoice() throws Exception {
        // Up from the first of the five languages wraps to the last, 4, and down wraps back to 0.
        press(UP);
        assertEquals(4, selected());
        press(DOWN);
        assertEquals(0, selected());
        // Up again selects 4, Spanish, which fire confirms and saves as the single settings byte.
        press(UP);
        press(FIRE);
        waitUntil(() -> menu.state == 0);
        assertEquals("JUGAR", GameMIDlet.texts[19]);
        assertEquals("ERROR DE CONEXIÓN", GameMIDlet.netTexts[7]);
        assertTrue(GameMIDlet.languageChosen());
        assertEquals(4, RecordStore.openRecordStore("settings", false).getRecord(1)[0]);
    }

    @Test
    public void job3TitleAcceptTurnsSoundOn() {
        press(SOFT_LEFT);
        waitUntil(() -> menu.state == 2);
        assertTrue(Sound.getInstance().enabled);
    }

    @Test
    public void job4MainMenuIntroPlaysOnceThenItemsWalk() {
        assertFalse(GameMIDlet.introShown);
        waitUntil(() -> GameMIDlet.introShown);
        Vector labels = (Vector) field(menu, "itemLabels");
        // The main menu lists seven items, among them texts 23 and 24.
        assertEquals(7, labels.size());
        assertTrue(labels.contains(GameMIDlet.texts[23]));
        assertTrue(labels.contains(GameMIDlet.texts[24]));
        // Left from 0 wraps to 6, and two rights go 6, 0, 1, the options item.
        press(LEFT);
        assertEquals(6, selected());
        press(RIGHT);
        press(RIGHT);
        assertEquals(1, selected());
    }

    @Test
    public void job6OptionsToggleSoundInPlaceAndChangeLanguage() {
        press(FIRE);
        waitUntil(() -> menu.state == 11);
        // Fire toggles sound without leaving the list, and the first label becomes text 29 joined
        // to text 31.
        press(FIRE);
        assertFalse(Sound.getInstance().enabled);
        assertEquals(0, selected());
        assertEquals(GameMIDlet.texts[29] + " " + GameMIDlet.texts[31], ((Vector) field(menu, "itemLabels")).elementAt(0));
        press(RIGHT);
        press(FIRE);
        waitUntil(() -> menu.state == 9);
        press(RIGHT);
        press(FIRE);
        waitUntil(() -> menu.state == 11);
        // After the language change, French text is loaded and the options list is back at its
        // first item.
        assertEquals("JOUER", GameMIDlet.texts[19]);
        assertEquals(0, selected());
        press(SOFT_RIGHT);
        waitUntil(() -> menu.state == 2);
        // Back returns to the main menu with the options item, 1, still selected.
        assertEquals(1, selected());
    }

    @Test
    public void job7ExtrasInstructionsScrollAndHelpShowsThirteenTopics() {
        // Three rights move from 1 to 4, the extras item.
        pressAll(RIGHT, 3);
        press(FIRE);
        waitUntil(() -> menu.state == 4);
        press(FIRE);
        waitUntil(() -> menu.state == 13);
        press(DOWN);
        // Each down scrolls the instructions by one line, and the second up stops at 0.
        assertEquals(1, field(menu, "scrollOffset"));
        press(UP);
        press(UP);
        assertEquals(0, field(menu, "scrollOffset"));
        press(SOFT_RIGHT);
        waitUntil(() -> menu.state == 4);
        press(RIGHT);
        press(FIRE);
        waitUntil(() -> menu.state == 14);
        // Twelve rights reach the last topic, 12, and one more wraps to 0, so there are thirteen
        // topics.
        pressAll(RIGHT, 12);
        assertEquals(12, selected());
        press(RIGHT);
        assertEquals(0, selected());
        press(SOFT_RIGHT);
        waitUntil(() -> menu.state == 4);
        // Leaving help restores the extras selection, 1, and leaving extras restores the main
        // selection, 4.
        assertEquals(1, selected());
        press(SOFT_RIGHT);
        waitUntil(() -> menu.state == 2);
        assertEquals(4, selected());
    }

    @Test
    public void job8AboutScrollsTextWithVersion() {
        press(RIGHT);
        press(FIRE);
        waitUntil(() -> menu.state == 3);
        assertTrue(((String) field(menu, "bodyText")).contains("V. 1.0.0"));
        // Forty downs pass the end, so the offset must stop at the line count plus one minus the
        // lines that fit.
        pressAll(DOWN, 40);
        short[][] lines = (short[][]) field(menu, "wrappedLines");
        assertEquals(lines.length + 1 - (Integer) field(menu, "visibleLines"), field(menu, "scrollOffset"));
        press(SOFT_RIGHT);
        waitUntil(() -> menu.state == 2);
        assertEquals(5, selected());
    }

    @Test
    public void job9ExitEndsTheMidlet() {
        press(RIGHT);
        press(FIRE);
        // Right moves from 5 to the last item, whose activation ends the loop by clearing running.
        waitUntil(() -> !(Boolean) field(midlet, "running"));
    }
}
