/*
 * Plays fights through the emulator's key events and checks the fighter select, round flow, match
 * results, specials, guarding and throws. Most tests reach a fight with toMainMenu and toFight,
 * then drive the player with timed presses while reading canvas fields that the game loop changes
 * on its own thread. Health is written directly to shorten rounds. Errors thrown on the game
 * thread are gathered by the default uncaught handler and fail the test in the @After check, since
 * JUnit would not see them otherwise.
 */
import static org.junit.Assert.*;

import java.util.*;
import org.junit.*;

/** A whole game against the CPU, played with a player's keys. */
public class FightTest extends GameHarness {
    /**
     * Written from the game thread and read from the test thread, hence the synchronized wrapper.
     */
    private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());

    @Before
    public void catchGameThreadErrors() {
        // Replaced before each test, so each test gathers only its own errors from threads without
        // a handler of their own.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
    }

    @After
    public void noGameThreadErrors() {
        // Comparing with an empty list puts the gathered errors in the failure message.
        assertEquals("game thread errors", Collections.emptyList(), errors);
    }

    /** Presses the key for one frame of the loop and lets it go. */
    private void tap(int key) throws InterruptedException {
        display.keyPressed(key);
        // Holds the key until the loop has taken it as previousKey, at most 1 s, so each tap in a
        // sequence counts as its own input.
        waitFor(1000, () -> game.previousKey != 0);
        release(key);
    }

    /**
     * Walks forward 150 ms, then presses '8', '*', '9' and '0' in turn, until done holds; returns
     * false once ms has passed. The condition is checked only between these steps.
     */
    private boolean fightUntil(long ms, Condition done) throws Exception {
        long end = System.currentTimeMillis() + ms;
        for (int i = 0; !done.holds(); i++) {
            if (System.currentTimeMillis() > end) return false;
            display.keyPressed(forward());
            Thread.sleep(150);
            display.keyReleased(forward());
            press("8*90".charAt(i % 4));
        }
        return true;
    }

    /**
     * Lists each new gameState value, sampled every 10 ms, until last is seen or ms passes; a
     * state shorter than a sample can be missed. OK is pressed at 296 so the controls tip does not
     * halt the flow.
     */
    private List<Integer> statesUntil(long ms, int last) throws Exception {
        List<Integer> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !seen.contains(last)) {
            // get returns an Integer and gameState is an int, so != unboxes and compares the
            // values.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != game.gameState) seen.add(game.gameState);
            if (game.gameState == 296) press(KEY_OK);
            Thread.sleep(10);
        }
        return seen;
    }

    @Test
    public void fighterSelectMovesTheCursorPicksAndShowsBothFighters() throws Exception {
        toMainMenu();
        toSelect();
        // Slots go column by column, so RIGHT adds 2 (0 to 2), DOWN adds 1 (2 to 3) and LEFT takes
        // 2 (3 to 1).
        assertEquals(0, game.cursorIndex);
        press(KEY_RIGHT);
        assertEquals(2, game.cursorIndex);
        press(KEY_DOWN);
        assertEquals(3, game.cursorIndex);
        press(KEY_LEFT);
        assertEquals(1, game.cursorIndex);
        press(KEY_OK);
        assertTrue(waitFor(3000, () -> game.gameState == 19));
        assertEquals(1, game.player.index);
        // The CPU takes one of slots 0 to 7 and never the player's own.
        assertTrue(game.opponent.index >= 0 && game.opponent.index < 8 && game.opponent.index != 1);
        assertTrue(waitFor(10000, () -> game.gameState == 296));
        press(KEY_OK);
        assertTrue(waitFor(10000, () -> game.gameState == 4103 && game.screenMode == 2));
    }

    @Test
    public void aRoundGoesVsRoundFightAndBothFightersMove() throws Exception {
        toMainMenu();
        toSelect();
        pick(0);
        assertEquals(Arrays.asList(19, 276, 296, 4103, 8, 128, 132, 1153), statesUntil(40000, 1153));
        // Control starts only 2 s into the round.
        Thread.sleep(2100);
        long clock = game.roundTimer;
        int x = game.player.worldX, cpuX = game.opponent.worldX;
        // Walking moves worldX, and the round timer must have counted down meanwhile.
        assertTrue(holdUntil(forward(), 10000, () -> game.player.worldX != x));
        assertTrue(game.roundTimer < clock);
        // Each pair is a key and the player.action it must start.
        int[][] keyAction = {{'7', 2}, {'9', 4}, {'*', 14}, {'#', 16}};
        for (int[] ka : keyAction) {
            assertTrue("key " + (char) ka[0], holdUntil(ka[0], 6000, () -> game.player.action == ka[1]));
        }
        // Holding '2' must give state 2 and holding '5' state 1.
        assertTrue(holdUntil('2', 6000, () -> game.player.state == 2));
        assertTrue(holdUntil('5', 6000, () -> game.player.state == 1));
        // The CPU must move and act with no input from the test.
        assertTrue(waitFor(10000, () -> game.opponent.worldX != cpuX && game.opponent.action > 1));
    }

    @Test
    public void aLostMatchShowsYouLoseForTwoRoundsAndContinuesWithTheSameOpponent() throws Exception {
        toMainMenu();
        toFight(0);
        int cpu = game.opponent.index;
        for (int round = 1; round <= 2; round++) {
            // Set every round, so one CPU hit ends it.
            game.player.health = 1;
            assertTrue(waitFor(60000, () -> game.gameState != 1153));
            assertEquals(1, game.resultIndex);             // YOU LOSE
            assertTrue(waitFor(10000, () -> game.gameState == 6));
            if (round == 1) {
                // After round 1 the flow goes back through 400 to a new fight, with one round won
                // by the CPU.
                assertEquals(Arrays.asList(6, 271, 400, 128, 132, 1153), statesUntil(20000, 1153));
                assertEquals(1, game.opponent.roundsWon);
                Thread.sleep(2100);
            }
        }
        // After the second loss the flow ends at the fighter select, and picking again must bring
        // the same opponent.
        assertEquals(Arrays.asList(6, 270, 6409, 6154, 6423, 277, 17), statesUntil(30000, 17));
        pick(0);
        assertTrue(waitFor(3000, () -> game.gameState == 19));
        assertEquals(cpu, game.opponent.index);
    }

    @Test
    public void aWonMatchMarksTheOpponentBeatenBringsTheNextAndLoadGameResumes() throws Exception {
        toMainMenu();
        toFight(0);
        int beaten = game.opponent.index;
        for (int round = 1; round <= 2; round++) {
            game.opponent.health = 1;
            assertTrue(fightUntil(60000, () -> game.gameState != 1153));
            assertEquals(0, game.resultIndex);             // <NAME> WINS
            // Full health (96) at the round's end must give state 11 after 6, anything less state
            // 3; with 3 the list holds 3 twice, and the LinkedHashSet drops the second while
            // keeping the order.
            int perfect = game.player.health == 96 ? 11 : 3;
            List<Integer> next = round == 1 ? Arrays.asList(6, perfect, 3, 12, 271, 400, 128, 132, 1153)
                    : Arrays.asList(6, perfect, 3, 12, 269, 6409, 6154, 6423, 278, 24, 19, 276, 4103);
            if (perfect == 3) next = new ArrayList<>(new LinkedHashSet<>(next));
            assertTrue(waitFor(10000, () -> game.gameState == 6));
            assertEquals(next, statesUntil(60000, next.get(next.size() - 1)));
            if (round == 1) Thread.sleep(2100);
        }
        // The win raised the score and marked the beaten slot, and the next fight brings someone
        // else.
        assertTrue(game.score > 0);
        assertTrue(game.defeated[beaten]);
        assertNotEquals(beaten, game.opponent.index);
        // LOAD GAME after a restart must still show the slot beaten, so the flag was saved.
        restart();
        answerPrompts();
        press(KEY_DOWN);
        press(KEY_OK);                                  // LOAD GAME
        assertTrue(waitFor(10000, () -> game.gameState == 17));
        assertTrue(game.defeated[beaten]);
    }

    @Test
    public void aSpecialStartsFromItsKeySequenceAndAWrongSequenceDoesNot() throws Exception {
        toMainMenu();
        toFight(0);                                     // Ryu: down, forward, punch throws a fireball
        boolean fired = false;
        for (long end = System.currentTimeMillis() + 30000; !fired && System.currentTimeMillis() < end; ) {
            // Waits for the player to be idle, action at most 8 and the projectile frame back at
            // 127, so an earlier move cannot count.
            waitFor(3000, () -> game.player.state <= 1 && game.player.action <= 8 && game.player.projectile.frame == 127);
            int fwd = forward();
            tap('5');
            tap(fwd);
            tap('7');
            // Either action 32 or a projectile leaving frame 127 counts as the special.
            fired = waitFor(1000, () -> game.player.action == 32 || game.player.projectile.frame != 127);
        }
        assertTrue(fired);
        for (int i = 0; i < 4; i++) {                   // forward, down, punch is another move's order
            waitFor(5000, () -> game.player.state <= 1 && game.player.action <= 8 && game.player.projectile.frame == 127);
            int fwd = forward();
            tap(fwd);
            tap('5');
            tap('7');
            // Four tries, each of which must start neither within 500 ms.
            assertFalse(waitFor(500, () -> game.player.action == 32 || game.player.projectile.frame != 127));
        }
    }

    @Test
    public void aGuardedHitTakesNoHealthAndNoScoreAnUnguardedOneDoes() throws Exception {
        toMainMenu();
        toFight(0);
        boolean guarded = false, landed = false;
        long end = System.currentTimeMillis() + 60000;
        for (int i = 0; !(guarded && landed) && System.currentTimeMillis() < end; i++) {
            waitFor(3000, this::playerFree);
            int health = game.opponent.health, score = game.score;
            display.keyPressed(forward());
            Thread.sleep(150);
            display.keyReleased(forward());
            press("8*".charAt(i % 2));
            // Opponent actions 6 and 7 count as a guard: a guarded hit must leave health and score
            // as they were.
            if (game.opponent.action == 6 || game.opponent.action == 7) {
                guarded |= game.opponent.health == health && game.score == score;
            } else if (game.opponent.health < health) {
                // An unguarded hit that took health must also have raised the score.
                landed |= game.score > score;
            }
            // Health is put back to 96 so the round does not end before both cases are seen.
            if (game.opponent.health < 30) game.opponent.health = 96;
        }
        assertTrue("guarded", guarded);
        assertTrue("landed", landed);
    }

    @Test
    public void aThrowStartsOnlyInThrowRange() throws Exception {
        toMainMenu();
        toFight(0);
        // Walks away to get out of throw range.
        int back = forward() == KEY_RIGHT ? KEY_LEFT : KEY_RIGHT;
        display.keyPressed(back);
        // far stays false if the gap never passes 16384 within 5 s, and the next check then holds
        // without a throw check.
        boolean far = waitFor(5000, () -> Math.abs(game.opponent.worldX - game.player.worldX) > 16384);
        display.keyPressed('8');
        Thread.sleep(200);
        // Action 45 is the throw; it must not start from far away.
        assertTrue(!far || game.player.action != 45);
        release('8');
        release(back);
        boolean thrown = false;
        for (long end = System.currentTimeMillis() + 60000; !thrown && System.currentTimeMillis() < end; ) {
            waitFor(3000, () -> game.player.state != 4);     // a throw by the CPU is over
            int fwd = forward();
            display.keyPressed(fwd);
            // The throw key goes in only with the gap under 6000, the player free and the
            // opponent's state at most 1.
            if (waitFor(3000, () -> Math.abs(game.opponent.worldX - game.player.worldX) < 6000
                    && playerFree() && game.opponent.state <= 1)) {
                display.keyPressed('8');
                thrown = waitFor(1000, () -> game.player.action == 45);
                release('8');
            }
            release(fwd);
        }
        assertTrue(thrown);
        // The opponent is held during the throw, then let go having lost health.
        assertTrue(game.opponent.held);
        assertTrue(waitFor(5000, () -> !game.opponent.held && game.opponent.health < 96));
    }
}
