/*
 * Opens the data file through its own crlResourceManager rather than the game's gResourceManager.
 * The game is started only so the emulator exists. Each test loads a pack one update per entry and
 * then reads resources back by id. mLanguage and mLocaleText are static and shared with the
 * running game, so the string test puts them back when it is done.
 */
package Coral.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import Coral.GameHarness;
import Coral.Graphics2D.crlImagePacked;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import monkey.cSponge;

import org.junit.BeforeClass;
import org.junit.Test;

/** The built data.spg, read through a fresh resource manager as cCanvas reads it. */
public class crlResourceManagerTest {
    /**
     * Shared by every test in the class; each test loads its packs into it in turn.
     */
    static crlResourceManager manager;

    @BeforeClass
    public static void open() throws Exception {
        GameHarness.start();
        manager = new crlResourceManager();
        manager.setFileData("/", "");
        manager.open(237802, 108, 18518, "data.spg");
    }

    /**
     * Before update i, progress reads i*100/length by integer division. A four-entry pack
     * therefore reads 0, 25, 50 and 75, and 100 after its last update, which holds only if each
     * entry takes exactly one update.
     */
    static void load(long[] pack) {
        manager.loadPack(pack);
        for (int i = 0; i < pack.length; i++) {
            assertEquals(i * 100 / pack.length, manager.getCurrentPackProgress());
            manager.update();
        }
    }

    @Test
    public void everyPackLoadsEveryResource() throws Exception {
        // Finds every public long[] field of cSponge whose name starts with PACK_ by reflection.
        // Each pack must end at status 2 with progress 100.
        for (Field field : cSponge.class.getFields()) {
            if (field.getName().startsWith("PACK_") && field.getType() == long[].class) {
                long[] pack = (long[]) field.get(null);
                load(pack);
                assertEquals(field.getName(), 2, manager.getStatus());
                assertEquals(100, manager.getCurrentPackProgress());
                for (int i = 0; i < pack.length; i++) {
                    // Ids whose upper 32 bits are all ones are skipped. Every other id must
                    // resolve as an image, a packed image or a binary, tried in that order.
                    if (pack[i] >> 32 != -1) {
                        assertNotNull(field.getName() + " " + i, manager.getImageByID(pack[i]) != null
                                ? manager.getImageByID(pack[i])
                                : manager.getIMPByID(pack[i]) != null ? manager.getIMPByID(pack[i]) : manager.getBinBySpongeID(pack[i]));
                    }
                }
            }
        }
        // the sizes the drawing code cuts its cells from
        assertSize(56, 26, cSponge.PLATFORM_PNG);
        assertSize(36, 42, cSponge.GOAL_PNG);
        assertSize(128, 16, cSponge.HUD_PNG);
        assertSize(416, 26, cSponge.BALL_PINK_PNG);
        assertSize(280, 20, cSponge.ARROW_PNG);
        assertEquals(184, manager.getBinBySpongeID(cSponge.CONSTANTS_BIN).length);
        assertEquals(90, manager.getBinBySpongeID(cSponge.LEVELS_BIN).length);
        crlImagePacked character = manager.getIMPByID(cSponge.AIAI_IMP);
        assertEquals(56, character.frameCount);
        assertEquals(9, manager.getIMPByID(cSponge.CONVEYOR_IMP).frameCount);
        // the same cached sheet each time
        assertEquals(character, manager.getIMPByID(cSponge.AIAI_IMP));
        // a PNG id asked for as a packed image gives null rather than throwing
        assertNull(manager.getIMPByID(cSponge.BALL_BLUE_PNG));
    }

    static void assertSize(int w, int h, long id) {
        Image image = manager.getImageByID(id);
        assertEquals(w, image.getWidth());
        assertEquals(h, image.getHeight());
    }

    @Test
    public void idsThatNameNoResourceAreStepsThatLoadNothing() {
        // Both -4294967296 and -4294967295 have -1 in their upper 32 bits, and id 0 resolves to
        // nothing. All three still count as steps, so four updates finish the pack and the logo is
        // the only resource it loads.
        load(new long[] {-4294967296L, 0, -4294967295L, cSponge.LOGO_PNG});
        assertEquals(2, manager.getStatus());
        assertNotNull(manager.getImageByID(cSponge.LOGO_PNG));
        assertNull(manager.getImageByID(0));
        // an extra update after the pack is done is harmless
        manager.update();
        // The position stays at the pack length, 4, after the extra update. An empty pack goes
        // straight to status 2.
        assertEquals(4, manager.currentPackPos);
        manager.loadPack(new long[0]);
        assertEquals(2, manager.getStatus());
    }

    @Test
    public void stringsLoadForTheChosenLanguage() throws Exception {
        // Saved here and restored in finally, so the game and later tests keep their own language
        // and strings.
        int language = crlResourceManager.mLanguage;
        crlString[] text = crlResourceManager.mLocaleText;
        try {
            crlResourceManager.mLanguage = 4;
            manager.initStrings(250, 223, 222, 223);
            assertEquals(250, crlResourceManager.mLocaleText.length);
            assertEquals("Back", crlResourceManager.mLocaleText[5].toString());
            crlString about = crlResourceManager.mLocaleText[222];
            assertEquals("About", about.toString());
            // "About" has five letters but length 6, because the stored text ends in a 0 byte at
            // index 5.
            assertEquals(6, about.length());
            assertEquals(0, about.get()[5]);
        } finally {
            crlResourceManager.mLanguage = language;
            crlResourceManager.mLocaleText = text;
        }
    }
}
