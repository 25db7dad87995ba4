/*
 * Plays the clay shooting practice event twice through the emulator and checks the results. One
 * run fires at every flying clay, and the other never fires. Both runs share an emulator that is
 * set up once at the menu, and each run is closed with endEvent. While the event is in state 1,
 * the helper scans the clays, maps any live one onto a 3×3 grid using the range's column and row
 * bounds, and taps that cell's number key. If no clay can be hit, it sleeps 10 ms.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Event 2 (clay shooting): ClayShootingScene. */
public class ClayShootingTest {
    private static Emulator e;

    @BeforeClass
    public static void start() throws Exception {
        e = Emulator.toMenu();
    }

    /** Plays the event; aiming presses the key (1-9) of the board cell that a flying clay is in. */
    private static Object shoot(boolean aim) throws Exception {
        Object range = e.practice(2, 0);
        Object[] clays = (Object[]) Emulator.get(range, "sprites");
        Object layer = Emulator.get(range, "layer");
        int[] columns = (int[]) Emulator.get(range, "xBounds");
        int[] rows = (int[]) Emulator.get(range, "yBounds");
        while ((Integer) Emulator.get(range, "state") == 1) {
            Object key = null;
            for (Object clay : clays) {
                // Fire only in phase 2 while bonusCount is positive, and only at a clay whose
                // state is 0 and which is enabled.
                if (aim && Emulator.phase(range) == 2 && (Integer) Emulator.get(range, "bonusCount") > 0
                        && (Integer) Emulator.get(clay, "state") == 0 && (Boolean) Emulator.get(clay, "enabled")) {
                    // Subtracting the layer's tile offset puts the clay in the same frame as
                    // xBounds and yBounds.
                    int x = (Integer) Emulator.get(clay, "x") - (Integer) Emulator.get(layer, "tileX");
                    int y = (Integer) Emulator.get(clay, "y") - (Integer) Emulator.get(layer, "tileY");
                    for (int cell = 0; cell < 9; cell++) {
                        int c = cell % 3, r = cell / 3;
                        // A 4-pixel inner margin skips clays near a cell edge. If several clays
                        // qualify, the last one scanned decides the key.
                        if (x >= columns[c] + 4 && x <= columns[c + 1] - 4 && y >= rows[r] + 4 && y <= rows[r + 1] - 4) {
                            // Cells count left to right, then top to bottom. Cell 4 has c = 1 and
                            // r = 1, which gives key '5'.
                            key = (char) ('1' + cell);
                        }
                    }
                }
            }
            if (key != null) {
                e.tap(key);
            } else {
                Thread.sleep(10);
            }
        }
        return range;
    }

    @Test
    public void shootingTheClaysCellBreaksThemAndNoShotBreaksNone() throws Exception {
        Object aimed = shoot(true);
        int total = (Integer) Emulator.get(aimed, "totalTargets");
        assertEquals(27, total);
        // With 27 targets, at least 25 must be recorded in menuX.
        assertTrue((Integer) Emulator.get(aimed, "menuX") >= total - 2);
        assertTrue((Boolean) Emulator.get(aimed, "playerWon"));
        // The first five hint characters show the cleared count as two digits, for example
        // "25-27".
        assertEquals(String.format("%02d-27", (Integer) Emulator.get(aimed, "clearedTargets")),
                new String((char[]) Emulator.get(aimed, "hintText"), 0, 5));
        e.endEvent(aimed, 5000);
        Object idle = shoot(false);
        // With no shots fired, the score must be exactly zero and the run must be lost.
        assertEquals(0, Emulator.get(idle, "menuX"));
        assertFalse((Boolean) Emulator.get(idle, "playerWon"));
        e.endEvent(idle, 5000);
    }
}
