/*
 * Plays tournaments from the main menu and checks points, records, lives, saved state across a
 * restart, and the ending. begin opens a new tournament at a level and checks the top bar while
 * the background scrolls. It then writes the wanted event order into the live slotValues array and
 * waits for the grid to offer events. nextEvent waits for the grid that follows each event.
 * slotIds, indexed by event, reads -1 for events not yet played.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A tournament in MainCanvas: its events, records, lives, saved state and its end. */
public class TournamentTest {
    /** From the main menu: new tournament at a level, the first athlete; the events in the grid's order given. */
    private static Object begin(Emulator e, int level, short[] order) throws Exception {
        e.openMenu();
        e.choose(0);
        e.choose(level);
        Object athletes = e.waitForScreen("LevelGridScreen", 5000);
        Emulator.waitFor(() -> Emulator.phase(athletes) == 1, 5000);
        // the scrolling background stays below the top bar
        for (long end = System.currentTimeMillis() + 1400; System.currentTimeMillis() < end; Thread.sleep(50)) {
            int[] screen = e.screenPixels();
            for (int y = 0; y < 10; y++) {
                assertEquals(0x2050c0, screen[176 * y + 4] & 0xffffff);
            }
        }
        // The order is copied into the array in place, before '5' is pressed, so the grid plays
        // events in that order. For example, {0, 3, ...} puts event 3 second.
        System.arraycopy(order, 0, (short[]) e.stat("GameUtils", "slotValues"), 0, 8);
        e.press('5');
        Emulator.waitFor(() -> (Boolean) Emulator.get(athletes, "useEffort") && Emulator.phase(athletes) == 1, 10000);
        return athletes;
    }

    /** Waits for the event grid that follows an event. */
    private static void nextEvent(Emulator e) throws Exception {
        // The class name, useEffort and phase 1 must hold together, so the grid shown after an
        // event is recognised only once it is ready.
        Emulator.waitFor(() -> e.activeScreen().getClass().getName().equals("LevelGridScreen")
                && (Boolean) Emulator.get(e.activeScreen(), "useEffort") && Emulator.phase(e.activeScreen()) == 1, 10000);
    }

    @Test
    public void anEventCountsItsPointsARecordGivesAMedalAndALossCostsALife() throws Exception {
        Emulator e = Emulator.toMenu();
        begin(e, 0, new short[] {0, 3, 1, 2, 4, 5, 6, 7});
        // A tournament starts with 3 lives.
        assertEquals(3, e.stat("GameUtils", "lives"));
        e.press('5');
        Object race = e.startEvent();
        assertEquals("RaceScene", race.getClass().getName());
        RaceTest.run(e, race, 50, false);
        int time = (Integer) Emulator.get(race, "menuX");
        // A time under 9400 must set a new record, so the medal text begins with "new record!" and
        // the table holds the time.
        assertTrue(time < 9400);
        e.endEvent(race, 5000);
        Emulator.waitFor(() -> e.screen() == 17, 5000);
        String medal = new String((char[]) Emulator.get(e.canvas, "label"));
        assertTrue(medal, medal.startsWith("new record!N"));
        assertEquals(time, e.callStatic("GameUtils", "getTableValue", 0, 0));
        assertEquals(1, e.stat("GameUtils", "progress"));
        // After one event the score must be 1000 plus the race's getMenuX.
        assertEquals(1000 + (Integer) Emulator.call(race, "getMenuX"), e.stat("GameUtils", "score"));
        Thread.sleep(300);
        e.press('5');
        nextEvent(e);
        // The race leaves 0 at index 0 in slotIds, and hasState shows the tournament is saved.
        assertArrayEquals(new short[] {0, -1, -1, -1, -1, -1, -1, -1}, (short[]) e.stat("GameUtils", "slotIds"));
        assertTrue((Boolean) e.stat("GameUtils", "hasState"));

        e.press('5');
        Object bout = e.startEvent();
        assertEquals("DuelScreen", bout.getClass().getName());
        // Nothing is pressed during the bout, so it runs until it ends, within up to 60 seconds.
        // The loss costs a life, 3 down to 2, and puts 1 at index 3.
        e.endEvent(bout, 60000);
        nextEvent(e);
        assertEquals(2, e.stat("GameUtils", "lives"));
        assertArrayEquals(new short[] {0, -1, -1, 1, -1, -1, -1, -1}, (short[]) e.stat("GameUtils", "slotIds"));
    }

    @Test
    public void theLanguageTheRecordsAndTheTournamentSurviveARestart() throws Exception {
        Emulator e = new Emulator();
        e.chooseLanguage(2);
        // Language 2 is chosen, and the sound question is answered with the right soft key.
        e.answerSound(Emulator.RIGHT_SOFT);
        begin(e, 1, new short[] {0, 1, 2, 3, 4, 5, 6, 7});
        e.press('5');
        Object race = e.startEvent();
        RaceTest.run(e, race, 50, false);
        int time = (Integer) Emulator.get(race, "menuX");
        e.endEvent(race, 5000);
        Emulator.waitFor(() -> e.screen() == 17, 5000);
        Thread.sleep(300);
        e.press('5');
        nextEvent(e);
        int score = (Integer) e.stat("GameUtils", "score");
        e.press(Emulator.LEFT_SOFT);
        // Soft-key entries 3 and then 0 leave the game with the tournament in progress.
        e.choose(3);
        e.choose(0);
        Emulator.waitFor(e::left, 5000);

        // After the restart only the sound question is asked. The language, pageIndex 2, and the
        // race record must survive.
        e.restart();
        e.answerSound(Emulator.RIGHT_SOFT);
        assertEquals(2, e.stat("GameUtils", "pageIndex"));
        assertEquals(time, e.callStatic("GameUtils", "getTableValue", 0, 0));
        e.openMenu();
        // Menu entry 1 resumes the saved tournament with its score, level and slotIds.
        e.choose(1);
        Object resumed = e.waitForScreen("LevelGridScreen", 5000);
        assertTrue((Boolean) Emulator.get(resumed, "useEffort"));
        assertEquals(score, e.stat("GameUtils", "score"));
        assertEquals(1, e.stat("GameUtils", "level"));
        assertArrayEquals(new short[] {0, -1, -1, -1, -1, -1, -1, -1}, (short[]) e.stat("GameUtils", "slotIds"));
    }

    @Test
    public void theLastEventEndsTheTournamentWithTheEndingTheScoreAndTheRecords() throws Exception {
        Emulator e = Emulator.toMenu();
        // Fakes a tournament with one event left: only event 0 is unplayed in slotIds, and
        // slotValues puts it at index 4.
        e.setStat("GameUtils", "hasState", true);
        e.callStatic("GameUtils", "resetSlots", 0);
        e.setStat("GameUtils", "slotIds", new short[] {-1, 0, 0, 0, 0, 0, 0, 0});
        e.setStat("GameUtils", "slotValues", new short[] {1, 2, 3, 4, 0, 5, 6, 7});
        e.setStat("GameUtils", "score", 5000);
        e.openMenu();
        e.choose(1);
        Object grid = e.waitForScreen("LevelGridScreen", 5000);
        Emulator.waitFor(() -> Emulator.phase(grid) == 1, 5000);
        e.press('5');
        Object race = e.startEvent();
        RaceTest.run(e, race, 50, false);
        e.endEvent(race, 5000);
        Emulator.waitFor(() -> e.screen() == 17, 5000);
        Thread.sleep(300);
        e.press('5');

        Object ending = e.waitForScreen("GameScreen", 10000);
        // The ending must be mode 3, and its quote, with 'N' read as a space, must equal one of
        // pages 93 to 105.
        assertEquals(3, Emulator.get(ending, "mode"));
        char[][] pages = (char[][]) e.stat("GameUtils", "pageText");
        String closing = new String((char[]) Emulator.get(ending, "quotes"));
        boolean known = false;
        for (int page = 93; page <= 105; page++) {
            known |= closing.replace("N", " ").equals(new String(pages[page]));
        }
        assertTrue(closing, known);
        Thread.sleep(300);
        // '5' is pressed while screen 4 is shown.
        while (e.screen() == 4) {
            e.press('5');
        }
        Emulator.waitFor(() -> e.screen() == 11, 5000);
        // Screen 11 must show the version line.
        assertTrue(new String((char[]) Emulator.get(e.canvas, "label")).contains("version 1.0.0"));
        Thread.sleep(300);
        e.press('5');
        Emulator.waitFor(() -> e.screen() == 10, 5000);
        // Screen 10 must show the final score with newBest set, and hasState must be false once
        // the tournament is over.
        int score = (Integer) e.stat("GameUtils", "score");
        assertTrue((Boolean) Emulator.get(e.canvas, "newBest"));
        assertEquals("tournament overNyour score: " + score, new String((char[]) Emulator.get(e.canvas, "label")));
        assertFalse((Boolean) e.stat("GameUtils", "hasState"));
        Thread.sleep(300);
        e.press('5');
        e.openMenu();
        e.choose(4);
        Emulator.waitFor(() -> (Integer) Emulator.get(e.activeScreen(), "mode") == 1
                && ((Object[]) Emulator.get(e.activeScreen(), "mbs"))[0] != null, 5000);
        char[][] amateur = (char[][]) Emulator.get(((Object[]) Emulator.get(e.activeScreen(), "mbs"))[0], "lines");
        assertEquals(String.valueOf(score), new String(amateur[2]));
        assertEquals("0", new String(amateur[1]));
    }
}
