package Coral;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once in the headless emulator, as a player starts it, and presses its keys.
 * Every test class shares this one running game.
 */
public class GameHarness {
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static crlCanvas canvas;

    public static synchronized crlCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "monkey.Monkey"});
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            for (int i = 0; i < 100 && canvas == null; i++) {
                Thread.sleep(50);
                canvas = (crlCanvas) Display.getDisplay(midlet).getCurrent();
            }
        }
        return canvas;
    }

    /** Takes the game from wherever the start-up is to the main menu, choosing the defaults. */
    public static crlCanvas toMenu() throws Exception {
        start();
        for (int i = 0; i < 400 && state() != 8; i++) {
            int s = state();
            if (s == 4 || s == 3 || s == 7) {
                press(Canvas.KEY_NUM5);
            } else {
                Thread.sleep(50);
            }
        }
        return canvas;
    }

    public static int state() {
        return canvas.mGameState;
    }

    /** Waits up to ms milliseconds for the game to reach state. */
    public static boolean waitFor(int state, int ms) throws InterruptedException {
        for (int waited = 0; waited < ms && canvas.mGameState != state; waited += 20) {
            Thread.sleep(20);
        }
        return canvas.mGameState == state;
    }

    /** A press and release of a key code, with time for the game and its menus to take it. */
    public static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(350);
    }

    public static int gameAction(int action) {
        return canvas.getKeyCode(action);
    }
}
