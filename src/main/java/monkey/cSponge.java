/*
 * Constant tables for the resource file: type codes, a 64-bit id for every resource in it, the
 * file's sizes and name, and packs that group those ids into arrays. Nothing here runs; a class
 * that implements the interface can use every field unqualified, since interface fields are
 * implicitly public, static and final. The ids are written out twice, once as named fields and
 * again as bare literals inside the packs, so the two places have to stay in step by hand.
 */
package monkey;

/**
 * Monkey-Ball Sponge.
 *
 * Spongefile resource constants for Monkey-Ball.
 *
 */

public interface cSponge {
	
	
	/**
	 * Compile-time constant flags: Java copies their values into the classes that read them, so
	 * changing one has no effect on code elsewhere until that code is recompiled too.
	 */
	public static final boolean		gSpongeHeader = true;	
	public static final boolean		gSpongeLegacy = false;
	
	
	// resource type ids
	public static final int	resNDEF = 0;
	/**
	 * Type codes run without gaps from resNDEF at 0 to resWAV at 15, giving sixteen codes; only
	 * PNG, IMP, BIN and MID appear as suffixes of the resource names below.
	 */
	public static final int	resPNG = 1;
	public static final int	resPAL = 2;
	public static final int	resIMG = 3;
	public static final int	resBIN = 4;
	public static final int	resM3G = 5;
	public static final int	resMID = 6;
	public static final int	resAMR = 7;
	public static final int	resI2D = 8;
	public static final int	resSPG = 9;
	public static final int	resSTR = 10;
	public static final int	resIMP = 11;
	public static final int	resAPP = 12;
	public static final int	resBMP = 13;
	public static final int	resFIG = 14;
	public static final int	resWAV = 15;
	// resource ids
	public static final long	SPLASH1_PNG = 19173045076L;
	/**
	 * Resource ids are declared in ascending numeric order, from SPLASH1_PNG, the smallest, up to
	 * BALL_YELLOW_PNG; a new id that keeps that order leaves the list easy to check against the
	 * packs.
	 */
	public static final long	SPLASH2_PNG = 9226462293912L;
	public static final long	BASE_ICON_PNG = 19460853699453L;
	public static final long	TITLE_PNG = 25546854654196L;
	public static final long	RAINBOW_PNG = 59462057342897L;
	public static final long	PLANK_PNG = 62690905169987L;
	public static final long	ICON_IMP = 69051972810980L;
	public static final long	CHARSELECT_PNG = 102260544835409L;
	/**
	 * BALL_PNG through FAN_PNG is a run of 22 ids in a row, and exactly these 22 make up
	 * PACK_IN_GAME_GRAPHICS.
	 */
	public static final long	BALL_PNG = 108671113878685L;
	public static final long	PLATFORM_PNG = 111618203167490L;
	public static final long	BANANAROTATE_IMP = 115273875435972L;
	public static final long	BANANABUNCH_IMP = 117401369325907L;
	public static final long	GOAL_PNG = 120373871376329L;
	public static final long	FONT_HUD_IMP = 122206067805956L;
	public static final long	LIVES_PNG = 126801632393487L;
	public static final long	CLOCK_PNG = 130366506885761L;
	public static final long	PIVOT_PNG = 133790965888689L;
	public static final long	PARTICLES_IMP = 134639832959601L;
	public static final long	SWITCH_PNG = 142263548055660L;
	public static final long	CONVEYOR_IMP = 143881208738455L;
	public static final long	TRAMPOLINE_PNG = 146210346546365L;
	public static final long	BUMPER_PNG = 147462830902491L;
	/**
	 * CONSTANTS_BIN and LEVELS_BIN are the only ids that sit in two packs, PACK_COMMON and
	 * PACK_IN_GAME_GRAPHICS.
	 */
	public static final long	CONSTANTS_BIN = 150352084075188L;
	public static final long	LEVELS_BIN = 151178622354406L;
	public static final long	START_PNG = 151604516804424L;
	public static final long	WORMHOLE_PNG = 152775507041520L;
	public static final long	SPIKE_PNG = 162459194125104L;
	public static final long	HUD_PNG = 164997633786923L;
	public static final long	HUD_SOFTKEYS_PNG = 165809921612034L;
	public static final long	FAN_PNG = 166851858311265L;
	public static final long	SKY_IMP = 170623864237402L;
	public static final long	MOUNTAINS_IMP = 189578182959428L;
	public static final long	SPACE_IMP = 219239961583128L;
	public static final long	PLANET_IMP = 239327967779388L;
	public static final long	SEA_IMP = 261356698105567L;
	public static final long	ISLAND_IMP = 283296159316462L;
	/**
	 * LEVEL_00_BIN through LEVEL_44_BIN give 45 level ids, listed in the same order in
	 * PACK_LEVEL_FILES.
	 */
	public static final long	LEVEL_00_BIN = 329114150392635L;
	public static final long	LEVEL_01_BIN = 329774400704946L;
	public static final long	LEVEL_02_BIN = 330668044408993L;
	public static final long	LEVEL_03_BIN = 331755671996471L;
	public static final long	LEVEL_04_BIN = 333515085364870L;
	public static final long	LEVEL_05_BIN = 335136150597806L;
	public static final long	LEVEL_06_BIN = 337344019774240L;
	public static final long	LEVEL_07_BIN = 339286689640241L;
	public static final long	LEVEL_08_BIN = 341105697176278L;
	public static final long	LEVEL_09_BIN = 343142484802142L;
	public static final long	LEVEL_10_BIN = 344783632768862L;
	public static final long	LEVEL_11_BIN = 346461332082797L;
	public static final long	LEVEL_12_BIN = 348342543533220L;
	public static final long	LEVEL_13_BIN = 350642821733437L;
	public static final long	LEVEL_14_BIN = 352949534991691L;
	public static final long	LEVEL_15_BIN = 354731778371761L;
	public static final long	LEVEL_16_BIN = 356171253788625L;
	public static final long	LEVEL_17_BIN = 358006758328609L;
	public static final long	LEVEL_18_BIN = 360320931108552L;
	public static final long	LEVEL_19_BIN = 361735188181450L;
	public static final long	LEVEL_20_BIN = 363927343167384L;
	public static final long	LEVEL_21_BIN = 366363308454698L;
	public static final long	LEVEL_22_BIN = 367939905825126L;
	public static final long	LEVEL_23_BIN = 369999092664602L;
	public static final long	LEVEL_24_BIN = 371953681634946L;
	public static final long	LEVEL_25_BIN = 373878840811499L;
	public static final long	LEVEL_26_BIN = 375922080256010L;
	public static final long	LEVEL_27_BIN = 378076444542389L;
	public static final long	LEVEL_28_BIN = 380154548593519L;
	public static final long	LEVEL_29_BIN = 381966270113071L;
	public static final long	LEVEL_30_BIN = 384145919299625L;
	public static final long	LEVEL_31_BIN = 385942026705865L;
	public static final long	LEVEL_32_BIN = 388677765341401L;
	public static final long	LEVEL_33_BIN = 391275037693894L;
	public static final long	LEVEL_34_BIN = 393690210711471L;
	public static final long	LEVEL_35_BIN = 396167377411575L;
	public static final long	LEVEL_36_BIN = 398504098016840L;
	public static final long	LEVEL_37_BIN = 400971642452669L;
	public static final long	LEVEL_38_BIN = 403048932623504L;
	public static final long	LEVEL_39_BIN = 404651741937518L;
	public static final long	LEVEL_40_BIN = 406564926704110L;
	public static final long	LEVEL_41_BIN = 408886461286561L;
	public static final long	LEVEL_42_BIN = 411406577661072L;
	public static final long	LEVEL_43_BIN = 413649801507355L;
	public static final long	LEVEL_44_BIN = 415519459925514L;
	/**
	 * The five MID ids from here on form PACK_MUSIC, in this order.
	 */
	public static final long	SMB_OPENING_MOD1_MID = 418092400003947L;
	public static final long	SMB_TUNE5_SKY_MOD1_MID = 465528803522107L;
	public static final long	SMB_TUNE1_MINI07_MOD1_MID = 527243849751425L;
	public static final long	SMB_ISLAND_MID = 596631211479582L;
	public static final long	SMB_TUNE4_BONUS_MOD1_MID = 643215407392331L;
	/**
	 * These five BIN ids form PACK_FRONTEND_SFX, while the two jingles, ONE_1UP_BIN and
	 * BALLBOUND_BIN below form PACK_IN_GAME_SFX.
	 */
	public static final long	AUDIO_AIAI_BIN = 722789253794571L;
	public static final long	AUDIO_MEEMEE_BIN = 760503404801211L;
	public static final long	AUDIO_BABY_BIN = 782602599389497L;
	public static final long	AUDIO_GONGON_BIN = 801554880988427L;
	public static final long	AUDIO_SELECT_BIN = 837292365821191L;
	public static final long	JINGLE_FAIL_MID = 841353749002289L;
	public static final long	JINGLE_SUCCEED_MID = 844975654031719L;
	public static final long	ONE_1UP_BIN = 846862315961592L;
	public static final long	BALLBOUND_BIN = 900314680235738L;
	public static final long	FONT_HEADER_IMP = 910377754110457L;
	public static final long	FONT_TEXT_IMP = 924605276133685L;
	public static final long	ARROW_PNG = 934332999567701L;
	public static final long	LOGO_PNG = 937994450610060L;
	public static final long	LOADINGBAR_PNG = 949868374678751L;
	public static final long	AIAI_IMP = 950920350031903L;
	public static final long	MEEMEE_IMP = 965431950256062L;
	public static final long	BABY_IMP = 981028516547753L;
	public static final long	GONGON_IMP = 992811229569321L;
	/**
	 * The four coloured ball images close the id list and form PACK_BALLS; counting from
	 * SPLASH1_PNG down to here gives 108 ids.
	 */
	public static final long	BALL_PINK_PNG = 1007813763139801L;
	public static final long	BALL_BLUE_PNG = 1011201900373901L;
	public static final long	BALL_GREEN_PNG = 1014591279248077L;
	public static final long	BALL_YELLOW_PNG = 1017971364521776L;
	
	// data file details
	public static final long	DATA_LEN = 237802;
	/**
	 * Holds the same 237802 as DATA_LEN, but as an int rather than a long.
	 */
	public static final int	DATA_DETAILS_CACHE = 237802;
	/**
	 * Matches the 108 id fields declared above and _CORAL_SPONGE_COUNT, so a resource added or
	 * removed means changing all three.
	 */
	public static final int	DATA_DETAILS_RESOURCE_COUNT = 108;
	public static final int	DATA_DETAILS_SCRATCH_SIZE = 18518;
	/**
	 * The only text constant: a bare file name, with no directory part.
	 */
	public static final String DATA_DETAILS_FILENAME = "data.spg";
	
	
	// resource packs
	public static final long[]		PACK_FRONTEND = { -4294967295L,19460853699453L,25546854654196L,59462057342897L,62690905169987L,69051972810980L,102260544835409L };
	
	/**
	 * Each pack below repeats its ids as literals rather than naming the fields, so an id that is
	 * renumbered must be edited in its pack as well.
	 */
	public static final long[]		PACK_MUSIC = { 418092400003947L,465528803522107L,527243849751425L,596631211479582L,643215407392331L };
	
	public static final long[]		PACK_CHARACTERS = { 950920350031903L,965431950256062L,981028516547753L,992811229569321L };
	
	public static final long[]		PACK_BACKGROUND_GROUND = { 261356698105567L,283296159316462L };
	
	public static final long[]		PACK_IN_GAME_SFX = { 841353749002289L,844975654031719L,846862315961592L,900314680235738L };
	
	/**
	 * The two smallest ids, SPLASH1_PNG and SPLASH2_PNG.
	 */
	public static final long[]		PACK_SPLASH_SCREENS = { 19173045076L,9226462293912L };
	
	/**
	 * Mixes fonts, the arrow, logo and loading-bar images with CONSTANTS_BIN and LEVELS_BIN, which
	 * PACK_IN_GAME_GRAPHICS also lists.
	 */
	public static final long[]		PACK_COMMON = { 910377754110457L,924605276133685L,934332999567701L,150352084075188L,151178622354406L,937994450610060L,949868374678751L };
	
	/**
	 * Membership check: adding up all the packs gives 110 entries, and taking away the two ids
	 * listed twice leaves 108, so every declared id belongs to at least one pack.
	 */
	public static final long[]		PACK_LEVEL_FILES = { 329114150392635L,329774400704946L,330668044408993L,331755671996471L,333515085364870L,335136150597806L,337344019774240L,339286689640241L,341105697176278L,
			 343142484802142L,344783632768862L,346461332082797L,348342543533220L,350642821733437L,352949534991691L,354731778371761L,356171253788625L,358006758328609L,360320931108552L,361735188181450L,
			 363927343167384L,366363308454698L,367939905825126L,369999092664602L,371953681634946L,373878840811499L,375922080256010L,378076444542389L,380154548593519L,381966270113071L,384145919299625L,
			 385942026705865L,388677765341401L,391275037693894L,393690210711471L,396167377411575L,398504098016840L,400971642452669L,403048932623504L,404651741937518L,406564926704110L,408886461286561L,
			 411406577661072L,413649801507355L,415519459925514L
	};
	
	public static final long[]		PACK_FRONTEND_SFX = { 722789253794571L,760503404801211L,782602599389497L,801554880988427L,837292365821191L };
	
	public static final long[]		PACK_BACKGROUND_SKY = { 170623864237402L,189578182959428L };
	
	public static final long[]		PACK_BACKGROUND_SPACE = { 219239961583128L,239327967779388L };
	
	public static final long[]		PACK_BALLS = { 1007813763139801L,1011201900373901L,1014591279248077L,1017971364521776L };
	
	/**
	 * Wraps over three lines but holds the 22 ids from BALL_PNG to FAN_PNG in declaration order,
	 * with the two BIN tables among them.
	 */
	public static final long[]		PACK_IN_GAME_GRAPHICS = { 108671113878685L,111618203167490L,115273875435972L,117401369325907L,120373871376329L,122206067805956L,126801632393487L,130366506885761L,133790965888689L,134639832959601L,
			 142263548055660L,143881208738455L,146210346546365L,147462830902491L,150352084075188L,151178622354406L,151604516804424L,152775507041520L,162459194125104L,164997633786923L,
			 165809921612034L,166851858311265L
	};
	
	/**
	 * A second count of 108, equal to DATA_DETAILS_RESOURCE_COUNT and to the number of id fields
	 * above.
	 */
	public static final int	_CORAL_SPONGE_COUNT = 108;

}
