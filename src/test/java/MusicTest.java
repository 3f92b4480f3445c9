/*
 * Walks the game through the harness from the sound prompt to a fight stage, checking at each
 * screen which track is current, and then switches sound and volume in the options menu to see
 * music stop, start and change level. Each check polls a condition with a time limit, because the
 * game loop runs on its own thread.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MusicTest extends GameHarness {
    /**
     * A track counts as playing only if its number matches and a player object exists, so a stale
     * track number with no player does not pass.
     */
    private boolean playing(int track) {
        return game.playingMusic == track && game.musicPlayer != null;
    }

    @Test
    public void eachScreenPlaysItsTune() throws Exception {
        start();
        assertTrue(waitFor(5000, () -> game.gameState == 42));
        press(KEY_OK); // SOUND ON
        assertTrue(waitFor(10000, () -> game.gameState == 31 && playing(0))); // logo
        assertTrue(waitFor(30000, () -> game.gameState == 25 && playing(1))); // menus
        // pressUntil keeps pressing OK until the condition holds: first until state 26 is reached,
        // then until it is left.
        assertTrue(pressUntil(KEY_OK, 8000, () -> game.gameState == 26));
        assertTrue(pressUntil(KEY_OK, 8000, () -> game.gameState != 26));
        assertTrue(waitFor(15000, () -> game.gameState == 17 && playing(2))); // select
        assertTrue(pressUntil(KEY_OK, 8000, () -> game.gameState != 17));
        assertTrue(waitFor(15000, () -> game.gameState == 296));
        assertTrue(pressUntil(KEY_OK, 8000, () -> game.gameState != 296));
        assertTrue(waitFor(15000, () -> game.gameState == 4103 && playing(3))); // VS
        // The stage track is 5 plus the opponent index, so opponent 2 gives track 7.
        assertTrue(waitFor(30000, () -> game.gameState == 1153 && playing(5 + game.opponent.index))); // stage
        assertEquals(game.opponent.index, game.lastInput);
    }

    @Test
    public void soundAndVolumeOptionsRuleTheMusic() throws Exception {
        toMainMenu(); // SOUND OFF
        assertTrue(waitFor(5000, () -> game.screenMode == 1));
        // The wait lets any delayed start show up, so the null check proves music stays off rather
        // than not yet having started.
        Thread.sleep(300);
        assertNull(game.musicPlayer);
        assertEquals(17, game.playingMusic);
        press(KEY_DOWN);
        press(KEY_DOWN);
        assertTrue(pressUntil(KEY_OK, 5000, () -> game.currentMenu == 1)); // OPTIONS
        press(KEY_DOWN);
        press(KEY_DOWN);
        press(KEY_RIGHT); // SOUND ON
        // Turning sound on restarts the menu track at once.
        assertTrue(waitFor(10000, () -> playing(1) && game.volume == 60)); // VOLUME 3 -> 60
        press(KEY_DOWN);
        press(KEY_RIGHT);
        // One step to the right raises the volume by 20, from 60 to 80.
        assertTrue(waitFor(3000, () -> game.volume == 80));
        press(KEY_UP);
        press(KEY_RIGHT); // SOUND OFF
        assertTrue(waitFor(3000, () -> game.musicPlayer == null && game.playingMusic == 17));
        // The check is repeated after a delay to see that no player comes back later.
        Thread.sleep(300);
        assertNull(game.musicPlayer);
    }
}
