/*
 * Walks the menu screens by key presses and checks cursor, menu and game-state fields after each
 * step. Options, exit and new or load game are also checked against record 1 of the store, read or
 * edited directly, and several tests restart the MIDlet on the same store to see what was kept.
 * Ways out of the game are checked through MIDletBridge: the current MIDlet must change and the
 * canvas loop must stop.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu jobs: start screens, main menu, options, help and about, ranking, exit, new/load game. */
public class MenuTest extends GameHarness {
    /** The screen of this code is loaded and running (loadAssets sets gameState before it loads). */
    private boolean shown(int code) {
        return game.gameState == code && game.currentState == 5;
    }

    private boolean onMainMenu() {
        return shown(25) && game.screenMode == 1;
    }

    private void pressTimes(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            press(key);
        }
    }

    /** Writes a score into the saved record, as a game in progress leaves it, and starts again. */
    private void restartWithSavedScore() throws Exception {
        // Byte 15 is the low byte of the score kept high byte first in 12 to 15; the tests expect
        // game.score to read 100 afterwards.
        byte[] data = savedRecord();
        data[15] = 100;
        saveRecord(data);
        restart();
        answerPrompts();
    }

    private void assertDestroyed() throws Exception {
        // The emulator replaces its current MIDlet once this one is gone; running false shows the
        // loop was told to stop.
        assertTrue(waitFor(3000, () -> MIDletBridge.getCurrentMIDlet() != midlet));
        assertFalse(game.running);
    }

    @Test
    public void soundPromptLogoAndMainMenuCursor() throws Exception {
        start();
        assertTrue(waitFor(3000, () -> game.gameState == 42 && game.screenMode == 4));
        press(KEY_DOWN);
        assertEquals(1, game.cursorIndex);
        press(KEY_OK);
        assertTrue(waitFor(3000, () -> shown(31)));
        // DOWN then OK answered OFF, which the SOUND option (items[2]) holds as 1.
        assertEquals(1, game.menus[1].items[2].selected);
        // no key: the logo leaves after its time
        assertTrue(waitFor(12000, this::onMainMenu));
        FightCanvas.MenuScreen main = game.menus[0];
        assertEquals(7, main.itemCount);
        // UP from item 0 wraps to 6, and the list scrolls so it shows: top = 7 - visible, or 0
        // when all seven fit.
        press(KEY_UP);
        assertEquals(6, main.cursor);
        assertEquals(Math.max(7 - main.visible, 0), main.top);
        press(KEY_DOWN);
        assertEquals(0, main.cursor);
        assertEquals(0, main.top);
        pressTimes(KEY_DOWN, 6);
        assertEquals(6, main.cursor);
        assertEquals(Math.max(7 - main.visible, 0), main.top);
    }

    @Test
    public void optionsCycleWithWrapAndAreKeptAfterARestart() throws Exception {
        toMainMenu();
        pressTimes(KEY_DOWN, 2);
        press(KEY_OK);
        assertEquals(1, game.currentMenu);
        FightCanvas.MenuItem[] items = game.menus[1].items;
        // selected is the value minus one: DIFFICULTY 3 is index 2, and five RIGHTs reach 7 and
        // wrap to 1, index 0.
        pressTimes(KEY_RIGHT, 5);               // DIFFICULTY 3 -> 7 -> 1
        assertEquals(0, items[0].selected);
        press(KEY_LEFT);                        // 1 -> 7
        assertEquals(6, items[0].selected);
        press(KEY_DOWN);
        press(KEY_OK);                          // TIME LIMIT ON -> OFF
        assertEquals(1, items[1].selected);
        press(KEY_DOWN);
        press(KEY_RIGHT);                       // SOUND OFF -> ON
        assertEquals(0, items[2].selected);
        press(KEY_DOWN);
        pressTimes(KEY_LEFT, 4);                // VOLUME 3 -> 0 -> 5
        assertEquals(5, items[3].selected);
        // BACK leaves the options and saves them: bytes 51 to 54 hold the four indexes in item
        // order.
        press(KEY_BACK);
        assertEquals(0, game.currentMenu);
        byte[] saved = savedRecord();
        assertArrayEquals(new byte[] {6, 1, 0, 5}, java.util.Arrays.copyOfRange(saved, 51, 55));
        restart();
        // Read at the sound prompt, before any key: the options come from the store at start.
        assertTrue(waitFor(3000, () -> game.gameState == 42));
        items = game.menus[1].items;
        assertEquals(6, items[0].selected);
        assertEquals(1, items[1].selected);
        assertEquals(0, items[2].selected);
        assertEquals(5, items[3].selected);
    }

    @Test
    public void helpPagesScrollWhileHeldAndAboutReturnsToTheMainMenu() throws Exception {
        toMainMenu();
        pressTimes(KEY_DOWN, 4);
        press(KEY_OK);
        assertEquals(2, game.currentMenu);
        FightCanvas.MenuScreen help = game.menus[2];
        // Help items 0 to 11 are pages, each opening menu 4 + page; even pages are left by OK and
        // odd ones by BACK, so both ways back are covered.
        for (int page = 0; page < 12; page++) {
            assertEquals(page, help.cursor);
            press(KEY_OK);
            assertEquals(4 + page, game.currentMenu);
            // Holding DOWN for 400 ms must scroll listOffsetY past 8, and one UP press must scroll
            // part of it back.
            if (page == 1) {
                display.keyPressed(KEY_DOWN);
                Thread.sleep(400);
                display.keyReleased(KEY_DOWN);
                Thread.sleep(120);
                int held = game.listOffsetY;
                assertTrue("scrolled " + held, held > 8);
                press(KEY_UP);
                assertTrue(game.listOffsetY < held);
            }
            press(page % 2 == 0 ? KEY_OK : KEY_BACK);
            assertEquals(2, game.currentMenu);
            press(KEY_DOWN);
        }
        // the 13-item list scrolls with the cursor and wraps
        assertEquals(12, help.cursor);
        // Item 12, the thirteenth, is BACK; the top keeps it in view.
        assertEquals(13 - help.visible, help.top);
        press(KEY_DOWN);
        assertEquals(0, help.cursor);
        assertEquals(0, help.top);
        press(KEY_UP);
        assertEquals(12, help.cursor);
        assertEquals(13 - help.visible, help.top);
        press(KEY_OK);                          // BACK
        assertEquals(0, game.currentMenu);
        press(KEY_DOWN);
        press(KEY_OK);                          // ABOUT
        assertEquals(3, game.currentMenu);
        press(KEY_OK);
        assertEquals(0, game.currentMenu);
        assertTrue(onMainMenu());
    }

    @Test
    public void rankingTableIsLeftByAKeyBackOrItsTime() throws Exception {
        toMainMenu();
        // 0 means no key: the table must then leave on its own within 15 s.
        int[] leave = {KEY_OK, KEY_BACK, 0};
        for (int key : leave) {
            pressTimes(KEY_DOWN, 3);
            press(KEY_OK);
            assertTrue(waitFor(5000, () -> shown(26658) && game.screenMode == 2));
            if (key != 0) {
                Thread.sleep(500);
                press(key);
            }
            assertTrue(waitFor(key == 0 ? 15000 : 5000, this::onMainMenu));
            // Returning keeps the main menu cursor on RANKING, and three UPs bring it back to NEW
            // GAME for the next pass.
            assertEquals(3, game.menus[0].cursor);
            pressTimes(KEY_UP, 3);
        }
    }

    @Test
    public void exitAsksAndYesEndsTheMidletAfterSaving() throws Exception {
        toMainMenu();
        // UP from NEW GAME wraps to EXIT, item 6.
        press(KEY_UP);
        press(KEY_OK);                          // EXIT
        assertEquals(43, game.gameState);
        // The dialog opens at cursor 0, YES; DOWN then OK picks NO.
        assertEquals(0, game.cursorIndex);
        press(KEY_DOWN);
        press(KEY_OK);                          // NO
        assertEquals(25, game.gameState);
        assertEquals(6, game.menus[0].cursor);
        // OK on EXIT opens the dialog again, and a RIGHT press must leave it open.
        press(KEY_OK);
        press(KEY_RIGHT);                       // a key the dialog does not use
        assertEquals(43, game.gameState);
        press(KEY_OK);                          // YES
        assertDestroyed();
        assertEquals(1, savedRecord()[53]);     // SOUND OFF as answered at the prompt
    }

    @Test
    public void backExitsFromTheSoundPromptTheLogoAndTheExitDialog() throws Exception {
        start();
        assertTrue(waitFor(3000, () -> game.gameState == 42));
        // BACK on the sound prompt, then on the logo, must each end the MIDlet.
        press(KEY_BACK);
        assertDestroyed();
        start();
        assertTrue(waitFor(3000, () -> game.gameState == 42));
        press(KEY_OK);
        assertTrue(waitFor(3000, () -> shown(31)));
        press(KEY_BACK);
        assertDestroyed();
        toMainMenu();
        press(KEY_BACK);                        // back on the main menu opens the dialog
        assertEquals(43, game.gameState);
        press(KEY_BACK);
        assertDestroyed();
    }

    @Test
    public void newAndLoadGameWithoutASavedGame() throws Exception {
        // A fresh store has no saved game, so NEW GAME goes straight to the notice (26) and LOAD
        // GAME shows 37, which OK dismisses.
        toMainMenu();
        press(KEY_OK);                          // NEW GAME
        assertTrue(waitFor(3000, () -> game.gameState == 26));
        press(KEY_BACK);
        assertEquals(25, game.gameState);
        press(KEY_DOWN);
        press(KEY_OK);                          // LOAD GAME
        assertTrue(waitFor(3000, () -> game.gameState == 37));
        press(KEY_OK);
        assertEquals(25, game.gameState);
        press(KEY_UP);
        press(KEY_OK);
        assertTrue(waitFor(3000, () -> game.gameState == 26));
        press(KEY_OK);                          // the auto-save notice leads to the fighter select
        assertTrue(waitFor(5000, () -> shown(277) && game.screenMode == 3));
    }

    @Test
    public void newGameWarnsAndLoadGameContinuesWithASavedGame() throws Exception {
        toMainMenu();
        // toMainMenu runs first so the store holds record 1 to edit.
        restartWithSavedScore();
        press(KEY_OK);                          // NEW GAME
        // With a saved score NEW GAME asks first (36) instead of showing the notice.
        assertTrue(waitFor(3000, () -> game.gameState == 36));
        press(KEY_DOWN);
        press(KEY_OK);                          // CANCEL
        assertEquals(25, game.gameState);
        press(KEY_DOWN);
        press(KEY_OK);                          // LOAD GAME
        // LOAD GAME skips the notice and reaches the fighter select with the saved score.
        assertTrue(waitFor(5000, () -> shown(277) && game.screenMode == 3));
        assertEquals(100, game.score);
        restartWithSavedScore();
        press(KEY_OK);
        assertTrue(waitFor(3000, () -> game.gameState == 36));
        press(KEY_OK);                          // OK overwrites the saved game
        assertTrue(waitFor(5000, () -> shown(277) && game.screenMode == 3));
        // OK on the warning clears the saved score's low byte.
        assertEquals(0, savedRecord()[15]);
    }
}
