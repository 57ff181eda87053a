/*
 * Plays the menus through the running game: before each test, mainMenu pushes the main menu page
 * and clears the selected option and held keys. Each test then feeds key codes to the canvas's
 * cMenu through press. It checks the page id from page(), the wheel position in cUI._mUIoption,
 * private cMenu counters read with menuField, or fields on the canvas. The selected option, the
 * audio settings, the cheat flag, the demo flag and the record store are shared between tests.
 * Several tests therefore put these back before they end, so the next test starts from the
 * defaults.
 */
package monkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Coral.GameHarness;
import Coral.crlCanvas;
import Coral.Graphics2D.crlFont;
import Coral.Graphics2D.crlImagePacked;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu jobs, played through the running game from its main menu. */
public class MenuJobsTest {
    /**
     * Directions and fire are number-pad key codes (2, 4, 5, 6, 8), sent alongside the soft-key
     * codes from GameHarness.
     */
    static final int FIRE = Canvas.KEY_NUM5, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
            UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8;

    /**
     * The game canvas that GameHarness.toMenu returns; its _menu is the cMenu that every key press
     * goes to.
     */
    cCanvas canvas;

    @Before
    public void mainMenu() throws Exception {
        // -16 is the page id the tests expect whenever the main menu is showing, so pushing it
        // puts every test on the same page.
        canvas = (cCanvas) GameHarness.toMenu();
        canvas._menu.pushMode(-16);
        // Clears the wheel position and key state a previous test may have left, since both are
        // static.
        cUI._mUIoption = 0;
        crlCanvas.resetKeys();
    }

    /**
     * The first entry of the current design's layout row serves as the page id; the tests expect
     * -16 for the main menu and -23 for high scores.
     */
    static int page() {
        return cUI._mUIdsgnLayout[cUI._mUIdsgn][0];
    }

    void press(int... keys) throws Exception {
        // Keys are handed over in argument order, so a call such as press(RIGHT, SOFT_LEFT) moves
        // the wheel first and then selects.
        GameHarness.pressInMenu(canvas._menu, keys);
    }

    int menuField(String name) throws Exception {
        // A name that cMenu does not declare makes getDeclaredField throw NoSuchFieldException,
        // which fails the test.
        Field field = cMenu.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(canvas._menu);
    }

    @Test
    public void mainMenuWheelSelectsAndSoftKeysGoBack() throws Exception {
        press(RIGHT);
        assertEquals(1, cUI._mUIoption);
        press(GameHarness.SOFT_LEFT);
        assertEquals(-23, page());
        // the high scores page has no left soft key label, so the key does nothing
        press(GameHarness.SOFT_LEFT);
        assertEquals(-23, page());
        press(GameHarness.SOFT_RIGHT);
        assertEquals(-16, page());
        press(GameHarness.SOFT_RIGHT);
        // SOFT_RIGHT on the main menu itself opens page -8, and FIRE there returns to the main
        // menu.
        assertEquals(-8, page());
        press(FIRE);
        assertEquals(-16, page());
        // with no upsell the wheel stops at Exit, before "Get more games"
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(5, cUI._mUIoption);
    }

    @Test
    public void highScoresShowTheTablesAndScrollTheStatistics() throws Exception {
        press(RIGHT);
        assertEquals(1, cUI._mUIoption);
        press(GameHarness.SOFT_LEFT);
        assertEquals(-23, page());
        press(RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(4, cUI._mUIoption);
        // Two DOWNs scroll the statistics to 2, and three UPs end at 0 rather than -1, so the test
        // expects scrolling to stop at the top.
        press(DOWN, DOWN);
        assertEquals(2, menuField("verticalScroll"));
        press(UP, UP, UP);
        assertEquals(0, menuField("verticalScroll"));
    }

    @Test
    public void instructionsPageOnAndBack() throws Exception {
        // Option 2 opens page -21 at chapter 224; each RIGHT is expected to move two chapters on
        // (224 to 226), and LEFT moves back.
        press(RIGHT, RIGHT, GameHarness.SOFT_LEFT);
        assertEquals(-21, page());
        assertEquals(224, menuField("currentChapter"));
        press(RIGHT);
        assertEquals(226, menuField("currentChapter"));
        press(LEFT);
        assertEquals(224, menuField("currentChapter"));
        press(GameHarness.SOFT_RIGHT);
        assertEquals(-16, page());
    }

    @Test
    public void optionsSetVolumeAndResetTheGame() throws Exception {
        // audioVolume is static, so the value is saved here and put back at the end of the test.
        int volume = cCanvas.audioVolume;
        press(RIGHT, RIGHT, RIGHT, RIGHT, GameHarness.SOFT_LEFT);
        assertEquals(-3, page());
        press(RIGHT, GameHarness.SOFT_LEFT);
        assertEquals(-2, page());
        // On page -2 three RIGHTs and SOFT_LEFT are expected to leave audioVolume at 3.
        press(RIGHT, RIGHT, RIGHT, GameHarness.SOFT_LEFT);
        assertEquals(3, cCanvas.audioVolume);
        // Back restores the saved value after a preview
        press(RIGHT, GameHarness.SOFT_LEFT, LEFT, LEFT, GameHarness.SOFT_RIGHT);
        assertEquals(3, cCanvas.audioVolume);

        // Nonzero scores let the test see whether a reset took place.
        canvas.levelScores[0] = 5000;
        canvas.scoreTable[0][0] = 999999;
        // Returns straight to the options page without replaying the keys.
        canvas._menu.pushMode(-3);
        press(RIGHT, RIGHT, GameHarness.SOFT_LEFT);
        assertEquals(-38, page());
        press(FIRE);
        assertEquals(5000, canvas.levelScores[0]);
        press(RIGHT, RIGHT, GameHarness.SOFT_LEFT, RIGHT, FIRE);
        assertEquals(0, canvas.levelScores[0]);
        assertEquals(cCanvas.DEFAULT_SCORES[0], canvas.scoreTable[0][0]);
        cCanvas.audioVolume = volume;
    }

    @Test
    public void theRecordStoreKeepsWhatTheGameSaves() throws Exception {
        // Each saved table and both audio settings get a distinct value before saving. Resetting
        // and flipping the statics afterwards means the load has to bring every one of them back.
        canvas.levelScores[3] = 1234;
        canvas.timeAttack[2] = 999;
        canvas.statsTable[1] = 77;
        // The asserts expect 250000 at slot 1 of table 1, with its first initials byte, 66, read
        // back as 'B'.
        canvas.setTypeScore(1, 250000, new byte[] {66, 79, 66, 0, 0, 0, 0});
        cCanvas.audioVolume = 1;
        cCanvas.isMusic = false;
        canvas.saveRmsData();
        canvas.resetRmsData(true);
        cCanvas.audioVolume = 3;
        cCanvas.isMusic = true;
        canvas.loadRmsData();
        assertEquals(1234, canvas.levelScores[3]);
        assertEquals(999, canvas.timeAttack[2]);
        assertEquals(77, canvas.statsTable[1]);
        assertEquals(250000, canvas.scoreTable[1][1]);
        assertEquals('B', canvas.initalTable[1][1][0]);
        assertEquals(1, cCanvas.audioVolume);
        assertFalse(cCanvas.isMusic);

        // an unreadable record falls back to the defaults, which are written back
        RecordStore.deleteRecordStore(cCanvas.RMS_NAME);
        // Opening with true creates the store again after the delete, so the three-byte record is
        // its only content.
        RecordStore store = RecordStore.openRecordStore(cCanvas.RMS_NAME, true);
        store.addRecord(new byte[] {1, 2, 3}, 0, 3);
        store.closeRecordStore();
        canvas.loadRmsData();
        assertEquals(0, canvas.levelScores[3]);
        assertEquals(cCanvas.DEFAULT_SCORES[1], canvas.scoreTable[1][1]);
        // 2 is the volume the fallback to defaults is expected to set.
        assertEquals(2, cCanvas.audioVolume);
        // Saving the defaults with music on leaves the store as later tests expect to find it.
        cCanvas.isMusic = true;
        canvas.saveRmsData();
    }

    @Test
    public void anInterruptionWaitsForTheResumeKey() throws Exception {
        // Pausing and then starting the MIDlet through MIDletBridge stands for an interruption
        // such as a call.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        assertTrue(canvas.appPaused && canvas.playPending);
        // While the game waits for the resume key, RIGHT is expected to leave the wheel at 0.
        press(RIGHT);
        assertEquals(0, cUI._mUIoption);
        press(FIRE);
        assertFalse(canvas.appPaused);
        assertEquals(-16, page());
        press(RIGHT);
        assertEquals(1, cUI._mUIoption);
    }

    @Test
    public void theCheatUnlocksAllButNotInTheDemo() throws Exception {
        // The nine-key code, ending with the left soft key, is entered on the main menu.
        int[] code = {UP, UP, DOWN, DOWN, LEFT, RIGHT, LEFT, RIGHT, GameHarness.SOFT_LEFT};
        crlCanvas._mDemo = true;
        try {
            press(code);
            assertFalse(canvas.cheat);
            assertTrue(canvas.zoneLocked(1));
            // Even with cheat forced on, randomLocked must stay true in demo mode.
            canvas.cheat = true;
            assertTrue(canvas.randomLocked());
            canvas.cheat = false;
        } finally {
            // The finally block turns the demo flag off even when an assert fails, so later tests
            // do not run in demo mode.
            crlCanvas._mDemo = false;
        }
        // Resets the page, wheel and keys so the code can be entered again from the start outside
        // demo mode.
        mainMenu();
        press(code);
        assertTrue(canvas.cheat);
        assertFalse(canvas.zoneLocked(2));
        assertFalse(canvas.randomLocked());
        // the game never turns the cheat off; the other tests run without it
        Field index = cMenu.class.getDeclaredField("cheatIndex");
        index.setAccessible(true);
        index.setInt(canvas._menu, 0);
        canvas.cheat = false;
    }

    @Test
    public void aLaterZonesBonusStageShowsLockedUntilCompleted() throws Exception {
        // Scores every level of zone 0 up to index 8 except offset 5, leaving the bonus stage
        // itself unplayed.
        for (int k : new int[] {0, 1, 2, 3, 4, 6, 7, 8}) {
            canvas.levelScores[k] = 100;
        }
        // Play, Arcade, AiAi, Sky
        press(GameHarness.SOFT_LEFT, GameHarness.SOFT_LEFT, GameHarness.SOFT_LEFT, RIGHT, GameHarness.SOFT_LEFT);
        assertEquals(-33, page());
        // Option 10 is selected by setting the field directly instead of pressing keys.
        cUI._mUIoption = 10;
        // The game's own drawing thread adds to this list while the test thread waits. Vector's
        // add is synchronized, which fits that use.
        final List<Integer> printed = new Vector<Integer>();
        crlFont font = cUI.mFont[0];
        Field glyphs = crlFont.class.getDeclaredField("_mGlyphs");
        glyphs.setAccessible(true);
        // The subclass records each text id before drawing it normally, so the screen output is
        // unchanged.
        crlFont recorder = new crlFont() {
            public int print(Graphics g, int x, int y, int textId) {
                printed.add(textId);
                return super.print(g, x, y, textId);
            }
        };
        // The recorder is opened on the real font's private glyph image so it can draw the same
        // glyphs.
        recorder.open((crlImagePacked) glyphs.get(font), 0, 0);
        cUI.mFont[0] = recorder;
        try {
            // The running game draws for about 300 ms with the recorder in place; the finally
            // block puts the real font back even if the sleep is interrupted.
            Thread.sleep(300);
        } finally {
            cUI.mFont[0] = font;
        }
        // The asserts expect text 172 among the strings drawn and never 176.
        assertTrue(printed.contains(172));
        assertFalse(printed.contains(176));
        // Clears the scores set above so that later tests start from the defaults.
        canvas.resetRmsData(true);
    }

    @Test
    public void scoresRankAndZonesOpenAfterEightStages() {
        // Starts from the default tables so that the ranking below is known.
        canvas.resetRmsData(true);
        byte[] name = {65, 66, 67, 0, 0, 0, 0};
        // 150000 falls between 200000 and 100000, so it takes index 2, the lower entries move down
        // one, and its initials go to row 2.
        assertTrue(canvas.setTypeScore(0, 150000, name));
        assertArrayEquals(new int[] {300000, 200000, 150000, 100000, 50000, 25000}, canvas.scoreTable[0]);
        assertArrayEquals(name, canvas.initalTable[0][2]);
        // 24999 fails and 25000 passes, so a score equal to the lowest entry still counts as a
        // high score.
        assertFalse(canvas.isHiScore(0, 24999));
        assertTrue(canvas.isHiScore(0, 25000));

        // offset 5 (a bonus) and the zone's last level don't count
        for (int k : new int[] {0, 1, 2, 3, 4, 5, 6, 14}) {
            canvas.levelScores[k] = 100;
        }
        // Eight levels are scored, minus offset 5 and index 14, which leaves 6.
        assertEquals(6, canvas.completedCount(0));
        canvas.levelScores[7] = 100;
        assertTrue(canvas.zoneLocked(1));
        // Scoring level 7 makes 7 completed, which is not enough; level 8 makes 8, which opens
        // zone 1 but not zone 2.
        canvas.levelScores[8] = 100;
        assertFalse(canvas.zoneLocked(1));
        assertTrue(canvas.zoneLocked(2));
        // Ten levels now hold 100 each, yet the sum is expected to be 900, so one of them is left
        // out of sumScore.
        assertEquals(900, canvas.sumScore(0));
        canvas.resetRmsData(true);
    }
}
