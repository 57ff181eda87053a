/*
 * Plays levels of the shared running game from the main menu, with saved data reset before each
 * test. A test either walks the menus with pressInMenu or calls startLevel directly. inPlay then
 * waits through loading, the pan and the intro. The test steers by holding a number key for a set
 * time and watches the entity manager's state, read by reflection. The level numbers, states and
 * timings depend on the level files in the data file.
 */
package monkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Coral.GameHarness;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The ways to play and what happens in a level, on the level files of the data file. */
public class LevelJobsTest {
    /**
     * Number keys, which StartUpTest shows map to pad bits: KEY_NUM5 to 16, KEY_NUM8 to 2 and
     * KEY_NUM6 to 8.
     */
    static final int FIRE = Canvas.KEY_NUM5, LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6,
            DOWN = Canvas.KEY_NUM8;

    cCanvas canvas;

    /**
     * Every test begins at state 8 with saved data reset, the menu pushed to mode -16 and option 0
     * chosen, so scores, locks and the first menu entry are the same each time.
     */
    @Before
    public void menu() throws Exception {
        canvas = (cCanvas) GameHarness.toMenu();
        canvas.resetRmsData(true);
        canvas._menu.pushMode(-16);
        cUI._mUIoption = 0;
    }

    /**
     * The field is private and is read anew on each call. It can be null before a level has a
     * manager, which waitState allows for.
     */
    cEntityManager manager() throws Exception {
        Field field = cCanvas.class.getDeclaredField("entityManager");
        field.setAccessible(true);
        return (cEntityManager) field.get(canvas);
    }

    /** Waits up to ms for the level to reach state; false when it doesn't. */
    boolean waitState(int state, int ms) throws Exception {
        for (int waited = 0; waited < ms; waited += 20) {
            cEntityManager m = manager();
            if (m != null && m.getState() == state) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** From the lead-in: skips the pan and waits out the intro second of play. */
    cEntityManager inPlay() throws Exception {
        assertTrue("level loaded", GameHarness.waitFor(9, 5000));
        // a level with no goal has no pan
        assertTrue("pan", waitState(1, 5000) || waitState(2, 100));
        // Fire skips the pan only if the pan is still running.
        if (manager().getState() == 1) {
            GameHarness.press(FIRE);
        }
        assertTrue("play", waitState(2, 3000));
        // Lets the intro second pass so held keys act on play.
        Thread.sleep(1100);
        return manager();
    }

    cEntityManager start(int level, int gameType) throws Exception {
        canvas.startLevel(level, 0, gameType);
        return inPlay();
    }

    static void tilt(int key, int ms) throws InterruptedException {
        GameHarness.hold(key);
        Thread.sleep(ms);
        GameHarness.release(key);
    }

    @Test
    public void arcadeStageToTheGoalKeepsItsScoreAndOpensTheNextZone() throws Exception {
        // seven stages of space done: the eighth opens sky
        for (int k : new int[] {1, 2, 3, 4, 6, 7, 8}) {
            canvas.levelScores[k] = 100;
        }
        assertTrue(canvas.zoneLocked(1));
        // Play, Arcade, AiAi, Space, stage 1
        GameHarness.pressInMenu(canvas._menu, GameHarness.SOFT_LEFT, GameHarness.SOFT_LEFT, GameHarness.SOFT_LEFT, GameHarness.SOFT_LEFT);
        // Four soft-left presses lead to layout -33, and one more starts the level whose id is 0.
        assertEquals(-33, cUI._mUIdsgnLayout[cUI._mUIdsgn][0]);
        GameHarness.pressInMenu(canvas._menu, GameHarness.SOFT_LEFT);
        cEntityManager m = inPlay();
        assertEquals(0, m.getLevelId());
        tilt(RIGHT, 1200);
        // Holding right for 1.2 s reaches the goal; either state 13 or state 6 counts.
        assertTrue("goal", waitState(13, 5000) || waitState(6, 3000));
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        // After the two fire presses, the zone notice (state 11) shows that stage 0 kept a score
        // and zone 1 is now open.
        assertTrue("zone notice", waitState(11, 12000));
        assertTrue(canvas.levelScores[0] > 0);
        assertTrue(!canvas.zoneLocked(1));
        GameHarness.press(FIRE);
        assertTrue("stats", waitState(12, 3000));
        // Select level, then yes
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertTrue("game over", waitState(15, 3000));
        GameHarness.press(FIRE);
        // The score survives the return to the menu.
        assertTrue(GameHarness.waitFor(8, 8000));
        assertTrue(canvas.levelScores[0] > 0);
        // a completed stage offers practice
        GameHarness.pressInMenu(canvas._menu, GameHarness.SOFT_LEFT);
        assertEquals(-13, cUI._mUIdsgnLayout[cUI._mUIdsgn][0]);
    }

    @Test
    public void fallingOutCostsALifeAndRestartsTheStage() throws Exception {
        cEntityManager m = start(1, cEntityManager.GAME_TYPE_ARCADE);
        // The stage starts with three lives. Rolling left for 1.5 s falls out (state 3), and the
        // restart (state 0) comes with two lives.
        assertEquals(3, m.lifeCount);
        tilt(LEFT, 1500);
        assertTrue("fall out", waitState(3, 3000));
        // FAIL_TIME passes before the restart
        assertTrue("restart", waitState(0, 20000));
        assertEquals(2, m.lifeCount);
    }

    @Test
    public void withNoLivesLeftTheGameAsksToContinue() throws Exception {
        cEntityManager m = start(2, cEntityManager.GAME_TYPE_ARCADE);
        // With no lives left, the same fall leads to state 14 instead of a restart. Down then fire
        // picks the second answer, which leads to game over (state 15).
        m.lifeCount = 0;
        tilt(LEFT, 1500);
        assertTrue("continue?", waitState(14, 20000));
        GameHarness.press(DOWN);
        GameHarness.press(FIRE);
        assertTrue("game over", waitState(15, 3000));
    }

    @Test
    public void thePauseMenuStopsAndResumesPlay() throws Exception {
        cEntityManager m = start(3, cEntityManager.GAME_TYPE_ARCADE);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        assertTrue("paused", waitState(9, 2000));
        // timeLeft unchanged over half a second shows the clock is stopped during the pause.
        int time = m.timeLeft;
        Thread.sleep(500);
        assertEquals(time, m.timeLeft);
        GameHarness.press(FIRE);
        assertTrue("resumed", waitState(2, 2000));
        // an interruption opens the pause menu
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertTrue("interrupted", waitState(9, 2000));
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).startApp();
        assertEquals(9, m.getState());
    }

    @Test
    public void challengeTurnsPassBetweenPlayers() throws Exception {
        // Two players with characters 0 and 1. After player 0 falls, the turn passes to player 1,
        // with lives kept per player: 2 for the faller and 3 for the other.
        cMenu.multiPlayerCharacters = new int[] {0, 1};
        cEntityManager m = start(0, cEntityManager.GAME_TYPE_CHALLENGE);
        assertEquals(0, m.currentPlayer);
        tilt(LEFT, 1500);
        assertTrue(waitState(0, 20000));
        assertEquals(1, m.currentPlayer);
        assertEquals(2, cEntityManager.multiplayTracking[0][cEntityManager.MULTIPLAY_LIVES]);
        assertEquals(3, cEntityManager.multiplayTracking[1][cEntityManager.MULTIPLAY_LIVES]);
    }

    @Test
    public void challengeGoesOnFromAStageOutsideItsLevelList() throws Exception {
        cMenu.multiPlayerCharacters = new int[] {0, 1};
        cEntityManager m = start(0, cEntityManager.GAME_TYPE_CHALLENGE);
        // Set after the start, so level 0 is not in the list. It goes on from entry 20, so the
        // next stage recorded is 21.
        m.setLevelList(new int[] {20, 21});
        tilt(RIGHT, 1200);
        assertTrue("goal", waitState(13, 5000) || waitState(6, 3000));
        GameHarness.press(FIRE);
        GameHarness.press(FIRE);
        assertTrue("stats", waitState(12, 12000));
        // Next stage: a stage not in the list goes on from the list's first entry
        GameHarness.press(FIRE);
        assertTrue("next turn", waitState(0, 5000));
        assertEquals(21, cEntityManager.multiplayTracking[0][cEntityManager.MULTIPLAY_LEVEL]);
        assertEquals(1, m.currentPlayer);
    }

    @Test
    public void timeAttackCountsUpAndKeepsTheRecord() throws Exception {
        // A single player. totalTime rises while playing, and at the summary (state 6) the run's
        // total is stored as the record for level 4.
        cMenu.multiPlayerCharacters = new int[] {0};
        cEntityManager m = start(4, cEntityManager.GAME_TYPE_TIME_ATTACK);
        int before = m.totalTime;
        Thread.sleep(300);
        assertTrue(m.totalTime > before);
        tilt(RIGHT, 1200);
        assertTrue("summary", waitState(6, 8000));
        assertTrue(canvas.timeAttack[4] > 0);
        assertEquals(m.totalTime, canvas.timeAttack[4]);
    }

    @Test
    public void randomPlaysFiveStagesOfEachZone() throws Exception {
        assertTrue(canvas.randomLocked());
        // cheat is turned on only for this test and turned off again in finally.
        canvas.cheat = true;
        try {
            cMenu.multiPlayerCharacters = new int[] {0};
            cEntityManager m = start(0, cEntityManager.GAME_TYPE_RANDOM);
            assertEquals(15, m.levelList.length);
            for (int i = 0; i < 15; i++) {
                // Entry i must lie in zone i/5, which means levels 15*(i/5) up to 15*(i/5)+14. For
                // example, i = 7 needs a level from 15 to 29. No level repeats, and the first
                // entry is the one played.
                assertEquals(i / 5, m.levelList[i] / 15);
                for (int j = 0; j < i; j++) {
                    assertTrue(m.levelList[i] != m.levelList[j]);
                }
            }
            assertEquals(m.levelList[0], m.getLevelId());
        } finally {
            canvas.cheat = false;
        }
    }

    @Test
    public void aBonusStageEndsWhenEveryBananaIsTaken() throws Exception {
        cEntityManager m = start(5, cEntityManager.GAME_TYPE_ARCADE);
        assertEquals(11, m.levelBannaCount);
        // Level 5 holds 11 bananas. Starting from 95, taking all 11 makes 106, so one life is
        // added for the hundred (3 to 4) and 6 bananas remain.
        m.bannaCount = 95;
        tilt(RIGHT, 600);
        assertTrue("bonus over", waitState(13, 5000));
        assertEquals(11, m.bannanaTotal);
        // every 100 bananas give a life
        assertEquals(4, m.lifeCount);
        assertEquals(6, m.bannaCount);
        // back to the menu from a bonus level's background
        canvas.doMenuLoading(false);
        assertTrue(GameHarness.waitFor(8, 10000));
    }

    @Test
    public void thePanEndsByItselfAndTimeUpCostsALifeOnAFreshInstall() throws Exception {
        // No key is pressed here, so the pan must end by itself and play must start within 20 s.
        canvas.startLevel(6, 0, cEntityManager.GAME_TYPE_ARCADE);
        assertTrue(GameHarness.waitFor(9, 5000));
        assertTrue("pan", waitState(1, 5000));
        assertTrue("play without a key", waitState(2, 20000));
        cEntityManager m = manager();
        // no distance rolled yet in the saved statistics
        assertEquals(0, canvas.statsTable[8]);
        // A small timeLeft makes time run out quickly. Time-up fails the stage (state 3) like a
        // fall, and the restart comes with two lives.
        m.timeLeft = 100;
        assertTrue("time up", waitState(3, 3000));
        assertTrue("restart", waitState(0, 20000));
        assertEquals(2, m.lifeCount);
    }
}
