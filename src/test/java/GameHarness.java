import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window and hands the tests its canvas. Keys go
 * through the emulator's display, as a player's key presses do.
 */
public abstract class GameHarness {
    protected StreetFighterMIDlet midlet;
    protected FightCanvas game;
    protected DisplayAccess display;

    protected void start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "StreetFighterMIDlet"});
        midlet = (StreetFighterMIDlet) MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 100 && game == null; i++) {
            Thread.sleep(50);
            game = (FightCanvas) Display.getDisplay(midlet).getCurrent();
        }
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    @After
    public void stopLoop() {
        if (game != null) {
            game.running = false;
        }
    }

    /** Presses and releases a key, leaving the loop time to act on it. */
    protected void press(int key) throws InterruptedException {
        display.keyPressed(key);
        Thread.sleep(120);
        display.keyReleased(key);
        Thread.sleep(120);
    }

    /** Waits up to the given time for the condition, which is checked every 20 ms. */
    protected boolean waitFor(long ms, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    protected interface Condition {
        boolean holds();
    }
}
