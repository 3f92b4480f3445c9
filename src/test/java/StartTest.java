import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends GameHarness {
    @Test
    public void startWithoutResourcesShowsNotEnoughMemoryAndOkQuits() throws Exception {
        start();
        assertNotNull(game);
        assertTrue(midlet.a);
        assertTrue(waitFor(3000, () -> game.currentState == 5));
        assertEquals(0, game.screenMode);
        assertTrue(game.running);
        press(-5);
        assertTrue(waitFor(3000, () -> !game.running));
        assertFalse(midlet.a);
    }
}
