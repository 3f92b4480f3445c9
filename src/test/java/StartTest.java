/*
 * Chooses the second sound option, then skips the logo with OK to reach the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void soundPromptAndLogoLeadToTheMainMenu() throws Exception {
        start();
        assertTrue(waitFor(3000, () -> game.gameState == 42 && game.screenMode == 4));
        press(KEY_DOWN);
        press(KEY_OK);
        assertTrue(waitFor(3000, () -> game.gameState == 31));
        // OK skips the logo, so the menu appears within 3 s instead of after it has played out.
        press(KEY_OK);
        assertTrue(waitFor(3000, () -> game.gameState == 25 && game.screenMode == 1));
        assertEquals(1, game.screenMode);
    }
}
