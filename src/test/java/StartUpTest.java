import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void firstRunChoosesLanguageShowsIntroAsksSoundAndOpensMenu() throws Exception {
        Emulator e = new Emulator();
        Emulator.waitFor(() -> e.screen() == 16, 30000);
        Thread.sleep(500);
        e.press("DOWN");
        e.press('5');
        Emulator.waitFor(() -> e.screen() == 15, 5000);
        while (e.screen() == 15) {
            e.press('5');
        }
        Emulator.waitFor(() -> e.screen() == 14, 5000);
        Thread.sleep(500);
        e.press(Emulator.LEFT_SOFT);
        e.waitForScreen("GameScreen", 5000);
        assertEquals(1, e.stat("GameUtils", "pageIndex"));
        assertTrue((Boolean) e.stat("GameUtils", "soundEnabled"));
    }

    @Test
    public void theJadsLanguageSkipsTheChoiceAndNoLeavesTheSoundOff() throws Exception {
        Emulator e = new Emulator("default-lang: 4");
        Emulator.waitFor(() -> e.screen() == 15, 30000);
        assertEquals(4, e.stat("GameUtils", "pageIndex"));
        assertEquals("premi 5", new String(((char[][]) e.stat("GameUtils", "pageText"))[0]));
        while (e.screen() == 15) {
            e.press('5');
        }
        e.answerSound(Emulator.RIGHT_SOFT);
        assertFalse((Boolean) e.stat("GameUtils", "soundEnabled"));
    }
}
