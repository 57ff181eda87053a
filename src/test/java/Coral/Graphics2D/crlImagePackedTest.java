package Coral.Graphics2D;

import static org.junit.Assert.assertEquals;

import Coral.GameHarness;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class crlImagePackedTest {
    static final int RED = 0xff0000, BLUE = 0x0000ff, WHITE = 0xffffff;

    @BeforeClass
    public static void device() throws Exception {
        GameHarness.start();
    }

    /** A 2x1 sheet: red at x 0, blue at x 1. */
    static Image sheet() {
        Image image = Image.createImage(2, 1);
        Graphics g = image.getGraphics();
        g.setColor(RED);
        g.fillRect(0, 0, 1, 1);
        g.setColor(BLUE);
        g.fillRect(1, 0, 1, 1);
        return image;
    }

    /** Draws frame of sheet with its anchor at (1,1) on a white 4x4 image; returns its pixels. */
    static int[] drawn(crlImagePacked imp, int frame, int transform) {
        Image target = Image.createImage(4, 4);
        Graphics g = target.getGraphics();
        g.setColor(WHITE);
        g.fillRect(0, 0, 4, 4);
        imp.draw(g, 1, 1, frame, transform);
        int[] rgb = new int[16];
        target.getRGB(rgb, 0, 4, 0, 0, 4, 4);
        for (int i = 0; i < 16; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    @Test
    public void packedAndPlainTablesGiveTheSameFrames() {
        crlImagePacked packed = new crlImagePacked();
        // frame 0: x 0, y 0, 2x1, anchor (0,0); frame 1 empty (-1)
        packed.open(sheet(), new short[] {0x2800 | 2, 0x0000, 0x0201, (short) 0x8080, -1});
        crlImagePacked plain = new crlImagePacked();
        plain.open(sheet(), new short[] {2, 0, 0, 2, 1, 0, 0, 1, 0, 1, 1, 0, 0});
        assertEquals(2, packed.frameCount);
        assertEquals(2, packed.getWidth(0));
        assertEquals(1, packed.getHeight(0));
        assertEquals(0, packed.getWidth(1));
        assertEquals(plain.getWidth(0), packed.getWidth(0));

        int[] rgb = drawn(packed, 0, 0);
        assertEquals(RED, rgb[5]);
        assertEquals(BLUE, rgb[6]);
        assertEquals(WHITE, rgb[4]);
        assertEquals(WHITE, rgb[7]);
        // an index past the end wraps: frame 2 of 2 is frame 0
        assertEquals(RED, drawn(packed, 2, 0)[5]);
        // the second frame of the plain table is the blue pixel alone
        assertEquals(BLUE, drawn(plain, 1, 0)[5]);
        assertEquals(WHITE, drawn(plain, 1, 0)[6]);
    }

    @Test
    public void transformsTurnAndMirrorTheFrame() {
        crlImagePacked imp = new crlImagePacked();
        imp.open(sheet(), 2, 1, 0, 0);
        int[] mirrored = drawn(imp, 0, 8192);
        assertEquals(BLUE, mirrored[5]);
        assertEquals(RED, mirrored[6]);
        int[] half = drawn(imp, 0, 180);
        assertEquals(BLUE, half[5]);
        assertEquals(RED, half[6]);
        // 90 turns counter-clockwise: the right end goes to the top
        int[] ccw = drawn(imp, 0, 90);
        assertEquals(BLUE, ccw[5]);
        assertEquals(RED, ccw[9]);
        assertEquals(WHITE, ccw[6]);
        int[] cw = drawn(imp, 0, 270);
        assertEquals(RED, cw[5]);
        assertEquals(BLUE, cw[9]);
    }
}
