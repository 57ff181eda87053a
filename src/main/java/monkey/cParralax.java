/*
 * Builds, animates and paints a layered scrolling background in one of four kinds: space, sky,
 * ground or bonus. createParralax scatters FLOATER_COUNT sprites ("floaters") with a random kind,
 * depth and position, and stores positions in 12-bit fixed point; it reads frame sizes from the
 * floater images, so setImages must come first. tick advances each floater's animation frame and
 * moves some kinds. draw paints a gradient fill, then background strips, then foreground art and
 * floaters in an order that depends on the kind. Each on-screen position is the world position
 * minus the camera, divided by the floater's depth, so deeper floaters scroll more slowly. The
 * bonus kind allocates no floaters and only paints the gradient and moving blocks.
 */
package monkey;

import Coral.Graphics2D.crlImagePacked;
import Coral.Util.crlUtil;

import javax.microedition.lcdui.Graphics;

public final class cParralax{
	
	private static final int PLANET_Y_OFFS=110;
	
	private static final int PLANET_Y_MIN=27;
	private static final int MOUNTAIN_Y_MIN=27;
	private static final int TREE_Y_MIN=-25;
	
	public static final int MOUNTAIN_ANCHOR_Y=27;
	public static final int MOUNTAIN_ANCHOR_X=0;
	public static final int MOUNTAIN_HEIGHT=54;
	public static final int MOUNTAIN_WIDTH=227;
	
	public static final int PLANET_ANCHOR_Y=98;
	public static final int PLANET_ANCHOR_X=0;
	public static final int PLANET_HEIGHT=98;
	public static final int PLANET_WIDTH=221;
	
	public static final int TREE_WIDTH=142;
	public static final int TREE_HEIGHT=119;
	
	public static final int RANGE_WIDTH=180;
	public static final int RANGE_HEIGHT=52;
	
	public static final int BEACH_WIDTH=135;
	public static final int BEACH_HEIGHT=84;
	
	public static final int RANGE_Y=60;
	public static final int RANGE_Y_DRAW=80;
	
	static final int MBOOSTER_MAX_INSTANCES=1;
	
	public static final int WRAP_Y=400;
	public static final int WRAP_X=300;
	
	/**
	 * Drawing loops count depth down from this value to 1, so deeper floaters are painted first
	 * and nearer ones over them.
	 */
	public static final int FLOATER_Z_MAX=10;
	
	/**
	 * Floater kind indices for the space background; a kind selects a column in the FLOATER_
	 * tables and is stored in parralaxType.
	 */
	public static final int SPACE_PLANET=0;
	public static final int SPACE_SATTELITE=1;
	public static final int SPACE_NEBULA=2;
	public static final int SPACE_GALAXY=3;
	public static final int SPACE_UFO=4;
	
	public static final int SKY_CLOUD_LARGE=0;
	public static final int SKY_CLOUD_MEDIUM=1;
	public static final int SKY_CLOUD_SMALL=2;
	public static final int SKY_CLOUD_TINY=3;
	public static final int SKY_EAGLE=4;
	public static final int SKY_BIRD=5;
	public static final int SKY_BALLOON_GREEN=6;
	public static final int SKY_BALLOON_BLUE=7;
	public static final int SKY_BALLOON_ORANGE=8;
	
	public static final int SEA_ICEBIRG=0;
	public static final int SEA_ISLAND_ROUND=1;
	public static final int SEA_ISLAND_SPIKE=2;
	public static final int SEA_SHARK=3;
	public static final int SEA_BOUY=4;
	public static final int SEA_WHALE=5;
	public static final int SEA_BUBBLE=6;
	
	/**
	 * Selects the row used in every per-background table and the drawing path taken in draw.
	 */
	public static final int BACKGROUND_SPACE=0;
	public static final int BACKGROUND_SKY=1;
	public static final int BACKGROUND_GROUND=2;
	public static final int BACKGROUND_BONUS=3;
	
	public static final int FLOATER_COUNT=20;
	
	public static final int GRADIENT_DETAIL=16;
	
	public static final int RANGE_SCALE=1;
	public static final int BAND_HEIGHT=10;
	
	public static final int[][] BACKGROUND_FADE_LENGTHS  = {
		{700,400,5000,5000},
		{40,800,5000,5000},
		{60,8,250,5000,5000},
		{500,750,750,750,750,750,750,750,750,750,750,750}
	};
	public static final int[][] BACKGROUND_FADE_COLOURS  = {
		{0x000000,0x4878FF,0x6FE0F4,0xFFFFFF},
		{0x52EA,0x52EA,0x6FE0F4,0x8EEFEF,0xFFFFFF},
		{0xFFDD8B,0xFF8F54,0x3C4D9C,0x296BB5},
		{0x2000,0xFF00,0xFF,0xFF00FF,0xFFFF00,0xFFFF,0xFF0000,0xFF00,0xFF,0xFF0000,0xFF00,0xFF}
	};
	
	/**
	 * Frame sequence per [background][kind]; tick cycles through it, and a -1 entry is an
	 * invisible step that drawing skips.
	 */
	public static final int[][][] FLOATER_FRAMES  =  {
		{{0},		{1},	{2},	{3},		{4}},
		{{0},		{1},	{2},	{3},		{5,6,7,8},		{10,11,12,13},		{4},	{9},	{14}},
		{{0},		{1},	{2},	{3,4,5},		{6,7,8},		{-1,-1,-1,16,16,15,15,9,10,11,12,11,12,13,13,14,15,16,16,16,16,-1,-1},		{17,18,19,20,21,22}}
	};
	
	/**
	 * Inclusive [min, max] depth per [background][kind]; depth is the divisor applied to positions
	 * when drawing.
	 */
	public static final int[][][] FLOATER_ZRANGE  = {
		{{7,7},		{4,6},	{10,10},	{10,10},	{4,6}},
		{{2,10},		{2,10},	{2,10},	{2,10},		{2,4},	{2,3},	{6,7},	{6,7},	{6,7}},
		{{10,10},		{8,8},	{8,8},	{2,2},		{3,3},	{9,9},	{2,2}}
	
	};
	
	
	/**
	 * Row passed to crlUtil.randDist to choose each floater's kind; its length matches the kind
	 * count of that background.
	 */
	public static final int[][]	FLOATER_DISTRIBUTION  =  {
		{5,2,5,5,2},
		{20,20,20,20,6,6,8,8,8},
		{5,8,8,2,3,6,0}
	};
	
	/**
	 * Time units per animation step per [background][kind]; a value of 1 paired with a
	 * single-frame sequence keeps that frame fixed.
	 */
	public static final int[][]	FLOATER_TIMES  =  {
		{1,1,1,1,1},
		{1,1,1,1,250,150,1,1,1},
		{1,1,1,250,150,300,100}
	
	};
	
	/**
	 * World positions in pixels shifted left by 12 once createParralax finishes; drawing shifts
	 * them back.
	 */
	private int[] parralaxX;
	private int[] parralaxY;
	/**
	 * Per-floater depth from FLOATER_ZRANGE, also used as the parallax divisor.
	 */
	private int[] parralaxZ;
	private int[] parralaxType;
	private int[] frame;
	/**
	 * Per-floater transform value passed through to floaters.draw; tick sets it for sky kinds.
	 */
	private int[] transform;
	private int width;
	private int height;
	private int type;
	
	private crlImagePacked parralax;
	private crlImagePacked floaters;
	
	/**
	 * time accumulates tick deltas and drives the animation frames; timeStamp records cCanvas.time
	 * at creation and at each tick.
	 */
	int timeStamp;
	int time;

	public static final int[] REDUCED_PARRALAX_FRAMES={1,2,1};
	public static final int REDUCED_FLOATERS=4;
	
	/** Creates a new instance of cParralax */
	public cParralax(int width, int height, int type){
		this.width=width;
		this.height=height;
		this.type=type;
	}
    public void setType(int type){this.type=type;}
	public int getType(){return type;}
	
	/**
	 * Must be called before createParralax for non-bonus kinds, because createFloater reads frame
	 * sizes from floaters.
	 */
	public void setImages(crlImagePacked parralax, crlImagePacked floaters){
		this.parralax=parralax;
		this.floaters=floaters;
	}
	
	private boolean isFree(int x, int y, int z, int w, int h, int index){
		for (int i=0;i<index;i++){
			if ((parralaxZ[index]==z) &&
				(parralaxX[index]>=x) && (parralaxX[index]+w<=x) &&
				(parralaxY[index]>=y) && (parralaxY[index]+h<=y)) return false;
		}
		return true;
	}
	
	/**
	 * Picks a random point in ±maxX*z by ±maxY*z, so after the divide by z in drawing it lands
	 * within about ±maxX by ±maxY on screen. With width 240, maxX is 320; at z=5 the range is
	 * ±1600, which becomes ±320 on screen.
	 */
	private int[] getFreeCoord(int z, int maxX, int maxY, int w, int h, int index){
		int randX=crlUtil.randInt(-maxX*z, maxX*z);
		int randY=crlUtil.randInt(-maxY*z, maxY*z);
		
		return new int[]{randX, randY};
	}
	
	/**
	 * Initialises slot index with a random kind, its first frame, a depth in the kind's range and
	 * a random position in whole pixels. createParralax converts the position to fixed point
	 * afterwards.
	 */
	private void createFloater(int index){				
        int randDist=crlUtil.randDist(FLOATER_DISTRIBUTION[type]);
        
		parralaxType[index]=randDist;
		frame[index]=FLOATER_FRAMES[type][randDist][0];
        transform[index]=0;
        
		int maxX=width*4/3;
		int maxY=height*4/3;
		parralaxZ[index]=crlUtil.randInt(FLOATER_ZRANGE[type][randDist][0], FLOATER_ZRANGE[type][randDist][1]);

		// A -1 first frame has no image, so a 32x32 size is used instead.
		int frameW=(frame[index]!=-1) ? floaters.getWidth(frame[index]):32;
		int frameH=(frame[index]!=-1) ? floaters.getHeight(frame[index]):32;
        
		int[] freeCoord=getFreeCoord(parralaxZ[index], maxX, maxY, frameW, frameH, index);
		parralaxX[index]=freeCoord[0];
		parralaxY[index]=freeCoord[1];
        
        // Ground floaters get a fixed row height per kind. Kinds 1 and 2 are also laid out along X
        // by slot and depth: slot 3 at depth 8 gets X = 3*8*110 = 2640.
        switch (type){
            case BACKGROUND_GROUND:
                switch (randDist){
                    case 0:parralaxY[index]=20;break;
                    case 1:parralaxY[index]=260;parralaxX[index]=index*parralaxZ[index]*110;break;
                    case 2:parralaxY[index]=40;parralaxX[index]=index*parralaxZ[index]*110;break;
                    case 3:parralaxY[index]=180;break;
                    case 4:parralaxY[index]=280;break;
                    case 5:parralaxY[index]=280;break;
                    case 6:parralaxY[index]=160;break;
                }
                break;
        }
	}
	
	
	/**
	 * Allocates the per-floater arrays and fills them for every kind except bonus, which keeps
	 * them null. It then marks the start time.
	 */
	public void createParralax(){
		if (type!=BACKGROUND_BONUS){
			parralaxX=new int[FLOATER_COUNT];
			parralaxY=new int[FLOATER_COUNT];
			parralaxZ=new int[FLOATER_COUNT];
			parralaxType=new int[FLOATER_COUNT];
			frame=new int[FLOATER_COUNT];
            transform=new int[FLOATER_COUNT];
            
			// Floaters are created in pixels and shifted to fixed point afterwards, so the fixed
			// ground values in createFloater are in pixels too.
			for (int i=0;i<FLOATER_COUNT;i++)createFloater(i);
			// positions are kept in 12-bit fixed point
			for (int i=0;i<FLOATER_COUNT;i++){
				parralaxX[i]=parralaxX[i]<<12;
				parralaxY[i]=parralaxY[i]<<12;
			}
		}
		timeStamp=cCanvas.time;
	}
	
	private int getTime(){return cCanvas.time-timeStamp;}
	
	/**
	 * Advances the floaters by dt. Inside the loop the local type is the floater kind, while
	 * this.type is the background kind. Movement steps are in fixed point, so 500*dt with dt=40 is
	 * 20000, about 4.9 world pixels before the divide by depth.
	 */
	public void tick(int dt){

		time+=dt;
		timeStamp=cCanvas.time;
        
		// The bonus kind has no floater arrays, so it stops after updating the clock.
		if (type==cParralax.BACKGROUND_BONUS) return;
        
		for (int i=0;i<FLOATER_COUNT;i++){
			int y=0;
			int x=0;
			int type=parralaxType[i];
			
			// The slot number is added before the modulo so floaters of one kind animate out of
			// phase. For a 4-frame kind at 250 per step, time 1000 and slot 3 give (4+3)%4 = 3.
			frame[i]=FLOATER_FRAMES[this.type][type][(((time/FLOATER_TIMES[this.type][type])+i)%FLOATER_FRAMES[this.type][type].length)];
			switch (this.type){
				case BACKGROUND_SPACE:
					switch (type){
						case SPACE_SATTELITE:
							// Satellite speed grows with the slot's last digit, and odd and even
							// slots drift diagonally in opposite directions.
							y=50*(i%10)*dt;
							if ((i%2)==0) y=-y;
							parralaxX[i]-=y;
							parralaxY[i]-=y;
							break;
						case SPACE_UFO:
							// UFOs move horizontally, with direction chosen by slot parity, and
							// get a vertical offset from cBaseRenderer.bob.
							x=500*dt;
							if ((i%2)==0) x=-x;
							parralaxX[i]-=x;
							parralaxY[i]+=cBaseRenderer.bob(0, 0x5000, 1);
							break;
					}
				break;
                
                case BACKGROUND_SKY:
                switch (type){
					case SKY_CLOUD_LARGE:
					case SKY_CLOUD_MEDIUM:
					case SKY_CLOUD_SMALL:
					case SKY_CLOUD_TINY:
						// All cloud sizes drift left at one world speed; depth alone makes the far
						// ones look slower.
						parralaxX[i]-=500*dt;
                        transform[i]=0;
                        if ((i%2)==0) transform[i]=0;
						break;

					case SKY_BIRD:
					case SKY_EAGLE:
						// Birds in slots divisible by three move left with transform 0; all others
						// move right with transform 8192.
						x=625*dt;
                        transform[i]=8192;
						if ((i%3)==0){
							transform[i]=0;
							x=-x;
						}
						parralaxX[i]+=x;
						break;
						
					case SKY_BALLOON_GREEN:
					case SKY_BALLOON_BLUE:
					case SKY_BALLOON_ORANGE:
						// Balloons only rise, since Y decreases.
						parralaxY[i]-=125*dt;
						break;
				}
				break;
				
				case BACKGROUND_GROUND:
				switch (type){
					case SEA_SHARK:
					case SEA_WHALE:
                        // Only sharks and whales move on the ground background, drifting left.
                        parralaxX[i]-=310*dt;
						break;
				}
				default: break;
				
			}
		}
		
	}
	
    
	/**
	 * Paints the whole background for camera (x, y). The fill and background always come first.
	 * Ground paints floaters behind its foreground trees, space and sky paint floaters over their
	 * foreground, and bonus paints neither.
	 */
	public void draw(Graphics g, int x, int y){		
		if (g==null) return;
		
		// Negative camera X is clamped to 0, so the scene never scrolls past its left edge.
		if (x<0) x=0;
		drawFill(g, x, y);
		drawBackground(g, x, y);
		
		if (type==BACKGROUND_SPACE){
			drawForeground(g, x, y);
			drawFloaters(g, x, y);
		}
		else if (type==BACKGROUND_GROUND){
			drawFloaters(g, x, y);
			drawForeground(g, x, y);
		}
        else if(type==BACKGROUND_SKY){
            drawForeground(g, x, y);
            drawFloaters(g, x, y);
        }
	}
    
	/**
	 * Paints floaters from deepest to nearest, projecting each fixed-point position by camera
	 * offset and depth and wrapping it so the field repeats around the screen.
	 */
	private void drawFloaters(Graphics g, int x, int y){
		if (floaters==null || parralax == null) return;
		
		int usefulWidth=width *4/3;
		int usefulHeight=height*4/3;
		int z=0,f=0;

		// Ground floaters ignore camera Y, so they stay at their fixed rows.
		if (type==BACKGROUND_GROUND) y=0;
		int screenX=0,screenY=0;
		for (z=FLOATER_Z_MAX;z>0;z--){
			for (f=0;f<FLOATER_COUNT;f++){
				if (parralaxZ[f]==z){ 
					if (frame[f]!=-1){
						// Example: world X 300, camera 100, depth 4 gives 50 before wrapping.
						screenX=((parralaxX[f]>>12)-x)/parralaxZ[f];
                        screenY=((parralaxY[f]>>12)-y)/parralaxZ[f];
						
                        if (type!=BACKGROUND_GROUND){
                            screenY=wrap(screenY,usefulHeight)+(height>>1);
                            screenX=wrap(screenX,usefulWidth)+(width>>1);
                        }
                        else{
                            // Ground floaters wrap within a 400-pixel band starting 200 below
                            // mid-screen, and across six times the usual width to fit the islands
                            // spread along X.
                            screenY=wrap(screenY,200)+(height>>1)+200;
                            screenX=wrap(screenX,usefulWidth*6)+(width>>1);
                        }
                        
                        // In space only frames 1 and 4 are painted here; drawBackground paints all
                        // other frames before the foreground.
                        if (type==BACKGROUND_SPACE)
                        {
                            if (frame[f]==1 || frame[f]==4)
                                floaters.draw(g, screenX, screenY, frame[f], transform[f]);
                        }
                        else floaters.draw(g, screenX, screenY, frame[f], transform[f]);
                        		
					}
				}
			}
		}
	}
	
	/**
	 * Paints the nearest scenery layer. The max() clamps stop each piece from rising above a set
	 * screen height as camera Y grows.
	 */
	private void drawForeground(Graphics g, int x, int y){
		if (floaters==null || parralax == null) return;

		int f;
		
		switch (type){
		
			case BACKGROUND_SPACE:
				
				// With height 320, camera y 0 gives max(347, 430) = 430, while y 1200 gives 230,
				// which is clamped to 347.
				f=Math.max(height+27,height-(y/6)+110);
				int i=0;
				int e=Math.max(50,height-(y/5)+50);
				int d=Math.max(-30,-(x/5)+150);
				
				parralax.draw(g,i,f,0);
				parralax.draw(g,d,e,1);
			break;
			case BACKGROUND_GROUND:
				// Trees scroll at half camera speed, starting one tree width to the left.
				int t=-(x>>1)-TREE_WIDTH;
				f=Math.max(height+TREE_Y_MIN,height-(y/8)+50);

				drawStrip(g,0,TREE_WIDTH,t,f);
			break;
		}
		
	}
	/**
	 * Paints the layer behind the foreground: for space, the floaters not drawn in drawFloaters;
	 * for sky, three mountain strips; for ground, a range strip and a beach strip.
	 */
	private void drawBackground(Graphics g, int x, int y){
		if (floaters==null || parralax == null) return;
		int usefulWidth=width*4/3;
		int usefulHeight=height*4/3;
		int z=0,f=0,e=0;
		int a=0,b=0,c=0,p=0;

		switch (type){
			case BACKGROUND_SPACE:
                int screenX=0,screenY=0;
                for (z=FLOATER_Z_MAX;z>0;z--){
                    for (f=0;f<FLOATER_COUNT;f++){
                        if (parralaxZ[f]==z){
                            screenX=((parralaxX[f]>>12)-x)/parralaxZ[f];
                            screenY=((parralaxY[f]>>12)-y)/parralaxZ[f];
                            
                            screenX=wrap(screenX,usefulWidth)+(width>>1);
                            screenY=wrap(screenY,usefulHeight)+(height>>1);
                            
                            // Complements the frame 1/4 test in drawFloaters, so each space
                            // floater is painted exactly once per frame.
                            if (frame[f]!=1 && frame[f]!=4)
                                floaters.draw(g, screenX, screenY, frame[f], transform[f]);
                                
                        }
                    }
                }
				break;
                
			case BACKGROUND_SKY:
				// Mountain strips scroll at 1/8, 1/4 and 1/2 of camera X, painted from slowest to
				// fastest.
				a=-(x>>3)-20;
				b=-(x>>2);
				c=-(x>>1);
				
				f=Math.max(height+MOUNTAIN_Y_MIN,height-(y/5)+MOUNTAIN_HEIGHT);
				p=Math.max(height+MOUNTAIN_Y_MIN,height-(y/15)+MOUNTAIN_HEIGHT);
				e=Math.max(height+MOUNTAIN_Y_MIN,height-(y/20)+MOUNTAIN_HEIGHT);

				drawStrip(g,1,MOUNTAIN_WIDTH,a,f);
				drawStrip(g,0,MOUNTAIN_WIDTH,b,p);
				drawStrip(g,2,MOUNTAIN_WIDTH,c,e);
				break;
			case BACKGROUND_GROUND:
				// The range strip scrolls at 1/16 of camera X at a fixed height; the beach scrolls
				// at 1/4.
				a=-(x>>4)-RANGE_SCALE*RANGE_WIDTH;
				b=-(x>>2)-BEACH_WIDTH;

				f=RANGE_Y_DRAW;
				e=Math.max(height-BAND_HEIGHT,height-(y/20)+25);
				drawStrip(g,1,(RANGE_SCALE*RANGE_WIDTH),a,f);
				drawStrip(g,2,BEACH_WIDTH,b,e);
			break;
		}
	}
	
	/**
	 * Tiles frame horizontally from startX in steps of width until a tile would start at 2*width,
	 * skipping tiles at or left of -width. With width 227 and startX -300, tiles are painted at
	 * -73, 154 and 381.
	 */
	private void drawStrip(Graphics g, int frame, int width, int startX, int y){
		int x=startX;
		while (x<width+width){
			if (x>-width) 
				parralax.draw(g,x,y,frame);
			x+=width;
		}
	}
	
	/**
	 * Paints the vertical gradient for the background kind with offset -y. The offset is four
	 * times that for bonus and 0 for space and ground, so only sky and bonus gradients follow the
	 * camera; bonus then adds blocks at a quarter of camera speed.
	 */
	private void drawFill(Graphics g, int x, int y){
		int yPro=-y;
		if (g==null) return;
		if (type==BACKGROUND_BONUS) yPro*=4;
		else if  (type==BACKGROUND_SPACE || type==BACKGROUND_GROUND) yPro=0;
		
		cBaseRenderer.fillMultiGradient(g, BACKGROUND_FADE_LENGTHS[type], BACKGROUND_FADE_COLOURS[type], 
			GRADIENT_DETAIL, 0, width, 0, height, yPro);
		if (type==BACKGROUND_BONUS) drawBlocks(g,x>>2,y>>2,60);
	}
	
	/**
	 * Fills a checkerboard-like pattern of size squares: each column step is two squares wide, and
	 * odd rows shift by one square. Starting at row -1 covers the top edge while scrolling.
	 */
	private void drawBlocks (Graphics g, int x, int y, int size){
		for (int j=0;j<(width/size)+2;j++){
			for (int i=-1;i<(height/size)+2;i++){
				g.fillRect(((j*size)*2)+(size*(i%2))-((x%size)*2),
						(i*size)-((y%size)*2),
						size,size);
			}
		}
	}
	
	/**
	 * Folds i into a window of width 2*wrapLimit. With limit 100, 250 becomes 50-100 = -50, 0
	 * becomes 100, and -30 becomes 70.
	 */
	private int wrap (int i, int wrapLimit){
		if (i>0)	   i=((i%(wrapLimit*2))-wrapLimit);
		else i=((i%(wrapLimit*2))+wrapLimit);
		return i;
	}
	
}
