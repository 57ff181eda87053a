/*
 * Runs the game's top-level state machine on the platform canvas, drawing a matching screen for
 * each state. cnvsUpdate advances mGameState through start-up, language choice, audio choice,
 * splash, title, menu, loading and gameplay. render draws the screen for the current state.
 * Loading goes through doLoading, which records the state to reach once the resource manager
 * finishes, then starts one merged pack of resource ids. The class also keeps the saved tables
 * (stats, per-level scores, high score tables with initials, volume and music flag) in one
 * record-store record. It drives the audio manager around pauses and resumes, using the shared
 * appPaused and playPending flags.
 */
package monkey;

import Coral.Audio.crlAudioManager;
import Coral.Graphics2D.crlFont;
import Coral.Util.crlResourceManager;
import Coral.Util.crlString;
import Coral.Util.crlUtil;
import Coral.crlCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class cCanvas extends crlCanvas {

    static final int MBOOSTER_MAX_INSTANCES = 1;

    public static final boolean GAME_JUMP = false;
    public static final int JUMP_LEVEL = 32;

    public static final int DEBUG_PLAYERX = -1,
            DEBUG_PLAYERY = 400,
            DEBUG_PLAYER_DELTAX = -1,
            DEBUG_PLAYER_DELTAY = 0;
    public static final boolean DEBUG_FLYING = false;


    /**
     *
     * In game debug and cheat
     */
    public static final boolean DEFAULT_CHEAT = false,
            GRAPHICS_DEBUG = false,
            LEVEL_DEBUG = false,
            PERF_DEBUG = false,
            KEY_DEBUG = false,
            HEAP_DEBUG = false,
            CUSTOM_DEBUG = false;

    /**
     * Adds two loading states to the inherited state numbers. LOADING_UI keeps the menu's progress
     * screen drawing and creating flips while packs load in the background. LOADING_INIT waits for
     * the screen fade to finish before it starts the load.
     */
    public interface GameStates extends crlCanvas.gGameStates {

        public static final int LOADING_UI = 14;
        public static final int LOADING_INIT = 15;
    }
    public static final int TITLE_LOGO_X = 88,
            TITLE_LOGO_Y = 184;
    /**
     * Name of the record store; loadRmsData and saveRmsData keep the whole save as record 1 of
     * this store.
     */
    public static final String RMS_NAME = "a";

    public final static String[] LANGUAGE_STRINGS = new String[]{
        "en", "fr", "it", "de", "es"
    };

    //rms format versions, entries for initals etc
    public final static int INITAL_CHARS = 6,
            TABLE_ENTRIES = 6,
            VERSION_LANG_MASK = 31;

    /**
     * Packs the menu needs; doMenuLoading copies them in this order and appends one background
     * pack in an extra last slot.
     */
    public final static long[][] FRONTEND_PACKS = {
        cSponge.PACK_FRONTEND,
        cSponge.PACK_BACKGROUND_GROUND,
        cSponge.PACK_BACKGROUND_SKY,
        cSponge.PACK_BACKGROUND_SPACE,
        cSponge.PACK_BALLS,
        cSponge.PACK_CHARACTERS,
        cSponge.PACK_IN_GAME_GRAPHICS,
        cSponge.PACK_LEVEL_FILES,
        cSponge.PACK_FRONTEND_SFX,
        cSponge.PACK_IN_GAME_SFX,
        cSponge.PACK_MUSIC
    };

    public final static long[][] KEEP_PACKS = {
        cSponge.PACK_COMMON,
        cSponge.PACK_MUSIC,
        cSponge.PACK_IN_GAME_SFX,
        cSponge.PACK_FRONTEND_SFX,};

    /**
     * Seven bytes, the same as one initials row of INITAL_CHARS + 1, so setTypeScore can copy the
     * whole array into a fresh row.
     */
    public final static byte[] DEFAULT_INITALS = {65, 73, 65, 73, 0, 0, 0};
    /**
     * Listed highest first; resetRmsData inserts each value into every score table, and the six
     * values fill all TABLE_ENTRIES rows.
     */
    public final static int[] DEFAULT_SCORES = {300000, 200000, 100000, 50000, 25000, 10000};

    /**
     * These match the type held in column 0 of cPhysicsManager.levelData, and the first three also
     * index PARRALAX; type 3 marks special levels, which getTypeEnd counts as part of any zone.
     */
    public final static int LEVEL_SPACE = 0, LEVEL_SKY = 1, LEVEL_GROUND = 2, LEVEL_SPECIAL = 3;

    ///audio
    public static final int MUSIC_CHANNEL = 0,
            SFX_FRONTEND_AIAI = 1,
            SFX_FRONTEND_MEEMEE = 2,
            SFX_FRONTEND_BABY = 3,
            SFX_FRONTEND_GONGON = 4,
            SFX_FRONTEND_SELECT = 5;
    //in game sfx banks
    public static final int JINGLE_INGAME_FAIL = 1,
            JINGLE_INGAME_SUCCEED = 2,
            SFX_INGAME_1UP = 3,
            SFX_INGAME_BOUNCE = 4;
    public static final int AUDIO_CHANNELS = 6;

    public static final int MUSIC_FRONTEND = 0,
            MUSIC_SPACE = 1,
            MUSIC_SKY = 2,
            MUSIC_GROUND = 3,
            MUSIC_BONUS = 4;

    ///audio types
    public static final int[] GAME_AUDIO_TYPES = {
        1,
        1,
        1,
        3,
        3
    };
    /**
     * Each type pairs with a slot of the audio bank that initAudioAssets builds: entry 0 is for
     * the music track and entry k for sound k-1 of the pack. Each array therefore needs one entry
     * more than the sound pack it goes with.
     */
    public static final int[] FRONTEND_AUDIO_TYPES = {
        1,
        3,
        3,
        3,
        3,
        3
    };

    public static final int VIBRATE_BOUNCE_HARD = 300,
            VIBRATE_BOUNCE_SOFT = 100,
            VIBRATE_FALLOUT_LENGTH = 1000,
            VIBRATE_UI_TEST = 500,
            VIBRATE_BUNCH = 250;

    /**
     * COMPLETE_LEVELS is how many completed levels of the previous zone zoneLocked asks for before
     * it opens a zone; SCORE_TABLES is the number of high score tables.
     */
    public static final int NUM_CHARS = 4,
            COMPLETE_LEVELS = 8,
            SPECIAL_START = 11,
            SCORE_TABLES = 4;
//stats
    public static final int STATS_PLAYTIME = 0,
            STATS_BANANAS_COLLECTED = 1,
            STATS_GLIDE_TIME = 2,
            STATS_LEVELS_ATTEMPTED = 3,
            STATS_TARGETSCORE = 4,
            STATS_FREEFALL_TIME = 5,
            STATS_AVE_SPEED = 6,
            STATS_OBJECTS_HIT = 7,
            STATS_DISTANCE = 8,
            STATS_TOTAL_ENTRIES = 9;

    /**
     * Main object to control high level aspects of the subclasses
     */
    public Monkey gameMidlet;
    public cMenu _menu;
    public crlAudioManager _audioManager;
    /**
     * Set on every update and on every state change.
     */
    boolean repaintNeeded;
    private cGameRenderer renderer;
    private cEntityManager entityManager;
    public int frameCounter;
    /**
     * postLoadState is the state to enter once loading ends; stateTime is the time of the last
     * setState and is read by getStateDuration.
     */
    private int postLoadState, stateTime;
    /**
     * One row per game type, each holding TABLE_ENTRIES scores kept highest first by setTypeScore.
     */
    public int[][] scoreTable;
    /**
     * Initials row for each score entry, indexed like scoreTable and INITAL_CHARS + 1 bytes wide.
     */
    public byte[][][] initalTable;
    /**
     * timeAttack and levelScores have one entry per level file; a nonzero levelScores entry is
     * what completed() treats as finished.
     */
    public int[] timeAttack, levelScores, statsTable;
    public int charLock;
    /**
     * Copy of the frame start time, cut to int in cnvsUpdate; stateTime, getStateDuration and the
     * title text blink all read it.
     */
    public static int time;
    public static long longTime;

    public boolean cheat = DEFAULT_CHEAT;
    /**
     * Merged ids of the load in progress, kept so LOADING_INIT can start the same load again after
     * its fade.
     */
    long[] totalPack;
    /**
     * State entered while loading; 5 for gameplay loads and LOADING_UI for menu loads.
     */
    int loadState;
    /**
     * Index into crlAudioManager.VOLUME_LEVEL; 0 means silent, and every play method skips
     * playback at 0.
     */
    public static int audioVolume;
    public static boolean isMusic = true;
    /**
     * Music index that startLevel picks from the level type; loadGameAudio puts that track into
     * the bank's music slot.
     */
    public static int currentTune;
    int timeSum = 0, lastFps = 0;
    Image logo, loading, title;
    /**
     * True from pause() until the player confirms the resume, or until gameplay clears it.
     */
    boolean appPaused;
    public static int totalHeap, peakHeap;
    public static String customString;
    /**
     * Asks for the music to be started again; handlePostInterrupts clears it once the music
     * channel reports started.
     */
    boolean playPending;

    /**
     * Counts pause and resume calls.
     */
    int pause = 0, resume = 0;

    //background packs indexed by zone
    public static final long[][] PARRALAX = {
        cSponge.PACK_BACKGROUND_SPACE,
        cSponge.PACK_BACKGROUND_SKY,
        cSponge.PACK_BACKGROUND_GROUND
    };
    public static final int ANY_KEY_Y = 20;


    /**
     * Only stores the midlet; all other setup waits for init(), which cnvsUpdate runs in state 0.
     */
    public cCanvas(Monkey gameMidlet) {
        this.gameMidlet = gameMidlet;
    }


    ///state management
    /**
     * Called from the midlet when the game is paused
     */
    public void pause() {
        // The appPaused check makes repeated pause calls do nothing until a resume has been
        // handled.
        try {
            if (!appPaused) {
                appPaused = true;
                pause++;

                // In gameplay (9) the entity manager pauses at once; during a game load (5) it
                // only gets a flag, since the game has not started yet.
                if (mGameState == 9) {
                    entityManager.pause();
                } else if (mGameState == 5) {
                    entityManager.pauseNeeded = true;
                }

                // Audio is stopped everywhere except gameplay, which is left to
                // entityManager.pause(); update() pushes the stop through right away.
                if (_audioManager != null && mGameState != 9) {
                    _audioManager.stopAllAudio();
                    _audioManager.update();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void reset() {
    }

    /**
     * Called from the midlet when the game is resumed
     */
    public void resume() {
        // Only the title (7) and menu (8) states ask for music again; appPaused stays true, so
        // handlePostInterrupts waits for the player to confirm.
        try {
            if (appPaused) {
                resume++;

                if (_audioManager != null && (mGameState == 8 || mGameState == 7)) {
                    playPending = true;
                }
            }

            // Waits 500 ms on every resume call, paused or not.
            crlUtil.wait(500);
        } catch (Throwable t) {
            t.printStackTrace();
        }


    }

    /**
     * Audio is closed and the tables are saved before the midlet is told to quit.
     */
    public void quitApp() {
        if (_audioManager != null) {
            _audioManager.close();
        }
        saveRmsData();
        gameMidlet.quitApp();
    }

    /**
     * Every state change resets the fade and marks the start time, so each new screen fades in and
     * getStateDuration counts from zero.
     */
    private void setState(int state) {
        repaintNeeded = true;
        mGameState = state;
        stateTime = time;
        cBaseRenderer.resetFade();
    }


    /**
     * Handles audio and input after an interruption; returns true while
     * waiting for the player to confirm the resume
     */
    private boolean handlePostInterrupts() {
        // Gameplay does its own pause handling, so both flags are cleared here and no resume
        // screen appears.
        if (mGameState == 9) {
            appPaused = false;
            playPending = false;
            if (_audioManager != null) {
                _audioManager.update();
            }

            return false;
        }

        // While paused with music pending, the state machine is skipped until soft-left or fire is
        // pressed. Keys are then cleared so the press does not also act in the menu, and the menu
        // bank is reloaded. Until that press, all audio is stopped again each frame.
        if (appPaused && playPending) {
            //make sure we actually want to resume
            if (hasKey(PAD_SOFT_LEFT) || hasKey(PAD_FIRE)) {
                appPaused = false;
                resetKeys();
                loadMenuAudio();
            } else {
                if (_audioManager != null) {
                    _audioManager.stopAllAudio();
                }
            }

            return true;
        }

        if (_audioManager != null) {
            _audioManager.update();
        }


        // Tries to start the music on every frame until the music channel reports started, so a
        // start that did not take is retried.
        if (playPending && !appPaused) {
            playMusic();
            _audioManager.update();
            playPending = !_audioManager.isStarted(MUSIC_CHANNEL);
        }
        return false;

    }

    /**
     * Call back that runs the state controller
     */
    protected void cnvsUpdate() {
        repaintNeeded = true;

        try {
            // The long start time is cut to int; if the cut value is negative, MAX_VALUE is added,
            // so -5 becomes Integer.MAX_VALUE - 5.
            longTime = _mStartTime;
            time = (int) _mStartTime;
            //keep time positive once it wraps
            if (time < 0) {
                time = time + Integer.MAX_VALUE;
            }
            // A true result means the resume prompt is up, so no state logic runs this frame.
            if (handlePostInterrupts()) {
                return;
            }

            // Start-up goes 0 (init) then 2 then 4 (language select), and render moves on from 4.
            // Loads sit in 5 or LOADING_UI until the resource manager reports status 2, then enter
            // postLoadState.
            switch (mGameState) {
                case 0:
                    init();
                    setState(2);
                    break;
                case 2:
                    setPaintReady(true);
                    setState(4);
                    break;
                case 5:
                    // Status 2 from the resource manager ends the load; for gameplay loads
                    // postLoadState is 9.
                    if (gResourceManager.getStatus() == 2) {
                        setState(postLoadState);
                        cBaseRenderer.resetFade();
                    }
                    break;
                case 7:
                    // Any pressed key moves from the title screen to the menu; keys are reset so
                    // the same press does not act in the menu.
                    if (mPad != 0) {
                        setState(8);
                        resetKeys();
                    }
                    break;
                case 8:
                    _menu.update(mPad);
                    break;
                case 9:
                    // The renderer and entity manager are linked to each other and to the current
                    // screen size on every game frame, so a size change is picked up at once.
                    renderer.setWidth(_mWidth);
                    renderer.setHeight(_mHeight);
                    renderer.manager = entityManager;
                    entityManager.renderer = renderer;
                    updateGame();
                    break;
                case GameStates.LOADING_UI:
                    //special case to allow menu to run while loading in the background
                    repaintNeeded = true;
                    _mTriggerPaintUI = true;
                    // Once the last loaded id is one of these image strips, createFlip is called
                    // on it right away, while the rest of the pack loads.
                    if (gResourceManager.currentPackPos > 0) {
                        long id = gResourceManager.currentPack[gResourceManager.currentPackPos - 1];
                        if (id == cSponge.AIAI_IMP || id == cSponge.MEEMEE_IMP || id == cSponge.BABY_IMP || id == cSponge.GONGON_IMP || id == cSponge.SKY_IMP) {
                            gResourceManager.getIMPByID(id).createFlip();
                        }
                    }
                    // Leaves for postLoadState only when the status is 2 and the pack is not
                    // empty; postMenuLoad and the music request follow.
                    if (gResourceManager.getStatus() == 2 && gResourceManager.currentPack.length >= gResourceManager.currentPackPos && gResourceManager.currentPack.length > 0) {
                        setState(postLoadState);
                        postMenuLoad();
                        playPending = true;
                    }
                    break;
                case GameStates.LOADING_INIT:
                    repaintNeeded = true;
                    // The load is started only once the white fade has completed.
                    if (cBaseRenderer.fadeComplete()) {
                        setState(loadState);
                        gResourceManager.loadPack(totalPack);
                    }
                    _mTriggerPaintUI = true;
                    break;
                default:
                    setPaintReady(true);
                    break;

            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Marks the frame ready to paint even if the switch threw, then sleeps 5 ms before the
        // next update.
        _mPaintReady = true;
        crlUtil.wait(5);
    }

    /**
     * Finishes menu setup after a load: menu post-load setup, menu audio bank, and a background if
     * none exists yet.
     */
    private void postMenuLoad() {
        _menu.postLoadSetup();
        loadMenuAudio();
        if (cBaseRenderer.parralax == null) {
            int zone = LEVEL_GROUND;
            // Zone 0 is never locked, so the loop stops at 0 at the latest. For example, with zone
            // 2 locked and zone 1 open, zone 1 is used.
            while (zoneLocked(zone)) {
                zone--;
            }
            cBaseRenderer.loadParralax(this.screenWidth(), this.screenHeight(), zone, true);
        }
    }

    /**
     * From the splash the load ends on the title screen (7), otherwise in the menu (8). The extra
     * last slot holds one background pack: the current parallax type when coming back from a game
     * in a zone, else (also after a bonus level's type 3) the highest unlocked zone.
     */
    public void doMenuLoading(boolean fromSplash) {
        // With 11 frontend packs the array has 12 slots, and slot 11 gets the background.
        long[][] packs = new long[FRONTEND_PACKS.length + 1][];
        int postState = 8;

        if (fromSplash) {
            postState = 7;
        }
        for (int k = 0; k < FRONTEND_PACKS.length; k++) {
            packs[k] = FRONTEND_PACKS[k];
        }
        // A current background type of 3 or more has no PARRALAX entry, so it falls through to the
        // highest unlocked zone.
        if (!fromSplash && cBaseRenderer.parralax != null && cBaseRenderer.parralax.getType() < PARRALAX.length) {
            packs[FRONTEND_PACKS.length] = PARRALAX[cBaseRenderer.parralax.getType()];
        } else {
            int zone = LEVEL_GROUND;
            while (zoneLocked(zone)) {
                zone--;
            }
            packs[FRONTEND_PACKS.length] = PARRALAX[zone];
        }
        doLoading(packs, postState, GameStates.LOADING_UI);
    }

    /**
     * The game renderer and entity manager are dropped here, so callers that need them, such as
     * startLevel, create them after this call.
     */
    public void doLoading(long[][] packs, int postLoadState, int loadState) {
        pauseAudio();
        if (entityManager != null) {
            entityManager = null;
        }
        if (renderer != null) {
            renderer.destroy();
            renderer = null;
        }

        this.postLoadState = postLoadState;
        this.loadState = loadState;

        // The state is set before the load starts, so the next update already checks the resource
        // manager status.
        setState(this.loadState);
        totalPack = mergePacks(packs);
        cBaseRenderer.resetFade();
        gResourceManager.loadPack(totalPack);
    }

    /**
     * Flattens the pack lists into one id array, in order, skipping null lists. For example,
     * {{1,2}, null, {3}} gives {1,2,3}.
     */
    private long[] mergePacks(long[][] packs) {
        //count total
        int total = 0;
        for (int p = 0; p < packs.length; p++) {
            if (packs[p] != null) {
                total += packs[p].length;
            }
        }
        long[] merged = new long[total];
        int pos = 0;
        for (int p = 0; p < packs.length; p++) {
            if (packs[p] != null) {
                for (int q = 0; q < packs[p].length; q++) {
                    merged[pos] = packs[p][q];
                    pos++;
                }
            }
        }
        return merged;
    }

    /**
     * A false result from the entity manager ends the game: the tables are saved and the menu
     * packs are loaded, which drops the game objects.
     */
    private void updateGame() {
        //single player updating on main thread
        if (!entityManager.update()) {
            saveRmsData();
            doMenuLoading(false);
        }
    }

    private void renderGame(Graphics renderGraphics) {
        renderer.render(renderGraphics);
    }

    //interface with gfx engine
    public void menuMode(int mode) {
        _menu.pushMode(mode);
    }

    /**
     * Time since the last setState, in the same units as time.
     */
    public int getStateDuration() {
        return time - stateTime;
    }

    protected void render(Graphics renderGraphics) {
        //render managers

        try {
            frameCounter++;
            // While waiting for the resume confirm, only the resume prompt is drawn.
            if (appPaused && playPending && renderGraphics != null) {
                renderResumeScreen(renderGraphics);
                printDebugInfo(renderGraphics);
                return;
            }

            int pressed = -1;
            switch (mGameState) {
                // Plain white screen during the fade that comes before the load starts.
                case GameStates.LOADING_INIT:
                    _mTriggerPaintUI = true;
                    renderGraphics.setColor(0xffffff);
                    renderGraphics.fillRect(0, 0, this.screenWidth(), this.screenHeight());
                    break;
                case 5:
                    drawProgress(renderGraphics, gResourceManager.getCurrentPackProgress());
                    break;
                case GameStates.LOADING_UI:
                    drawProgress(renderGraphics, gResourceManager.getCurrentPackProgress());
                    break;
                case 6:
                    _menu.setGraphics(renderGraphics);
                    // When the splash sequence reports it is done, the menu load starts and ends
                    // on the title screen.
                    if (_menu.renderSplash(cSponge.PACK_SPLASH_SCREENS, new int[]{0xffffff, 0xffffff}, 3)) {
                        doMenuLoading(true);
                    }
                    break;
                case 7:
                    drawTitleScreen(renderGraphics);
                    break;
                case 4:
                    _menu.setGraphics(renderGraphics);
                    _mTriggerPaintUI = true;

                    // Result 0 quits the app; result 1 loads the localised strings and moves on to
                    // the audio choice.
                    pressed = _menu.renderLanguageSelect(VERSION_LANG_MASK, mPad);
                    switch (pressed) {
                        case 0:
                            quitApp();
                            break;
                        case 1:
                            gResourceManager.initStrings(250,
                                    cUItext.TXT_CREDIT_END,
                                    cUItext.TXT_CREDIT_START,
                                    cUItext.TXT_CREDIT_END);
                            setState(3);
                            break;
                    }

                    break;
                case 3:
                    _menu.setGraphics(renderGraphics);
                    _mTriggerPaintUI = true;
                    pressed = _menu.renderAudioEnable(mPad);
                    if (pressed != -1) {
                        // Choosing 0 mutes; any other choice keeps a nonzero volume loaded from
                        // the save, and sets 2 only when the volume is 0. The splash comes next
                        // either way.
                        if (pressed == 0) {
                            setVolume(0);
                        } else if (audioVolume == 0) {
                            setVolume(2);
                        }
                        setState(6);
                    }
                    break;
                case 8:
                case 10:
                case 11:
                    _menu.render(renderGraphics);
                    break;
                case 9:
                    renderGame(renderGraphics);
                    break;
            }
            //screen fade
            if ((!cBaseRenderer.fadeComplete() || mGameState == 6)
                    && mGameState != 5 && mGameState != GameStates.LOADING_UI) {
                // Covers every state except the two loading screens while the fade runs, and the
                // splash state all the time.
                cBaseRenderer.doFade(renderGraphics, true, 0xffffff);
            }
        } catch (Throwable t) {
        }

        printDebugInfo(renderGraphics);

    }

    private void renderResumeScreen(Graphics renderGraphics) {

        try {
            // Drawing needs both fonts and the localised text; until all exist the frame is left
            // as it is.
            if (renderGraphics == null || cBaseRenderer.textFont == null || cBaseRenderer.headerFont == null || crlResourceManager.mLocaleText == null) {
                return;
            }
            renderGraphics.setColor(0xffffff);
            renderGraphics.fillRect(0, 0, this.screenWidth(), this.screenHeight());

            if (logo != null) {
                renderGraphics.drawImage(logo, screenWidth() >> 1, screenHeight() >> 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            cBaseRenderer.textFont.setAlign(0);
            cBaseRenderer.textFont.print(renderGraphics, 0, screenHeight() - 10, cUItext.TXT_SELECT);

            //draw warning about resuming
            int lineH = 3;
            // Example box for a 240-wide screen with a 12-pixel text font: the height starts at 12
            // + 20 + 5 = 37, and the wrap width is 240 - 10 - 10 - 1 = 219.
            int paddingX = 5, paddingY = 10;

            int BOX_X = paddingX;
            int BOX_Y = screenHeight() >> 1;
            int BOX_HEIGHT = cBaseRenderer.textFont.getHeight() * 1 + (paddingY * 2) + 5;

            int wrapWidth = (screenWidth() - (BOX_X * 2)) - 10 - 1;

            //title

            int titleId = cUItext.TXT_PAUSED;

            int titleHeight = 0;
            // The title height wraps to the same width as the box and is added to the box height,
            // plus the line gap.
            if (titleId != -1) {
                titleHeight = cGameRenderer.getPrintHeight(cBaseRenderer.headerFont, titleId, wrapWidth);
                BOX_HEIGHT += titleHeight + lineH;
            }

            renderGraphics.setColor(0x684820);
            // Filled rounded box, then an inner outline 5 pixels in from each edge.
            renderGraphics.fillRoundRect(BOX_X, BOX_Y, screenWidth() - (BOX_X * 2), BOX_HEIGHT, 20, 20);

            renderGraphics.setColor(0xa88040);
            renderGraphics.drawRoundRect(BOX_X + 5, BOX_Y + 5, screenWidth() - (BOX_X * 2) - 10 - 1, BOX_HEIGHT - 10 - 1, 15, 15);

            //tutorial bottom
            int TUT_Y = (screenHeight() >> 1) + paddingY * 2;

            //render title
            if (titleId != -1) {
                crlString printString = crlResourceManager.mLocaleText[titleId];

                cBaseRenderer.headerFont.setAlign(1);
                cBaseRenderer.headerFont.printWrapped(renderGraphics, 10, TUT_Y, wrapWidth, titleHeight, printString.get(), null, 0);
                // The arrows and the resume text go below the title.
                TUT_Y += lineH + (titleHeight);

            }

            cBaseRenderer.textFont.setAlign(1);
            // One arrow near the left edge and one near the right, with the resume text centred
            // between them.
            cBaseRenderer.drawArrow(renderGraphics, 25, TUT_Y, 0, 8);
            cBaseRenderer.drawArrow(renderGraphics, screenWidth() - 5 - 20, TUT_Y, 0, 9);
            cBaseRenderer.textFont.print(renderGraphics, screenWidth() >> 1, TUT_Y, cUItext.TXT_RESUME);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void checkHeap() {
        // Measures memory now in use and raises the peak when it is exceeded; static, so one peak
        // is kept across all callers.
        totalHeap = (int) (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
        if (totalHeap > peakHeap) {
            peakHeap = totalHeap;
        }
    }

    public static String getHeapString() {
        // Values are in whole kilobytes from integer division, as used/peak/total.
        return (totalHeap / 1024) + "" + "/" + (peakHeap / 1024) + "/" + (Runtime.getRuntime().totalMemory() / 1024) + " kb";

    }

    private void printDebugInfo(Graphics renderGraphics) {
    }

    private void debugString(Graphics renderGraphics, String string, int x, int y) {
        // The text is drawn twice, black then green one pixel lower right, to give it a shadow.
        renderGraphics.setColor(0);
        renderGraphics.drawString(string, x, y, Graphics.TOP | Graphics.LEFT);
        renderGraphics.setColor(0x00ff00);
        renderGraphics.drawString(string, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    private void drawProgress(Graphics renderGraphics, int percentage) {
        renderGraphics.setColor(0xffffff);
        renderGraphics.fillRect(0, 0, this.screenWidth(), this.screenHeight());
        int strips = 1;
        // With one-pixel strips the bar covers screenWidth * percentage / 100 columns; for
        // example, 240 wide at 50% gives 120 columns.
        int progress = (((this.screenWidth() * percentage) / 100) / (strips));
        for (int i = 0; i < progress; i++) {
            // The colour of each column comes from its x position through getFade, so the bar
            // shades as it grows.
            renderGraphics.setColor(cBaseRenderer.getFade(0xd1e4f6, 0x4f9cc0, i * strips));
            renderGraphics.fillRect(i * strips, this.screenHeight() / 2, strips, 16);

        }

        if (loading == null) {
            loading = gResourceManager.getImageByID(cSponge.LOADINGBAR_PNG);
        }

        // Tiles the loading image across the screen width at the bar's height.
        for (int i = 0; ((i - loading.getWidth()) < this.screenWidth()); i = i + loading.getWidth()) {
            renderGraphics.drawImage(loading, i, this.screenHeight() / 2, Graphics.TOP | Graphics.LEFT);
        }


        if (logo == null) {
            logo = gResourceManager.getImageByID(cSponge.LOGO_PNG);
        }
        if (logo != null) {
            renderGraphics.drawImage(logo, screenWidth() >> 1, screenHeight() >> 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The loading text is only drawn once strings exist. Without the text font it falls back
        // to the platform's font, which can happen early in loading.
        if (crlResourceManager.mLocaleText != null) {
            crlString loadString = crlResourceManager.mLocaleText[cUItext.TXT_LOADING];

            if (cBaseRenderer.textFont == null) {
                renderGraphics.drawString(loadString.toString(), this.screenWidth() >> 1, (this.screenHeight() >> 1) + 25,
                        Graphics.HCENTER | Graphics.TOP);
            } else {
                cBaseRenderer.textFont.setAlign(1);

                cBaseRenderer.textFont.print(renderGraphics, this.screenWidth() >> 1, (this.screenHeight() >> 1) + 25,
                        cUItext.TXT_LOADING);
            }
        }
    }

    private void drawTitleScreen(Graphics renderGraphics) {
        if (title == null) {
            title = gResourceManager.getImageByID(cSponge.TITLE_PNG);
        }
        if (logo == null) {
            logo = gResourceManager.getImageByID(cSponge.LOGO_PNG);
        }
        if (title != null && logo != null) {
            renderGraphics.drawImage(title, 0, 0, Graphics.TOP | Graphics.LEFT);
            //logo
            renderGraphics.drawImage(logo, TITLE_LOGO_X, TITLE_LOGO_Y, Graphics.HCENTER | Graphics.BOTTOM);
        }

        crlFont font = cBaseRenderer.textFont;
        font.setAlign(1);
        // The prompt shows while time / 300 is even; for example, 0–299 shown and 300–599 hidden.
        if ((time / 300) % 2 == 0) {
            font.print(renderGraphics, this.screenWidth() >> 1, this.screenHeight() - 20,
                    cUItext.TXT_PRESS_ANY_KEY);
        }
    }

    /**
     * Initalize resources
     */
    private void init() {
        try {
            // Order matters: the save is read before the base assets, common assets need the
            // resource manager that loadBaseAssets opens, and the menu opens after both.
            checkHeap();


            _menu = new cMenu(this);

            loadRmsData();
            loadBaseAssets();

            cBaseRenderer.initCommonAssets();

            // The menu opens, then mode -16 is set and pushed as the first menu mode.
            _menu.open(this, 3, cMenu.uiDesign, 5);
            _menu.setMode(-16);
            _menu.pushMode(-16);

            // The audio manager is created once and kept for later calls.
            if (_audioManager == null) {
                initAudio();
            }

        } catch (Throwable t) {
        }

    }

    private void loadBaseAssets() throws Exception {
        // Opens the resource data before any pack can load.
        gResourceManager.setFileData("/", "");
        gResourceManager.open(cSponge.DATA_DETAILS_CACHE, cSponge.DATA_DETAILS_RESOURCE_COUNT,
                cSponge.DATA_DETAILS_SCRATCH_SIZE, cSponge.DATA_DETAILS_FILENAME);
        // One slot ahead of the packs holds a fixed id, followed by the splash pack and then the
        // common pack.
        int assetCount = cSponge.PACK_SPLASH_SCREENS.length + 1 + cSponge.PACK_COMMON.length;

        long[] assets = new long[assetCount];
        assets[0] = -4294967296L;

        for (int k = 0; k < cSponge.PACK_SPLASH_SCREENS.length; k++) {
            assets[k + 1] = cSponge.PACK_SPLASH_SCREENS[k];
        }
        for (int k = 0; k < cSponge.PACK_COMMON.length; k++) {
            assets[k + 1 + cSponge.PACK_SPLASH_SCREENS.length] = cSponge.PACK_COMMON[k];
        }

        gResourceManager.loadPack(assets);

        // Calls update once for each asset entry right after starting the load; level settings are
        // read only after these calls.
        for (int k = 0; k < assets.length; k++) {
            gResourceManager.update();
        }
        cPhysicsManager.loadLevelSettings();

    }

    //utility functions
    private int[] getRandomList() {
        // Builds 15 distinct level ids, five for each of the first three zone types in order. Zone
        // 0 fills slots 0–4, zone 1 fills slots 5–9 and zone 2 fills slots 10–14.
        int[] selected = new int[15];
        int types = 3;
        int max = selected.length / types;
        for (int k = 0; k < selected.length; k++) {
            selected[k] = -1;
        }

        for (int type = 0; type < types; type++) {
            //find range for this zone

            int start = getTypeStart(type);
            // The range runs from the zone's first level to what getTypeEnd returns.
            int end = getTypeEnd(type, start);
            int count = 0;
            while (count < max) {
                int pos = (type * max) + count;
                boolean compFound = false;
                int level;

                // Draws again until the level is not yet in the list. Each range must therefore
                // offer five levels not already picked, or this loop never ends.
                do {
                    compFound = false;

                    //pick a number in range
                    level = crlUtil.randInt(start, end);

                    for (int k = 0; k < selected.length; k++) {
                        if (selected[k] == level) {
                            compFound = true;
                            break;
                        }
                    }
                } while (compFound);

                // Entries still at -1 are never drawn again, since randInt only returns values
                // within the range.
                selected[pos] = level;
                count++;
            }
        }
        return selected;
    }

    public void startLevel(int zone, int character, int gameType) {
        _menu.multiCharSelect = 0;
        long[] chars = new long[]{cSponge.PACK_CHARACTERS[character]};

        int[] list = null;
        // For game type 4, the first id of the random list becomes the level that loads.
        if (gameType == 4) {
            list = getRandomList();
            zone = list[0];
        }

        long[] bg = new long[0];
        // The level's type picks the tune and the background. A type with no case here, such as
        // special type 3, leaves bg empty and currentTune unchanged.
        switch (cPhysicsManager.levelData[zone][0]) {
            case cCanvas.LEVEL_SPACE:
                currentTune = MUSIC_SPACE;
                bg = cSponge.PACK_BACKGROUND_SPACE;
                break;
            case cCanvas.LEVEL_SKY:
                currentTune = MUSIC_SKY;
                bg = cSponge.PACK_BACKGROUND_SKY;
                break;
            case cCanvas.LEVEL_GROUND:
                currentTune = MUSIC_GROUND;
                bg = cSponge.PACK_BACKGROUND_GROUND;
                break;
        }

        long[] levels = new long[]{cSponge.PACK_LEVEL_FILES[zone]};
        long[][] packs = new long[][]{
            chars,
            cSponge.PACK_IN_GAME_GRAPHICS,
            new long[]{cSponge.PACK_BALLS[0]},
            bg,
            levels,
            cSponge.PACK_IN_GAME_SFX,
            new long[]{cSponge.PACK_MUSIC[currentTune]}};

        if (gameType == 2 || gameType == 3 || gameType == 4) {
            packs = new long[][]{
                chars,
                cSponge.PACK_IN_GAME_GRAPHICS,
                cSponge.PACK_BALLS,
                bg,
                levels,
                cSponge.PACK_IN_GAME_SFX,
                new long[]{cSponge.PACK_MUSIC[currentTune]}};
        }


        // This assignment is the pack list passed on: the level file followed by the background.
        packs = new long[][]{levels, bg
        };
        // Gameplay loads use state 5 and end in state 9; doLoading clears the old game objects, so
        // new ones are created after it.
        doLoading(packs, 9, 5);

        renderer = new cGameRenderer();
        renderer.create();
        entityManager = new cEntityManager(this);
        entityManager.create();

        entityManager.setGameType(gameType);
        entityManager.setCharacter(character);

        // Type 4 plays the random list; type 2 gets the special map list only when it starts at
        // that list's first level.
        if (gameType == 4) {
            entityManager.setLevelList(list);
        } else if (gameType == 2) {
            if (zone == cMenu.SPECIAL_MENU_LEVEL_MAP[0]) {
                entityManager.setLevelList(cMenu.SPECIAL_MENU_LEVEL_MAP);
            }
        }

        entityManager.setLevelId(zone);
        // Game types 2, 3 and 4 get the challenge character set from the menu.
        if (gameType == 2 || gameType == 3 || gameType == 4) {

            entityManager.setChallengeChars(cMenu.multiPlayerCharacters);
        }
    }

    public void resetRmsData(boolean hiScores) {
        // Fresh zeroed tables, sized from the level file count and the table constants.
        statsTable = new int[STATS_TOTAL_ENTRIES];
        levelScores = new int[cSponge.PACK_LEVEL_FILES.length];
        timeAttack = new int[cSponge.PACK_LEVEL_FILES.length];
        scoreTable = new int[SCORE_TABLES][TABLE_ENTRIES];
        initalTable = new byte[SCORE_TABLES][TABLE_ENTRIES][INITAL_CHARS + 1];

        // Inserting the defaults into the zeroed tables sorts them highest first. 300000 goes to
        // row 0, then 200000 stops at row 1, since 200000 < 300000 but not < 0, and so on down to
        // 10000 in row 5.
        for (int k = 0; k < DEFAULT_SCORES.length; k++) {
            setTypeScore(1, DEFAULT_SCORES[k], DEFAULT_INITALS);
            setTypeScore(0, DEFAULT_SCORES[k], DEFAULT_INITALS);
            setTypeScore(2, DEFAULT_SCORES[k], DEFAULT_INITALS);
            setTypeScore(3, DEFAULT_SCORES[k], DEFAULT_INITALS);
        }
    }

    public void loadRmsData() {

        // No record means a first run: default tables and a volume of 2, written on the next save.
        byte[] data = loadRmsData(RMS_NAME);
        if (data == null) {
            resetRmsData(true);
            cCanvas.audioVolume = 2;
        } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            try {
                statsTable = new int[STATS_TOTAL_ENTRIES];
                scoreTable = new int[cCanvas.SCORE_TABLES][cCanvas.TABLE_ENTRIES];
                initalTable = new byte[cCanvas.SCORE_TABLES][cCanvas.TABLE_ENTRIES][INITAL_CHARS + 1];
                timeAttack = new int[cSponge.PACK_LEVEL_FILES.length];
                levelScores = new int[cSponge.PACK_LEVEL_FILES.length];

                // Read order must match saveRmsData exactly. It is 9 stat ints, then for each of 4
                // tables and 6 rows a score int plus 7 initial bytes, then a timeAttack and a
                // score int per level, then the volume int and the music boolean.
                for (int k = 0; k < statsTable.length; k++) {
                    statsTable[k] = dis.readInt();
                }

                for (int k = 0; k < scoreTable.length; k++) {
                    for (int j = 0; j < TABLE_ENTRIES; j++) {
                        scoreTable[k][j] = dis.readInt();
                        dis.read(this.initalTable[k][j], 0, INITAL_CHARS + 1);
                    }
                }

                for (int k = 0; k < timeAttack.length; k++) {
                    timeAttack[k] = dis.readInt();
                    levelScores[k] = dis.readInt();
                }
                // Any read failure, such as a record too short for the current level count, resets
                // the tables and saves the new layout at once.
                cCanvas.audioVolume = dis.readInt();
                cCanvas.isMusic = dis.readBoolean();
                dis.close();
                bais.close();
            } catch (Throwable t) {
                //old version of data stored so we need to reset
                resetRmsData(true);
                cCanvas.audioVolume = 2;
                saveRmsData();
            }
        }
    }

    public void saveRmsData() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {

            // Writes in the same order loadRmsData reads; the tables must already exist, which
            // loadRmsData makes sure of.
            for (int k = 0; k < statsTable.length; k++) {
                dos.writeInt(statsTable[k]);
            }

            for (int k = 0; k < scoreTable.length; k++) {
                for (int j = 0; j < TABLE_ENTRIES; j++) {
                    dos.writeInt(scoreTable[k][j]);
                    dos.write(initalTable[k][j]);
                }
            }

            for (int k = 0; k < timeAttack.length; k++) {
                dos.writeInt(timeAttack[k]);
                dos.writeInt(levelScores[k]);
            }
            dos.writeInt(cCanvas.audioVolume);
            dos.writeBoolean(cCanvas.isMusic);
            dos.close();

            baos.close();
            // The finished bytes replace the whole store; a failure anywhere is ignored and leaves
            // the previous save in place.
            saveRmsData(RMS_NAME, baos.toByteArray());

        } catch (Throwable t) {
        }

    }

    private byte[] loadRmsData(String name) {
        RecordStore store = null;
        try {
            // Opens without creating, so a missing store throws and the method returns null.
            store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Throwable t) {
            return null;
        }
    }

    private void saveRmsData(String name, byte[] data) {
        try {
            try {
                // The store is deleted first so it is rebuilt with the single record. In a fresh
                // store setRecord(1) fails, and addRecord then adds the data as record 1.
                RecordStore.deleteRecordStore(name);
            } catch (Throwable t) {
            }
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                store.setRecord(1, data, 0, data.length);
            } catch (Throwable t) {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Throwable t) {
        }
    }

    public void incrementStat(int stat, int amount) {
        // Adds to one stat slot; stat must be one of the STATS_ indexes below STATS_TOTAL_ENTRIES.
        statsTable[stat] += amount;



    }

    public boolean isHiScore(int gameMode, int score) {
        int pos = 0;
        // Moves down past every entry strictly higher than the score, so a tie qualifies. With the
        // default table, 10000 reaches row 5 and qualifies, while 9999 runs past row 5 and does
        // not.
        while (pos < TABLE_ENTRIES && score < scoreTable[gameMode][pos]) {
            pos++;
        }
        if (pos >= TABLE_ENTRIES) {
            return false;
        }
        return true;
    }

    public int sumScore(int gameMode) {
        int min = getTypeStart(gameMode);
        int max = getTypeEnd(gameMode);
        int sum = 0;
        // Adds levelScores from the zone's first level up to, but not including, the getTypeEnd
        // result.
        for (int k = min; k < max; k++) {
            sum += levelScores[k];
        }
        return sum;
    }

    public boolean isSpecial(int levelId) {
        for (int k = 0; k < cMenu.SPECIAL_MENU_LEVEL_MAP.length; k++) {
            if (cMenu.SPECIAL_MENU_LEVEL_MAP[k] == levelId) {
                return true;
            }
        }
        return false;
    }

    public boolean completed(int levelId) {
        // Ids outside the table count as not completed rather than throwing.
        return levelId >= 0 && levelId < levelScores.length && levelScores[levelId] != 0;
    }

    public boolean scoreLevel(int score, int levelID) {
        //just update arcade
        if (levelScores[levelID] < score) {
            levelScores[levelID] = score;
            return true;
        }
        return false;

    }

    public boolean randomLocked() {
        // Cheat opens random mode only outside the demo. Otherwise it needs the special zone
        // unlocked and a nonzero score on every level.
        if (!crlCanvas._mDemo && cheat) {
            return false;
        }
        if (specialLocked()) {
            return true;
        }
        for (int k = 0; k < levelScores.length; k++) {
            if (!completed(k)) {
                return true;
            }
        }
        return false;
    }

    public boolean zoneLocked(int zone) {
        // Zone 0 is always open and cheat opens all zones. In the demo every other zone is locked.
        // Otherwise zone 2, for example, opens once zone 1 has COMPLETE_LEVELS (8) completed
        // levels.
        if (zone != 0 && !cheat) {
            if (crlCanvas._mDemo && zone > 0) {
                return true;
            }
            return completedCount(zone - 1) < COMPLETE_LEVELS;
        }
        return false;
    }

    public boolean specialLocked() {
        return zoneLocked(LEVEL_SPECIAL);
    }

    public int completedCount(int zone) {
        int min = getTypeStart(zone);
        int max = getTypeEnd(zone);
        int count = 0;
        // Counts levels with a nonzero score, skipping the level at offset 5 within the zone, and
        // stops at the end of the score table.
        for (int k = min; k < Math.min(max, levelScores.length); k++) {
            if (levelScores[k] != 0 && (k - min) != 5) {
                count++;
            }
        }
        return count;
    }

    public int getTypeEnd(int zone) {
        return getTypeEnd(zone, getTypeStart(zone));
    }

    public int getTypeEnd(int zone, int min) {
        // Scans from min and stops at the first row whose type is neither the zone nor special
        // type 3, returning the index before it. For example, types {0,0,3,1} with zone 0 give 2.
        for (int k = min; k < cPhysicsManager.levelData.length; k++) {
            if (cPhysicsManager.levelData[k][0] != zone && cPhysicsManager.levelData[k][0] != 3) {
                return k - 1;
            }
        }
        return cPhysicsManager.levelData.length - 1;
    }

    public int getTypeStart(int type) {
        // The first row of that type, or -1 when no row has it.
        for (int k = 0; k < cPhysicsManager.levelData.length; k++) {
            if (cPhysicsManager.levelData[k][0] == type) {
                return k;
            }
        }
        return -1;
    }

    public boolean setTypeScore(int type, int score, byte[] inits) {
        //current score table selected
        int pos = 0;
        // Finds the row to insert at, as isHiScore does; scores lower than every row are dropped
        // and the method returns false.
        while (pos < TABLE_ENTRIES && score < scoreTable[type][pos]) {
            pos++;
        }
        if (pos >= TABLE_ENTRIES) {
            return false;
        }
        int[] newArray = new int[TABLE_ENTRIES];
        byte[][] newInitalArray = new byte[TABLE_ENTRIES][INITAL_CHARS + 1];
        // The new tables keep the rows above pos, shift rows pos to 4 down by one and drop the old
        // last row. For example, inserting at 2 keeps rows 0–1 and moves old rows 2–4 to 3–5.
        for (int k = 0; k < pos; k++) {
            newArray[k] = scoreTable[type][k];
            newInitalArray[k] = initalTable[type][k];
        }
        for (int k = pos; k < TABLE_ENTRIES - 1; k++) {
            newArray[k + 1] = scoreTable[type][k];
            newInitalArray[k + 1] = initalTable[type][k];
        }
        newArray[pos] = score;
        // The initials go into a fresh zeroed row, so inits may hold at most INITAL_CHARS + 1
        // bytes.
        System.arraycopy(inits, 0, newInitalArray[pos], 0, inits.length);
        scoreTable[type] = newArray;
        initalTable[type] = newInitalArray;
        return true;
    }

    //audio
    private void initAudioAssets(long[] pack, int[] types, int music) {
        _audioManager.stopAllAudio();
        _audioManager.removeAudioBank();

        // The bank holds id and type pairs: pair 0 is the music track, and pair k holds sound k-1
        // with types[k]. A four-sound pack gives 10 entries.
        long[] ids = new long[pack.length * 2 + 2];

        // The old bank is cleared before this check, so with no music pack, no bank is loaded.
        if (cSponge.PACK_MUSIC.length == 0) {
            return;
        }
        //music
        ids[0] = cSponge.PACK_MUSIC[music];
        ids[1] = types[0];

        for (int k = 1; k < pack.length + 1; k++) {
            //sfx entries with their types
            ids[k * 2] = pack[k - 1];
            ids[k * 2 + 1] = types[k];
        }
        _audioManager.loadAudioBank(ids);
        // Force stop is turned off after every bank load.
        _audioManager.setForceStop(false);
    }

    public void loadGameAudio() {
        // The in-game bank carries the tune chosen by startLevel; the menu bank always uses track
        // 0.
        initAudioAssets(cSponge.PACK_IN_GAME_SFX, GAME_AUDIO_TYPES, currentTune);
    }

    private void loadMenuAudio() {
        initAudioAssets(cSponge.PACK_FRONTEND_SFX, FRONTEND_AUDIO_TYPES, 0);
    }

    private void initAudio() {
        _audioManager = new crlAudioManager();
        // Opens the manager on the shared resource manager with AUDIO_CHANNELS channels.
        _audioManager.open(gResourceManager, AUDIO_CHANNELS, 1, 1);
    }

    public void setVolume(int level) {
        audioVolume = level;
    }

    /**
     * The playback volume comes from VOLUME_LEVEL indexed by audioVolume, so audioVolume must be a
     * valid index there.
     */
    public void playSfx(int id) {
        if (!isMusic && audioVolume != 0) {
            System.out.println("play sfx");
            _audioManager.playAudio(id, crlAudioManager.VOLUME_LEVEL[audioVolume], 1);
        }
    }

    public void playJingle(int sound) {
        if (audioVolume != 0) {
            // Everything else is stopped first, so the jingle plays alone.
            _audioManager.stopAllAudio();
            _audioManager.playAudio(sound, crlAudioManager.VOLUME_LEVEL[audioVolume], 1);
        }
    }

    public void playMusic() {
        // The music starts only when music is on, the app is not paused and the volume is nonzero;
        // a failed start is ignored and retried through playPending.
        if (isMusic && !appPaused && audioVolume != 0) {
            try {
                _audioManager.playAudio(MUSIC_CHANNEL, crlAudioManager.VOLUME_LEVEL[audioVolume], 255);
            } catch (Throwable t) {
            }
        }
    }

    public void resumeMusic() {
        if (isMusic) {
            // Resumes only when music is on.
            _audioManager.resumeAudio();
        }
    }

    public void pauseAudio() {
        try {
            if (_audioManager != null) {
                // Does nothing before initAudio has made the manager; update applies the pause at
                // once.
                _audioManager.pauseAudio();
                _audioManager.update();
            }
        } catch (Throwable t) {
        }
    }

    public void setAudioMode(boolean status) {
        isMusic = status;
        if (!isMusic) {
            // Turning music off stops all audio and also stops the music channel.
            _audioManager.stopAllAudio();
            _audioManager.stopAudio(MUSIC_CHANNEL);
        }
    }

    public void vibrate(int duration) {
    }

    public static final boolean hasKey(int code) {
        // Tests a key bit in the static pad state, so it can be called without a canvas instance.
        return cBaseManager.isFlag(mPad, code);
    }
}
