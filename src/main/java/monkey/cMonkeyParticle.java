package monkey;

import Coral.Graphics2D.crlImagePacked;
import Coral.Util.crlUtil;

import javax.microedition.lcdui.Graphics;

/**
 * A particle handler for the game's particle effects
 */
public final class cMonkeyParticle extends cParticleHandler {

    static final int MBOOSTER_MAX_INSTANCES = 1;
    //-----------------------------------------------------------------
    // PUBLIC MEMBERS
    //-----------------------------------------------------------------

    // Types of particles

    public static final int TYPE_GOAL                   = 0;
    /**
     * The TYPE_* values index the rows of TYPE_INFO, TYPE_MOVEMENT and USED_TYPES, so all three
     * tables keep this row order.
     */
    public static final int TYPE_END                    = 1;
    public static final int TYPE_COLLECT                = 2;
    public static final int TYPE_SKID                   = 3;
    public static final int TYPE_ENTRY                  = 4;
    public static final int TYPE_TELEPORT               = 5;

    public static final int ANIM_LOOP                   = 0;
    public static final int ANIM_DECAY                  = 1;

    /**
     * PARTICLE_* values index ANIM_TYPES and PARTICLE_GROUPS and are what USED_TYPES holds. They
     * must stay below 8, as drawParticle reads PARTICLE_GROUPS[index + 1].
     */
    public static final int PARTICLE_SPARKS1            = 0;
    public static final int PARTICLE_SPARKS2            = 1;
    public static final int PARTICLE_STARS1             = 2;
    public static final int PARTICLE_STARS2             = 3;
    public static final int PARTICLE_STARS_LARGE1       = 4;
    public static final int PARTICLE_STARS_LARGE2       = 5;
    public static final int PARTICLE_FLOWERS1           = 6;
    public static final int PARTICLE_FLOWERS2           = 7;

    // Indexes for each particle class

    public static final int INFO_WIDTH       = 0;
    public static final int INFO_HEIGHT      = 1;
    public static final int INFO_LIFE        = 2;
    public static final int INFO_FREQUENCY   = 3;
    public static final int INFO_COUNT       = 4;

    // Defines each particle class

    public static final int[][] TYPE_INFO =
    {
        // Width  Height  Life   Frequency    Count
    	{   10,    10,    2000,     50,        30},    // GOAL
    	{   30,    30,    1000,     20,        50},    // END
    	{   15,    15,    500,     50,          5},    // COLLECT
		{   30,     5,    500,      1,         20},    // SKID
		{   40,     40,   500,      20,       40},	   // ENTRY
		{   60,     60,   500,      20,       40},	   // TELEPORT
    };

    // Launch velocity range for each particle type

    public static final int[][] TYPE_MOVEMENT =
    {
        // MIN_X, MAX_X, MIN_Y, MAX_Y
    	{-75,     75,    -75,      0},     // GOAL
    	{-25,     25,    -10,      10},     // END
    	{-50,     50,    -50,      50},     // COLLECT
		{-150,    150,   -50,      50},     // SKID
		{ 0,       0,     0,      0},     // ENTRY
		{-75,     75,    -75,      75},     // TELEPORT
    };

    // Defines how particles animate

    public static final int[] ANIM_TYPES =
    {
    //LOOP o DECAY
    	ANIM_DECAY,	// Sparkles blue
    	ANIM_DECAY,	// Sparkles gold
    	ANIM_DECAY,	// stars blue
    	ANIM_DECAY,	// stars gold
    	ANIM_DECAY,	// star_large_blue	
    	ANIM_DECAY,	// star_large_gold	
    	ANIM_LOOP,	// flowers blue
    	ANIM_LOOP,	// flowers gold
    };

    // The first frame of each particle and the final frame of the last particle

    public static final int[] PARTICLE_GROUPS =
    {
    	0,   // Sparkles blue
    	5,   // Sparkles gold
    	9,   // stars blue
    	14,   // stars gold
    	17,   // star_large_blue	
    	22,   // star_large_gold	
    	28,   // flowers blue
    	31,   // flowers gold
    	34,  // end pos
    };

    // Defines each type of entity and the particle images to use for rendering
    
    public static final int[][] USED_TYPES =
    {
        // Particle images
    	{ 6, 7, 4, 5, 2 },	// GOAL
    	{ 4, 5, 2, 2 },	// END
    	{ 4, 5, 2, 2 },	// COLLECT
    	{ 2, 2, 4 },	// SKID
    	{ 2, 2, 4 },	// ENTRY
    	{ 2, 2, 4 },	// TELEPORT
    };
    
    //-----------------------------------------------------------------
    // PRIVATE MEMBERS
    //-----------------------------------------------------------------
    
    // Image frames used to draw the particles
    
    private crlImagePacked	particleImage;
    
    //-----------------------------------------------------------------
    // PUBLIC METHODS
    //-----------------------------------------------------------------

    //-----------------------------------------------------------------
    // Constructor
    //
    /**
     *  Public constructor.
     */
    //-----------------------------------------------------------------
    public cMonkeyParticle(final int mCount)
    {
        super(mCount);
    } // end cMonkeyParticle()

    //-----------------------------------------------------------------
    // Helper method - new spawnParticle()
    //
    /**
     *  Called for each particle to spawn, sets its random launch velocity
     *  @param   p      The index of the particle being spawned
     *  @param   type   The type of particle to be spawned
     */
    //-----------------------------------------------------------------
    protected void spawnParticle(final int  p,
                                 final int  type)
    {
        // Ask the base class to do its bit first
        super.spawnParticle(p, type);

        // Now specialise the launch direction here
        int dx0 = 0, dy0 = 0;
        // Reads super.type[p], not the type argument, so it relies on the base spawn call above
        // having stored it. Rows give whole-unit ranges, scaled here to fixed point: GOAL launches
        // x in -75.0 to 75.0 and y in -75.0 to 0, and ENTRY's zero row leaves its particles still.
        int dx1 = TYPE_MOVEMENT[super.type[p]][0] * cFixedPoint.FIXED_1;
        int dx2 = TYPE_MOVEMENT[super.type[p]][1] * cFixedPoint.FIXED_1;
        int dy1 = TYPE_MOVEMENT[super.type[p]][2] * cFixedPoint.FIXED_1;
        int dy2 = TYPE_MOVEMENT[super.type[p]][3] * cFixedPoint.FIXED_1;
        int xvt = crlUtil.randInt(dx1, dx2);
        int yvt = crlUtil.randInt(dy1, dy2);
        // Overwrites whatever velocity the base spawn set.
        xDelta[p] = xvt;
        yDelta[p] = yvt;
    }
    
    //-----------------------------------------------------------------
    // Helper method - tick particle
    //
    /**
     *  The particle manager gives an update cycle to each object in the list
     *  by calling this method.
     *  @param   p     The index of the particle
     *  @param   dT    The duration that has passed since the last tick
     */
    //-----------------------------------------------------------------
    protected void tickParticle(final int  p,
                                final int  dT)
    {
        switch(super.type[p])
        {
        	// Only GOAL particles get gravity. 25 * 4096 * dT / 1000 adds 25.0 per 1000 of dT, so
        	// a dT of 40 adds 1.0. It is added before the base tick runs.
        	case TYPE_GOAL:
        	{
        		// Pull the particle down with gravity
        		yDelta[p] += ((25 * cFixedPoint.FIXED_1) * dT) / 1000;
        	}
            break;

        } // end switch

        // Ask the base class to do its bit
        super.tickParticle(p, dT);
    } // end tickParticle()

    protected void drawParticle(final Graphics g,
                                final int      p,
                                final int      screenX,
                                final int      screenY)
    {
    	int frame = 0;
    	int pType = super.type[p];
    	int pLife = TYPE_INFO[pType][INFO_LIFE];
    	// Elapsed time since spawn, provided lifeLeft counted down from this type's life, as
    	// createSpawn(x, y, type) passes it.
    	int pTime = pLife - super.lifeLeft[p];
    	// The image is chosen by p % length, so a particle keeps one image all its life and
    	// repeated entries weight the choice.
    	int img = p % USED_TYPES[pType].length;
    	int index = USED_TYPES[pType][img];
    	int animType = ANIM_TYPES[index];
    	int start = PARTICLE_GROUPS[index];
    	// Last frame offset past start: blue sparkles span 0 to 4, so frames is 4. Groups must be
    	// at least 2 apart, or the loop case divides by zero.
    	int frames = PARTICLE_GROUPS[index+1]-1-start;
     	
    	if ( animType == ANIM_LOOP )
    	{
    		// Looping frames change every 500 of pTime and never reach start + frames, so flowers
    		// (start 28, frames 2) show 28 and 29.
    		frame = (((pTime / 500)) % frames) + start;
    	}
    	
    	else
    	{
    		// Decay spreads start to start + frames over the life and reaches the last frame only
    		// when pTime equals pLife.
    		frame = ( (( (pTime)*frames )/pLife) + start );
    	}
    	    	 
    	// particleImage is set only by setParticleImage, which must be called before any draw.
    	particleImage.draw(g, screenX, screenY, frame);
    	
     } // end drawParticle()
 
    //-----------------------------------------------------------------
    // Helper method - particle creator
    //
    /**
     *  This method spawns up to a certain amount of particles for each of 
     *  a range of standard particle behaviours
     *  @param   x      The world x co-ordinate to spawn the particle at
     *  @param   y      The world y co-ordinate to spawn the particle at
     *  @param   type   The type of particles to emit
     */
    //-----------------------------------------------------------------
    public int createSpawn(final int x,
                           final int y,
                           final int type)
    {
        // type must be 0 to 5; its TYPE_INFO row supplies size, life, frequency and count.
        return createSpawn(x, y,
                           TYPE_INFO[type][INFO_WIDTH],
                           TYPE_INFO[type][INFO_HEIGHT],
                           TYPE_INFO[type][INFO_LIFE],
                           TYPE_INFO[type][INFO_FREQUENCY],
                           TYPE_INFO[type][INFO_COUNT],
                           type);
    } // end createSpawn()
    
    public 	crlImagePacked getParticleImage()
    {
   		return particleImage;
    }
    
    public void setParticleImage(final crlImagePacked particleImage)
    {
    	this.particleImage = particleImage;
    }

} // end cMonkeyParticle class
