package Coral.Graphics2D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Coral.GameHarness;
import Coral.crlCanvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text font of the data file, measuring as the menus and pages do. */
public class crlFontTest {
    static crlFont font;

    @BeforeClass
    public static void load() throws Exception {
        GameHarness.start();
        crlCanvas.gResourceManager.loadPack(new long[] {924605276133685L});
        crlCanvas.gResourceManager.update();
        font = new crlFont();
        font.open(crlCanvas.gResourceManager.getIMPByID(924605276133685L), 10, 0);
    }

    static byte[] text(String s) {
        byte[] b = new byte[s.length() + 1];
        System.arraycopy(s.getBytes(), 0, b, 0, s.length());
        return b;
    }

    @Test
    public void wrapsWholeWordsAndPagesByHeight() {
        byte[] words = text("one two three four five six");
        int line = font.getHeight();
        int wide = font.getWidth(words, 0, words.length);
        // everything fits: the stop offset is the ending 0 byte
        assertEquals(words.length - 1, font.printWrapped(null, 0, 0, wide, line, words, null, 0));
        // one line of half the width stops at the start of a word
        int stop = font.printWrapped(null, 0, 0, wide / 2, line, words, null, 0);
        assertTrue(stop > 0 && stop < words.length - 1);
        assertEquals(' ', words[stop - 1]);
        // the next page goes on from there and ends the text
        assertEquals(words.length - 1, font.printWrapped(null, 0, 0, wide / 2, line * 4, words, null, stop));
        // no line fits in a height of 1
        assertEquals(0, font.printWrapped(null, 0, 0, wide, 1, words, null, 0));
        // a word wider than the box is broken rather than looping
        byte[] word = text("abcdefghijkl");
        assertEquals(word.length - 1, font.printWrapped(null, 0, 0, font.getWidth(word, 0, 3), line * 12, word, null, 0));
    }

    @Test
    public void printsStopAtZeroAndReturnTheNextLine() {
        assertEquals(5 + font.getHeight(), font.print(null, 0, 5, text("ab")));
        assertEquals(font.getWidth(text("ab"), 0, 2), font.getWidth(new byte[] {'a', 'b', 0, 'c'}, 0, 4));
    }
}
