/*
 * Drives the game to the end of its ladder from an edited save and checks what follows the last
 * win. loadLastMatch rewrites record 1 of the store so only the last opponent is left, with a
 * chosen difficulty byte and high-score table, then restarts and picks a fighter. winLastMatch
 * then forces both rounds and keeps the score the game holds in state 6154 in finalScore. The
 * tests compare that score with the table in memory and in the store, so each one calls
 * loadLastMatch before winLastMatch.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The end of the ladder: ranking the score, the ending screens, name entry and the saved table. */
public class EndingTest extends GameHarness {
    /**
     * Set by winLastMatch while the game is in state 6154; each test compares the table and the
     * saved record against it.
     */
    private int finalScore;

    @Test
    public void beatingTheLastOpponentRanksTheScoreAndTakesTheEnding() throws Exception {
        // The final score is at least the saved 1000000, above 50000, so it takes rank 0 and the
        // old first score moves down to row 1.
        loadLastMatch(2, 50000, 40000, 30000, 20000, 10000);
        winLastMatch();
        assertTrue(waitFor(10000, () -> game.gameState == 34716));
        assertEquals(0, game.resultIndex);
        assertEquals(finalScore, game.highScores[0]);
        assertEquals(50000, game.highScores[1]);
        // After this ending the opponent slot holds the player's own fighter index.
        assertEquals(game.player.index, game.opponent.index);
    }

    @Test
    public void nameEntryIsSavedAtItsRankAndRankingShowsIt() throws Exception {
        // The score of about 1000000 falls between 4000000 and 900000, so its rank is index 2.
        loadLastMatch(1, 5000000, 4000000, 900000, 800000, 700000);
        winLastMatch();
        assertEquals(4, game.screenMode);
        assertEquals(2, game.resultIndex);
        // These keys must leave the letters BZC in row 2 and the name cursor at index 3.
        int[] keys = {KEY_UP, KEY_DOWN, KEY_DOWN, KEY_RIGHT, KEY_OK, KEY_BACK, KEY_UP, KEY_OK, KEY_DOWN, KEY_DOWN,
                KEY_OK, KEY_LEFT, KEY_RIGHT};
        for (int key : keys) {
            press(key);
        }
        assertEquals(3, game.cursorIndex);
        assertEquals("BZC", new String(game.highScoreNames[2], 0, 3));
        press(KEY_OK);
        assertTrue(waitFor(5000, () -> game.gameState == 25));

        // The restart reads the table back from the store, so the checks below show the entry was
        // saved and not only held in memory.
        restart();
        answerPrompts();
        // The new score sits at index 2 and the old rows 2 and 3 move down a row; the old last
        // row, 700000, drops out.
        int[] scores = {5000000, 4000000, finalScore, 900000, 800000};
        String[] names = {"CAP", "COM", "BZC", "ZOG", "JSA"};
        for (int i = 0; i < 5; i++) {
            assertEquals(scores[i], game.highScores[i]);
            assertEquals(names[i], new String(game.highScoreNames[i], 0, 3));
        }
        // The ladder is cleared: the score is zero and slot 10, set beaten by loadLastMatch, is no
        // longer beaten.
        assertEquals(0, game.score);
        assertFalse(game.defeated[10]);
        for (int i = 0; i < 3; i++) {
            press(KEY_DOWN);
        }
        press(KEY_OK);
        assertTrue(waitFor(10000, () -> game.gameState == 26658));
    }

    @Test
    public void endingScreensLeaveToTheMainMenuAndClearTheLadder() throws Exception {
        // A last row of 900000 puts the score at index 4, the lowest rank.
        loadLastMatch(2, 5000000, 4000000, 3000000, 2000000, 900000);
        winLastMatch();
        assertTrue(waitFor(60000, () -> game.gameState == 51101));
        assertEquals(4, game.resultIndex);
        Thread.sleep(600); // confirm keys count only after 500 ms in this state
        for (int i = 0; i < 4; i++) {
            press(KEY_OK);
        }
        assertTrue(waitFor(10000, () -> game.gameState == 32 && game.screenMode == 4));
        press(KEY_OK);
        assertTrue(waitFor(5000, () -> game.gameState == 25));
        // Bytes 0 to 10 hold the beaten flags and 12 to 15 the score, as loadLastMatch lays them
        // out, so sixteen zero bytes mean both were cleared.
        byte[] saved = savedRecord();
        for (int i = 0; i < 16; i++) {
            assertEquals(0, saved[i]);
        }
        // Row 4 of the table is bytes 16 + 4 * 4 = 32 to 35, high byte first; each byte is masked
        // with 0xFF so a negative byte does not spread its sign into the upper bits.
        assertEquals(finalScore, (saved[32] & 0xFF) << 24 | (saved[33] & 0xFF) << 16 | (saved[34] & 0xFF) << 8 | saved[35] & 0xFF);
        // Names follow the scores at 36, three bytes each, so row 4's name starts at 36 + 3 * 4 =
        // 48.
        assertEquals("AAA", new String(saved, 48, 3));
    }

    @Test
    public void scoreGoesInAtItsRankOrNotAtAll() throws Exception {
        int[][] tables = {{900000, 800000, 700000, 600000, 500000}, {5000000, 4000000, 900000, 800000, 700000},
                {5000000, 4000000, 3000000, 2000000, 900000}, {5000000, 4000000, 3000000, 2000000, 1500000}};
        // Ranks 0, 2 and 4 use tables 0, 1 and 2 (rank / 2); rank 5 uses table 3, whose last row
        // 1500000 beats a score of about 1000000, so the score is left out and every row keeps its
        // old value.
        for (int rank : new int[] {0, 2, 4, 5}) {
            int[] table = tables[rank == 5 ? 3 : rank / 2];
            loadLastMatch(0, table);
            winLastMatch();
            assertEquals(38, game.gameState);
            assertEquals(rank, game.resultIndex);
            String[] names = {"CAP", "COM", "ZOG", "JSA", "KOS"};
            for (int i = 0; i < 5; i++) {
                // Rows above the new entry stay and rows below shift down one: with rank 2, row 3
                // shows old row 2 and row 4 shows old row 3.
                int row = i < rank ? i : i - 1;
                assertEquals("rank " + rank + " row " + i, i == rank ? finalScore : table[row], game.highScores[i]);
                assertEquals("rank " + rank + " row " + i, i == rank ? "A  " : names[row], new String(game.highScoreNames[i], 0, 3));
            }
            // Ends the game loop before the next pass starts a fresh MIDlet.
            stopLoop();
        }
    }

    /**
     * Saves a ladder where only the last boss is left (player slot 0), a score of 1000000 (the
     * match adds at most about 81000), the given difficulty index and high scores, then loads it
     * from the main menu and picks the fighter.
     */
    private void loadLastMatch(int difficulty, int... table) throws Exception {
        // savedRecord opens the store without creating it, so it waits for state 42, by which the
        // game has written record 1.
        start();
        assertTrue(waitFor(5000, () -> game.gameState == 42));
        byte[] saved = savedRecord();
        // Slots 0 to 10 are marked beaten, leaving only slot 11, the opponent winLastMatch checks
        // for.
        for (int i = 0; i < 11; i++) {
            saved[i] = 1;
        }
        for (int j = 0; j < 4; j++) {
            // 1000000 goes into bytes 12 to 15 high byte first: j = 0 shifts by 24, j = 3 by 0.
            saved[12 + j] = (byte) (1000000 >> (24 - 8 * j));
        }
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 4; j++) {
                saved[16 + 4 * i + j] = (byte) (table[i] >> (24 - 8 * j));
            }
        }
        // Byte 51 is the DIFFICULTY option, the byte MenuTest reads as the first of the four saved
        // options.
        saved[51] = (byte) difficulty;
        saved[55] = 0;
        saveRecord(saved);
        restart();
        answerPrompts();
        // DOWN then OK picks LOAD GAME, which goes to the fighter select (17); OK there picks the
        // slot under the cursor.
        press(KEY_DOWN);
        press(KEY_OK);
        assertTrue(waitFor(5000, () -> game.gameState == 17));
        press(KEY_OK);
    }

    /**
     * Wins both rounds against the last boss: its health is cut to 1, the player walks in and
     * punches. Waits that a confirm key may end are skipped with OK. Stops on the ending's curtain
     * or the congratulations screen.
     */
    private void winLastMatch() throws Exception {
        assertTrue(waitFor(30000, () -> game.gameState == 1153));
        assertEquals(11, game.opponent.index);
        // One 150 s deadline covers both rounds and every screen between them.
        long end = System.currentTimeMillis() + 150000;
        while (game.gameState != 34715 && game.gameState != 34716 && game.gameState != 38) {
            assertTrue("stuck in state " + game.gameState, System.currentTimeMillis() < end);
            int state = game.gameState;
            if (state == 1153) {
                // Checked on every pass, so the second round's fresh health is also cut and one
                // landed hit ends each round.
                if (game.opponent.health > 1) {
                    game.opponent.health = 1;
                }
                // Walks toward the opponent for 300 ms, then presses '7', the key FightTest sees
                // starting action 2.
                int fwd = forward();
                display.keyPressed(fwd);
                Thread.sleep(300);
                display.keyReleased(fwd);
                press('7');
            } else if (state == 6 || state == 11 || state == 3 || state == 12) {
                press(KEY_OK);
            } else {
                // Sampled every 20 ms, so the score is taken while the game sits in 6154.
                if (state == 6154) {
                    finalScore = game.score;
                }
                Thread.sleep(20);
            }
        }
        assertTrue(waitFor(10000, () -> game.currentState == 5 && game.screenMode != 0)); // its art loaded
    }
}
