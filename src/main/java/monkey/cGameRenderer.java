/*
 * Draws one frame of gameplay: the parallax background in screen space, then path lines, level
 * objects, the player or start marker, the time-attack ghost and particles, all offset by a
 * smoothed camera, and finally a state-dependent overlay (HUD, messages, score summary,
 * statistics, pause or options menu) with softkeys on top. update supplies the frame duration,
 * which is zeroed while paused, and loadImages must have run before render because every draw uses
 * the sprites it opens; setStageType has to come before loadImages since the parallax is built
 * from stageType. Camera, goal position, animation counters and message timing persist across
 * frames in fields. The menu renderers also write menuText, menuSelect and menuCount back into the
 * manager.
 */
package monkey;

import Coral.Graphics2D.crlFont;
import Coral.Graphics2D.crlImagePacked;
import Coral.Util.crlResourceManager;
import Coral.Util.crlString;
import Coral.crlCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * @description Renders a game to the screen
 */
public final class cGameRenderer extends cBaseRenderer {

    static final int MBOOSTER_MAX_INSTANCES = 1;
    
    /**
     * Each character sequence occupies CHAR_SEQUENCE_LENGTH consecutive frames in the character
     * pack, so renderPlayer picks frame (animFrame % 8) + sequence * 8; the fly sequence, for
     * example, starts at frame 48.
     */
    public static final int CHAR_WALK_SEQUENCE = 0;
    public static final int CHAR_RUN_SEQUENCE = 1;
    public static final int CHAR_FALL_SEQUENCE = 2;
    public static final int CHAR_FALLOUT_SEQUENCE = 3;
    public static final int CHAR_GOAL_SEQUENCE = 4;
    public static final int CHAR_FLYUP_SEQUENCE = 5;
    public static final int CHAR_FLY_SEQUENCE = 6;
    public static final int CHAR_SEQUENCE_LENGTH = 8;

    /**
     * Platform colour indices select a column in the platform strip; renderPlatformLine adds 7 to
     * use the second row, which matches PLATFORM_FRAMES being PLATFORM_ROWS times seven colours.
     */
    public static final int PLATFORM_NULL = -1;
    public static final int PLATFORM_MAUVE = 0;
    public static final int PLATFORM_BLUE = 1;
    public static final int PLATFORM_CYAN = 2;
    public static final int PLATFORM_GREEN = 3;
    public static final int PLATFORM_YELLOW = 4;
    public static final int PLATFORM_ORANGE = 5;
    public static final int PLATFORM_RED = 6;

    public static final int REDUCED_HUD_FONT_WIDTH = 7;

    public static final int BUMPER_FRAMES = 2;
    public static final int LIVE_FRAMES = 4;
    public static final int WORMHOLE_FRAMES = 4;
    public static final int BALL_FRAMES = 16;
    public static final int PLATFORM_FRAMES = 14;
    public static final int PLATFORM_ROWS = 2;
    public static final int SPIKE_FRAMES = 2;
    public static final int FAN_FRAMES = 4;
    public static final int CONVEYOR_FRAMES = 3;
    public static final int HUD_SOFTKEY_FRAMES = 2;
    public static final int TIME_ATTACK_MARGIN = 10;

    // Defines for image handling
    public static final int PLATFORM_WIDTH = 8;
    /**
     * Platform, ball, spring, switch and goal sizes and anchors are passed to crlImagePacked.open
     * to cut the strips into frames and position each frame relative to its draw point.
     */
    public static final int PLATFORM_HEIGHT = 13;
    public static final int BALL_SIZE = 26;
    public static final int SPRING_WIDTH = 39;
    public static final int SPRING_HEIGHT = 9;
    public static final int SPRING_ANCHOR_X = 20;
    public static final int SPRING_ANCHOR_Y = 5;
    public static final int ARROW_ANCHOR_X = 5;
    public static final int ARROW_ANCHOR_Y = 10;

    /**
     * HUD rows are vertical centres; renderHudBorder shifts up by half the bevel so the bar sits
     * centred on these lines.
     */
    public static final int HUD_TOP_LINE = 10;
    public static final int HUD_SECOND_LINE = 30;
    public static final int HUD_BONUS_LINE = 180;
    public static final int HUD_LEFT_MARGIN = 5;
    public static final int HUD_RIGHT_MARGIN = 5;

    public static final int HUD_CLOCK_TOP = 1;
    public static final int HUD_CLOCK_MAJOR = 15;
    public static final int HUD_CLOCK_MINOR = 29;
    public static final int HUD_BEVEL_SIZE = 16;
    public static final int HUD_HEIGHT = 16;
    public static final int HUD_IMAGE_SIZE = 128;

    public static final int PLATFORM_ANCHOR_X = 5;
    public static final int PLATFORM_ANCHOR_Y = 4;
    public static final int PLATFORM_BEVEL_Y = 1;

    public static final int HUD_HEAD_OFFSET = 40;


    private static final int GLIDE_BAR_Y = 10;
    private static final int GLIDE_BAR_WIDTH = 100;

    private static final int RESULT_SCORE_X = 110;
    private static final int RESULT_EQUAL_X = 95;
    private static final int RESULT_MUL_VAL_X = 80;
    private static final int COUNT_VAL_X = 20;
    private static final int RESULT_MUL_X = 60;
    private static final int RESULT_GAP_Y = 10;
    private static final int RESULT_Y = 20;
    /**
     * Score summary rows appear one after another, each RESULT_TIMER milliseconds of state time
     * after the previous, and the total counts up over two RESULT_TIMER periods after the fourth.
     */
    private static final int RESULT_TIMER = 750;

    public static final int SWITCH_WIDTH = 36;
    public static final int SWITCH_HEIGHT = 11;
    public static final int SWITCH_ANCHOR_X = 18;
    public static final int SWITCH_ANCHOR_Y = 5;

    private static final int INTRO_LEVEL_Y = 65;
    public static final int INTRO_COMPLETION_Y = 120;
    public static final int PAUSE_BACKGROUND_Y = 55;

    public static final int TUTORIAL_LINES = 6;
    
    public static final int MENU_OPTION_GAP = 0;
    public static final int MENU_TEXT_START = 20;
    public static final int MENU_BOTTOM_MARGIN = 5;
    public static final int MENU_HEADER_GAP = 3;
    public static final int MENU_BACKGROUND_MARGIN = 5;
    public static final int MENU_BACKGROUND_BEVEL = 20;

    public static final int MENU_TRIM_GAP = 5;

    public static final int MENU_BACKGROUND_COLOUR = 0x684820;
    public static final int MENU_TRIM_COLOUR = 0xA88040;

    public static final int GOAL_WIDTH = 12;
    public static final int GOAL_HEIGHT = 14;
    public static final int GOAL_ANCHOR_X = 6;
    public static final int GOAL_ANCHOR_Y = 4;
    public static final int GOAL_BEVEL_WIDTH = 12;
    public static final int PLATFORM_PRECISION = 12;

    public static final int STATS_RIGHT_MARGIN = 10;
    public static final int STATS_LEFT_MARGIN = 10;
    public static final int STATS_Y_START = 50;
    public static final int STATS_HEADER_Y = 10;
    private static final int STATS_MENU_GAP = 5;
    private static final int STATS_Y_OFFS = 0;

    public static final int CHAR_INDICATOR_X = 15;
    public static final int CHAR_INDICATOR_Y = 50;

    public static final int GOAL_RENDER_MARGIN = 20;
    public static final int GOAL_HUD_MARGIN = 40;

    private static final int ANNOTATION_TEXT_HEIGHT = 100;

    private static final int SPRING_GAP = 4;
    private static final int SPRING_OFFSET = 5;

    public static final int HUD_TOP_BAR_WIDTH = 60;
    public static final int HUD_BOTTOM_BAR_WIDTH = 60;

    public static final int HUD_BANNANA_MARGIN = 37;
    public static final int HUD_SPEED_MARGIN = 31;
    
    public static final int TUTORIAL_MARGIN = 25;
    public static final int INTRO_MARGIN = 20;
    public static final int GLIDE_FILL_X = 15;
    public static final int GLIDE_FILL_HEIGHT = 10;

    private static final int SPRING_TIMER = 50;
    private static final int CONVEYOR_SPEED = 100;

    private static final int PATH_INNER_COLOUR = 0x808080;
    private static final int PATH_EDGE_COLOUR = 0xC0C0C0;

    public static final int CHALLENGE_SUMMARY_MARGIN = 20;

    public static final int HUD_BONUS_BANTOTAL = -30;
    public static final int HUD_BONUS_SLASH = -8;
    public static final int HUD_BONUS_COUNT = 24;

	public static final int PAN_X_MARGIN = 10;
	public static final int PAN_Y_MARGIN = 10;

	public static final int PAUSE_X_MARGIN = 10;
	public static final int PAUSE_Y_MARGIN = 10;
    
    public static final int SOFTKEY_MARGIN = 12;
    /**
     * Six statistic label string ids, printed down the left column of the statistics screen and
     * paired in order with the six values printed on the right.
     */
    public static final int[] STATS_TEXT = {107, 166, 167, 168, 169, 106};

    /**
     * Menu option string ids for the post-goal screen, one row per game type, indexed by
     * manager.gameType; the row length also sets how many options the menu has.
     */
    public static final int[][] GAME_MENU_DATA = {
        {163, 62},
        {165, 163, 62},
        {114, 16},
        {114, 62},
        {114, 16}
    };

    public static final int[][] GAME_MENU_EXIT = {
        {-33, -16},
        {-33, -16},
        {-16, -16},
        {-1, -16},
        {-16, -16}
    };

    public static final int EXIT_MODE_SELECT = 0;
    public static final int EXIT_MODE_MAIN = 1;

    private static final int TELEPORT_ANIM_SPEED = 200; 

    /**
     * Digits and labels for the HUD bars use this font, which is opened once in loadImages and
     * also serves as the guard that the shared sprites are loaded.
     */
    private crlFont hudFont;

	public crlImagePacked ballImage;

	public crlImagePacked monkeyImage;


    private crlImagePacked bannana;
    private crlImagePacked bunch;
    private crlImagePacked platform;
    private crlImagePacked goal;
    private crlImagePacked softkeys;
    private crlImagePacked switches;
    private crlImagePacked conveyor;
    private crlImagePacked trampoline;
    private crlImagePacked bumper;
    private crlImagePacked teleport;
    private crlImagePacked spike;
    private crlImagePacked fan;

    /**
     * Ball sprite strips cached per player slot (four slots, indexed by player number), filled
     * lazily for both the current player and the time-attack ghost.
     */
    private crlImagePacked[] ballStore;
    private crlImagePacked face;

    private Image pivot;
    private Image clockImage;
    private Image playerStart;
    private Image hud;
    /**
     * Top-left of the view in world pixels after smoothing; renderWorld translates by its negation
     * so world objects can be drawn at their own coordinates.
     */
    private int cameraX, cameraY;
    private int oldCameraX, oldCameraY;
    private int centerX, centerY;
    /**
     * Goal position in world pixels, captured by onScreen while objects are culled and read later
     * in the same frame by renderGoalArrow.
     */
    private int goalX, goalY;
    /**
     * Sixteen object indices along the camera path, built by generateCamNodes; path nodes listed
     * here are not drawn as path lines.
     */
    private int[] camNodes = new int[16];
    
    private Graphics g;
    public static final int PLAYER_FRAME_TICK = 100;
    /**
     * Particle spawn handles reused by triggerSparks and triggerEndStars; -1 means no spawn has
     * been created yet.
     */
    private int sparkParticle = -1;
    private int starParticle = -1;


    public void update(int duration) {
        // The duration is cleared every update and set only when not paused. Everything driven by
        // it (particles, parallax and the player frame tick) therefore stops while STATE_PAUSED is
        // active.
        this.duration = 0;
        // lifespan is refreshed on every update, paused or not, and drives the banana, teleport,
        // conveyor and run animations, so those advance only as far as gameDuration does.
        lifespan = manager.gameDuration;
        // time stands still while paused
        if (manager.getState() != cPhysicsManager.STATE_PAUSED) {
            this.duration = duration;
            particles.tick(this.duration);
        }
    }

    public void setMonkey(crlImagePacked monkey, long fingerprint) {
    }

    /**
     * The particle image and parallax are set up on every call, but the shared sprites are opened
     * only the first time, when hudFont is still null. The ball strip is cached per player slot
     * and the character pack is looked up again each call from getCharacter, so calling this after
     * a player or character change swaps the visible sprites.
     */
    public void loadImages() {
        particles.setParticleImage(crlCanvas.gResourceManager.getIMPByID(cSponge.PARTICLES_IMP));
        loadParralax(getWidth(), getHeight(), stageType, false);

        if (hudFont == null) {
            hudFont = new crlFont();
            hudFont.open(crlCanvas.gResourceManager.getIMPByID(cSponge.FONT_HUD_IMP), 1, 0);

            switches = new crlImagePacked();
            switches.open(crlCanvas.gResourceManager.getImageByID(cSponge.SWITCH_PNG), SWITCH_WIDTH, SWITCH_HEIGHT, SWITCH_ANCHOR_X, SWITCH_ANCHOR_Y);

            goal = new crlImagePacked();
            goal.open(crlCanvas.gResourceManager.getImageByID(cSponge.GOAL_PNG), GOAL_WIDTH, GOAL_HEIGHT, GOAL_ANCHOR_X, GOAL_ANCHOR_Y);

            trampoline = new crlImagePacked();
            trampoline.open(crlCanvas.gResourceManager.getImageByID(cSponge.TRAMPOLINE_PNG), SPRING_WIDTH, SPRING_HEIGHT, SPRING_ANCHOR_X, SPRING_ANCHOR_Y);
            pivot = crlCanvas.gResourceManager.getImageByID(cSponge.PIVOT_PNG);

            bumper = new crlImagePacked();
            bumper.open(crlCanvas.gResourceManager.getImageByID(cSponge.BUMPER_PNG), BUMPER_FRAMES);
            spike = new crlImagePacked();
            spike.open(crlCanvas.gResourceManager.getImageByID(cSponge.SPIKE_PNG), SPIKE_FRAMES);
            fan = new crlImagePacked();
            fan.open(crlCanvas.gResourceManager.getImageByID(cSponge.FAN_PNG), FAN_FRAMES);
            face = new crlImagePacked();
            face.open(crlCanvas.gResourceManager.getImageByID(cSponge.LIVES_PNG), LIVE_FRAMES);
            teleport = new crlImagePacked();
            teleport.open(crlCanvas.gResourceManager.getImageByID(cSponge.WORMHOLE_PNG), WORMHOLE_FRAMES);
            softkeys = new crlImagePacked();
            softkeys.open(crlCanvas.gResourceManager.getImageByID(cSponge.HUD_SOFTKEYS_PNG), HUD_SOFTKEY_FRAMES);
            platform = new crlImagePacked();
            platform.open(crlCanvas.gResourceManager.getImageByID(cSponge.PLATFORM_PNG), PLATFORM_WIDTH, PLATFORM_HEIGHT, PLATFORM_ANCHOR_X, PLATFORM_ANCHOR_Y);

            bannana = crlCanvas.gResourceManager.getIMPByID(cSponge.BANANAROTATE_IMP);
            bunch = crlCanvas.gResourceManager.getIMPByID(cSponge.BANANABUNCH_IMP);
            conveyor = crlCanvas.gResourceManager.getIMPByID(cSponge.CONVEYOR_IMP);
            
            clockImage = crlCanvas.gResourceManager.getImageByID(cSponge.CLOCK_PNG);
            playerStart = crlCanvas.gResourceManager.getImageByID(cSponge.START_PNG);
            hud = crlCanvas.gResourceManager.getImageByID(cSponge.HUD_PNG);
        }

        if (ballStore == null) {
            ballStore = new crlImagePacked[4];
        }

        // Each player's ball is opened only once; later calls for the same player reuse the cached
        // strip, which renderGhost may also have filled.
        if (ballStore[manager.currentPlayer] == null) {
            ballImage = new crlImagePacked();
            ballImage.open(crlCanvas.gResourceManager.getImageByID(cSponge.PACK_BALLS[manager.currentPlayer]), BALL_FRAMES);
            ballStore[manager.currentPlayer] = ballImage;
        }
        ballImage = ballStore[manager.currentPlayer];

        //Loading Characters
        monkeyImage = crlCanvas.gResourceManager.getIMPByID(cSponge.PACK_CHARACTERS[manager.getCharacter()]);
    }
    
    public void setStageType(int stageType)
    {
        // Read by loadParralax inside loadImages, so the stage type has to be set before images
        // are loaded.
        this.stageType = stageType;
    }
    public int stageType;
    /**
     * Nothing is drawn until a graphics context, a manager and a loaded level all exist. centerX
     * and centerY are recomputed before updateCamera because the camera offsets the player by
     * centerX. The world is always drawn first, the state switch adds its overlay, and softkeys
     * are drawn last so they stay on top of every state.
     */
    public void render(Graphics g) {
        if (g == null || manager == null || !manager.loadedLevel) {
            return;
        }
        this.g = g;

        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        updateCamera();

        renderWorld();
        switch (manager.getState()) {
            case cPhysicsManager.STATE_PAN:
                renderLevelIntroMessage();
                renderPlayerIndicator();
                break;
            case cPhysicsManager.STATE_LEADIN:
            case cPhysicsManager.STATE_END_LEADOUT:
                doFade(this.g, manager.getState() == cPhysicsManager.STATE_LEADIN, 0xffffff);
                break;
            case cPhysicsManager.STATE_GOAL_SUMMARY:
                renderMessage();
                renderScoreSummary();
                break;
            case cPhysicsManager.STATE_UNLOCKED:
            case cPhysicsManager.STATE_STATISTICS:
            case cPhysicsManager.STATE_CONTINUE:
            case cPhysicsManager.STATE_GAMEOVER:
                renderPostGoalScreen();
                break;
            case cPhysicsManager.STATE_RESTART_LEADIN:
                doFade(this.g, true, 0xffffff);
                break;
            case cPhysicsManager.STATE_FLYUP:
                renderMessage();
                break;
            case cPhysicsManager.STATE_PAUSED:
                // pause menu
                renderHud();
                renderPauseMenu();
                // The fade level is cleared on every paused frame.
                fade = 0;
                break;
            default:
                renderHud();
                renderPlayerIndicator();
                break;
        }
        renderSoftKeys();
    }

    /**
     * Skipped entirely while paused, so the camera and its history freeze. The two previous
     * smoothed positions are kept in oldCamera and oldOldCamera; the new target places the player
     * horizontally centred and one third down the screen. Because the history holds smoothed
     * values, the result eases in: with a target of 300 and history 0, 0 the camera moves to 100,
     * then (300 + 100 + 0) / 3 = 133 on the next frame.
     */
    private void updateCamera() {
        if (cPhysicsManager.gameState == cPhysicsManager.STATE_PAUSED) {
            return;
        }
        oldOldCameraX = oldCameraX;
        oldOldCameraY = oldCameraY;
        oldCameraX = cameraX;
        oldCameraY = cameraY;
        int x = manager.getCameraX();
        int y = manager.getCameraY();
        // Camera y is clamped at 0 before conversion so the view never goes above the top of the
        // world.
        if (y < 0) {
            y = 0;
        }
        cameraX = toScreenCoord(x << 12) - centerX;
        cameraY = toScreenCoord(y << 12) - (getHeight() / 3);
        // smooth the camera over the last three frames
        cameraX = (cameraX + oldCameraX + oldOldCameraX) / 3;
        cameraY = (cameraY + oldCameraY + oldOldCameraY) / 3;
    }
    int oldOldCameraX, oldOldCameraY;

    /**
     * The background is drawn before the translation because the parallax takes the camera
     * position itself. Everything between the two translate calls uses world pixel coordinates,
     * and the translation has to be undone at the end or the HUD drawn afterwards would be offset.
     */
    private void renderWorld() {
        //Draw the background
        renderBackground();

        // move to game coordinates
        g.translate(-cameraX, -cameraY);

        renderObjecBackgrounds();
        renderGameObjects();


        // During lead-in, lead-out and the level pan the start marker bobs 30 pixels above the
        // player position in place of the player sprites.
        if (manager.getState() == cPhysicsManager.STATE_END_LEADOUT || manager.getState() == cPhysicsManager.STATE_LEADIN || manager.getState() == cPhysicsManager.STATE_PAN) {
            int x = cBaseRenderer.scaleCoord(manager.playerX);
            int y = cBaseRenderer.scaleCoord(manager.playerY);
            y -= 30;
            y += cBaseRenderer.bob(0, 10, 15);
            g.drawImage(playerStart, x, y, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            if (manager.gameType == cEntityManager.GAME_TYPE_TIME_ATTACK) {
                renderGhost();
            }
            // Any Throwable from renderPlayer is discarded, so the particles are still drawn and
            // the translation below is still removed.
            try {
                if (cPhysicsManager.gameState != cPhysicsManager.STATE_STATISTICS) {
                    renderPlayer();
                }
            } catch (Throwable t) {}
        }
        renderParticles();

        // remove game coordinate translation
        g.translate(cameraX, cameraY);
    }

    /**
     * The ghost path holds one sample per 250 ms of play starting at 250 ms, up to 400 samples.
     * The sample index comes from totalTime, is capped at the recorded count ghostIdx and at 399,
     * and the draw returns when it is negative (totalTime 0 gives -1).
     */
    private void renderGhost() {
        if (manager.ghostX == null) {
            // Not created
            return;
        }

        int index = Math.min(manager.ghostIdx, (manager.totalTime - 250) / 250);
        if (index > 399) {
            index = 399;
        } else if (index < 0) {
            return;
        }

        // A ghost that belongs to a player slot whose ball is not yet cached gets its strip opened
        // here, sharing ballStore with loadImages.
        if (manager.ghostPlayer != -1) {
            if (ballStore == null) {
                ballStore = new crlImagePacked[4];
            }

            if (ballStore[manager.ghostPlayer] == null) {
                ballStore[manager.ghostPlayer] = new crlImagePacked();
                ballStore[manager.ghostPlayer].open(crlCanvas.gResourceManager.getImageByID(
                    cSponge.PACK_BALLS[manager.ghostPlayer]), BALL_FRAMES);
            }
        }


        int x = manager.ghostX[index];
        int y = manager.ghostY[index];
        // Between samples the position is linearly interpolated by the remainder: totalTime 1375
        // gives index 4 and remainder 125, so the ghost sits halfway from sample 4 to sample 5.
        // The last recorded sample is drawn without interpolation.
        if (index != manager.ghostIdx) {
            // interpolate towards the next recorded position
            int x2 = manager.ghostX[index + 1];
            int y2 = manager.ghostY[index + 1];
            int remainder = (manager.totalTime - 250) % 250;

            int xdiff = x2 - x;
            int ydiff = y2 - y;
            int dx = xdiff * remainder;
            int dy = ydiff * remainder;

            int ixdiff = dx / 250;
            int iydiff = dy / 250;
            x += ixdiff;
            y += iydiff;
        }

        x = cBaseRenderer.scaleCoord(x);
        y = cBaseRenderer.scaleCoord(y);


        // The ghost's ball frame advances every 100 ms of game time. With no ghost player no ball
        // is loaded, so nothing is drawn.
        if (manager.ghostPlayer != -1) {
            ballStore[manager.ghostPlayer].draw(g, x, y, manager.totalTime / PLAYER_FRAME_TICK);
        }
    }

    /**
     * A bonus row, a title line and then the count-times-multiplier line, only appears once the
     * state has lasted longer than timer, which staggers the rows. The returned y is below the row
     * plus one extra text line of spacing, or unchanged when the row is not yet shown.
     */
    private int renderBonusScore(int y, int titleString, int count, int multiplierStringOffset, int totalPoints, int timer) {
        if (manager.getStateDuration() > timer) {
        	int x = centerX;
            y = headerFont.print(g, x, y, titleString);
            y = renderScore(y, count, multiplierStringOffset, totalPoints) + textFont.getHeight();
        }
        return y;
    }

    /**
     * Lays out one row as count, times sign, multiplier, equals sign and total at fixed x
     * positions; only the total uses six digits, and the returned y is the line after the total.
     */
    private int renderScore(int y, int count, int multiplierStringOffset, int totalPoints) {
        textFont.setAlign(0);
        textFont.printNumber(g, COUNT_VAL_X, y, count, 1);

        textFont.setAlign(0);
        textFont.print(g, RESULT_MUL_X, y, cUItext.TXT_TIMES);

        textFont.printNumber(g, RESULT_MUL_VAL_X, y, multiplierStringOffset, 1);

        textFont.print(g, RESULT_EQUAL_X, y, cUItext.TXT_EQUALS);
        y = textFont.printNumber(g, RESULT_SCORE_X, y, totalPoints, 6);
        return y;
    }

    /**
     * Outside time attack three bonus rows appear at 750, 1500 and 2250 ms of state time, the goal
     * row being left out for level type 3. The banana row shows bannanaTotal * 100 and the time
     * row divides the time bonus by its multiplier so the shown count times the multiplier gives
     * the bonus. Time attack uses its own summary instead.
     */
    private void renderScoreSummary() {
        int y = RESULT_Y;
        headerFont.setAlign(1);

        if (manager.gameType != cEntityManager.GAME_TYPE_TIME_ATTACK) {

            y = renderBonusScore(y, 87,
                manager.bannanaTotal * 100,
                manager.banBonusMultiplier,
                manager.banScoreBonus,
                RESULT_TIMER);

            y = renderBonusScore(y, 90,
                manager.timeScoreBonus / manager.timeBonusMultiplier,
                manager.timeBonusMultiplier,
                manager.timeScoreBonus,
                2 * RESULT_TIMER);

            if (cPhysicsManager.levelType != 3) {
                y = renderBonusScore(y,
                    99,
                    1000,
                    manager.goalScoreBonus,
                    manager.goalScoreBonus * 1000,
                    3 * RESULT_TIMER);
            }

            if (manager.getStateDuration() > (4 * RESULT_TIMER)) {

                y = headerFont.print(g, centerX, y, cUItext.TXT_TOTAL);
                // The total rises linearly over 1500 ms once 3000 ms have passed and is capped at
                // the final value: a total of 6000 shows 3000 at 3750 ms of state time.
                int stateDuration = manager.getStateDuration() - 4 * RESULT_TIMER;
                // count the total up over time
                int totalBonus = Math.min(manager.totalBonus, (manager.totalBonus * stateDuration) / (2 * RESULT_TIMER));
                headerFont.printNumber(g, centerX, y, totalBonus, 0);
            }
        } else {
            renderTimeAttackSummary();
        }
    }

    /**
     * Builds the post-goal screen for the unlocked, statistics, continue and game-over states. The
     * header string depends on the state; game over in time attack returns before drawing
     * anything, including the menu. Below the header come unlock text, the winner table, or the
     * statistics columns, and then the option list is rebuilt into manager.menuText on every frame
     * and drawn by renderOptionsMenu.
     */
    private void renderPostGoalScreen() {

        // Counts platforms whose collision timer is set, which appears as the fifth statistic.
        int count = 0;
        for (int i = 0; i < cBaseManager.collisionTimer.length; i++) {
            if (cBaseManager.collisionTimer[i] != 0) {
                count++;
            }
        }

        int stringId = 103;
        switch (cPhysicsManager.gameState) {
            case cPhysicsManager.STATE_UNLOCKED:
                if (cPhysicsManager.levelType + 1 < 3) {
                    stringId = 59;
                } else {
                    if (manager.newRandomUnlocked) {
                        stringId = 38;
                    } else {
                        stringId = 38;
                    }
                }
                break;
            case cPhysicsManager.STATE_CONTINUE:
                stringId = 8;
                break;
            case cPhysicsManager.STATE_GAMEOVER:
                stringId = 85;
                if (manager.gameType == cEntityManager.GAME_TYPE_TIME_ATTACK) {
                    return;
                }
                break;
            default:
                break;
        }

        headerFont.setAlign(1);
        int y = headerFont.print(g, centerX, STATS_HEADER_Y, stringId);
        y += STATS_Y_OFFS;

        int startY = y;

        switch (cPhysicsManager.gameState) {
            case cPhysicsManager.STATE_UNLOCKED:
                textFont.setAlign(1);
                if (cPhysicsManager.levelType + 1 < 3) {
                    y = textFont.print(g, centerX, y, cUItext.TXT_UNLOCKED);
                    y = textFont.print(g, centerX, y, 32 + cPhysicsManager.levelType + 1);
                } else {
                    if (manager.newRandomUnlocked) {
                        y = textFont.print(g, centerX, y, cUItext.TXT_RANDOM_MODE);
                    } else {
                        y = textFont.print(g, centerX, y, cUItext.TXT_SPECIAL_STAGES);
                    }

                }
                break;
            case cPhysicsManager.STATE_CONTINUE:
                break;
            case cPhysicsManager.STATE_GAMEOVER:
                if (manager.gameType == cEntityManager.GAME_TYPE_CHALLENGE || manager.gameType == cEntityManager.GAME_TYPE_RANDOM) {
                    int bestScore = 0;
                    int bestIndex = 0;
                    // The winner is the first player with the highest tracked score; with all
                    // scores zero no winner or score table is shown.
                    for (int i = 0; i < cEntityManager.multiplayTracking.length; i++) {
                        int score = cEntityManager.multiplayTracking[i][1];

                        if (bestScore < score) {
                            bestScore = score;
                            bestIndex = i;
                        }
                    }
                    if (bestScore != 0) {
                        y = headerFont.print(g, centerX, y, 124 + bestIndex);
                        y = headerFont.print(g, centerX, y, cUItext.TXT_WINNER);

                        for (int i = 0; i < cEntityManager.multiplayTracking.length; i++) {
                            textFont.setAlign(0);
                            textFont.print(g, COUNT_VAL_X, y, 124 + i);
                            textFont.setAlign(2);
                            y = textFont.printNumber(g, getWidth() - COUNT_VAL_X, y, cEntityManager.multiplayTracking[i][1], 6);
                        }
                    }
                }
                if (crlCanvas._mDemo) {
                    textFont.setAlign(1);
                    // The wrapped text is measured at the screen width minus both pan margins, and
                    // its height advances y past it.
                    int height = getPrintHeight(textFont, 173, getWidth() - 2 * PAN_X_MARGIN);
                    crlString str = crlResourceManager.mLocaleText[cUItext.TXT_THANKS_FOR_PLAYING];

                    textFont.printWrapped(g, PAN_X_MARGIN, y, getWidth() - 2 * PAN_X_MARGIN, height, str.get(), null, 0);
                    y += height;
                }

                break;
            default:
                int leftMargin = STATS_LEFT_MARGIN;
                textFont.setAlign(0);
                for (int i = 0; i < STATS_TEXT.length; i++) {
                    y = textFont.print(g, leftMargin, y, STATS_TEXT[i]);
                }
                // Values are right-aligned from the top of the label column again (startY), one
                // per label in the same order as STATS_TEXT. The two distance values are
                // totalDistance / 10000 and totalDistance / totalTime.
                int rightMargin = getWidth() - STATS_RIGHT_MARGIN;
                y = startY;
                textFont.setAlign(2);
                y = printReallyShortTime(textFont, g, rightMargin, y, manager.flyTime);
                y = printReallyShortTime(textFont, g, rightMargin, y, manager.freeFall);
                y = textFont.printNumber(g, rightMargin, y, manager.totalDistance / 10000, 4);
                y = textFont.printNumber(g, rightMargin, y, manager.totalDistance / manager.totalTime, 4);
                y = textFont.printNumber(g, rightMargin, y, count, 4);

                y = textFont.printNumber(g, rightMargin, y, manager.bannanaTotal, 4);
        }
        manager.menuText = new int[GAME_MENU_DATA[manager.gameType].length];

        int header = -1;
        y += MENU_BOTTOM_MARGIN;
        // statsMode 0 takes the option row for the game type, replaced by two options in the
        // continue state and by one option (two in demo builds, with a header) after game over or
        // an unlock. Any other statsMode shows a two-option menu under header 14, the same pair
        // the pause menu's second page uses.
        if (manager.statsMode == 0) {
            for (int i = 0; i < manager.menuText.length; i++) {
                manager.menuText[i] = GAME_MENU_DATA[manager.gameType][i];
            }
            if (manager.gameType == cEntityManager.GAME_TYPE_TIME_ATTACK && cEntityManager.multiplayTracking.length == 1) {
                manager.menuText[0] = 165;
            }

            if (cPhysicsManager.gameState == cPhysicsManager.STATE_CONTINUE) {
                manager.menuText = new int[2];
                manager.menuText[0] = 2;
                manager.menuText[1] = 3;
            } else if (cPhysicsManager.gameState == cPhysicsManager.STATE_GAMEOVER
                || cPhysicsManager.gameState == cPhysicsManager.STATE_UNLOCKED
                || ((manager.gameType == cEntityManager.GAME_TYPE_CHALLENGE || manager.gameType == cEntityManager.GAME_TYPE_RANDOM) && cPhysicsManager.gameState == cPhysicsManager.STATE_GAMEOVER)) {
                manager.menuText = new int[1];
                manager.menuText[0] = 4;
                if (crlCanvas._mDemo) {
                    header = 175;
                    manager.menuText = new int[2];
                    manager.menuText[0] = 3;
                    manager.menuText[1] = 2;
                }
            }
        } else {
            manager.menuText = new int[2];
            manager.menuText[0] = 3;
            manager.menuText[1] = 2;
            header = 14;
        }
        renderOptionsMenu(header, y);
    }

    /**
     * If the run was slower than a stored nonzero record, the record is shown first, then the
     * player's time on the left and the difference on the right of one line;
     * printReallyShortTime's returned y is ignored there so both share that line. Otherwise the
     * new time is shown as a record. A line per tracked player follows.
     */
    private void renderTimeAttackSummary() {
        int y = RESULT_Y;
        int x = centerX;
        headerFont.setAlign(1);
        if (manager.totalTime > cPhysicsManager.canvas.timeAttack[manager.levelId] && cPhysicsManager.canvas.timeAttack[manager.levelId] != 0) {
            y = headerFont.print(g, x, y, cUItext.TXT_LEVEL_RECORD);

            y = printShortTime(headerFont, g, x, y, cPhysicsManager.canvas.timeAttack[manager.levelId]);

            y += TIME_ATTACK_MARGIN;
            int imp = manager.totalTime - cPhysicsManager.canvas.timeAttack[manager.levelId];
            headerFont.setAlign(2);
            printReallyShortTime(headerFont, g, getWidth() - PAN_X_MARGIN, y, imp);
            headerFont.setAlign(0);
            y = printShortTime(headerFont, g, PAN_X_MARGIN, y, manager.totalTime);

        } else {
            y = headerFont.print(g, x, y, cUItext.TXT_NEW_RECORD);
            y = printShortTime(headerFont, g, x, y, manager.totalTime);
        }
        y += TIME_ATTACK_MARGIN;
        int margin = PAN_X_MARGIN;
        // sorted is filled with 0..n-1 and never reordered, so players are listed in tracking
        // order.
        int[] sorted = new int[cEntityManager.multiplayTracking.length];
        for (int i = 0; i < sorted.length; i++) {
            sorted[i] = i;
        }
        for (int i = 0; i < cEntityManager.multiplayTracking.length; i++) {
            int index = sorted[i];
            textFont.setAlign(0);
            textFont.print(g, margin, y, 137 + i);
            textFont.setAlign(1);
            if (cEntityManager.multiplayTracking[index][5] != 0) {
                printShortTime(textFont, g, x, y, cEntityManager.multiplayTracking[index][5]);
                textFont.setAlign(2);
                // The difference is taken against the level record; when it equals the player's
                // own time the record was zero and the difference is shown as 0.
                int t = cEntityManager.multiplayTracking[index][5] - cPhysicsManager.canvas.timeAttack[manager.levelId];
                if (t == cEntityManager.multiplayTracking[index][5]) {
                    t = 0;
                }
                y = printReallyShortTime(textFont, g, getWidth() - margin, y, t);
            } else {
                // Players without a recorded time get a short placeholder string in both the time
                // and the difference column.
                textFont.print(g, getWidth() - margin, y, new byte[] {45, 0});
                y = textFont.print(g, x, y, new byte[] {45, 0});
            }
        }

        manager.menuText = new int[1];
        manager.menuText[0] = 4;
        renderOptionsMenu(-1, y + MENU_BOTTOM_MARGIN);
    }

    /**
     * Builds a bar of any width from the HUD strip (HUD_IMAGE_SIZE wide). The first clip shows the
     * left width - 16 pixels of the image; the second positions the image so its last 16 columns
     * land at the bar's right end. For width 60 the left clip is 44 pixels and the image is drawn
     * 68 pixels left of x, so columns 112 to 127 fill x + 44 to x + 60. The clip is reset to the
     * full screen afterwards.
     */
    private void renderHudBorder(int x, int y, int width) {
        int borderWidth = HUD_BEVEL_SIZE;

        // The bar is centred vertically on y by moving up half the bevel size.
        y -= borderWidth / 2;
        int line = HUD_IMAGE_SIZE - borderWidth;

        // left part of the bar, then the right bevel from the end of the image
        g.setClip(x, y, width - borderWidth, HUD_HEIGHT);
        g.drawImage(hud, x, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(x + width - borderWidth, y, borderWidth + 1, HUD_HEIGHT);
        g.drawImage(hud, x + width - borderWidth - line, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, getWidth(), getHeight());
    }

    private void renderHud() {

        //Text
        renderGameInfo();

        //Arrow
        renderGoalArrow();

        //Text Message
        renderMessage();

    }

    /**
     * Draws the clock in every mode, the side bars only outside time attack, the banana tally in
     * level type 3, and the glide bar unless paused. In time attack the clock shows elapsed
     * seconds and hundredths; otherwise it shows the time left, so 12345 ms displays 12 and 34.
     */
    private void renderGameInfo() {

        int rightMargin = getWidth() - HUD_RIGHT_MARGIN;

        g.drawImage(clockImage, centerX, HUD_CLOCK_TOP, Graphics.TOP | Graphics.HCENTER);
        headerFont.setAlign(1);
        int x = centerX;
        if (manager.gameType == cEntityManager.GAME_TYPE_TIME_ATTACK) {
            headerFont.printNumber(g, x, HUD_CLOCK_MAJOR, manager.totalTime / 1000, 3);
            printHudNumber(x, HUD_CLOCK_MINOR, (manager.totalTime / 10) % 100, 2, 1);
        } else {
            int time = manager.timeLeft;
            // Under 100 ms the clock is forced to zero so it never shows a tiny residue.
            if (time < 100) {
                time = 0;
            }
            // flash the seconds during the last ten seconds
            if (time > 10000 || (((time / 200) % 2) == 0)) {
                headerFont.printNumber(g, x, HUD_CLOCK_MAJOR, time / 1000, 2);
            }

            printHudNumber(x, HUD_CLOCK_MINOR, (time / 10) % 100, 2, 1);

            // The right bars hold the character face with the life count and the score; the left
            // bars hold speed with its unit and the banana count with a bunch icon.
            renderHudBorder(getWidth() - (HUD_TOP_BAR_WIDTH + 1), HUD_TOP_LINE, HUD_TOP_BAR_WIDTH);
            renderHudBorder(getWidth() - (HUD_BOTTOM_BAR_WIDTH + 1), HUD_SECOND_LINE, HUD_BOTTOM_BAR_WIDTH);

            face.draw(g, getWidth() - HUD_HEAD_OFFSET, HUD_TOP_LINE, manager.getCharacter());
            printHudNumber(rightMargin, HUD_TOP_LINE, manager.lifeCount, 2, 2);

            printHudNumber(rightMargin, HUD_SECOND_LINE, cPhysicsManager.score, 6, 2);

            renderHudBorder(1, HUD_TOP_LINE, HUD_TOP_BAR_WIDTH);
            renderHudBorder(1, HUD_SECOND_LINE, HUD_BOTTOM_BAR_WIDTH);

            printHudNumber(HUD_LEFT_MARGIN, HUD_SECOND_LINE, manager.getRealSpeed(), 3, 0);

            hudFont.setAlign(0);
            hudFont.print(g, HUD_SPEED_MARGIN, HUD_SECOND_LINE, cUItext.TXT_KMH);


            printHudNumber(HUD_LEFT_MARGIN, HUD_TOP_LINE, manager.bannaCount, 3, 0);
            bunch.draw(g, HUD_BANNANA_MARGIN, HUD_TOP_LINE, 0);

        }
        if (cEntityManager.getLevelType() == 3) {
            headerFont.printNumber(g, x + HUD_BONUS_BANTOTAL, HUD_BONUS_LINE, manager.bannanaTotal, 3);
            headerFont.printChar(g, x + HUD_BONUS_SLASH, HUD_BONUS_LINE, (byte) '/');
            headerFont.printNumber(g, x + HUD_BONUS_COUNT, HUD_BONUS_LINE, manager.levelBannaCount, 3);
        }

        if (manager.getState() != cPhysicsManager.STATE_PAUSED) {
            renderGlideBar();
        }
    }

    /**
     * Only the challenge, time-attack and random modes show which player is active, using the
     * player label string at a fixed position.
     */
    private void renderPlayerIndicator() {
        if (manager.gameType != cEntityManager.GAME_TYPE_CHALLENGE &&
            manager.gameType != cEntityManager.GAME_TYPE_TIME_ATTACK &&
            manager.gameType != cEntityManager.GAME_TYPE_RANDOM) {
            return;
        }

        textFont.setAlign(0);
        textFont.print(g, CHAR_INDICATOR_X,  CHAR_INDICATOR_Y, 137 + manager.currentPlayer);
    }

    private void printHudNumber(int x, int y, int number, int length, int align) {

        hudFont.setAlign(align);
        hudFont.printNumber(g, x, y, number, length);

    }

    /**
     * Softkey frame 1 on the left appears only during play and the game pan; frame 0 on the right
     * appears in every state except pause. A text label is then printed above the left key for the
     * pan and the selection-driven states.
     */
    private void renderSoftKeys() {

        int rightMargin = getWidth() - 10;

        if (manager.getState() == cPhysicsManager.STATE_INPLAY
            || manager.getState() == cPhysicsManager.STATE_PAN_GAME) {
            // The left softkey is shown only in STATE_INPLAY and STATE_PAN_GAME. The right one is hidden while
            // paused.
            softkeys.draw(g, 10, getHeight() - 10, 1);
        }

        if (manager.getState() != cPhysicsManager.STATE_PAUSED) {
            softkeys.draw(g, rightMargin, getHeight() - 10, 0);

        }


        int skPaddingX = 5;

        if (manager.getState() == cPhysicsManager.STATE_PAN) {
            textFont.setAlign(0);
            textFont.print(g, skPaddingX, getHeight() - SOFTKEY_MARGIN, cUItext.TXT_START);
        } else if (manager.getState() == cPhysicsManager.STATE_STATISTICS
            || manager.getState() == cPhysicsManager.STATE_GAMEOVER
            || manager.getState() == cPhysicsManager.STATE_UNLOCKED
            || manager.getState() == cPhysicsManager.STATE_CONTINUE
            || manager.getState() == cPhysicsManager.STATE_GOAL_SUMMARY && manager.gameType == cEntityManager.GAME_TYPE_TIME_ATTACK
            || manager.getState() == cPhysicsManager.STATE_PAUSED) {
            textFont.setAlign(0);
            textFont.print(g, skPaddingX, getHeight() - SOFTKEY_MARGIN, cUItext.TXT_SELECT);
        }
    }

    /**
     * Glide time is converted to a percentage of the limit and drawn as 4-pixel blocks across a
     * 100-pixel bar centred on screen, so a full bar holds 25 blocks. The border is 20 pixels
     * wider, 10 on each side. Each block's colour is faded from dark red towards green by its
     * position: block 24 gives (24 * 256 / 100) * 4 = 244.
     */
    private void renderGlideBar() {
        int value = manager.glideTime * 100 / manager.glideTimeLimit;

        //Calculate mid value
        int startX = (getWidth() >> 1) - (GLIDE_BAR_WIDTH >> 1);

        //Draw border
        renderHudBorder(startX - 10, getHeight() - GLIDE_BAR_Y, GLIDE_BAR_WIDTH + 20);

        // Fill amount
        int step = 4;
        int amount = value / step;
        for (int i = 0; i < amount; i++) {
            int percentage = ((i << 8) / 100) * step;
            int index = getFade(0xBB0000, 0x00FF00, percentage);
            g.setColor(index);
            g.fillRect(startX + i * step, getHeight() - 15, step, GLIDE_FILL_HEIGHT);
        }
        // The colour is reset to white so later draws do not inherit the last fill colour.
        g.setColor(0xffffff);
    }
    int messageIdx;
    int messageTimer;

    /**
     * The timer and the rendered flag are reset only for a different message, so triggering the
     * current message again neither restarts nor re-shows it.
     */
    public void triggerMessage(int idx) {
        if (idx != messageIdx) {
            messageTimer = cCanvas.time;
            messageIdx = idx;
            msgRendered = false;
        }
    }

    public int getMessageDuration() {
        return cCanvas.time - messageTimer;
    }

    /**
     * A message is shown for 4500 ms from its trigger, then msgRendered is set and nothing is
     * drawn until a different message is triggered. Its vertical position follows a fixed-point
     * sine of the elapsed time scaled to half the screen height.
     */
    private void renderMessage() {
        if (msgRendered) {
            return;
        }

        int srcx = 0;
        int srcy = 0;
        int duration = getMessageDuration();
        if (duration < 4500) {

            srcx = centerX;
            // the message slides along a sine curve
            int msgOffset = cFixedPoint.toInt(cFixedPoint.sin((duration * 7 * 3000) >> 12) * (getHeight() >> 1));

            headerFont.setAlign(1);

            // During play, the end goal and fly-up, a goal accuracy rating is shown below the
            // centre for the first 2000 ms after a goal hit, except in time attack and level type
            // 3; accuracy 1 and 3 pick their own strings and any other value uses the default.
            // While paused the function returns before drawing the message at all.
            switch (manager.getState()) {
                case cPhysicsManager.STATE_INPLAY:
                case cPhysicsManager.STATE_END_GOAL:
                case cPhysicsManager.STATE_FLYUP:
                    if (manager.gameType != cEntityManager.GAME_TYPE_TIME_ATTACK &&
                        duration < 2000 &&
                        manager.hitGoal &&
                        cEntityManager.getLevelType() != 3) {
                        int index = 130;
                        if (manager.goalAccuracy == 1) {
                            index = 131;
                        } else if (manager.goalAccuracy == 3) {
                            index = 132;
                        }

                        headerFont.print(g, centerX, centerY + 25, index);
                    }
                    break;
                case cPhysicsManager.STATE_PAUSED:
                    return;
                default:
                    break;
            }

            
            srcy = msgOffset;
            // In multi-player modes the ready message is preceded by the current player's name,
            // and the message is printed below it.
            if ((manager.gameType == cEntityManager.GAME_TYPE_CHALLENGE || manager.gameType == cEntityManager.GAME_TYPE_TIME_ATTACK || manager.gameType == cEntityManager.GAME_TYPE_RANDOM) && messageIdx == cUItext.TXT_READY) {
                //Draw Player Name
                srcy = headerFont.print(g, srcx, srcy, 124 + manager.currentPlayer);
            }
            headerFont.print(g, srcx, srcy, messageIdx);
        } else {
            msgRendered = true;
        }
    }

    /**
     * The level's intro text is wrapped into a box three header lines tall, inset INTRO_MARGIN on
     * both sides; a tutorial panel is added when the level data names one, and any active message
     * is drawn on top.
     */
    private void renderLevelIntroMessage() {

        crlString val = crlResourceManager.mLocaleText[177 + manager.getLevelId()];

        headerFont.setAlign(1);

        int x = INTRO_MARGIN;
        int y = INTRO_LEVEL_Y;
        int width = getWidth() - (INTRO_MARGIN * 2);
        int height = headerFont.getHeight() * 3;


        headerFont.printWrapped(g, x, y, width, height, val.get(), null, 0);

        if (cPhysicsManager.levelData[manager.levelId][2] != -1) {
            renderTutorial();
        }

        renderMessage();
    }

    /**
     * The tutorial's height is found by measuring: printWrapped with a null graphics context is
     * called with one more line each time until it reports reaching the last character of the
     * text. The panel then sits TUTORIAL_MARGIN above the bottom of the screen, and the text
     * starts one line below the panel's top edge.
     */
    private void renderTutorial() {

        int x = 10;
        int w = getWidth() - 10 - 10 - 4;
        int tutorialOffset = cPhysicsManager.levelData[manager.levelId][2];
        crlString val = crlResourceManager.mLocaleText[238 + tutorialOffset];
        int lines = 1;
        int messageHeight = textFont.getHeight();
        int endIndex = val.length() - 1;

        byte[] buffer = val.get();
        // find the number of lines the text needs
        while (textFont.printWrapped(null, 0, 0, w, lines * messageHeight, buffer, null, 0) < endIndex) {
            lines++;
        }
        int height = lines * messageHeight;
        int y = getHeight() - height - TUTORIAL_MARGIN;

        renderMenuBackground(y, height);

        textFont.printWrapped(g, x, y + messageHeight, w, height, val.get(), null, 0);
    }

    /**
     * The goal's screen position is clamped into a rectangle inside the HUD margins; an arrow is
     * drawn only when clamping happened. Each clamp sets a side direction (0 right, 2 bottom, 4
     * left, 6 top) and the corner checks afterwards override with 1, 3, 5 or 7, so a goal beyond
     * the right and top edges ends with 7. goalX and goalY come from this frame's object pass,
     * since renderWorld runs before the HUD.
     */
    private void renderGoalArrow() {
        int arrowDir = -1;
        int x = goalX - cameraX;
        int y = goalY - cameraY;
        int right = getWidth() - HUD_RIGHT_MARGIN - ARROW_ANCHOR_X * 4;
        int bottom = getHeight() - 10 - ARROW_ANCHOR_Y * 2;
        int left = HUD_LEFT_MARGIN + GOAL_RENDER_MARGIN;
        int top = 50;

        if (x > right) {
            x = right;
            arrowDir = 0;
        }
        if (y > bottom) {
            y = bottom;
            arrowDir = 2;
        }

        if (x < left) {
            x = left;
            arrowDir = 4;
        }

        if (y < top) {
            y = top;
            arrowDir = 6;
        }

        if (y >= bottom && x >= right) {
            arrowDir = 1;
        }

        if (y >= bottom && x <= left) {
            arrowDir = 3;
        }

        if (y <= top && x <= left) {
            arrowDir = 5;
        }

        if (y <= top && x >= right) {
            arrowDir = 7;
        }

        if (arrowDir != -1) {
            // The colour fades from red to green as the goal gets closer, using the larger of the
            // x and y screen offsets: an offset of 400 gives 255 - 100 = 155 before the bob is
            // added, and 1020 or more clamps to 0.
            int dist = Math.max(Math.abs(goalX - cameraX), Math.abs(goalY - cameraY));

            int index = 255 - (dist >> 2);
            if (index < 0) {
                index = 0;
            }
            index += cBaseRenderer.bob(0, 60, 20);
            int color = getFade(0xff0000, 0x00ff00, index);

            if (cEntityManager.getLevelType() != 3) {
                cBaseRenderer.drawArrow(g, x, y, color, arrowDir);
            }
        }

        // While the player pans the level, four green arrows mark the left, right, top and bottom
        // edges.
        if (manager.getState() == cPhysicsManager.STATE_PAN_GAME) {
            cBaseRenderer.drawArrow(g, left, getHeight() >> 1, 0x00ff00, 9);
            cBaseRenderer.drawArrow(g, right, getHeight() >> 1, 0x00ff00, 8);
            cBaseRenderer.drawArrow(g, getWidth() >> 1, top, 0x00ff00, 10);
            cBaseRenderer.drawArrow(g, getWidth() >> 1, bottom, 0x00ff00, 11);
        }
    }

    private void renderParticles() {
        particles.paint(g);
    }

    /**
     * The selection is wrapped to the first option when it points past the current list, which
     * happens when the menu shrinks, such as from the six-option row to two options.
     */
    public void renderOptionsMenu(int header, int y) {
        if (manager.menuSelect > manager.menuText.length - 1) {
            manager.menuSelect = 0;
        }
        renderOptionsMenu(header, manager.menuText, manager.menuSelect, y);
    }
    boolean msgRendered;
    /**
     * Page 0 builds the pause options in order, adding the second option only for arcade, time
     * attack and practice, with the music entry toggling between two strings and the volume entry
     * offset by the current volume. Any other page shows a two-option menu under header 14. The
     * result is stored in manager.menuText so the selection and option count match what is drawn.
     */
    private void renderPauseMenu() {
        if (manager.pausePage == 0) {
            int[] options = new int[6];
            int idx = 0;
            

            options[idx++] = 11;

            if (manager.gameType == cEntityManager.GAME_TYPE_ARCADE
                || manager.gameType == cEntityManager.GAME_TYPE_TIME_ATTACK
                || manager.gameType == cEntityManager.GAME_TYPE_PRACTICE) {
                options[idx++] = 40;
            }
            options[idx++] = 151 + (cCanvas.isMusic ? 0 : 1);
            options[idx++] = 155 + cCanvas.audioVolume;

            options[idx++] = 16;
            
            manager.menuText = new int[idx];
            System.arraycopy(options, 0, manager.menuText, 0, idx);

            renderOptionsMenu(79, PAUSE_BACKGROUND_Y);
        } else {
            manager.menuText = new int[2];
            manager.menuText[0] = 3;
            manager.menuText[1] = 2;
            renderOptionsMenu(14, PAUSE_BACKGROUND_Y);

        }
    }

    /**
     * Finds the height that lets printWrapped reach the last character of a text, starting at 1
     * and growing by one header-font line per attempt, so the result is always 1 plus a whole
     * number of header lines whatever font is measured.
     */
    public static int getPrintHeight(crlFont font, int index, int menuWidth) {
        int y = 1;
        crlString val = crlResourceManager.mLocaleText[index];
        while (font.printWrapped(null, 0, 0, menuWidth, y, val.get(), null, 0) < val.length() - 1) {
            y += headerFont.getHeight();
        }
        return y;
    }

    /**
     * Sets manager.menuCount to the option count, then sizes the panel: option lines plus top and
     * bottom padding, plus the wrapped title and a gap when a title is given. With three options
     * and a 12-pixel text font that is 36 + 20 + 5 = 61 before the title. The selected option gets
     * arrows at fixed left and right positions, and every option is centred on screen.
     */
    private void renderOptionsMenu(int menuTitle, int[] menuText, int menuSelect, int y) {

        manager.menuCount = menuText.length;


        int height = ((textFont.getHeight() + MENU_OPTION_GAP) * menuText.length) + MENU_TEXT_START + MENU_BOTTOM_MARGIN;

        int width = getWidth() - MENU_TRIM_GAP * 4 - 1;

        int menuHeight = 0;
        if (menuTitle != -1) {
            menuHeight = getPrintHeight(headerFont, menuTitle, width);

            height += menuHeight + MENU_HEADER_GAP;

        }

        renderMenuBackground(y, height);

        int x = MENU_TRIM_GAP * 2;
        y += MENU_TEXT_START;
        int leftMargin = HUD_LEFT_MARGIN + GOAL_RENDER_MARGIN;
        int rightMargin = getWidth() - HUD_RIGHT_MARGIN - GOAL_RENDER_MARGIN;

        if (menuTitle != -1) {

            crlString val = crlResourceManager.mLocaleText[menuTitle];

            headerFont.setAlign(1);
            headerFont.printWrapped(g, x, y, width, menuHeight, val.get(), null, 0);
            y += MENU_HEADER_GAP + menuHeight;
        }

        textFont.setAlign(1);
        for (int i = 0; i < menuText.length; i++) {
            if (i == menuSelect) {
                cBaseRenderer.drawArrow(g, leftMargin, y, 0, 8);
                cBaseRenderer.drawArrow(g, rightMargin, y, 0, 9);
            }

            y = textFont.print(g, centerX, y, menuText[i]) + MENU_OPTION_GAP;
        }
    }

    /**
     * Fills a rounded panel inset by the background margin and outlines a second rounded rectangle
     * a further trim gap inside it, whose corner arc is reduced by the same gap so the two curves
     * stay parallel.
     */
    private void renderMenuBackground(int y, int height) {
        g.setColor(MENU_BACKGROUND_COLOUR);
        g.fillRoundRect(MENU_BACKGROUND_MARGIN, y, getWidth() - MENU_BACKGROUND_MARGIN * 2, height, MENU_BACKGROUND_BEVEL, MENU_BACKGROUND_BEVEL);
        g.setColor(MENU_TRIM_COLOUR);
        g.drawRoundRect(MENU_BACKGROUND_MARGIN + MENU_TRIM_GAP, y + MENU_TRIM_GAP,
            (getWidth() - MENU_BACKGROUND_MARGIN * 2) - MENU_TRIM_GAP * 2 - 1, height - MENU_TRIM_GAP * 2 - 1, MENU_BACKGROUND_BEVEL - MENU_TRIM_GAP, MENU_BACKGROUND_BEVEL - MENU_TRIM_GAP);
    }
	private int duration;
    /**
     * The parallax scrolls by the frame duration except while paused, then is drawn at the camera
     * position.
     */
    private void renderBackground() {
        if (cPhysicsManager.gameState != cPhysicsManager.STATE_PAUSED) {
            parralax.tick(duration);
        }
        parralax.draw(g, cameraX, cameraY);
    }
    private int lifespan;
    int playerAnimFrame;
    int frameTick;
    int drawType;

    /**
     * Hidden while a teleport is running. The sprite sequence is chosen by priority: flying,
     * falling out or time up, fly-up, falling, end goal, then walk or run. playerAnimFrame,
     * frameTick and drawType persist across frames, and the frame is reset to 0 whenever the
     * sequence changes. The ball is drawn after the character so it appears in front, or as two
     * half-height slices beside the character while flying.
     */
    private void renderPlayer() {
        if (manager.teleportTimer != -1) {
            return;
        }

    	int x = manager.playerX;
        int y = manager.playerY;
        int realX = cBaseRenderer.toScreenCoord(x << 12);
        int realY = cBaseRenderer.toScreenCoord(y << 12);

        int angle = manager.getPlayerBallAngle();
        // Angles are normalised into 0..359 so that -30 becomes 330 and later divisions by 60 and
        // 23 stay non-negative.
        angle = angle % 360;
        if (angle < 0) {
            angle += 360;
        }

        int dir = manager.getPlayerDirection();
        int trans = 0;
        if (dir == -1) {
            // mirror horizontally
            trans = 8192;
        }


        int oldDrawType = drawType;
        // The frame counter advances once per full 100 ms of accumulated frame time, with the
        // remainder carried to the next frame.
        frameTick += duration;
        while (frameTick > PLAYER_FRAME_TICK) {
            frameTick -= PLAYER_FRAME_TICK;
            playerAnimFrame++;
        }

        int diff = (manager.timeStamp - manager.jumpTime);
        // A jump counts as flying only between 100 and 300 ms after the jump time.
        boolean jumped = (diff < 300 && diff > 100);

        boolean flying = jumped || manager.flying;

        if (flying) {
            drawType = CHAR_FLY_SEQUENCE;
            // While flying the frame alternates between 0 and 1 every 100 ms; low thrust (under
            // 819) moves it to 3 or 4, medium thrust (under 1365) and the jump window fix it at 2.
            playerAnimFrame = (lifespan / PLAYER_FRAME_TICK) % 2;
            if (!jumped) {
                if (manager.flyThrust < 819) {
                    playerAnimFrame += 3;
                } else if (manager.flyThrust < 1365) {
                    playerAnimFrame = 2;
                }
            } else {
                playerAnimFrame = 2;
            }
        } else if (manager.fallout || manager.timeup) {
            drawType = CHAR_FALLOUT_SEQUENCE;
            playerAnimFrame = lifespan / (2 * PLAYER_FRAME_TICK);
            trans = 0;
        } else if (manager.getState() == cPhysicsManager.STATE_GOAL_SUMMARY ||
            manager.getState() == cPhysicsManager.STATE_FLYUP ||
            (cBaseManager.collisionType == 0 &&
                 manager.getStateDuration() < 2000 &&
                 manager.getState() == cPhysicsManager.STATE_INPLAY)) {
            drawType = CHAR_FLYUP_SEQUENCE;

        } else if (cBaseManager.collisionType == 0 &&
            manager.getCollisionTime() > 300) {
            drawType = CHAR_FALL_SEQUENCE;
        } else if (manager.getState() == cPhysicsManager.STATE_END_GOAL) {
            drawType = CHAR_GOAL_SEQUENCE;
            playerAnimFrame = lifespan / (PLAYER_FRAME_TICK * 2);
        } else {
            // Running frames come from lifespan and are reversed when facing left (frame 3 becomes
            // 5); walking frames follow the ball angle, 0..5 across a full turn (330 degrees gives
            // 5).
            if (drawType == CHAR_RUN_SEQUENCE) {
                playerAnimFrame = (lifespan / PLAYER_FRAME_TICK) % CHAR_SEQUENCE_LENGTH;
                if (dir == -1) {
                    if (manager.character == 2) {
                        trans = 0;
                    }
                    playerAnimFrame = CHAR_SEQUENCE_LENGTH - playerAnimFrame;
                }
            } else {
                playerAnimFrame = angle / 60;
            }

            // The switch between run and walk happens only when the frame is on a multiple of the
            // sequence length, so a cycle is never cut in the middle; speeds between 30 and 60
            // keep the current sequence.
            if (manager.getRealSpeed() > 60 && playerAnimFrame % CHAR_SEQUENCE_LENGTH == 0) {
                drawType = CHAR_RUN_SEQUENCE;
            } else if (manager.getRealSpeed() < 30 && playerAnimFrame % CHAR_SEQUENCE_LENGTH == 0) {
                drawType = CHAR_WALK_SEQUENCE;
            } else if (drawType != CHAR_RUN_SEQUENCE && drawType != CHAR_WALK_SEQUENCE) {
                drawType = CHAR_WALK_SEQUENCE;
            }
        }

        if (oldDrawType != drawType) {
            playerAnimFrame = 0;
        }

        // Math.abs keeps the frame within the sequence when the counter is negative: fly frame 3
        // gives 3 + 6 * 8 = 51.
        int index = Math.abs(playerAnimFrame % CHAR_SEQUENCE_LENGTH) + (drawType * CHAR_SEQUENCE_LENGTH);
        if (manager.character == 2) {
            if (drawType == CHAR_WALK_SEQUENCE && dir == -1) {
                monkeyImage.draw(g, realX + 2, realY + 4, index, trans);
            } else {
                monkeyImage.draw(g, realX + 3, realY + 4, index, trans);
            }
        } else {
            monkeyImage.draw(g, realX, realY, index, trans);
        }

        if (flying) {
            int frame = 4;
            Image image = ballImage.getImage();

            g.drawRegion(image, frame * BALL_SIZE, 0, BALL_SIZE, BALL_SIZE / 2,
                0, realX - (BALL_SIZE / 2), realY - (BALL_SIZE / 2), Graphics.HCENTER | Graphics.VCENTER);
            g.drawRegion(image, frame * BALL_SIZE, 0, BALL_SIZE, BALL_SIZE / 2,
                0, realX + (BALL_SIZE / 2), realY - (BALL_SIZE / 2), Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // The ball frame runs from 16 at angle 0 down to 1 at 359 degrees, one frame per 23
            // degrees.
            int ballAnim = (BALL_FRAMES - (angle / 23));

            //Draw the ball last, so it's in front
            ballImage.draw(g, realX, realY, ballAnim);
        }
    }

    //Draw a line of platform segments
    private void renderPlatformLine(int x1, int y1, int x2, int y2, int length, int type, boolean rotating, int timeStamp) {

        // Draws platform cells along the segment using 12-bit fixed-point steps. The cell count is
        // the length over PLATFORM_WIDTH rounded up, and one extra cell is drawn so both ends are
        // covered: length 20 gives 3 steps and 4 cells. Zero or negative lengths draw nothing.
        int precision = PLATFORM_PRECISION;
        int segmentSize = PLATFORM_WIDTH;
        int cells = length / segmentSize;

        if (cells * segmentSize < length) {
            cells++;
        }

        if (cells <= 0) {
            return;
        }

        int dx = ((x2 - x1) << precision) / cells;
        int dy = ((y2 - y1) << precision) / cells;
        cells++;


        int px = x1 << precision;
        int py = y1 << precision;

        int shift = precision;

        //If it's moving, use alternate cell
        int cell = rotating ? type : type + 7;
        for (int i = 0; i < cells; i++) {

            int x = px >> shift;
            int y = py >> shift;

            platform.draw(g, x, y, cell);

            //Step along the line
            px += dx;
            py += dy;

            // For a collapsing platform, py is put through cFixedPoint.mul with 4096 plus the
            // falling offset after each step, so the displacement builds up along the line.
            if (timeStamp > 0) {
                py = cFixedPoint.mul(py, 4096 + timeStamp);
            }
        }
    }

    private boolean hasFlag(int value, int flag) {
        return (value & flag) > 0;
    }

    /**
     * Starts from the first object whose type is 1 (object 0 when there is none) and follows
     * target links to fill all sixteen slots; once a link returns -1, every remaining slot stays
     * -1.
     */
    public void generateCamNodes() {
        int[] objects = manager.getObjectList();
        int camNode = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == 1) {
                camNode = i;
                break;
            }
        }

        int index = camNode;
        for (int i = 0; i < camNodes.length; i++) {
            camNodes[i] = index;
            if (index != -1) {
                index = manager.getTargetNode(index);
            }
        }
    }
//Draw object backgrounds
    private void renderObjecBackgrounds() {
        // Draws path lines beneath the objects for every object, without the active or on-screen
        // checks used for the objects themselves. A chained platform draws two parallel rails, 10
        // pixels either side, to the next later object of type 2 whose direction byte matches; a
        // swinging platform draws one line to its target node. Path nodes draw a line to their
        // target unless they belong to the camera path.
        int[] objects = manager.getObjectList();
        cBaseManager.Vector2d[] locations = manager.getObjectLocations();
        for (int i = 0; i < objects.length; i++) {
            int drawX = cBaseRenderer.toScreenCoord(locations[i].x);
            int drawY = cBaseRenderer.toScreenCoord(locations[i].y);

            int[] v = manager.getFields(i);

            switch (objects[i]) {
                case cPhysicsManager.BASIC_PLATFORM:
                    int flags = v[2];

                    if (hasFlag(flags, cPhysicsManager.PLATFORM_INFO_CHAINED)) {
                        int dir = v[2] >> 8;
                        for (int j = i + 1; j < objects.length; j++) {
                            if (j != i && objects[j] == 2) {
                                int nextdir = manager.getFields(j)[2] >> 8;
                                if (nextdir == dir) {
                                    int drawX2 = cBaseRenderer.toScreenCoord(locations[j].x);
                                    int drawY2 = cBaseRenderer.toScreenCoord(locations[j].y);
                                    cBaseRenderer.drawFatLine(g, drawX - 10, drawY, drawX2 - 10, drawY2,
                                        PATH_EDGE_COLOUR, PATH_INNER_COLOUR);
                                    cBaseRenderer.drawFatLine(g, drawX + 10, drawY, drawX2 + 10, drawY2,
                                        PATH_EDGE_COLOUR, PATH_INNER_COLOUR);
                                    break;
                                }
                            }
                        }
                    } else if (hasFlag(flags, cPhysicsManager.PLATFORM_INFO_SWING)) {
                        int target = manager.getTargetNode(i);
                        //Draw the path to the target node
                        if (target != -1) {
                            int drawX2 = cBaseRenderer.toScreenCoord(locations[target].x);
                            int drawY2 = cBaseRenderer.toScreenCoord(locations[target].y);
                            cBaseRenderer.drawFatLine(g, drawX, drawY, drawX2, drawY2,
                                PATH_EDGE_COLOUR, PATH_INNER_COLOUR);
                        }
                    }

                    break;
                case cPhysicsManager.PATH_NODE:
                    boolean show = true;
                    for (int j = 0; j < camNodes.length; j++) {
                        if (camNodes[j] == i) {
                            show = false;
                            break;
                        }
                    }
                    if (show) {
                        int target = manager.getTargetNode(i);

                        if (target != -1) {
                            int drawX2 = cBaseRenderer.toScreenCoord(locations[target].x);
                            int drawY2 = cBaseRenderer.toScreenCoord(locations[target].y);
                            cBaseRenderer.drawFatLine(g, drawX, drawY, drawX2, drawY2,
                                PATH_EDGE_COLOUR, PATH_INNER_COLOUR);
                        }
                    }

                    break;
            }
        }
    }

    /**
     * Culls by comparing the position with the camera plus a 50-pixel margin, using the width and
     * height fields. Platforms with a nonzero angle or fifth field are always kept; otherwise only
     * their vertical position is tested. The goal records its position for the arrow and then
     * falls through to the same vertical-only test used by conveyors. Types not listed, such as
     * fans, trampolines, walls and annotations, always pass.
     */
    private boolean onScreen(int drawX, int drawY, int type, int index) {
        int dx = drawX - cameraX;
        int dy = drawY - cameraY;
        int margin = 50;
        switch (type) {
            case cPhysicsManager.BASIC_PLATFORM:
                if (manager.getFields(index)[4] != 0 || manager.platformAngles[index] != 0) {
                    break;
                }
                if (dy < -margin || dy > height + margin) {
                    return false;
                }
                break;
            case cPhysicsManager.BANNANA:
            case cPhysicsManager.BANANNA_BUNCH:
            case cPhysicsManager.BUMPER:
            case cPhysicsManager.SPIKES:
            case cPhysicsManager.SWITCH:
            case cPhysicsManager.TELEPORT:
                if (dx < -margin || dy < -margin || dx > width + margin || dy > height + margin) {
                    return false;
                }
                break;
            case cPhysicsManager.GOAL:
                goalX = drawX;
                goalY = drawY;
            case cPhysicsManager.CONVEYOR_BELT:
                if (dy < -margin || dy > height + margin) {
                    return false;
                }
                break;
        }
        return true;

    }

    /**
     * Visits every object, skipping inactive ones and ones onScreen rejects, and dispatches by
     * type. Bananas and bunches bob by a shared offset from gameDuration and animate one frame per
     * 200 ms of lifespan, as do teleports.
     */
    private void renderGameObjects() {
        int[] objects = manager.getObjectList();
        cBaseManager.Vector2d[] locations = manager.getObjectLocations();
        int bob = cBaseRenderer.scaleCoord(cBaseRenderer.bob(0, 5, 20, manager.gameDuration));
        int xx = 0;
        int yy = 0;
        int count = 0;
        for (int i = 0; i < objects.length; i++) {
            boolean render = manager.getObjectActive()[i];
            if (render) {
                xx = cBaseRenderer.toScreenCoord(locations[i].x);
                yy = cBaseRenderer.toScreenCoord(locations[i].y);
                //Only render if on screen
                render = onScreen(xx, yy, objects[i], i);
            }
            if (render) {

	            int[] v = manager.getFields(i);
	            int type = objects[i];
	            count++;
	            switch (type) {
	                case cPhysicsManager.BASIC_PLATFORM:
	                    renderPlatform(i, xx, yy, v);
	                    break;
	                case cPhysicsManager.BANNANA:
	                    bannana.draw(g, xx, yy + bob, lifespan / (PLAYER_FRAME_TICK * 2));
	                    break;
	                case cPhysicsManager.BANANNA_BUNCH:
	                    bunch.draw(g, xx, yy + bob, lifespan / (PLAYER_FRAME_TICK * 2));
	                    break;
	                case cPhysicsManager.BUMPER:
	                    // Bumpers and spikes show their hit frame for 300 ms after a collision,
	                    // when they are the last object hit and no other collision index is
	                    // current.
	                    if (i == manager.lastCollision && (manager.collisionIndex == -1 ||
	                        manager.collisionIndex == manager.lastCollision) &&
	                        manager.getCollisionTime() < 300) {
	                        bumper.draw(g, xx, yy, 1);
	                    } else {
	                        bumper.draw(g, xx, yy, 0);
	                    }
	                    break;
	                case cPhysicsManager.FAN:
	                    renderFan(xx, yy, v);
	                    break;
	                case cPhysicsManager.SPIKES:
	                    if (i == manager.lastCollision && (manager.collisionIndex == -1 ||
	                        manager.collisionIndex == manager.lastCollision) &&
	                        manager.getCollisionTime() < 300) {
	                        spike.draw(g, xx, yy, 1);
	                    } else {
	                        spike.draw(g, xx, yy, 0);
	                    }
	                    break;
	                case cPhysicsManager.SWITCH:
	                    renderSwitch(xx, yy, v);
	                    break;
	                case cPhysicsManager.TELEPORT:
	                	teleport.draw(g, xx, yy, lifespan / (PLAYER_FRAME_TICK * 2));
	                	break;
	                case cPhysicsManager.GOAL:
	                    renderGoal(i, v);
	                    break;
	                case cPhysicsManager.CONVEYOR_BELT:
	                    renderConveyor(i, v);
	                    break;
	                case cPhysicsManager.TRAMPOLINE:
	                    renderTrampoline(i, xx, yy);
	                    break;
	                case cPhysicsManager.WALL:
	                    renderWall(i);
	                    break;
	                case cPhysicsManager.ANNOTATION:
	                    // Annotation text is wrapped into a box 100 pixels narrower than the
	                    // screen, centred on the object and bobbing with the bananas.
	                    int width = getWidth() - 100;
	                    int textId = 249 + v[2];

	                    crlString str = crlResourceManager.mLocaleText[textId];

	                    textFont.printWrapped(g, xx - (width / 2), yy + bob, width, ANNOTATION_TEXT_HEIGHT, str.get(), null, 0);
	                    break;
	            }
	        }
        }
    }

    /**
     * The angle in the fourth field picks the frame and the direction of the strip: 45 to 134
     * degrees stacks frame 1 downward, 135 to 224 lays frame 3 across from x plus the width field,
     * 225 to 315 stacks frame 0 down from the same x offset, and anything else lays frame 2 across
     * from y plus the height field. The copy count is the covered extent over the frame size plus
     * one: a height of 40 with 8-pixel frames draws 6 copies.
     */
    private void renderFan(int x, int y, int[] v) {
        int angle = v[3];
        int mod = 1;
        int dx = 0;
        int dy = 0;
        int frame;
        int width;
        int len;
        int limit;

        int x2 = x;
        int y2 = y;

        if (angle >= 45 && angle <= 315) {
            if (angle < 135) {
                frame = 1;
                width = fan.getWidth(frame);
                len = width;
                limit = (v[1]) / fan.getHeight(frame);
                dy = len;
            } else if (angle < 225) {
                frame = 3;
                width = fan.getHeight(frame);
                len = fan.getWidth(frame);
                limit = (v[0]) / len;
                dx = width;
                x2 += v[0];
            } else {
                frame = 0;
                width = fan.getWidth(frame);
                len = width;
                limit = (v[1]) / fan.getHeight(frame);
                dy = len;
                x2 += v[0];
            }
        } else {
            frame = 2;
            width = fan.getHeight(frame);
            len = fan.getWidth(frame);
            limit = (v[0]) / len;
            dx = width;
            y2 += v[1];
        }


        limit++;

        for (int i = 0; i < limit; i++) {
            fan.draw(g, x2, y2, frame);
            x2 += dx;
            y2 += dy;
        }
    }

    /**
     * A wall is drawn as a thick line between its first two segment points, and only when it has a
     * target node and both points exist.
     */
    private void renderWall(int i) {
        int target = manager.getTargetNode(i);

        if (target != -1) {
            int start = cBaseManager.getSegmentStart(i);
            cBaseManager.Vector2d a = cBaseManager.line[start];
            cBaseManager.Vector2d b = cBaseManager.line[start + 1];

            if (a == null || b == null) {
                return;
            }
            int x1 = cBaseRenderer.toScreenCoord(a.x);
            int y1 = cBaseRenderer.toScreenCoord(a.y);

            int x2 = cBaseRenderer.toScreenCoord(b.x);
            int y2 = cBaseRenderer.toScreenCoord(b.y);


            cBaseRenderer.drawFatLine(g, x1, y1, x2, y2, 0xAAAAAA, 0x505050);

        }
    }

    /**
     * When this trampoline was the last object hit, its top is raised 4 pixels and drops one pixel
     * per 50 ms of collision time, never below 0: 120 ms gives 2. The base frame is drawn first, 5
     * pixels below, with the spring top over it.
     */
    private void renderTrampoline(int i, int x, int y) {
        int trampolineSpring = 0;

        if (i == manager.lastCollision && (manager.collisionIndex == -1 ||
            manager.collisionIndex == manager.lastCollision)) {
        	trampolineSpring = 4 - manager.getCollisionTime() / SPRING_TIMER;
        	if(trampolineSpring < 0) {
        		trampolineSpring = 0;
        	}
        }

        trampoline.draw(g, x, y + SPRING_OFFSET, 1);
        trampoline.draw(g, x, y - trampolineSpring, 0);
    }

    /**
     * The first field picks the switch frame and the second its orientation, turned into a
     * rotation of 90, 180 or 270 degrees; any other orientation draws it unrotated.
     */
    private void renderSwitch(int x, int y, int[] fields) {
        int angle = 0;
        switch (fields[1]) {
            case cPhysicsManager.SWITCH_ORENTATION_DOWN:
                angle = 180;
                break;
            case cPhysicsManager.SWITCH_ORENTATION_LEFT:
                angle = 270;
                break;
            case cPhysicsManager.SWITCH_ORENTATION_RIGHT:
                angle = 90;
                break;
        }
        switches.draw(g, x, y, fields[0], angle);
    }

    /**
     * The belt is tiled from the first segment point to the x of the second: a left cap, middle
     * tiles while there is room before the right cap, then the right cap. Animation steps one
     * frame per 100 ms of lifespan, reversed when the first field is not positive.
     */
    private void renderConveyor(int i, int[] fields) {
        int start = cBaseManager.getSegmentStart(i);

        int x = cBaseRenderer.toScreenCoord(cBaseManager.line[start].x);
        int y = cBaseRenderer.toScreenCoord(cBaseManager.line[start].y);
        int x2 = cBaseRenderer.toScreenCoord(cBaseManager.line[start + 1].x);

        int direction = fields[0] > 0 ? 1 : -1;

        // The modulo can come out negative, so it is brought back into 0..2: lifespan 1050 moving
        // forward gives -10 % 3 = -1, corrected to 2, which selects frame 0.
        int move = -((lifespan * direction) / CONVEYOR_SPEED) % CONVEYOR_FRAMES;

        if (move < 0) {
            move += CONVEYOR_FRAMES;
        }

        int frame = CONVEYOR_FRAMES - 1 - move;

        // Within the belt strip, frames 0 to 2 are left caps, 3 to 5 middle tiles and 6 to 8 right
        // caps.
        int leftIndex = frame;
        int rightIndex = 6 + frame;
        int rightW = conveyor.getWidth(rightIndex);

        int ex = x;

        conveyor.draw(g, ex, y, leftIndex);
        ex += conveyor.getWidth(leftIndex);
        int centerIndex = (frame % CONVEYOR_FRAMES) + CONVEYOR_FRAMES;
        int centerW = conveyor.getWidth(centerIndex);
        while (ex < x2 - rightW) {
            conveyor.draw(g, ex, y, centerIndex);
            ex += centerW;
        }
        conveyor.draw(g, ex, y, rightIndex);
    }

    /**
     * Splits the goal into six stretches laid end to end from the segment start, with lengths
     * taken from the fields (the third halved and used twice), positioned in unscaled units and
     * scaled inside renderGoalChunk. Each stretch is drawn with its own direction value 0 to 5,
     * which selects the frame row and whether it is mirrored.
     */
    private void renderGoal(int i, int[] v) {
        int goalIndex = cBaseManager.getSegmentStart(i);
        int y = cBaseRenderer.toScreenCoord(cBaseManager.line[goalIndex].y) + GOAL_ANCHOR_Y;
        int leftLength = v[0];
        int space = v[1];
        int bevelLength = v[2] >> 1;
        int goalCenterScale = bevelLength;
        int rightLength2 = v[3];
        int afterRight = v[4];

        int posX = (cBaseManager.line[goalIndex].x >> 12);

        int left = posX;
        int goalCenterX = posX + leftLength;
        int spaceStart = posX + leftLength + space;
        int right = posX + leftLength + space + bevelLength;
        int afterRight2 = posX + leftLength + space + bevelLength + goalCenterScale;
        int afterRight3 = posX + leftLength + space + bevelLength + goalCenterScale + rightLength2;

        renderGoalChunk(spaceStart, y, bevelLength, 2);
        renderGoalChunk(goalCenterX, y, space, 1);
        renderGoalChunk(left, y, leftLength, 0);
        renderGoalChunk(right, y, goalCenterScale, 3);
        renderGoalChunk(afterRight2, y, rightLength2, 4);
        renderGoalChunk(afterRight3, y, afterRight, 5);
    }

    /**
     * The colour comes from the first flag that matches, in the order chained, collapse, seesaw,
     * moving, reversed, swing, with cyan as default, and is decided on the first segment only. The
     * first segment's length is doubled unless the platform has exactly two segments. The pivot is
     * drawn only when at least one segment exists and the platform has not started falling.
     */
    private void renderPlatform(int p, int drawX, int drawY, int[] v) {
        int flags = v[2];

        int index = -1;
        boolean rotating = false;
        int start = cBaseManager.getSegmentStart(p);

        int segmentMax = manager.segCount(p);

        //Falling platform
        int falling = 0;
        // A collapsing platform starts falling once its collision is older than the collapse time,
        // and the offset grows by one per 4 ms after that: 400 ms past the collapse time gives
        // 100.
        if (cBaseManager.isFlag(flags, cPhysicsManager.PLATFORM_INFO_COLLAPSE) && cBaseManager.collisionTimer[p] != 0
            && manager.gameDuration - cBaseManager.collisionTimer[p] > cEntityManager.PLATFORM_COLLAPSE_TIME) {
            falling = (manager.gameDuration - cBaseManager.collisionTimer[p] - cEntityManager.PLATFORM_COLLAPSE_TIME) / 4;
        }

        for (int i = 0; i < segmentMax; i++) {
            if (index == -1) {
                index = PLATFORM_CYAN;
                if (hasFlag(flags, cPhysicsManager.PLATFORM_INFO_CHAINED)) {
                    index = PLATFORM_RED;
                } else if (hasFlag(flags, cPhysicsManager.PLATFORM_INFO_COLLAPSE)) {
                    index = PLATFORM_ORANGE;
                } else if (hasFlag(flags, cPhysicsManager.PLATFORM_INFO_SEESAW)) {
                    index = PLATFORM_MAUVE;
                } else if (hasFlag(flags, cPhysicsManager.PLATFORM_INFO_MOVING)) {
                    index = PLATFORM_GREEN;
                } else if (hasFlag(flags, cPhysicsManager.PLATFORM_INFO_REVERSED)) {
                    index = PLATFORM_YELLOW;
                } else if (hasFlag(flags, cPhysicsManager.PLATFORM_INFO_SWING)) {
                    index = PLATFORM_BLUE;
                }
                rotating = p == manager.closestIndex;
            }

            int len = manager.segLen(p, i);
            int s = cBaseRenderer.toScreenCoord((len << 12) * (i == 0 && segmentMax != 2 ? 2 : 1));
            renderPlatformLine(cBaseRenderer.toScreenCoord(cBaseManager.line[start].x),
                               cBaseRenderer.toScreenCoord(cBaseManager.line[start].y),
                               cBaseRenderer.toScreenCoord(cBaseManager.line[start + 1].x),
                               cBaseRenderer.toScreenCoord(cBaseManager.line[start + 1].y), s,
                               index, rotating, falling);
            start++;
        }
        if (index != -1 && falling == 0) {
        	//Render pivot for platform
            g.drawImage(pivot, drawX, drawY + 1, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Draws a vector from the player's position, scaled by scale in 12-bit fixed point, as a line
     * from its tip back to the player.
     */
    private void renderCharVector(int col, cBaseManager.Vector2d v, int scale) {
        renderVector(col, cBaseManager.add(cBaseManager.scale(v, scale << 12), cBaseManager.player), cBaseManager.player);
    }

    /**
     * Both endpoints are converted from world fixed-point to screen pixels before the line is
     * drawn in the given colour.
     */
    private void renderVector(int col, cBaseManager.Vector2d a, cBaseManager.Vector2d b) {
        g.setColor(col);
        int x1 = cBaseRenderer.toScreenCoord(a.x);
        int y1 = cBaseRenderer.toScreenCoord(a.y);

        int x2 = cBaseRenderer.toScreenCoord(b.x);
        int y2 = cBaseRenderer.toScreenCoord(b.y);
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Tiles one goal stretch, GOAL_WIDTH per tile, with at least two middle tiles. Directions 0 to
     * 2 draw from the far end back towards pos and stop once a tile lies left of the view;
     * direction 0 adds a tile one width before pos. Directions 3 to 5 draw mirrored tiles from pos
     * outward and stop past the right edge, and direction 5 adds one extra tile. The culling
     * compares with cameraX because drawing is in translated world coordinates.
     */
    private void renderGoalChunk(int pos, int y, int length, int dir) {
        //Translate to screen coordinates
        pos = cBaseRenderer.scaleCoord(pos);
        length = cBaseRenderer.scaleCoord(length);

        int len = length / GOAL_WIDTH;
        int off = length - (GOAL_WIDTH * len);

        int mid = len;

        if (mid < 2) {
            mid = 2;
        }
        if (dir > 2) {
            int end = mid + 1;
            if (dir == 5) {
                end++;
            }

            // Mirrored stretches reuse the rows of the plain ones: direction 3 uses row 2, 4 uses
            // row 1 and 5 uses row 0, three frames per row.
            int dirOff = (CONVEYOR_FRAMES - dir) + 2;
            for (int i = 0; i < end; i++) {
                int drawX = pos + (GOAL_WIDTH * i);
                int side = width + cameraX;
                if (drawX > side + (GOAL_WIDTH >> 1)) {
                    return;
                }
                int index = dirOff * CONVEYOR_FRAMES;
                if (i == 0) {
                    index += 2;
                } else if (i != end - 1) {
                    index += 1;
                }

                // mirrored horizontally
                goal.draw(g, drawX, y, index, 8192);
            }
        } else {
            int end = 0;

            if (dir == 0) {
                end--;
            }
            for (int i = mid; i >= end; i--) {
                int drawX = pos + (GOAL_WIDTH * i);

                if (drawX < cameraX - (GOAL_WIDTH >> 1)) {
                    return;
                }
                int index = dir * CONVEYOR_FRAMES;
                if (i == mid) {
                    index += 2;
                } else if (i != end) {
                    index += 1;
                }

                goal.draw(g, drawX, y, index, 0);

            }
        }
    }

    /**
     * Two goal bursts are spawned 20 units either side of the player and 30 above.
     */
    public void triggerGoal() {
        particles.createSpawn(manager.playerX - 20, manager.playerY - 30, 0);
        particles.createSpawn(manager.playerX + 20, manager.playerY - 30, 0);
    }

    public void triggerEntry() {
        particles.createSpawn(manager.playerX - 20, manager.playerY - 20, 4);
    }

    /**
     * The end-star spawn is reused and moved to the player while it is still active, so repeated
     * calls keep one emitter following the player instead of stacking new ones.
     */
    public void triggerEndStars() {
        int x = manager.playerX - 17;
        int y = manager.playerY - 17;
        if (starParticle != -1 && particles.spawnActive[starParticle]) {
            if (starParticle != -1) {
                particles.setSpawnLocation(starParticle, x, y);
            }
        } else {
            starParticle = particles.createSpawn(x, y, 1);
        }
    }

    public void triggerCollectStars(int x, int y) {
        particles.createSpawn(x, y, 2);
    }

    /**
     * The spawn point is moved back by half the type-5 particle size so the effect centres on the
     * given position.
     */
    public void triggerTeleportParticles(int x, int y) {
        int spawnX = x - (cMonkeyParticle.TYPE_INFO[5][0] >> 1);
        int spawnY = y - (cMonkeyParticle.TYPE_INFO[5][1] >> 1);
        particles.createSpawn(spawnX, spawnY, 5);
    }

    /**
     * A new spark spawn is created below the player only when there is none or the previous one
     * has finished, so at most one runs at a time.
     */
    public void triggerSparks() {
        if (sparkParticle == -1 || !particles.spawnActive[sparkParticle]) {
            sparkParticle = particles.createSpawn(manager.playerX, manager.playerY + 17, 3);
        }
    }

}
