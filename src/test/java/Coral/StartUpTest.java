/*
 * Drives the shared game through a new player's first run. At each start-up step it presses keys
 * and waits for the state that step ends in, reading its language, volume and pack progress along
 * the way. It then checks how key codes map to pad bits and how a short tap is held. The first
 * test waits for state 4 to begin, so it passes only while the shared game has not yet been moved
 * past start-up.
 */
package Coral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Coral.Util.crlResourceManager;
import javax.microedition.lcdui.Canvas;
import monkey.cUI;

import org.junit.Test;

/** The start-up a new player sees: language, sound prompt, splashes, loading, title, menu. */
public class StartUpTest {
    @Test
    public void languageSoundSplashTitleThenMainMenu() throws Exception {
        GameHarness.start();
        assertTrue("language screen", GameHarness.waitFor(4, 5000));
        // One move down before confirming picks the second entry, which shows up below as
        // mLanguage 1 and locale text 9 reading "Loading...".
        GameHarness.press(GameHarness.gameAction(Canvas.DOWN));
        GameHarness.press(Canvas.KEY_NUM5);
        assertTrue("sound prompt", GameHarness.waitFor(3, 2000));
        assertEquals(1, crlResourceManager.mLanguage);
        assertEquals("Loading...", crlResourceManager.mLocaleText[9].toString());

        // The same down-then-confirm on the sound prompt picks its second answer, which leaves
        // audioVolume at 0.
        GameHarness.press(GameHarness.gameAction(Canvas.DOWN));
        GameHarness.press(Canvas.KEY_NUM5);
        assertTrue("splash", GameHarness.waitFor(6, 2000));
        assertEquals(0, monkey.cCanvas.audioVolume);
        // The wait is long because the menu pack loads between the splash and the title, and its
        // progress must then read 100.
        assertTrue("title after the menu load", GameHarness.waitFor(7, 15000));
        assertEquals(100, crlCanvas.gResourceManager.getCurrentPackProgress());

        GameHarness.press(Canvas.KEY_NUM5);
        assertTrue("main menu", GameHarness.waitFor(8, 2000));
        assertEquals(-16, cUI._mUIdsgnLayout[cUI._mUIdsgn][0]);
    }

    @Test
    public void keysSetPadBitsAndFreshPress() throws Exception {
        crlCanvas canvas = GameHarness.start();
        // Soft keys give 256 and 512 and KEY_NUM5 gives 16. Up, down, left and right give 1, 2, 4
        // and 8, whether from a game action or a number key. KEY_NUM0 sets no bit.
        assertEquals(256, canvas.keyToPad(GameHarness.SOFT_LEFT));
        assertEquals(512, canvas.keyToPad(GameHarness.SOFT_RIGHT));
        assertEquals(16, canvas.keyToPad(Canvas.KEY_NUM5));
        assertEquals(1, canvas.keyToPad(GameHarness.gameAction(Canvas.UP)));
        assertEquals(2, canvas.keyToPad(Canvas.KEY_NUM8));
        assertEquals(4, canvas.keyToPad(GameHarness.gameAction(Canvas.LEFT)));
        assertEquals(8, canvas.keyToPad(Canvas.KEY_NUM6));
        assertEquals(0, canvas.keyToPad(Canvas.KEY_NUM0));

        // Clears bits left by earlier presses so the star bit 32 is seen only because of this
        // press.
        crlCanvas.resetKeys();
        canvas.keyPressed(Canvas.KEY_STAR);
        assertEquals(32, crlCanvas.mPad & 32);
        // a tap stays down for MIN_HOLD
        canvas.keyReleased(Canvas.KEY_STAR);
        assertEquals(32, crlCanvas.mPad & 32);
        Thread.sleep(crlCanvas.MIN_HOLD + 100);
        assertEquals(0, crlCanvas.mPad & 32);
        // resetKeys while the key is still down clears both mPad and mPadDB, and the release then
        // pairs the press.
        canvas.keyPressed(Canvas.KEY_STAR);
        crlCanvas.resetKeys();
        assertEquals(0, crlCanvas.mPad);
        assertEquals(0, crlCanvas.mPadDB);
        canvas.keyReleased(Canvas.KEY_STAR);
    }
}
