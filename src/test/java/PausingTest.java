/*
 * Checks pausing in three ways: the in-fight pause menu, the host's pauseApp and startApp calls
 * through the emulator bridge, and the display switching to another screen. The tests check the
 * loop's frozen and restored timing, music that stops and later fades back in, and the cursor and
 * option values the menu keeps. They also check where the menu opens by itself.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PausingTest extends GameHarness {
    private boolean at(int state, int mode) {
        return game.gameState == state && game.screenMode == mode;
    }

    /**
     * Gives access to the lifecycle calls the emulator host would make, so pauseApp and startApp
     * can be sent to the running MIDlet directly.
     */
    private MIDletAccess host() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    @Test
    public void pauseMenuChangesOptionsResumesWithShiftedTimersAndQuits() throws Exception {
        toMainMenu();
        toFight(0);
        press(KEY_BACK);
        assertTrue(waitFor(2000, () -> game.pauseMenuOpen));
        // The wall time and both timers are saved so the shift applied on resume can be compared
        // with how long the pause actually lasted.
        long pausedAt = System.currentTimeMillis();
        long clock = game.roundTimer, timer = game.player.actionTimer;
        assertFalse(game.fightActive);
        assertEquals(0, game.cursorIndex);
        press(KEY_OK); // before the 500 ms delay: nothing happens
        assertTrue(game.pauseMenuOpen);
        press(KEY_DOWN);
        assertEquals(1, game.cursorIndex);
        press(KEY_RIGHT);
        assertEquals(0, game.menus[1].items[2].selected); // SOUND OFF -> ON
        press(KEY_LEFT);
        assertEquals(1, game.menus[1].items[2].selected);
        press(KEY_DOWN);
        press(KEY_RIGHT);
        assertEquals(4, game.menus[1].items[3].selected); // VOLUME 3 -> 4
        press(KEY_UP);
        press(KEY_UP);
        press(KEY_UP);
        // The cursor went 0, 1 and 2 on the way down, so three UPs go 2, 1, 0 and then wrap to the
        // last item, 3.
        assertEquals(3, game.cursorIndex); // wraps from RESUME to QUIT
        press(KEY_DOWN);
        assertEquals(0, game.cursorIndex);
        assertEquals(clock, game.roundTimer); // the round clock stands still
        press(KEY_OK);
        assertTrue(waitFor(2000, () -> !game.pauseMenuOpen));
        long paused = System.currentTimeMillis() - pausedAt;
        assertTrue(game.fightActive);
        // The action timer must be pushed forward by about the paused time, with 300 ms of slack,
        // so the player's timed action does not run out during the pause.
        assertTrue(game.player.actionTimer - timer >= paused - 300);
        // Once the fight is live again, the round clock counts down below its paused value.
        assertTrue(waitFor(3000, () -> game.roundTimer < clock));

        // The left soft key opens the same menu as BACK.
        press(KEY_LEFT_SOFT);
        assertTrue(waitFor(2000, () -> game.pauseMenuOpen));
        press(KEY_BACK); // back resumes
        assertTrue(waitFor(2000, () -> !game.pauseMenuOpen && game.fightActive));

        press(KEY_BACK);
        assertTrue(waitFor(2000, () -> game.pauseMenuOpen));
        press(KEY_UP);
        // The wait gets past the 500 ms guard that makes an early OK do nothing.
        Thread.sleep(500);
        press(KEY_OK); // QUIT
        // QUIT leaves the fight for the main menu state.
        assertTrue(waitFor(8000, () -> at(25, 1)));
        assertFalse(game.pauseMenuOpen);
    }

    @Test
    public void hostPauseIdlesTheLoopAndStopsMusicAndResumeBringsItBackFadingIn() throws Exception {
        start();
        assertTrue(game.running);
        assertTrue(midlet.started); // the first startApp started the game
        assertTrue(waitFor(5000, () -> game.gameState == 42));
        press(KEY_OK); // SOUND ON
        assertTrue(waitFor(30000, () -> at(25, 1) && game.playingMusic == 1));
        assertTrue(waitFor(5000, () -> game.volume == 60));
        long since = game.stateStartTime;

        // pauseApp hides the game, stores the current track in resumeMusic and drops the player,
        // leaving 17 as the current track.
        host().pauseApp();
        assertTrue(game.hidden);
        assertEquals(1, game.resumeMusic);
        assertEquals(17, game.playingMusic);
        assertNull(game.musicPlayer);
        long frame = game.nowMillis;
        // While hidden, the frame time does not advance and key presses are not handled, so the
        // cursor stays at 0.
        press(KEY_DOWN);
        Thread.sleep(300);
        assertEquals(frame, game.nowMillis); // the loop idles
        assertEquals(0, game.cursorIndex);

        Thread gameThread = game.gameThread;
        host().startApp(); // a later startApp resumes the game, it does not start it again
        assertSame(gameThread, game.gameThread);
        // The state start time is moved forward by at least 500 ms over its value before the
        // pause.
        assertTrue(game.stateStartTime - since >= 500);
        assertTrue(waitFor(3000, () -> game.nowMillis > frame)); // the loop runs again
        Thread.sleep(300);
        assertFalse(game.hidden); // the hide that the host sends on setCurrent was absorbed
        assertTrue(waitFor(10000, () -> game.playingMusic == 1 && game.volume < 60)); // fades in from 0
        assertTrue(waitFor(5000, () -> game.volume == 60));

        // Hiding through the display stores the track the same way pauseApp does.
        display.setCurrent(new Form("other")); // hideNotify, then showNotify
        assertTrue(waitFor(3000, () -> game.hidden && game.resumeMusic == 1 && game.musicPlayer == null));
        display.setCurrent(game);
        assertTrue(waitFor(10000, () -> game.playingMusic == 1 && game.volume < 60)); // fades in from 0
        // Once the stored track is replayed, resumeMusic goes back to 17.
        assertEquals(17, game.resumeMusic);
        assertTrue(waitFor(5000, () -> game.volume == 60));
    }

    @Test
    public void pauseMenuOpensOnHostPauseInAFightButNotWhereBit4000IsSet() throws Exception {
        toMainMenu();
        press(KEY_DOWN);
        press(KEY_DOWN);
        press(KEY_DOWN);
        assertTrue(pressUntil(KEY_OK, 8000, () -> game.screenMode == 2)); // RANKING
        assertTrue(waitFor(8000, () -> at(26658, 2)));
        // On the ranking screen, a host pause hides the game but does not open the pause menu.
        host().pauseApp();
        assertTrue(game.hidden);
        assertFalse(game.pauseMenuOpen);
        display.setCurrent(new Form("other"));
        Thread.sleep(300);
        display.setCurrent(game);
        assertTrue(waitFor(3000, () -> !game.hidden));
        press(KEY_BACK);
        assertTrue(waitFor(8000, () -> at(25, 1)));
        press(KEY_UP);
        press(KEY_UP);
        press(KEY_UP);

        toFight(0);
        // In a fight, hiding the display opens the pause menu and stops the fight.
        display.setCurrent(new Form("other"));
        assertTrue(waitFor(3000, () -> game.hidden));
        assertTrue(game.pauseMenuOpen);
        assertFalse(game.fightActive);
        display.setCurrent(game);
        assertTrue(waitFor(3000, () -> !game.hidden));
        Thread.sleep(300);
        assertTrue(game.pauseMenuOpen); // the pause menu stays open after resume
        press(KEY_BACK);
        assertTrue(waitFor(2000, () -> !game.pauseMenuOpen && game.fightActive));
    }
}
