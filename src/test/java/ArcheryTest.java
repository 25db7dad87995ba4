/*
 * Drives the archery practice event through the emulator in two full runs and checks that steering
 * the sight scores far better than never moving it. A single shared emulator is brought to the
 * menu once before the test, and each run starts from there, so every run must be closed with
 * endEvent before the next one begins. In each run, the helper reads the game's fields after each
 * arrow is ready, moves the sight with held arrow keys, and then shoots.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Event 7 (archery): ArcheryScene. */
public class ArcheryTest {
    private static Emulator e;

    @BeforeClass
    public static void start() throws Exception {
        e = Emulator.toMenu();
    }

    /** Three rounds of six arrows; aiming steers the sight with the arrows so the wind carries it to the centre. */
    private static Object shoot(boolean aim) throws Exception {
        Object range = e.practice(7, 0);
        Object window = Emulator.get(range, "player");
        Object sight = Emulator.get(range, "cursor3");
        for (int arrow = 0; arrow < 18; arrow++) {
            // Block until the range is in phase 2, its delay is over and the player window is
            // visible, for up to 20 seconds per arrow.
            Emulator.waitFor(() -> Emulator.phase(range) == 2 && (Boolean) Emulator.call(range, "isDelayOver")
                    && (Boolean) Emulator.get(window, "visible"), 20000);
            // The target is offset from (100, 80) against the drop, so that dropX 12 and dropY -5
            // give a target of (88, 75).
            int x = 100 - (Integer) Emulator.get(range, "dropX"), y = 80 + (Integer) Emulator.get(range, "dropY");
            String held = null;
            // Polls every 5 ms for up to 4 seconds. Horizontal error is corrected before vertical
            // error, and a 1-pixel tolerance ends the loop.
            for (long end = System.currentTimeMillis() + 4000; aim && System.currentTimeMillis() < end; Thread.sleep(5)) {
                int dx = x - (Integer) Emulator.get(sight, "x"), dy = y - (Integer) Emulator.get(sight, "y");
                String key = Math.abs(dx) > 1 ? (dx > 0 ? "RIGHT" : "LEFT") : Math.abs(dy) > 1 ? (dy > 0 ? "DOWN" : "UP") : null;
                // Release the old key only when the needed direction changes, so one key stays
                // held across polls.
                if (held != null && !held.equals(key)) {
                    e.keyUp(held);
                }
                if (key == null) {
                    break;
                }
                if (!key.equals(held)) {
                    e.keyDown(key);
                }
                held = key;
            }
            if (held != null) {
                e.keyUp(held);
            }
            e.press('5');
        }
        // After all 18 arrows, wait up to 15 seconds for state 2 before the results are read.
        Emulator.waitFor(() -> (Integer) Emulator.get(range, "state") == 2, 15000);
        return range;
    }

    @Test
    public void aimingAgainstTheWindScoresAndShootingBlindDoesNot() throws Exception {
        Object aimed = shoot(true);
        int points = (Integer) Emulator.get(aimed, "menuX");
        assertTrue((Boolean) Emulator.get(aimed, "playerWon"));
        // The hint text, once trimmed, must show exactly the score held in menuX.
        assertEquals(String.valueOf(points), new String((char[]) Emulator.get(aimed, "hintText")).trim());
        e.endEvent(aimed, 5000);
        Object blind = shoot(false);
        int luck = (Integer) Emulator.get(blind, "menuX");
        assertFalse((Boolean) Emulator.get(blind, "playerWon"));
        e.endEvent(blind, 5000);
        // Aimed points must beat blind points by more than 40. For example, 90 against 49 passes,
        // but 90 against 50 fails.
        assertTrue(points + " > " + luck, points > luck + 40);
    }
}
