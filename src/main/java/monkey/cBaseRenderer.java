/*
 * Shared static drawing helpers and state for the game's renderers: conversion of 12-fraction-bit
 * fixed-point world values to screen pixels, time-driven bobbing, colour interpolation and
 * gradient fills, a striped white fade overlay, arrow icons, parallax background setup and
 * clock-style time text. Instances only hold a width, a height and a particle handler made by
 * create(). initCommonAssets must run before drawArrow or any use of the static fonts, since it
 * fills the arrow sheet and both fonts. The fade level, the parallax object and the 10-byte text
 * buffer are static, so all renderers share them and each print call overwrites the previous text.
 */
package monkey;

import Coral.Graphics2D.crlFont;
import Coral.Graphics2D.crlImagePacked;
import Coral.Util.crlResourceManager;
import Coral.crlCanvas;

import javax.microedition.lcdui.Graphics;

public class cBaseRenderer {

    static final int MBOOSTER_MAX_INSTANCES = 1;

    //------------------------------------------
    // PUBLIC MEMEBERS   
    //------------------------------------------

    
    protected cMonkeyParticle particles;
    /**
     * Capacity handed to the particle handler built in create().
     */
    public static final int PARTICLE_LIMIT = 100;
    
    /**
     * Frame size and frame count of the packed arrow sheet; the count matches the 14 frames opened
     * in initCommonAssets.
     */
    public static final int ARROW_WIDTH = 20;
    public static final int ARROW_HEIGHT = 20;
    public static final int ARROW_FRAMES = 14;
    /**
     * Offset and size of the square drawArrow fills behind a round arrow, centred on the draw
     * point (x - 6 to x + 6).
     */
    public static final int ARROW_FILL_X = 6;
    public static final int ARROW_FILL_Y = 6;
    public static final int ARROW_FILL_W = 12;
    public static final int ARROW_FILL_H = 12;
    /**
     * Frame indices into the arrow sheet: 0 to 7 are round arrows that drawArrow backs with a
     * filled square, 8 to 11 are triangles that bob along their direction, and 12 and 13 are drawn
     * unmoved.
     */
    public static final int ARROW_ROUND_UP = 6;
    public static final int ARROW_ROUND_DOWN = 2;
    public static final int ARROW_ROUND_LEFT = 4;
    public static final int ARROW_ROUND_RIGHT = 0;
    public static final int ARROW_ROUND_UP_LEFT = 5;
    public static final int ARROW_ROUND_UP_RIGHT = 7;
    public static final int ARROW_ROUND_DOWN_LEFT = 3;
    public static final int ARROW_ROUND_DOWN_RIGHT = 1;
    public static final int ARROW_TRIANGLE_UP = 10;
    public static final int ARROW_TRIANGLE_DOWN = 11;
    public static final int ARROW_TRIANGLE_LEFT = 9;
    public static final int ARROW_TRIANGLE_RIGHT = 8;
    public static final int ARROW_PADLOCK = 12;
    public static final int ARROW_TICK = 13;
    
    /**
     * Pairs of x, y pixel offsets for drawFatLine: four one-pixel shifts drawn in the light
     * colour, then the unshifted centre line, which must stay last because drawFatLine picks the
     * dark colour by that last position.
     */
    public static final byte FAT_LINE_OFFSETS[] = {//+
        0, 1,
        0, -1,
        -1, 0,
        1, 0,
        0, 0,
    };

    /**
     * World to screen ratio is SCALE_FACTOR / 4, so 3 gives three quarters.
     */
    public static final int SCALE_FACTOR = 3;
    public static final int ROUGH_CHECK_MARGIN = 50;
    /**
     * Amount doFade subtracts per call; from 255 it reaches 0 after 8 calls (255, 223, ... 31,
     * then -1 clamped to 0).
     */
    public static final int FADE_RATE = 32;
    //------------------------------------------
    // PRIVATE MEMBERS   
    //------------------------------------------
    protected int width, height;
    public cEntityManager manager;
    /**
     * Shared by all renderers; loadParralax replaces it only when the requested type changes.
     */
    public static cParralax parralax;
    
    //Fonts
    public static crlFont headerFont, textFont;
    //Arrow
    public static crlImagePacked arrow;
    //fade
    protected static int fade = 255;
    /**
     * Text buffer reused by every print*Time method: at most nine characters plus a zero end byte.
     */
    static byte[] temp = new byte[10];

    public static final int toScreenCoord(int val) {
        // Drops the 12 fraction bits, then multiplies by 3 and shifts right by 2; 100 world units
        // (409600) give 100 * 3 >> 2 = 75 pixels. The fraction goes before scaling, so 1.9 units
        // maps like 1.
        return (val >> cFixedPoint.SHIFT_SCALE) * SCALE_FACTOR >> 2;
    }

    public static final int scaleCoord(int val) {
        // Takes a whole-unit value, so scaleCoord(100) also returns 75.
        return toScreenCoord(val << cFixedPoint.SHIFT_SCALE);
    }

    //------------------------------------------
    // FUNCTION:    getHeight
    // ARGUMENTS:   void
    // RETURNS:     int
    //------------------------------------------
    public int getHeight() {
        return height;
    }

    //------------------------------------------
    // FUNCTION:    setHeight
    // ARGUMENTS:   int height
    // RETURNS:     void
    //------------------------------------------
    public void setHeight(int height) {
        this.height = height;
    }

    //------------------------------------------
    // FUNCTION:    getWidth
    // ARGUMENTS:   void
    // RETURNS:     int
    //------------------------------------------
    public int getWidth() {
        return width;
    }

    //------------------------------------------
    // FUNCTION:    setWidth
    // ARGUMENTS:   int width
    // RETURNS:     void
    //------------------------------------------
    public void setWidth(int width) {
        this.width = width;
    }

    public void create() {
        // particles stays null until this runs.
        particles = new cMonkeyParticle(PARTICLE_LIMIT);
    }

    //------------------------------------------
    // FUNCTION:    destroy
    // ARGUMENTS:   void
    // RETURNS:     void
    // DESCRIPTION: cleans up anything needed
    //------------------------------------------
    public void destroy() {
    }

    //------------------------------------------
    // FUNCTION:    initCommonAssets
    // ARGUMENTS:   void
    // RETURNS:     void
    // DESCRIPTION: creates the assets that all(?) 
    // renderers will need to draw
    //------------------------------------------
    public static void initCommonAssets() {
        arrow = new crlImagePacked();
        arrow.open(crlCanvas.gResourceManager.getImageByID(cSponge.ARROW_PNG), 14);
        textFont = new crlFont();
        textFont.open(crlCanvas.gResourceManager.getIMPByID(cSponge.FONT_TEXT_IMP), 10, 0);
        headerFont = new crlFont();
        headerFont.open(crlCanvas.gResourceManager.getIMPByID(cSponge.FONT_HEADER_IMP), 10, 0);
    }

    //------------------------------------------
    // FUNCTION:   bob
    // ARGUMENTS:   offset, amplitude, frequency
    // RETURNS:     int
    // DESCRIPTION: utility function which can be used
    //  for smooth up down bobbing motions on selected items
    //------------------------------------------
    public static int bob(int offset, int amplitude, int freq) {
        // Uses the shared canvas clock, so items bobbed with the same arguments move in step; a
        // different offset shifts the phase.
        return bob(offset, amplitude, freq, cCanvas.longTime);
    }

    public static int bob(int offset, int amplitude, int freq, long t) {
        // Offset and time are combined in a long, scaled by freq and shifted right 12, narrowed to
        // int, then taken modulo 2 * PI and passed to sin as a fixed-point angle in radians; the
        // sine times amplitude is shifted back to whole pixels, so the result stays within about
        // -amplitude to amplitude.
        return cFixedPoint.toInt(cFixedPoint.sin((int) (((offset * 10000000l) + ((t % 1844674407370955l) * 5000l))
                * freq >> 12) % (cFixedPoint.PI * 2)) * amplitude);
    }
    //------------------------------------------
    // FUNCTION:   getFade
    // ARGUMENTS:   start colour, end colour, time (clamped to 0..255)
    // RETURNS:     int - the interpolated colour
    // DESCRIPTION: utility function returns an interpolated colour between
    //          the two given colours based on time
    //------------------------------------------

    public static int getFade(int col1, int col2, int time) {

        // Splits each colour into 8-bit channels; any alpha byte is ignored and the result carries
        // none.
        int r1 = col1 >> 16 & 0xff;
        int g1 = col1 >> 8 & 0xff;
        int b1 = col1 & 0xff;
        int r2 = col2 >> 16 & 0xff;
        int g2 = col2 >> 8 & 0xff;
        int b2 = col2 & 0xff;

        int deltaR = r2 - r1;
        int deltaG = g2 - g1;
        int deltaB = b2 - b1;

        if (time > 255) {
            time = 255;
        } else if (time < 0) {
            time = 0;
        }

        // Scales by time / 256, so time 255 stops one step short of col2: red 0 to 255 gives 127
        // at time 128 and 254 at time 255.
        deltaR = deltaR * time >> 8;
        deltaG = deltaG * time >> 8;
        deltaB = deltaB * time >> 8;

        return (((r1 + deltaR) & 0xff) << 16)
                + (((g1 + deltaG) & 0xff) << 8)
                + ((b1 + deltaB) & 0xff);
    }

    public static void fillAlpha(Graphics g, int col, int a, int x, int y, int w, int h) {
        // Alpha is added into the top byte, so col is expected to have that byte clear.
        col = col + ((a & 0xff) << 24);
        int[] pixs = new int[w];

        for (int i = 0; i < pixs.length; i++) {
            pixs[i] = col;
        }

        // Scan length 0 makes drawRGB reuse the single row of w pixels for all h rows, so only w
        // ints are allocated.
        g.drawRGB(pixs, 0, 0, x, y, w, h, true);
    }

    public static void fillMultiGradient(Graphics g, int sizes[], int colors[], int sep, int x, int width, int clipY1, int clipY2, int offset) {
        // offset only scrolls the bands upward; a positive value is treated as 0.
        if (offset > 0) {
            offset = 0;
        }

        int preSize = offset;
        int gradSize = 1;


        // Band i spans sizes[i] pixels from colors[i] to colors[i + 1], so sizes needs at least
        // colors.length - 1 entries; preSize is the top of the current band.
        for (int i = 0; i < colors.length - 1; i++) {
            // Any later band starts lower still, so the loop stops at the first band starting
            // below clipY2.
            if (preSize > clipY2) {
                return;
            } else if (preSize + sizes[i] > clipY1) {
                int col1 = colors[i];
                int col2 = colors[i + 1];
                int size = sizes[i];

                // A band crossing clipY2 is cut there and ends in the colour at the cut: a
                // 100-pixel band cut to 40 gives 40 * 4096 / 100 >> 4 = 102, about 40 percent of
                // the way.
                if (preSize + size > clipY2) {
                    size = clipY2 - preSize;
                    gradSize = size * 4096 / sizes[i] >> 4;
                    col2 = getFade(col1, col2, gradSize);
                }

                fillGradient(g, col1, col2, sep, x, preSize, width, size);
            }

            preSize += sizes[i];
        }
    }

    public static void fillGradient(Graphics g, int col1, int col2, int sep, int x, int y, int w, int h) {
        // Guards the division by height below.
        if (h == 0) {
            return;
        }

        int height = h;
        /*
         * gradient is 4 bit
         */
        int gradient = 4096 * 255 / height >> 4;
        int grad = 0;

        // A step of zero or less would never advance the loop.
        if (sep <= 0) {
            sep = 1;
        }

        for (int i = 0; i < height; i += sep) {

            // grad is stepped before drawing, so the first strip is already one step from col1 and
            // the last reaches 255 for height 255, sep 1. Strips are sep pixels tall, so the last
            // may run past y + h when h is not a multiple of sep.
            grad += gradient * sep;

            g.setColor(getFade(col1, col2, grad >> 8));
            g.fillRect(x, y + i, w, sep);
        }
    }

    public static void drawArrow(Graphics g, int x, int y, int col, int frame) {
        // Round arrow frames get a solid square in col behind the image.
        if (frame < 8) {
            g.setColor(col);
            g.fillRect(x - ARROW_FILL_X, y - ARROW_FILL_Y, ARROW_FILL_W, ARROW_FILL_H);
        }

        if (frame >= 8) {
            // Triangle frames shift by up to 3 pixels along the way they point; frames 12 and 13
            // match no case and stay put.
            int bob = bob(0, 3, 30);

            switch (frame) {
                case 8:
                    x -= bob;
                    break;
                case 9:
                    x += bob;
                    break;
                case 10:
                    y += bob;
                    break;
                case 11:
                    y -= bob;
                    break;
            }



        }

        // arrow is null until initCommonAssets runs.
        arrow.draw(g, x, y, frame);
    }

    public static boolean fadeComplete() {
        return fade == 0;
    }

    public static void resetFade() {
        fade = 255;
    }

    public static void doFade(Graphics g, boolean in, int frame) {
        // Coverage: fade-in uses fade itself, falling from 255 to 0; fade-out uses 255 - fade,
        // rising from 0 to 255.
        int temp = fade;

        if (!in) {
            temp = 255 - fade;
        }

        // A finished fade-in has nothing to cover and nothing left to step. A fade-out starts
        // from temp 0 and still steps.
        if (temp <= 0 && in) {
            return;
        }

        g.setColor(0xffffff);

        // The clip is split into 32 horizontal bands, each getting a white bar temp * slice / 128
        // tall from its top, so coverage is full from temp 128 up; with a 320-pixel clip, slice is
        // 10 and temp 64 gives 5-pixel bars, half covered.
        int slice = g.getClipHeight() / 32;

        for (int i = 0; slice * i < g.getClipHeight(); i++) {
            int width = temp * slice / 128;

            g.fillRect(0, slice * i, g.getClipWidth(), width);
        }

        // The step comes after drawing, so the first call draws at the current level; a fade-out
        // keeps drawing full cover once fade reaches 0.
        fade -= FADE_RATE;

        if (fade < 0) {
            fade = 0;
        }
    }

    public static void loadParralax(int width, int height, int selected, boolean loaded) {
        // Rebuilds only on first use or when the type differs; otherwise the existing images are
        // kept.
        if (parralax==null||selected!=parralax.getType()) {

            crlResourceManager resourceManager = crlCanvas.gResourceManager;

            // These locals shadow the static field, which is why it is written as
            // cBaseRenderer.parralax below.
            long parralax = 0, parralax2 = 0;

            // Types 0, 1 and 2 each name a foreground and background pack; any other type leaves
            // both ids 0 and the images as empty crlImagePacked objects.
            switch (selected) {
                case 0:
                    parralax = cSponge.PLANET_IMP;
                    parralax2 = cSponge.SPACE_IMP;
                    break;

                case 1:
                    parralax = cSponge.MOUNTAINS_IMP;
                    parralax2 = cSponge.SKY_IMP;
                    break;
                case 2:

                    parralax = cSponge.ISLAND_IMP;
                    parralax2 = cSponge.SEA_IMP;
                    break;
            }


            // When loaded is false the pair is loaded here before getIMPByID reads it; when true
            // the caller must already have loaded it.
            if (!loaded) {
                resourceManager.loadPack(new long[]{
                            parralax, parralax2
                        });
                resourceManager.update();
                resourceManager.update();
                resourceManager.update();
            }

            cBaseRenderer.parralax = new cParralax(width, height, selected);

            crlImagePacked p1 = new crlImagePacked();
            crlImagePacked p2 = new crlImagePacked();

            switch (selected) {
                case 0:
                    p1 = resourceManager.getIMPByID(cSponge.PLANET_IMP);
                    p2 = resourceManager.getIMPByID(cSponge.SPACE_IMP);
                    break;

                case 1:
                    p1 = resourceManager.getIMPByID(cSponge.MOUNTAINS_IMP);
                    p2 = resourceManager.getIMPByID(cSponge.SKY_IMP);
                    break;
                case 2:

                    p1 = resourceManager.getIMPByID(cSponge.ISLAND_IMP);
                    p2 = resourceManager.getIMPByID(cSponge.SEA_IMP);
                    break;
            }

            cBaseRenderer.parralax.setImages(p1, p2);
        }

        // Runs on every call, including when the parallax is reused.
        parralax.createParralax();
        parralax.setType(selected);
    }

    public static void drawFatLine(Graphics g, int x1, int y1, int x2, int y2, int darkCol, int lightCol) {
        for (int i = 0; i < FAT_LINE_OFFSETS.length; i += 2) {

            // The last offset pair is the centre line, drawn dark over the four light ones.
            if (i == FAT_LINE_OFFSETS.length - 2) {
                g.setColor(darkCol);
            } else {
                g.setColor(lightCol);
            }

            g.drawLine(x1 + FAT_LINE_OFFSETS[i], y1 + FAT_LINE_OFFSETS[i + 1],
                    x2 + FAT_LINE_OFFSETS[i], y2 + FAT_LINE_OFFSETS[i + 1]);
        }
    }
    /*
     * Given a time in milisecods prints a string in hhh:mm:ss
     * format to the screen
     */

    public static int printTime(crlFont font, Graphics g, int x, int y, long time) {
        // Hours are not wrapped, but only their last three digits are shown: 3723000 ms gives
        // "001:02:03".
        int seconds = (int) ((time / 1000) % 60);
        int mins = (int) ((time / (1000 * 60)) % 60);
        int hours = (int) ((time / (1000 * 60 * 60)));

        temp[0] = (byte) (hours / 100 % 10 + '0');
        temp[1] = (byte) (hours / 10 % 10 + '0');
        temp[2] = (byte) (hours % 10 + '0');

        temp[3] = (byte) ':';

        temp[4] = (byte) (mins / 10 % 10 + '0');
        temp[5] = (byte) (mins % 10 + '0');

        temp[6] = (byte) ':';

        temp[7] = (byte) (seconds / 10 % 10 + '0');
        temp[8] = (byte) (seconds % 10 + '0');

        // Zero end byte, as index 8 and 6 are in the shorter formats.
        temp[9] = 0;

        return font.print(g, x, y, temp);
    }

    public static int printShortTime(crlFont font, Graphics g, int x, int y, long time) {
        int seconds = (int) ((time / 1000) % 60);
        int mins = (int) ((time / (1000 * 60)) % 60);

        // Gives mm:ss.hh; minutes wrap at 60, and index 6 and 7 hold tenths and hundredths: 83456
        // ms gives "01:23.45".
        temp[0] = (byte) (mins / 10 % 10 + '0');
        temp[1] = (byte) (mins % 10 + '0');

        temp[2] = (byte) ':';

        temp[3] = (byte) (seconds / 10 % 10 + '0');
        temp[4] = (byte) (seconds % 10 + '0');

        temp[5] = (byte) '.';

        temp[6] = (byte) ((time / 100 % 10) + '0');
        temp[7] = (byte) ((time / 10 % 10) + '0');

        temp[8] = 0;

        return font.print(g, x, y, temp);
    }
    
    public static int printReallyShortTime(crlFont font, Graphics g, int x, int y, long time) {
        // The sign is printed explicitly and the magnitude formatted; minutes are dropped, so
        // -2340 ms gives "-02.34" and 61000 gives "+01.00".
        if (time < 0) {
            temp[0] = '-';
            time = -time;
        } else {
            temp[0] = '+';
        }


        int seconds = (int) ((time / 1000) % 60);


        temp[1] = (byte) (seconds / 10 % 10 + '0');
        temp[2] = (byte) (seconds % 10 + '0');

        temp[3] = (byte) '.';

        temp[4] = (byte) ((time / 100 % 10) + '0');
        temp[5] = (byte) ((time / 10 % 10) + '0');

        temp[6] = 0;

        return font.print(g, x, y, temp);
    }

}
