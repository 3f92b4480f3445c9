import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the MIDlet in MicroEmulator without a window and hands the tests its canvas. Keys go
 * through the emulator's display, as a player's key presses do.
 */
public abstract class GameHarness {
    /** Key codes as MicroEmulator's default device sends them. */
    protected static final int KEY_OK = -5, KEY_BACK = -8, KEY_LEFT_SOFT = -6;
    /**
     * The digit keys are the game's directions: the keypad's 2, 4, 6 and 5.
     */
    protected static final int KEY_UP = '2', KEY_DOWN = '5', KEY_LEFT = '4', KEY_RIGHT = '6';

    protected StreetFighterMIDlet midlet;
    protected FightCanvas game;
    protected DisplayAccess display;

    /** Starts the MIDlet as Headless.main does, with an empty record store. */
    protected void start() throws Exception {
        start(null);
    }

    /** Starts the MIDlet again on the record store the last run left. */
    protected void restart() throws Exception {
        stopLoop();
        // Passing the current store manager lets the new run read what the last run saved. start()
        // with null keeps the memory store from the arguments.
        start(MIDletBridge.getRecordStoreManager());
    }

    private void start(RecordStoreManager store) throws Exception {
        // Cleared so the poll below waits for the new MIDlet's canvas, not the previous one.
        game = null;
        // Headless keeps its emulator in a private field named emulator and reflection reads it,
        // so renaming that field breaks every test.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(new Headless());
        emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--usesystemclassloader",
                "StreetFighterMIDlet")), new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        if (store != null) {
            emulator.setRecordStoreManager(store);
        }
        emulator.initMIDlet(true);
        midlet = (StreetFighterMIDlet) MIDletBridge.getCurrentMIDlet();
        // Polls every 50 ms, for up to 5 s, until the canvas is the current displayable.
        for (int i = 0; i < 100 && game == null; i++) {
            Thread.sleep(50);
            game = (FightCanvas) Display.getDisplay(midlet).getCurrent();
        }
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Starts the game and answers the sound prompt with OFF and the logo with OK. */
    protected void toMainMenu() throws Exception {
        start();
        answerPrompts();
    }

    /** Answers the sound prompt with OFF and the logo with OK, and waits for the main menu to load. */
    protected void answerPrompts() throws Exception {
        assertTrue(waitFor(5000, () -> game.gameState == 42));
        press(KEY_DOWN);
        press(KEY_OK);
        assertTrue(waitFor(5000, () -> game.gameState == 31));
        press(KEY_OK);
        assertTrue(waitFor(5000, () -> game.gameState == 25 && game.currentState == 5 && game.screenMode == 1));
    }

    /** From the main menu: NEW GAME and the auto-save notice lead to the fighter select. */
    protected void toSelect() throws Exception {
        press(KEY_OK);                                  // NEW GAME
        assertTrue(waitFor(5000, () -> game.gameState == 26));
        press(KEY_OK);                                  // auto-save notice
        assertTrue(waitFor(10000, () -> game.gameState == 17));
    }

    /** Moves the select cursor to the slot (ranks go column by column) and picks it. */
    protected void pick(int slot) throws Exception {
        // The cursor's low bit picks the row, so one DOWN switches rows. RIGHT steps by 2 within
        // the row, at most four times before the assert.
        if ((game.cursorIndex & 1) != (slot & 1)) press(KEY_DOWN);
        for (int i = 0; i < 4 && game.cursorIndex != slot; i++) press(KEY_RIGHT);
        assertEquals(slot, game.cursorIndex);
        press(KEY_OK);
    }

    /** From the main menu: the fighter in the slot, the first play's controls tip, VS, ROUND and FIGHT. */
    protected void toFight(int slot) throws Exception {
        toSelect();
        pick(slot);
        assertTrue(waitFor(10000, () -> game.gameState == 296));
        press(KEY_OK);                                  // controls tip of the first play
        assertTrue(waitFor(40000, () -> game.gameState == 1153 && game.screenMode == 2));
        Thread.sleep(2100);                             // no control in the first 2 s
    }

    /** The game's saved record, record 1 of its record store. */
    protected byte[] savedRecord() throws Exception {
        // With createIfNecessary false, openRecordStore throws if the game has not yet created the
        // store.
        RecordStore store = RecordStore.openRecordStore("STREETFIGHTER", false);
        try {
            // Record 1 is the first record added to the store.
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Writes the game's saved record, as the game itself leaves it. */
    protected void saveRecord(byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("STREETFIGHTER", false);
        try {
            store.setRecord(1, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Presses the key until the condition holds, for screens that take a key only after a delay. */
    protected boolean pressUntil(int key, long ms, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            press(key);
        }
        return true;
    }

    /** The key that walks the player toward the opponent. */
    protected int forward() {
        return game.player.facing == 0 ? KEY_RIGHT : KEY_LEFT;
    }

    /** The player stands or walks and takes a key: no hit, throw, jump or move of its own is running. */
    protected boolean playerFree() {
        return game.player.state == 0 && game.player.action <= 1;
    }

    /**
     * Holds the key in a fight, once the player is free to act, until the condition holds. Where the
     * CPU took the press (a hit, a push or a throw came first), the key is let go and pressed again.
     */
    protected boolean holdUntil(int key, long ms, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        boolean done = false;
        while (!done && System.currentTimeMillis() < end) {
            // If the player never gets free in the time left, the key is pressed anyway.
            waitFor(end - System.currentTimeMillis(), this::playerFree);
            display.keyPressed(key);
            done = waitFor(1000, condition);
            release(key);
        }
        return done;
    }

    /**
     * Lets the key go and waits for the loop to take the release, as the game drops a press of a key
     * whose release it has not seen yet.
     */
    protected void release(int key) throws InterruptedException {
        display.keyReleased(key);
        Thread.sleep(20);                               // the emulator's event thread hands it on
        long frame = game.nowMillis;
        // Waits for a later frame in which neither pressedKey nor suppressedKey is set, and
        // returns anyway after a second.
        waitFor(1000, () -> game.nowMillis > frame && game.pressedKey == 0 && game.suppressedKey == 0);
    }

    @After
    public void stopLoop() {
        if (game != null) {
            // Runs after every test and before restart, so no loop of an earlier run keeps going.
            game.running = false;
        }
    }

    /** Presses and releases a key, leaving the loop time to act on it. */
    protected void press(int key) throws InterruptedException {
        display.keyPressed(key);
        // 120 ms held and 120 ms after release give the loop time to take each event.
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
