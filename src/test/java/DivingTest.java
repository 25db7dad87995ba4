/*
 * Plays the diving event twice in practice at difficulty 0, once with straight entries and once
 * tucking, and checks the score and the win flag of each.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Event 1 (diving): DivingScene. */
public class DivingTest {
    private static Emulator e;

    @BeforeClass
    public static void start() throws Exception {
        e = Emulator.toMenu();
    }

    /** Four dives, each taken off (4) at the top of the bounce; tuck adds 6 (the tuck) in the air. */
    private static Object dive(boolean tuck) throws Exception {
        // Each round waits for phase 0 of that round with the diver in a state below 4 on frame 3
        // before pressing, and phase 3 marks the dive as done before the next round.
        Object dive = e.practice(1, 0);
        Object diver = Emulator.get(dive, "playerRunner");
        for (int round = 1; round <= 4; round++) {
            int r = round;
            Emulator.waitFor(() -> Emulator.phase(dive) == 0 && (Integer) Emulator.get(dive, "roundIndex") == r
                    && (Integer) Emulator.get(diver, "state") < 4 && (Integer) Emulator.get(diver, "frameIdx") == 3, 20000);
            e.press("LEFT");
            if (tuck) {
                e.press("RIGHT");
            }
            Emulator.waitFor(() -> Emulator.phase(dive) == 3, 10000);
        }
        Emulator.waitFor(() -> (Integer) Emulator.get(dive, "state") == 2, 10000);
        return dive;
    }

    @Test
    public void aStraightEntryScoresAndATuckedOneFails() throws Exception {
        Object straight = dive(false);
        // menuX holds the run's score and is read before endEvent leaves the results table.
        int good = (Integer) Emulator.get(straight, "menuX");
        assertTrue((Boolean) Emulator.get(straight, "playerWon"));
        e.endEvent(straight, 5000);
        Object tucked = dive(true);
        int poor = (Integer) Emulator.get(tucked, "menuX");
        assertFalse((Boolean) Emulator.get(tucked, "playerWon"));
        e.endEvent(tucked, 5000);
        assertTrue(good + " > " + poor, good > 600 && poor < 400);
    }
}
