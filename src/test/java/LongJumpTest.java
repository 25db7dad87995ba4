/*
 * Runs three long-jump attempts per practice event by alternating keys 4 and 6 and then optionally
 * holding UP, and compares a fast run, a slow run and a run with no take-off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Event 5 (long jump): LongJumpScene. */
public class LongJumpTest {
    private static Emulator e;

    @BeforeClass
    public static void start() throws Exception {
        e = Emulator.toMenu();
    }

    /** Three attempts: taps every tapMillis until x, then holds 2 for holdMillis (0: never takes off). */
    private static Object jump(int tapMillis, int x, int holdMillis) throws Exception {
        Object pit = e.practice(5, 0);
        Object athlete = Emulator.get(pit, "athlete");
        for (int attempt = 1; attempt <= 3; attempt++) {
            int a = attempt;
            Emulator.waitFor(() -> Emulator.phase(pit) == 2 && (Integer) Emulator.get(pit, "attempts") == a, 15000);
            // Tapping goes on through phase 2 and through phase 3 until the athlete passes x;
            // tapMillis 50 gives 25 ms down and 25 ms up per key, 20 presses a second, while 300
            // gives about 3.
            for (int tap = 0; Emulator.phase(pit) == 2 || (Integer) Emulator.get(athlete, "x") < x && Emulator.phase(pit) == 3; tap++) {
                e.hold(tap % 2 == 0 ? '4' : '6', tapMillis / 2);
                Thread.sleep(tapMillis / 2);
            }
            if (holdMillis > 0) {
                e.hold("UP", holdMillis);
            }
            // Phase 20 or higher is taken as the end of the attempt.
            Emulator.waitFor(() -> Emulator.phase(pit) >= 20, 15000);
        }
        Emulator.waitFor(() -> (Integer) Emulator.get(pit, "state") == 2, 10000);
        return pit;
    }

    @Test
    public void aFastRunAndA45DegreeTakeOffJumpsFarAndAFoulScoresNothing() throws Exception {
        Object good = jump(50, 500, 450);
        int far = (Integer) Emulator.get(good, "menuX");
        assertTrue((Boolean) Emulator.get(good, "playerWon"));
        e.endEvent(good, 5000);
        Object slow = jump(300, 500, 450);
        int near = (Integer) Emulator.get(slow, "menuX");
        e.endEvent(slow, 5000);
        assertTrue(far + " > " + near, far > near + 200);
        // Without the UP hold the athlete runs past x 600 without taking off, and the event must
        // score 0 and count as lost.
        Object foul = jump(50, 600, 0);
        assertEquals(0, Emulator.get(foul, "menuX"));
        assertFalse((Boolean) Emulator.get(foul, "playerWon"));
        e.endEvent(foul, 5000);
    }
}
