/*
 * Plays the 100 metres and the hurdles in practice on one shared emulator and compares finishing
 * times read from menuX. The run helper, which TournamentTest also uses, waits for phase 6,
 * presses UP to leave the blocks, and then alternates holds of 4 and 6 while state stays 1. It can
 * also press UP again to clear the hurdles in the player's lane.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Events 0 (100 metres) and 4 (hurdles): RaceScene. */
public class RaceTest {
    private static Emulator e;

    @BeforeClass
    public static void start() throws Exception {
        e = Emulator.toMenu();
    }

    /** Runs a race from practice: 2 leaves the blocks after the go, then 4 and 6 alternate every tapMillis. */
    private static Object race(int event, int tapMillis, boolean jump) throws Exception {
        Object race = e.practice(event, 0);
        run(e, race, tapMillis, jump);
        return race;
    }

    /** Runs a race that has started; jump presses 2 before each of the player's hurdles. */
    static void run(Emulator e, Object race, int tapMillis, boolean jump) throws Exception {
        // Only the player's lane is tracked. With jump false, hurdle stays null and is never read,
        // because the && test stops at jump.
        int lane = (Integer) Emulator.get(race, "playerLane");
        Object runner = ((Object[]) Emulator.get(race, "frontRunners"))[lane];
        Object hurdle = jump ? ((Object[]) Emulator.get(race, "markers"))[lane] : null;
        // Up to 15 seconds are allowed for the countdown to reach phase 6.
        Emulator.waitFor(() -> Emulator.phase(race) == 6, 15000);
        e.press("UP");
        for (int tap = 0; (Integer) Emulator.get(race, "state") == 1; tap++) {
            // Each tap holds the key for half the period and then waits out the other half. With
            // tapMillis 50 that is 25 ms down and 25 ms up, about 20 taps a second.
            e.hold(tap % 2 == 0 ? '4' : '6', tapMillis / 2);
            Thread.sleep(tapMillis / 2);
            // A jump is pressed only while the runner is enabled, the hurdle is still in state 0,
            // and the hurdle lies 21 to 39 units of x ahead. For example, hurdle x 130 and runner
            // x 100 give a gap of 30 and a jump.
            if (jump && (Boolean) Emulator.get(runner, "enabled") && (Integer) Emulator.get(hurdle, "state") == 0) {
                int gap = (Integer) Emulator.get(hurdle, "x") - (Integer) Emulator.get(runner, "x");
                if (gap > 20 && gap < 40) {
                    e.press("UP");
                }
            }
        }
    }

    @Test
    public void fasterTappingRunsAFasterSprintAndTheTableRanksTheSix() throws Exception {
        Object fast = e.practice(0, 0);
        Emulator.waitFor(() -> Emulator.phase(fast) == 6, 15000);
        // "go!" stands whole on the screen, centred where the race placed its box
        Object go = Emulator.get(fast, "textBox");
        assertEquals("go!", new String((char[]) Emulator.get(go, "titleText")));
        int width = (Integer) e.stat("GameUtils", "screenWidth");
        int left = (Integer) Emulator.get(go, "drawX");
        int boxWidth = (Integer) Emulator.get(go, "x");
        assertEquals(width / 2, left + boxWidth / 2);
        assertEquals((int) (Integer) e.stat("GameUtils", "halfHeight"), (Integer) Emulator.get(go, "drawY") + 15);
        assertTrue(left >= 0 && left + boxWidth <= width);
        run(e, fast, 50, false);
        // After the race, menuX holds the player's time, and the 50 ms tapping must win.
        int fastTime = (Integer) Emulator.get(fast, "menuX");
        assertTrue((Boolean) Emulator.get(fast, "playerWon"));
        // the results table: six rows 13 pixels apart inside the centre box, with the player's time
        Object box = Emulator.get(fast, "centerLabel");
        // Row i must sit 13 below the box top, so row 5 is at top + 65. Its first line must begin
        // with rank i + 1 followed by "@". Row 5 plus 16 must fit inside the box height held in y,
        // so y must be at least 81.
        Object[] rows = (Object[]) e.stat("GameUtils", "actors");
        int top = (Integer) Emulator.get(box, "drawY");
        for (int i = 0; i < 6; i++) {
            int y = (Integer) Emulator.get(rows[i], "drawY");
            assertEquals(top + 13 * i, y);
            assertEquals(String.valueOf(i + 1) + "@", new String(((char[][]) Emulator.get(rows[i], "lines"))[0]));
        }
        assertTrue(top + 13 * 5 + 16 <= top + (Integer) Emulator.get(box, "y"));
        // the speed meter sits in the HUD bar, between its dividers
        Object meter = Emulator.get(fast, "overlay");
        // The meter's drawY must be at least 114, which is 128 minus 14, and its drawX must lie
        // beyond 41.
        assertTrue((Integer) Emulator.get(meter, "drawY") >= 128 - 14);
        assertTrue((Integer) Emulator.get(meter, "drawX") > 41);
        e.endEvent(fast, 5000);

        Object slow = race(0, 250, false);
        int slowTime = (Integer) Emulator.get(slow, "menuX");
        assertFalse((Boolean) Emulator.get(slow, "playerWon"));
        // Taps every 250 ms must lose and take more than 3000 longer than the 50 ms run; the
        // message shows both times.
        assertTrue(fastTime + " < " + slowTime, fastTime + 3000 < slowTime);
        e.endEvent(slow, 5000);
    }

    @Test
    public void jumpingTheHurdlesBeatsRunningIntoThem() throws Exception {
        Object jumped = race(4, 50, true);
        int clean = (Integer) Emulator.get(jumped, "menuX");
        e.endEvent(jumped, 5000);
        Object hit = race(4, 50, false);
        int knocked = (Integer) Emulator.get(hit, "menuX");
        e.endEvent(hit, 5000);
        // With the same 50 ms tapping, clearing the hurdles must beat running into them by more
        // than 2000.
        assertTrue(clean + " < " + knocked, clean + 2000 < knocked);
    }
}
