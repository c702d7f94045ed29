/*
 * Runs a first start from empty record stores. It waits for each start-up state in turn and ends
 * the splash early by setting gameStarted. It selects the preselected language and checks that
 * play halts at state 19, the licence refusal, after the licence client's first poll sets status
 * 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Start-up as the phone runs it: splash (skipped), loading bar, language menu, then the licence check's refusal. */
public class StartupTest {
    @Test
    public void firstStartAsksLanguageThenRefusesLicence() throws Exception {
        Emulator.clearRecordStores();
        Emulator.start("Pacman");
        Game.waitForState(2);
        Emulator.screenshot("startup-splash");
        Thread.sleep(1000); // the logo fades in for 800 ms, then holds for 1000
        long skipped = System.currentTimeMillis();
        // Setting gameStarted skips the splash; state 50 must follow within 800 ms.
        GameCanvas.gameStarted = true;
        Game.waitForState(50);
        assertTrue("skipped while it holds, the last logo ends the splash",
            System.currentTimeMillis() - skipped < 800);
        Emulator.screenshot("startup-loading");
        Game.waitForState(0);
        assertEquals(2, Menu.list[0].length);
        Emulator.screenshot("startup-language");
        assertEquals("the cursor starts on the second language", 1, Menu.cursor);
        // The cursor sits on index 1, so this select picks the second language, "fr".
        Emulator.hold(-5);
        Game.waitForState(19);
        assertEquals("fr", Localizer.getLanguage());
        assertEquals(Localizer.stringTable[64], Pacman.canvas.levelName);
        Emulator.screenshot("startup-refused");
        assertEquals(1, Game.record()[35]);
        // State 19 unchanged after 300 ms shows the refusal holds.
        Thread.sleep(300);
        assertEquals("the game goes no further", 19, GameCanvas.gameVars[3]);
        Emulator.destroyCurrent();
    }
}
