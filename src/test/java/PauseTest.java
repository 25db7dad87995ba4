/*
 * Checks the three ways the game pauses: the soft-key menu on the level grid, the same menu inside
 * an event, and a suspend that calls pauseApp directly. Each test starts its own emulator at the
 * main menu and picks menu entries by index, so the assertions depend on the order in which the
 * game builds each menu. Game fields are read by name through the emulator helper. Each test that
 * leaves the game waits until e.left holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The pause menus (a soft key) in the grids and in an event, and suspending the MIDlet. */
public class PauseTest {
    @Test
    public void theGridsPauseMenuContinuesSwitchesSoundGoesToTheMenuAndLeaves() throws Exception {
        Emulator e = Emulator.toMenu();
        // The first entry is chosen twice from the main menu to reach the level grid, and the test
        // waits for phase 1 before using the soft key.
        e.openMenu();
        e.choose(0);
        e.choose(0);
        Object grid = e.waitForScreen("LevelGridScreen", 5000);
        Emulator.waitFor(() -> Emulator.phase(grid) == 1, 5000);
        e.press(Emulator.LEFT_SOFT);
        assertEquals("continue", e.menu());
        e.choose(0);
        // Choosing continue must bring the grid's pending count back to 0 before the soft key is
        // pressed a second time.
        Emulator.waitFor(() -> (Integer) Emulator.get(grid, "pending") == 0, 3000);
        e.press(Emulator.LEFT_SOFT);
        // On the grid, entry 1 is the sound switch, and soundEnabled must read true after it is
        // chosen.
        e.choose(1);
        assertTrue((Boolean) e.stat("GameUtils", "soundEnabled"));
        // Entries 3 and then 1 lead to a menu headed "leave the game"; the choices 2 and 0 after
        // it return to a point where openMenu reaches the grid again.
        e.choose(3);
        e.choose(1);
        assertEquals("leave the game", e.menu());
        e.choose(2);
        e.choose(0);
        e.openMenu();
        e.choose(0);
        e.choose(0);
        Object again = e.waitForScreen("LevelGridScreen", 5000);
        Emulator.waitFor(() -> Emulator.phase(again) == 1, 5000);
        e.press(Emulator.LEFT_SOFT);
        // On the second visit, entry 3 followed by 0 leaves the game.
        e.choose(3);
        e.choose(0);
        Emulator.waitFor(e::left, 5000);
    }

    @Test
    public void anEventsPauseMenuShowsTheInstructionsAndLeavesTheGame() throws Exception {
        Emulator e = Emulator.toMenu();
        Object race = e.practice(0, 0);
        // The event gets half a second to run before the soft key opens its menu.
        Thread.sleep(500);
        e.press(Emulator.LEFT_SOFT);
        assertEquals("continue", e.menu());
        // Inside an event, entry 1 shows the instructions: state drops to 0, and the centre
        // label's title must be page 65 of pageText.
        e.choose(1);
        Emulator.waitFor(() -> (Integer) Emulator.get(race, "state") == 0, 3000);
        Object instructions = Emulator.get(Emulator.get(race, "centerLabel"), "titleText");
        assertEquals(((char[][]) e.stat("GameUtils", "pageText"))[65], instructions);
        Thread.sleep(300);
        e.press('5');
        // After '5' leaves the instructions, the sound switch is entry 2, one place lower than on
        // the grid.
        e.choose(2);
        assertTrue((Boolean) e.stat("GameUtils", "soundEnabled"));
        e.choose(0);
        // Continuing must bring state back to 1 with nothing pending before the menu is opened
        // again.
        Emulator.waitFor(() -> (Integer) Emulator.get(race, "state") == 1 && (Integer) Emulator.get(race, "pending") == 0, 3000);
        e.press(Emulator.LEFT_SOFT);
        // Entry 4 followed by 0 leaves the game from inside an event.
        e.choose(4);
        e.choose(0);
        Emulator.waitFor(e::left, 5000);
    }

    @Test
    public void suspendingShowsThePauseTextAndFiveResumes() throws Exception {
        Emulator e = Emulator.toMenu();
        Object race = e.practice(0, 0);
        // Calls pauseApp on the current MIDlet, as the platform does on a suspend, and
        // GameCanvasBase.isPause must become true.
        Emulator.call(MIDletBridge.getCurrentMIDlet(), "pauseApp");
        assertTrue((Boolean) e.stat("GameCanvasBase", "isPause"));
        Thread.sleep(300);
        int[] screen = e.screenPixels();
        int lit = 0;
        // Every pixel of the 176 by 128 screen must be pure black or pure white. Every white pixel
        // must lie within five rows of row 64, so a pixel at y 70 fails. More than 20 must be
        // white, which leaves room for one centred line of text only.
        for (int y = 0; y < 128; y++) {
            for (int x = 0; x < 176; x++) {
                int rgb = screen[y * 176 + x] & 0xffffff;
                assertTrue(rgb == 0 || rgb == 0xffffff);
                lit += rgb == 0xffffff ? 1 : 0;
                if (rgb != 0) {
                    assertTrue(Math.abs(y - 64) <= 5);
                }
            }
        }
        assertTrue(lit > 20);
        // '5' must clear isPause and leave the pause menu open on continue.
        e.press('5');
        assertFalse((Boolean) e.stat("GameCanvasBase", "isPause"));
        assertEquals("continue", e.menu());
        e.choose(0);
        Emulator.waitFor(() -> (Integer) Emulator.get(race, "state") == 1 && (Integer) Emulator.get(race, "pending") == 0, 3000);
    }
}
