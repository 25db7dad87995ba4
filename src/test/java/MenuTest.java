/*
 * Drives the main menu of one shared emulator entry by entry, by cursor index, and checks the game
 * state each entry changes. Each test starts with openMenu, which waits for the main screen and
 * opens its menu if it is closed. Most tests end with the right soft key so the menu is closed
 * again, and the exit test relaunches the game and answers the sound question to get back. Saved
 * data is written straight into GameUtils before the screen that shows it is built.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu's entries (GameScreen mode 0) and what each starts in MainCanvas. */
public class MenuTest {
    private static Emulator e;

    @BeforeClass
    public static void start() throws Exception {
        e = Emulator.toMenu();
    }

    @Test
    public void soundEntrySwitchesTheSoundAndShowsIt() throws Exception {
        e.openMenu();
        // Choosing entry 2 twice restores the sound setting the test found.
        boolean before = (Boolean) e.stat("GameUtils", "soundEnabled");
        e.choose(2);
        e.menu();
        assertEquals(!before, e.stat("GameUtils", "soundEnabled"));
        assertEquals(before ? "sound: off" : "sound: on", new String(((char[][]) Emulator.get(e.activeScreen(), "glyphs"))[0]));
        e.choose(2);
        e.menu();
        assertEquals(before, e.stat("GameUtils", "soundEnabled"));
    }

    @Test
    public void languageEntryCyclesTheSixLanguages() throws Exception {
        e.openMenu();
        // Entry 6 steps pageIndex on by one, wrapping after 5: the loop expects 1 to 5 and then 0,
        // so the game ends in its first language.
        for (int i = 1; i <= 6; i++) {
            int language = i % 6;
            e.choose(6);
            Emulator.waitFor(() -> (Integer) e.stat("GameUtils", "pageIndex") == language, 3000);
        }
        String[] names = {"english", "español", "français", "deutsch", "italiano", "português"};
        for (int language = 0; language < 6; language++) {
            char[][][] pages = (char[][][]) e.stat("GameUtils", "pageTexts");
            char[] menu = pages[language][18];
            // The language name is the segment that findPageBreak finds for index 6 on page 18,
            // read up to the next 'N'; & 255 keeps each char's low byte.
            int start = (Integer) e.callStatic("GameUtils", "findPageBreak", menu, 0, 6);
            StringBuilder name = new StringBuilder();
            for (int i = start; i < menu.length && menu[i] != 'N'; i++) {
                name.append((char) (menu[i] & 255));
            }
            assertEquals(names[language], name.toString());
        }
        e.press(Emulator.RIGHT_SOFT);
    }

    @Test
    public void recordsShowEachLevelsBestScoreAndStars() throws Exception {
        // These are set before entry 4 builds the records, and the wait holds until row 2 exists,
        // not just until mode 1.
        e.setStat("GameUtils", "savedInts", new int[] {12345, 0, 777});
        e.setStat("GameUtils", "savedShorts", new short[] {3, 0, 1});
        e.openMenu();
        e.choose(4);
        Emulator.waitFor(() -> (Integer) Emulator.get(e.activeScreen(), "mode") == 1
                && ((Object[]) Emulator.get(e.activeScreen(), "mbs"))[2] != null, 5000);
        Object records = e.activeScreen();
        Object[] rows = (Object[]) Emulator.get(records, "mbs");
        char[][] amateur = (char[][]) Emulator.get(rows[0], "lines");
        assertEquals("amateur", new String(amateur[0]));
        assertEquals("000", new String(amateur[1]));
        assertEquals("12345", new String(amateur[2]));
        assertEquals("777", new String(((char[][]) Emulator.get(rows[2], "lines"))[2]));
        Thread.sleep(300);
        e.press('5');
        e.menu();
        e.press(Emulator.RIGHT_SOFT);
    }

    @Test
    public void helpShowsTheTopicsPageAndComesBackToTheTopics() throws Exception {
        e.openMenu();
        e.choose(5);
        e.choose(3);
        // Help is ready once screen 11 has items; the title is read from textIndex for 13
        // characters.
        Emulator.waitFor(() -> e.screen() == 11 && Emulator.get(e.canvas, "items") != null, 5000);
        char[] title = (char[]) Emulator.get(e.canvas, "titleChars");
        int start = (Integer) Emulator.get(e.canvas, "textIndex");
        assertEquals("clay shooting", new String(title, start, 13));
        String page = new String((char[]) Emulator.get(e.canvas, "label"));
        assertTrue(page, page.startsWith("the clays fly in waves."));
        Object[] runners = (Object[]) Emulator.get(e.canvas, "items");
        int x = (Integer) Emulator.get(runners[0], "x");
        // The first item must move before 5 is pressed; back at the topics the cursor is still on
        // the same topic.
        Emulator.waitFor(() -> (Integer) Emulator.get(runners[0], "x") != x, 3000);
        Thread.sleep(500);
        e.press('5');
        assertEquals("clay shooting", e.menu());
        e.press(Emulator.RIGHT_SOFT);
        e.menu();
        e.press(Emulator.RIGHT_SOFT);
    }

    @Test
    public void creditsShowTheMidletVersion() throws Exception {
        e.openMenu();
        e.choose(7);
        Emulator.waitFor(() -> e.screen() == 11 && Emulator.get(e.canvas, "items") != null, 5000);
        String credits = new String((char[]) Emulator.get(e.canvas, "label"));
        // The version is the MIDlet-Version line Emulator writes into the JAD, followed by an 'N'
        // line break.
        assertTrue(credits, credits.contains("version 1.0.0N"));
        assertFalse(credits.contains("xxx"));
        Thread.sleep(500);
        e.press('5');
        e.menu();
        e.press(Emulator.RIGHT_SOFT);
    }

    @Test
    public void newTournamentAsksLevelAthleteAndEvent() throws Exception {
        e.openMenu();
        e.choose(0);
        e.choose(2);
        Object athletes = e.waitForScreen("LevelGridScreen", 5000);
        assertFalse((Boolean) Emulator.get(athletes, "useEffort"));
        Emulator.waitFor(() -> Emulator.phase(athletes) == 1, 5000);
        // DOWN, RIGHT and 5 pick an athlete on the grid; once chosen, the grid switches to
        // useEffort.
        e.press("DOWN");
        e.press("RIGHT");
        e.press('5');
        Emulator.waitFor(() -> (Boolean) Emulator.get(athletes, "useEffort") && Emulator.phase(athletes) == 1, 10000);
        assertEquals(5, e.stat("GameUtils", "athlete"));
        assertEquals(2, e.stat("GameUtils", "level"));
        assertEquals(2, e.stat("GameUtils", "lives"));
        char[] name = (char[]) Emulator.get(Emulator.get(athletes, "rightLabel"), "titleText");
        assertEquals('3', name[name.length - 1]);
        leaveToMenu();
    }

    @Test
    public void continueWithoutASavedTournamentStartsANewOne() throws Exception {
        // With hasState false, continue (entry 1) starts a new tournament, which begins with 3
        // lives.
        e.setStat("GameUtils", "hasState", false);
        e.openMenu();
        e.choose(1);
        e.choose(0);
        Object athletes = e.waitForScreen("LevelGridScreen", 5000);
        assertEquals(3, e.stat("GameUtils", "lives"));
        Emulator.waitFor(() -> Emulator.phase(athletes) == 1, 5000);
        leaveToMenu();
    }

    @Test
    public void exitAsksFirstThenLeavesTheGame() throws Exception {
        e.openMenu();
        // Entries 8 and 1 lead to a menu with its cursor on exit; 5 takes it, and entry 0 of the
        // next menu leaves the MIDlet.
        e.choose(8);
        e.choose(1);
        assertEquals("exit", e.menu());
        e.press('5');
        e.choose(0);
        Emulator.waitFor(e::left, 5000);
        // restart keeps the record store, and the sound question must be answered again to reach
        // the main menu.
        e.restart();
        e.answerSound(Emulator.RIGHT_SOFT);
    }

    /** Pause menu of a grid: main menu, yes. */
    private static void leaveToMenu() throws Exception {
        e.press(Emulator.LEFT_SOFT);
        e.choose(2);
        e.choose(0);
        e.openMenu();
        e.press(Emulator.RIGHT_SOFT);
    }
}
