/*
 * Runs one play session as a state machine over the level, player and object state inherited from
 * cPhysicsManager. Each update() call measures the elapsed time, splits it into physics sub-steps
 * and calls doCoreLogic once per sub-step. doCoreLogic dispatches on the current state to level
 * loading, the camera pan, in-play physics and controls, the end-of-level flows, pause and the
 * menus, then moves the camera and copies positions into integer fields. processLevelData parses a
 * level pack into parallel per-object arrays and line segments, which the movement and platform
 * code keep current. Turns, lives, scores and levels for the turn-based modes live in the static
 * multiplayTracking table, which doNextMonkey swaps in and out.
 */
package monkey;

import Coral.Audio.crlAudioManager;
import Coral.crlCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Holds the session state on top of cPhysicsManager. setRenderer must run before update(), because
 * both update() and level loading call the renderer. setGameType must run before a level loads,
 * because initVars allocates the ghost buffers by game type. setLevelId must run before
 * setChallengeChars, because every tracking row starts on the current levelId.
 */
public final class cEntityManager extends cPhysicsManager {

    static final int MBOOSTER_MAX_INSTANCES = 1;
    /**
     * Level types match the LEVEL_TYPE column of levelData. Types 0 to 2 index the rows of
     * LEVEL_ENDINGS, and processLevelData sets currentTune to levelType + 1.
     */
    public static final int LEVEL_TYPE_SPACE = 0;
    public static final int LEVEL_TYPE_SKY = 1;
    public static final int LEVEL_TYPE_GROUND = 2;
    public static final int LEVEL_TYPE_BONUS = 3;
    /**
     * Game modes decide how failure, level end, scoring and hiscores are handled. Only
     * GAME_TYPE_CHALLENGE allows a hiscore through allowHiscore.
     */
    public static final int GAME_TYPE_ARCADE = 0;
    public static final int GAME_TYPE_PRACTICE = 1;
    public static final int GAME_TYPE_CHALLENGE = 2;
    public static final int GAME_TYPE_TIME_ATTACK = 3;
    public static final int GAME_TYPE_RANDOM = 4;
    /**
     * Durations in milliseconds, compared against getStateDuration() to leave the goal, fail,
     * lead-in, lead-out and summary states.
     */
    public static final int GOAL_TIME = 2000;
    public static final int FAIL_TIME = 7000;
    public static final int LEADIN_TIME = 3000;

    public static final int LEADOUT_TIME = 1000;
    public static final int SUMMARY_TIME = 8000;
    /**
     * Unlike the state durations, this is compared against timeLeft: once fewer than 10000 ms
     * remain, doInplay shows the hurry-up message.
     */
    public static final int HURRY_UP_TIME = 10000;
    private static final int INPLAY_INTRO_TIME = 1000;
    public static final int RESTART_TIME = 0;
    public static final int PLAYER_FALLOUT_TIME = 30000;
    public static final int PLATFORM_COLLAPSE_TIME = 1000;
    public static final int PATH_NODE_VELOCITY = 0;
    /**
     * pausePage selects which set of pause-menu choices updatePauseControls reads: the main page
     * or the yes/no exit confirmation.
     */
    public static final int PAUSE_PAGE_MAIN = 0;
    public static final int PAUSE_PAGE_EXIT_CONFIRM = 1;
    public static final int PAUSE_RESUME = 0;
    public static final int PAUSE_STAGE_SELECT = 1;
    public static final int PAUSE_AUDIOMODE = 2;
    public static final int PAUSE_VOLUME = 3;
    public static final int PAUSE_EXIT = 4;
    public static final int PAUSE_OPTIONS = 5;
    public static final int START_LIVES = 3;
    /**
     * Column indexes into each multiplayTracking row; setChallengeChars allocates six columns to
     * match.
     */
    public static final int MULTIPLAY_CHARACTER = 0;
    public static final int MULTIPLAY_SCORE = 1;
    public static final int MULTIPLAY_LIVES = 2;
    public static final int MULTIPLAY_LEVEL = 3;
    public static final int MULTIPLAY_BANNANS = 4;
    public static final int MULTIPLAY_TIME = 5;
    /**
     * In time attack, one ghost sample is stored per 250 ms of totalTime, up to 400 samples, so a
     * recording covers 100000 ms; later positions are dropped.
     */
    public static final int GHOST_RATE = 250;
    public static final int GHOST_LIMIT = 400;
    public static final int COMPLETE_HISCORE = 10;
    public static final int COMPLETE_SPECIAL_HISCORE = 14;
    /**
     * Milliseconds of gameDuration after a teleport or a pan arrival before the particle burst or
     * the start of play.
     */
    public static final int TELEPORT_DURATION = 500;
    /**
     * Latches the fire key so that updateFlyControls acts once per press; it is cleared when fire
     * is released.
     */
    boolean flyTrigger;
    public int pausePage;
    public int menuSelect;
    public int menuCount;
    public boolean loadedLevel;
    public int continueCount;

    /**
     * Camera position in the same fixed-point units as player. It is created as a copy of the
     * player when PLAYER_START is read, moved by doPan and the look-around keys, and eased toward
     * the player by updateCamera.
     */
    private Vector2d cam;
    /**
     * Running average of the per-update physics ticks, which smooths frame-time jumps before they
     * are split into sub-steps.
     */
    int scaleAve;
    /**
     * Set once the pan should return to the player, either because a key cut it short or because
     * the goal leg ended. startPlay clears it.
     */
    boolean panBack;
    boolean lastWas;
    public int gameType;
    public int flyTime;
    public static int continueLevel;
    public int totalTime;
    /**
     * Score at the last initVars call, so score - baseScore is the score earned on the current
     * level, and practice retries reset score back to it.
     */
    private int baseScore;
    /**
     * Milliseconds spent with collisionType 0 while not flying; added to STATS_FREEFALL_TIME at
     * level end.
     */
    public int freeFall;
    public int totalDistance;
    /**
     * Fastest totalTime in this session. Beating it makes the latest recording the ghost that
     * later runs replay.
     */
    public int bestSessionTime = Integer.MAX_VALUE;
    public int ghostIdx;
    /**
     * ghostX and ghostY are assigned the recording arrays themselves, not copies. initVars
     * allocates fresh recording arrays for every level load, so a new run does not overwrite the
     * kept ghost.
     */
    public short[] ghostX;
    public short[] ghostY;
    public short[] ghostRecordX;
    public short[] ghostRecordY;
    /**
     * Player slot whose run supplied the ghost; -1 while no ghost exists.
     */
    public int ghostPlayer = -1;
    /**
     * One row per player slot, with columns given by the MULTIPLAY_ constants. It is static, so it
     * outlives this instance and must be set by setChallengeChars before any mode that reads it.
     */
    public static int[][] multiplayTracking;
    /**
     * Ordered level ids for random and challenge play. levelListIdx and levelIsEnd use it to find
     * the next level and the end of the run.
     */
    public int[] levelList;
    /**
     * oldState and oldTime keep the interrupted state and its elapsed time, so that resuming from
     * pause or look-around continues where it left off.
     */
    private int oldState;
    private int oldTime;
    /**
     * When set, the lead-in opens the pause menu instead of starting the pan once LEADIN_TIME has
     * passed.
     */
    public boolean pauseNeeded;
    public int jumpTime;
    /**
     * Text ids of the menu on screen, indexed by menuSelect. menuCount bounds menuSelect in
     * updateMenuControls.
     */
    public int[] menuText;
    boolean newRandomUnlocked;
    int oldMove;
    /**
     * Levels advanced in arcade play. On the fifth, doNextArcadeLevel detours to a bonus level.
     */
    int levelsComplete;
    /**
     * Level to return to after that bonus detour; -1 when no detour is pending.
     */
    int postBonusLevel = -1;
    public int currentPlayer;
    /**
     * statsMode and gameExitMode are read by the menus and the renderer. gameExitMode 0 leads to
     * stage select and 1 to a full exit when STATE_GAMEOVER runs.
     */
    public int statsMode;
    public int gameExitMode;
    int oldTune = -1;
    /**
     * Pendulum radius per object, measured on first use. It is allocated lazily and dropped by
     * initVars so each level measures again.
     */
    int[] swingLengths;
    /**
     * One row per level type. Column 0 is the last level id of a world while specials are locked,
     * column 1 once they are not (see levelIsEnd).
     */
    public static final int[][] LEVEL_ENDINGS = new int[][]{new int[]{11, 15}, new int[]{26, 30}, new int[]{41, 45}};
    /**
     * The stream that the static read helpers draw from. processLevelData points it at the current
     * level file before parsing.
     */
    private static DataInputStream resourceStream;

    /**
     * Stores the canvas in the static field, so every instance shares the last one passed in.
     */
    public cEntityManager(cCanvas canvas) {
        cEntityManager.canvas = canvas;
    }

    /**
     * Starts a session: it takes the current time, resets per-level state, enters the lead-in that
     * loads the level, and grants the starting lives.
     */
    public void create() {
        timeStamp = cCanvas.time;
        initVars();
        setState(STATE_LEADIN);
        lifeCount = START_LIVES;            
    }

    /**
     * Resets everything tied to one attempt at a level. processLevelData calls it again, so
     * retries and next levels start clean. It also captures score into baseScore before the level
     * is played.
     */
    private void initVars() {
        player = new Vector2d();
        playerDelta = new Vector2d();
        playerRealDelta = new Vector2d();
        collision = new Vector2d();
        playerOld = new Vector2d();
        slide = new Vector2d();
        bounce = new Vector2d();
        gravity = new Vector2d();
        kick = new Vector2d();
        fanForce = new Vector2d();
        ballAngleDelta = realVelocity = 0;
        flyTime = 0;
        freeFall = 0;
        totalDistance = 0;
        collisionTimeStamp = 0;
        collisionType = 0;
        closestIndex = -1;
        glideTime = 0;
        bannanaTotal = 0;
        levelBannaCount = 0;
        timeup = false;
        targetTime = 0;
        fallout = false;
        hitGoal = false;
        baseScore = score;
        swingLengths = null;
        // Recording buffers exist only in time attack; doInplay writes into them without a null
        // check.
        if (gameType == GAME_TYPE_TIME_ATTACK) {
            ghostRecordX = new short[GHOST_LIMIT];
            ghostRecordY = new short[GHOST_LIMIT];
        }
    }

    public void setRenderer(cGameRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Uses timeStamp, the time of the last update(), not the live clock, so all sub-steps of one
     * update see the same duration.
     */
    public int getStateDuration() {
        return timeStamp - stateTimeStamp;
    }

    public int getState() {
        return gameState;
    }
        
    /**
     * Advances the game by the real time since the last call and returns false once the session
     * has exited.
     */
    public boolean update() {
        duration = (cCanvas.time - timeStamp);
        // While paused or looking around, gameDuration stands still and the 4096 ms cap on a
        // single frame is not applied.
        if (getState() != STATE_PAN_GAME && getState() != STATE_PAUSED) {
            if (duration > 4096) {
                duration = 4096;
            }
            gameDuration += duration;
        }
        timeStamp = cCanvas.time;
        // Forcing at least 1 ms keeps the tick average and the per-step duration from being zero.
        if (duration == 0) {
            duration = 1;
        }
        // The new tick count is averaged with the previous one, then limited by clamp against
        // 1365, so one slow frame cannot produce a burst of steps.
        int ticks = (scaleAve + cFixedPoint.mul(duration, PHYSICS_SCALE)) / 2;
        scaleAve = ticks;
        ticks = clamp(scaleAve, 1365);
        if (ticks > 0) {
            int realDuration = duration;
            // Example: with ticks equal to 2.5 × PHYSICS_INCREMENT, loops is 3. The steps get
            // scale = one increment, one increment, then half an increment, and each sees duration
            // / 3.
            int loops = (ticks / PHYSICS_INCREMENT) + 1;
            duration /= loops;
            while (ticks > 0) {
                if (ticks > PHYSICS_INCREMENT) {
                    scale = PHYSICS_INCREMENT;
                } else {
                    scale = ticks;
                }
                if (getState() != STATE_PAN_GAME && getState() != STATE_PAUSED) {
                    scaleDuration += scale;
                }
                ticks -= PHYSICS_INCREMENT;
                // cFixedPoint.objCount is reset before every sub-step.
                cFixedPoint.objCount = 0;
                doCoreLogic();
            }
            // The full frame duration is restored so the renderer animates by real time rather
            // than by the last sub-step's share.
            duration = realDuration;
            renderer.update(duration);
        }
        // In this class only doGameExit sets STATE_EXIT, so false means the session has ended.
        return getState() != STATE_EXIT;
    }

    public void setLevelId(int id) {
        levelId = id;
    }

    public int getLevelId() {
        return levelId;
    }

    public static int getLevelType() {
        return levelType;
    }
    
    /**
     * Flies the camera from the start pad along its path nodes to the goal, then back to the
     * player, before play begins. speed and distances are in the fixed-point units of cam; the
     * pad's targetNodes entry walks forward one node each time the camera reaches a node.
     */
    private void doPan() {
        int padIdx, goalIdx, targetIdx;
        padIdx = goalIdx = targetIdx = -1;
        int speed=0;
        Vector2d tp = null;
        int panTime = 0;
        // The left soft key or fire cuts the pan short and send the camera back to the player.
        if (cCanvas.hasKey(crlCanvas.PAD_SOFT_LEFT) || cCanvas.hasKey(crlCanvas.PAD_FIRE)) {
            panBack = true;
            crlCanvas.resetKeys();
        } else {
            for (int i=0; i<objectType.length; i++) {
                if (objectType[i] == PLAYER_START) {
                    padIdx = i;
                } else if (objectType[i] == GOAL) {
                    goalIdx = i;
                }
            }
        }
        if (panBack) {
            tp = player.clone();
            speed = 1228800;
        } else {
            targetIdx = getTargetNode(padIdx);
            // With no further path node, the camera heads for the goal at the base speed, and
            // panTime marks this as the last leg.
            if (targetIdx == -1) {
                panTime = 1;
                targetIdx = goalIdx;
                speed = 81920;
            } else {
                // The node's speed byte becomes fixed-point, limited to 81920..245760, which is
                // node speeds 20..60 after the shift.
                int iSpeed = objectField[targetIdx][0] << 12;
                speed = clamp(81920, iSpeed, 245760);
            }
            if (cCanvas.hasKey(crlCanvas.PAD_UP) && !cCanvas.hasKey(crlCanvas.PAD_UP | crlCanvas.PAD_RIGHT) && !cCanvas.hasKey(crlCanvas.PAD_UP | crlCanvas.PAD_LEFT)) {
                // Holding up, without left or right as well, runs the pan six times faster.
                speed *= 6;
            }
            // The pan ends at once if there is no goal to head for, or if the node's speed is
            // zero.
            if (targetIdx == -1) {
                startPlay();
                return;
            }
            tp = objectLocations[targetIdx];
            if (speed == 0) {
                startPlay();
                return;
            }
        }
        // The pan moves the camera itself; updateCamera does no tracking in STATE_PAN.
        Vector2d dist = sub(tp, cam);
        // On the last leg, reaching the goal switches to the return trip to the player.
        if (inMag(dist, cFixedPoint.mul(speed, scale * 2)) && panTime != 0) {
            panBack = true;
        }
        // Within two steps' travel counts as arrival, so the camera cannot overshoot and oscillate
        // around the target.
        if (inMag(dist, cFixedPoint.mul(speed, scale * 2))) { //Within range
            // Arriving at a PATH_NODE moves the pad on to its next node.
            if (targetIdx != -1 && objectType[targetIdx] == PATH_NODE) {
                int i = targetNodes[padIdx];
                targetNodes[padIdx] = i + 1;
            }
            // On arriving back at the player, the timer starts; play begins TELEPORT_DURATION ms
            // of gameDuration later.
            if (panBack && teleportTimer == -1) {
                teleportTimer = gameDuration;
            }
            if (teleportTimer != -1 && gameDuration - teleportTimer > TELEPORT_DURATION) {
                teleportTimer = -1;
                startPlay();
                return;
            }
        } else {
            // When normalise reports lastMag as Integer.MAX_VALUE, the original distance is scaled
            // by 1/2, then 1/3 and so on, and normalised again until the magnitude is usable.
            Vector2d origDist = dist.clone();
            int shorten = 1;
            do {
                dist = normalise(dist);
                if (lastMag == Integer.MAX_VALUE) {
                    shorten++;
                    dist = scale(origDist, FIXED_1 / shorten);
                }
            } while (lastMag == Integer.MAX_VALUE);
            // Each sub-step moves the camera speed × scale along the unit direction.
            Vector2d prog = scale(dist, cFixedPoint.mul(speed, scale));
            prog = add(cam, prog);
            prog.copyTo(cam);
        }
        // Objects keep following their paths during the pan, so the level is already in motion
        // when play starts.
        for (int i=0; i<objectType.length; i++) {
            moveObjectAlongPath(i);
        }
    }

    /**
     * Switches to play and shows the entry effect and the go message. panBack is cleared so the
     * next pan starts from the pad.
     */
    private void startPlay() {
        panBack = false;
        setState(STATE_INPLAY);
        renderer.triggerEntry();
        renderer.triggerMessage(cUItext.TXT_GO);
    }

    private boolean allowHiscore() {
        return gameType == GAME_TYPE_CHALLENGE;
    }
    /**
     * One physics sub-step of the state machine. State-specific work comes first; then the pause
     * key, the camera and the exported positions are handled, unless a case returned early.
     */
    private void doCoreLogic() {
        switch (getState()) {
            // STATE_LEADIN loads the level, then after LEADIN_TIME either honours a pause that was
            // asked for or starts the pan.
            case STATE_LEADIN:
                if (!loadedLevel) {
                    processLevelData(levelId);
                } else if (getStateDuration() > LEADIN_TIME) {
                    if (pauseNeeded) {
                        pause();
                        pauseNeeded = false;
                    } else {
                        setState(STATE_PAN);
                        renderer.triggerMessage(cUItext.TXT_READY);
                    }
                }
                // totalTime stays at 0 throughout the lead-in, so time attack timing starts fresh
                // in play.
                totalTime = 0;
                break;
            case STATE_PAN:
                doPan();
                break;
            case STATE_INPLAY:
                doInplay();
                break;
            // After a failure, physics runs on with flight turned off, so the ball visibly falls
            // or rolls, and doFailLogic decides what follows after FAIL_TIME.
            case STATE_END_FAIL:
                flying = false;
                updateObjectData();
                updatePlayerPhysics();
                updateVelocites();
                if (getStateDuration() > FAIL_TIME) {
                    doFailLogic();
                }
                break;
            case STATE_END_GOAL:
                // Stats are recorded once, when the 2000 ms goal pause ends, before the player
                // flies up.
                if (getStateDuration() > GOAL_TIME) {
                    updateGlobalStats();
                    setState(STATE_FLYUP);
                }
                break;
            case STATE_END_LEADOUT:
                if (getStateDuration() > LEADOUT_TIME) {
                    doGameExit(false, -16);
                }
                break;
            // The player keeps rising by 409600 × scale per step under the summary while
            // doLevelEnd waits for its time or input.
            case STATE_GOAL_SUMMARY:
                player.y -= cFixedPoint.mul(409600, scale);
                renderer.triggerEndStars();
                // Each fresh press of fire pulls the timestamp back 3000 ms and so shortens the
                // summary; mPadDB is cleared so one press counts once. Time attack does not allow
                // this.
                if (cCanvas.hasKey(crlCanvas.PAD_FIRE) && crlCanvas.mPadDB == 1 && gameType != GAME_TYPE_TIME_ATTACK) {
                    stateTimeStamp -= 3000;
                    crlCanvas.mPadDB = 0;
                }
                doLevelEnd();
                break;
            // Waiting for a positive duration delays the reload by at least one update before the
            // lead-in loads the level again.
            case STATE_RESTART_LEADIN:
                platformControlled = false;
                angleAcc = 0;
                if (getStateDuration() > 0) { // time to wait before restart to allow for cleanup
                    cBaseRenderer.resetFade();
                    setState(STATE_LEADIN);
                }
                break;
            case STATE_PAUSED:
                updatePauseControls();
                break;
            // Look-around mode: the arrow keys move the camera by 409600 × scale per step, and the
            // left soft key resumes play.
            case STATE_PAN_GAME:
                if (cCanvas.hasKey(crlCanvas.PAD_SOFT_LEFT)) {
                    setState(STATE_INPLAY);
                    // Resume keeps the time already spent in STATE_INPLAY, so the intro second is not
                    // played again.
                    stateTimeStamp = timeStamp - oldTime;
                    crlCanvas.resetKeys();
                    return;
                }
                int amount = cFixedPoint.mul(409600, scale);
                if (cCanvas.hasKey(crlCanvas.PAD_UP)) {
                    cam.y -= amount;
                } else if (cCanvas.hasKey(crlCanvas.PAD_DOWN)) {
                    cam.y += amount;
                } else if (cCanvas.hasKey(crlCanvas.PAD_LEFT)) {
                    cam.x -= amount;
                } else if (cCanvas.hasKey(crlCanvas.PAD_RIGHT)) {
                    cam.x += amount;
                }
                // With the cheat on, the player is carried along with the camera.
                if (canvas.cheat) {
                    cam.copyTo(player);
                }
                break;
            // Shown after a full set of levels of one type is completed; confirming moves on to
            // the statistics screen.
            case STATE_UNLOCKED:
                if (updateMenuControls()) {
                    setState(STATE_STATISTICS);
                    newRandomUnlocked = false;
                }
                break;
            case STATE_STATISTICS:
                updateStatControls();
                break;
            // The ball rises by 409600 × scale per step until it leaves the top of the level (y
            // below 0). Then the bonus and time attack records are taken and the summary begins.
            case STATE_FLYUP:
                processPlayerCollision();
                player.y -= cFixedPoint.mul(409600, scale);
                renderer.triggerEndStars();
                if (player.y < 0) {
                    calculateBonus();
                    updateTimeAttackFields();
                    setState(STATE_GOAL_SUMMARY);
                }
                break;
            // Arcade and practice go here after the last life. Yes restarts the level with full
            // lives and zero score; no fades fully and ends the game.
            case STATE_CONTINUE://no more options
                if (updateMenuControls()) {
                    switch (menuText[menuSelect]) {
                        case cUItext.TXT_YES://playagain
                            lifeCount = START_LIVES;
                            score = 0;
                            loadedLevel = false;
                            bannaCount = 0;
                            setState(STATE_LEADIN);
                            break;
                        case cUItext.TXT_NO:
                            cBaseRenderer.fade = 255;
                            setState(STATE_GAMEOVER);
                            break;
                    }

                }
                break;
            case STATE_GAMEOVER:
                // The exit menu id is looked up by game type and exit mode.
                int menuId = cGameRenderer.GAME_MENU_EXIT[gameType][gameExitMode];
                // Time attack skips the game-over menu: stage select when exiting with mode 0,
                // otherwise a full exit.
                if (gameType == GAME_TYPE_TIME_ATTACK) {
                    if (gameExitMode == 0) {
                        gotoStageSelect();
                    } else {
                        doGameExit(allowHiscore(), menuId);
                    }
                    return;
                }
                if (updateMenuControls()) {
                    if (crlCanvas._mDemo && menuSelect == 1) {
                        canvas.gameMidlet.exitToURL(crlCanvas._mDemoURL);
                    } else if (gameExitMode != 0 || gameType == GAME_TYPE_CHALLENGE || gameType == GAME_TYPE_RANDOM) {
                        doGameExit(allowHiscore(), menuId);
                    } else {
                        gotoStageSelect();
                    }
                }
                break;


        }
        // The right soft key pauses from any state but pause, restart and loading.
        if (cCanvas.hasKey(crlCanvas.PAD_SOFT_RIGHT) && getState() != STATE_PAUSED && getState() != STATE_RESTART_LEADIN && getState() != STATE_LEADIN) {
            pause(); //go into paused state
        }
        // Both run after every sub-step except when a case above returned early.
        updateCamera();
        updateExternalVars();

    }

    /**
     * Acts on the statistics screen's choice. Yes ends the game through STATE_GAMEOVER after
     * saving the current player's score; OK, next and retry go through doNextLevel; main menu and
     * select level only change statsMode for the next menu.
     */
    private void updateStatControls() {
        if (updateMenuControls()) {
            switch (menuText[menuSelect]) {
                case cUItext.TXT_YES:
                    gameExitMode = 0;
                    statsMode = 0;
                    menuSelect = 0;
                    if (multiplayTracking != null && currentPlayer < multiplayTracking.length) {
                        multiplayTracking[currentPlayer][MULTIPLAY_SCORE] = score;
                    }
                    setState(STATE_GAMEOVER);
                    break;
                case cUItext.TXT_NO:
                    statsMode = 0;
                    break;
                case cUItext.TXT_OK:
                case cUItext.TXT_NEXT:
                    doNextLevel();
                    break;
                case cUItext.TXT_MAIN_MENU:
                    statsMode = 16;
                    menuSelect = 0;
                    break;
                case cUItext.TXT_SELECT_LEVEL:
                    statsMode = 62;
                    menuSelect = 0;
                    break;
                case cUItext.TXT_NEXT_STAGE:
                    doNextArcadeLevel();
                    break;
                case cUItext.TXT_RETRY:
                    doNextLevel();
                    break;
            }
        }
        // mPadDB is cleared on every call, so a key held down does not trigger the menu again on
        // the next step.
        crlCanvas.mPadDB = 0;
    }

    /**
     * Decides where the goal summary leads once SUMMARY_TIME has passed: unlock screen, game over,
     * a multi-player check, a full exit or the statistics screen. Time attack instead waits for a
     * menu confirmation.
     */
    private void doLevelEnd() {
        if ((gameType != GAME_TYPE_TIME_ATTACK) && getStateDuration() > SUMMARY_TIME) {
            // Comparing the type's completed count before and after scoreLevel shows whether this
            // level was completed for the first time.
            int bunch = canvas.completedCount(levelType);
            if ((gameType == GAME_TYPE_ARCADE || gameType == GAME_TYPE_PRACTICE) && hitGoal) {
                canvas.scoreLevel(score - baseScore, levelId);
            }
            int bunch2 = canvas.completedCount(levelType);
            // STATE_UNLOCKED opens only on the step that brings this type's completed count to 8.
            if (bunch < bunch2 && bunch2 == cCanvas.COMPLETE_LEVELS) {
                setState(STATE_UNLOCKED);
            } else if (levelIsEnd(levelId + 1, levelId) || allowHiscore() && bunch < bunch2) { //completed level and require option to game over/contiues
                if (crlCanvas._mDemo) {//completed/full demo
                    setState(STATE_GAMEOVER);
                } else {
                    // For each player, checks whether they have reached the last level of the run;
                    // those who have get their lives set to 0. Only if nobody has reached it does
                    // the session continue to statistics.
                    if (gameType == GAME_TYPE_CHALLENGE || gameType == GAME_TYPE_RANDOM) { //multiplay
                        boolean noMulti = true;
                        for (int id=0; id<multiplayTracking.length; id++) {
                            boolean hasMulti = false;
                            if (gameType == GAME_TYPE_RANDOM) {
                                // In random play, a player is at the end when the next list index
                                // is at or past the last entry.
                                hasMulti = (levelListIdx(multiplayTracking[id][MULTIPLAY_LEVEL]) +1) >= levelList.length-1;
                            } else {
                                hasMulti = levelIsEnd(multiplayTracking[id][MULTIPLAY_LEVEL] + 1, multiplayTracking[id][MULTIPLAY_LEVEL]);
                            }
                            noMulti &= !hasMulti;
                            if (hasMulti) {
                                multiplayTracking[id][MULTIPLAY_LIVES] = 0;
                            }
                        }
                        if (noMulti) {
                            setState(STATE_STATISTICS);
                        } else {
                            setState(STATE_GAMEOVER);
                        }
                    } else {
                        // The menu passed to doGameExit depends on the mode: -33 for arcade and
                        // practice, -16 otherwise.
                        int mode = -16;
                        if (gameType == GAME_TYPE_ARCADE || gameType == GAME_TYPE_PRACTICE) {
                            mode = -33;
                        }
                        doGameExit(allowHiscore(), mode);
                    }
                }
            } else {
                setState(STATE_STATISTICS);
            }
        } else if (gameType == GAME_TYPE_TIME_ATTACK) {
            if (updateMenuControls()) {
                setState(STATE_STATISTICS);
            }
        }
    }

    /**
     * Truncates totalTime to whole 10 ms, so 12345 becomes 12340. In time attack it then keeps the
     * player's best time, where 0 means none yet, and the level record, saving when the record
     * improves.
     */
    private void updateTimeAttackFields() {
        totalTime = (totalTime / 10) * 10;
        if (gameType == GAME_TYPE_TIME_ATTACK) {
            if (multiplayTracking[currentPlayer][MULTIPLAY_TIME] == 0 || multiplayTracking[currentPlayer][MULTIPLAY_TIME] > totalTime) {
                multiplayTracking[currentPlayer][MULTIPLAY_TIME] = totalTime;
            }
            if (totalTime < canvas.timeAttack[levelId] || canvas.timeAttack[levelId] == 0) {
                canvas.timeAttack[levelId] = totalTime;
                canvas.saveRmsData();
            }
        }
    }

    /**
     * Ends the session and opens the menu canvas.menuMode shows next. With hiscores allowed, the
     * best tracked score decides between the normal menu and menu -26, and cMenu.nameEntryPlayer
     * names its owner.
     */
    private void doGameExit(boolean allowHiscore, int mode) {
        // STATE_EXIT makes update() return false.
        setState(STATE_EXIT);
        // Special levels with hiscores allowed switch to the bonus level type, so the hiscore
        // check uses the bonus table.
        if (canvas.isSpecial(levelId) && (allowHiscore)) {
            levelType = LEVEL_TYPE_BONUS;
        }
        if (allowHiscore) {
            //add score to hiscore
            int finalScore = 0;
            int player = 0;
            for (int i = 0; i < multiplayTracking.length; i++) {
                int cScore = multiplayTracking[i][MULTIPLAY_SCORE];
                if (finalScore < cScore) {
                    finalScore = cScore;
                    player = i;
                }
            }
            cMenu.nameEntryPlayer = player;
            if (!canvas.isHiScore(levelType, finalScore) && (!canvas.cheat)) {
                canvas.menuMode(mode);
            } else {
                canvas.menuMode(-26);
                score = finalScore;
            }
        } else {
            canvas.menuMode(mode);
        }
        // A bonus level takes its background from the level before it, since bonus is not a world
        // of its own.
        int type = levelType;
        if (type == LEVEL_TYPE_BONUS) {
            type = levelData[levelId - 1][LEVEL_TYPE];
            cBaseRenderer.loadParralax(renderer.getWidth(), renderer.getHeight(), type, false);
        }
        // Mode -1 (time attack stage select) puts the stage cursor on this level's offset within
        // its type: level 17 with a type start of 15 selects option 2.
        if (mode == -1) {
            cUI._mUIoption = levelId - canvas.getTypeStart(type);
        }
    }

    /**
     * Adds this attempt to the saved global statistics; called once on reaching the goal and once
     * on failure.
     */
    private void updateGlobalStats() {
        int dur = 0;
        // Counts objects whose collision timer is set, so each object counts once however often it
        // was touched.
        for (int i = 0; i < collisionTimer.length; i++) {
            if (collisionTimer[i] != 0) {
                dur++;
            }
        }
        // STATS_PLAYTIME adds the level time used in ms; STATS_OBJECTS_HIT adds the number of
        // objects touched.
        int tLevelTime = levelData[levelId][LEVEL_TIME_LIMIT] * 1000;
        canvas.incrementStat(cCanvas.STATS_PLAYTIME, tLevelTime - timeLeft);
        canvas.incrementStat(cCanvas.STATS_GLIDE_TIME, flyTime);
        canvas.incrementStat(cCanvas.STATS_TARGETSCORE, goalAccuracy);
        canvas.incrementStat(cCanvas.STATS_BANANAS_COLLECTED, bannanaTotal);
        canvas.incrementStat(cCanvas.STATS_LEVELS_ATTEMPTED, 1);
        canvas.incrementStat(cCanvas.STATS_OBJECTS_HIT, dur);
        // Distance is scaled down by 10000 before storing.
        canvas.incrementStat(cCanvas.STATS_DISTANCE, totalDistance / 10000);
        canvas.incrementStat(cCanvas.STATS_FREEFALL_TIME, freeFall);
        // The average speed is play time / distance / 10; it waits until some distance has been rolled.
        if (canvas.statsTable[cCanvas.STATS_DISTANCE] > 0) {
            canvas.statsTable[cCanvas.STATS_AVE_SPEED] = canvas.statsTable[cCanvas.STATS_PLAYTIME] / canvas.statsTable[cCanvas.STATS_DISTANCE] / 10;
        }
    }

    /**
     * Scores a completed arcade or practice level, saves, then exits to stage select. Other game
     * types only save here.
     */
    private void gotoStageSelect() {
        if ((gameType == GAME_TYPE_ARCADE || gameType == GAME_TYPE_PRACTICE) && hitGoal) {
            canvas.scoreLevel(score - baseScore, levelId);
        }
        canvas.saveRmsData();
        if (gameType == GAME_TYPE_ARCADE || gameType == GAME_TYPE_PRACTICE) {
            doGameExit(false, -33);
        } else if (gameType == GAME_TYPE_TIME_ATTACK) {
            doGameExit(false, -1);
        }
    }

    /**
     * One in-play sub-step: the level clock, win and loss checks, the intro second, ghost
     * recording, then statistics, objects, velocities, controls and player physics, in that order.
     */
    private void doInplay() {
        // The clock stops once the goal is hit, so the time left at the goal feeds the bonus.
        if (!hitGoal) {
            timeLeft -= duration;
        }
        // Time attack has no time limit; only the other modes can run out of time.
        if (gameType != GAME_TYPE_TIME_ATTACK) {
            if (timeLeft <= 0) {
                timeup = true;
                timeLeft = 0;
                setState(STATE_END_FAIL);
                canvas.playJingle(cCanvas.JINGLE_INGAME_FAIL);
                renderer.triggerMessage(cUItext.TXT_TIMEUP);
            } else if (timeLeft < HURRY_UP_TIME) {
                renderer.triggerMessage(cUItext.TXT_HURRY_UP);
            }
        }
        // A bonus level is won once collected bananas reach the level's count, where a bunch
        // counts ten.
        if (levelType == LEVEL_TYPE_BONUS && bannanaTotal >= levelBannaCount) {
            hitGoal = true;
            setState(STATE_FLYUP);
            canvas.playJingle(cCanvas.JINGLE_INGAME_SUCCEED);
            calculateBonus();
            updateTimeAttackFields();
            renderer.triggerMessage(cUItext.TXT_PERFECT);
        }
        // During the first INPLAY_INTRO_TIME ms, gravity is a small negative value and the time
        // taken off above is added back, so neither the level clock nor totalTime runs.
        if (getStateDuration() > INPLAY_INTRO_TIME) {
            gravity.y = charData[CH_GRAVITY];
            if (!hitGoal) {
                totalTime += duration;
            }
        } else {
            gravity.y = -8192;
            timeLeft += duration;
        }
        if (gameType == GAME_TYPE_TIME_ATTACK) {
            // The sample index follows totalTime: at 1000 ms the position goes into slot 4.
            // Positions are stored as shorts after conversion to whole units, and samples from
            // slot 400 onward are dropped.
            int idx = totalTime / GHOST_RATE;
            int bx = cFixedPoint.toInt(player.x);
            int by = cFixedPoint.toInt(player.y);
            if (idx < GHOST_LIMIT) {
                ghostRecordX[idx] = (short) bx;
                ghostRecordY[idx] = (short) by;
            }
        }
        calcStats();
        updateObjectData();
        updateVelocites();
        updateControls();
        updatePlayerPhysics();
    }

    /**
     * Splits time between gliding and free fall (collisionType 0), and adds speed × time to the
     * distance for every step.
     */
    private void calcStats() {
        if (flying) {
            flyTime += duration;
        } else if (collisionType == 0) {
            freeFall += duration;
        }
        totalDistance += getRealSpeed() * duration;
    }

    /**
     * Decides what follows a failed attempt once FAIL_TIME has passed; the statistics are recorded
     * first in every mode.
     */
    private void doFailLogic() {
        updateGlobalStats();
        switch (gameType) {
            case GAME_TYPE_ARCADE:
            case GAME_TYPE_PRACTICE:
                // In arcade and practice, running out of time on a bonus level is not a loss: play
                // moves on to the statistics screen, or exits if this was the last level of the
                // world.
                if (levelType == LEVEL_TYPE_BONUS) { //bonus level finished
                    if (levelIsEnd(levelId + 1, levelId)) {
                        doGameExit(allowHiscore(), -16);
                    } else {
                        setState(STATE_STATISTICS);
                    }
                } else { //failure from a normal level
                    // With START_LIVES at 3, a player can fail three times and restart; the fourth
                    // failure, at 0 lives, opens the continue screen.
                    if (lifeCount > 0) { //transition back to level
                        lifeCount--;
                        loadedLevel = false;
                        cBaseRenderer.resetFade();
                        setState(STATE_RESTART_LEADIN);
                    } else { //game over screen
                        setState(STATE_CONTINUE);
                    }
                }
                break;
            case GAME_TYPE_CHALLENGE:
                // In challenge, a failed normal level costs a life and is played again on that
                // player's next turn; a failed bonus level moves the player on to the next level
                // id.
                if (levelType != LEVEL_TYPE_BONUS) { //normal level
                    lifeCount--;
                    multiplayTracking[currentPlayer][MULTIPLAY_LEVEL] = levelId;
                } else {
                    multiplayTracking[currentPlayer][MULTIPLAY_LEVEL] = levelId + 1;
                }
                doNextMonkey();
                // doNextMonkey leaves currentPlayer at -1 when no player has lives left.
                if (currentPlayer == -1) {
                    setState(STATE_GAMEOVER);
                }
                break;
            case GAME_TYPE_TIME_ATTACK:
            case GAME_TYPE_RANDOM:
                if (levelType != LEVEL_TYPE_BONUS) { //normal level
                    lifeCount--;
                }
                // In random play, a bonus level is not repeated: the player moves on to the level
                // after it in the list.
                if (gameType == GAME_TYPE_RANDOM && levelType == LEVEL_TYPE_BONUS) {
                    int idx = levelListIdx(levelId);
                    multiplayTracking[currentPlayer][MULTIPLAY_LEVEL] = levelList[idx + 1];
                }
                doNextMonkey();
                if (currentPlayer == -1) {
                    setState(STATE_GAMEOVER);
                } else {
                    cBaseRenderer.resetFade();
                    setState(STATE_RESTART_LEADIN);
                }
                break;
                
        }
    }

    /**
     * Picks whose turn is next in round-robin order, skipping slots with negative lives. With
     * three players and current player 1, it tries 2, then 0, then 1 again, and returns -1 when
     * all are out. Lives go negative because challenge and random decrement them even at 0.
     */
    private int getNextPlayer() {
        for (int i=currentPlayer+1; i<multiplayTracking.length; i++) {
            if (multiplayTracking[i][MULTIPLAY_LIVES] >= 0) {
                return i;
            }
        }
        for (int i=0; i<currentPlayer; i++) {
            if (multiplayTracking[i][MULTIPLAY_LIVES] >= 0) {
                return i;
            }
        }
        if (multiplayTracking[currentPlayer][MULTIPLAY_LIVES] >= 0) {
            return currentPlayer;
        }
        return -1;
    }

    /**
     * Moves on after the statistics screen; each mode chooses what is played next.
     */
    private void doNextLevel() {
        switch (gameType) {
            case GAME_TYPE_ARCADE:
                doNextArcadeLevel();
                break;
            case GAME_TYPE_PRACTICE:
                // Practice replays the same level from the score it started with and with full
                // lives.
                score = baseScore;
                lifeCount = START_LIVES;
                bannaCount = 0;
                loadedLevel = false;
                cBaseRenderer.resetFade();
                setState(STATE_RESTART_LEADIN);
                break;
            case GAME_TYPE_CHALLENGE: {
                int i = levelId + 1;
                // With a level list, the next level follows the current one in the list. If the
                // current id is not in the list, the search falls back to index 0 and level
                // list[1] is used.
                if (levelList != null) {
                    int idx = 0;
                    for (int j=0; j<levelList.length; j++) {
                        if (levelList[j] == levelId) {
                            idx=j;
                            break;
                        }
                    }
                    i = levelList[idx+1];
                }
                multiplayTracking[currentPlayer][MULTIPLAY_LEVEL] = i;
                doNextMonkey();
                break;
                }
            case GAME_TYPE_TIME_ATTACK:
                // In time attack, the same level is played by the next player. A faster run
                // replaces the ghost, and ghostIdx records how many samples it holds.
                if (totalTime < bestSessionTime) {
                    bestSessionTime = totalTime;
                    ghostX = ghostRecordX;
                    ghostY = ghostRecordY;
                    ghostIdx = totalTime / GHOST_RATE;
                    ghostPlayer = currentPlayer;
                }
                doNextMonkey();
                break;
            case GAME_TYPE_RANDOM: {
                int idx = levelListIdx(levelId);
                int i = levelList[idx+1];
                multiplayTracking[currentPlayer][MULTIPLAY_LEVEL] = i;
                doNextMonkey();
                }
                break;
        }
    }

    /**
     * Returns true when levelId, the level that would follow prevId, lies past the current world.
     * That is the case past the end of levelData, past level 2 in the demo, on a change of type,
     * or at the world's LEVEL_ENDINGS entry. Bonus levels take the type of the level before them.
     * Example: with specials locked, a type 0 run ends at level 11; once unlocked it continues to
     * 15.
     */
    private boolean levelIsEnd(int levelId, int prevId) {
        // In random play, the end comes when prevId is the last entry of the list; an id missing
        // from the list counts as the last.
        if (gameType == GAME_TYPE_RANDOM) {
            return (levelListIdx(prevId) + 1) >= levelList.length;
        }
        if (crlCanvas._mDemo && levelId >= 3 || levelId >= levelData.length) { //complete
            return true;
        }
        int type = levelData[levelId][LEVEL_TYPE];
        int prevType = levelData[prevId][LEVEL_TYPE];
        if (type == LEVEL_TYPE_BONUS) {
            type = levelData[levelId-1][LEVEL_TYPE];//change comparison type
        }
        if (prevType == LEVEL_TYPE_BONUS) {
            prevType = levelData[prevId-1][LEVEL_TYPE];
        }
        if (type != prevType) { //changed world
            return true;
        }
        int idx = canvas.specialLocked() ? 0 : 1;
        return levelId >= LEVEL_ENDINGS[type][idx]; //exceeded or met required level ending
    }

    /**
     * Returns the position of val in levelList, or the last index when val is absent. For the list
     * {4, 9, 2}, 9 gives 1 and 7 gives 2.
     */
    private int levelListIdx(int val) {
        int ret = levelList.length - 1;
        for (int j=0; j<levelList.length; j++) {
            if (levelList[j] == val) {
                ret = j;
                break;
            }
        }
        return ret;
    }

    /**
     * Advances arcade play: it scores the finished level, detects a completed set or a newly
     * unlocked random mode, picks the next level, including the bonus detour, and starts loading
     * it.
     */
    private void doNextArcadeLevel() {
        loadedLevel = false;
        // The completed count and the random lock are read before and after scoring, so only this
        // level's completion can trigger the unlock screen or newRandomUnlocked.
        int before = canvas.completedCount(levelType);
        boolean wasLocked = canvas.randomLocked();
        if (hitGoal) {
            canvas.scoreLevel(score - baseScore, levelId);
        }
        int after = canvas.completedCount(levelType);
        newRandomUnlocked = !canvas.randomLocked() && wasLocked;
        if (before < after && after == cCanvas.COMPLETE_LEVELS) {//completed every level of this type
            setState(STATE_UNLOCKED);
            canvas.saveRmsData();
            return;
        }
        canvas.saveRmsData();
        // A pending bonus detour returns to the level it interrupted instead of simply taking the
        // next id.
        if (postBonusLevel != -1) {
            levelId = postBonusLevel;
            postBonusLevel = -1;
        } else {
            levelId++;
        }
        if (levelIsEnd(levelId, levelId - 1)) { //complete
            canvas.saveRmsData();
            doGameExit(allowHiscore(), -23);
        } else {
            // Ordinary bonus levels are skipped unless this is the fifth completion. On the fifth
            // completion of a normal level that is not a world's last, play detours to the level
            // five after the type's start and remembers where to resume. Example: reaching level 7
            // as the fifth completion sets postBonusLevel to 7, and the detour level then leads
            // back to 7.
            levelsComplete++;
            if (isBonus(levelId) && !canvas.isSpecial(levelId)) {
                if (levelsComplete != 5) {
                    levelId++;
                }
            } else if (levelsComplete == 5 && !levelIsEnd(levelId + 1, levelId)) {
                postBonusLevel = levelId;
                levelId = canvas.getTypeStart(getLevelType()) + 5;
            }
            // The next level's pack is requested and update() is run once so its data is ready
            // before the lead-in parses it.
            crlCanvas.gResourceManager.loadPack(new long[] { cSponge.PACK_LEVEL_FILES[levelId] });
            try {
                crlCanvas.gResourceManager.update();
            } catch (Throwable exc) {
                // a failed load leaves the level unloaded
            }
            cBaseRenderer.resetFade();
            setState(STATE_RESTART_LEADIN);
        }
    }
    
    /**
     * Ends the current player's turn. It stores their lives, score and bananas, picks the next
     * player, loads that player's level and character art when they differ from the current ones,
     * restores the player's values and restarts the lead-in. With no player left, only the store
     * happens.
     */
    private void doNextMonkey() {
        // store old data
        multiplayTracking[currentPlayer][MULTIPLAY_LIVES] = lifeCount;
        multiplayTracking[currentPlayer][MULTIPLAY_SCORE] = score;
        multiplayTracking[currentPlayer][MULTIPLAY_BANNANS] = bannaCount;
        
        //start new monkey
        currentPlayer = getNextPlayer();
        if (currentPlayer != -1) {
            try {
                if (levelId != multiplayTracking[currentPlayer][MULTIPLAY_LEVEL]) { //new level
                    levelId = multiplayTracking[currentPlayer][MULTIPLAY_LEVEL];
                    crlCanvas.gResourceManager.loadPack(new long[] { cSponge.PACK_LEVEL_FILES[levelId] });
                    crlCanvas.gResourceManager.update();
                }
                if (character != multiplayTracking[currentPlayer][MULTIPLAY_CHARACTER]) {//new character
                    character = multiplayTracking[currentPlayer][MULTIPLAY_CHARACTER];
                    long charId = cSponge.PACK_CHARACTERS[character];
                    // The ball art is chosen by player slot, not by character, so each slot keeps
                    // its own ball.
                    long ballId = cSponge.PACK_BALLS[currentPlayer];
                    crlCanvas.gResourceManager.loadPack(new long[] { charId, ballId });
                    crlCanvas.gResourceManager.update();
                    crlCanvas.gResourceManager.update();
                    renderer.monkeyImage = crlCanvas.gResourceManager.getIMPByID(charId);
                    renderer.ballImage = crlCanvas.gResourceManager.getIMPByID(ballId);
                }
                // The background is reloaded for the level's type on every turn change.
                cBaseRenderer.loadParralax(renderer.getWidth(), renderer.getHeight(), levelData[levelId][LEVEL_TYPE], false);
            } catch (Throwable exc) {
                // resource loading failures are ignored
            }
            //restore monkey
            score = multiplayTracking[currentPlayer][MULTIPLAY_SCORE];
            lifeCount = multiplayTracking[currentPlayer][MULTIPLAY_LIVES];
            bannaCount = multiplayTracking[currentPlayer][MULTIPLAY_BANNANS];
            loadedLevel = false;
            cBaseRenderer.resetFade();
            setState(STATE_RESTART_LEADIN);
        }
    }
    
    /**
     * Creates one tracking row per chosen character. Every player starts with START_LIVES, no
     * score, no time and the current levelId, so setLevelId must come first.
     */
    public void setChallengeChars(int[] ids) {
        multiplayTracking = new int[ids.length][6];
        score = 0;
        for (int i=0; i<multiplayTracking.length; i++) {
            multiplayTracking[i][MULTIPLAY_CHARACTER] = ids[i];
            multiplayTracking[i][MULTIPLAY_SCORE] = 0;
            multiplayTracking[i][MULTIPLAY_LIVES] = START_LIVES;
            multiplayTracking[i][MULTIPLAY_LEVEL] = levelId;
            multiplayTracking[i][MULTIPLAY_BANNANS] = 0;
            multiplayTracking[i][MULTIPLAY_TIME] = 0;
        }
    }

    public void setLevelList(int[] levels) {
        levelList = levels;
    }

    /**
     * The read helpers all consume resourceStream in file order, so each level object's fields
     * must be read in exactly the order written.
     */
    private static final short readShort() throws Throwable {
        return resourceStream.readShort();
    }
    
    private static final byte readByte() throws Throwable {
        return resourceStream.readByte();
    }

    /**
     * Reads three bytes big-endian: 0x01, 0x02, 0x03 give 0x010203. Callers split this into a
     * 12-bit x (0x010) and a 12-bit y (0x203).
     */
    private static final int read24Bits() throws Throwable {
        return ((((((readByte() & 255) << 8) + (readByte() & 255)) << 8) + (readByte() & 255)));
    }
        
    private static final boolean readBoolean() throws Throwable {
        return resourceStream.readBoolean();
    }

    private static final int readInt() throws Throwable {
        return resourceStream.readInt();
    }
    
    /**
     * Loads level idx from its pack. It reads the shared character constants and level settings
     * once, sets the clock and glide limits, parses every object into the parallel arrays, builds
     * the line segments, refreshes the renderer and starts the level music.
     */
    private void processLevelData(int idx) {
        try {
            initVars();
            // The constants file is stored column-major: for each field, one long per character,
            // each shifted down by 12 before use. Only the first character's row is kept as
            // charData.
            if (charData == null) { //load character data
                byte[] rawData = crlCanvas.gResourceManager.getBinBySpongeID(cSponge.CONSTANTS_BIN);
                ByteArrayInputStream bis = new ByteArrayInputStream(rawData);
                DataInputStream dis = new DataInputStream(bis);
                int[][] loadedData = new int[CH_CHARACTER_COUNT][CH_FIELDS];
                for (int col = 0; col < CH_FIELDS; col++) {
                    for (int row = 0; row < CH_CHARACTER_COUNT; row++) {
                        loadedData[row][col] = (int) (dis.readLong()>>12);
                    }
                }
                charData = loadedData[0];
                dis.close();
                bis.close();
            }
            if (levelData == null) {
                loadLevelSettings();
            }
            int timer = levelData[idx][LEVEL_TIME_LIMIT];
            timeLeft = timer * 1000;
            levelType = levelData[idx][LEVEL_TYPE];
            // Glide values become milliseconds and whole chunks. For example, a 2000 ms chunk time
            // with a 100 ms burn rate gives 20 units per chunk, and 3 chunks give a limit of 60.
            glideBurnRate = cFixedPoint.toInt(charData[CH_GLIDE_BURN_RATE] * 1000);
            glideChunkTime = cFixedPoint.toInt(charData[CH_GLIDE_CHUNK_TIME] * 1000);
            glideMaxChunks = cFixedPoint.toInt(charData[CH_GLIDE_CHUNKS]);
            glideChunkUnits = glideChunkTime / glideBurnRate;
            glideTimeLimit = glideChunkUnits * glideMaxChunks;
            platformRampUp = charData[CH_PLATFORM_RAMP_UP];
            platformRampDown = charData[CH_PLATFORM_RAMP_DOWN];
            gravity.x = 0;
            gravity.y = 0;
            //load level data
            int dataCount = 0;
            byte[] rawData = crlCanvas.gResourceManager.getBinBySpongeID(cSponge.PACK_LEVEL_FILES[idx]);
            ByteArrayInputStream bis = new ByteArrayInputStream(rawData);
            DataInputStream dis = new DataInputStream(bis);
            //read in objects
            resourceStream = dis;
            // The file starts with an unsigned object count, up to 255, then run-length (type,
            // count) byte pairs. With 5 objects, the pairs (A, 2) and (B, 3) give types A, A, B,
            // B, B. The per-object payloads follow in that same order.
            int n  = readByte()  & 0xff;
            objectType = new int[n];
            objectLocations = new Vector2d[n];
            objectActive = new boolean[n];
            objectField = new int[n][5];
            collisionTimer = new int[n];
            platformAngles = new int[n];
            pathIndices = new int[n];
            int[] vals = new int[n];
            byte objId = 0;
            int count = 0;
            
            for (int i=0; i<n; i++) {
                if (count == 0 && i < n) {
                    objId = readByte();
                    count = readByte();
                }
                objectType[i] = objId;
                count--;
            }
            //now read in data
            for (int i=0; i< n; i++) {
                int px = 0;//x position of object in blocks
                int py = 0;//y position of object in blocks
                // Only path nodes and walls set a path link; every other object keeps -1. vals
                // holds each object's own index so that calculatePaths can resolve the links.
                pathIndices[i] = -1;
                objectActive[i] = true;
                vals[i] = i;
                switch(objectType[i]) {
                    case PLAYER_START:
                        flying = false;
                        playerX = readShort();
                        playerY = readShort();
                        player = new Vector2d();

                        // Block coordinates become fixed-point by shifting left 12, as for every
                        // object position below.
                        player.x = playerX << 12;
                        player.y = playerY << 12;
                        cam = player.clone();
                        break;
                    case BASIC_PLATFORM: {
                        // Platform fields: 0 is the base angle in degrees, 1 the mode byte, 2 the
                        // group flags (the high byte is the switch group), 3 the tilt range (90
                        // degrees by default) and 4 the path length. The path length is present in
                        // the file only when there is more than one path point.
                        int baseAngle = readShort();
                        int mode = readByte() & 0xff;
                        byte pathPoints = readByte();
                        int pathPointsLen = 0;
                        if (pathPoints > 1) {
                            pathPointsLen = readInt();
                        }
                        px = readShort();
                        py = readShort();
                        int groupFlags = readShort();
                        objectField[i][0] = baseAngle;
                        platformAngles[i] = cFixedPoint.mul(objectField[i][0]<< 12, F_ANGLE_SCALE);//degrees to fixed-point radians
                        objectField[i][3] = 90;//default range 90 degrees
                        objectField[i][1] = mode;
                        objectField[i][4] = pathPointsLen;
                        objectField[i][2] = groupFlags;
                        // dataCount reserves the line segment slots that calcluateLineSegments
                        // fills: pathPoints+1 for a platform, and two each for switches, goals,
                        // conveyor belts, trampolines and walls.
                        dataCount+=pathPoints+1;
                        break;
                    }
                    case BANNANA:
                    case BANANNA_BUNCH: {
                        int ret = read24Bits();
                        int ix = (ret >> 12) & 4095;
                        int iy = ret & 4095;
                        px = ix;
                        py = iy;
                        if (objectType[i] == BANANNA_BUNCH) {
                            // A bunch counts as ten toward levelBannaCount, the total a bonus
                            // level must collect to finish.
                            levelBannaCount+=10;
                        } else {
                            levelBannaCount++;
                        }
                        break;
                    }
                    case PATH_NODE: {
                        // A path node's index links it to the next node, and its speed byte is
                        // what moving objects and the pan read as their speed toward it.
                        int index = readByte();
                        int spd = readByte();
                        pathIndices[i] = index;
                        objectField[i][0] = spd;
                        int ret = read24Bits();
                        int ix = (ret >> 12) & 4095;
                        int iy = ret & 4095;
                        px = ix;
                        py = iy;
                        break;
                    }
                    case BUMPER: {
                        // Field 0 holds half the bumper's size, and the stored corner moves by
                        // that amount to become the centre.
                        objectField[i][1] = readShort();
                        objectField[i][0] = readShort() / 2;
                        readShort();
                        px = readShort() + objectField[i][0];
                        py = readShort() + objectField[i][0];
                        break;
                    }
                    case LEVEL_BOUNDARY: {
                        int ret = read24Bits();
                        int ix = (ret >> 12) & 4095;
                        int iy = ret & 4095;
                        // The boundary keeps its width in field 1 and its height in field 0, which
                        // updateObjectData passes to inBox to detect the player falling out.
                        objectField[i][1] = ix;
                        objectField[i][0] = iy;
                        px = readShort();
                        py = readShort();
                        break;
                    }
                    case FAN: {
                        // Fan fields: 0 width, 1 height, 2 strength, 3 direction in degrees. Three
                        // shorts between them are read and discarded.
                        objectField[i][3] = readShort();//direction in degrees
                        objectField[i][4] = readShort();
                        objectField[i][2] = readShort();//strength
                        short height = readShort();
                        readShort();
                        readShort();
                        readShort();
                        short width = readShort();
                        px = readShort();
                        py = readShort();
                        objectField[i][0] = width;
                        objectField[i][1] = height;
                        break;
                    }
                    case FIRE_BALL:
                        break;
                    case SPIKES: {
                        // Spikes store half the read size in field 0 but offset the position by
                        // half of that again, a quarter of the read size.
                        objectField[i][1] = readShort();
                        objectField[i][0] = readShort() / 2;
                        readShort();
                        px = readShort() + objectField[i][0] / 2;
                        py = readShort() + objectField[i][0] / 2;
                        break;
                    }
                    case SWITCH: {
                        // Switch fields: 2 is the group that platforms compare against, 3 the
                        // logic mode used by switchesActive, and bit 1 of field 0 is set when the
                        // switch starts on. The position is moved to the switch's centre.
                        objectField[i][2] = readShort();
                        short height = readShort();
                        objectField[i][1] = readByte();
                        if (readBoolean()) {
                            objectField[i][0] |= 1;
                        }
                        objectField[i][3] = readShort();
                        short width = readShort();
                        px = readShort() + width / 2;
                        py = readShort() + height / 2;
                        dataCount+= 2;
                        break;
                    }
                    case TELEPORT:
                        // Two booleans set bits 1 and 2 of field 2, the access flags that
                        // updateObjectData tests for entering and exiting. Field 0 holds the width
                        // and field 1 the height, used to centre the pad.
                        if (readBoolean()) {
                            objectField[i][2] |= 1;
                        }
                        if (readBoolean()) {
                            objectField[i][2] |= 2;
                        }
                        objectField[i][3] = readShort();
                        objectField[i][4] = readShort();
                        objectField[i][1] = readShort();
                        objectField[i][0] = readShort();
                        px = readShort() + (objectField[i][0] >> 1);
                        py = readShort() + (objectField[i][1] >> 1);
                        break;
                    case GOAL: {
                        // The five goal bytes are the widths that updateGoalInfo sums into the
                        // goal's line length.
                        objectField[i][2] = readByte() & 0xff;
                        objectField[i][0] = readByte() & 0xff;
                        objectField[i][4] = readByte() & 0xff;
                        objectField[i][1] = readByte() & 0xff;
                        objectField[i][3] = readByte() & 0xff;
                        int ret = read24Bits();
                        int ix = (ret >> 12) & 4095;
                        int iy = ret & 4095;
                        px = ix;
                        py = iy;
                        dataCount+=2;
                        break;
                    }
                    case CONVEYOR_BELT: {
                        // Field 1 holds the belt width, which both centres the belt and sets its
                        // line length; a third short only centres it vertically.
                        objectField[i][0] = readShort();
                        objectField[i][4] = readShort();
                        short bb = readShort();
                        objectField[i][1] = readShort();
                        px = readShort() + objectField[i][1] / 2;
                        py = readShort() + bb / 2;
                        dataCount+=2;
                        break;
                    }
                    case TRAMPOLINE: {
                        // Field 1 holds the trampoline's width and line length; the position moves
                        // right by the full width and down by half the height.
                        objectField[i][0] = readShort();
                        short hh = readShort();
                        objectField[i][1] = readShort();
                        px = readShort() + objectField[i][1];
                        py = readShort() + (hh >> 1);
                        dataCount+=2;
                        break;
                    }
                    case WALL: {
                        // A wall links to a path node, and its collision line runs from the wall
                        // to that node.
                        pathIndices[i] = readByte();
                        px = readShort();
                        py = readShort();
                        dataCount += 2;
                        break;
                    }
                    case ANNOTATION:
                        objectField[i][2] = readShort();
                        objectField[i][1] = readShort();
                        objectField[i][0] = readShort();
                        px = readShort();
                        py = readShort();
                        break;
                    default: //notyetimplemented
                        System.out.print("unknown");
                        break;
                }
                // Objects without coordinates in their payload, such as fire balls, are placed at
                // the origin.
                Vector2d pos = new Vector2d();
                pos.x = px << 12;
                pos.y = py << 12;
                objectLocations[i] = pos;
            }
            // The segment arrays are sized from dataCount, which the cases above accumulated for
            // each object that produces lines.
            line = new Vector2d[dataCount];
            lineIndex = new int[dataCount];
            // calculatePaths runs first: it allocates targetNodes and resolves the path links
            // before the WALL case of calcluateLineSegments uses getTargetNode.
            calculatePaths(vals);
            calcluateLineSegments();
            renderer.setStageType(levelType); //force render subsystem to reload level data
            renderer.loadImages();
            renderer.generateCamNodes();
            dis.close();
            bis.close();
            cCanvas.currentTune = levelType+1;
            // Music is started only while the application is not paused.
            if (!canvas.appPaused) {
                canvas.loadGameAudio();
                canvas.playMusic();
                canvas._audioManager.update();
            }
            loadedLevel = true;
        } catch (Throwable ex) {

            // The level is marked loaded even after a failure, so STATE_LEADIN does not retry on every
            // tick and the lead-in goes on with whatever was read.
            loadedLevel = true;
        }
    }

    /**
     * Replaces each path node's and wall's stored link with the index of the object whose vals
     * entry matches it, or -1 if none does. Because vals holds each object's own index, a link
     * inside 0..n-1 keeps its value and anything else becomes -1: with 10 objects, a link of 12
     * becomes -1.
     */
    private void calculatePaths(int[] vals) {
        targetNodes = new int[vals.length];
        for (int i=0; i<vals.length; i++) {
            if (objectType[i] == PATH_NODE || objectType[i] == WALL) {
                int seek = pathIndices[i];
                int found = -1;
                for (int j=0; j<vals.length; j++) {
                    if (vals[j] == seek) {
                        found = j;
                        break;
                    }
                }
                pathIndices[i] = found;
            }
        }
    }

    /**
     * Fills the line arrays in object order. idx advances by each object's slot count: segCount +
     * 1 for a platform and two for the others. Inactive objects and walls without a target take no
     * slots.
     */
    private void calcluateLineSegments() {
        int idx = 0;
        for (int i=0; i<objectType.length; i++) {
            Vector2d op = objectLocations[i];
            if (objectActive[i]) {
                switch (objectType[i]) {
                    case BASIC_PLATFORM:
                        idx+=updatePlatformInfo(i, idx);
                        break;
                    case SWITCH:
                        idx+=updateSwitchInfo(i, idx);
                        break;
                    case GOAL:
                        idx+=updateGoalInfo(i, idx);
                        break;
                    case WALL: {
                        int target = getTargetNode(i);
                        if (target != -1) {
                            Vector2d src = op.clone();
                            Vector2d dst = objectLocations[target].clone();
                            setLineSegment(idx, src, i);
                            setLineSegment(idx+1, dst, i);
                            idx+=2;
                        }
                        break;
                    }
                    case CONVEYOR_BELT:
                        idx+=updateHorizLine(i, idx, op, objectField[i][1]);
                        break;
                    case TRAMPOLINE:
                        idx += updateHorizLine(i, idx, op, objectField[i][1]);
                        break;
                }
            }
        }
    }
    
    /**
     * A switch's collision line has a fixed length of 50 blocks, centred on the switch.
     */
    private int updateSwitchInfo(int i, int offset) {
        Vector2d op = objectLocations[i];
        return updateHorizLine(i, offset, op, 50);
    }

    /**
     * Rebuilds a goal's line after it has moved, finding its slots through getSegmentStart; it
     * does nothing when the goal has none.
     */
    private int updateGoalInfo(int i) {
        int idx = getSegmentStart(i);
        if (idx == -1) {
            return 0;
        }
        return updateGoalInfo(i, idx);
    }

    private int updateGoalInfo(int i, int offset) {
        Vector2d op = objectLocations[i];
        return updateHorizLine(i, offset, op, objectField[i][0] + objectField[i][1] + objectField[i][2] + objectField[i][3] + objectField[i][4]);
    }

    /**
     * Writes a level line of length len blocks centred on op into two slots and reports the two
     * slots used. For op.x at block 100 and len 50, the line runs from block 75 to 125; an odd len
     * loses a block, since 51 halves to 25.
     */
    private int updateHorizLine(int i, int offset, Vector2d op, int len) {
        Vector2d start = new Vector2d();
        Vector2d end = new Vector2d();
        start.x = op.x - ((len>>1)<<12);
        start.y = op.y;
        end.x = op.x + ((len>>1)<<12);
        end.y = op.y;
        setLineSegment(offset, start, i);
        setLineSegment(offset+1, end, i);
        return 2;
    }

    /**
     * Rebuilds a platform's segments at its current angle after it moves or rotates; it does
     * nothing if the platform owns no slots.
     */
    private int updatePlatformInfo(int i) {
        int idx = getSegmentStart(i);
        if (idx == -1) {
            return 0;
        }
        return updatePlatformInfo(i, idx);
    }
    
    /**
     * The drawn angle adds angleChangeRate(i) to the stored angle, and the platform uses segCount
     * + 1 slots.
     */
    private int updatePlatformInfo(int i, int offset) {
        setPlatformLineAngle(i, offset, platformAngles[i]+angleChangeRate(i));
        return segCount(i)+1;
    }
    
    /**
     * Decides whether a switch group is on, using each switch's logic mode. Mode 0 needs every
     * switch on and returns false at the first that is off. Mode 1 returns true at the first that
     * is on. Mode 2 toggles the result for each switch that is on, so three switches with two on
     * give false. A group with no switches counts as on.
     */
    private boolean switchesActive(int group) {
        boolean ret = false;
        boolean first = true;
        for (int i=0; i<objectType.length; i++) {
            if (objectType[i] == SWITCH && objectField[i][2] == group) {
                switch (objectField[i][3]) {
                    case 0:
                        if (first) {
                            ret = true;
                        }
                        ret &= objectField[i][0]>0;
                        if (!ret) {
                            return false;
                        }
                        break;
                    case 1:
                        ret |= objectField[i][0]>0;
                        if (ret) {
                            return true;
                        }
                        break;
                    case 2:
                        ret ^= objectField[i][0]>0;
                        break;
                }
                first = false;
            }
        }
        return first ? true : ret;
    }
    
    /**
     * Pickups, path nodes, walls and the start pad never move. A platform moves only while its
     * switch group (high byte of field 2) is active.
     */
    private void moveObjectAlongPath(int i){
        // Moves one object for a sub-step: a collapse fall, a pendulum swing, or a straight move
        // toward its next path node. Afterwards it rebuilds goal and platform segments so
        // collision follows the motion.
        int oType = objectType[i];
        if (!objectActive[i] || oType == BANNANA || oType == BANANNA_BUNCH || oType == PATH_NODE || WALL == oType || oType == PLAYER_START) {
            return;
        }
        Vector2d op = objectLocations[i];
        boolean active = true;
        if (objectType[i] == BASIC_PLATFORM) {
            active = switchesActive(objectField[i][2] >>8);
        }

        if (!active) {
            return;
        }
        if (objectType[i] == BASIC_PLATFORM && isFlag(objectField[i][BASIC_PLATFORM_FLAGS], PLATFORM_INFO_COLLAPSE)) {
            // A collapsing platform falls once PLATFORM_COLLAPSE_TIME has passed since it was
            // first touched, faster the longer it has been falling. It is deactivated once it lies
            // 500 blocks below the camera. Collapsing platforms never follow a path.
            if (collisionTimer[i] != 0 && gameDuration - collisionTimer[i] > PLATFORM_COLLAPSE_TIME) { //the platform is collapsing
                op.y+=cFixedPoint.mul(scale, cFixedPoint.mul(gravity.y, (gameDuration - collisionTimer[i] - PLATFORM_COLLAPSE_TIME) * 14));
                updatePlatformInfo(i);
                if (op.y > cam.y+2048000) {
                    objectActive[i] = false;
                }
            }
            return;
        }

        int index = getTargetNode(i);
        if (index == -1) {
            return;
        }
        Vector2d target = objectLocations[index];
        int speed = objectField[index][0] << 12;
        if (speed == 0) {
            return;
        }
        if (objectType[i] == BASIC_PLATFORM && isFlag(objectField[i][BASIC_PLATFORM_FLAGS], PLATFORM_INFO_SWING)) { //this pendulum should swing between the destination nodes
            // A swinging platform hangs from its target node at the distance it had on first use,
            // kept in swingLengths so the radius stays fixed. getSwingAngle sets its position
            // along the arc.
            if (swingLengths == null) {
                swingLengths = new int[objectActive.length];
            }
            int len = swingLengths[i];
            if (len == 0) {
                len = mag(sub(target, op));
                swingLengths[i] = len;
            }
            int a = getSwingAngle(0, speed);
            tempVect2.x = cFixedPoint.sin(a);
            tempVect2.y = cFixedPoint.cos(a);
            Vector2d tempPos = add(target, scale(tempVect2, len));
            tempPos.copyTo(objectLocations[i]);
        } else {
            Vector2d prog = sub(target, op);
            // Within two steps' travel of the node, the object's target index moves on to the
            // following node while it keeps moving this step.
            if (inMag(prog, cFixedPoint.mul(speed, scale * 2))) {// basically within 2 frames of destination node
                targetNodes[i] = targetNodes[i]+1;
            }
            prog = normalise(prog);
            prog = scale(prog, cFixedPoint.mul(speed, scale));
            add(op, prog).copyTo(objectLocations[i]);
        }
        if (objectType[i] == GOAL) {
            updateGoalInfo(i);
        } else if (objectType[i] == BASIC_PLATFORM) {
            updatePlatformInfo(i);
        }
    }

    /**
     * Moves the camera toward the player plus a look-ahead offset. maxX and maxY cap how far the
     * camera may move in one step. States not listed leave the camera still.
     */
    private void updateCamera() {
        int cmX = player.x - cam.x;
        int cmY = player.y - cam.y;
        int maxX = 696320;
        int maxY = 696320;
        
        int xOff = 0;
        int yOff = 0;
        switch (getState()) {
            case STATE_PAN:
            case STATE_END_GOAL:
            case STATE_PAN_GAME:
            case STATE_FLYUP:
                break;
            case STATE_INPLAY:
                // In play, the look-ahead follows the velocity. Speeds under 8192 give no offset,
                // and speeds up to 40960 pan slowly at 0x8000 per step. The offset is limited to
                // ±61440 sideways and from 204800 above to 40960 below. For example, a downward
                // speed of 30000 gives gy = -60000, which is kept, so the camera looks up ahead of
                // the player.
                int gx = playerRealDelta.x >> 1;
                int gy = -(playerRealDelta.y) * 2;
                if (Math.abs(gx) < 8192) {
                    gx = 0;
                } else if (Math.abs(gx) < 40960) { //slow down tilt speed
                    maxX = 0x8000;
                }
                if (Math.abs(gy) < 8192) {
                    gy = 0;
                } else if (Math.abs(gy) < 40960) { //slow down tilt speed
                    maxY = 0x8000;
                }
                xOff = clamp(-61440, gx, 61440);
                yOff = clamp(-204800, gy, 40960);
                break;
            case STATE_END_FAIL:
                // After a fall out of the level, the camera looks 409600 below the player.
                if (fallout) {
                    yOff = 409600;
                }
                break;
            case STATE_GOAL_SUMMARY:
                yOff = -409600;
                break;
            default:
            return;
        }
        int tx = player.x + xOff - cam.x;
        int ty = player.y + yOff - cam.y;
        switch (getState()) {
            // Pan states zero the target here, because doPan and the arrow keys move the camera
            // directly.
            case STATE_PAN:
            case STATE_PAN_GAME:
                maxX = 40960000;
                maxY = 40960000;
                tx = 0;
                ty = 0;
                break;
            case STATE_INPLAY:
                // When the player is more than 163840 away sideways or 245760 vertically, the
                // camera speeds up to 1/15 of the distance per step, between 40960 and 409600. For
                // example, tx = 300000 gives 20000, which is raised to 40960.
                if (Math.abs(tx) > 163840 || Math.abs(ty) > 245760) {
                    maxX = clamp(40960, Math.abs(tx / 15), 409600);
                    maxY = clamp(40960, Math.abs(ty / 15), 409600);
                }
                break;
            case STATE_END_FAIL:
                maxY = 0x1000;
                break;
            case STATE_END_GOAL:
                maxY = 20480;
                break;
            case STATE_GOAL_SUMMARY:
                maxY = 40960;
                break;
        }
        // clamp limits each axis's move to maxX and maxY for this step.
        int dx = clamp(tx, maxX);
        int dy = clamp(ty, maxY);
        cam.x+= dx;
        cam.y+= dy;
   }

    /**
     * Copies fixed-point positions into the whole-unit fields that the renderer reads; this runs
     * after every sub-step so the drawing matches the last one.
     */
    private void updateExternalVars() {
        playerBallAngle = cFixedPoint.toInt(ballAngle);
        playerX = cFixedPoint.toInt(player.x);
        playerY = cFixedPoint.toInt(player.y);
        cameraX = cFixedPoint.toInt(cam.x);
        cameraY = cFixedPoint.toInt(cam.y);
        playerDx = cFixedPoint.toInt(playerDelta.x);
        playerDy = cFixedPoint.toInt(playerDelta.y);
    }

    /**
     * Stops all audio on every call. The interrupted state and its elapsed time are saved only
     * when not already paused, so a second call cannot overwrite them with STATE_PAUSED.
     */
    public void pause() {
        canvas._audioManager.stopAllAudio();
        canvas._audioManager.update();

        if (getState() != STATE_PAUSED) {
            oldState = getState();
            menuSelect = 0;
            oldTime = getStateDuration();
            setState(STATE_PAUSED);
            pausePage = PAUSE_PAGE_MAIN;
        }
    }
    /**
     * Reads play input: the left soft key opens look-around and saves the elapsed time, and the
     * cheat key jumps to the goal. No steering or flying is possible after a fall, a timeout or
     * the goal, nor during the intro second.
     */
    private void updateControls() {
        if (cCanvas.hasKey(crlCanvas.PAD_SOFT_LEFT)) {
            oldTime = getStateDuration();
            setState(STATE_PAN_GAME);
            crlCanvas.resetKeys();
            return;
        } else if (canvas.cheat && cCanvas.hasKey(crlCanvas.PAD_STAR)){
            setState(STATE_END_GOAL);
        }
        if (fallout || timeup || hitGoal) {
            return;
        }
        if (getStateDuration() > INPLAY_INTRO_TIME) {
            updatePlatformControls();
            updateFlyControls();
        }
    }
    
    /**
     * The fire key starts and stops gliding and jumping. While gliding, left and right steer the
     * throttle; on the ground, without gliding, they push the ball.
     */
    private void updateFlyControls() {
        // flyTrigger makes fire act once per press; holding it does nothing more.
        if (cCanvas.hasKey(crlCanvas.PAD_FIRE) && !flyTrigger) {
            flyTrigger = true;
            // With collisionType 0, fire ends a glide in progress; otherwise it starts one if
            // glide charges remain, or only records jumpTime.
            if (collisionType == 0) {
                if (flying || getStateDuration() <= INPLAY_INTRO_TIME) {
                    flying = false;
                } else {
                    if (glideTime > 0) {//jump
                        startFlying();
                    } else {
                        jumpTime = timeStamp;
                    }
                }
            } else if (collisionType == 1) {
                if (collisionIndex != -1) { //jump
                    playerDelta.y = -163840;
                    if (glideTime > 0) {
                        startFlying();
                        player.y -= 16384;
                    } else {
                        jumpTime = timeStamp;
                    }
                }
            }
        } else if (!cCanvas.hasKey(crlCanvas.PAD_FIRE)) {
            flyTrigger = false;
        }
        if (flying) {
            if (cCanvas.hasKey(crlCanvas.PAD_LEFT)) {
                // Holding a direction moves the throttle by the frame duration. Starting to brake
                // against the current throttle, or reversing, stamps flyBrakeTimer; once the
                // throttle has crossed zero the stamp is cleared.
                flyThrottle -= duration;
                if ((flyThrottle > 0 && flyBrakeTimer == 0) || flyDir == 1) {
                    flyBrakeTimer = timeStamp;
                } else if (flyThrottle < 0) {
                    flyBrakeTimer = 0;
                }
                flyDir = -1;
            } else if (cCanvas.hasKey(crlCanvas.PAD_RIGHT)) {
                flyThrottle += duration;
                if ((flyThrottle < 0 && flyBrakeTimer == 0) || flyDir == -1) {
                    flyBrakeTimer = timeStamp;
                } else if (flyThrottle > 0) {
                    flyBrakeTimer = 0;
                }
                flyDir = 1;
            } else {
                // With no steering key, the throttle eases back toward 375 in its current
                // direction, with zero counting as the negative side.
                flyBrakeTimer = 0;
                if (flyThrottle > 0) {
                    flyThrottle = target(flyThrottle, 375, duration);
                } else if (flyThrottle <= 0) {
                    flyThrottle = target(flyThrottle, -375, duration);
                }

            }
            
            // Gliding ends once the player is more than 40960 left of the level's origin.
            if (player.x < -40960) { // ensure nothing goes off the left side of screen
                flying = false;
            }
            collisionTimeStamp = timeStamp;
        } else {
            if (collisionType == 0) {
                if (getStateDuration() > INPLAY_INTRO_TIME) {
                    if (cCanvas.hasKey(crlCanvas.PAD_LEFT)) {
                        // Rolling control: each step adds or subtracts 61440 × scale from the
                        // horizontal speed.
                        playerDelta.x -= cFixedPoint.mul(61440, scale);
                    } else if (cCanvas.hasKey(crlCanvas.PAD_RIGHT)) {
                        playerDelta.x += cFixedPoint.mul(61440, scale);
                    }
                }
            }
        }
    }

    /**
     * Starts a glide and spends one glide charge. The direction comes from the horizontal speed,
     * with zero counting as left, and the throttle starts at ±375. Platform control is released so
     * the platform is no longer steered.
     */
    private void startFlying() {
        flying = true;
        flyTriggerTime = timeStamp;
        glideTime--;
        flyDir = playerDir;
        flySpeed = Math.max(Math.abs(playerDelta.x), 0);
        if (playerDelta.x > 0) {
            flyDir = 1;
            flyThrottle = 375;
        } else {
            flyDir = -1;
            flyThrottle = -375;
        }
        platformControlled = false;
    }

    /**
     * Only the closest platform without PLATFORM_INFO_SEESAW takes key control; seesaw platforms
     * turn by player weight in updatePlatform. PLATFORM_INFO_REVERSED reverses the keys and
     * PLATFORM_INFO_CHAINED ramps the turn over time.
     */
    private void updatePlatformControls() {
        // controlTime stamps when a key was pressed or released, so deltaTime measures how long
        // the current input has lasted.
        if (closestIndex != -1 && objectType[closestIndex] == BASIC_PLATFORM && !isFlag(objectField[closestIndex][BASIC_PLATFORM_FLAGS], PLATFORM_INFO_SEESAW)) {
            boolean offAccel = platformControlled;
            int offEffective = 0;
            if (cCanvas.hasKey(crlCanvas.PAD_LEFT) && !flying) {
                moveDir = -1;
                offEffective = -1;
                if (!platformControlled) {
                    controlTime = timeStamp;
                    platformControlled = true;
                    turn = 0;
                }
            } else if (cCanvas.hasKey(crlCanvas.PAD_RIGHT) && !flying) {
                moveDir = 1;
                offEffective = 1;
                if (!platformControlled) {
                    controlTime = timeStamp;
                    platformControlled = true;
                    turn = 0;
                }
            } else {
                if (platformControlled) {
                    controlTime = timeStamp;
                }
                platformControlled = false;
            }
            // Reversed platforms swap the meaning of left and right.
            if (isFlag(objectField[closestIndex][BASIC_PLATFORM_FLAGS], PLATFORM_INFO_REVERSED)) {
                moveDir = -moveDir;
            }
            int deltaTime = timeStamp - controlTime;
            int val = deltaTime << 12;
            // The turn grows with how long the key is held, scaled by the character's turn rate,
            // and is capped by maxTurnRate for the platform's length.
            int len = cFixedPoint.mul(cFixedPoint.mul(val, charData[CH_PLATFORM_TURN_RATE]), scale);
            int max = maxTurnRate(totalLen(closestIndex), len);
            
            // Chained platforms ramp the turn up while a key is held and down after release, using
            // the character's ramp rates. Changing direction restarts the ramp from 0.
            if (isFlag(objectField[closestIndex][BASIC_PLATFORM_FLAGS], PLATFORM_INFO_CHAINED)) {//ramp up down turn
                int ramp = 0;
                len = deltaTime;
                if (!platformControlled) {
                    ramp = -cFixedPoint.div(len, platformRampDown>>2);
                } else {
                    ramp = cFixedPoint.div(len, platformRampUp>>2);
                }
                if (oldMove != moveDir) { // user changing direction reset turn
                    turn = 0;
                }
                turn+=ramp;
                if (turn < 0) {
                    turn = 0;
                }
                // When chained, the turn stays between 0 and the length-based maximum.
                turn = Math.min(turn, max);
                angleAcc = moveDir * turn;
            } else {
                // Other platforms turn at the full capped rate while a key is held and stop at
                // once on release.
                if (offEffective != 0) {
                    turn = max;
                } else {
                    platformControlled = false;
                    turn = 0;
                }
                angleAcc = moveDir * turn;
            }
            if (angleAcc != 0) {
                oldTurn = -angleAcc;
            }
            // Releasing control in this step sets kickActive, so the physics can apply the
            // platform's kick to the ball.
            if (offAccel && !platformControlled) {
                kickActive = true;
            }
        } else if (closestIndex != -1) {
            if (!isFlag(objectField[closestIndex][BASIC_PLATFORM_FLAGS], PLATFORM_INFO_SEESAW)) {
                platformControlled = false;
            }
        }
        oldMove = moveDir;
    }

    /**
     * Music plays only in the lead-in, pan, look-around and play states, and not after the goal or
     * a fall.
     */
    public final boolean musicAllowed() {
        return ((getState() == STATE_INPLAY || getState() == STATE_LEADIN || getState() == STATE_PAN || getState() == STATE_PAN_GAME) & !hitGoal & !fallout);
    }

    /**
     * Handles the pause menu. Resume restores the saved state and its elapsed time, so pause time
     * is not counted. The exit choices set gameExitMode and ask for confirmation, and a yes runs
     * STATE_GAMEOVER with that mode.
     */
    private void updatePauseControls() {
        if (updateMenuControls()) {
            if (pausePage == PAUSE_PAGE_MAIN) {
                switch(menuText[menuSelect]) {
                    case cUItext.TXT_RESUME:
                        setState(oldState);
                        stateTimeStamp = timeStamp - oldTime;
                        canvas.loadGameAudio();
                        if (musicAllowed()) {
                            canvas.playMusic();
                        }
                        crlCanvas.resetKeys();
                        break;
                    case cUItext.TXT_MAIN_MENU:
                        pausePage = PAUSE_PAGE_EXIT_CONFIRM;
                        gameExitMode = 1;
                        menuSelect = 0;
                        break;
                    case cUItext.TXT_STAGE_SELECT:
                        gameExitMode = 0;
                        pausePage = PAUSE_PAGE_EXIT_CONFIRM;
                        menuSelect = 0;
                        break;
                    case cUItext.TXT_AUDIO_MUSIC:
                    case cUItext.TXT_AUDIO_EFFECTS:
                        canvas.setAudioMode(!cCanvas.isMusic);
                        break;
                    case cUItext.TXT_VOLUME_OFF:
                    case cUItext.TXT_VOLUME_SOFT:
                    case cUItext.TXT_VOLUME_MEDIUM:
                    case cUItext.TXT_VOLUME_LOUD:
                        // Each press steps to the next volume and wraps to 0 past the last entry
                        // of crlAudioManager.VOLUME_LEVEL.
                        cCanvas.audioVolume++;
                        if (cCanvas.audioVolume >= crlAudioManager.VOLUME_LEVEL.length) {
                            cCanvas.audioVolume = 0;
                        }
                        break;
                }
            } else {
                switch (menuText[menuSelect]) {
                    case cUItext.TXT_YES:
                        setState(STATE_GAMEOVER);
                        break;
                    case cUItext.TXT_NO:
                        pausePage = PAUSE_PAGE_MAIN;
                        break;
                }
            }
        }
        crlCanvas.mPadDB = 0;
    }

    /**
     * Moves menuSelect up and down within 0..menuCount-1 and returns true on a fresh press of fire
     * or the left soft key, consuming that press.
     */
    private boolean updateMenuControls() {
        // mPadDB == 1 marks a fresh press. Up and down count only without left or right as well.
        if (cCanvas.hasKey(crlCanvas.PAD_UP) && !cCanvas.hasKey(crlCanvas.PAD_UP | crlCanvas.PAD_LEFT) && !cCanvas.hasKey(crlCanvas.PAD_UP | crlCanvas.PAD_RIGHT) && crlCanvas.mPadDB == 1) {
            menuSelect--;
            if (menuSelect < 0) {
                menuSelect = 0;
            }
            canvas.repaintNeeded = true;
        } else if (cCanvas.hasKey(crlCanvas.PAD_DOWN) && !cCanvas.hasKey(crlCanvas.PAD_DOWN | crlCanvas.PAD_LEFT) && !cCanvas.hasKey(crlCanvas.PAD_DOWN | crlCanvas.PAD_RIGHT) && crlCanvas.mPadDB == 1) {
            menuSelect++;
            if (menuSelect >= menuCount) {
                menuSelect = menuCount - 1;
            }
            canvas.repaintNeeded = true;
        }
        if ((cCanvas.hasKey(crlCanvas.PAD_FIRE) || cCanvas.hasKey(crlCanvas.PAD_SOFT_LEFT)) && crlCanvas.mPadDB == 1) {
            crlCanvas.mPadDB = 0;
            canvas.repaintNeeded = true;
            return true;
        }
        return false;
    }
    /**
     * One object sub-step: the controlled platform rotates first, then each active object moves
     * along its path and applies its effect on the player. Inactive objects are skipped entirely.
     */
    private void updateObjectData() {
        updatePlatformData();
        int fanActive = 0;
        for (int oIdx=0; oIdx<objectType.length; oIdx++) {
            if (!objectActive[oIdx]) {
                continue;
            }
            moveObjectAlongPath(oIdx);
            switch (objectType[oIdx]) {
                case BASIC_PLATFORM:
                    updatePlatform(oIdx);
                    break;
                case LEVEL_BOUNDARY:
                    if (inBox(player, objectLocations[oIdx], objectField[oIdx][0] << 12, objectField[oIdx][1] << 12)) {
                        doFallout();
                    }
                    break;
                case FAN: {
                    // Inside a fan's box, the force points along its direction minus 90 degrees.
                    // On the ground, a quarter of the strength goes straight into the velocity. In
                    // flight, twice the strength accumulates in fanForce, which lasts while the
                    // player stays in any fan.
                    if (inBox(player, objectLocations[oIdx], objectField[oIdx][0] << 12, objectField[oIdx][1] << 12)) {
                        int aa = ((objectField[oIdx][3] - 90) * F_ANGLE_SCALE) ;
                        int speed = cFixedPoint.mul(objectField[oIdx][2] << 12, scale);
                        int spd = 0;
                        if (!flying) {
                            spd = speed / 4;
                        } else{
                            spd = speed * 2;
                        }
                        tempVect2.x = cFixedPoint.cos(aa);
                        tempVect2.y = cFixedPoint.sin(aa);
                        if (!flying) {
                            fanForce = scale(tempVect2, spd);
                            add(playerDelta, fanForce).copyTo(playerDelta);
                            fanForce.clear();
                        } else {
                            add(fanForce, scale(tempVect2, spd)).copyTo(fanForce);
                        }
                        fanActive = 1;
                    }
                    break;
                }
                case TELEPORT:
                    // Teleporters act within 17 units. Only a pad with TELEPORT_ENTER sends the player.
                    // It sends to the first other TELEPORT with TELEPORT_EXIT and the same group.
                    if (inRange(player, objectLocations[oIdx], 17 << 12)) {
                        if (isFlag(objectField[oIdx][TELEPORT_ACCESS], TELEPORT_ENTER)) { //trigger
                            for (int i=0; i<objectType.length; i++) {
                                if (i != oIdx && objectType[i] == TELEPORT &&
                                        isFlag(objectField[i][TELEPORT_ACCESS], TELEPORT_EXIT) && objectField[i][TELEPORT_GROUP] == objectField[oIdx][TELEPORT_GROUP]) {
                                    objectLocations[i].copyTo(player);
                                    playerDelta.clear();
                                    teleportTimer = gameDuration;
                                    break;
                                }
                            }
                        }
                        // The arrival burst fires TELEPORT_DURATION ms after a teleport, but only
                        // while the player is still within range of a teleporter.
                        if ((teleportTimer != -1) && (gameDuration - teleportTimer > TELEPORT_DURATION)) {
                            renderer.triggerTeleportParticles(cFixedPoint.toInt(player.x), cFixedPoint.toInt(player.y));
                            teleportTimer = -1;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Leaving every fan drops the accumulated flight push.
        if (fanActive == 0) {// disable fan force        
            fanForce.clear();
        }
    }

    /**
     * Elastic platforms that are not chained spring back toward their base angle whenever the
     * player is not steering them. Seesaw platforms tilt by where the player touches them.
     */
    private void updatePlatform(int i) {
        if (!isFlag(objectField[i][BASIC_PLATFORM_FLAGS], PLATFORM_INFO_CHAINED) && isFlag(objectField[i][BASIC_PLATFORM_FLAGS], PLATFORM_INFO_ELASTIC)
                && (i != closestIndex || (i == closestIndex && !platformControlled))) {
            int lastA = baseDiff(i);
            // Within 10 of the base angle, the platform snaps to it, so it settles instead of
            // creeping.
            if (Math.abs(lastA) < 10) { //snap back to the base angle when close enough
                platformAngles[i] = objectField[i][0]*F_ANGLE_SCALE;
            } else {
                platformAngles[i]+=resetRate(lastA, i);
            }
            if (lastA != 0) {
                updatePlatformInfo(i);
            }
        }
        if (isFlag(objectField[i][BASIC_PLATFORM_FLAGS], PLATFORM_INFO_SEESAW)) {
            // Only the seesaw being touched turns. The push grows with the contact's distance from
            // the centre: a contact at half the total length gives rr = 0.5 and res = 0.25 × aa.
            // It is capped at aa, and its sign flips on the left side.
            if (i == collisionIndex) {
                Vector2d dist = sub(collision, objectLocations[i]);
                int len = totalLen(i);
                int dA = cFixedPoint.div(charData[CH_PLATFORM_TURN_RATE], scale);
                int aa = maxTurnRate(len, dA);
                int rr = cFixedPoint.div(mag(dist), len << 12);
                int res = cFixedPoint.mul(rr, aa) / 2;//50% of rotational force is transfered to platform
                if (res > aa) {
                    res = aa;
                }
                int mod = 1;
                if (dist.x < 0) {//swap rotational force on left and right
                    mod = -1;
                }
                angleAcc = res * mod;
            }
        }
    }
    
    /**
     * Rotates a chained group as one. The lowest-index platform in the switch group is the parent
     * and gets the rotation. Every other member is set to its own base angle minus the parent's
     * offset, so all of them turn by the same amount. Nothing moves while the group's switches are
     * off.
     */
    private void updateChained(int i) {
        int index = i;
        int base = objectField[i][2] >> 8;
        for (int j=0; j<objectField.length; j++) { //search for the parent platform in case we are a lower index to ensure we calucate correctly
            if (objectType[j] != BASIC_PLATFORM) {
                continue;
            }
            int target = objectField[j][2] >> 8;
            if (target == base && j < index) {
                index = j;
            }
        }
        if (switchesActive(base)) {
            processPlatformRotation(index);
            int lastA = baseDiff(index);
            for (int j=0; j<objectField.length; j++) { //update the rest of the non-parent chained platforms
                if (j == index || objectType[j] != BASIC_PLATFORM) {
                    continue;
                }
                int target = objectField[j][2] >> 8;
                if (target == base) {                        
                    int baseA = objectField[j][0]*F_ANGLE_SCALE - lastA;
                    setLineAngle(j, baseA);
                }
            }
        }
    }
    
    /**
     * Ends the attempt as a fall. This runs on every step the player is inside a boundary box, so
     * fallout guards the vibration and the jingle to the first time.
     */
    private void doFallout() {
        setState(STATE_END_FAIL);
        renderer.triggerMessage(cUItext.TXT_FALLOUT);
        if (!fallout) {
            canvas.vibrate(1*1000);
            canvas.playJingle(cCanvas.JINGLE_INGAME_FAIL);
        }
        fallout = true;
    }
    
    /**
     * Applies the current turn only to the platform nearest the player, and only when it is a
     * platform with a nonzero turn.
     */
    private void updatePlatformData() {
        if (closestIndex == -1 || objectType[closestIndex] != BASIC_PLATFORM) {
            return;
        }
        if (angleAcc != 0) {
            if (isFlag(objectField[closestIndex][BASIC_PLATFORM_FLAGS], PLATFORM_INFO_CHAINED)) { //chained platforms
                updateChained(closestIndex);
            } else {
                processPlatformRotation(closestIndex);
            }
        }
    }
    
    /**
     * Adds this step's turn and keeps the platform within half its range of the base angle. With
     * the default range of 90, the tilt stops 45 degrees either side.
     */
    private void processPlatformRotation(int i) {
        int angleCha = cFixedPoint.mul(angleAcc, scale);
        if (angleCha != 0) {
            platformAngles[i] += angleCha;
            int lastDist = baseDiff(i);
            int dEbuf = (objectField[i][3]*F_ANGLE_SCALE) / 2;
            int baseA = objectField[i][0] * F_ANGLE_SCALE;//default rotation
            if (lastDist > dEbuf) {//top out maximum platform tilt
                platformAngles[i] = (baseA - dEbuf);
            } else if (lastDist < -dEbuf) {
                platformAngles[i] = (baseA + dEbuf);
            }
            updatePlatformInfo(i);
        }
    }

    /**
     * Must be set before the level loads, since initVars allocates the time attack recording
     * buffers by game type.
     */
    public void setGameType(int type) {
        gameType = type;
    }
}
