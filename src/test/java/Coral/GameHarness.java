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

    /**
     * Takes the game to the menu: from wherever the start-up is, choosing the defaults, or out of
     * a level as the game goes back after one.
     */
    public static crlCanvas toMenu() throws Exception {
        start();
        if (state() == 9) {
            ((monkey.cCanvas) canvas).doMenuLoading(false);
        }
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

    /**
     * A press and release of a key code, with time for the game and its menus to take it: a whole
     * frame runs after the press, so a long frame doesn't merge it with the next press.
     */
    public static void press(int keyCode) throws InterruptedException {
        int frame = canvas.frameCounter;
        canvas.keyPressed(keyCode);
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(350);
        while (canvas.frameCounter < frame + 2) {
            Thread.sleep(5);
        }
    }

    /**
     * Presses each key once the menu takes a fresh press at once: its wheel and pages wait
     * MENU_ANIMATE_DURATION (150 ms) after the last move or idle step before they take one.
     */
    public static void pressInMenu(Object menu, int... keys) throws Exception {
        java.lang.reflect.Field timer = menu.getClass().getDeclaredField("selectTimer");
        timer.setAccessible(true);
        for (int key : keys) {
            for (int waited = 0; waited < 600; waited += 5) {
                int duration = monkey.cCanvas.time - timer.getInt(menu);
                if (duration > 170 && duration < 210) {
                    break;
                }
                Thread.sleep(5);
            }
            press(key);
        }
    }

    /** Holds a key down until release. */
    public static void hold(int keyCode) {
        canvas.keyPressed(keyCode);
    }

    public static void release(int keyCode) {
        canvas.keyReleased(keyCode);
    }

    public static int gameAction(int action) {
        return canvas.getKeyCode(action);
    }
}
