/*
 * Keeps a fixed pool of particles fed by up to SPAWN_LIMIT emitters held in a ring of slots.
 * createSpawn returns a slot handle that setSpawnLocation and killSpawn use. tick moves live
 * particles, then lets each active, due emitter place new particles into free pool slots. Particle
 * positions and velocities are 12-bit fixed point, and paint hands converted screen coordinates to
 * drawParticle, which subclasses can override.
 */
package monkey;

import Coral.Util.crlUtil;

import javax.microedition.lcdui.Graphics;

public class cParticleHandler{
	static final int MBOOSTER_MAX_INSTANCES=1;
	private int particleCount;
	public static final int SPAWN_LIMIT=10;
	
	/**
	 * Per-particle pool; a slot is live while lifeLeft is above 0, and spawnIndex records the
	 * emitter that made it.
	 */
	protected int[] xPos;
	protected int[] yPos;
	protected int[] xDelta;
	protected int[] yDelta;
	protected int[] lifeLeft;
	protected int[] spawnIndex;
	protected int[] type;
	
	protected int[] spawnX=new int[SPAWN_LIMIT];
	protected int[] spawnY=new int[SPAWN_LIMIT];
	protected int[] spawnW=new int[SPAWN_LIMIT];
	protected int[] spawnH=new int[SPAWN_LIMIT];
	
	protected int[] spawnFrequency=new int[SPAWN_LIMIT];
	protected int[] spawnLife=new int[SPAWN_LIMIT];
	protected int[] nextSpawn=new int[SPAWN_LIMIT];
	protected int[] spawnType=new int[SPAWN_LIMIT];
	
	protected boolean[] spawnActive=new boolean[SPAWN_LIMIT];
	/**
	 * Particles still to emit per emitter; -1 means unlimited.
	 */
	protected int[] spawnCount=new int[SPAWN_LIMIT];
	
	/**
	 * Last slot handed out; it is advanced before use, so the first emitter gets slot 1 and the
	 * eleventh reuses slot 1 again.
	 */
	private int spawnCounter;
	/**
	 * Total ticked time, used as the clock for emission schedules.
	 */
	private int lifeTime;	
	
	public cParticleHandler(int pc) {
		particleCount = pc;
		xPos = new int[pc];
		yPos = new int[pc];
		xDelta = new int[pc];
		yDelta = new int[pc];
		lifeLeft = new int[pc];
		spawnIndex = new int[pc];
		type = new int[pc];
	}
	
	/**
	 * Uses a 5 by 5 emission area.
	 */
	public int createSpawn(int x, int y, int life, int frequency, int count, int type){
		return createSpawn(x,y, 5, 5, life, frequency, count, type);
	}
	
	/**
	 * Overwrites the next ring slot, including one still active. The first emission is due one
	 * frequency after the current time.
	 */
	public int createSpawn(int x, int y, int w, int h, int life, int frequency, int count, int type){		
		spawnCounter++;
		spawnCounter%=SPAWN_LIMIT;
		
		spawnX[spawnCounter]=x;
		spawnY[spawnCounter]=y;
		
		spawnW[spawnCounter]=w;
		spawnH[spawnCounter]=h;
		
		spawnLife[spawnCounter]=life;
		spawnFrequency[spawnCounter]=frequency;
		nextSpawn[spawnCounter]=lifeTime+frequency;
		spawnType[spawnCounter]=type;
		spawnActive[spawnCounter]=true;
		spawnCount[spawnCounter]=count;
		return spawnCounter;
	}
	
	/**
	 * Only particles emitted later use the new location; existing ones keep moving from where they
	 * were.
	 */
	public void setSpawnLocation(int spawn, int x, int y){
		spawnX[spawn]=x;
		spawnY[spawn]=y;
	}
	
	/**
	 * Stops the emitter. With killParticles, every particle it made ends by having its life set to
	 * 0.
	 */
	public void killSpawn(int spawn, boolean killParticles){
		spawnActive[spawn]=false;
		if (killParticles){
			for (int i=0;i<particleCount;i++){
				if (spawnIndex[i]==spawn) lifeLeft[i]=0;
			}
		}
	}
	
	/**
	 * Particles move before emitters fire, so particles born this tick do not move until the next
	 * tick.
	 */
	public void tick(int dt){
		lifeTime+=dt;

		for (int i=0;i<particleCount;i++){
			if (lifeLeft[i]>0) tickParticle(i,dt);
		}
		
		for (int i=0;i<SPAWN_LIMIT;i++){
			if (spawnActive[i]){
				if (nextSpawn[i]<=lifeTime){
					int frequency=spawnFrequency[i];
					// Catches up on missed periods, with at least one emission. Frequency 100, due
					// at 1000, now 1250 gives two. A frequency of zero emits once a tick.
					int repeats = frequency == 0 ? 1 : (lifeTime - nextSpawn[i]) / frequency;
					if (repeats == 0) repeats = 1;
					for (int j = 0; j < repeats; j++) {
						int nextFree = getFreeParticle();
						if (nextFree != -1) spawnParticle(nextFree, i);
					}
					// The schedule restarts from the current time instead of the missed due time.
					nextSpawn[i] = lifeTime + spawnFrequency[i];					
				}
			}
		}
	}
	
	/**
	 * Linear scan for the first dead slot; -1 when the pool is full, and the emission is then
	 * dropped without using up the emitter's count.
	 */
	protected final int getFreeParticle(){
		for (int i=0;i<particleCount;i++){
			if (lifeLeft[i]<=0) return i;
		}
		return -1;
	}
	
	/**
	 * Velocity is in fixed-point units per 1000 time units. A delta of 20480 over dt 100 moves
	 * 2048, which is half a pixel.
	 */
	protected void tickParticle(int p, int dt){
		xPos[p]=xPos[p]+xDelta[p]*dt/1000;
		yPos[p]=yPos[p]+yDelta[p]*dt/1000;

		lifeLeft[p]=lifeLeft[p]-dt;
	}
	
	/**
	 * A count of 0 deactivates the emitter instead of emitting, so an emitter with count n makes n
	 * particles and turns off on its next due emission.
	 */
	protected void spawnParticle(int p, int source){
		if (spawnCount[source]!=-1){
			if (spawnCount[source]==0) {
				killSpawn(source,false);
				return;
			}
			spawnCount[source]--;
		}
		int x = spawnX[source]<<12;
		int y = spawnY[source]<<12;
		int w = spawnW[source]<<12;
		int h = spawnH[source]<<12;

		// 20480 in 12-bit fixed point is 5 pixels per 1000 time units, in either direction.
		int maxVX = 20480;
		int maxVY = 20480;
		
		int life=spawnLife[source];
		xPos[p] = crlUtil.randInt(x, x + w);
		yPos[p] = crlUtil.randInt(y, y + h);

		// Lifetimes vary by up to 50 below the emitter's life so particles do not all vanish
		// together.
		lifeLeft[p] = crlUtil.randInt(life-50,life);
		xDelta[p] = crlUtil.randInt(-maxVX,maxVX);
		yDelta[p] = crlUtil.randInt(-maxVY,maxVY);

		spawnIndex[p] = source;
		type[p] = spawnType[source];
	}
	
	/**
	 * Draws only live particles, converting fixed-point positions with
	 * cBaseRenderer.toScreenCoord.
	 */
	public void paint(Graphics g){
		for (int i=0;i<particleCount;i++){
			if (lifeLeft[i]>0) drawParticle(g,i, cBaseRenderer.toScreenCoord(xPos[i]),cBaseRenderer.toScreenCoord(yPos[i]));
		}
	}
	
	/**
	 * Default look is a red 5 by 5 outline; subclasses can override this.
	 */
	protected void drawParticle(Graphics g, int p, int x, int y){
		g.setColor(0xFF0000);
		g.drawRect(x,y, 5, 5);
	}
}
