import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {
	public static int frameCounter2 = 0;

	public static int cellSize = 20;

	public static int bossSlot = 11;

	public static int colCount = 12;

	public static final byte[] comboDamageA = { 3, 9, 6 };

	public static final byte[] blockStunTable = { 5, 8, 7 };

	public static final byte[] blockSteps = { 5, 8, 7 };

	public static final String[] fighterNames = { "ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile",
			"dhalsim", "balrog", "vega", "sagat", "bison" };

	public static final char[][] labelText;

	public static final byte[] animationData;

	public static final byte[] blockFlags;

	// maps a key index (1..12) to the code stored in the input history
	public static final byte[] keyInputCodes;

	public static final int[][] bodyOffsets;

	public static final int[] facingOffsets;

	public static final int[][] attackTable;

	public static final int[][] colorTable;

	public static final int[] damageTable;

	public static final int[][] jumpTable;

	public static final String[] stageNames;

	public Graphics graphics;

	public Graphics graphics2;

	public Image backBuffer;

	public boolean loading;

	public Runtime runtime = Runtime.getRuntime();

	public boolean running;

	public boolean paused;

	public boolean suspended;

	public byte screenMode;

	public byte currentState;

	public byte fontStyle;

	public byte charWidth;

	public byte fontHeight;

	public byte aiMove;

	public byte aiTargetFlag;

	public byte activeFighterSlot;

	public byte difficulty;

	public int screenWidth;

	public int centerX;

	public int screenHeight;

	public int centerY;

	public long nowMillis;

	public long frameDelta;

	public long elapsedTime;

	public int previousKey;

	public int pressedKey;

	public int suppressedKey;

	public boolean inMatch;

	public int sleepMs;

	public MenuScreen[] menus;

	public byte currentMenu;

	public byte[] saveBuffer;

	public byte currentMusic;

	public byte currentSound;

	public byte playerSlot3;

	public byte pendingMusic;

	public byte soundMode;

	public int sceneStep;

	public boolean matchOver;

	public boolean sceneDone;

	public Image[] images = new Image[17];

	public boolean inputBlocked;

	public long stateStartTime;

	public boolean[] defeated;

	public boolean[] available;

	public InputRecord[] inputHistory;

	public byte historyIndex;

	public byte resultFlag;

	public long hitStopTimer;

	public int timerDuration;

	public int backdropX;

	public int backdropY;

	public int backdropW;

	public int backdropH;

	public boolean intro;

	public boolean frozen;

	public int savedClipX;

	public int savedClipY;

	public int savedClipW;

	public int savedClipH;

	public byte[] fontData;

	class MenuScreen {
		public MenuItem[] items;

		public int itemCount;

		public int cursor;

		public int scrollOffset;

		public int lastChoice;
	}

	class MenuItem {
		public char[] label = new char[16];

		public char[][] options;

		// index of the screen the item opens; 17 means the item has no screen of its own
		public byte target;

		public byte optionCount;

		public byte selectedOption;
	}

	class HitSpark {
		public int x;

		public int y;

		public int frame;

		public int kind;

		public int lifetime;

		public long startTime;
	}

	class InputRecord {
		public int code;

		public long pressTime;

		public int holdTime;

		public boolean crouched;
	}

	private boolean initialize() {
		InputStream stream = null;
		DataInputStream dataStream = null;
		running = true;
		suspended = false;
		paused = false;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		sleepMs = 20;
		frameDelta = 20L;
		intro = false;
		frozen = false;
		nowMillis = System.currentTimeMillis();
		screenMode = 0;
		inMatch = false;
		previousKey = 0;
		pressedKey = 0;
		sceneStep = 0;
		matchOver = false;
		sceneDone = false;
		soundMode = 0;
		// All four start at 17, the value menu items also use for no screen.
		currentMusic = 17;
		currentSound = 17;
		playerSlot3 = 17;
		pendingMusic = 17;
		backdropX = 0;
		backdropY = 0;
		backdropW = screenWidth;
		backdropH = screenHeight;
		inputHistory = new InputRecord[4];
		for (int i = 0; i < 4; i++) {
			inputHistory[i] = new InputRecord();
			inputHistory[i].holdTime = 0;
			inputHistory[i].code = 127;
			inputHistory[i].pressTime = 0L;
		}
		historyIndex = 0;
		hitStopTimer = 0L;
		graphics = getGraphics();
		// The back buffer is a fixed 256 by 192 whatever the screen size; drawImageRegion targets
		// it while loading is true.
		backBuffer = Image.createImage(256, 192);
		graphics2 = backBuffer.getGraphics();
		loading = false;
		if (!resetImages()) {
			return true;
		}
		if (!loadImage(0, "font")) {
			return true;
		}
		if (!loadImage(4, "multi")) {
			return true;
		}
		if (!loadImage(13, "font_sm")) {
			return true;
		}
		// Exactly 716 bytes are read; a shorter file throws, which the catch turns into an early
		// return.
		fontData = new byte[716];
		try {
			stream = getClass().getResourceAsStream("/01/font.bin");
			dataStream = new DataInputStream(stream);
			for (int i = 0; i < 716; i++) {
				fontData[i] = dataStream.readByte();
			}
		} catch (Exception exception) {
			return true;
		} finally {
			try {
				if (stream != null) {
					stream.close();
				}
				if (dataStream != null) {
					dataStream.close();
				}
			} catch (IOException exception) {
			}
		}
		player.frameTable = new short[52][9];
		player.boxTable = new byte[55][5];
		player.partTable = new short[96][7];
		player.moveTable = new byte[2][70];
		player.inputLog = new byte[800];
		opponent.frameTable = new short[52][9];
		opponent.boxTable = new byte[55][5];
		opponent.partTable = new short[96][7];
		// Only the opponent gets an AI table and only the player an input log.
		opponent.aiTable = new byte[34][4];
		opponent.moveTable = new byte[2][70];
		menus = new MenuScreen[16];
		for (int i = 0; i < 16; i++) {
			menus[i] = new MenuScreen();
		}
		menus[0].itemCount = 7;
		menus[0].cursor = 0;
		menus[0].scrollOffset = 0;
		menus[0].lastChoice = -1;
		menus[1].itemCount = 5;
		menus[1].cursor = 0;
		menus[1].scrollOffset = 0;
		menus[1].lastChoice = -1;
		menus[2].itemCount = 13;
		menus[2].cursor = 0;
		menus[2].scrollOffset = 0;
		menus[2].lastChoice = -1;
		for (int i = 3; i < 16; i++) {
			menus[i].itemCount = 1;
			menus[i].cursor = 0;
			menus[i].scrollOffset = 0;
			menus[i].lastChoice = -1;
		}
		for (int i = 0; i < 16; i++) {
			menus[i].items = new MenuItem[menus[i].itemCount];
			for (int j = 0; j < menus[i].itemCount; j++) {
				menus[i].items[j] = new MenuItem();
			}
		}
		copyText(menus[0].items[0].label, "NEW GAME");
		menus[0].items[0].target = 17;
		menus[0].items[0].optionCount = 0;
		copyText(menus[0].items[1].label, "LOAD GAME");
		menus[0].items[1].target = 17;
		menus[0].items[1].optionCount = 0;
		copyText(menus[0].items[2].label, "OPTIONS");
		menus[0].items[2].target = 1;
		menus[0].items[2].optionCount = 0;
		copyText(menus[0].items[3].label, "RANKING");
		menus[0].items[3].target = 17;
		menus[0].items[3].optionCount = 0;
		copyText(menus[0].items[4].label, "HELP");
		menus[0].items[4].target = 2;
		menus[0].items[4].optionCount = 0;
		copyText(menus[0].items[5].label, "ABOUT");
		menus[0].items[5].target = 3;
		menus[0].items[5].optionCount = 0;
		copyText(menus[0].items[6].label, "EXIT");
		menus[0].items[6].target = 17;
		menus[0].items[6].optionCount = 0;
		copyText(menus[1].items[0].label, "DIFFICULTY");
		menus[1].items[0].target = 17;
		menus[1].items[0].optionCount = 7;
		menus[1].items[0].selectedOption = 2;
		copyText(menus[1].items[1].label, "TIME LIMIT");
		menus[1].items[1].target = 17;
		menus[1].items[1].optionCount = 2;
		menus[1].items[1].selectedOption = 0;
		copyText(menus[1].items[2].label, "SOUND");
		menus[1].items[2].target = 17;
		menus[1].items[2].optionCount = 2;
		menus[1].items[2].selectedOption = 0;
		copyText(menus[1].items[3].label, "VOLUME");
		menus[1].items[3].target = 17;
		menus[1].items[3].optionCount = 6;
		menus[1].items[3].selectedOption = 3;
		copyText(menus[1].items[4].label, "BACK");
		menus[1].items[4].target = 0;
		menus[1].items[4].optionCount = 0;
		copyText(menus[2].items[0].label, "INTRO");
		menus[2].items[0].target = 4;
		menus[2].items[0].optionCount = 0;
		copyText(menus[2].items[1].label, "CONTROLS");
		menus[2].items[1].target = 5;
		menus[2].items[1].optionCount = 0;
		copyText(menus[2].items[2].label, "ADVANCED");
		menus[2].items[2].target = 6;
		menus[2].items[2].optionCount = 0;
		copyText(menus[2].items[3].label, "LEGEND");
		menus[2].items[3].target = 7;
		menus[2].items[3].optionCount = 0;
		copyText(menus[2].items[4].label, "RYU");
		menus[2].items[4].target = 8;
		menus[2].items[4].optionCount = 0;
		copyText(menus[2].items[5].label, "KEN");
		menus[2].items[5].target = 9;
		menus[2].items[5].optionCount = 0;
		copyText(menus[2].items[6].label, "E.HONDA");
		menus[2].items[6].target = 10;
		menus[2].items[6].optionCount = 0;
		copyText(menus[2].items[7].label, "CHUN LI");
		menus[2].items[7].target = 11;
		menus[2].items[7].optionCount = 0;
		copyText(menus[2].items[8].label, "BLANKA");
		menus[2].items[8].target = 12;
		menus[2].items[8].optionCount = 0;
		copyText(menus[2].items[9].label, "ZANGIEF");
		menus[2].items[9].target = 13;
		menus[2].items[9].optionCount = 0;
		copyText(menus[2].items[10].label, "GUILE");
		menus[2].items[10].target = 14;
		menus[2].items[10].optionCount = 0;
		copyText(menus[2].items[11].label, "DHALSIM");
		menus[2].items[11].target = 15;
		menus[2].items[11].optionCount = 0;
		copyText(menus[2].items[12].label, "BACK");
		menus[2].items[12].target = 0;
		menus[2].items[12].optionCount = 0;
		// Screens 4..15 return to the help menu; screen 3 is set apart and returns to the main
		// menu.
		for (int i = 4; i < 16; i++) {
			copyText(menus[i].items[0].label, "BACK");
			menus[i].items[0].target = 2;
			menus[i].items[0].optionCount = 0;
		}
		copyText(menus[3].items[0].label, "BACK");
		menus[3].items[0].target = 0;
		menus[3].items[0].optionCount = 0;
		// Options arrays exist only where optionCount is nonzero; elsewhere options stays null.
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < menus[i].itemCount; j++) {
				if (menus[i].items[j].optionCount != 0) {
					menus[i].items[j].options = new char[menus[i].items[j].optionCount][16];
				}
			}
		}
		// The option texts below must match the counts set above: 7, 2, 2 and 6 entries.
		copyText(menus[1].items[0].options[0], "1");
		copyText(menus[1].items[0].options[1], "2");
		copyText(menus[1].items[0].options[2], "3");
		copyText(menus[1].items[0].options[3], "4");
		copyText(menus[1].items[0].options[4], "5");
		copyText(menus[1].items[0].options[5], "6");
		copyText(menus[1].items[0].options[6], "7");
		copyText(menus[1].items[1].options[0], "ON");
		copyText(menus[1].items[1].options[1], "OFF");
		copyText(menus[1].items[2].options[0], "ON");
		copyText(menus[1].items[2].options[1], "OFF");
		copyText(menus[1].items[3].options[0], "0");
		copyText(menus[1].items[3].options[1], "1");
		copyText(menus[1].items[3].options[2], "2");
		copyText(menus[1].items[3].options[3], "3");
		copyText(menus[1].items[3].options[4], "4");
		copyText(menus[1].items[3].options[5], "5");
		currentMenu = 0;
		fontStyle = 1;
		aiMove = 1;
		// fontStyle and aiMove must stay in 0..2 to index these tables; with 1 each, charWidth and
		// aiTargetFlag are 9 and fontHeight and activeFighterSlot are 8.
		charWidth = comboDamageA[fontStyle];
		fontHeight = blockSteps[fontStyle];
		aiTargetFlag = comboDamageA[aiMove];
		activeFighterSlot = blockSteps[aiMove];
		difficulty = 2;
		// Static fields keep their values for the life of the class, so they are reset here to
		// their declared values.
		if (aiMove == 1) {
			frameCounter2 = 0;
			cellSize = 20;
			bossSlot = 11;
			colCount = 12;
		}
		inputBlocked = false;
		for (int i = 0; i < 3; i++) {
			player.sparks[i] = new HitSpark();
			opponent.sparks[i] = new HitSpark();
		}
		// Twelve entries, one per name in fighterNames; all start available and none defeated.
		defeated = new boolean[12];
		available = new boolean[12];
		for (int i = 0; i < 12; i++) {
			available[i] = true;
		}
		saveBuffer = new byte[58];
		// The buffer is cleared before the saved settings and progress are read into it.
		clearSaveBuffer();
		if (!readSettings()) {
			return true;
		}
		if (!readProgress()) {
			return true;
		}
		enterState((byte) 4, 42);
		loadAssets();
		return true;
	}

	private boolean loadImage(int index, String name) {
		try {
			images[index] = Image.createImage("/01/" + name + ".png");
		} catch (Exception exception) {
			return false;
		}
		if (images[index] == null) {
			return false;
		}
		return true;
	}

	private void releaseImage(int index) {
		if (images[index] != null) {
			images[index] = null;
			// The collector runs only when a slot was actually freed.
			runtime.gc();
		}
	}

	private boolean resetImages() {
		images = new Image[17];
		for (int i = 0; i < 17; i++) {
			images[i] = null;
		}
		return true;
	}

	private void drawImageRegion(int index, int x, int y, int w, int h, int offsetX, int offsetY, int flags) {
		// While loading, drawing goes to the back buffer with no culling and the mirror flag is
		// ignored.
		if (loading) {
			savedClipX = graphics2.getClipX();
			savedClipY = graphics2.getClipY();
			savedClipW = graphics2.getClipWidth();
			savedClipH = graphics2.getClipHeight();
			// clipRect intersects the current clip, so the old clip is saved and put back to keep
			// it from narrowing later draws.
			graphics2.clipRect(x, y, w, h);
			graphics2.drawImage(images[index], x - offsetX, y - offsetY, 20);
			graphics2.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
			return;
		}
		if (!intersects(x, y, w, h, 0, 0, screenWidth, screenHeight)) {
			return;
		}
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipW = graphics.getClipWidth();
		savedClipH = graphics.getClipHeight();
		graphics.clipRect(x, y, w, h);
		// bit 0 of the flags draws the region mirrored
		if ((flags & 1) != 0) {
			// Transform 2 is the mirror transform; drawRegion takes the source offset itself, and
			// anchor 20 is top-left.
			graphics.drawRegion(images[index], offsetX, offsetY, w, h, 2, x, y, 20);
		} else {
			graphics.drawImage(images[index], x - offsetX, y - offsetY, 20);
		}
		graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

	/**
	 * The image is shifted so its point (offsetX, offsetY) lands at (x, y), showing only a w by h
	 * window; offsetX 40 draws the image at x - 40.
	 */
	private void drawImageAt(Image image, int x, int y, int w, int h, int offsetX, int offsetY) {
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipW = graphics.getClipWidth();
		savedClipH = graphics.getClipHeight();
		graphics.clipRect(x, y, w, h);
		graphics.drawImage(image, x - offsetX, y - offsetY, 20);
		graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

	private boolean isTimerExpired() {
		// Only a running timer can expire, and the comparison is strict.
		if (inputBlocked && nowMillis - stateStartTime > timerDuration) {
			return true;
		}
		return false;
	}

	private void startTimer(int timerDuration) {
		inputBlocked = true;
		// The start is frame time, not the live clock, matching the check in isTimerExpired.
		stateStartTime = nowMillis;
		this.timerDuration = timerDuration;
	}

	private boolean shouldClearKey() {
		// During a match keys stay held between frames.
		if (inMatch) {
			return false;
		}
		// On a one-item screen in mode 1, keys 3 and 6 are kept held.
		if (screenMode == 1 && menus[currentMenu].itemCount == 1 && (isKeyPressed(3) || isKeyPressed(6))) {
			return false;
		}
		return true;
	}

	private void processInput() {
		// A key matching suppressedKey that is still held from the last frame is dropped, so it
		// must be released and pressed again to count.
		if (pressedKey == suppressedKey && pressedKey == previousKey) {
			pressedKey = 0;
		}
		// Suppression lasts only while the same key stays down.
		if (pressedKey != suppressedKey) {
			suppressedKey = 0;
		}
		if (inMatch && previousKey != pressedKey) {
			// A hold time is closed whenever a held key ends, by release or by a switch to another
			// key; a press from no key opens a new entry without closing the old one.
			if (pressedKey == 0 || previousKey != 0) {
				inputHistory[historyIndex].holdTime = (int) (System.currentTimeMillis()
						- inputHistory[historyIndex].pressTime);
				if (player.pose != 2) {
					player.charging = false;
				}
			}
			// Only key indices 1..12 are recorded, as keyInputCodes is indexed from 0 by
			// pressedKey - 1.
			if (pressedKey >= 1 && pressedKey <= 12) {
				// the input history is a ring of four entries
				historyIndex = (byte) (historyIndex + 1 == 4 ? 0 : historyIndex + 1);
				inputHistory[historyIndex].code = keyInputCodes[pressedKey - 1];
				inputHistory[historyIndex].pressTime = System.currentTimeMillis();
				inputHistory[historyIndex].crouched = player.pose == 2;
			}
		}
		previousKey = pressedKey;
		if (shouldClearKey()) {
			pressedKey = 0;
		}
	}

	public final void run() {
		stateStartTime = System.currentTimeMillis();
		while (running) {
			if (!suspended) {
				processInput();
				// The gap includes the previous sleep; after the next line nowMillis equals the
				// current clock.
				elapsedTime = System.currentTimeMillis() - nowMillis;
				nowMillis += elapsedTime;
				// The first frame after intro is set gets a zero delta, and the flag clears
				// itself.
				if (intro) {
					frameDelta = 0L;
					sleepMs = 20;
					intro = false;
				} else {
					if (resultFlag == 1) {
						// While resultFlag is 1, frameDelta stays frozen at its last value and the
						// frame sleeps twice that long, e.g. 20 ms becomes a 40 ms sleep.
						sleepMs = (int) (frameDelta * 2L);
					} else {
						frameDelta = elapsedTime;
						sleepMs = 20;
					}
				}
				// Asset loading is skipped only in state 5.
				if (currentState != 5)
					loadAssets();
				if (screenMode == 0) {
					updateTitle();
				} else {
					updateMusic();
					flushDirtyRegion();
					if (screenMode == 2) {
						updateFrame();
					} else if (screenMode == 1) {
						updateMatch();
					} else if (screenMode == 3) {
						updateMenu();
					} else if (screenMode == 4) {
						updateResult();
					}
					// The input block is released only outside the title mode.
					if (isTimerExpired())
						inputBlocked = false;
				}
				flushGraphics();
			}
			// Sleep runs even while suspended, so a suspended loop polls every sleepMs.
			try {
				Thread.sleep(sleepMs);
			} catch (Exception exception) {
			}
		}
	}

}
