/*
 * Plays two fencing bouts in practice at difficulty 0, one steered by a loop that reads both
 * fencers' positions and the rival's frame and one with no input, and checks who reaches 7 wins
 * and the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Event 3 (fencing): DuelScreen. */
public class FencingTest {
    private static Emulator e;

    @BeforeClass
    public static void start() throws Exception {
        e = Emulator.toMenu();
    }

    @Test
    public void guardingAndLungingWinsTheBoutAndStandingStillLosesIt() throws Exception {
        Object bout = e.practice(3, 0);
        Object me = Emulator.get(bout, "playerSprite"), rival = Emulator.get(bout, "enemySprite");
        short[] kinds = (short[]) Emulator.get(bout, "enemyHits");
        // The loop polls while the bout runs (state 1) and acts only while the player is idle in
        // state 0: it guards when enemyHits marks the rival's frame 2, lunges from 80 or closer,
        // steps in beyond 84 and waits from 81 to 84.
        while ((Integer) Emulator.get(bout, "state") == 1) {
            int distance = (Integer) Emulator.get(rival, "x") - (Integer) Emulator.get(me, "x");
            boolean ready = (Integer) Emulator.get(me, "state") == 0;
            if (ready && kinds[(Integer) Emulator.get(rival, "frame")] == 2) {
                e.tap("UP");
            } else if (ready && distance <= 80) {
                e.tap('5');
            } else if (ready && distance > 84) {
                e.tap("RIGHT");
            } else {
                Thread.sleep(10);
            }
        }
        assertEquals(7, Emulator.get(bout, "leftWins"));
        assertTrue((Boolean) Emulator.get(bout, "playerWon"));
        assertTrue((Integer) Emulator.call(bout, "getMenuX") >= 800);
        e.endEvent(bout, 5000);

        // With no input the bout runs until the rival has 7 wins, hence the longer 60-second wait.
        Object still = e.practice(3, 0);
        e.endEvent(still, 60000);
        assertEquals(7, Emulator.get(still, "rightWins"));
        assertFalse((Boolean) Emulator.get(still, "playerWon"));
        assertEquals(0, Emulator.call(still, "getMenuX"));
    }
}
