import static org.junit.Assert.*;

import java.util.*;
import org.junit.*;

/**
 * Every fighter as the CPU opponent, and every selectable one as the player, fights without an error.
 * The placeholder CPU table gives the throws and specials weights, so the CPU runs them.
 */
public class RosterTest extends GameHarness {
    private final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());

    @Test
    public void everyFighterFightsWithItsSpecialsWithoutAnError() throws Exception {
        // Collects exceptions thrown on the game thread, which would otherwise not fail the test.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
        for (int k = 0; k < 12; k++) {
            // Keeps the player among the first 8 fighters and off the CPU's index; cpu 7 gets slot
            // 0 and cpu 11 gets slot 4.
            final int cpu = k, slot = (k + 1) % 8;
            toMainMenu();
            press(KEY_OK);
            assertTrue(waitFor(5000, () -> game.gameState == 26 || game.gameState == 36));  // 36: a saved game is left
            press(KEY_OK);
            assertTrue(waitFor(10000, () -> game.gameState == 17));
            // a saved ladder where only this opponent is left
            for (int i = 0; i < 12; i++) game.defeated[i] = i < 8 ? i != cpu && i != slot : i < cpu;
            pick(slot);
            assertTrue(waitFor(3000, () -> game.gameState == (cpu < 8 ? 19 : 39)));
            assertTrue(waitFor(10000, () -> game.gameState == 296));
            press(KEY_OK);
            assertTrue(waitFor(40000, () -> game.gameState == 1153));
            assertEquals(cpu, game.opponent.index);
            assertEquals(slot, game.player.index);
            Set<Integer> moves = new TreeSet<>();
            long end = System.currentTimeMillis() + 12000;
            while (System.currentTimeMillis() < end && errors.isEmpty()) {
                if (game.opponent.action >= 32) moves.add((int) game.opponent.action);
                // Refills the player's health so the round lasts the full 12 seconds.
                if (game.player.health < 40) game.player.health = 96;
                Thread.sleep(10);
            }
            System.out.println("cpu " + cpu + " player " + slot + " moves " + moves);
            assertEquals("cpu " + cpu, Collections.emptyList(), errors);
            // A clock below 90000 shows the round timer kept counting.
            assertTrue("cpu " + cpu + " round clock stopped", game.roundTimer < 90000);
            assertTrue("cpu " + cpu + " holds the player", waitFor(5000, () -> !game.player.held));
            stopLoop();
        }
    }
}
