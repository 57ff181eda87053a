/*
 * Paints a parallax background of one of four types, 0 to 3: a sky gradient, tiled strips and
 * hills from the tile sheet, and a pool of 20 particles from the particle sheet. init seeds each
 * particle with a random kind, depth and position. update advances the scroll counter, the
 * particles' animation frames and their motion, and paint draws everything back to front for a
 * camera position. Without both sheets from setSheets, layers, hills and particles are skipped;
 * for types other than 3, init must run before update or paint. Type 3 has no particles and paints
 * only the sky and a checker pattern.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Scenery {
   public static final int MBOOSTER_MAX_INSTANCES = 1;
   /**
    * SIZES and COLORS hold one row per type, handed to ImageUtil.fillGradient for the sky.
    */
   public static final int[][] SIZES;
   public static final int[][] COLORS;
   /**
    * SPRITE_INDICES[type][kind] is the frame cycle of a particle kind; a -1 entry hides the
    * particle for that step.
    */
   public static final int[][][] SPRITE_INDICES;
   /**
    * FRAME_RANGES[type][kind] is the lowest and highest depth a particle of that kind gets; paint
    * divides screen offsets by it.
    */
   public static final int[][][] FRAME_RANGES;
   /**
    * SPEEDS[type] serves only as the weight list for picking a particle's kind; update does not
    * read it.
    */
   public static final int[][] SPEEDS;
   /**
    * PERIODS[type][kind] is how many scroll units each animation frame lasts.
    */
   public static final int[][] PERIODS;
   /**
    * Particle state in parallel arrays of 20, one slot per particle; xs and ys hold 20.12 fixed
    * point once init has run.
    */
   private int[] xs;
   private int[] ys;
   private int[] sizes;
   private int[] kinds;
   private int[] frames;
   /**
    * Transform passed to drawFrame, 0 or 8192.
    */
   private int[] flips;
   private int width;
   private int height;
   public int type;
   private SpriteSheet tileSheet;
   private SpriteSheet particleSheet;
   /**
    * Sum of all update deltas, which sets the animation phase.
    */
   public int scroll;

   static {
   	 PERIODS = new int[][]{{1, 1, 1, 1, 1}, {1, 1, 1, 1, 250, 150, 1, 1, 1}, {1, 1, 1, 250, 150, 300, 100}};
     SPEEDS = new int[][]{{5, 2, 5, 5, 2}, {20, 20, 20, 20, 6, 6, 8, 8, 8}, {5, 8, 8, 2, 3, 6, 0}};
     FRAME_RANGES = new int[][][]{{{7, 7}, {4, 6}, {10, 10}, {10, 10}, {4, 6}}, {{2, 10}, {2, 10}, {2, 10}, {2, 10}, {2, 4}, {2, 3}, {6, 7}, {6, 7}, {6, 7}}, {{10, 10}, {8, 8}, {8, 8}, {2, 2}, {3, 3}, {9, 9}, {2, 2}}};
     SPRITE_INDICES = new int[][][]{{{0}, {1}, {2}, {3}, {4}}, {{0}, {1}, {2}, {3}, {5, 6, 7, 8}, {10, 11, 12, 13}, {4}, {9}, {14}}, {{0}, {1}, {2}, {3, 4, 5}, {6, 7, 8}, {-1, -1, -1, 16, 16, 15, 15, 9, 10, 11, 12, 11, 12, 13, 13, 14, 15, 16, 16, 16, 16, -1, -1}, {17, 18, 19, 20, 21, 22}}};
     COLORS = new int[][]{{0, 4749567, 7332084, 16777215}, {21226, 21226, 7332084, 9367535, 16777215}, {16768395, 16748372, 3952028, 2714549}, {8192, '\uff00', 255, 16711935, 16776960, '\uffff', 16711680, '\uff00', 255, 16711680, '\uff00', 255}};
     SIZES = new int[][]{{700, 400, 5000, 5000}, {40, 800, 5000, 5000}, {60, 8, 250, 5000, 5000}, {500, 750, 750, 750, 750, 750, 750, 750, 750, 750, 750, 750}};
     int[] pattern = {1, 2, 1};
   }

   public Scenery(int width, int height, int type) {
      this.width = width;
      this.height = height;
      this.type = type;
   }

   public final void setSheets(SpriteSheet main, SpriteSheet particles) {
      this.tileSheet = main;
      this.particleSheet = particles;
   }

   /**
    * The range grows with the depth scale, so after paint divides by the same depth, particles at
    * every depth spread over about ±w, ±h on screen; e.g. depth 5 with w 320 gives x between -1600
    * and 1600.
    */
   private static int[] randomPosition(int scale, int w, int h) {
      int x = RandomUtil.between(-w * scale, w * scale);
      int yy = RandomUtil.between(-h * scale, h * scale);
      return new int[]{x, yy};
   }

   private void initParticle(int i) {
      int kind = RandomUtil.pickWeighted(SPEEDS[this.type]);
      this.kinds[i] = kind;
      this.frames[i] = SPRITE_INDICES[this.type][kind][0];
      this.flips[i] = 0;
      // The field is 4/3 of the view each way, the same span paintParticles wraps within.
      int sw = this.width * 4 / 3;
      int sh = this.height * 4 / 3;
      this.sizes[i] = RandomUtil.between(FRAME_RANGES[this.type][kind][0], FRAME_RANGES[this.type][kind][1]);
      int[] pos = randomPosition(this.sizes[i], sw, sh);
      this.xs[i] = pos[0];
      this.ys[i] = pos[1];
      // Type 2 gives each kind a fixed y, and kinds 1 and 2 are also spaced along x by index; e.g.
      // particle 3 at depth 8 gets x 3 * 8 * 110 = 2640. These are whole pixels, shifted to fixed
      // point later by init.
      switch(this.type) {
      case 2:
         switch(kind) {
         case 0:
            this.ys[i] = 20;
            break;
         case 1:
            this.ys[i] = 260;
            this.xs[i] = i * this.sizes[i] * 110;
            break;
         case 2:
            this.ys[i] = 40;
            this.xs[i] = i * this.sizes[i] * 110;
            break;
         case 3:
            this.ys[i] = 180;
            break;
         case 4:
            this.ys[i] = 280;
            break;
         case 5:
            this.ys[i] = 280;
            break;
         case 6:
            this.ys[i] = 160;
         }
      default:
      }
   }

   public final void init() {
      // Type 3 leaves the particle arrays null; update, paint and paintLayers read them only for
      // other types.
      if (this.type != 3) {
         this.xs = new int[20];
         this.ys = new int[20];
         this.sizes = new int[20];
         this.kinds = new int[20];
         this.frames = new int[20];
         this.flips = new int[20];
         for(int i = 0; i < 20; ++i) {
            this.initParticle(i);
         }

         // positions are kept in 20.12 fixed point
         for(int i = 0; i < 20; ++i) {
            // The shift comes after every particle is seeded because initParticle writes whole
            // pixels.
            this.xs[i] = this.xs[i] << 12;
            this.ys[i] = this.ys[i] << 12;
         }

      }
   }

   public final void update(int delta) {
      int step = delta;
      this.scroll += delta;
      if (this.type != 3) {
         for(int i = 0; i < 20; ++i) {
            int kind = this.kinds[i];
            // Adding i staggers particles of one kind so they do not animate in step; e.g. type 1
            // kind 4 has period 250 and four frames, so at scroll 1000 particle 3 shows index (3 +
            // 4) % 4 = 3, sprite 8.
            this.frames[i] = SPRITE_INDICES[this.type][kind][(i + this.scroll / PERIODS[this.type][kind]) % SPRITE_INDICES[this.type][kind].length];
            switch(this.type) {
            case 0:
               switch(kind) {
               case 1: {
                  // Speed grows with i % 10, so particles 0 and 10 stay put, and even and odd
                  // indices drift opposite ways along the diagonal.
                  int shift = 50 * (i % 10) * step;
                  if (i % 2 == 0) {
                     shift = -shift;
                  }

                  this.xs[i] -= shift;
                  this.ys[i] -= shift;
                  break;
               }
               case 4: {
                  int shift = 500 * step;
                  if (i % 2 == 0) {
                     shift = -shift;
                  }

                  this.xs[i] -= shift;
                  // y grows by ImageUtil.interpolate(0, 20480, 1) each update whatever the delta;
                  // 20480 is 5 pixels in 20.12 form.
                  this.ys[i] += ImageUtil.interpolate(0, 20480, 1);
                  break;
               }
               }
               break;
            case 1:
               switch(kind) {
               case 0:
               case 1:
               case 2:
               case 3:
                  // With 12 fraction bits, 500 * step is about 0.12 pixel per delta unit.
                  this.xs[i] -= 500 * step;
                  this.flips[i] = 0;
                  if (i % 2 == 0) {
                     this.flips[i] = 0;
                  }
                  break;
               case 6:
               case 7:
               case 8:
                  this.ys[i] -= 125 * step;
                  break;
               case 4:
               case 5: {
                  // Every third particle moves left unflipped; the rest move right with transform
                  // 8192, the mirrored copy.
                  int shift = 625 * step;
                  this.flips[i] = 8192;
                  if (i % 3 == 0) {
                     this.flips[i] = 0;
                     shift = -shift;
                  }

                  this.xs[i] += shift;
                  break;
               }
               }
               break;
            case 2:
               switch(kind) {
               case 0:
               case 1:
               case 2:
               case 4:
               case 6:
               default:
                  break;
               case 3:
               case 5:
                  // In type 2 only kinds 3 and 5 move; the rest keep their seeded place.
                  this.xs[i] -= 310 * step;
               }
               break;
            default:
            }
         }

      }
   }

   public final void paint(Graphics graphics, int cameraX, int cameraY) {
      if (graphics == null) {
         return;
      }
      // Clamping stops the background scrolling at camera x 0.
      if (cameraX < 0) {
         cameraX = 0;
      }
      this.paintSky(graphics, cameraX, cameraY);
      this.paintLayers(graphics, cameraX, cameraY);
      // Type 2 paints particles behind the hills, types 0 and 1 in front; for type 0 paintLayers
      // has already drawn every particle frame but 1 and 4 behind the hills.
      if (this.type == 0) {
         this.paintHills(graphics, cameraX, cameraY);
         this.paintParticles(graphics, cameraX, cameraY);
      } else if (this.type == 2) {
         this.paintParticles(graphics, cameraX, cameraY);
         this.paintHills(graphics, cameraX, cameraY);
      } else {
         if (this.type == 1) {
            this.paintHills(graphics, cameraX, cameraY);
            this.paintParticles(graphics, cameraX, cameraY);
         }
      }
   }

   private void paintParticles(Graphics graphics, int cameraX, int cameraY) {
      if (this.particleSheet == null || this.tileSheet == null) {
         return;
      }
      // Depths run from 10 down to 1 so farther particles are painted first.
      int sw = this.width * 4 / 3;
      int sh = this.height * 4 / 3;
      // Type 2 particles ignore vertical camera motion.
      if (this.type == 2) {
         cameraY = 0;
      }
      for(int size = 10; size > 0; --size) {
         for(int index = 0; index < 20; ++index) {
            if (this.sizes[index] == size && this.frames[index] != -1) {
               // World pixel minus camera, divided by depth for parallax, is then wrapped into the
               // field and centred; e.g. width 240 gives sw 320, and px 500 wraps to 500 % 640 -
               // 320 = 180 and is drawn at 300.
               int px = ((this.xs[index] >> 12) - cameraX) / this.sizes[index];
               int py = ((this.ys[index] >> 12) - cameraY) / this.sizes[index];
               int dy;
               int dx;
               if (this.type != 2) {
                  dy = wrap(py, sh) + (this.height >> 1);
                  dx = wrap(px, sw) + (this.width >> 1);
               } else {
                  // Type 2 keeps y in a band from height / 2 to height / 2 + 400 and wraps x over
                  // a field six times as wide.
                  dy = wrap(py, 200) + (this.height >> 1) + 200;
                  dx = (wrap(px, sw * 6) + (this.width >> 1)) * 1;
               }
               // In type 0 this pass draws only frames 1 and 4; paintLayers draws the rest.
               if (this.type == 0) {
                  if (this.frames[index] == 1 || this.frames[index] == 4) {
                     this.particleSheet.drawFrame(graphics, dx, dy, this.frames[index], this.flips[index]);
                  }
               } else {
                  this.particleSheet.drawFrame(graphics, dx, dy, this.frames[index], this.flips[index]);
               }
            }
         }
      }

   }

   private void paintHills(Graphics graphics, int cameraX, int cameraY) {
      if (this.particleSheet == null || this.tileSheet == null) {
         return;
      }
      switch(this.type) {
      case 0:
         // Positions move up as cameraY grows but Math.max holds them: the ground starts at height
         // + 110 and stops at height + 27 once cameraY / 6 reaches 83, and the hill stops at y 50
         // and x -30.
         int groundY = Math.max(this.height + 27, this.height - cameraY / 6 + 110);
         int hillY = Math.max(50, this.height - cameraY / 5 + 50);
         int hillX = Math.max(-30, -(cameraX / 5) + 150);
         this.tileSheet.draw(graphics, 0, groundY, 0);
         this.tileSheet.draw(graphics, hillX, hillY, 1);
         break;
      case 2:
         // A strip of 142-pixel tiles at half the camera speed.
         this.paintTiles(graphics, 0, 142, -(cameraX >> 1) - 142, Math.max(this.height - 25, this.height - cameraY / 8 + 50));
      }

   }

   private void paintLayers(Graphics graphics, int cameraX, int cameraY) {
      if (this.particleSheet == null || this.tileSheet == null) {
         return;
      }
      switch(this.type) {
      case 0:
         // Type 0 has no tile strips here; it draws the particles other than frames 1 and 4,
         // placed as in paintParticles, behind the hills.
         for(int sw = this.width * 4 / 3, sh = this.height * 4 / 3, size = 10; size > 0; --size) {
            for(int index = 0; index < 20; ++index) {
               if (this.sizes[index] == size) {
                  int px = ((this.xs[index] >> 12) - cameraX) / this.sizes[index];
                  int py = ((this.ys[index] >> 12) - cameraY) / this.sizes[index];
                  int dx = wrap(px, sw) + (this.width >> 1);
                  int dy = wrap(py, sh) + (this.height >> 1);
                  if (this.frames[index] != 1 && this.frames[index] != 4) {
                     this.particleSheet.drawFrame(graphics, dx, dy, this.frames[index], this.flips[index]);
                  }
               }
            }
         }
         break;
      case 1:
         // Three strips of 227-pixel tiles at 1/8, 1/4 and 1/2 of the camera speed; Math.max keeps
         // each at or below height + 27.
         int farX = -(cameraX >> 3) - 20;
         int midX = -(cameraX >> 2);
         int nearX = -(cameraX >> 1);
         int farY = Math.max(this.height + 27, this.height - cameraY / 5 + 54);
         int midY = Math.max(this.height + 27, this.height - cameraY / 15 + 54);
         int nearY = Math.max(this.height + 27, this.height - cameraY / 20 + 54);
         this.paintTiles(graphics, 1, 227, farX, farY);
         this.paintTiles(graphics, 0, 227, midX, midY);
         this.paintTiles(graphics, 2, 227, nearX, nearY);
         break;
      case 2:
         // A far strip fixed at y 80 that moves at 1/16 of the camera speed, then a nearer one at
         // 1/4.
         this.paintTiles(graphics, 1, 180, -(cameraX >> 4) - 180, 80);
         this.paintTiles(graphics, 2, 135, -(cameraX >> 2) - 135, Math.max(this.height - 10, this.height - cameraY / 20 + 25));
      }

   }

   private void paintTiles(Graphics graphics, int frame, int tile, int startX, int y) {
      // Draws the frame every tile pixels from startX while x is below 2 * tile, skipping x at or
      // left of -tile; e.g. startX -500 and tile 227 draw at -46, 181 and 408. The loop starts at
      // startX, so it runs more times as the camera moves right.
      for(int x = startX; x < tile + tile; x += tile) {
         if (x > -tile) {
            this.tileSheet.draw(graphics, x, y, frame);
         }
      }

   }

   private void paintSky(Graphics graphics, int cameraX, int cameraY) {
      int offsetY = -cameraY;
      if (graphics == null) {
         return;
      }
      if (this.type == 3) {
         // Type 3 sky scrolls at four times cameraY, type 1 at cameraY, and types 0 and 2 stay
         // fixed.
         offsetY *= 4;
      } else if (this.type == 0 || this.type == 2) {
         offsetY = 0;
      }
      ImageUtil.fillGradient(graphics, SIZES[this.type], COLORS[this.type], 16, 0, this.width, 0, this.height, offsetY);
      if (this.type == 3) {
         // Type 3 overlays a checker pattern of 60-pixel cells at a quarter of the camera speed.
         this.paintPattern(graphics, cameraX >> 2, cameraY >> 2, 60);
      }
   }

   private void paintPattern(Graphics graphics, int cameraX, int cameraY, int cell) {
      // Cells sit every 2 * cell along a row, and odd rows shift by one cell, giving a
      // checkerboard; row -1 covers the top edge, where Java's % gives -1 and shifts it left by a
      // cell. The camera offsets, cameraX % cell * 2 and cameraY % cell * 2, stay under 2 * cell,
      // the pattern's period.
      for(int column = 0; column < this.width / cell + 2; ++column) {
         for(int row = -1; row < this.height / cell + 2; ++row) {
            int x;
            graphics.fillRect((x = column * cell * 2 + cell * (row % 2)) - cameraX % cell * 2, cell * row - cameraY % cell * 2, cell, cell);
         }
      }

   }

   /**
    * Folds value into a span of 2 * range centred on 0, since Java's % keeps the sign of value:
    * positive values land in -range..range - 1, zero and negatives in -range + 1..range; e.g.
    * wrap(-500, 320) = -500 + 320 = -180.
    */
   private static int wrap(int value, int range) {
      int result;
      if (value > 0) {
         result = value % (range * 2) - range;
      } else {
         result = value % (range * 2) + range;
      }

      return result;
   }
}
