/*
 * Runs the front-end menu as a wheel of options, where each page is a row of layout data naming
 * its mode, title, soft keys, option count, draw type and the text and action of each option.
 * menuKeyEvent turns left and right into moves of cUI._mUIoption, with repeat timing and a live
 * audio preview. usrActionUI handles a confirmed option, usually by opening another page through
 * pushMode or by starting a stage through canvas.startLevel. drawSurround and drawOptions then
 * render the current page, mostly through drawOptionWheel and drawButton. The chosen zone, stage,
 * characters and name letters live in fields shared across pages, so the character, zone and stage
 * pages rely on being entered in order, and postLoadSetup has to run before anything is drawn.
 */
package monkey;

import Coral.Graphics2D.crlFont;
import Coral.Graphics2D.crlImagePacked;
import Coral.Util.crlResourceManager;
import Coral.Util.crlString;
import Coral.crlCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class cMenu extends cUI {
	static final int MBOOSTER_MAX_INSTANCES = 1;
	/**
	 * Each row is one icon frame of iconOverlay. textToFrame returns the row whose entries contain
	 * an option's text id, so text 160 gives frame 4 and text 74 gives frame 20. The icon
	 * constants below index these rows.
	 */
	private static final int[][] FRAME_MAP = {
		{ 64 }, { 65 }, { 66 }, { 67 },
		{ 82, 160 }, { 81, 161 },
		{ 155 }, { 156 }, { 157 }, { 158, 162 },
		{ 113 },
		{ 28 },
		{ 103 },
		{ 2, 23 }, { 3, 22 },
		{ 29 },
		{ 31 },
		{ 123 },
		{ 18 },
		{ 6 },
		{ 19, 74 },
		{ 12 },
		{ 122, 83 },
		{ 27 }, { 32 },  { 33 }, { 34 }, { 47 }, 
		{ 36, 37 } };

	/**
	 * Maps a stage-wheel position to the stage value added to canvas.getTypeStart. Positions 0–4
	 * give 0–4, 5–9 give 6–10, position 10 gives 5, and 11–14 give 11–14, so stage 5 sits after
	 * the numbered stages. toLevelId reads this table and fromLevelId inverts it.
	 */
	public static final int[] MENU_LEVEL_MAP = { 0, 1, 2, 3, 4, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x05, 0x0b, 0x0c, 0x0d, 0x0e };
	/**
	 * Only entry 0 is read in this class, as the starting stage when the challenge zone option 3
	 * is picked.
	 */
	public static final int[] SPECIAL_MENU_LEVEL_MAP = { 0x0b, 0x0c, 0x0d, 0x0e, 0x1a, 0x1b, 0x1c, 0x1d, 0x29, 0x2a, 0x2b, 0x2c };

    /**
     * Wheel index of the OK entry in name entry, the last of the NAME_ENTRY_COUNT positions: 0–25
     * letters, 26–35 digits, 36 space, 37 OK.
     */
    public static final int NAME_ENTRY_OK = 37;
    /**
     * Added to the button y when a name-entry character or OK is printed over its icon.
     */
    public static final int NAME_ENTRY_OFFSET = -5;
    
    /**
     * These equal the lengths of SPECIAL_MENU_LEVEL_MAP and MENU_LEVEL_MAP; the code here takes
     * the array length directly.
     */
    public static final int SPECIAL_LEVELS = 12;
    public static final int NORMAL_LEVELS = 15;
    /**
     * Stage values from 11 up are the special stages, locked while canvas.specialLocked() holds;
     * levelAllowed, drawLevelSelect and drawButton compare against this.
     */
    public static final int LOCK_LEVELS = 11;
    
    /**
     * FRAME_MAP row 28, reached by text ids 36 and 37; drawn for stage values of LOCK_LEVELS and
     * up, and padlocked while special stages are locked.
     */
    public static final int SPECIAL_ICON = 28;
  
    /**
     * Draw types stored at index 9 of a page row; menuKeyEvent and drawOptions switch on them to
     * choose the input rules and the panel.
     */
    public interface cMenuTypes {
        public static final int UI_OPTIONS             = -1;
        public static final int UI_VOLUME              = -2;
        public static final int UI_LEVEL_SELECT        = -3; // Stage select
        public static final int UI_UNLOCKABLE          = -4;
        public static final int UI_CHARACTER_SELECT    = -5; // Player select
        public static final int UI_HIGH_SCORES         = -6; // High scores
        public static final int UI_ENTER_NAME          = -7; // Enter name
        public static final int UI_TEXT                = -8; // Paged text
        public static final int UI_NONE                = -9;
    }

    /**
     * Mode ids: index 0 of each page row, the action entry of each option triple, and the option
     * handed to usrActionUI and pushMode.
     */
    public interface cMenuModes {
        public static final int UI_TIME_ATTACK_STAGE_SELECT     = -1;
        public static final int UI_OPTIONS_VOLUME               = -2;
        public static final int UI_OPTIONS_SOUND_OR_MUSIC       = -3;
        public static final int UI_ABOUT                        = -4;
        public static final int UI_CHALLENGE_SELECT_LEVEL       = -5;
        public static final int UI_CHALLENGE_ROUND_OVER         = -6;
        public static final int UI_OPTIONS_AUDIOTYPE            = -7;
        public static final int UI_EXIT                         = -8;
        public static final int UI_CHALLENGE_CHARACTER_SELECT   = -9;
        public static final int UI_START                        = -10;
        public static final int UI_GET_MORE_GAMES               = -11;
        public static final int UI_NULL                         = -12;
        public static final int UI_ARCADE_PRACTICE_CONFIRM      = -13;
        public static final int UI_OPTIONS_VIBRATE              = -14;
        public static final int UI_RANDOM_SELECT_LEVEL          = -15;
        public static final int UI_MAIN_MENU                    = -16;
        public static final int UI_OPTIONS                      = -17;
        public static final int UI_OPTIONS_SOUND_AND_MUSIC      = -18;
        public static final int UI_CHALLENGE_START_GAME         = -19;
        public static final int UI_TIME_ATTACK_SELECT_PLAYER_COUNT = -20;
        public static final int UI_INSTRUCTIONS                 = -21;
        public static final int UI_RANDOM_SELECT_PLAYER_COUNT   = -22;
        public static final int UI_HIGH_SCORES                  = -23;
        public static final int UI_OPTIONS_MUSIC_VOLUME         = -24;
        public static final int UI_ARCADE_CHARACTER_SELECT      = -25;
        public static final int UI_ENTER_NAME                   = -26;
        public static final int UI_SELECT						= -27;
        public static final int UI_PLAY							= -28;
        public static final int UI_ARCADE_CHOOSE_ZONE			= -29;
        public static final int UI_ENTER_NAME_DELETE			= -30;
        public static final int UI_RANDOM_CHARACTER_SELECT      = -31;
        public static final int UI_TEXT_BACK					= -32;
        public static final int UI_ARCADE_STAGE_SELECT          = -33;
        public static final int UI_EXIT_CONFIRMED               = -34;
        public static final int UI_OPTIONS_EFFECTS_VOLUME       = -35;
        public static final int UI_TIME_ATTACK_CHOOSE_ZONE      = -36;
        public static final int UI_CHALLENGE_SELECT_PLAYER_COUNT = -37;
        public static final int UI_OPTIONS_RESET			    = -38;
        public static final int UI_OPTIONS_MUSIC				= -39;
        public static final int UI_TIME_ATTACK_CHARACTER_SELECT	= -40;
    }
    
    /**
     * FRAME_MAP rows for text ids 29, 31 and 123; in demo builds the challenge and time-attack
     * frames get a padlock.
     */
    public static final int ARCADE_ICON = 15;
    public static final int CHALLENGE_ICON = 16;
	public static final int TIME_ATTACK_ICON = 17;
	
	/**
	 * FRAME_MAP row holding text ids 19 and 74; padlocked outside the main menu while
	 * canvas.randomLocked() holds.
	 */
	public static final int RANDOM_ICON = 20;
	

    public interface cMenuImages {
        public static final int NULL = 0;
    }
    
    public interface uiPanel {
        public static final int NULL = 0;
    }
    /**
     * In demo builds, stage values from 3 up and characters from 1 up are locked.
     */
    public static final int NUM_DEMO_LEVELS = 3;
    public static final int NUM_DEMO_CHARS = 1;

    public static final int[] RAINBOW_COLOURS = { 3182808, 6340752, 16293936, 15757376, 14698616, 11026528 };

    // up, up, down, down, left, right, left, right, soft key
    public static final int[] CHEAT_CODE = { 1, 1, 2, 2, 4, 8, 4, 8, 256 };
    
    /**
     * Number of stats rows shown at once, so verticalScroll runs from 0 to STATS_FIELDS.length -
     * STATS_DRAW, here 0 to 3.
     */
    public static final int STATS_DRAW = 5;
    /**
     * High-score wheel index that shows the stats list instead of a score sheet.
     */
    public static final int RANKING_STATS_OPTION = 4;
    /**
     * STATS_TEXT[i] is the label text id and STATS_FIELDS[i] the canvas.statsTable index for stats
     * row i; rows 0–2 are printed as times, the rest as numbers.
     */
    public static final int[] STATS_TEXT = { 105, 107, 166, 106, 108, 167, 168, 169 };
    public static final int[] STATS_FIELDS = { 0, 2, 5, 1, 3, 8, 6, 7 };
    /**
     * Stage values drawn with the bonus icon on the stage wheel; stage 5 and BONUS_2 stay locked
     * until completed.
     */
    public static final int BONUS_1 = 5;
    public static final int BONUS_2 = 14;
    /**
     * Name-entry wheel size: 26 letters, 10 digits, a space and OK, 38 in all.
     */
    private static final int NAME_ENTRY_COUNT = 26 + 10 + 1 + 1;
    private static final int BONUS_ICON = 27;
    /**
     * FRAME_MAP rows 24–26 are the three zone icons, for text ids 32, 33 and 34; the stage wheel
     * draws WORLD_ICON_START + worldSelect.
     */
    public static final int WORLD_ICON_START = 24;
    public static final int MODE_ICON_START = 14;
    /**
     * The wheel centre sits at screenHeight() - WHEEL_CENTER, 11 pixels below the bottom edge, so
     * only the top of the arc is visible.
     */
    public static final int WHEEL_CENTER = -11;
    public static final int TEXT_HEIGHT = 160;
    public static final int DECORATOR_XOFFS = 8;
    public static final int DECORATOR_YOFFS = 5;
    /**
     * Negative decorator values pick a glyph in drawButtonDecorator, while zero and up print that
     * number.
     */
    public static final int DECORATOR_PADLOCK = -1;
    public static final int DECORATOR_TICK = -2;
    
    private crlImagePacked menuIconBase;
    private crlImagePacked iconOverlay;
    private crlImagePacked characters;
    private Image rainbow;
    private Image plank;
    private cCanvas canvas;

    /**
     * Whether drawSurround prints the left soft key label; cleared on text pages and set again on
     * every other page by menuKeyEvent and drawSurround.
     */
    boolean showLsk = true;

    /**
     * Zone index chosen on a zone page, -1 until then; combined with canvas.getTypeStart to turn a
     * stage-wheel position into an absolute stage.
     */
    private int worldSelect = -1;
    /**
     * Absolute id of the last stage chosen, kept so the practice confirm page can start it or
     * return the wheel to it.
     */
    private int stageSelect = -1;
    /**
     * Character index taken from the arcade character page and passed to canvas.startLevel for
     * arcade and practice play.
     */
    private int charSelect = -1;

    /**
     * cCanvas.time when the current page was entered or restarted; the wheel radius grows with the
     * time since then.
     */
    private int screenTimer;
    /**
     * Direction of the last wheel move: -1 after right, 1 after left, 0 when still.
     * drawOptionWheel animates and hides its arrows while it is non-zero.
     */
    private int animate;
    /**
     * cCanvas.time of the last wheel move or help page turn; gates key repeat and drives the
     * rotation animation.
     */
    private int selectTimer;

    /**
     * Seven-byte name buffer made by drawNameEntry; entryCount indexes the slot being edited.
     */
    public byte[] initals;    
    /**
     * Slot being edited, 0 to 5; index 6 is never written in this class, so the buffer keeps a
     * zero at its end.
     */
    private int entryCount = 0;
    /**
     * Number of CHEAT_CODE entries matched so far.
     */
    private int cheatIndex = 0;
    /**
     * Help text: nextOffset is where the page after the shown one starts and currentOffset where
     * the shown page starts, both character offsets into the chapter body.
     */
    private int nextOffset;
    private int currentOffset;
    /**
     * currentChapter is the title text id of the shown chapter, with its body at the next id;
     * minChapter and maxChapter bound the range, stepped in twos.
     */
    private int currentChapter;
    private int maxChapter;
    private int minChapter;
    
    /**
     * One character index per player, sized by the chosen player count and filled page by page;
     * entry 0 is what the challenge, time-attack and random starts pass.
     */
    public static int[] multiPlayerCharacters;
    /**
     * Player count from the count page: option index plus one.
     */
    private int multiPlayerCount;
    /**
     * Index of the player whose character is being chosen.
     */
    public int multiCharSelect;
    
    /**
     * Icon frame for each option of the current page, rebuilt by pushMode from the option text
     * ids.
     */
    private int[] optionIdx;
	/**
	 * Number of wheel positions on the current page, recomputed by every menuKeyEvent;
	 * drawLevelSelect passes it as the stage wheel size.
	 */
	private int localOptions = 0;
    
    /**
     * A wheel move is blocked for 150 cCanvas.time units after the last one and animates over that
     * span, while a held key repeats only after MENU_CYCLE_DURATION.
     */
    public static final int MENU_ANIMATE_DURATION = 150;
    public static final int MENU_ICON_COUNT = 14;
    private static final int MENU_HEADER_Y = 40;
    /**
     * Final wheel radius in pixels, reached 304 time units after a page change because the radius
     * is half the screen duration.
     */
    public static final int WHEEL_RADIUS = 152;
    public static final int MENU_TITLE_Y = 15;
    /**
     * Default wheel height; the rainbow is drawn 30 pixels above it.
     */
    private static final int MENU_APPOGEE = 80;
    public static final int HI_SCORE_APPOGEE = MENU_APPOGEE;
    public static final int LEVEL_SELECT_APPOGEE = MENU_APPOGEE;
    public static final int HI_SCORE_Y = 120;
    public static final int HI_SCORE_LEFT_MARGIN = 40;
    public static final int HI_SCORE_RIGHT_MARGIN = 40;
    public static final int STATS_LEFT_MARGIN = 10;
    public static final int STATS_RIGHT_MARGIN = 10;
    public static final int MENU_CYCLE_DURATION = 250;
    public static final int TEXT_X_MARGIN = 20;
    public static final int TEXT_Y_TOP = 35;
    public static final int LEVEL_SELECT_Y = 120;
    public static final int TEXT_ARROW_MARGIN = 10;
    public static final int STATS_UP_ARROW = 100;                     
    public static final int RAINBOW_ARROW_MARGIN = 28;
    public static final int MENU_OPTION_ARROWS = 70;
    /**
     * Size of the pageOffsets history, so at most 64 help pages can be stepped back through.
     */
    public static final int MAX_MENU_PAGES = 64;
    
    // element layout
    public static final int[][] uiDesign = { 
                        { 
	/* 0 UI_MAIN_MENU                       */ -16, 0x01, 16, 7, -27, 6, -8, 0, 7, -9, 2, 27, -28, 0, 28, -23, 0, 19, -21, 0, 12, -4, 0, 18, -17, 0, 6, -8, 0, 174, -11, 0 
                          }, {
	/* 1 UI_PLAY                            */ -28, 0x01, 46, 7, -27, 5, -16, 0, 4, -9, 2, 29, -25, 0, 31, -37, 0, 123, -20, 0, 74, -22, 0 
                          }, {
	/* 2 UI_HIGH_SCORES                     */ -23, 0x01, 104, 0, -12, 5, -16, 0, 5, -6, 2, 32, -23, 0, 33, -23, 0, 34, -23, 0, 37, -23, 0, 103, -23, 0 
                          }, {
	/* 3 UI_INSTRUCTIONS                    */ -21, 0x01, 19, 0, -12, 5, -32, 0, 0, -8, 2
                          }, {
	/* 4 UI_ABOUT                           */ -4, 0x01, 12, 114, -12, 5, -32, 0, 0, -8, 2
                          }, {
	/* 5 UI_OPTIONS                         */ -17, 0x01, 18, 7, -16, 5, -16, 0, 0, -1, 2
                          }, {
	/* 6 UI_EXIT                            */ -8, 0x01, 55, 7, -27, 5, -16, 0, 2, -9, 2, 3, -16, 0, 2, -34, 0 
                          }, {
	/* 7 UI_ENTER_NAME                      */ -26, 0x01, 61, 7, -26, 122, -30, 0, 0, -7, 2
                          }, {
	/* 8 UI_OPTIONS_RESET                   */ -38, 0x01, 109, 4, -38, 5, -17, 0, 2, -9, 2, 3, -17, 0, 2, -38, 0
						  }, {
	/* 9 UI_OPTIONS_MUSIC_VOLUME            */ -24, 0x01, 111, 4, -17, 5, -17, 0, 4, -2, 2, 155, -24, 0, 156, -24, 0, 157, -24, 0, 158, -24, 0 
						  }, {
	/* 10 UI_OPTIONS_EFFECTS_VOLUME         */ -35, 0x01, 112, 4, -17, 5, -17, 0, 4, -2, 2, 155, -35, 0, 156, -35, 0, 157, -35, 0, 158, -35, 0 
                          }, {
	/* 11 UI_ARCADE_CHARACTER_SELECT        */ -25, 0x01, 115, 7, -29, 5, -28, 0, 4, -5, 2, 116, -29, 0, 117, -29, 0, 118, -29, 0, 119, -29, 0 
                          }, {
	/* 12 UI_ARCADE_CHOOSE_ZONE             */ -29, 0x01, 39, 7, -33, 5, -25, 0, 3, -4, 2, 32, -33, 0, 33, -33, 0, 34, -33, 0
                          }, {
	/* 13 UI_ARCADE_STAGE_SELECT            */ -33, 0x01, 40, 7, -10, 5, -29, 0, 0, -3, 2 
                          }, {
	/* 14 UI_ARCADE_PRACTICE_CONFIRM        */ -13, 0x01, 164, 7, -27, 5, -33, 0, 2, -9, 2, 2, -13, 0, 3, -33, 0 
                          }, {
	/* 15 UI_RANDOM_SELECT_PLAYER_COUNT     */ -22, 0x01, 63, 7, -27, 5, -28, 0, 4, -9, 2, 64, -31, 0, 65, -31, 0, 66, -31, 0, 67, -31, 0 
                          }, {
	/* 16 UI_RANDOM_CHARACTER_SELECT        */ -31, 0x01, 115, 7, -27, 5, -22, 0, 4, -5, 2, 116, -15, 0, 117, -15, 0, 118, -15, 0, 119, -15, 0 
                          }, {
	/* 17 UI_CHALLENGE_SELECT_PLAYER_COUNT  */ -37, 0x01, 63, 7, -9, 5, -28, 0, 4, -9, 2, 64, -9, 0, 65, -9, 0, 66, -9, 0, 67, -9, 0 
                          }, {
	/* 18 UI_CHALLENGE_SELECT_LEVEL         */ -5, 0x01, 39, 7, -19, 5, -9, 0, 4, -4, 2, 32, -19, 0, 33, -19, 0, 34, -19, 0, 37, -19, 0 
                          }, {
	/* 19 UI_CHALLENGE_ROUND_OVER           */ -6, 0x01, 75, 76, -19, 6, -16, 0, 2, -9, 2, 76, -19, 0, 77, -5, 0 
                          }, {
	/* 20 UI_CHALLENGE_CHARACTER_SELECT     */ -9, 0x01, 115, 7, -5, 5, -37, 0, 4, -5, 2, 116, -5, 0, 117, -5, 0, 118, -5, 0, 119, -5, 0 
                          }, {
	/* 21 UI_TIME_ATTACK_CHARACTER_SELECT   */ -40, 0x01, 115, 7, -36, 5, -20, 0, 4, -5, 2, 116, -36, 0, 117, -36, 0, 118, -36, 0, 119, -36, 0 
                          }, {
	/* 22 UI_TIME_ATTACK_SELECT_PLAYER_COUNT */ -20, 0x01, 63, 7, -40, 5, -28, 0, 4, -9, 2, 64, -40, 0, 65, -40, 0, 66, -40, 0, 67, -40, 0 
                          }, {
	/* 23 UI_OPTIONS_VIBRATE                */ -14, 0x01, 113, 4, -14, 5, -17, 0, 2, -2, 2, 23, -14, 0, 22, -14, 0 
                          }, {
	/* 24 UI_OPTIONS_VOLUME                 */ -2, 0x01, 159, 4, -2, 5, -17, 0, 4, -2, 2, 155, -2, 0, 156, -2, 0, 157, -2, 0, 158, -2, 0 
                          }, {
	/* 25 UI_OPTIONS_AUDIOTYPE              */ -7, 0x01, 160, 4, -7, 5, -17, 0, 2, -2, 2, 82, -7, 0, 161, -7, 0 
                          }, {
	/* 26 UI_OPTIONS_SOUND_OR_MUSIC         */ -3, 0x01, 18, 7, -27, 5, -16, 0, 4, -1, 2, 160, -7, 0, 162, -2, 0, 83, -38, 0, 113, -14, 0 
                          }, {
	/* 27 UI_OPTIONS_MUSIC                  */ -39, 0x01, 18, 7, -27, 5, -16, 0, 3, -1, 2, 162, -2, 0, 83, -38, 0, 113, -14, 0 
                          }, {
	/* 28 UI_OPTIONS_SOUND_AND_MUSIC        */ -18, 0x01, 18, 7, -27, 5, -16, 0, 4, -1, 2, 82, -24, 0, 81, -35, 0, 83, -38, 0, 113, -14, 0 
                          }, {
	/* 29 UI_TIME_ATTACK_CHOOSE_ZONE        */ -36, 0x01, 39, 7, -1, 5, -40, 0, 3, -4, 2, 32, -1, 0, 33, -1, 0, 34, -1, 0
                          }, {
	/* 30 UI_TIME_ATTACK_STAGE_SELECT       */ -1, 0x01, 40, 7, -10, 5, -36, 0, 0, -3, 2
                          }, {
	/* 31 UI_GET_MORE_GAMES                 */ -11, 0x01, 14, 7, -27, 5, -16, 0, 2, -9, 2, 3, -16, 0, 2, -11, 0 
                          },        
    };

    /**
     * History of earlier help pages: [page][0] is the start offset and [page][1] the chapter, with
     * currentPage as its depth.
     */
    private int[][] pageOffsets = new int[MAX_MENU_PAGES][2];
    private int currentPage;

    /**
     * Audio type and volume saved when the audio pages open, restored by UI_OPTIONS if the page is
     * left without confirming, since scrolling applies them at once.
     */
    boolean oldType;
    boolean oldVibrate;
    int oldVolume;
    /**
     * First stats row shown on the ranking page.
     */
    int verticalScroll;

    /**
     * Added to text id 124 to pick the player label on the name entry page.
     */
    public static int nameEntryPlayer;

    public static final int[] MENU_PARRALAX_X = { 20, 110 };
    public static final int[] MENU_PARRALAX_Y = { 115, 115 };
    public static final int[] MENU_PARRALAX_TYPE = { 0, 1 };
    public static int[] helpTextColour = { 9751292, 0, 16777215 };

    /**
     * Keeps the canvas used for audio, save data, lock state and starting stages.
     */
    public cMenu(cCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Time since the current page was entered, in cCanvas.time units.
     */
    private int getScreenDuration() {
        return cCanvas.time - this.screenTimer;
    }

    /**
     * Time since the last wheel move. Once the gap passes 1500 the timer restarts and 0 is
     * returned, so after a long idle the next move waits MENU_ANIMATE_DURATION again; Math.abs
     * keeps the result non-negative if the clock is behind the timer.
     */
    private int getSelectDuration() {
        int duration = Math.abs(cCanvas.time - this.selectTimer);
        if (duration > 1500) {
            selectTimer = cCanvas.time;
            return 0;
        }
        
        return duration;
    }
    
    /**
     * Must run before any drawing: it sets the two fonts the draw code indexes, 0 for body text
     * and 1 for headers, starts the screen timer and loads the icon, character, rainbow and plank
     * images.
     */
    public void postLoadSetup() {

        cUI.mFont = new crlFont[2];
        cUI.mFont[0] = cBaseRenderer.textFont;
        cUI.mFont[1] = cBaseRenderer.headerFont;

    	/// menu icon base images
        screenTimer = cCanvas.time;

        this.menuIconBase = new crlImagePacked();
        this.menuIconBase.open(crlCanvas.gResourceManager.getImageByID(cSponge.BASE_ICON_PNG), 2);
        
        this.characters = new crlImagePacked();
        this.characters.open(crlCanvas.gResourceManager.getImageByID(cSponge.CHARSELECT_PNG), 4);

        this.iconOverlay = crlCanvas.gResourceManager.getIMPByID(cSponge.ICON_IMP);
          
        this.rainbow = crlCanvas.gResourceManager.getImageByID(cSponge.RAINBOW_PNG);
        
        this.plank  = crlCanvas.gResourceManager.getImageByID(cSponge.PLANK_PNG);
        
        cPhysicsManager.loadLevelSettings();
    }
    
    /**
     * Returns the current page row. Indexes read in this class: 0 mode id, 2 title text id, 3 and
     * 5 soft key label ids, 8 option count, 9 draw type, then from 11 one triple per option of
     * text id, action mode and 0.
     */
    private int[] getPageData() {
        return cUI._mUIdsgnLayout[cUI._mUIdsgn];
    }

    /**
     * value 0 gives the current option's text id and 1 its action mode. Example: on the main menu
     * with option 0, index 11 + 1 + 0 holds -28, UI_PLAY.
     */
    private int getSelectedField(int value) {
        return cUI._mUIdsgnLayout[cUI._mUIdsgn][11 + value + (cUI._mUIoption * 3)];
    }

    /**
     * level is a MENU_LEVEL_MAP value and stage the absolute stage. Values below LOCK_LEVELS other
     * than 5 are open; 5 needs stage completed; special values other than BONUS_2 need special
     * stages unlocked; BONUS_2 needs both. canvas.cheat opens every stage.
     */
    private boolean levelAllowed(int level, int stage) {
    	boolean normalLevels = (level < LOCK_LEVELS && level != 5);
    	boolean lockedCheck = ((level == 5 && canvas.completed(stage)) || (level == BONUS_2 && !canvas.specialLocked()));
        boolean specialLevels = (level >= LOCK_LEVELS && !canvas.specialLocked() && level != BONUS_2);
        boolean completedCheck = (lockedCheck && canvas.completed(stage));
        
        return (specialLevels || normalLevels || completedCheck || canvas.cheat);
    }

    /**
     * Handles a confirmed option mode. pageType is the page being left, so one mode acts by
     * origin: sent from its own page it confirms, from another page it opens. Most cases end in
     * pushMode, some in canvas.startLevel.
     */
    protected void usrActionUI(int option) {
        final int[] data = getPageData();
        final int pageType = data[0];

        // On character pages each forward choice plays a sound indexed by the character, option +
        // 1; back moves and other pages play the select sound, except sheet changes on the high
        // score page, which play nothing.
        if (data[9] == cMenuTypes.UI_CHARACTER_SELECT && (option != cMenuModes.UI_PLAY && option != cMenuModes.UI_CHALLENGE_SELECT_PLAYER_COUNT && option != cMenuModes.UI_TIME_ATTACK_SELECT_PLAYER_COUNT && option != cMenuModes.UI_RANDOM_SELECT_PLAYER_COUNT)) {
            this.canvas.playSfx(cUI._mUIoption + 1);
        } else if (option != cMenuModes.UI_HIGH_SCORES || pageType != cMenuModes.UI_HIGH_SCORES) {
            this.canvas.playSfx(cCanvas.SFX_FRONTEND_SELECT);
        }

        switch (option) {
        	case cMenuModes.UI_TIME_ATTACK_CHARACTER_SELECT:
        	case cMenuModes.UI_RANDOM_CHARACTER_SELECT:
        	case cMenuModes.UI_CHALLENGE_CHARACTER_SELECT: {
	            // Coming forward from a player-count page, size the character array and restart at
	            // zone and stage 0. Coming back from the zone or level page, reopen the page with
	            // the last player's stored choice selected.
	            if (pageType != cMenuModes.UI_TIME_ATTACK_CHOOSE_ZONE && pageType != cMenuModes.UI_CHALLENGE_SELECT_LEVEL) {
	            	multiPlayerCount = cUI._mUIoption+1; 
	            	multiPlayerCharacters = new int[multiPlayerCount];
	            	
	            	this.pushMode(option);
		            worldSelect = 0;
		            stageSelect = 0;
		            break;
	            }
	            
	            this.pushMode(option);
	            cUI._mUIoption = multiPlayerCharacters[multiCharSelect];	           
	            break;
        	}
            case cMenuModes.UI_OPTIONS_RESET: {
            	if(pageType == cMenuModes.UI_OPTIONS_RESET){
            		// User has decided to reset high scores
            		canvas.resetRmsData(false);
            		canvas.saveRmsData();
            		gotoOptions();
            		return;
            	}
            	// Need to make sure they really want to reset
            	this.pushMode(option);
            	break;
            }
        	// These modes arrive forward from the play menu or backward from a character page.
        	case cMenuModes.UI_CHALLENGE_SELECT_PLAYER_COUNT:
            case cMenuModes.UI_RANDOM_SELECT_PLAYER_COUNT:
            case cMenuModes.UI_TIME_ATTACK_SELECT_PLAYER_COUNT: {	
                if(!crlCanvas._mDemo) {
                	if(pageType != cMenuModes.UI_TIME_ATTACK_CHARACTER_SELECT && pageType != cMenuModes.UI_CHALLENGE_CHARACTER_SELECT && pageType != cMenuModes.UI_RANDOM_CHARACTER_SELECT) {		
                		// Forward: every mode opens except random play while canvas.randomLocked()
                		// holds. In demo builds none of them open.
                		if (option != cMenuModes.UI_RANDOM_SELECT_PLAYER_COUNT || canvas.randomLocked()) {
    	                    if (option != cMenuModes.UI_RANDOM_SELECT_PLAYER_COUNT) {
    	                        this.pushMode(option);
    	                    }
    	                } else {
    	                	this.pushMode(option);
    	                }      
                		break;
                	}
                	// Backward: step to the previous player. Past the first, return to the count
                	// page on option 0; otherwise stay, show that player's earlier choice and
                	// restart the wheel fly-in.
                	multiCharSelect--;
                	if(multiCharSelect<0){ 		
                		this.pushMode(option);
                		multiCharSelect= 0;
                		cUI._mUIoption = 0;
                		break;
                	} else {
                		screenTimer = cCanvas.time;
                		cUI._mUIoption = multiPlayerCharacters[multiCharSelect];
                	}
                } 
                break;
            }
            case cMenuModes.UI_TIME_ATTACK_CHOOSE_ZONE:
            case cMenuModes.UI_RANDOM_SELECT_LEVEL:
            case cMenuModes.UI_CHALLENGE_SELECT_LEVEL: {

            	// Forward from a character page: store the choice and move on. Leaving the
            	// time-attack stage page stores nothing, and the increment from count - 1 reaches
            	// the count, so the zone page reopens.
            	if(pageType != cMenuModes.UI_TIME_ATTACK_STAGE_SELECT) multiPlayerCharacters[multiCharSelect] = cUI._mUIoption;
            	multiCharSelect++;
            	if(multiCharSelect == multiPlayerCount) {
            		// All players chosen: open the next page and step the index back to the last
            		// player, so going back lands on them. Random play starts stage 0 at once with
            		// player 1's character.
            		if(option != cMenuModes.UI_RANDOM_SELECT_LEVEL) {
            			this.pushMode(option);
            			
	                	multiCharSelect--;
	                	if(pageType != option){
	                		cUI._mUIoption = 0;
	                	} else {                		
	                		cUI._mUIoption = multiPlayerCharacters[multiCharSelect];
	                	}
	                	return;
            		} else {
            			multiCharSelect = 0;
            			canvas.startLevel(0, multiPlayerCharacters[0], 4);
            		}
            	}
            	
            	// More players to go: stay, restart the wheel and start the next player on option
            	// 0.
            	screenTimer = cCanvas.time;
            	cUI._mUIoption = 0;            	
                break;
            }
        	case cMenuModes.UI_EXIT_CONFIRMED: {
                this.canvas.quitApp();
                break;
            }
            case cMenuModes.UI_ARCADE_STAGE_SELECT:
            case cMenuModes.UI_TIME_ATTACK_STAGE_SELECT: {
            	// Back from the practice confirm page: reopen the stage wheel on stageSelect, so
            	// absolute stage start + 6 puts it on position 5.
            	if(pageType == cMenuModes.UI_ARCADE_PRACTICE_CONFIRM){
                	
	            	this.pushMode(option);
	            	cUI._mUIoption = fromLevelId(stageSelect, worldSelect); 
	            	
	            } else {
	            	
	            	// Forward from a zone page: a locked zone keeps the menu where it is,
	            	// otherwise the zone's parallax is loaded before its stage page opens.
	            	this.worldSelect = cUI._mUIoption;
	            	if(canvas.zoneLocked(this.worldSelect)) break;
	            	
	            	cBaseRenderer.loadParralax(
							   cUI._mUIwidth,  
							   cUI._mUIheight,
							   this.worldSelect, false);
	            	this.pushMode(option);
	            }
                break;
            }
            case cMenuModes.UI_ENTER_NAME_DELETE: {
            	
            	// Use for deleting entry from high score table
             	initals[entryCount] = 0x00;
             	// Steps back one slot, stopping at 0; drawNameEntry then writes the wheel's
             	// character into that slot again.
             	entryCount--;
              	if (entryCount < 0) {
            		entryCount = 0;            		
                }
              	
                break;
            }
            case cMenuModes.UI_ARCADE_CHOOSE_ZONE: {
                // Demo builds accept only the first character, option 0; other choices on the
                // character page do nothing.
                if (crlCanvas._mDemo) {
                	if(pageType == cMenuModes.UI_ARCADE_CHARACTER_SELECT){
                		if(cUI._mUIoption <= 0 ){
                    		charSelect = cUI._mUIoption;
                    		this.pushMode(option);
                    	}
                    	return;
                	}
                	this.pushMode(option);
                	break;
                }
                
                // charSelect is taken only when arriving from the character page, so coming back
                // from a stage page keeps it.
                if(pageType == cMenuModes.UI_ARCADE_CHARACTER_SELECT){
                	charSelect = cUI._mUIoption;
                }
                this.pushMode(option);
                break; 
            }
            case cMenuModes.UI_SELECT: {
            	usrActionUI(getSelectedField(1));
            	break;
            }
            case cMenuModes.UI_ENTER_NAME: {
            	// Each confirm fixes the shown character and moves to the next slot. Picking OK,
            	// or filling the sixth slot, stores the name and score, saves, and opens the high
            	// score page on the sheet for cPhysicsManager.levelType.
            	entryCount++;
            	if(entryCount < 6 && cUI._mUIoption != NAME_ENTRY_OK) break;
            	
        		entryCount = 5;
        		this.pushMode(cMenuModes.UI_HIGH_SCORES);
        		canvas.setTypeScore(cPhysicsManager.levelType, cPhysicsManager.score, initals);
        		cUI._mUIoption = cPhysicsManager.levelType;
                canvas.saveRmsData();
                break;
            }
            case cMenuModes.UI_ABOUT: {
            	// Chapters are pairs of locale text ids, title at an even id and body at id + 1;
            	// About has the single chapter 222.
            	minChapter = 222;
            	maxChapter = 223;
            	currentChapter = minChapter;
            	resetText();
            	this.pushMode(option);            	
            	break;
            }
            case cMenuModes.UI_INSTRUCTIONS: {
            	// Instructions run from 224 to 236 in steps of 2, seven chapters; 238 only bounds
            	// the range.
            	minChapter = 224;
            	maxChapter = 238;
            	currentChapter = minChapter;
            	resetText();
            	this.pushMode(option);            	
            	break;
            }
            case cMenuModes.UI_CHALLENGE_START_GAME: {
            	
            	// Zone wheel choice, where locked zones do nothing. Option 3 starts at the first
            	// SPECIAL_MENU_LEVEL_MAP entry instead of canvas.getTypeStart, and mode 2 starts
            	// with player 1's character.
            	this.worldSelect = cUI._mUIoption;
	            if(canvas.zoneLocked(this.worldSelect)) break;
            			
	            int nwStage = canvas.getTypeStart(this.worldSelect);
            
	            if(cUI._mUIoption == 3) nwStage = SPECIAL_MENU_LEVEL_MAP[0];
	           
	            cUI._mUIoption = 0;
             	canvas.startLevel(nwStage, multiPlayerCharacters[0], 2);
                
                break;
            }
            case cMenuModes.UI_ARCADE_PRACTICE_CONFIRM: {
                // Replays the completed stage from the stage page with the arcade character, in
                // mode 1.
                cUI._mUIoption = 0;
                canvas.startLevel(stageSelect, charSelect, 1);
                break;
            }
            case cMenuModes.UI_GET_MORE_GAMES: {
                // On its own confirm page, option 1 hands over to crlCanvas._mUpsellURL; any other
                // choice, or arriving from elsewhere, goes through pushMode.
                if (pageType == cMenuModes.UI_GET_MORE_GAMES) { 
                    if (cUI._mUIoption == 1) {
                        // show upsell
                    	canvas.gameMidlet.exitToURL(crlCanvas._mUpsellURL);
                        return;
                    }
                } 
                this.pushMode(option);
                break;
            }
            case cMenuModes.UI_START: {
            	try{
	                
                    cPhysicsManager.score = 0;
                    // stageId is the MENU_LEVEL_MAP value at the wheel position and stageSelect
                    // the absolute stage; position 10 gives value 5 and stage
                    // getTypeStart(worldSelect) + 5.
                    final int stageId = toLevelId(cUI._mUIoption, false);
                    stageSelect = canvas.getTypeStart(worldSelect) + stageId;               
                    boolean demoLocked = false;
                    // Demo builds lock map values of NUM_DEMO_LEVELS and up.
                    if (crlCanvas._mDemo && stageId >= NUM_DEMO_LEVELS) {
                	     demoLocked = true;                        
                    }

                    if (!demoLocked) {
                        // An already completed stage on the arcade wheel goes to the practice
                        // confirm page instead of starting; time attack starts it directly.
                        if (canvas.completed(stageSelect) && pageType != cMenuModes.UI_TIME_ATTACK_STAGE_SELECT) {
                            this.pushMode(cMenuModes.UI_ARCADE_PRACTICE_CONFIRM);
                            break;
                        }
                    
                        // Locked stages do nothing. Allowed ones start in mode 3 with player 1's
                        // character for time attack, or in mode 0 with charSelect.
                        if(levelAllowed(stageId, stageSelect)) {                 	
                    	
                            cUI._mUIoption = 0;
                            if (pageType == cMenuModes.UI_TIME_ATTACK_STAGE_SELECT) {
                         	   canvas.startLevel(stageSelect, multiPlayerCharacters[0], 3);
                            }
                            else canvas.startLevel(stageSelect, charSelect, 0);
                        }
                    }
            	}catch(Throwable t){
            		t.printStackTrace();
            	}
                break;
            }
            // Java still matches the three case labels placed after default, so default serves
            // only modes with no case, by opening their page.
            default: {
                this.pushMode(option);
                break;
            }
            case cMenuModes.UI_OPTIONS_AUDIOTYPE: {
            	// Confirm on the audio type page: option 0 selects music mode, playback follows
            	// isMusic, then the options list returns.
            	if(pageType == cMenuModes.UI_OPTIONS_AUDIOTYPE){
                    canvas.setAudioMode(cUI._mUIoption == 0);
                    if(!cCanvas.isMusic){
                     	canvas.pauseAudio();
                     } else {
                     	canvas.playMusic();
                     }          
                    gotoOptions();
                    return;
            	} 
            	// Opening the page: save the current type for UI_OPTIONS to restore and preselect
            	// it, 0 when music is on.
            	this.pushMode(option);
            	oldType = cCanvas.isMusic;
            	cUI._mUIoption = cCanvas.isMusic ? 0 : 1;
            	break;
            }
            case cMenuModes.UI_OPTIONS_VOLUME: {
            	// Confirm on the volume page keeps the option as the volume and restarts the music
            	// at it.
            	if (pageType == cMenuModes.UI_OPTIONS_VOLUME) {
            		canvas.setVolume(cUI._mUIoption);
                    canvas.pauseAudio();
                    canvas.playMusic();
            		gotoOptions();
            		return;
            	}
                this.pushMode(option);
                // Opening: save the volume and preselect it, so the wheel position equals the
                // volume level.
                oldVolume = cCanvas.audioVolume;
            	cUI._mUIoption = cCanvas.audioVolume;
            	break;
            }
            case cMenuModes.UI_OPTIONS: {
            	// Backing out of an audio page undoes the live preview applied while scrolling by
            	// restoring the saved type or volume.
            	if (pageType == cMenuModes.UI_OPTIONS_AUDIOTYPE) {
            		cCanvas.isMusic = oldType;
                    if(!cCanvas.isMusic){
                    	canvas.pauseAudio();
                    } else {
                    	canvas.playMusic();
                    }
            	} else if(pageType == cMenuModes.UI_OPTIONS_VOLUME) {
                    canvas.setVolume(oldVolume);
                    canvas.pauseAudio();
                    canvas.playMusic();
                }
            	gotoOptions();
                break;
           }
        }
    }

    private void gotoOptions() {

        this.pushMode(cMenuModes.UI_OPTIONS_SOUND_OR_MUSIC);
    }

    /**
     * Starts paging at minChapter, offset 0, with an empty history; callers set minChapter first.
     */
    private void resetText() {
    	currentOffset = 0;
    	nextOffset = 0;
    	currentPage = 0;
    	currentChapter = minChapter;
    }

	/**
	 * Reselecting the current mode keeps the selected option and the timer; any other mode
	 * restarts the fly-in and selects option 0. After the switch, name entry with a buffer already
	 * made preselects OK, and optionIdx gets one icon frame per option from its text id.
	 */
	@Override
    public void pushMode(int option) {
        if (getPageData()[0] != option) {
            this.screenTimer = cCanvas.time;
            cUI._mUIoption = 0;            
        }
        
        super.pushMode(option);
        final int[] data = getPageData();        
       
        if(option == cMenuModes.UI_ENTER_NAME && initals != null){
        	cUI._mUIoption = NAME_ENTRY_OK;
        }
        
        int values = data[8];
        optionIdx = new int[values];
        // Map text values to frame
        for(int loop = 0; loop < values; loop++) {
        	int entry = data[11+(loop*3)];
        	optionIdx[loop] = textToFrame(entry);
        }
     }

    /**
     * Runs on each key frame for the given page row: feeds the cheat check, sets localOptions for
     * the draw type, then turns left and right into wheel moves. Returns false once it has moved
     * the wheel or handled help text, and true in every other case, including blocked or unhandled
     * keys.
     */
    protected boolean menuKeyEvent(int key, int[] data) {
    	
    	checkCheatKey(key);
    	
        canvas.repaintNeeded = false;
        // Repaint while any pad bit is set.
        if (crlCanvas.mPad > 0) {
        	canvas.repaintNeeded = true;
        }
     	localOptions = data[8];
     	int drawType = data[9];
     	int mode = data[0];
     	
     	if(drawType != cMenuTypes.UI_TEXT) showLsk = true;
     	
     	switch(drawType) {
    		case cMenuTypes.UI_TEXT: {
    			processHelpControls();
    			return false;
    		}
    		case cMenuTypes.UI_ENTER_NAME: {
    			localOptions = NAME_ENTRY_COUNT;
    			break;
    		}
    		case cMenuTypes.UI_HIGH_SCORES: {
     			// Ranking page only: up and down on a fresh press scroll the stats list, diagonals
     			// ignored, clamped to 0..STATS_FIELDS.length - STATS_DRAW; any other sheet resets
     			// the scroll.
     			if(cUI._mUIoption == RANKING_STATS_OPTION) {

     				if(crlCanvas.mPadDB == 1) {
     					if (cCanvas.hasKey(crlCanvas.PAD_UP) && !cCanvas.hasKey(crlCanvas.PAD_UP | crlCanvas.PAD_LEFT) && !cCanvas.hasKey(crlCanvas.PAD_UP | crlCanvas.PAD_RIGHT)) {
	                    	verticalScroll--;                   	
	                    } else if (cCanvas.hasKey(crlCanvas.PAD_DOWN) && !cCanvas.hasKey(crlCanvas.PAD_DOWN | crlCanvas.PAD_LEFT) && !cCanvas.hasKey(crlCanvas.PAD_DOWN | crlCanvas.PAD_RIGHT)) {
	                    	verticalScroll++;                    
	                    }
     				}
                    if(verticalScroll < 0) {
                    	verticalScroll = 0;
                    } else if(verticalScroll > STATS_FIELDS.length - STATS_DRAW) {
                    	verticalScroll = STATS_FIELDS.length - STATS_DRAW;
                    } 
     			} else {
     				verticalScroll = 0;
     			}
     			break;
     		}
    		case cMenuTypes.UI_CHARACTER_SELECT: {
    			localOptions = 4;
    			break;
    		}
     		case cMenuTypes.UI_LEVEL_SELECT: {
     			// Except on the two stage pages, up and down on a fresh press shift stageSelect;
     			// the stage pages get one wheel entry per MENU_LEVEL_MAP value.
     			if((mode != cMenuModes.UI_ARCADE_STAGE_SELECT && mode != cMenuModes.UI_TIME_ATTACK_STAGE_SELECT)) { 
     	        	if(crlCanvas.mPadDB == 1) {
     	        	  if (cCanvas.hasKey(crlCanvas.PAD_UP)) {
     	        		 stageSelect--;
                      } else if (cCanvas.hasKey(crlCanvas.PAD_DOWN)) {
                    	  stageSelect++;
                      }
				    }
     	        	break;
     			}
     			localOptions = MENU_LEVEL_MAP.length;
     			break;
     		}
     		case cMenuTypes.UI_OPTIONS: {
     			// Options pages show one fewer entry than the row's count, matching drawOptions.
     			localOptions--;
     			break;
     		}
     	}

    	if (mode == cMenuModes.UI_MAIN_MENU && !crlCanvas._mUpsell) localOptions--; // Don't show more games if no upsell

        // A page with no options ignores wheel input.
        if (localOptions == 0) return true;
            
            // Timing gate: a fresh press, mPadDB 1, moves once 150 have passed since the last
            // move; a held key, mPadDB 0, repeats only after 250; any other mPadDB value never
            // moves.
            if ((crlCanvas.mPadDB != 1 && (getSelectDuration() <= MENU_CYCLE_DURATION || crlCanvas.mPadDB != 0)) ||
                 getSelectDuration() <= MENU_ANIMATE_DURATION) return true;
            
            // Soft keys never turn the wheel.
            if(cCanvas.hasKey(crlCanvas.PAD_SOFT_LEFT)) return true;
            if(cCanvas.hasKey(crlCanvas.PAD_SOFT_RIGHT)) return true;
            
            int opt = cUI._mUIoption;

            // Right without a diagonal: name entry wraps past the end to 0 and always animates,
            // while other pages stop at the last entry without animating. Left mirrors this.
            // Clearing mPadDB puts a held key under the repeat delay.
            if (cCanvas.hasKey(crlCanvas.PAD_RIGHT) && !cCanvas.hasKey(crlCanvas.PAD_DOWN | crlCanvas.PAD_RIGHT) && (!cCanvas.hasKey(crlCanvas.PAD_UP | crlCanvas.PAD_RIGHT))) {
                
            	cUI._mUIoption++;
                if (mode == cMenuModes.UI_ENTER_NAME) { 
                	if (cUI._mUIoption > (localOptions - 1)) {
                		cUI._mUIoption = 0;
                    }
                	
                	animate = -1;
                	this.selectTimer = cCanvas.time;
                }
                else if (cUI._mUIoption > (localOptions - 1)) {
                    cUI._mUIoption = localOptions - 1;
                } else {
                	animate = -1;
                    this.selectTimer = cCanvas.time;                	
                }
                crlCanvas.mPadDB = 0;
            } else if (cCanvas.hasKey(crlCanvas.PAD_LEFT) && !cCanvas.hasKey(crlCanvas.PAD_DOWN | crlCanvas.PAD_LEFT) && (!cCanvas.hasKey(crlCanvas.PAD_UP | crlCanvas.PAD_LEFT)) ) {
            	 	 
                cUI._mUIoption--;
                if (mode == cMenuModes.UI_ENTER_NAME) {
                	if (cUI._mUIoption < 0) cUI._mUIoption = localOptions - 1;                	
                	
                	selectTimer = cCanvas.time;
                	animate = 1;
                } else if (cUI._mUIoption < 0) {
                    cUI._mUIoption = 0;
                } else {
                	animate = 1;
                	this.selectTimer = cCanvas.time;
                }
               
                crlCanvas.mPadDB = 0;
            } else {
            	// No horizontal key: stop the animation and restart the timer.
            	animate = 0;
            	this.selectTimer = cCanvas.time;
            	return true;
            }
            
            // Audio pages apply the new option at once as a preview; a real change also plays the
            // select sound and, on the audio type page, switches playback to match.
            setAudioOptions(mode);
            if (cUI._mUIoption != opt) {
            	if(mode == cMenuModes.UI_OPTIONS_AUDIOTYPE){
                    if(!cCanvas.isMusic){
                     	canvas.pauseAudio();
                     } else {
                     	canvas.playMusic();
                     }          
            	}
            	
            	canvas.playSfx(cCanvas.SFX_FRONTEND_SELECT);
            }
            return false;
        }

    /**
     * Live preview for the audio pages: on the type page option 0 is music mode, on the volume
     * page the option is the volume.
     */
    private void setAudioOptions(int option) {
        switch(option) {
             case cMenuModes.UI_OPTIONS_AUDIOTYPE: {
                canvas.setAudioMode(cUI._mUIoption == 0);
                break;
             }
             case cMenuModes.UI_OPTIONS_VOLUME: {
                 canvas.setVolume(cUI._mUIoption);
                 canvas.pauseAudio();
                 canvas.playMusic();
                 break;
              }
        }
    }    
    
    /**
     * The right soft key leaves for the main menu. Left and right page back and forward on a fresh
     * press held off until 150 after the last turn. mPadDB is cleared at the end, so holding a key
     * turns one page only.
     */
    private void processHelpControls() {    	    
    	if(cCanvas.hasKey(crlCanvas.PAD_SOFT_RIGHT)){
    		pushMode(cMenuModes.UI_MAIN_MENU);
        	crlCanvas.mPadDB = 0;
    		return;
    	}
    	final crlString chapterText = crlResourceManager.mLocaleText[currentChapter+1];
    	if(crlCanvas.mPadDB == 1){            	
        	if(getSelectDuration() > MENU_ANIMATE_DURATION) {
        		if(cCanvas.hasKey(crlCanvas.PAD_RIGHT) && !cCanvas.hasKey(crlCanvas.PAD_DOWN | crlCanvas.PAD_RIGHT) && (!cCanvas.hasKey(crlCanvas.PAD_UP | crlCanvas.PAD_RIGHT))){
        			this.selectTimer = cCanvas.time;	
        			// Not on the final page: push the current start onto the history so left can
        			// return here.
        			if(currentChapter < maxChapter-2 || nextOffset != chapterText.length()-1){        			
        				pageOffsets[currentPage][0] = currentOffset;
        				pageOffsets[currentPage][1] = currentChapter;
        				currentPage++;
        			} 
        			// The chapter ends when nextOffset is its last index; then, if a later chapter
        			// exists, jump to its title id at offset 0.
        			if (nextOffset != chapterText.length()-1){
        				currentOffset = nextOffset;				
        			}
        			if(chapterText.length()-1==nextOffset && currentChapter+2 < maxChapter){
        					currentChapter+=2;
        					currentOffset = 0;	
        			}
        			
        			final crlString newChapterText = crlResourceManager.mLocaleText[currentChapter+1];
        			// Recompute where the following page starts with a null Graphics, the same
        			// call drawText makes when drawing.
        			nextOffset = cUI.mFont[0].printWrapped(null, TEXT_X_MARGIN, TEXT_Y_TOP, canvas.screenWidth() - (TEXT_X_MARGIN*2), TEXT_HEIGHT, newChapterText.get(), null, currentOffset);
         
        		} else if(cCanvas.hasKey(crlCanvas.PAD_LEFT) && !cCanvas.hasKey(crlCanvas.PAD_UP | crlCanvas.PAD_LEFT) && (!cCanvas.hasKey(crlCanvas.PAD_DOWN | crlCanvas.PAD_LEFT))){   			
        			this.selectTimer = cCanvas.time;	    			
        			// Pop the history; at page 0 left does nothing.
        			if(currentPage > 0){
        				currentPage--;
        				currentOffset = pageOffsets[currentPage][0];
        				currentChapter = pageOffsets[currentPage][1];
        			
        			}
        		}
        	}
		}
		crlCanvas.mPadDB = 0;
    }
    
	/**
	 * Counts only in full builds, before the cheat is on, and on fresh presses. A key matching the
	 * next mask advances; any other key restarts at 0, even one matching the first entry, so up,
	 * up, up leaves the index at 0. Matching all nine sets canvas.cheat.
	 */
	private void checkCheatKey(int keys) {
		if(crlCanvas._mDemo) return;
		
 		if(canvas.cheat == true || crlCanvas.mPadDB != 1) return;
    	
    	if((keys&CHEAT_CODE[cheatIndex]) > 0) {
    		cheatIndex++;    	
    		if(cheatIndex > CHEAT_CODE.length-1) canvas.cheat = true;
    	} else {
    		cheatIndex = 0;
    	}
	}

    
    /**
     * Returns the FRAME_MAP row listing textId, or frame 0 when none does. Example: text 103 gives
     * 12, text 37 gives 28, SPECIAL_ICON.
     */
    private int textToFrame(int textId) {
    	for(int loop = 0; loop < FRAME_MAP.length; loop++) {
    		for(int loop2 = 0; loop2 < FRAME_MAP[loop].length; loop2++) {
    			if(FRAME_MAP[loop][loop2] == textId) return loop;
    		}
    	}
    	
    	return 0;

    }
     
    protected void drawPanel() {
    }
    
    /**
     * Advances the parallax by the last frame time and draws it bobbing around a y offset of 500;
     * does nothing before a Graphics exists.
     */
    public void drawBackground() {
    	
    	if (g == null) return;
        
    	try {  
            int speed = 250;
            final int yOffs = cBaseRenderer.bob(0, speed, 1) + 500;
            
            cBaseRenderer.parralax.tick( (int)crlCanvas._mLastFrameTime);
            cBaseRenderer.parralax.draw(g, ((crlCanvas)canvas).frameCounter, yOffs);
            
        } catch(Throwable t) {
        	t.printStackTrace();
        }
    }


    
    /**
     * Top plank and title when the row has a title id; text pages use the chapter id as the title
     * and hide the left soft key label. Soft key labels come from row indexes 3 and 5 at the
     * footer.
     */
    protected void drawSurround() {

        final int[] data = getPageData();
        final int drawType = data[9];
        final int mode = data[0];
               
        int lbl = data[2];
        
        if (lbl != 0) {
            g.drawImage(this.plank, cUI._mUIwidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);

            if(drawType == cMenuTypes.UI_TEXT){
	        	lbl = currentChapter;
	        	showLsk = false;	        	
	        } else showLsk = true;
            
            mFont[1].setAlign(1);
            mFont[1].print(g, cUI._mUIwidth >> 1, MENU_TITLE_Y, lbl);
        }

        lbl = data[3];
        if (lbl != 0 && showLsk) {
            cUI.mFont[0].setAlign(0);
            cUI.mFont[0].print(g, getSKPositiveX(lbl), getSKfooterY(), lbl);
        }

        lbl = data[5];
        if (lbl != 0){
        	cUI.mFont[0].setAlign(0);
            cUI.mFont[0].print(g, getSKNegativeX(lbl), getSKfooterY(), lbl);
        }
    }
    
    /**
     * Draws the panel for the page's draw type, then the cheat notice 20 pixels above the bottom
     * while the cheat is on.
     */
    protected void drawOptions() {

        final int[] data = getPageData();
        final int drawType = data[9];
        final int mode = data[0];
        int centreY = 0;
        
        switch(drawType) {
        	case cMenuTypes.UI_TEXT: {
        		drawText();
        		break;
        	}
        	case cMenuTypes.UI_ENTER_NAME: {
        		drawNameEntry();
        		break;
        	} 
        	case cMenuTypes.UI_HIGH_SCORES: {
        		// High score wheel with the sheet name, then the sheet or stats list for the
        		// selected option.
        		drawOptionWheel(data[8], crlResourceManager.mLocaleText[getCurrentOptionData(0)].get(), cUI._mUIoption, HI_SCORE_APPOGEE, MENU_HEADER_Y);
        		drawHiscoreTable();
        		break;
        	}	
        	case cMenuTypes.UI_CHARACTER_SELECT: {
        		drawOptionWheel(4, crlResourceManager.mLocaleText[getCurrentOptionData(0)].get(), cUI._mUIoption);
        		// On multi-player character pages a player label, TXT_PLAYER_1 + multiCharSelect,
        		// and a prompt go under the wheel; print returns the y for the next line.
        		if(mode == cMenuModes.UI_CHALLENGE_CHARACTER_SELECT || mode == cMenuModes.UI_TIME_ATTACK_CHARACTER_SELECT || mode == cMenuModes.UI_RANDOM_CHARACTER_SELECT) {

            		final crlFont font = cUI.mFont[0];
            		
            		centreY = font.print(g, canvas.screenWidth() >> 1, LEVEL_SELECT_Y, cUItext.TXT_PLAYER_1 + multiCharSelect);
            		font.print(g, canvas.screenWidth() >> 1, centreY, cUItext.TXT_CHOOSE_CHARACTER);
                }

                break;
        	}
        	case cMenuTypes.UI_UNLOCKABLE: {
        		drawMenuOptions(data);
        		centreY = LEVEL_SELECT_Y;
        		// Zone pages: a locked zone shows only the locked line, and the arcade zone page
        		// also shows the zone's summed score in 7 digits.
        		if(canvas.zoneLocked(cUI._mUIoption)) { 
                	cUI.mFont[0].print(g, cUI._mUIwidth >> 1, centreY, cUItext.TXT_LOCKED);
                	break;
                }

                if (mode == cMenuModes.UI_ARCADE_CHOOSE_ZONE){
                	centreY = cUI.mFont[0].print(g, cUI._mUIwidth >> 1, centreY, cUItext.TXT_SCORE);
            		cUI.mFont[0].printNumber(g, cUI._mUIwidth >> 1, centreY, canvas.sumScore(cUI._mUIoption), 7);
                }
        		
        		break;
        	}
        	case cMenuTypes.UI_LEVEL_SELECT: {
        		drawLevelSelect();
        		break;
        	}    
        	case cMenuTypes.UI_OPTIONS: {
        		int values = data[8];
        		// One fewer than the row's count, as in menuKeyEvent.
        		values--;
        		drawOptionWheel(values, crlResourceManager.mLocaleText[getCurrentOptionData(0)].get(), cUI._mUIoption);
        		break;
        	}
        	default: {
                drawMenuOptions(data);
                if (mode == cMenuModes.UI_PLAY) {
                	centreY = LEVEL_SELECT_Y;
                	// While random play is locked, entry 3 shows TXT_LOCKED, the line also used for
                	// locked zones and stages.
                	int[] modeDesc = {170, 171, 171, canvas.randomLocked() ? 172 : 171};
                	cUI.mFont[0].print(g, cUI._mUIwidth >> 1, centreY, modeDesc[cUI._mUIoption]);
                }
                break;
            }
        }
        
        if(canvas.cheat) {
        	cUI.mFont[0].setAlign(1);
        	cUI.mFont[0].print(g, (canvas.screenWidth() >> 1), canvas.screenHeight() - 20, cUItext.TXT_CHEAT);	
        } 
    }
   
    /**
     * Prints the shown page from currentOffset and keeps where the next page starts in nextOffset,
     * which processHelpControls relies on. A back arrow shows unless on the first page of
     * minChapter; a forward arrow shows while currentChapter + 2 is below maxChapter, or equals it
     * with text left past nextOffset.
     */
    private void drawText() {
    	
    	final crlString chapterText = crlResourceManager.mLocaleText[currentChapter+1];
		
    	try{
    		nextOffset = cUI.mFont[0].printWrapped(g, TEXT_X_MARGIN, TEXT_Y_TOP, canvas.screenWidth() - (TEXT_X_MARGIN*2), TEXT_HEIGHT, chapterText.get(), null, currentOffset);
    	}catch(Throwable t) { }
    	
    	if(currentChapter > minChapter || (currentChapter == minChapter && currentOffset != 0)) {      		
        	cBaseRenderer.drawArrow(g, TEXT_ARROW_MARGIN , canvas.getFullHeight() / 2,  0, 9);
        }
    	
    	int len = chapterText.length() -1;
		
    	if(currentChapter+2 < maxChapter || (currentChapter+2 == minChapter && nextOffset <= len)
    			|| (currentChapter+2 == maxChapter && nextOffset < len)) {
			   cBaseRenderer.drawArrow(g, canvas.screenWidth() - TEXT_ARROW_MARGIN, canvas.getFullHeight() / 2,  0, 8);
        }
    }
    
   
	/**
	 * Wheel position to stage value; special selects SPECIAL_MENU_LEVEL_MAP instead.
	 */
	private int toLevelId(int stageSelect, boolean special) {
        if (special) return SPECIAL_MENU_LEVEL_MAP[stageSelect];
        else return MENU_LEVEL_MAP[stageSelect];
    }
	
	/**
	 * Inverse of toLevelId for the normal map: the absolute stage minus the zone start, looked up
	 * by value, or -1 when absent. Example: start + 10 gives position 9.
	 */
	private int fromLevelId(int stageSelect, int worldSelect) {
		int linear = stageSelect - canvas.getTypeStart(worldSelect);
		for (int ii=0;ii<MENU_LEVEL_MAP.length;ii++) {
			if (MENU_LEVEL_MAP[ii] == linear) {
				return ii;
			}
		}
		return -1;
	}
    
    /**
     * Only the two stage pages draw here: the wheel title is the stage's name, then either the
     * lock lines or the stage record.
     */
    private void drawLevelSelect() {
    	int option = getPageData()[0];
    	
    	final crlFont font = cUI.mFont[0];
    	int levelId;
    	int centreY = 0;
        
        if (option == cMenuModes.UI_ARCADE_STAGE_SELECT || option == cMenuModes.UI_TIME_ATTACK_STAGE_SELECT) {
        
	        final int stage = toLevelId(cUI._mUIoption, false);
	        // levelId becomes the absolute stage, indexing names, scores and times.
	        levelId = stage;
	        if (option == cMenuModes.UI_ARCADE_STAGE_SELECT || option == cMenuModes.UI_TIME_ATTACK_STAGE_SELECT) 
	        	levelId += canvas.getTypeStart(worldSelect);
	        
	        // Level names sit at TXT_LEVEL_START plus the absolute stage.
	        final crlString levelName = crlResourceManager.mLocaleText[cUItext.TXT_LEVEL_START + levelId];
	        drawOptionWheel(localOptions, levelName.get(), cUI._mUIoption, LEVEL_SELECT_APPOGEE, MENU_HEADER_Y);
	        
	        font.setAlign(1);
	        centreY = LEVEL_SELECT_Y;
	        
	        // Locked when a special position is chosen while special stages are locked, when stage
	        // 5 or BONUS_2 is not yet completed without the cheat, or when a demo stage is past
	        // NUM_DEMO_LEVELS. Except for stage 5 and demo builds, a second line marks it as a
	        // special stage.
	        final boolean lockedSpecial = cUI._mUIoption >= LOCK_LEVELS && canvas.specialLocked();
			final boolean lockCheck = (stage == 0x05 || stage == BONUS_2) && !canvas.completed(levelId) && !canvas.cheat;
	        final boolean lockedDemo = crlCanvas._mDemo && levelId >= NUM_DEMO_LEVELS;
	        
	        if (lockedSpecial || lockCheck || lockedDemo) {
	        	centreY = font.print(g, cUI._mUIwidth >> 1, centreY, cUItext.TXT_LOCKED);
	        	if (stage != 0x05 && !crlCanvas._mDemo) {
	        		font.print(g, cUI._mUIwidth >> 1, centreY, cUItext.TXT_SPECIAL_STAGE);
	        	}
	        } else {
		        // Arcade shows the stored score in 6 digits; time attack shows the stored time, or
		        // a fixed placeholder while it is 0.
		        if (option == cMenuModes.UI_ARCADE_STAGE_SELECT) {
		        	
		        	centreY = font.print(g, cUI._mUIwidth >> 1, centreY, cUItext.TXT_HIGH_SCORE);
		        	font.printNumber(g, cUI._mUIwidth >> 1, centreY, canvas.levelScores[levelId], 6);

		        } else if (canvas.timeAttack[levelId] == 0) {
		        	// Hyphens
		        	font.print(g, cUI._mUIwidth >> 1, centreY, new byte[] { 45, 45, 58, 45, 45, 46, 45, 45, 0 });
		        }else { 
		        	cBaseRenderer.printShortTime(font, g, cUI._mUIwidth >> 1, centreY, canvas.timeAttack[levelId]);
		        }
	        }
        }
    }
    
    /**
     * Makes the 7-byte buffer on first draw. Each frame writes the wheel's character into the slot
     * being edited, or 0 while OK is selected so the shown name ends there; the wheel title is the
     * name itself.
     */
    private void drawNameEntry() {
    	
    	if(initals == null) {
    		initals = new byte[7];
    		entryCount = 0;
    	}
    	
    	initals[entryCount] = cUI._mUIoption != NAME_ENTRY_OK ? optionToLetter(cUI._mUIoption) : (byte)0x00;
        drawOptionWheel(NAME_ENTRY_COUNT, initals, cUI._mUIoption);
        
        int centreY = cUI.mFont[0].print(g, cUI._mUIwidthCent, LEVEL_SELECT_Y, 124 + nameEntryPlayer);
        
        cUI.mFont[0].print(g, cUI._mUIwidthCent, centreY, cUItext.TXT_ENTER_NAME);
    	
    }
    
    /**
     * Option 0–25 gives 0x41 + option and 26–35 gives 0x30 + (option - 26), so 27 gives 0x31;
     * anything higher gives the space.
     */
    private byte optionToLetter(int loop) {
    	 byte lets = 0x00;
         if(loop < 26) {
	         
        	 lets = (byte)(0x41 + loop);
	         
        } else if(loop < 36) {
	        	 
        	 lets = (byte)(0x30 + loop - 26);
	         
        } else {
	        // Space
        	 lets = (byte)0x20;
	    }
         
        
        return lets;
    }
    
    /**
     * Score sheet: the selected option indexes canvas.scoreTable and initalTable, each row
     * printing initials on the left and a 6-digit score right-aligned, with print returning the
     * next row's y. Stats: a window of STATS_DRAW rows starting at verticalScroll.
     */
    private void drawHiscoreTable() {
        
    	final crlFont font = cUI.mFont[0];

    	font.setAlign(0);
        if (cUI._mUIoption != RANKING_STATS_OPTION) {                           
        	int sheet = cUI._mUIoption;

    		int centreY = HI_SCORE_Y;
        	for(int loop = 0; loop < canvas.scoreTable[sheet].length; loop++) {          		
        		
        		font.setAlign(0);
    	        font.print(g, HI_SCORE_LEFT_MARGIN, centreY, canvas.initalTable[sheet][loop]);
    	        
    	        font.setAlign(2);
      	        centreY = font.printNumber(g, canvas.screenWidth() - HI_SCORE_RIGHT_MARGIN, centreY, canvas.scoreTable[sheet][loop], 6);
        	}
        } else {
        	int centreY = HI_SCORE_Y;
        		

        	for(int loop = verticalScroll; loop < verticalScroll + STATS_DRAW; loop++) {
        		font.setAlign(0);
        		font.print(g, STATS_LEFT_MARGIN, centreY, STATS_TEXT[loop]);
        		
                font.setAlign(2);
    	        // loop is the absolute stats row, so rows 0–2 are times wherever the window
    	        // starts.
    	        if(loop < 3) {
    	        	// We're a time based stat
    	        	centreY = cBaseRenderer.printTime(font, g, canvas.screenWidth() - STATS_RIGHT_MARGIN, centreY, canvas.statsTable[STATS_FIELDS[loop]]);
    	        } else {
    	        	centreY = font.printNumber(g, canvas.screenWidth() - STATS_RIGHT_MARGIN, centreY, canvas.statsTable[STATS_FIELDS[loop]], 5);
    	        }	        	
        	}

                         
           // With 8 rows and 5 shown, the up arrow shows for scroll 1–3 and the down arrow for
           // scroll 0–2.
           if(verticalScroll != 0) {
        	   // Draw up arrow!
        	   cBaseRenderer.drawArrow(g, (cUI._mUIwidth >> 1), STATS_UP_ARROW, 0,  10);
           }
           
           if(verticalScroll + STATS_DRAW != STATS_FIELDS.length) {
        	   centreY++;
        	   cBaseRenderer.drawArrow(g, (cUI._mUIwidth >> 1), centreY, 0,  11);
           }
        	
        }
    }

    /**
     * Draws one wheel icon: the base frame, 1 when selected, then content by page. loop is the
     * option index, with -1 for an empty slot that keeps only the base; main menu entry 6 stays
     * blank without an upsell.
     */
    private void drawButton(int xPos, int yPos, boolean selected, int loop) {
        final int[] data = getPageData();
        final int drawType = data[9];
        final int mode = data[0];

        this.menuIconBase.draw(g, xPos, yPos, selected ? 1 : 0);

		// The more games entry is hidden without an upsell
		if(loop == -1 || (mode == cMenuModes.UI_MAIN_MENU && !crlCanvas._mUpsell && loop == 6)) return;
		if(drawType == cMenuTypes.UI_CHARACTER_SELECT) {

	        // Unselected characters sit 6 pixels up and the selected one at bob's value minus 3.
	        int newSel = -3;
	        int speed = 5;
	        if (selected) newSel = cBaseRenderer.bob(0, speed, 20);
	        newSel -= 3;
	        
	        
	        characters.draw(g, xPos, yPos + newSel, loop);
	        if(crlCanvas._mDemo && loop >= NUM_DEMO_CHARS) { // If it's demo mode and the option is locked!
        		drawButtonDecorator(xPos, yPos, false, DECORATOR_PADLOCK);
        	}
	        
		}  else if(mode != cMenuModes.UI_ARCADE_STAGE_SELECT && mode != cMenuModes.UI_TIME_ATTACK_STAGE_SELECT){

			int frame = 0;
			boolean demoLocked = false;
			
			// Pages with options draw their icon frame; zone icons get their number on the left
			// and a padlock on the right if locked. Name entry has no options, so its positions
			// print their character or OK instead.
			if(optionIdx.length > 0 && loop < optionIdx.length) {
		        frame = optionIdx[loop];
		        iconOverlay.draw(g, xPos, yPos, frame);
		        demoLocked = crlCanvas._mDemo && (frame == TIME_ATTACK_ICON || frame == CHALLENGE_ICON);
		        
		        if(frame >= WORLD_ICON_START && frame <= WORLD_ICON_START+2 ) { 
		        	// Zone number
		        	drawButtonDecorator(xPos, yPos, true, (frame-WORLD_ICON_START) + 1);
		        	if(canvas.zoneLocked((frame-WORLD_ICON_START))) {
		        		// It's locked so draw padlock
		        		drawButtonDecorator(xPos, yPos, false, DECORATOR_PADLOCK);
		        	}
		        } else if ( mode != cMenuModes.UI_MAIN_MENU) {
		        	if( (frame == RANDOM_ICON && canvas.randomLocked() ) || demoLocked) {
		        		drawButtonDecorator(xPos, yPos, false, DECORATOR_PADLOCK);
		        	}
		        	if((frame == SPECIAL_ICON && canvas.specialLocked()) || demoLocked) {
		        		drawButtonDecorator(xPos, yPos, false, DECORATOR_PADLOCK);
		        	}
		        	
		        }
		        
			} else {
				
				cUI.mFont[0].setAlign(1);
		        if (loop != NAME_ENTRY_OK) cUI.mFont[0].print(g, xPos, yPos + NAME_ENTRY_OFFSET, new byte[] { optionToLetter(loop), 0x00 });
		        else cUI.mFont[0].print(g, xPos, yPos + NAME_ENTRY_OFFSET, cUItext.TXT_OK);
		        
			}
		} else {
			
			// For level select
			int stage = toLevelId(loop, false);

			// Stage wheel: bonus icon for stage 5 and BONUS_2, special icon from LOCK_LEVELS up,
			// otherwise the zone icon with its position number.
			if (stage == BONUS_1 || stage == BONUS_2) {
				iconOverlay.draw(g, xPos, yPos, BONUS_ICON);
			} else if(stage >= LOCK_LEVELS) {
				iconOverlay.draw(g, xPos, yPos, SPECIAL_ICON);
			} else {
				iconOverlay.draw(g, xPos, yPos, WORLD_ICON_START + worldSelect);
				drawButtonDecorator(xPos, yPos, true, loop + 1);
			}
			
			
			int stageId = canvas.getTypeStart(worldSelect) + toLevelId(loop, false);
			// Completed stages get a tick on the arcade page only; otherwise special stages while
			// locked, unbeaten bonus stages and demo-locked stages get a padlock.
			if(canvas.completed(stageId) && !(crlCanvas._mDemo && loop >= NUM_DEMO_LEVELS)) {
				
				if (mode == cMenuModes.UI_ARCADE_STAGE_SELECT){
					drawButtonDecorator(xPos, yPos, false, DECORATOR_TICK);
				}
				
			} else if(canvas.specialLocked() && loop >= LOCK_LEVELS && stage != BONUS_2 ||
					((stage == 0x05 || stage == BONUS_2) && !canvas.completed(stageId) && !canvas.cheat) ||
					(crlCanvas._mDemo && loop >= NUM_DEMO_LEVELS)) {
				drawButtonDecorator(xPos, yPos, false, DECORATOR_PADLOCK);	
			}

		}
        
    }
    
    /**
     * right puts the glyph DECORATOR_XOFFS to the left of the centre, otherwise to the right;
     * numbers and the tick sit DECORATOR_YOFFS up, the padlock 5 below the centre.
     */
    private void drawButtonDecorator(int x, int y, boolean right, int value) {
    	final int offsetX =  right ? -DECORATOR_XOFFS : DECORATOR_XOFFS;
    	
    	if(value >= 0) {
    		// draw number
    		cUI.mFont[0].printNumber(g, x + offsetX, y - DECORATOR_YOFFS, value, 0);
    	} else if(value == DECORATOR_PADLOCK) {
    		// draw padlock
    		cBaseRenderer.drawArrow(g, x + offsetX, y-DECORATOR_YOFFS + 10, 0, 12);
    	} else if(value == DECORATOR_TICK) {
    		// draw tick
    		cBaseRenderer.drawArrow(g, x + offsetX, y-DECORATOR_YOFFS, 0, 13);
    	}
    }

    /**
     * Default wheel from the row's count, one fewer on the main menu without an upsell so the
     * more-games entry drops off the end.
     */
    private void drawMenuOptions(int[] data) {
    	
        if (data[8] <= 0) {
        	return;
        }
        
        int values = data[8];
        final int drawType = data[0];
        
        if(!crlCanvas._mUpsell && drawType == cMenuModes.UI_MAIN_MENU){
        	values--;
        }
        
        drawOptionWheel(values, crlResourceManager.mLocaleText[getCurrentOptionData(0x00)].get(), cUI._mUIoption);
    }
   
    private void drawOptionWheel(int locals, byte[] data, int key) {
    	drawOptionWheel(locals, data, key, MENU_APPOGEE, MENU_HEADER_Y);
    }
    
    /**
     * Places five icons on an arc around a centre below the screen, with the selected one on top.
     * Angles use the unit of the quarter-turn constant, one option apart by prog. Trace: the first
     * icon, loop = key - 2, lands at -6434 - 2*prog, each next adds prog, so loop key sits at
     * -6434, straight up.
     */
    private void drawOptionWheel(int locals, byte[] data, int key, int wHeight, int tHeight) {
        
    	if(locals <= 0) return;
    	
    	drawRainbow(wHeight);

        final int drawType = getPageData()[0];   
        int prog = 1838;
        int object = prog * (key + 1);
        int newSel = 0;

        // While a move animates, the whole arc is offset by a fraction of one step against
        // animate; fade / MENU_ANIMATE_DURATION falls from 4096 at the move toward 0, so the
        // offset eases away by MENU_ANIMATE_DURATION.
        if (getSelectDuration() < MENU_ANIMATE_DURATION && animate != 0) {
            int fade = (MENU_ANIMATE_DURATION - getSelectDuration()) << 12;
            
            final int mulObject = cFixedPoint.mul(prog, fade / MENU_ANIMATE_DURATION);
            newSel = (mulObject * -animate) - object;
        } else {
        	newSel = -object;
        }
    	
        int corner = canvas.screenHeight() - WHEEL_CENTER;
        int screenDuration = getScreenDuration();
        // The radius grows one pixel per two time units after the page opens, up to WHEEL_RADIUS,
        // so the icons fly out from the centre.
        int radius = Math.min(screenDuration / 2, WHEEL_RADIUS);
        int cyclein = 0;  
        
        // quarter turn in fixed point
        newSel -= 6434;
        int dialIndex = key - 2;
        cyclein = newSel + (prog * dialIndex);
        
        for (int loop = dialIndex; loop < dialIndex + 5; loop++) {
        	
            cyclein += prog;

            final int xPos = (cFixedPoint.cos(cyclein) * radius >> 12) + (canvas.screenWidth() >> 1);
            final int yPos2 = (cFixedPoint.sin(cyclein) * radius >> 12) + corner;
            // Java's % keeps the sign, so loops below 0 give negative ids; ordinary pages blank
            // those and any past the end rather than wrap. Name entry wraps: -1 shows OK, -2 the
            // space, and loops beyond the count start again from 0.
            int iconId = loop % locals;
            
            if (drawType == cMenuModes.UI_ENTER_NAME) {
                if (loop == -1) {
                    iconId = NAME_ENTRY_OK;
                } else if (loop > localOptions) {
                    iconId = loop - localOptions;
                } else if (loop == -2) {
                	iconId = 36;
                }
            } else if(loop >= locals || loop < 0) iconId = -1;
            
            
            this.drawButton(xPos, yPos2, (loop % locals) == key, iconId);
        }

        // Arrows show only when the wheel is still; name entry always shows both because it wraps.
        if (animate == 0) {
        	int mid = (canvas.screenWidth() >> 1);
        	if (key < locals - 1 || drawType == cMenuModes.UI_ENTER_NAME) {
        		cBaseRenderer.drawArrow(g, mid + RAINBOW_ARROW_MARGIN, MENU_OPTION_ARROWS, 0, 8);
        	}
        	if (key > 0 || drawType == cMenuModes.UI_ENTER_NAME) {
        		cBaseRenderer.drawArrow(g, mid - RAINBOW_ARROW_MARGIN, MENU_OPTION_ARROWS, 0, 9);
        	}
        }
        
        cUI.mFont[0].setAlign(1);
        cUI.mFont[0].print(g, canvas.screenWidth() >> 1, tHeight, data);
    }
    
    /**
     * The rainbow's top edge sits 30 pixels above the wheel height passed in.
     */
    private void drawRainbow(int appogee) {
        
    	g.drawImage(this.rainbow, 0, appogee-30, Graphics.TOP | Graphics.LEFT);
    }
    
    void usrDrawOptions(int[] data) {
    	
    }

    void usrDrawPanel(int panel) {
    	
    }
}
