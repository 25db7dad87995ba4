/*
 * Plays the shot put in practice and compares distances read from menuX. put throws three times:
 * before each put it waits until tries equals the attempt number, the circle is in phase 1 and the
 * thrower is in state 1. It then taps 5 and optionally presses 6, and waits for phase 12. After
 * the third put it waits for state 2 before returning.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Event 6 (shot put): ShotPutScene. */
public class ShotPutTest {
    /**
     * Shared by the test's three events, each closed with endEvent before the next begins.
     */
    private static Emulator e;

    @BeforeClass
    public static void start() throws Exception {
        e = Emulator.toMenu();
    }

    /** Three puts: taps 5 taps times as the thrower glides, then 6 throws (or, with no 6, the thrower steps out). */
    private static Object put(int taps, boolean release) throws Exception {
        Object circle = e.practice(6, 0);
        Object thrower = Emulator.get(circle, "player");
        for (int attempt = 1; attempt <= 3; attempt++) {
            // The attempt number is copied into a final local so the wait lambda can read it.
            int a = attempt;
            Emulator.waitFor(() -> (Integer) Emulator.get(circle, "tries") == a && Emulator.phase(circle) == 1
                    && (Integer) Emulator.get(thrower, "state") == 1, 15000);
            for (int i = 0; i < taps; i++) {
                e.tap('5');
            }
            if (release) {
                e.press('6');
            }
            Emulator.waitFor(() -> Emulator.phase(circle) == 12, 15000);
        }
        Emulator.waitFor(() -> (Integer) Emulator.get(circle, "state") == 2, 10000);
        return circle;
    }

    @Test
    public void morePowerPutsFartherAndSteppingOutIsAFoul() throws Exception {
        Object strong = put(60, true);
        int far = (Integer) Emulator.get(strong, "menuX");
        assertTrue((Boolean) Emulator.get(strong, "playerWon"));
        e.endEvent(strong, 5000);
        Object weak = put(10, true);
        int near = (Integer) Emulator.get(weak, "menuX");
        assertFalse((Boolean) Emulator.get(weak, "playerWon"));
        e.endEvent(weak, 5000);
        // Sixty taps must win and put more than 500 farther than ten taps.
        assertTrue(far + " > " + near, far > near + 500);
        Object foul = put(0, false);
        // With no taps and no 6, the result must be 0.
        assertEquals(0, Emulator.get(foul, "menuX"));
        e.endEvent(foul, 5000);
    }
}
