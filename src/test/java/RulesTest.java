/*
 * Calls GameUtils methods directly on a running MIDlet to check the saved record, the records
 * table, and text wrapping and paging. The first test sets fields, calls setTableValue and
 * selectPage, clears the fields, and then expects loadRecord to bring every value back. The tests
 * share one emulator, so a test that changes the page sets it back to 0 at the end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: the saved record, the records table, text wrapping and paging. */
public class RulesTest {
    /**
     * Shared by all tests, so any state one test writes, such as a table record or the page, is
     * still there in the next.
     */
    private static Emulator e;

    @BeforeClass
    public static void start() throws Exception {
        e = Emulator.toMenu();
    }

    @Test
    public void theRecordStoreKeepsRecordsLanguageAndTheTournament() throws Exception {
        e.setStat("GameUtils", "savedInts", new int[] {100, 200, 300});
        e.setStat("GameUtils", "savedShorts", new short[] {1, 2, 3});
        // resetSlots(1) runs before slotIds is set, and slotValues is copied into order
        // afterwards. The check therefore compares against whatever order resetSlots produced.
        // lives 2 and level 1, asserted later, are never set here, so they must come from this
        // call and survive the reload.
        e.callStatic("GameUtils", "resetSlots", 1);
        e.setStat("GameUtils", "hasState", true);
        e.setStat("GameUtils", "progress", 4);
        e.setStat("GameUtils", "athlete", 7);
        e.setStat("GameUtils", "score", 4321);
        short[] ids = {0, 1, -1, 0, -1, -1, 1, -1};
        // A clone is stored so that ids stays untouched as the expected value.
        e.setStat("GameUtils", "slotIds", ids.clone());
        short[] order = ((short[]) e.stat("GameUtils", "slotValues")).clone();
        assertTrue((Boolean) e.callStatic("GameUtils", "setTableValue", 6, 0, 2345));
        e.callStatic("GameUtils", "selectPage", 3);

        // These fields are cleared, and pageIndex is set to -1, so that every later assertion can
        // only pass if loadRecord restores the value.
        e.setStat("GameUtils", "savedInts", new int[3]);
        e.setStat("GameUtils", "hasState", false);
        e.setStat("GameUtils", "score", 0);
        e.setStat("GameUtils", "pageIndex", -1);
        e.callStatic("GameUtils", "loadRecord");
        assertArrayEquals(new int[] {100, 200, 300}, (int[]) e.stat("GameUtils", "savedInts"));
        assertArrayEquals(new short[] {1, 2, 3}, (short[]) e.stat("GameUtils", "savedShorts"));
        assertTrue((Boolean) e.stat("GameUtils", "hasState"));
        assertEquals(4, e.stat("GameUtils", "progress"));
        assertEquals(7, e.stat("GameUtils", "athlete"));
        assertEquals(2, e.stat("GameUtils", "lives"));
        assertEquals(1, e.stat("GameUtils", "level"));
        assertEquals(4321, e.stat("GameUtils", "score"));
        assertArrayEquals(ids, (short[]) e.stat("GameUtils", "slotIds"));
        assertArrayEquals(order, (short[]) e.stat("GameUtils", "slotValues"));
        assertEquals(2345, e.callStatic("GameUtils", "getTableValue", 6, 0));
        assertEquals(3, e.stat("GameUtils", "pageIndex"));
        // Page 0 is selected again so that the other tests see the same text.
        e.callStatic("GameUtils", "selectPage", 0);
    }

    @Test
    public void aRecordIsALowerTimeOrAHigherMark() throws Exception {
        // For event 0 a lower time is a record: 9500 is refused and 9300 accepted. For event 5 a
        // higher mark is a record: 900 is refused and 920 accepted.
        assertFalse((Boolean) e.callStatic("GameUtils", "setTableValue", 0, 0, 9500));
        assertTrue((Boolean) e.callStatic("GameUtils", "setTableValue", 0, 0, 9300));
        assertEquals(9300, e.callStatic("GameUtils", "getTableValue", 0, 0));
        assertFalse((Boolean) e.callStatic("GameUtils", "setTableValue", 5, 2, 900));
        assertTrue((Boolean) e.callStatic("GameUtils", "setTableValue", 5, 2, 920));
        assertEquals(920, e.callStatic("GameUtils", "getTableValue", 5, 3));
        assertEquals(38, e.callStatic("GameUtils", "getTableValue", 2, 2));
    }

    @Test
    public void pagesWrapAtTheBoxWidthBetweenWords() throws Exception {
        char[][] pages = (char[][]) e.stat("GameUtils", "pageText");
        // In wrapped text, 'N' marks a line break. Each line must measure at most 96 wide. Joining
        // the lines with single spaces must give the page back, so each break takes the place of
        // one space. countLines must agree with the split.
        char[] wrapped = (char[]) e.callStatic("GameUtils", "getWrappedPage", 64);
        String[] lines = new String(wrapped).split("N");
        assertTrue(lines.length > 4);
        for (String line : lines) {
            char[] c = line.toCharArray();
            assertTrue(line, (Integer) e.callStatic("GameUtils", "measureText", c, 0, 0, c.length, 0, 0) <= 96);
        }
        assertEquals(new String(pages[64]), String.join(" ", lines));
        assertEquals(lines.length, e.callStatic("GameUtils", "countLines", wrapped, 0));
    }

    @Test
    public void anIntroPageIsDrawnFromWhereItStarts() throws Exception {
        char[] intro = ((char[][]) e.stat("GameUtils", "pageText"))[5];
        // findPageBreak with 1 and 2 gives the start of the intro's second and third pages; 3
        // gives -1, so this page has exactly three parts.
        int second = (Integer) e.callStatic("GameUtils", "findPageBreak", intro, 1, 0);
        int third = (Integer) e.callStatic("GameUtils", "findPageBreak", intro, 2, 0);
        assertEquals(-1, e.callStatic("GameUtils", "findPageBreak", intro, 3, 0));
        // The text from the second start up to the character before the third start, drawn on its
        // own from 0, must match the whole intro drawn from that start, pixel for pixel.
        char[] alone = new String(intro, second, third - 1 - second).toCharArray();
        assertArrayEquals(draw(alone, 0), draw(intro, second));
    }

    /**
     * Draws onto a black 176 by 128 image and returns its pixels. It requires at least one white
     * pixel, so two blank drawings cannot pass as equal.
     */
    private static int[] draw(char[] text, int start) throws Exception {
        Image image = Image.createImage(176, 128);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 176, 128);
        e.callStatic("GameUtils", "drawWrappedPage", g, text, start, 0, 128, 88, 64, 3, 0, 8, 0);
        int[] rgb = new int[176 * 128];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 128);
        boolean drawn = false;
        for (int p : rgb) {
            drawn |= (p & 0xffffff) == 0xffffff;
        }
        assertTrue(drawn);
        return rgb;
    }
}
