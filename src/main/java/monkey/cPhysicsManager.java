/*
 * Runs the physics and scoring of a ball-shaped player moving over platforms, goals, belts,
 * trampolines, bumpers and pickups, using the level arrays it shares through cBaseManager (object
 * types, fields, locations, line points). updatePlayerPhysics burns glide time and then runs
 * processPlayerCollision, which scans every active object, records up to ten touched line segments
 * or one circle contact, and hands each to a handler chosen by object type. The handlers write
 * playerDelta and the slide, kick and bounce vectors. updateVelocites folds those into gravity,
 * friction and flight and then moves the player. Platform shapes are rebuilt into the shared line
 * array by setPlatformLineAngle, and level rows come from a binary resource read by
 * loadLevelSettings.
 */
package monkey;

import Coral.Util.crlUtil;
import Coral.crlCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * Most state read here (line, objectField, objectLocations, objectType, player, playerDelta,
 * collision, the scratch vectors) is inherited, so handlers running in one scan share and
 * overwrite the same vectors.
 */
public class cPhysicsManager extends cBaseManager {

  static final int MBOOSTER_MAX_INSTANCES = 1;
  public static final int CHARACTER_AIAI = 0;
  public static final int CHARACTER_MEEMEE = 1;
  public static final int CHARACTER_BABY = 2;
  public static final int CHARACTER_GONGON = 3;

  /**
   * Indexes into charData, the per-character tuning row; CH_FIELDS gives the number of slots.
   */
  public static final int CH_MASS = 0;
  public static final int CH_SURFACE_FRICTION = 1;
  public static final int CH_AIR_VISCOSITY = 2;
  public static final int CH_FLYING_LIFT = 3;
  public static final int CH_FLYING_THRUST = 4;
  public static final int CH_GRAVITY = 5;

  public static final int CH_SLIDE_SCALE = 6;
  public static final int CH_GLIDE_TURN = 7;
  public static final int CH_BOUNCE_EFFICIENCY = 8;
  public static final int CH_BOUNCE_ANGLE = 9;
  public static final int CH_BOUNCE_THRESHOLD = 10;
  public static final int CH_KICK_FORCE = 11;
  public static final int CH_HARD_KICK_FORCE = 12;
  public static final int CH_KICK_THRESHOLD = 13;
  public static final int CH_PLATFORM_KICK_LIMIT = 14;
  protected static final int CH_PLATFORM_KICK_HARD_TIME = 15;
  public static final int CH_PLATFORM_TURN_RATE = 16;
  public static final int CH_PLATFORM_RESET_RATE = 17;
  public static final int CH_PLATFORM_RAMP_UP = 18;
  public static final int CH_PLATFORM_RAMP_DOWN = 19;
  public static final int CH_GLIDE_BURN_RATE = 20;
  public static final int CH_GLIDE_CHUNK_TIME = 21;
  public static final int CH_GLIDE_CHUNKS = 22;
  public static final int CH_FIELDS = 23;

  public static final int CH_CHARACTER_COUNT = 1;

  public static final int FLY_LIMITS = 819;
  public static final int FLY_INCREMENT = 409;
  private static final int CONVEYOR_GRIP = 10;
  public int character;

  /**
   * Third column of each levelData row, filled from the second byte of that level's record in
   * loadLevelSettings.
   */
  public static final int LEVEL_TUTORIAL = 2;
  public static final int LEVEL_TIME_LIMIT = 1;//index of time limit in level data
  public static final int LEVEL_TYPE = 0;//index of level type in level data

//levels objects table
  public static final int FIRE_BALL = 10;
  /**
   * Codes stored in objectType; the collision scan switches on them to pick a line test, a circle
   * test or pickup handling.
   */
  public static final int BUMPER = 6;
  public static final int BANANNA_BUNCH = 4;
  public static final int BANNANA = 3;
  public static final int BASIC_PLATFORM = 2;
  public static final int TRAMPOLINE = 19;
  public static final int CONVEYOR_BELT = 18;
  public static final int GOAL = 16;
  public static final int SWITCH = 12;
  public static final int SPIKES = 11;
  public static final int WALL = 20;
  public static final int FAN = 8;

  /**
   * These types, like any code not listed as solid, go to processPlayerNonCollision, where only
   * the two banana codes do anything.
   */
  public static final int LEVEL_BOUNDARY = 7;
  public static final int PATH_NODE = 5;
  public static final int PLAYER_START = 1;
  public static final int TELEPORT = 15;
  public static final int ANNOTATION = 21;


//goal types
  public static final int GOAL_GREEN = 0;
  public static final int GOAL_ORANGE = 1;
  public static final int GOAL_RED = 3;
  public static final int GOAL_SCORE_GREEN = 1000;
  public static final int GOAL_SCORE_ORANGE = 2000;
  public static final int GOAL_SCORE_RED = 5000;

  /**
   * Values of a switch's orientation field; each selects one bit of getDirectionFlags that must be
   * set for the press to count.
   */
  public static final int SWITCH_ORENTATION_UP = 0;
  public static final int SWITCH_ORENTATION_DOWN = 1;
  public static final int SWITCH_ORENTATION_LEFT = 2;
  public static final int SWITCH_ORENTATION_RIGHT = 3;
  /**
   * Field indexes on a switch object, not flag values: field 0 is set to 1 when pressed and field
   * 1 holds the orientation.
   */
  public static final int SWITCH_PRESSED = 0;
  public static final int SWITCH_ORENTATION = 1;
  public static final short SWITCH_TYPE_AND = 0;
  public static final short SWITCH_TYPE_OR = 1;
  public static final short SWITCH_TYPE_XOR = 2;


  public static final int CONVEYOR_BELT_FORCE = 0;//index of fields

  /**
   * Goal fields hold zone widths in whole units, running left to right from the left edge;
   * processTargetCollision sums the first four to find the zone borders.
   */
  public static final int GOAL_MEDIUM_LEFT_WIDTH = 1;
  public static final int GOAL_CENTER_WIDTH = 2;
  public static final int GOAL_MEDIUM_RIGHT_WIDTH = 3;
  public static final int GOAL_EDGE_RIGHT_WIDTH = 4;
  public static final int GOAL_EDGE_LEFT_WIDTH = 0;

  /**
   * Bumpers and spikes share this layout: processCircleCollision reads field 0 as the radius and
   * field 1 as the push force.
   */
  public static final int BUMPER_RADIUS = 0;
  public static final int BUMPER_FORCE = 1;

  public static final int TRAMPOLINE_FORCE = 0;
  /**
   * The angle field is in degrees and is multiplied by 71 wherever it becomes a line angle or a
   * base angle for baseDiff.
   */
  public static final int BASIC_PLATFORM_ANGLE = 0;
  public static final int BASIC_PLATFORM_LENGTH = 1;
  /**
   * Flag bits from PLATFORM_INFO_* below, tested with isFlag.
   */
  public static final int BASIC_PLATFORM_FLAGS = 2;
  public static final int BASIC_PLATFORM_ANGLE_LIMIT = 3;
  /**
   * Packs the extra segments byte by byte: byte 0 is segment 1's angle in degrees, byte 1 its
   * length, byte 2 segment 2's angle and byte 3 its length.
   */
  public static final int BASIC_PLATFORM_SEGMENTS = 4;

  public static final int TELEPORT_ENTER = 1;
  public static final int TELEPORT_EXIT = 2;

  public static final int FIRE_BALL_RADIUS = 0;
  public static final int FIRE_BALL_FORCE = 1;
  public static final int FIRE_BALL_GROUP = 2;
  public static final int FIRE_BALL_DELAY = 3;
  public static final int FAN_WIDTH = 0;
  public static final int FAN_HEIGHT = 1;
  public static final int FAN_FORCE = 2;
  public static final int FAN_ANGLE = 3;
  public static final int FAN_BLASTLEN = 4;


  public static final int CONVEYOR_BELT_WIDTH = 1;
  public static final int CONVEYOR_BELT_GROUP = 4;

  public static final int TELEPORT_WIDTH = 0;
  public static final int TELEPORT_HEIGHT = 1;
  public static final int TELEPORT_ACCESS = 2;
  public static final int TELEPORT_TYPE = 3;
  public static final int TELEPORT_GROUP = 4;

  public static final int SWITCH_GROUP = 2;//index of fields
  public static final int SWITCH_TYPE = 3;//index of fields

  public static final int SPIKES_HEIGHT = 0;//index of fields
  public static final int SPIKES_FORCE = 1;//index of fields

  public static final int LEVEL_BOUNDARY_WIDTH = 0;//index of fields
  public static final int LEVEL_BOUNDARY_HEIGHT = 1;//index of fields

  public static final int ANNOTATION_WIDTH = 0;//index of fields
  public static final int ANNOTATION_HEIGHT = 1;//index of fields
  public static final int ANNOTATION_INDEX = 2;//index of fields

  public static final int TRAMPOLINE_WIDTH = 1;//index of fields


  /**
   * Starting value of newLifeCounter, set again in the constructor.
   */
  public static final int LIFE_COUNTER = 100;

  /**
   * Each banana scores this many points, and collecting this many bananas gives one extra life.
   */
  private static final int BANNANA_MULTIPLIER = 100;
  public static final int FIX_MARGIN = 1024;
  /**
   * Bound on each velocity component in updateVelocites, 170 whole units in the 4096-per-unit
   * scale.
   */
  public static final int F_GLIDE_CLAMP = 696320;
  /**
   * processFlyData divides flyThrottle by FLY_CONTROL to get the throttle ratio; below
   * THROTTLE_NEUTRAL the player floats instead of sinking.
   */
  public static final int FLY_CONTROL = 1500;
  public static final int FLY_MINSPEED = 0;
  public static final int FLY_INITTHRUST = -122880;
  public static final int FLY_GRAV_LOWER = 1024;
  public static final int FLY_GRAV_UPPER = 12288;
  public static final int FLY_GRAV_FLOAT = -20480;
  public static final int THROTTLE_NEUTRAL = 375;
  public static final int FLY_SPEED_SCALE = 266240;
  public static final int FLY_FRICTION_SCALE = 2;
  public static final int FLY_JUMP_FORCE = -163840;
  public static final int FLY_CURVEBALL_THRUST = 61440;
  /**
   * The window after flyTriggerTime during which vertical speed is held at FLY_INITTHRUST.
   */
  public static final int FLY_THRUST_START = 250;
  public static final int FLY_THRUST_END = 500;

  /**
   * While braking, the gravity term grows by RAMP per tick of time since flyBrakeTimer until it
   * reaches CLAMP.
   */
  public static final int FLY_GRAV_BRAKE_CLAMP = -163840;
  public static final int FLY_GRAV_BRAKE_RAMP = 400;


  /**
   * Inputs to calcKickForce: the distance and angle factors are clamped to these bounds, and the
   * product is scaled by KICK_SCALE and capped by KICK_FORCE_LIMIT.
   */
  public static final int KICK_DISTANCE = 409600;
  public static final int KICK_DISTANCE_UPPER = 1024;
  public static final int KICK_DISTANCE_LOWER = 163;
  public static final int KICK_ANGLE_LOWER = 204;
  public static final int KICK_ANGLE_UPPER = 4096;
  public static final int KICK_FORCE_LIMIT = 409600;
  public static final int KICK_SCALE = 614400;
  public static final int KICK_X_SCALE = 4096;
  public static final int KICK_Y_SCALE = 4096;

  /**
   * These are the bits of BASIC_PLATFORM_FLAGS.
   */
  public static final int PLATFORM_INFO_SEESAW = 1 << 0;
  public static final int PLATFORM_INFO_REVERSED = 1 << 1;
  public static final int PLATFORM_INFO_ELASTIC = 1 << 2;
  public static final int PLATFORM_INFO_CHAINED = 1 << 3;
  public static final int PLATFORM_INFO_MOVING = 1 << 4;
  public static final int PLATFORM_INFO_STICKY = 1 << 5;
  public static final int PLATFORM_INFO_COLLAPSE = 1 << 6;
  public static final int PLATFORM_INFO_SWING = 1 << 7;


  public static final int STATE_LEADIN = 0;
  public static final int STATE_PAN = 1;
  public static final int STATE_INPLAY = 2;
  public static final int STATE_END_FAIL = 3;
  public static final int STATE_END_GOAL = 4;
  public static final int STATE_END_LEADOUT = 5;
  public static final int STATE_GOAL_SUMMARY = 6;
  public static final int STATE_EXIT = 7;
  public static final int STATE_RESTART_LEADIN = 8;
  public static final int STATE_PAUSED = 9;
  public static final int STATE_PAN_GAME = 10;
  public static final int STATE_UNLOCKED = 11;
  public static final int STATE_STATISTICS = 12;
  public static final int STATE_FLYUP = 13;
  public static final int STATE_CONTINUE = 14;
  public static final int STATE_GAMEOVER = 15;
  public static final int STATE_END_HITGOAL = 16;


  // Game Data
  public static int score = 0;
  /**
   * Static state value; setState writes it through the instance and also stamps stateTimeStamp.
   */
  public static int gameState = STATE_LEADIN;
  /**
   * One row per level: type, time limit and tutorial byte, in the column order of the LEVEL_*
   * indexes.
   */
  public static int[][] levelData;

  /**
   * Tuning values for the current character, indexed by the CH_* constants.
   */
  public static int[] charData;
  public static cCanvas canvas;
  protected int oldPad;
  protected int pad;
  /**
   * Magnitude of playerDelta, updated only while the player touches a line; getRealSpeed reports
   * it.
   */
  protected int realVelocity;

  protected int playerX;
  protected int playerY;
  protected int cameraX;
  protected int cameraY;
  /**
   * pathIndices[i] names the object that node i follows; targetNodes[n] says how many further hops
   * getTargetNode takes from object n.
   */
  protected int[] pathIndices;
  protected int[] targetNodes;
  public boolean flying;
  public boolean hitGoal;
  public int bannaCount;
  public int bannanaTotal;
  public int levelBannaCount;
  /**
   * Gliding fuel in banana units: each pickup adds its gain up to glideTimeLimit, and
   * updatePlayerPhysics spends one unit per glideBurnRate of flight.
   */
  public int glideTime;
  public int gameDuration;
  public boolean fallout;
  public boolean timeup;
  public int goalAccuracy;
  public int lifeCount;
  public int timeLeft;
  protected int playerDx;

  public int timeStamp;
  protected int duration;
  public cGameRenderer renderer;
  /**
   * Current angle of each platform in the same units as the degrees-times-71 base angle, so
   * baseDiff can subtract them.
   */
  protected int[] platformAngles;
  /**
   * Angular speed applied to the closest controlled or seesaw platform; cleared whenever the
   * closest or touched object changes.
   */
  protected int angleAcc;
  protected boolean platformControlled;
  protected int flyDir;
  private int flyPeriod;

  public int getCameraX() {
    return cameraX;
  }

  public int getCameraY() {
    return cameraY;
  }

  /**
   * Converts the fixed speed to whole units; any nonzero value below 10 is reported as 1 (7 gives
   * 1, 0 stays 0), and once the goal is hit the speed reads 0.
   */
  public int getRealSpeed() {
    int speed = cFixedPoint.toInt(realVelocity);

    if (speed < 10 && speed != 0) {
      speed = 1;
    }

    if (hitGoal) {
      speed = 0;
    }

    return speed;
  }

  /**
   * Stamping stateTimeStamp with the current timeStamp lets callers time each state from its
   * start, and the repaint flag makes the canvas redraw for the new state.
   */
  protected void setState(int gameState) {
    this.gameState = gameState;
    stateTimeStamp = timeStamp;
    canvas.repaintNeeded = true;
  }


  public int flyLift;
  public int flyThrust;
  protected int playerDy;
  protected int stateTimeStamp;
  protected int newLifeCounter = LIFE_COUNTER;
  protected int segment;

  /**
   * oldCollision holds the previous scan's result even when it was -1, while lastCollision keeps
   * the most recent object that was actually touched.
   */
  protected int oldCollision = -1;
  protected int lastCollision = -1;



  protected int scale;
  public int collisionTimeStamp;
  protected int levelId;
  public int bannanaRequirements;
  protected int banBonusMultiplier;
  protected int timeBonusMultiplier;
  protected int banScoreBonus;
  protected int timeScoreBonus;
  public int goalScoreBonus;
  protected int totalBonus;
  protected int playerBallAngle;
  /**
   * Per-scan contact list with the distance of each hit; segPointer counts the entries and is
   * reset at the start of each scan, and an eleventh contact in one scan would throw
   * ArrayIndexOutOfBoundsException.
   */
  private int[] segmentCollsionList = new int[10];
  private int[] segDist = new int[10];
  private int segPointer = 0;
  /**
   * kickActive arms one kick; kick() clears it when the kick fires.
   */
  protected boolean hardKick;
  protected boolean kickActive;
  /**
   * Set when a bounce or a strong bumper hit happens; the platform and conveyor handlers clear it,
   * and while it is set the slope inertia step in updateVelocites is skipped.
   */
  protected boolean bounced;
  public static int levelType;
  /**
   * Glide settings: glideBurnRate is the time per unit of glideTime spent, and glideTimeLimit caps
   * what bananas can add.
   */
  public int glideBurnRate;
  public int glideChunkTime;
  public int glideMaxChunks;
  public int glideChunkUnits;
  public int glideTimeLimit;
  public int platformRampUp;
  public int platformRampDown;
  /**
   * Control direction, -1 or 1; kick and slide compare it with the side of the platform centre the
   * contact is on.
   */
  public int moveDir;
  /**
   * Set to timeStamp whenever the closest platform changes, marking when control of the new
   * platform began.
   */
  public int controlTime;
  int flyThrottle;
  int flySpeed;
  /**
   * While less than 250 has passed since this, line contacts do not end flight; from 250 to 500
   * vertical speed is held at FLY_INITTHRUST.
   */
  int flyTriggerTime;
  int oldTurn;
  /**
   * Added to velocity on each flying step, so it must be set before flight starts.
   */
  Vector2d fanForce;
  protected int flyBrakeTimer;
  /**
   * -1 means no teleport is running; any other value makes updateVelocites return at once,
   * freezing the player.
   */
  int teleportTimer = -1;
  public int scaleDuration;
  protected int turn;
  /**
   * Time of the first frame on the goal; once TARGET_TIMEOUT has passed since then, the goal ends
   * even if the ball has not settled.
   */
  int targetTime;
  public static final int TARGET_TIMEOUT = 1500;

  Vector2d slideI = new Vector2d();
  Vector2d lastFixLoc = new Vector2d();

  /**
   * flyLift starts at 4096, one whole unit in the fixed scale used throughout.
   */
  public cPhysicsManager() {
    moveDir = 0;
    angleAcc = 0;
    flyLift = 4096;
    flyThrust = 0;
    newLifeCounter = LIFE_COUNTER;
    oldCollision = -1;
    lastCollision = -1;
    controlTime = 0;
  }

  /**
   * Each nonzero pass shifts the packed field right by 16 bits, so the count is 1 for a zero
   * field, 2 when only the low half is set and 3 when the high half is set; for example
   * 0x0000_1E2D gives 2.
   */
  protected int segCount(int index) {
    int fields = objectField[index][BASIC_PLATFORM_SEGMENTS];
    int count = 1;
    while (fields != 0) {
      count++;
      fields = fields >>> 16;
    }
    return count;
  }

  /**
   * Adds the lengths of up to three segments in whole units; callers shift the sum left by 12
   * before comparing it with fixed distances.
   */
  protected int totalLen(int index) {
    int segs = segCount(index);
    int len = segLen(index, 0);

    if (segs > 1) {
      len += segLen(index, 1);
    }

    if (segs > 2) {
      len += segLen(index, 2);
    }

    return len;
  }


  /**
   * Segment 0 reads the length field, segment 1 reads byte 1 of the packed field, and every other
   * value reads byte 3.
   */
  public int segLen(int index, int segment) {
    if (segment == 0) {
      return objectField[index][BASIC_PLATFORM_LENGTH];
    }
    else if (segment == 1) {
      return (objectField[index][BASIC_PLATFORM_SEGMENTS] >> 8) & 0xFF;
    }
    else {
      return (objectField[index][BASIC_PLATFORM_SEGMENTS] >> 24) & 0xFF;
    }
  }

  /**
   * Linear search returning the first node whose pathIndices entry equals the platform, or -1 when
   * no node follows it.
   */
  private int associatedPath(int platformIndex) {
    for (int i = 0; i < pathIndices.length; i++) {
      if (pathIndices[i] == platformIndex) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Platforms with no line range (start -1) are left unchanged.
   */
  protected void setLineAngle(int objectIndex, int angle) {
    int ls = getSegmentStart(objectIndex);
    if (ls == -1) {
      return;
    }
    setPlatformLineAngle(objectIndex, ls, angle);
  }

  /**
   * Writes segCount + 1 points starting at line index ls, so the shared line array must have room
   * for 2, 3 or 4 points there.
   */
  protected void setPlatformLineAngle(int objectIndex, int ls, int angle) {
    int segs = segCount(objectIndex);
    Vector2d loc = objectLocations[objectIndex];
    int length = objectField[objectIndex][BASIC_PLATFORM_LENGTH];

    if (segs == 1) {
      build1SegmentPlatform(objectIndex, ls, angle, loc, length);
    }
    else {
      // segment angles are stored in degrees, 71 converts to fixed point radians
      int length1Angle = (objectField[objectIndex][BASIC_PLATFORM_SEGMENTS] & 0xFF) * 71;
      int length1 = (objectField[objectIndex][BASIC_PLATFORM_SEGMENTS] >> 8) & 0xFF;
      if (segs == 2) {
        build2SegmentPlatform(objectIndex, ls, angle, loc, length,
                              length1Angle, length1);
      }
      else if (segs == 3) {
        // Byte 2 holds the second arm's angle and byte 3 its length.
        int length2Angle = ( (objectField[objectIndex][BASIC_PLATFORM_SEGMENTS] >> 16) & 0xFF) * 71;
        int length2 = (objectField[objectIndex][BASIC_PLATFORM_SEGMENTS] >> 24) & 0xFF;

        build3SegmentPlatform(objectIndex, ls, angle, loc, length,
                              length1Angle, length1, length2Angle, length2);

      }
    }
  }

  /**
   * Lays the central span from loc - length*(cos, sin) to loc + length*(cos, sin), then hangs an
   * arm off each end at its own angle, reusing any points already in the line array and storing
   * the four points in order at ls through ls+3.
   */
  private static final void build3SegmentPlatform(int objectIndex,
                                                  int ls, int angle, Vector2d loc,
                                                  int length,
                                                  int length1Angle,
                                                  int length1,
                                                  int length2Angle,
                                                  int length2) {
    Vector2d left = cBaseManager.line[ls];
    if (left == null) {
      left = new Vector2d();
    }

    Vector2d midleft = cBaseManager.line[ls + 1];
    if (midleft == null) {
      midleft = new Vector2d();
    }
    Vector2d midright = cBaseManager.line[ls + 2];
    if (midright == null) {
      midright = new Vector2d();
    }
    Vector2d right = cBaseManager.line[ls + 3];
    if (right == null) {
      right = new Vector2d();
    }
    int cosA = cFixedPoint.cos(angle);
    int sinA = cFixedPoint.sin(angle);

    midleft.x = -length *
          cosA + loc.x;
    midleft.y = -length * sinA +
          loc.y;
    midright.x = length *
          cosA +
          loc.x;
    midright.y = length *
          sinA +
          loc.y;
    // Arms are measured from the vertical with the platform angle subtracted: with angle 0 and
    // length1Angle at 90 degrees, sin gives one and cos zero, so the left point lies length1 units
    // straight left of midleft, while at 0 degrees it lies length1 units above it.
    left.x = cFixedPoint.sin(length1Angle -
        angle) * - length1 + midleft.x;
    left.y = cFixedPoint.cos(length1Angle -
        angle) * - length1 + midleft.y;
    // Mirrors the left arm: with angle 0, length2Angle at 90 degrees puts the point length2 units
    // right of midright, and at 0 degrees sin(PI) = 0 and cos(PI) = -1 put it length2 units above.
    right.x = cFixedPoint.sin(
        PI -
        length2Angle - angle) * length2 +
        midright.x;
    right.y = cFixedPoint.cos(
        PI -
        length2Angle - angle) * length2 +
        midright.y;

    setLineSegment(ls, left, objectIndex);
    setLineSegment(ls + 1, midleft, objectIndex);
    setLineSegment(ls + 2, midright, objectIndex);
    setLineSegment(ls + 3, right, objectIndex);
  }

  /**
   * A V or ramp pivoting on loc: the middle point is loc, the left arm uses the length field and
   * the right arm uses segment 1's length, and both use segment 1's angle mirrored about the
   * vertical.
   */
  private static final void build2SegmentPlatform(int objectIndex, int ls,
      int angle,
      Vector2d loc, int length, int length1Angle, int length1) {
    Vector2d left = line[ls];
    if (left == null) {
      left = new Vector2d();
    }
    Vector2d middle = line[ls + 1];
    if (middle == null) {
      middle = new Vector2d();
    }

    Vector2d right = line[ls + 2];
    if (right == null) {
      right = new Vector2d();
    }

    // Same left-arm rule as the three-segment build, but measured from loc rather than from the
    // end of a central span.
    int temp = (length1Angle -
                angle);
    left.x = cFixedPoint.sin(temp) * -length +
        loc.x;
    left.y = cFixedPoint.cos(temp) * -length +
        loc.y;
    middle.x = loc.x;
    middle.y = loc.y;
    temp = (PI -
            length1Angle - angle);
    right.x = cFixedPoint.sin(temp) * length1 +
        loc.x;
    right.y = cFixedPoint.cos(temp) * length1 +
        loc.y;
    setLineSegment(ls, left, objectIndex);
    setLineSegment(ls + 1, middle, objectIndex);
    setLineSegment(ls + 2, right, objectIndex);
  }

  /**
   * A straight bar centred on loc, reaching length units each way along the platform angle.
   */
  private static final void build1SegmentPlatform(int objectIndex, int ls,
      int angle,
      Vector2d loc,
      int length) {
    Vector2d left = line[ls];
    if (left == null) {
      left = new Vector2d();
    }
    Vector2d right = line[ls + 1];
    if (right == null) {
      right = new Vector2d();
    }
    int cosA = cFixedPoint.cos(angle);
    int sinA = cFixedPoint.sin(angle);
    left.x = -length *
        cosA + loc.x;
    left.y = -length *
        sinA + loc.y;
    right.x = length *
        cosA + loc.x;
    right.y = length *
        sinA + loc.y;
    setLineSegment(ls, left, objectIndex);
    setLineSegment(ls + 1, right, objectIndex);
  }

  /**
   * Saves last frame's contact data, clears the current data and then rebuilds it by testing every
   * active object, so handlers later compare collisionIndex against oldCollision to spot new
   * contacts.
   */
  protected void processPlayerCollision() {
    segPointer = 0;
    int closest = Integer.MAX_VALUE;
    oldCollision = collisionIndex;
    if (collisionIndex != -1) {
      lastCollision = oldCollision;
    }
    oldCollisionType = collisionType;
    collisionIndex = -1;
    int oldClosest = closestIndex;
    closestIndex = -1;
    collisionType = 0;

    // With the player at negative y the scan is skipped, leaving no contact and not calling
    // doCollision.
    if (player.y < 0) {
      return;
    }

    for (int objIndex = 0; objIndex < objectType.length; objIndex++) {
      if (!objectActive[objIndex]) {
        continue;
      }
      int type = objectType[objIndex];
      switch (type) {
        // block collisions between player and objects here
        case BASIC_PLATFORM:
        case SWITCH:
        case GOAL:
        case CONVEYOR_BELT:
        case TRAMPOLINE:
        case WALL:
          // During STATE_FLYUP solid objects are not tested, so the player passes through them;
          // pickups are still checked.
          if (gameState != STATE_FLYUP) {
            closest = processPlayerLineCollision(closest, objIndex, type);
          }
          break;
        case BUMPER:
        case SPIKES:
          if (gameState != STATE_FLYUP) {
            closest = processPlayerCircleCollision(closest, objIndex);
          }
          break;
        default: // nothing to collide with
          processPlayerNonCollision(objIndex);
          break;
      }
    }

    // A change of closest platform restarts control timing and drops the old angular speed and the
    // leftover kick and slide pushes.
    if (oldClosest != closestIndex) {
      controlTime = timeStamp;
      angleAcc = 0;
      kick.clear();
      slide.clear();
    }

    doCollision();
  }

  /**
   * Collects a banana within 34 units (139264) unless the level has failed. A bunch adds 10 and
   * vibrates; a single adds 1. For example, bannaCount 95 plus a bunch gives 105, which grants a
   * life and leaves 5, and adds 1000 to the score. The item is then deactivated so it is counted
   * only once.
   */
  private void processPlayerNonCollision(int objIndex) {
    // check non-collision'able objects here
    switch (objectType[objIndex]) {
      case BANNANA:
      case BANANNA_BUNCH:
        if (gameState == STATE_END_FAIL) {
          return;
        }
        if (inRange(objectLocations[objIndex], player, 139264)) {
          int gain = 1;
          if (objectType[objIndex] == BANANNA_BUNCH) {
            gain = 10;
            canvas.vibrate(300);
          }
          bannaCount += gain;
          bannanaTotal += gain;
          glideTime += gain;
          if (glideTime > glideTimeLimit) {
            glideTime = glideTimeLimit;
          }

          int starX = cFixedPoint.toInt(objectLocations[objIndex].x);
          int starY = cFixedPoint.toInt(objectLocations[objIndex].y);

          renderer.triggerCollectStars(starX, starY);

          if (bannaCount >= BANNANA_MULTIPLIER) {
            lifeCount++;
            renderer.triggerMessage(cUItext.TXT_1UP);
            canvas.playSfx(cCanvas.SFX_INGAME_1UP);
            bannaCount %= BANNANA_MULTIPLIER;
          }
          score += BANNANA_MULTIPLIER * gain;
          objectActive[objIndex] = false;
        }
        break;
    }
  }

  /**
   * Contact distance is the radius field in whole units plus 17 units (69632). The hit marks
   * collision type 2, so a later circle in the same scan replaces an earlier one.
   */
  private int processPlayerCircleCollision(int closest, int objIndex) {
    int circleRad = ( (objectField[objIndex][0] << 12) + 69632);
    if (inRange(objectLocations[objIndex], player, circleRad)) {
      collisionIndex = objIndex;
      closest = circleRad;
      collisionType = 2;
    }

    return closest;
  }

  /**
   * Runs a cheap range check before the per-segment tests. Platforms must be within their total
   * length plus 68 units, goals and belts must lie inside a box 34 units around their first line,
   * and walls are tested only when getTargetNode finds a node for them.
   */
  private int processPlayerLineCollision(int closest, int objIndex, int type) {
    int startLine = 0;
    boolean tryCollision = true;
    if(type == BASIC_PLATFORM){
      // A collapsing platform stops colliding once more than 1000 of gameDuration has passed since
      // it was first touched.
      int checkDist = (totalLen(objIndex) << 12) + 278528;
      tryCollision = inRange(objectLocations[objIndex], player, checkDist);
      if (tryCollision && isFlag(objectField[objIndex][BASIC_PLATFORM_FLAGS], PLATFORM_INFO_COLLAPSE)) {
        if (collisionTimer[objIndex] != 0) {
          if ((gameDuration - collisionTimer[objIndex]) > 1000) {
            tryCollision = false;
          }
        }
      }
    }
    else if (type == GOAL || type == CONVEYOR_BELT) {
      // The box spans from 34 units left of the first point to 34 units right of the second, and
      // 34 units above and below the first point's y.
      startLine = getSegmentStart(objIndex);
      int lx = line[startLine].x;
      int rx = line[startLine + 1].x;
      int ly = line[startLine].y;
      tryCollision = player.x < (rx + 139264) &&
          player.x > (lx - 139264) &&
          player.y < (ly + 139264) &&
          player.y > (ly - 139264);
    }

    if (tryCollision) {
      if (type == GOAL) {
        closest = testSegmentCollision(closest, objIndex, startLine);
      }
      else if (type == WALL) {
        // Walls are tested only on their first segment.
        int ls = getSegmentStart(objIndex);
        int targetNode = getTargetNode(objIndex);
        if (targetNode != -1) {
          closest = testSegmentCollision(closest, objIndex, ls);
        }
      }
      else {
        int ls = getSegmentStart(objIndex);
        int segs = segCount(objIndex);

        for (int t = 0; t < segs; t++) {
          closest = testSegmentCollision(closest, objIndex, t + ls);
        }
      }
    }
    return closest;
  }

  /**
   * The collision timestamp restarts whenever the touched object changes, including changes to or
   * from none, so getCollisionTime measures how long the current contact has lasted.
   */
  private void doCollision() {
    if (collisionIndex != oldCollision) {
      collisionTimeStamp = timeStamp;
    }

    if (collisionIndex != -1 && collisionIndex != lastCollision) {
      angleAcc = 0;
    }

    if (collisionType == COLLISION_LINE) {
      if (timeStamp - flyTriggerTime > 250) {
        flying = false;
      }
      // Every segment hit this scan is handled in the order it was recorded, each through its
      // owning object taken from lineIndex, so later handlers can overwrite what earlier ones set
      // in playerDelta.
      for (int a = 0; a < segPointer; a++) {
        int seg = segmentCollsionList[a];
          doCollision(seg, lineIndex[seg]);
      }
    }
    else if (collisionType == COLLISION_CIRCLE) {
      // Spikes reuse the bumper response with a random change of direction.
      flying = false;
      processCircleCollision(objectType[collisionIndex] == SPIKES);
    }
  }

  // process collision functions have side-effects but
  // need to be called front the collision list so the state needs to be save prior and set.
  private void doCollision(int collisionSegment, int collisionIndex) {
    // Sets the fields the handlers read before dispatch, because a scan can hold segments from
    // several objects.
    this.collisionIndex = collisionIndex;
    this.collisionSegment = collisionSegment;

    // Records the gameDuration of the object's first contact once; 0 means never touched. The
    // collapse (1000), kick (500) and low-friction (250) windows are measured from this time.
    if (collisionTimer[collisionIndex] == 0) {
      collisionTimer[collisionIndex] = gameDuration;
    }

    switch (objectType[this.collisionIndex]) {
      case GOAL:
        processTargetCollision(this.collisionIndex);
        break;
      case TRAMPOLINE:
        processTrampolineCollision(this.collisionIndex, this.collisionSegment);
        break;
      case SWITCH:
        processSwitchCollision(this.collisionIndex);
        break;
      case CONVEYOR_BELT:
        processConveyorCollision(this.collisionIndex, this.collisionSegment);
        break;
      default:
        processPlatformCollision(this.collisionIndex, this.collisionSegment);
        break;
    }
  }

  private void processTrampolineCollision(int targetIndex, int segment) {
    // A contact above the player's centre (underside hit) stops horizontal motion and lets the
    // player drop under gravity.
    if (collision.y < player.y) {
        playerDelta.x = 0;
        playerDelta.y = gravity.y;
        return;
      }
    this.segment = segment;
    // Launch speed scales with the trampoline's force field divided by mass, so doubling CH_MASS
    // halves the launch.
    playerDelta.y = cFixedPoint.div( (-objectField[targetIndex][0] << 12) * 10,
                                       charData[CH_MASS]); // making it relative to mass makes it consistent.
  }

  /**
   * From the underside the belt only drops the player. On top, the belt drives the player unless a
   * bounce at threshold 40960 takes over.
   */
  private void processConveyorCollision(int targetIndex, int segment) {
    this.segment = segment;
    slide.clear();
    bounced = false;
    if (collision.y < player.y) {
      playerDelta.y = gravity.y;
      return;
    }

    if (!bounce(segment, 40960)) {
      //handle moving
      int target = cFixedPoint.div(objectField[targetIndex][CONVEYOR_BELT_FORCE] << 12,
                                       charData[CH_MASS]) * 7;
      // Horizontal speed moves toward the belt speed (force/mass times 7) by at most scale *
      // CONVEYOR_GRIP per step, and downward speed is pinned at 4096 to keep the ball on the belt.
      playerDelta.x = target(playerDelta.x, target,
                             scale * CONVEYOR_GRIP);

      if (playerDelta.y > 0) {
        playerDelta.y = 4096;
      }
    }
  }

  private void processSwitchCollision(int objIndex) {
    // Presses only when arriving from a different object and approaching from the side named by
    // the orientation; the usual platform response runs in every case.
    if (lastCollision != objIndex) {
      boolean directions = false;
      int dir = getDirectionFlags(player, objectLocations[objIndex], 1, 1);

      switch (objectField[objIndex][SWITCH_ORENTATION]) {
        case SWITCH_ORENTATION_UP:
          directions = isFlag(dir, 1);
          break;
        case SWITCH_ORENTATION_DOWN:
          directions = isFlag(dir, 1 << 1);
          break;
        case SWITCH_ORENTATION_LEFT:
          directions = isFlag(dir, 1 << 3);
          break;
        case SWITCH_ORENTATION_RIGHT:
          directions = isFlag(dir, 1 << 2);
          break;
      }

      if(directions){
        objectField[objIndex][SWITCH_PRESSED] = 1;
      }
    }
    processPlatformCollision(collisionIndex, collisionSegment);
  }

  /**
   * Returns the live shared array, so callers' writes change the level state directly.
   */
  public boolean[] getObjectActive() {
    return objectActive;
  }

  public int[] getObjectList() {
    return objectType;
  }

  public int[] getFields(int index) {
    return objectField[index];
  }

  /**
   * closestIndex moves to a new object only when its distance beats the best so far by more than
   * 40960 and stays within the platform's squared length times 4096. Any segment within 1183744 is
   * recorded as a contact, its contact point is copied into collision and the player is pushed
   * out.
   */
  private int testSegmentCollision(int closest, int objIndex, int segment) {
    // test collision between this object and player
    // and set collisionIndex/Type/Segment if closest collision so far
    int mag = getLineDistance(segment);
    if (mag < closest - 40960 &&
        mag < totalLen(objIndex) * totalLen(objIndex) * 4096) {
      closestIndex = objIndex;
      closest = mag;
    }
    this.segment = segment;
    if (mag <= 1183744) {
      registerSegmentCollision(objIndex, segment, mag);
      getLineCollision(segment).copyTo(collision);
      lineFix();
    }

    return closest;
  }

  /**
   * Appends the segment to this scan's contact list and makes it the current line contact.
   */
  private void registerSegmentCollision(int objIndex, int segment, int mag) {
    collisionIndex = objIndex;
    segmentCollsionList[segPointer] = segment;
    segDist[segPointer] = mag;
    segPointer++;
    collisionType = 1;
    collisionSegment = segment;
  }

  /**
   * Moves the player out to the contact distance along the line from the object's centre, then
   * replaces velocity with that direction times force*10/mass, so a bumper overrides whatever
   * speed the player had.
   */
  private void processCircleCollision(boolean negate) {
    int radius = objectField[collisionIndex][0];
    int force = objectField[collisionIndex][1];
    Vector2d push = sub(player,
                        objectLocations[collisionIndex]);
    int mag = mag(push);
    Vector2d normPush = normalise(push).clone();
    push = scale(normPush,
                 (radius << 12) + 69632 - mag).clone();
    add(player, push).copyTo(player);

    // Spikes add up to ±1024 to each component of the direction, which is not normalised again, so
    // their knockback varies from hit to hit.
    if (negate) {
      normPush = add(normPush, Vector2d.getInstance(crlUtil.randInt( -1024, 1024),
          crlUtil.randInt( -1024, 1024), false));
    }
    playerDelta = scale(normPush,
        cFixedPoint.div(force * 10 << 12, charData[CH_MASS])).clone();

    // Only forces above the character's bounce threshold count as a bounce.
    if(force > charData[CH_BOUNCE_THRESHOLD]){
      bounced = true;
    }
  }

  public Vector2d[] getObjectLocations() {
    return objectLocations;
  }

  /**
   * Throttle is flyThrottle / FLY_CONTROL clamped to ±10 units, and gravity is scaled by that
   * throttle held between 0.25 and 3. Within ±375 of neutral, gravity becomes lift: at flyThrottle
   * 0 the full FLY_GRAV_FLOAT applies, fading to none at 375. Otherwise, a running brake replaces
   * gravity with a growing upward pull. Returns the damping factor, one minus twice the surface
   * friction times scale.
   */
  private int processFlyData() {
    if (playerDelta.x > 0) {
      playerDir = DIRECTION_RIGHT;
    }
    else {
      playerDir = DIRECTION_LEFT;
    }
    ballAngleDelta = 0;
    int throttle = cFixedPoint.div(flyThrottle,
                                     FLY_CONTROL);
    throttle = clamp( -40960, throttle, 40960);
    int gGrav = cFixedPoint.mul(gravity.y,
                             clamp(FLY_GRAV_LOWER, throttle, FLY_GRAV_UPPER));
    if (Math.abs(flyThrottle) < THROTTLE_NEUTRAL) {
      gGrav = cFixedPoint.mul(FLY_GRAV_FLOAT,
                               ((THROTTLE_NEUTRAL - Math.abs(flyThrottle)) <<
                               12) /
          THROTTLE_NEUTRAL);
    }
    else if (flyBrakeTimer != 0) {
      // Brake lift grows by 400 per time unit since flyBrakeTimer and stops at -163840, which it
      // reaches after about 410 units.
      gGrav = clamp(FLY_GRAV_BRAKE_CLAMP,
                    -(timeStamp - flyBrakeTimer) * FLY_GRAV_BRAKE_RAMP, 0);
    }

    // Horizontal speed moves toward FLY_SPEED_SCALE times throttle by at most scale*20 per step.
    int xs = cFixedPoint.mul(FLY_SPEED_SCALE, throttle);
    playerDelta.x = target(playerDelta.x, xs, scale * 20);

    // In the thrust window vertical speed is set outright; outside it, half the scaled gravity
    // term is added.
    int friendlyDelta = timeStamp - flyTriggerTime;
    if (friendlyDelta > FLY_THRUST_START && friendlyDelta < FLY_THRUST_END) {
      playerDelta.y = FLY_INITTHRUST;
    }
    else {
      playerDelta.y = playerDelta.y + cFixedPoint.mul(gGrav,
          scale) / 2;
    }

    // Fans push only a quarter as hard sideways as vertically.
    playerDelta.x = playerDelta.x + fanForce.x / 4;
    playerDelta.y = playerDelta.y + fanForce.y;
    // flyThrust reports horizontal speed against the character's thrust value, clamped to 0..4096.
    flyThrust = cFixedPoint.div(Math.abs(playerDelta.x),
                                  charData[CH_FLYING_THRUST]);
    flyThrust = clamp(0, flyThrust, 4096);
    return 4096 - cFixedPoint.mul(charData[CH_SURFACE_FRICTION] * 2, scale);
  }

  /**
   * Returns the current swing angle, oscillating over the game duration.
   *
   * @param jitter int time offset
   * @param length int swing length
   * @return int
   */
  public int getSwingAngle(int jitter, int length) {
    //use the time stamp to generate the angle
    int swingAngle = cFixedPoint.sin(cFixedPoint.mul(gameDuration + jitter,
        length * 400) >> 12);
    // The result is the sine scaled by 6328/4096, so it stays within ±6328.
    return cFixedPoint.mul(swingAngle, 6328);
  }

  /**
   * Applies one step of motion from the current collision type. Free fall adds gravity and air
   * drag, or flight. A line contact adds slide and kick and picks the surface friction. All paths
   * then clamp, damp and move the player, and record the real displacement for spin and direction.
   */
  protected void updateVelocites() {
    if(teleportTimer != -1){
      return;
    }
    int playerMod = 4096;
    switch (collisionType) {
      case COLLISION_NONE:
        // On the first step after leaving a line, the kick is dropped and any downward speed is
        // zeroed so the fall starts from rest.
        if (oldCollisionType != COLLISION_NONE) { // just fell off platform
          kick.clear();
          if(playerDelta.y > 0){
            playerDelta.y = 0;
          }
        }
        else {
          collision.clear();
        }
        if (flying) {
          playerMod = processFlyData();
        }
        else {
          playerDelta.y = playerDelta.y + cFixedPoint.mul(gravity.y,
              scale);
          playerMod = 4096 - cFixedPoint.mul(charData[CH_AIR_VISCOSITY],
              scale);
        }
        break;
      case COLLISION_LINE:
        // Removes gravity's share that acts against the surface: on a flat line (lineDir.y 0) the
        // whole scaled gravity comes off the downward speed, and on a vertical line none does. It
        // applies only when the downward speed exceeds that share.
        if(objectType[collisionIndex] != TRAMPOLINE && !bounced){
            Vector2d lineStart = line[collisionSegment];
            Vector2d lineDir = cBaseManager.normalise(cBaseManager.sub(
              cBaseManager.line[collisionSegment + 1], lineStart));

            int inertia = cFixedPoint.mul(gravity.y - cFixedPoint.mul(Math.abs(lineDir.y), gravity.y), scale);
              if(inertia < playerDelta.y &&
                  playerDelta.y > 0){
              if(inertia > 0){
                playerDelta.y = playerDelta.y - inertia;
              }
            }
        }

        // The slide and kick from this scan's handlers are summed onto the velocity here.
        cBaseManager.tempVect2.clear();
        add(cBaseManager.add(slide, playerDelta),
            kick).copyTo(playerDelta);

        if (objectType[collisionIndex] == BASIC_PLATFORM) {
          // For the first 250 after first touching a platform, friction is a fixed 409; after that
          // the character's surface friction is used.
          if(gameDuration - collisionTimer[collisionIndex] < 250){
            playerMod = 4096 - cFixedPoint.mul(409, scale);
          }
          else {
            playerMod = 4096 - cFixedPoint.mul(charData[CH_SURFACE_FRICTION],
              scale);
          }

          int fields = objectField[collisionIndex][BASIC_PLATFORM_FLAGS];
            // On moving or swinging platforms velocity is steered toward an offset set by the
            // platform's next path node, so the ball rides along with it; nothing happens without
            // a node.
            if (isFlag(fields, PLATFORM_INFO_MOVING) || isFlag(fields, PLATFORM_INFO_SWING)) {
              // steer the player along with the moving or swinging platform
              int sdir = getTargetNode(collisionIndex);
              if(sdir > 0){
                int offset = 0;
                int offsetY;
                int ox = 0;
                int oy;
                Vector2d v = cBaseManager.objectLocations[sdir];
                Vector2d loc = cBaseManager.objectLocations[collisionIndex];
                Vector2d dir = cBaseManager.normalise(sub(v, loc));
                int mag = objectField[sdir][0] << 12;
                  // Swinging finds where the swing end sits now; when it hangs below loc (ball.y >
                  // 0), vertical grip is 30 times stronger and the vertical offset doubled.
                  if(isFlag(fields, PLATFORM_INFO_SWING)){
                    int magnitude = mag(sub(v, loc));
                    int angle = getSwingAngle(10, mag);
                    cBaseManager.tempVect2.x = cFixedPoint.sin(angle);
                    cBaseManager.tempVect2.y = cFixedPoint.cos(angle);
                    Vector2d ball = cBaseManager.sub(cBaseManager.add(v, scale(cBaseManager.tempVect2, magnitude))
                                                     , loc);
                    offset = dir.x * 20;
                    offsetY = dir.y * 30;
                    ox = 40960;
                    oy = 40960;
                    if(ball.y > 0){
                      oy *= 30;
                      offsetY *= 2;
                    }
                }
                else {
                  // For moving platforms, horizontal speed aims at half the node vector's x. An
                  // upward node aims at half its y; otherwise the ball is pressed down by 20 extra
                  // units (81920) with 80 times the grip.
                  Vector2d scaled = scale(dir, mag);
                  if(scaled.x != 0){
                    offset = scaled.x >> 1;
                    ox = 40960;
                  }
                  int y = scaled.y;
                  oy = 40960;
                  if(y < 0){
                    offsetY = y >> 1;
                  }
                  else {
                    oy *= 80;
                    offsetY = y + 81920;
                  }
                }
                playerDelta.x = target(playerDelta.x, offset, cFixedPoint.mul(ox, scale));
                playerDelta.y = target(playerDelta.y, offsetY, cFixedPoint.mul(oy, scale));
              }
            }
        }
        else {
          playerMod = 4096;
        }
        // Spin follows the real displacement, not the velocity: when segments were touched this
        // step, movement must pass 2048 before the direction changes, and the roll rate is 4 times
        // the speed, clamped to ±3276800.
        realVelocity = mag(playerDelta);
        int threshhold = 0;
        if(segPointer>0){
          threshhold = 2048;
        }
        if (playerRealDelta.x < -threshhold) {
          playerDir = DIRECTION_LEFT;
          ballAngleDelta = realVelocity * 4;
        }
        else if (playerRealDelta.x > threshhold) {
          playerDir = DIRECTION_RIGHT;
          ballAngleDelta = -realVelocity * 4;
        }
        else {
          ballAngleDelta = 0;
        }
        ballAngleDelta = clamp(ballAngleDelta, 3276800);
        // Sparks fire only on the first step against a new object and only after a bounce.
        if(collisionIndex != oldCollision){
          if(bounced && ((collisionType == COLLISION_LINE && lineCollisionType == INSIDE_LINE_COLLISION)
              || collisionType == COLLISION_CIRCLE)){
            renderer.triggerSparks();
          }
        }
        break;
    }

    // Components are clamped before damping, so the final speed on each axis is at most
    // F_GLIDE_CLAMP times playerMod.
    playerDelta.x = clamp(playerDelta.x, F_GLIDE_CLAMP);
    playerDelta.y = clamp(playerDelta.y, F_GLIDE_CLAMP);
    playerDelta.x = cFixedPoint.mul(playerMod, playerDelta.x);
    playerDelta.y = cFixedPoint.mul(playerMod, playerDelta.y);
    incPlayerPos();
    // playerRealDelta is the actual change in position, which includes pushes made outside
    // playerDelta such as the push-out from lines and bumpers.
    sub(player, playerOld).copyTo(playerRealDelta);
    player.copyTo(playerOld);
    ballAngle += cFixedPoint.mul(ballAngleDelta, scale);
  }

  /**
   * Each axis moves at most 34816 (8.5 units) per step, whatever the velocity.
   */
  private void incPlayerPos() {
    player.x = player.x + clamp(cFixedPoint.mul(playerDelta.x, scale), 34816);
    player.y = player.y + clamp(cFixedPoint.mul(playerDelta.y, scale), 34816);
  }

  /**
   * Bounces only on the first step of a line contact and only when speed exceeds 10. Inside
   * contacts need the contact point below the player, and vertex contacts need motion into the
   * vertex. Returns true only when implementBounce changed the velocity.
   */
  private boolean bounce(int collisionSegment, int threshold) {
    // don't clear slide since this is used by lots of bodyslide functions
    if (inMag(playerDelta, 10)) {
      return false;
    }

    if (oldCollisionType == COLLISION_LINE) {
      return false;
    }

    bounce.clear();
    Vector2d normal = getNormal(collisionSegment);

    // test directions of norm against delta
    switch (lineCollisionType) {
      // Inside the line needs the contact below the player. The right vertex needs x motion under
      // -10, and the left vertex needs x motion over 10.
      case INSIDE_LINE_COLLISION:
        if (collision.y < player.y) {
          return false;
        }
        normal = getNormal(collisionSegment);
        break;
      case RIGHT_VERTEX_COLLISION:
        if (playerDelta.x > -10) {
          return false;
        }
        normal = getNormal(collisionSegment);
        break;
      case LEFT_VERTEX_COLLISION:
        if (playerDelta.x < 10) {
          return false;
        }
        normal = getNormal(collisionSegment);
        break;
      default:
        return false;
    }

    if (lineCollisionType == INSIDE_LINE_COLLISION) {
      return implementBounce(normal, charData[CH_BOUNCE_EFFICIENCY], threshold);
    }
    else if (oldCollisionType == COLLISION_NONE) {
      return implementBounce(normal, charData[CH_BOUNCE_EFFICIENCY], threshold);
    }
    return false;
  }

  /**
   * Bounces the player against any applicable surface.
   * @param normal Vector2d The ortho normal of the platform.
   * @param efficiency int The "squishyness" of the platform.
   * @param threshold int Minimum bounce magnitude.
   * @return boolean True when a bounce occured.
   * NOTE: The bounce wont occur if the player hasn't impacted on
   * an applicable surface, see bounce(int, int) for more information on the rules.
   */
  private boolean implementBounce(Vector2d normal, int efficiency,
                                  int threshold) {

    // Reflects velocity about the normal, v - 2(n·v)n, then scales each component by the matching
    // normal component times 1 + efficiency. For example, with n = (0, -4096), v = (8192, 20480)
    // and efficiency 2048, the reflection is (8192, -20480) and the scaled bounce is (0, 30720).
    // Subtracting that leaves (8192, -10240), so the ball now moves the other way.
    int spd = dot(normal, playerDelta);
    bounce.x = playerDelta.x - 2 * cFixedPoint.mul(normal.x, spd);
    bounce.y = playerDelta.y - 2 * cFixedPoint.mul(normal.y, spd);
    bounce.x = cFixedPoint.mul(bounce.x,
                                 cFixedPoint.mul(normal.x, efficiency + 4096));
    bounce.y = cFixedPoint.mul(bounce.y,
                                 cFixedPoint.mul(normal.y, efficiency + 4096));

    // Vertex contacts compute the bounce vector but never apply it.
    if (lineCollisionType != INSIDE_LINE_COLLISION) {
      return false;
    }

    // The bounce must exceed the threshold, beat the incoming speed on some axis and be larger
    // overall before it is subtracted from the velocity.
    if(!inMag(bounce, threshold) &&
        (Math.abs(bounce.x) > Math.abs(playerDelta.x) || Math.abs(bounce.y) > Math.abs(playerDelta.y)) &&
        (magSqr(bounce) > magSqr(playerDelta) || lineCollisionType != INSIDE_LINE_COLLISION)){
      sub(playerDelta, bounce).copyTo(playerDelta);
      // A result above 30 units squared counts as a bounce with a long vibration, and one above
      // half that gives a short vibration.
      int lim = cFixedPoint.mul(122880, 122880);
      if(magSqr(playerDelta) > lim){
        bounced = true;
        if(objectType[collisionIndex] == GOAL){
        }
        canvas.vibrate(300);
      }
      else if(magSqr(playerDelta) > lim / 2){
        canvas.vibrate(100);
      }
      return true;
    }

    return false;
  }

  private void processTargetCollision(int targetIndex) {
    // After time-up or a fall, goal contact does nothing.
    if (timeup || fallout) {
      return;
    }

    flying = false;

    if (collision.y < player.y) {
      playerDelta.x = 0;
      playerDelta.y = gravity.y;
      return;
    }

    int ls = getSegmentStart(targetIndex);
    // A contact at either end of the goal line never scores; it only nudges the player off that
    // end.
    if(slideOffLine(objectLocations[targetIndex].x)){
      return;
    }

    if (!hitGoal) {
      renderer.triggerGoal();
      // Scores the first landing by its whole-unit distance from the goal's left point. With all
      // widths 10: offset 5 is green (1000), 15 orange (2000), 25 red (5000), 35 orange, and 40 or
      // more green. The right edge width is never read.
      int offset = cFixedPoint.toInt(player.x -
                                       line[ls].x);

      int w1 = objectField[targetIndex][GOAL_EDGE_LEFT_WIDTH];
      int edgeWidth = w1 + objectField[targetIndex][GOAL_MEDIUM_LEFT_WIDTH];
      int w2 = edgeWidth + objectField[targetIndex][GOAL_CENTER_WIDTH];
      int edgeWidth2 = w2 + objectField[targetIndex][GOAL_MEDIUM_RIGHT_WIDTH];

      if (offset < w1) {
          goalAccuracy = GOAL_GREEN;
          score += GOAL_SCORE_GREEN;
        }
        else if (offset < edgeWidth) {
          goalAccuracy = GOAL_ORANGE;
          score += GOAL_SCORE_ORANGE;
        }
        else if (offset < w2) {
          goalAccuracy = GOAL_RED;
          score += GOAL_SCORE_RED;
        }
        else if (offset < edgeWidth2) {
          goalAccuracy = GOAL_ORANGE;
          score += GOAL_SCORE_ORANGE;
        }
        else {
          score += GOAL_SCORE_GREEN;
          goalAccuracy = GOAL_GREEN;
        }
        renderer.triggerMessage(cUItext.TXT_GOAL);
        canvas.playJingle(2);

    }

    // On every frame on the goal, horizontal motion and any kick or slide are cleared so the ball
    // can only settle vertically.
    hitGoal = true;
    segment = getSegmentStart(targetIndex);

    if(targetTime == 0){
      targetTime = timeStamp;
    }

    bounce(segment, 40960);
    playerDelta.x = 0;
    bounce.x = 0;
    kick.clear();
    slide.clear();

    // The level ends when the ball rests inside the goal line with squared speed under 102400, or
    // after TARGET_TIMEOUT from first touch.
    if(lineCollisionType == INSIDE_LINE_COLLISION
        && magSqr(playerDelta) < 102400){
        setState(STATE_END_GOAL);
    }
    else if(timeStamp - targetTime > TARGET_TIMEOUT){
      setState(STATE_END_GOAL);
    }
  }

  /**
   * Returns true for every contact type except INSIDE_LINE_COLLISION. A left vertex contact left of
   * x is pushed left by 4096, a right vertex contact right of x is pushed right by 6144, and other
   * cases get no push.
   */
  private boolean slideOffLine(int x) {
    if (lineCollisionType != INSIDE_LINE_COLLISION) {
      if (lineCollisionType == LEFT_VERTEX_COLLISION && player.x < x) {
        playerDelta.x -= 4096;
        return true;
      }
      else if (lineCollisionType == RIGHT_VERTEX_COLLISION && player.x > x) {
        playerDelta.x += 6144;
        return true;
      }
      else {
        return true;
      }
    }
    return false;
  }

  /**
   * Banana multiplier is 4 for all bananas and 2 for more than three quarters. With 20 in the
   * level, 20 gives 4 and 16 gives 2 (16 > 15). Time left is cut to hundreds and compared with the
   * limit times 750 or 500; with limit 60, 31250 left gives 31200 > 30000, so 2. That gives
   * 16*100*2 = 3200 plus 31200*2/20 = 3120 plus 1000 per goal point.
   */
  protected void calculateBonus() {
    banBonusMultiplier = 1;
    timeBonusMultiplier = 1;
    if (bannanaTotal == levelBannaCount) {
      banBonusMultiplier = 4;
    }
    else if (bannanaTotal > ((levelBannaCount / 4) * 3)) {
      banBonusMultiplier = 2;
    }

    int gain = timeLeft / 100 * 100;
    int limit = levelData[levelId][LEVEL_TIME_LIMIT];

    if (gain > limit * 750) {
      timeBonusMultiplier = 4;
    }
    else if (gain > limit * 500) {
      timeBonusMultiplier = 2;
    }

    // bonus levels have no goal
    if (levelType != 3) {
      // Any accuracy other than orange or red, green included, scores 1.
      switch (goalAccuracy) {
        default: goalScoreBonus = 1;
          break;
        case GOAL_ORANGE: goalScoreBonus = 2;
          break;
        case GOAL_RED: goalScoreBonus = 5;
          break;
      }
    }
    else {
      goalScoreBonus = 0;
    }

    banScoreBonus = bannanaTotal * 100 * banBonusMultiplier;
    timeScoreBonus = (gain * timeBonusMultiplier) / 20;
    totalBonus = banScoreBonus + timeScoreBonus + goalScoreBonus * 1000;
    score += totalBonus;
  }

  public int getCollisionTime() {
    return timeStamp - collisionTimeStamp;
  }

  /**
   * For basic platforms kick() always runs first and returns false only when it applied a kick.
   * The slide runs if a kick was applied, the platform is rotating, it is a seesaw, or a bounce at
   * threshold 40960 fails. Every object then gets a second bounce try at threshold 4096 and a
   * slide if that fails.
   */
  private void processPlatformCollision(int objIndex, int segment) {// platform collision
    this.segment = segment;

    if (objectType[objIndex] == BASIC_PLATFORM) {
      bounced = false;

      if(!kick(objIndex) ||
          angleChangeRate(objIndex) != 0 ||
          isFlag(objectField[objIndex][BASIC_PLATFORM_FLAGS], PLATFORM_INFO_SEESAW) ||
          !bounce(this.segment, 40960)) {
          slide(this.segment, objIndex);
         }
    }

    if (!bounce(this.segment, 4096)) {
      slide(this.segment, objIndex);
    }
  }

  /**
   * Turns gravity into a push along the surface. A vertical line just reverses horizontal speed.
   * An underside contact drops the player. Otherwise a ray from the player along gravity meets the
   * line, and the gap between that point and the contact point, times scale and the slide scale,
   * sets the push. Any Throwable in the body is caught, leaving slide as it was.
   */
  private void slide(int collisionSegment, int objIndex) {
    try {
      Vector2d s = line[collisionSegment];
      Vector2d e = line[collisionSegment + 1];
      if (s.x == e.x) {
        playerDelta.x = -playerDelta.x;
        return;
      }
      // Underside of the surface: inside the line the player falls, stops sideways on steep
      // platforms or walls, and is moved 4 units down to leave the line.
      if(collision.y < player.y - 10){
        if(lineCollisionType == INSIDE_LINE_COLLISION){
          playerDelta.y = gravity.y;
          if(Math.abs(platformAngles[objIndex]) > 2048 ||
              objectType[objIndex] == WALL){
            playerDelta.x = 0;
          }

          player.y += 16384;
          return;
        }
        // At a vertex seen from below, vertical speed stops and horizontal speed turns back if it
        // was heading past that end.
        playerDelta.y = 0;
        if(lineCollisionType == LEFT_VERTEX_COLLISION && playerDelta.x > 0 ||
           lineCollisionType == RIGHT_VERTEX_COLLISION && playerDelta.x < 0){
          playerDelta.x = -playerDelta.x;
        }

        if(objectType[objIndex] == WALL &&
            lineCollisionType != INSIDE_LINE_COLLISION){
          playerDelta.x = 0;
          player.y += 16384;
        }
      }

      // Vertex contacts leave here, so only inside contacts get a slide push.
      if (slideOffLine(s.x)) {
        return;
      }

      Vector2d far = add(player,
                         gravity);
      far = findLineIntersection(s, e,
                                 player,
                                 far);
      if (far == null) {
        return;
      }
      int dis =
          cFixedPoint.mul(
              cFixedPoint.mul(
                  mag(sub(collision, far)), scale),
              charData[CH_SLIDE_SCALE]);

      Vector2d normal = getNormal(e, s);
      normal.x = -normal.x;

      Vector2d impSlide = scale(normal, dis).clone();
      Vector2d impMod = scale(normalise(sub(e, s)).clone(), 8192).clone();
      // Under platform control, moving against the tilt on the side opposite moveDir adds 2 units
      // (8192) along the line to the slide.
      if (platformControlled &&
          (collision.x > objectLocations[objIndex].x &&
           moveDir == -1 &&
           playerDelta.x > 0) &&
          impSlide.x > 0) {
        impSlide = add(impSlide, impMod);
      }
      else if (platformControlled &&
               (collision.x < objectLocations[objIndex].x &&
                moveDir == 1 &&
                playerDelta.x < 0) &&
               impSlide.x < 0) {
        impSlide = sub(impSlide, impMod);
      }

      impSlide.copyTo(slide);
    }
    catch (Throwable ex) {

    }
  }

  public int getPlayerDirection() {
    return playerDir;
  }

  /**
   * Pushes the player directly away from the contact point until the distance is 68608 (16.75
   * units). The push is skipped when lastMag exceeds 70656 or the player is below the contact.
   * Returns the push, or a cleared vector when none was applied.
   */
  private Vector2d lineFix() {
    Vector2d far = sub(player,
                       collision).clone();
    Vector2d norm = normalise(far);
    if (lastMag > 70656) {
      far.clear();
      return far;
    }
    int mag = 68608 - lastMag;
    if (mag < 0) {
      far.clear();
      return far;
    }

    if (norm.y > 0) {
      far.clear();
      return far;
    }

    Vector2d far2 = scale(norm, mag);

    add(player,
        far2).copyTo(player);
    return far2;
  }

  protected void updatePlayerPhysics() {
    if (flying) {
      // Flight time builds up, and each full glideBurnRate spends one glideTime unit. For example,
      // a rate of 100 with 250 built up spends 2 units and carries 50 over, unless canvas.cheat is
      // set.
      flyPeriod += duration;
      while (flyPeriod > glideBurnRate && !canvas.cheat) {
        glideTime--;
        flyPeriod -= glideBurnRate;
      }
      // Running out of glide ends flight; when not flying, the build-up restarts from zero.
      if (glideTime <= 0) {
        glideTime = 0;
        flying = false;
      }
    }
    else {
      flyPeriod = 0;
    }

    processPlayerCollision();
  }

  /**
   * Takes the first hop from nodeIndex, then targetNodes[nodeIndex] more hops. With a count of 2
   * along A→B→C→D it returns D. If C had no follower, the count would reset to 0 and B would be
   * returned.
   */
  public int getTargetNode(int nodeIndex){
    int dest = associatedPath(nodeIndex);
    if(dest == -1){
      return -1;
    }
    int cncPath = 0;
    while(cncPath < targetNodes[nodeIndex]) {
      dest = associatedPath(dest);
      if (dest == -1) {
        dest = associatedPath(nodeIndex);
        targetNodes[nodeIndex] = 0;
        return dest;
      }
      cncPath ++;
    }
    return dest;
  }

  /**
   * Step back toward the base angle: angle times reset rate times scale, limited by maxTurnRate.
   * When the remaining angle is smaller than the step, the step becomes that angle, so it lands
   * exactly on the base.
   */
  protected int resetRate(int angle, int index) {
    int angleLeft = cFixedPoint.mul(cFixedPoint.mul(angle, charData[CH_PLATFORM_RESET_RATE]), scale);
    int turnRate = maxTurnRate(totalLen(index), angleLeft);
    if (Math.abs(angle) < Math.abs(turnRate)) {
      turnRate = angle;
    }
    return turnRate;
  }

  /**
   * The closest platform under control (or a seesaw) turns at angleAcc times scale; other elastic
   * platforms ease back to their base angle, and the rest do not turn.
   */
  protected int angleChangeRate(int objectIndex) {
    if (objectIndex == closestIndex &&
(platformControlled || isFlag(objectField[objectIndex][BASIC_PLATFORM_FLAGS], PLATFORM_INFO_SEESAW))) {
      return cFixedPoint.mul(angleAcc, scale);
    }
    else {
      if (isFlag(objectField[objectIndex][BASIC_PLATFORM_FLAGS], PLATFORM_INFO_ELASTIC)) {
        return resetRate(baseDiff(objectIndex), objectIndex);
      }
      else {
        return 0;
      }
    }
  }

  /**
   * Base angle from degrees times 71 minus the current angle; positive means the platform must
   * turn up to return.
   */
  protected int baseDiff(int objectIndex) {
    return (objectField[objectIndex][BASIC_PLATFORM_ANGLE] * 71) -
            platformAngles[objectIndex];
  }

  /**
   * Called with a platform's total length, so longer platforms get a smaller cap; length 0 returns
   * the angle unchanged. Math.min caps only from above, so negative angles pass through.
   */
  protected int maxTurnRate(int segmentCount, int angle) {
    int copy = angle;
    if (segmentCount == 0) {
      return angle;
    }
    int rate = cFixedPoint.mul(cFixedPoint.div(69632, PI * segmentCount), 25736);
    return Math.min(copy, rate + rate / 7);
  }

  public int getPlayerBallAngle() {
    return playerBallAngle;
  }

  private boolean kick(int objectIndex) {
    // No kick fires, and the kick vector is cleared, if none is armed, the platform is chained,
    // the first 500 of contact have not passed, the platform is under control, or the contact lies
    // on the side moveDir points to. Returns true in those cases.
    if (!kickActive ||
        isFlag(objectField[objectIndex][BASIC_PLATFORM_FLAGS], PLATFORM_INFO_CHAINED) ||
        gameDuration - collisionTimer[collisionIndex] < 500 ||
        platformControlled ||
        (moveDir == 1 &&
         collision.x > objectLocations[objectIndex].x) ||
        (moveDir == -1 &&
         collision.x < objectLocations[objectIndex].x)) {
      kick.clear();
      return true;
    }

    kick.clear();
    kickActive = false;

    // Kick strength grows with the contact's distance from the platform centre and with ten times
    // the platform's offset from its base angle.
    int len = len(collision, objectLocations[objectIndex]);
    int kickForce = calcKickForce(baseDiff(objectIndex) * 10,
                           len);

    sub(player, collision).copyTo(cBaseManager.tempVect2);
    Vector2d far = normalise(cBaseManager.tempVect2).clone();
    Vector2d platformDir = Vector2d.getInstance();
    // The push direction from the contact toward the player is tilted by half a unit vector along
    // the platform angle minus 1608 and normalised again; a zero angle skips the tilt.
    int kickAngle = platformAngles[objectIndex] - 1608;
    if (kickAngle != 0) {
      platformDir.x = cFixedPoint.cos(kickAngle);
      platformDir.y = cFixedPoint.sin(kickAngle);
      far = normalise(add(far,
                          scale(platformDir, 2048).clone()));
    }

    scale(far,
          kickForce).copyTo(kick);
      kick.x = cFixedPoint.mul(kick.x,
                                 KICK_X_SCALE);
    kick.y = cFixedPoint.mul(kick.y,
                              KICK_Y_SCALE);
    return false;
  }

  public static boolean isBonus(int levelId) {
    return (levelData[levelId][LEVEL_TYPE] == 3);
  }

  /**
   * Distance factor is len/409600 clamped to 163..1024 and angle factor is |baseDiff| clamped to
   * 204..4096; a factor held at its lower bound counts as 0, so small offsets give no kick. With
   * both factors at their upper bound, the product 1024 times 614400 in the 4096-per-unit scale
   * gives 153600, under the 409600 cap.
   */
  private int calcKickForce(int baseDiff, int len) {
    int distanceFactor = clamp(KICK_DISTANCE_LOWER,
               cFixedPoint.div(len, KICK_DISTANCE),
               KICK_DISTANCE_UPPER);
    if (distanceFactor == KICK_DISTANCE_LOWER) {
      distanceFactor = 0;
    }

    int angleFactor = clamp(KICK_ANGLE_LOWER, Math.abs(baseDiff),
                  KICK_ANGLE_UPPER);

    if (angleFactor == KICK_ANGLE_LOWER) {
      angleFactor = 0;
    }

    return Math.min(cFixedPoint.mul(cFixedPoint.mul(distanceFactor, angleFactor), KICK_SCALE),
                    KICK_FORCE_LIMIT
    );
  }

  /**
   * Moves var toward target by at most factor per call and snaps to target once within factor; for
   * example, var 0, target 10000 and factor 4096 gives 4096, then 8192, then 10000.
   */
  public int target(int var, int target, int factor) {
    if (var < target - factor) {
      return var + factor;
    }
    else if (var > target + factor) {
      return var - factor;
    }
    else {
      return target;
    }
  }

  public int getCharacter() {
    return character;
  }

  public void setCharacter(int character) {
    this.character = character;
  }

  /**
   * Each level takes two bytes, type then tutorial flag, so the level count is the byte length
   * halved and a trailing odd byte is ignored. The time limit is fixed at 60 for every level. A
   * read error stops the loop, leaving the remaining rows at zero. This must run before
   * calculateBonus or isBonus index levelData.
   */
  public static void loadLevelSettings(){
    byte[] dat = crlCanvas.gResourceManager.getBinBySpongeID(cSponge.LEVELS_BIN);
    ByteArrayInputStream bais = new ByteArrayInputStream(dat);
    DataInputStream dis = new DataInputStream(bais);
    int packet = dat.length / 2;
    levelData = new int[packet][3];

    try{
    for (int current = 0; current < packet; current++) {
      levelData[current][LEVEL_TYPE] = dis.readByte();//level type
      levelData[current][LEVEL_TIME_LIMIT] = 60;
      levelData[current][LEVEL_TUTORIAL] = dis.readByte();
    }
    }catch(Throwable t){}
  }


}
