/*
 * Runs the game's front end as a state machine. update advances the shared GameEngine.state once
 * per tick, and paint draws the screen that matches it; both first check the started and ready
 * flags, which together put up a pause dialog. Asset loading goes through startLoad, which joins
 * id tables into pendingLoad, enters a loading state and records in prevState where to go once the
 * Transition screen reports kind 2. Player progress (coins, high scores, per-level progress and
 * unlocks, sound options) is kept in instance arrays that loadProgress and saveProgress read and
 * write as one record-store record, in the same field order. Sound scripts are built as pairs of
 * track id and loop count and handed to SoundPlayer.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import monkey.Monkey;

public final class GameScreen2 extends GameEngine
{
    public static final int MBOOSTER_MAX_INSTANCES = 1;

    /**
     * When started and ready are both true, the pause dialog is up: paint draws only drawDialog,
     * and handleTransition returns true so update skips its state switch.
     */
    public boolean ready;
    public boolean started;
    public boolean completed = false;

    /**
     * The loading state that startLoad enters; state 15 returns to it and reissues pendingLoad.
     */
    public int nextState;
    /**
     * The state to return to when a load finishes: 9 after startGame, 7 or 8 after prepareLevel.
     */
    private int prevState;

    /**
     * Flattened asset ids built by startLoad and passed to screen.load; state 15 loads them again.
     */
    public long[] pendingLoad;

    /**
     * soundSetting 0 mutes playJingle and loopJingle; any other value is an index into
     * SoundPlayer.sounds. It defaults to 2 when no save exists.
     */
    public static boolean soundEnabled;
    public static int soundSetting;
    public SoundPlayer soundPlayer;

    /**
     * Nine coin counters, saved as nine ints in this order.
     */
    public int[] coins;
    /**
     * Four score tables of six entries each; addScore keeps every table in descending order.
     */
    public int[][] scoreValues;
    /**
     * A seven-byte name for each score entry, saved right after that entry's int.
     */
    public byte[][][] scoreNames;
    /**
     * One entry per PACK_LEVEL_FILES level; a nonzero entry in unlocks means the level is
     * unlocked, and raiseUnlock only ever increases it.
     */
    public int[] tierProgress;
    public int[] unlocks;

    /**
     * prepareLevel loads these packs and appends one stateTables entry after them.
     */
    public static final long[][] levelTables = new long[][]{
            DataTables.PACK_FRONTEND, DataTables.PACK_MUSIC, DataTables.PACK_IN_GAME_SFX, DataTables.PACK_CHARACTERS,
    };
    /**
     * Indexed 0 to 2, either by the canUse countdown or by ImageUtil.pendingFrame.index.
     */
    public static final long[][] stateTables = new long[][]{
            DataTables.PACK_BACKGROUND_SPACE, DataTables.PACK_BACKGROUND_SKY, DataTables.tableThreeStack,
    };

    /**
     * Seven bytes, the same length as each scoreNames slot; initData uses them as the name of
     * every seeded score.
     */
    public static final byte[] defaultRecord = new byte[]{65, 73, 65, 73, 0, 0, 0};
    /**
     * Six values, one per score slot, listed in descending order so seeding fills each table from
     * top to bottom.
     */
    public static final int[] thresholds = {
            300000, 200000, 100000, 50000, 25000, 10000
    };
    /**
     * Loop counts for startJingle's script: entry 0 goes with the PACK_CHARACTERS track, and entry
     * i with PACK_IN_GAME_SFX[i-1].
     */
    public static final int[] groupSizes = new int[]{1, 1, 1, 3, 3};
    /**
     * Loop counts for startTrack's script, matched against PACK_MUSIC in the same way.
     */
    public static final int[] slotCounts = new int[]{1, 3, 3, 3, 3, 3};

    /**
     * updateMemory sets usedMemory; peakMemory keeps the largest value seen so far.
     */
    public static int usedMemory;
    public static int peakMemory;
    /**
     * Set to 1, 2 or 3 by startGame from the chosen level's layout; used as the PACK_CHARACTERS
     * index for the level and for startJingle.
     */
    public static int tier;

    public static long lastTick;
    public Monkey monkey;
    public TextInputCanvas canvas;
    /**
     * elapsed cast to int and kept non-negative; drawSplash divides it by 300 to blink its text.
     */
    public static int blinkTick;
    public Image logo;
    public Image barTile;
    public Image background;
    private GameScreen gameScreen;
    private Popup popup;
    /**
     * showCount and hideCount are bumped by onShow and onHide, and frameCount by each paint call.
     */
    public int showCount = 0;
    public int hideCount = 0;
    public int frameCount;

    static
    {
        String[] languages = {"en", "fr", "it", "de", "es"};
        long[][] altTables = {DataTables.PACK_COMMON, DataTables.PACK_CHARACTERS, DataTables.PACK_IN_GAME_SFX, DataTables.PACK_MUSIC};
        // Music starts enabled before any save is read; loadProgress may overwrite this.
        soundEnabled = true;
    }


    public GameScreen2(Monkey midlet)
    {
        // Kept so that onExit can stop the midlet after saving.
        monkey = midlet;
    }


    public final void onShow()
    {
        // Acts only on the first show after started was cleared, so repeated calls do not count
        // twice.
        if (!started)
        {
            started = true;
            showCount++;

            // In game (state 9) the popup is dismissed; while the game is loading (state 5) it is
            // marked ready.
            if (state == 9)
            {
                popup.dismiss();
            }
            else if (state == 5)
            {
                popup.ready = true;
            }

            // In state 9 the current sound keeps playing; in every other state it is stopped.
            if (soundPlayer != null && state != 9)
            {
                stopSound();
            }
        }
    }

    public final void onHide()
    {
        if (started)
        {
            hideCount++;
            if (soundPlayer != null)
            {
                // ready is set only while started, with a player present, and in state 7 or 8;
                // together with started this brings up the pause dialog.
                if (state == 8 || state == 7)
                {
                    ready = true;
                }
            }
        }
        // Sleeps 500 whether or not anything changed.
        Clock.pause(500);
    }

    public final void onExit()
    {
        if (soundPlayer != null)
        {
            soundPlayer.stop();
        }

        // Progress is saved before the midlet stops, so the last state is kept.
        saveProgress();
        monkey.stop();
    }


    private void setState(int state)
    {
        // Every state change also flushes ImageUtil.
        GameEngine.state = state;
        ImageUtil.flush();
    }

    // Handles the pause dialog; returns true while it is shown
    private boolean handleTransition()
    {
        if (state == 9)
        {
            started = false;
            ready = false;
            if (soundPlayer != null)
            {
                soundPlayer.resume();
            }
            return false;
        }

        if (started && ready)
        {
            if (!isKeyHeld(256) && !isKeyHeld(16))
            {
                if (soundPlayer != null)
                {
                    soundPlayer.stopAll();
                }
            }
            else
            {
                started = false;
                GameEngine.resetTimer();
                startTrack();
            }
            return true;
        }

        if (soundPlayer != null)
        {
            soundPlayer.resume();
        }

        if (ready && !started)
        {
            loopJingle();
            soundPlayer.resume();
            ready = !soundPlayer.tryPlay(0);
        }

        return false;
    }

    public final void update()
    {
        try
        {
            lastTick = elapsed;
            blinkTick = (int) elapsed;
            // Casting a long can give a negative int; adding Integer.MAX_VALUE brings it back into
            // range, for example -5 becomes 2147483642.
            if (blinkTick < 0)
            {
                blinkTick += Integer.MAX_VALUE;
            }

            if (handleTransition())
            {
                return;
            }

            switch (state)
            {
                // The state path is 0 (init), then 2, then 4. Paint moves 4 to 3, 3 to 6, and 6 on
                // to loading (14), then to 7 or 8. startGame loads through state 5 into 9.
                case 0:
                    init();
                    setState(2);
                    break;
                case 2:
                    GameEngine.setLoading(true);
                    setState(4);
                    break;
                // Any key pressed on the splash (state 7) moves to state 8 and restarts the timer.
                case 7:
                    if (keyState != 0)
                    {
                        setState(8);
                        resetTimer();
                    }
                    break;
                case 8:
                    canvas.startTier(keyState);
                    break;
                case 5:
                    // Transition kind 2 means the load is finished, so the machine returns to
                    // prevState.
                    if (((Transition) screen).kind == 2)
                    {
                        setState(prevState);
                        ImageUtil.flush();
                    }
                    break;
                case 14:
                    repaintRequested = true;
                    int input = ((Transition) screen).kind;
                    // After prepareLevel's load, it returns to state 7 or 8, starts the level's
                    // music and visuals, and sets ready so handleTransition begins the jingle
                    // loop.
                    if (input == 2)
                    {
                        setState(prevState);
                        startLevel();
                        ready = true;
                    }
                    break;
                // Each tick in game it passes levelIndex and difficulty to gameScreen and links it
                // with the popup both ways. checkLevel then decides whether to leave the level.
                case 9:
                    ((ImageUtil) gameScreen).tier = levelIndex;
                    ((ImageUtil) gameScreen).selection = difficulty;
                    gameScreen.screen = popup;
                    popup.screen = gameScreen;
                    checkLevel();
                    break;
                case 15:
                    // State 15 waits until ImageUtil.isBusy returns true, then re-enters the
                    // loading state and reissues the same ids.
                    if (ImageUtil.isBusy())
                    {
                        setState(nextState);
                        screen.load(pendingLoad);
                    }
                    repaintRequested = true;
                    break;
                default:
                    GameEngine.setLoading(true);
                    break;
            }
        }
        catch (Throwable ex)
        {
            // Errors are printed but not rethrown, so dirty is still set and the pause still runs
            // every tick.
            ex.printStackTrace();
        }

        dirty = true;
        Clock.pause(5);
    }

    private void startLevel()
    {
        canvas.startLoad();
        startTrack();
        if (ImageUtil.pendingFrame == null)
        {
            // The countdown stops at 0 at the latest, because canUse(0) always returns false. For
            // example, if canUse(2) is true and canUse(1) is false, maxTier ends at 1.
            int maxTier = 2;
            while (canUse(maxTier))
            {
                --maxTier;
            }

            ImageUtil.prepare(GameEngine.width(), GameEngine.height(), maxTier, true);
        }
    }

    /**
     * usePlay comes from the first pass after the splash pages and returns to state 7; otherwise
     * (from checkLevel) it returns to state 8. Both load through state 14.
     */
    private void prepareLevel(boolean usePlay)
    {
        long[][] tables = new long[levelTables.length + 1][];
        int next = 8;
        if (usePlay) next = 7;
        int maxTier;

        for (maxTier = 0; maxTier < levelTables.length; ++maxTier)
        {
            tables[maxTier] = levelTables[maxTier];
        }

        // When a frame is already pending and this is not the first pass, its index picks the
        // stateTables entry instead of the canUse countdown.
        if (usePlay || ImageUtil.pendingFrame == null)
        {
            maxTier = 2;

            while (canUse(maxTier))
            {
                --maxTier;
            }

            tables[levelTables.length] = stateTables[maxTier];
        }
        else
        {
            tables[levelTables.length] = stateTables[ImageUtil.pendingFrame.index];
        }

        startLoad(tables, next, 14);
    }

    private void startLoad(long[][] tables, int next, int loading)
    {
        // popup and gameScreen are dropped here, so callers such as startGame must create them
        // after this call.
        stopSound();
        if (popup != null)
            popup = null;
        if (gameScreen != null)
            gameScreen = null;
        // Records where to go after loading, then enters the loading state at once.
        prevState = next;
        nextState = loading;
        setState(nextState);
        int sum = 0;

        int i;
        // Null tables are skipped in both passes. For example, {{a,b}, null, {c}} gives a length
        // of 3 and pendingLoad {a,b,c}, in table order.
        for (i = 0; i < tables.length; i++)
        {
            if (tables[i] != null)
            {
                sum += tables[i].length;
            }
        }

        pendingLoad = new long[sum];
        int index = 0;

        int j;
        for (i = 0; i < tables.length; i++)
        {
            if (tables[i] != null)
            {
                for (j = 0; j < tables[i].length; j++)
                {
                    pendingLoad[index++] = tables[i][j];
                }
            }
        }

        ImageUtil.flush();
        screen.load(pendingLoad);
    }

    private void checkLevel()
    {
        // Once the popup reports it is no longer ready, progress is saved and the front-end assets
        // are reloaded, ending in state 8.
        if (!popup.isReady())
        {
            saveProgress();
            prepareLevel(false);
        }
    }

    private void drawGameScreen(Graphics g)
    {
        gameScreen.paint(g);
    }

    public final void handleKey(int key)
    {
        canvas.keyEvent(key);
    }

    public final void paint(Graphics g)
    {
        try
        {
            frameCount++;

            // The pause dialog takes priority over every state's drawing.
            if (started && ready && g != null)
            {
                drawDialog(g);
                return;
            }

            switch (state)
            {
                case 8:
                case 10:
                case 11:
                    canvas.paint(g);
                    break;
                case 3:
                    canvas.graphics = g;
                    repaintRequested = true;
                    // -1 means no choice yet. 0 turns sound off; any other choice sets
                    // soundSetting to 2 only if it was 0, and leaves an existing nonzero value
                    // alone.
                    int mode = canvas.trackSequence(keyState);
                    if (mode != -1)
                    {
                        if (mode == 0)
                        {
                            soundSetting = 0;
                        }
                        else if (soundSetting == 0)
                        {
                            soundSetting = 2;
                        }
                        setState(6);
                    }
                    break;
                case 6:
                    canvas.graphics = g;
                    // paintPage returns true once the splash pages are done, which starts the
                    // first front-end load.
                    if (canvas.paintPage(DataTables.PACK_SPLASH_SCREENS, new int[]{0xFFFFFF, 0xFFFFFF}, 3))
                    {
                        prepareLevel(true);
                    }
                    break;
                case 14:
                case 5:
                    drawLoading(g, screen.progress());
                    break;
                case 4:
                    canvas.graphics = g;
                    repaintRequested = true;
                    // paintKeyLabel returns 0 to quit and 1 to go on to the sound choice in state
                    // 3; any other value keeps state 4.
                    switch (canvas.paintKeyLabel(31, keyState))
                    {
                        case 0:
                            onExit();
                            break;
                        case 1:
                            FrameTable.setFadeColors(250, 223, 222, 223);
                            setState(3);
                            break;
                    }
                    break;
                case 9:
                    drawGameScreen(g);
                    break;
                case 15:
                    repaintRequested = true;
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, GameEngine.width(), GameEngine.height());
                    break;
                default:
                    break;
                case 7:
                    drawSplash(g);
                    break;
            }

            // The ImageUtil overlay is drawn when ImageUtil is not busy or in state 6, but never
            // in the loading states 5 and 14.
            if ((!ImageUtil.isBusy() || state == 6) && state != 5 && state != 14)
            {
                ImageUtil.draw(g, true);
            }
        }
        catch (Throwable throwable)
        {
        }
    }

    private void drawDialog(Graphics g)
    {
        // Returns before drawing anything until the fonts and the frame table have loaded.
        if (g == null
                || ImageUtil.fontA == null
                || ImageUtil.fontB == null
                || FrameTable.frames == null)
        {
            return;
        }

        g.setColor(0xffffff);
        g.fillRect(0, 0, GameEngine.width(), GameEngine.height());
        if (logo != null)
            g.drawImage(logo, GameEngine.width() >> 1, GameEngine.height() >> 2, 3);

        ImageUtil.fontA.sequence = 0;
        ImageUtil.fontA.draw(g, 0, GameEngine.height() - 10, 7);
        int[] rows;
        (rows = new int[1])[0] = 11;
        int h = 0;
        int h2 = 0;
        // The box height is one fontA row plus 25 pixels, plus the wrapped height of frame 79's
        // text and 3 more. For example, on a 176-pixel-wide screen the text wraps to 155 pixels
        // (176 - 21).
        h = ImageUtil.fontA.height * rows.length + 20 + 5;
        int textWidth = GameEngine.width() - 10 - 10 - 1;
        h2 = GameScreen.measure(ImageUtil.fontB, 79, textWidth);
        int totalH = h + (h2 + 3);
        g.setColor(0x684820);
        // The box starts halfway down the screen; the lighter border is inset by 5 pixels on every
        // side.
        g.fillRoundRect(5, GameEngine.height() >> 1, GameEngine.width() - 10, totalH, 20, 20);
        g.setColor(0xa88040);
        g.drawRoundRect(
                10,
                (GameEngine.height() >> 1) + 5,
                GameEngine.width() - 10 - 10 - 1,
                totalH - 10 - 1, 15, 15);

        int textTop = (GameEngine.height() >> 1) + 20;
        Frame frame = FrameTable.frames[79];

        ImageUtil.fontB.sequence = 1;
        ImageUtil.fontB.drawText(g, 10, textTop, textWidth, h2, frame.code, 0);

        // The icons and the centred label sit 3 pixels below the wrapped text.
        int y = textTop + (3 + h2);

        ImageUtil.fontA.sequence = 1;
        ImageUtil.drawIcon(g, 25, y, 0, 8);
        ImageUtil.drawIcon(g, GameEngine.width() - 5 - 20, y, 0, 9);
        ImageUtil.fontA.draw(g, GameEngine.width() >> 1, y, rows[0]);
    }

    private static void updateMemory()
    {
        // Collects garbage first, so the used figure does not count memory that could be freed.
        System.gc();
        usedMemory = (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        if (usedMemory > peakMemory)
        {
            peakMemory = usedMemory;
        }
    }

    private void drawLoading(Graphics g, int progress)
    {
        g.setColor(0xffffff);
        g.fillRect(0, 0, GameEngine.width(), GameEngine.height());
        int step = 1;
        // progress is a percentage. For example, a width of 176 at 50 gives 88 one-pixel columns,
        // each coloured by blending the two colours by its index.
        int filledWidth = GameEngine.width() * progress / 100;
        filledWidth /= step;

        for (int i = 0; i < filledWidth; i++)
        {
            int color = ImageUtil.blend(0xd1e4f6, 0x4f9cc0, i * step);
            g.setColor(color);
            g.fillRect(i * step, GameEngine.height() / 2, step, 16);
        }

        if (barTile == null)
        {
            // Both images are loaded on first use and kept in fields, so later frames reuse them.
            barTile = screen.loadImage(949788242718135L);
        }

        // The tile repeats from x 0 while its start minus one tile width is still less than the
        // screen width, so the last copy can run past the right edge.
        for (int i = 0; i - barTile.getWidth() < GameEngine.width(); i += barTile.getWidth())
        {
            g.drawImage(barTile, i, GameEngine.height() / 2, 20);
        }

        if (logo == null)
        {
            logo = screen.loadImage(937862076337095L);
        }

        g.drawImage(logo, GameEngine.width() >> 1, GameEngine.height() >> 2, 3);

        if (FrameTable.frames != null)
        {
            Frame frame = FrameTable.frames[9];
            // Before fontA loads, the frame's toString is drawn with the system font instead.
            if (ImageUtil.fontA == null)
            {
                g.drawString(frame.toString(), GameEngine.width() >> 1, (GameEngine.height() >> 1) + 25, 17);
                return;
            }

            ImageUtil.fontA.sequence = 1;
            ImageUtil.fontA.draw(g, GameEngine.width() >> 1, (GameEngine.height() >> 1) + 25, 9);
        }
    }

    private void drawSplash(Graphics g)
    {
        if (background == null)
        {
            background = screen.loadImage(25545285770663L);
        }

        if (logo == null)
        {
            logo = screen.loadImage(937862076337095L);
        }

        // Nothing is drawn until both images have loaded.
        if (background != null && logo != null)
        {
            g.drawImage(background, 0, 0, 20);
            g.drawImage(logo, 88, 184, 33);
        }

        Sprite font;
        (font = ImageUtil.fontA).sequence = 1;
        // The text is shown for 300 units, then hidden for 300. For example, a blinkTick of 450
        // gives 1, so the text is hidden.
        if (blinkTick / 300 % 2 == 0)
        {
            font.draw(g, GameEngine.width() >> 1, GameEngine.height() - 20, 96);
        }
    }

    private void init()
    {
        try
        {
            updateMemory();

            canvas = new TextInputCanvas(this);
            // The save is read before the assets load; canvas.init runs only after loadAssets has
            // set up ScreenMetrics.
            loadProgress();
            loadAssets();
            ImageUtil.clearCache();
            canvas.init(this, 3, TextInputCanvas.historySize);
            canvas.scroll(-16);
            canvas.keyEvent(-16);
            // The player is created only once, even if init runs again.
            if (soundPlayer == null)
            {
                createSound();
            }
        }
        catch (Throwable ex)
        {
        }
    }

    private static void loadAssets() throws Exception
    {
        FrameTable.setBasePath("/", "");
        screen.open(237784, 108, 18518, "data.spg");
        // Slot 0 holds a fixed leading id, followed by PACK_SPLASH_SCREENS and then PACK_COMMON.
        // The length includes that extra slot.
        long[] ids = new long[DataTables.PACK_SPLASH_SCREENS.length + 1 + DataTables.PACK_COMMON.length];
        ids[0] = -4294967296L;

        int i;
        for (i = 0; i < DataTables.PACK_SPLASH_SCREENS.length; ++i)
        {
            ids[i + 1] = DataTables.PACK_SPLASH_SCREENS[i];
        }

        for (i = 0; i < DataTables.PACK_COMMON.length; ++i)
        {
            ids[i + 1 + DataTables.PACK_SPLASH_SCREENS.length] = DataTables.PACK_COMMON[i];
        }

        // Queues every id, then calls next once per id to step through them all before the layout
        // metrics are read.
        screen.load(ids);

        for (i = 0; i < ids.length; ++i)
        {
            screen.next();
        }

        ScreenMetrics.initMetrics();
    }

    // Picks five distinct random entries from each of the three tiers
    private int[] pickUniqueValues()
    {
        // Tier i fills slots i*5 to i*5+4. The -1 prefill marks empty slots for the duplicate
        // scan.
        int[] uniques = new int[15];
        int perType = uniques.length / 3;

        int i;
        for (i = 0; i < uniques.length; ++i)
        {
            uniques[i] = -1;
        }

        for (i = 0; i < 3; ++i)
        {
            int type = tierStart(i);
            int end = tierEndFrom(i, type);
            int j = 0;

            while (j < perType)
            {
                int slot = i * perType + j;

                // Draws from the tier's range until it finds a value that is not in any slot. A
                // tier range therefore needs at least five distinct values for this to finish.
                while (true)
                {
                    boolean taken = false;
                    int v = Clock.nextRandom(type, end);

                    for (int k = 0; k < uniques.length; ++k)
                    {
                        if (uniques[k] == v)
                        {
                            taken = true;
                            break;
                        }
                    }

                    if (!taken)
                    {
                        uniques[slot] = v;
                        j++;
                        break;
                    }
                }
            }
        }

        return uniques;
    }

    /**
     * start indexes ScreenMetrics.layouts and PACK_LEVEL_FILES; count picks the ground background
     * and becomes popup.selection. In mode 4 the first random pick replaces start.
     */
    public final void startGame(int start, int count, int mode)
    {
        canvas.soundIndex = 0;
        long pageId = DataTables.PACK_BACKGROUND_GROUND[count];
        int[] picked = null;
        if (mode == 4)
        {
            picked = pickUniqueValues();
            start = picked[0];
        }

        long[] engineTable = new long[0];
        // Layout type 0, 1 or 2 sets tier 1, 2 or 3 and its background pack. Any other type leaves
        // tier unchanged and engineTable empty.
        switch (ScreenMetrics.layouts[start][0])
        {
            case 0:
                tier = 1;
                engineTable = DataTables.PACK_BACKGROUND_SPACE;
                break;
            case 1:
                tier = 2;
                engineTable = DataTables.PACK_BACKGROUND_SKY;
                break;
            case 2:
                tier = 3;
                engineTable = DataTables.tableThreeStack;
        }

        long[] pageTable = new long[]{DataTables.PACK_LEVEL_FILES[start]};

        long[][] tables = new long[][]{
                new long[]{pageId},
                DataTables.PACK_IN_GAME_GRAPHICS,
                new long[]{DataTables.PACK_BALLS[0]},
                engineTable,
                pageTable,
                DataTables.PACK_IN_GAME_SFX,
                new long[]{DataTables.PACK_CHARACTERS[tier]}
        };

        // Modes 2, 3 and 4 load all of PACK_BALLS, while other modes load only its first entry.
        if (mode == 2 || mode == 3 || mode == 4)
        {
            tables = new long[][]{
                    new long[]{pageId},
                    DataTables.PACK_IN_GAME_GRAPHICS,
                    DataTables.PACK_BALLS,
                    engineTable,
                    pageTable,
                    DataTables.PACK_IN_GAME_SFX,
                    new long[]{DataTables.PACK_CHARACTERS[tier]}
            };
        }

        // Loads through state 5 into state 9. gameScreen and popup are created after this call
        // because startLoad nulls them.
        startLoad(tables, 9, 5);
        gameScreen = new GameScreen();
        gameScreen.reset();
        popup = new Popup(this);
        popup.begin();
        popup.mode = mode;
        popup.selection = count;
        // Mode 4 passes the random picks to the popup. Mode 2 passes the category list only when
        // it starts at the first category.
        if (mode == 4)
        {
            popup.picked = picked;
        }
        else if (mode == 2 && start == TextInputCanvas.categoryIndices[0])
        {
            popup.picked = TextInputCanvas.categoryIndices;
        }

        popup.startTier(start);
        if (mode == 2 || mode == 3 || mode == 4)
        {
            popup.trackSet(TextInputCanvas.fieldOrder);
        }
    }

    public final void initData()
    {
        coins = new int[9];

        unlocks = new int[DataTables.PACK_LEVEL_FILES.length];
        tierProgress = new int[DataTables.PACK_LEVEL_FILES.length];
        scoreValues = new int[4][6];
        scoreNames = new byte[4][6][7];

        // Each table starts at zero, so 300000 goes to slot 0 and each smaller threshold lands in
        // the next slot, giving 300000 down to 10000 in all four modes.
        for (int i = 0; i < thresholds.length; ++i)
        {
            addScore(1, thresholds[i], defaultRecord);
            addScore(0, thresholds[i], defaultRecord);
            addScore(2, thresholds[i], defaultRecord);
            addScore(3, thresholds[i], defaultRecord);
        }
    }

    private void loadProgress()
    {
        // A missing record means a first run: defaults are used and soundSetting is 2, but nothing
        // is written until the next save.
        byte[] data = readRecord("a");
        if (data == null)
        {
            initData();
            soundSetting = 2;
        }
        else
        {
            ByteArrayInputStream inStream = null;
            DataInputStream dataIn = null;
            inStream = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(inStream);

            try
            {
                // Arrays are rebuilt before reading so a partly read record never mixes with older
                // in-memory values. The per-level arrays are sized from PACK_LEVEL_FILES, so a
                // record written with a different table length fails to parse and triggers the
                // reset.
                coins = new int[9];
                scoreValues = new int[4][6];
                scoreNames = new byte[4][6][7];
                tierProgress = new int[DataTables.PACK_LEVEL_FILES.length];
                unlocks = new int[DataTables.PACK_LEVEL_FILES.length];

                for (int i = 0; i < coins.length; ++i)
                {
                    coins[i] = dataIn.readInt();
                }

                for (int i = 0; i < scoreValues.length; ++i)
                {
                    for (int j = 0; j < 6; ++j)
                    {
                        scoreValues[i][j] = dataIn.readInt();
                        dataIn.read(scoreNames[i][j], 0, 7);
                    }
                }

                for (int i = 0; i < tierProgress.length; ++i)
                {
                    tierProgress[i] = dataIn.readInt();
                    unlocks[i] = dataIn.readInt();
                }

                soundSetting = dataIn.readInt();
                soundEnabled = dataIn.readBoolean();
                dataIn.close();
                inStream.close();
            }
            catch (Throwable ex)
            {
                // Any read error, including a record that is too short, resets everything to
                // defaults and overwrites the bad record straight away.
                initData();
                soundSetting = 2;
                saveProgress();
            }
        }
    }

    /**
     * Writes exactly the layout loadProgress reads, in the same order: 9 coin ints, then 4×6 pairs
     * of score int plus 7 name bytes, then a progress/unlock int pair per PACK_LEVEL_FILES entry,
     * then soundSetting and soundEnabled. Any change here must be mirrored there, or old saves fall
     * into the reset path.
     */
    public final void saveProgress()
    {
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);

        // Exceptions are swallowed, so callers never learn that a save failed.
        try
        {
            int i;
            int j;
            for (i = 0; i < this.coins.length; ++i)
            {
                out.writeInt(this.coins[i]);
            }

            for (i = 0; i < this.scoreValues.length; ++i)
            {
                for (j = 0; j < 6; ++j)
                {
                    out.writeInt(this.scoreValues[i][j]);
                    out.write(this.scoreNames[i][j]);
                }
            }

            for (i = 0; i < this.tierProgress.length; ++i)
            {
                out.writeInt(this.tierProgress[i]);
                out.writeInt(this.unlocks[i]);
            }

            out.writeInt(soundSetting);
            out.writeBoolean(soundEnabled);
            out.close();
            bytes.close();
            writeRecord("a", bytes.toByteArray());
        }
        catch (Throwable ignore)
        {
        }
    }

    /**
     * Opens without creating. A missing store, or any other failure, returns null, which
     * loadProgress treats as a first run. Only record id 1 is read.
     */
    private static byte[] readRecord(String name)
    {
        byte[] data = null;

        try
        {
            RecordStore store;
            store = RecordStore.openRecordStore(name, false);
            data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        }
        catch (Throwable ignore)
        {
            return null;
        }
    }

    private static void writeRecord(String name, byte[] data)
    {
        RecordStore store = null;

        try
        {
            try
            {
                // Deleting first means the reopened store is new, so setRecord(1) fails and
                // addRecord stores the data as the first record, which MIDP numbers 1.
                RecordStore.deleteRecordStore(name);
            }
            catch (Throwable ignore)
            {
            }

            store = RecordStore.openRecordStore(name, true);

            try
            {
                store.setRecord(1, data, 0, data.length);
            }
            catch (Throwable ex)
            {
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
        }
        catch (Throwable ignore)
        {
        }
    }

    /**
     * No bounds check: index must be between 0 and 8.
     */
    public final void addCoins(int index, int amount)
    {
        coins[index] += amount;
    }

    /**
     * Uses the same scan as addScore without changing anything. For example, with 300000 down to
     * 10000, the value 15000 stops at slot 5 and returns true, while 5000 runs past the end and
     * returns false. A value equal to an entry stops the scan there.
     */
    public final boolean canAddScore(int index, int value)
    {
        int pos;
        for (pos = 0; pos < 6 && value < scoreValues[index][pos]; ++pos)
        {
        }

        if (pos >= 6)
        {
            return false;
        }

        return true;
    }

    /**
     * Sums unlocks from tierStart inclusive up to tierEnd exclusive; tierEnd is the index of the
     * tier's last layout row.
     */
    public final int tierTotal(int tier)
    {
        int total = 0;
        int start = tierStart(tier);
        int end = tierEnd(tier);

        for (int i = start; i < end; ++i)
        {
            total += unlocks[i];
        }

        return total;
    }

    public static boolean isSpecialTier(int tier)
    {
        for (int i = 0; i < TextInputCanvas.categoryIndices.length; ++i)
        {
            if (TextInputCanvas.categoryIndices[i] == tier)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Out-of-range indexes return false instead of throwing.
     */
    public final boolean isUnlocked(int tier)
    {
        return tier >= 0 && tier < unlocks.length && unlocks[tier] != 0;
    }

    /**
     * The first parameter is the new value and target is the level index. For example, if
     * unlocks[4] is 2, raiseUnlock(1, 4) changes nothing and returns false.
     */
    public final boolean raiseUnlock(int tier, int target)
    {
        if (unlocks[target] < tier)
        {
            unlocks[target] = tier;
            return true;
        }
        else
        {
            return false;
        }
    }

    public final boolean canAdvance()
    {
        // Once completed is set, this returns false unless debug mode is on. Otherwise it returns
        // true when hasAllTiers does or when any level is still locked.
        if (!GameEngine.debugMode && completed)
        {
            return false;
        }
        else if (hasAllTiers())
        {
            return true;
        }
        else
        {
            for (int i = 0; i < unlocks.length; ++i)
            {
                if (!isUnlocked(i))
                {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Tier 0, or any tier once completed is set, returns false. In debug mode a positive tier
     * returns true. Otherwise it returns true while the previous tier has fewer than 8 counted
     * unlocks; for example, canUse(2) with 8 counted in tier 1 returns false.
     */
    public final boolean canUse(int tier)
    {
        if (tier != 0 && !completed)
        {
            if (GameEngine.debugMode && tier > 0)
            {
                return true;
            }
            else
            {
                if (countUnlocked(tier - 1) < 8)
                {
                    return true;
                }

                return false;
            }
        }
        else
        {
            return false;
        }
    }

    public final boolean hasAllTiers()
    {
        // Delegates to canUse(3), which depends on the unlock count of tier 2.
        return canUse(3);
    }

    public final int countUnlocked(int tier)
    {
        int count = 0;
        int start = tierStart(tier);
        int end = tierEnd(tier);

        // The end is capped at unlocks.length, and the row at offset 5 from the tier start is
        // never counted. For example, with a start of 10, index 15 is skipped.
        for (int i = start; i < Math.min(end, unlocks.length); ++i)
        {
            if (unlocks[i] != 0 && i - start != 5)
            {
                ++count;
            }
        }

        return count;
    }

    private int tierEnd(int tier)
    {
        return tierEndFrom(tier, tierStart(tier));
    }

    /**
     * A layout row whose type is 3 counts as part of any tier's run. The method returns the last
     * index of the run, that is, the index before the first row of another type. For example,
     * types {0,0,3,1} with tier 0 return 2; a run that reaches the end of the table returns its
     * last index.
     */
    private static int tierEndFrom(int tier, int start)
    {
        for (int i = start; i < ScreenMetrics.layouts.length; ++i)
        {
            if (ScreenMetrics.layouts[i][0] != tier && ScreenMetrics.layouts[i][0] != 3)
            {
                return i - 1;
            }
        }

        return ScreenMetrics.layouts.length - 1;
    }

    /**
     * Returns the first row whose type equals tier, or -1 if there is none.
     */
    public static int tierStart(int tier)
    {
        for (int i = 0; i < ScreenMetrics.layouts.length; ++i)
        {
            if (ScreenMetrics.layouts[i][0] == tier)
            {
                return i;
            }
        }

        return -1;
    }

    public final boolean addScore(int mode, int value, byte[] name)
    {
        int pos;
        // pos is the first slot whose score is not greater than value, so a new score ranks above
        // equal ones.
        for (pos = 0; pos < 6 && value < scoreValues[mode][pos]; ++pos)
        {
        }

        if (pos >= 6)
        {
            return false;
        }

        int[] newValues = new int[6];
        byte[][] newNames = new byte[6][7];

        int i;
        for (i = 0; i < pos; ++i)
        {
            newValues[i] = scoreValues[mode][i];
            newNames[i] = scoreNames[mode][i];
        }

        // Entries from pos onward move down one slot and the sixth is dropped. For example, adding
        // 60000 to 300000 down to 10000 gives pos 3 and the table
        // {300000,200000,100000,60000,50000,25000}.
        for (i = pos; i < 5; ++i)
        {
            newValues[i + 1] = scoreValues[mode][i];
            newNames[i + 1] = scoreNames[mode][i];
        }

        newValues[pos] = value;
        // The name is copied into a new seven-byte array: shorter names leave trailing zeros, and
        // longer ones throw. Moved entries keep their existing name arrays.
        System.arraycopy(name, 0, newNames[pos], 0, name.length);
        scoreValues[mode] = newValues;
        scoreNames[mode] = newNames;
        return true;
    }

    private void buildSoundScript(long[] tracks, int[] loops, int startIndex)
    {
        soundPlayer.stopAll();
        soundPlayer.reset();
        // Builds pairs of (track id, loop count). Pair 0 uses PACK_CHARACTERS[startIndex] with
        // loops[0], and pair i uses tracks[i-1] with loops[i]. The loops array must therefore be
        // one longer than tracks: groupSizes has 5 entries, and slotCounts has 6.
        long[] sequence = new long[tracks.length * 2 + 2];
        // Returns after stopping and resetting, so an empty PACK_CHARACTERS leaves the player
        // silent and unloaded.
        if (DataTables.PACK_CHARACTERS.length == 0)
        {
            return;
        }

        sequence[0] = DataTables.PACK_CHARACTERS[startIndex];
        sequence[1] = loops[0];

        for (int i = 1; i < tracks.length + 1; ++i)
        {
            sequence[i * 2] = tracks[i - 1];
            sequence[i * 2 + 1] = loops[i];
        }

        soundPlayer.load(sequence);
        // Loaded with looping off, so the script plays through once.
        soundPlayer.looping = false;
    }

    public final void startJingle()
    {
        // The current tier picks the PACK_CHARACTERS track that starts the script.
        buildSoundScript(DataTables.PACK_IN_GAME_SFX, groupSizes, tier);
    }

    private void startTrack()
    {
        // The music script always starts with PACK_CHARACTERS[0].
        buildSoundScript(DataTables.PACK_MUSIC, slotCounts, 0);
    }

    private void createSound()
    {
        soundPlayer = new SoundPlayer();
        soundPlayer.init(GameEngine.screen, 6, 6, 1);
    }

    public static void setSoundSetting(int setting)
    {
        soundSetting = setting;
    }

    public final void playSound(int soundId)
    {
        if (!soundEnabled && soundSetting != 0)
        {
            // soundSetting picks the SoundPlayer.sounds entry, and the sound plays once.
            soundPlayer.play(soundId, SoundPlayer.sounds[soundSetting], 1);
        }
    }

    public final void playJingle(int id)
    {
        if (soundSetting != 0)
        {
            new StringBuffer().append("play jingle: ").append(id);
            // Everything else is stopped first so the jingle plays alone.
            soundPlayer.stopAll();
            soundPlayer.play(id, SoundPlayer.sounds[soundSetting], 1);
        }
    }

    public final void loopJingle()
    {
        // Skipped while the dialog flag started is set. It plays sound 0 with a loop count of 255,
        // and any failure is ignored.
        if (soundEnabled && !started && soundSetting != 0)
        {
            try
            {
                soundPlayer.play(0, SoundPlayer.sounds[soundSetting], 255);
            }
            catch (Throwable ignore)
            {
            }
        }
    }


    public final void stopSound()
    {
        try
        {
            // Safe to call before createSound; it stops the current sound, then resumes the
            // player.
            if (soundPlayer != null)
            {
                soundPlayer.stopCurrent();
                soundPlayer.resume();
            }
        }
        catch (Throwable e)
        {
        }
    }

    public final void setMusic(boolean enabled)
    {
        soundEnabled = enabled;
        // Turning music off stops everything and mutes channel 0. Turning it on only sets the
        // flag, and sound returns when loopJingle next plays.
        if (!enabled)
        {
            soundPlayer.stopAll();
            soundPlayer.mute(0);
        }
    }

    public static final boolean isKeyHeld(int k)
    {
        // Tests the given key bit against the shared keyState snapshot.
        return Keys.isDown(keyState, k);
    }
}
