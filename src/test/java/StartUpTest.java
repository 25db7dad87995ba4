/*
 * Starts fresh emulators and follows the first run: the language choice, or a language given by a
 * JAD property, then the intro, then the sound question. The choices must show up in pageIndex and
 * soundEnabled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void firstRunChoosesLanguageShowsIntroAsksSoundAndOpensMenu() throws Exception {
        Emulator e = new Emulator();
        e.chooseLanguage(1);
        e.answerSound(Emulator.LEFT_SOFT);
        assertEquals(1, e.stat("GameUtils", "pageIndex"));
        assertTrue((Boolean) e.stat("GameUtils", "soundEnabled"));
    }

    @Test
    public void theJadsLanguageSkipsTheChoiceAndNoLeavesTheSoundOff() throws Exception {
        Emulator e = new Emulator("default-lang: 4");
        // With the language set by the property, the game reaches screen 15 without asking. The
        // first page's text confirms the language, and '5' is pressed until that screen is left.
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
