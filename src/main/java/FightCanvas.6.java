import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Game canvas that drives a state machine. Each state loads its own images and data on entry and
 * releases them when it is left.
 */
public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener
{
	/**
	 * Slot order matters: the index is the fighter slot used in resource paths such as
	 * "/01/ryu/ryu.bin" and in the 12-slot loops below.
	 */
	public static final String[] fighterNames = new String[] { "ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog", "vega", "sagat", "bison" };


	public static int startIndex = 0;


	public static int cellSize = 20;


	public static int bossSlot = 11;


	public static int colCount = 12;


	public static final byte[] comboDamageA = new byte[] { 3, 9, 6 };


	public static final byte[] blockStunTable = new byte[] { 5, 8, 7 };


	public static final byte[] blockSteps = new byte[] { 5, 8, 7 };


	public static final byte[] flagBytes;


	public static final short[][] animTable2;


	public static final short[][] hitboxData;


	public static final byte[] animIndexes;


	public static final char[][] textLines;


	public static final char[][] labelText;


	public static final byte[] animationData;


	public static final byte[] blockFlags;


	public static final byte[] animationTable;


	public static final byte[][] animData;


	public static final short[][] bonusTable;


	public static final byte[][] animationFrames;


	public static final int[][] bodyOffsets;


	public static final int[] facingOffsets;


	public static final int[][] attackTable;


	public static final int[][] colorTable;


	public static final int[] damageTable;


	public static final short[][] attackBoxes;


	public static final int[][] jumpTable;


	public static final short[][][] animFrames;


	public static final short[] animTable;


	public static final short[] dizzyThresholds;


	public static final short[] aiAttackChance;


	public static final String[] messages;


	public StreetFighterMIDlet midlet;


	public Graphics graphics;


	public Graphics graphics2;


	public Image backBuffer;


	public boolean loading;


	public Runtime runtime = Runtime.getRuntime();


	public Random random = new Random();


	public boolean paused;


	public boolean paused2;


	public boolean active;


	public byte facingRight;


	public byte currentState;


	public byte activeFighterSlot;


	public byte difficulty;


	public byte fontHeight;


	public byte aiMove;


	public byte aiTargetFlag;


	public byte pendingState;


	public int screenWidth;


	public int centerX;


	public int screenHeight;


	public int centerY;


	public long nowMillis;


	public long frameDelta;


	public int frameIndex;


	public int frameCounter;


	public boolean fightActive;


	public int sleepMs;


	public MenuScreen[] menus;


	public long stateStartTime;


	public boolean[] defeated;


	public boolean[] available;


	public int cursorIndex;


	public byte lastInput;


	public byte resultFlag;


	public int stageOffsetX;


	public int groundY;


	public byte bonusFlag;


	public int gameState;


	public int nextCode;


	public int loadStep;


	public long bonusTimer;


	public int backdropX;


	public int backdropY;


	public int backdropW;


	public int backdropH;


	public boolean dirty;


	public int elapsedCounter;


	public boolean confirmPressed;


	public boolean cancelPressed;


	public boolean intro;


	public int frameTicks;


	public int roundBonus;


	public byte[] helpData;





	/**
	 * Releases what the given state loaded. The image numbers must match the loadImage calls for
	 * that state in loadAssets.
	 */
	private void loadStateAssets(short state) {







		if (state == 3) {



			unloadImage(3);



			unloadImage(2);



			unloadImage(1);



			return;



		}



		if (state == 1) {



			unloadImage(5);



			helpData = null;



			return;



		}



		if (state == 4) {



			unloadImage(14);



			return;



		}



		if (state == 2) {



			unloadImage(7);



			unloadImage(8);



			unloadImage(9);



			unloadImage(10);



			unloadImage(15);



			unloadImage(16);



			unloadImage(11);



			unloadImage(6);



			// Leaving state 2 also ends the fight and clears its result.
			fightActive = false;



			resultFlag = 0;



		}



	}







	/**
	 * Defaults to the full screen. On large screens it narrows to a 256x192 logical area plus a
	 * border. For example, width 320 with centerX 160 gives x = 160 - 128 - 10 = 22 and w = 276.
	 */
	private void computeViewport() {



		backdropX = 0;



		backdropY = 0;



		backdropW = screenWidth;



		backdropH = screenHeight;



		dirty = false;



		if (screenWidth >= 280) {



			int logicalW = 256;



			backdropX = centerX - (logicalW >> 1) - 10;



			backdropW = logicalW + 20;



			dirty = true;



		}



		if (screenHeight >= 248) {



			int logicalH = 192;



			backdropY = centerY - (logicalH >> 1) - 26;



			backdropH = logicalH + 52;



			dirty = true;



		}



	}







	/**
	 * Only records the request; loadAssets performs it. This always returns true.
	 */
	private boolean changeState(byte state, int code) {



		if (state == 3 || state == 1 || state == 2) {



			drawLoadingScreen();



		}



		// Music keeps playing only when the new code or the current gameState has bit 0x2000 set.
		if ((code & 0x2000) == 0 && (gameState & 0x2000) == 0) {



			stopMusic();



		}



		currentState = state;



		nextCode = code;



		sleepMs = 500;



		intro = true;



		return true;



	}







	/**
	 * Loads assets for currentState, then parks the machine in state 5 and keeps the loaded state
	 * in facingRight. On any load failure it returns false with currentState unchanged, but the
	 * previous state's art is already released.
	 */
	private boolean loadAssets() {



		InputStream in = null;



		DataInputStream din = null;



		// Release art for the state that is being left before entering the new one.

		loadStateAssets((short) facingRight);



		facingRight = 0;



		gameState = nextCode;



		intro = true;



		frameCounter = 0;



		frameIndex = 0;



		computeViewport();



		if (currentState == 3) {



			if (!loadImage(1, "world")) return false;



			if (!loadImage(2, "flags")) return false;



			if (!loadImage(3, "faces")) return false;



			cursorIndex = 0;



			elapsedCounter = 0;



			confirmPressed = false;



			cancelPressed = true;



			queueMusic((byte) 2);



		} else if (currentState == 1) {



			if (!loadImage(5, "title")) return false;



			loadStep = 0;



			// help.bin is read as one fixed 3136-byte block.
			helpData = new byte[3136];



			try {



				in = this.getClass().getResourceAsStream("/01/help.bin");



				din = new DataInputStream(in);



				din.read(helpData, 0, 3136);



			} catch (Exception e) {



				return false;



			} finally {



				try {



					if (din != null) din.close();



					if (in != null) in.close();



				} catch (IOException ignore) {



				}



			}



			if (!isMusicActive()) queueMusic((byte) 1);



			facingRight = currentState;



			currentState = 5;



			return true;



		} else if (currentState == 4) {



			if (!loadImage(14, "capcom")) return false;



			stateStartTime = System.currentTimeMillis();



			cursorIndex = 0;



			if (gameState == 31) queueMusic((byte) 0);



		} else if (currentState == 2) {



			lastInput = opponent.index;



			try {



				in = this.getClass().getResourceAsStream("/01/" + fighterNames[player.index] + "/" + fighterNames[player.index] + ".bin");



				din = new DataInputStream(in);



				// The read order must follow the file layout: two frame blocks, an extra block,
				// 9-short anim rows, 5-byte hitbox indexes, then 7-short hitboxes. Counts come
				// from animTable2 columns 0 to 8.
				din.read(player.frameBytes[0], 0, animTable2[player.index][6]);



				din.read(player.frameBytes[1], 0, animTable2[player.index][7]);



				din.read(player.extraBytes, 0, animTable2[player.index][8]);



				for (int i = 0; i < animTable2[player.index][0]; i++) {



					for (int j = 0; j < 9; j++) {



						player.animRows[i][j] = din.readShort();



					}



				}



				for (int i = 0; i < animTable2[player.index][1]; i++) {



					for (int j = 0; j < 5; j++) {



						player.hitboxIndexes[i][j] = din.readByte();



					}



				}



				for (int i = 0; i < animTable2[player.index][2]; i++) {



					for (int j = 0; j < 7; j++) {



						player.hitboxes[i][j] = din.readShort();



					}



				}



			} catch (Exception e) {



				return false;



			} finally {



				try {



					if (din != null) din.close();



					if (in != null) in.close();



				} catch (IOException ignore) {



				}



			}







			// These fixed sizes cap animTable2 columns 3 and 4 at 28 and 79. Larger counts throw
			// inside the try, and the load returns false.
			opponent.shapeRows = new short[28][5];



			opponent.shapeCoords = new short[79][3];



			try {



				in = this.getClass().getResourceAsStream("/01/" + fighterNames[opponent.index] + "/" + fighterNames[opponent.index] + ".bin");



				din = new DataInputStream(in);



				din.read(opponent.frameBytes[0], 0, animTable2[opponent.index][6]);



				din.read(opponent.frameBytes[1], 0, animTable2[opponent.index][7]);



				// The opponent skips the extra block instead of reading it, so the following
				// fields stay aligned.
				din.skip(animTable2[opponent.index][8]);



				for (int i = 0; i < animTable2[opponent.index][0]; i++) {



					for (int j = 0; j < 9; j++) {



						opponent.animRows[i][j] = din.readShort();



					}



				}



				for (int i = 0; i < animTable2[opponent.index][1]; i++) {



					for (int j = 0; j < 5; j++) {



						opponent.hitboxIndexes[i][j] = din.readByte();



					}



				}



				for (int i = 0; i < animTable2[opponent.index][2]; i++) {



					for (int j = 0; j < 7; j++) {



						opponent.hitboxes[i][j] = din.readShort();



					}



				}



				for (int i = 0; i < animTable2[opponent.index][3]; i++) {



					for (int j = 0; j < 5; j++) {



						opponent.shapeRows[i][j] = din.readShort();



					}



				}



				for (int i = 0; i < animTable2[opponent.index][4]; i++) {



					for (int j = 0; j < 3; j++) {



						opponent.shapeCoords[i][j] = din.readShort();



					}



				}



				for (int i = 0; i < animTable2[opponent.index][5]; i++) {



					for (int j = 0; j < 4; j++) {



						opponent.shapeBytes[i][j] = din.readByte();



					}



				}



			} catch (Exception e) {



				return false;



			} finally {



				try {



					if (din != null) din.close();



					if (in != null) in.close();



				} catch (IOException ignore) {



				}



			}







			// The opponent's stage background is held in slot 11 only while drawFighterParts runs.
			// It is then dropped together with the shape arrays.
			if (!loadImage(11, fighterNames[lastInput] + "/" + "bg_" + fighterNames[lastInput])) return false;



			loading = true;



			drawFighterParts(opponent);



			loading = false;



			unloadImage(11);



			opponent.shapeCoords = null;



			opponent.shapeRows = null;



			if (!loadImage(6, "gn_common")) return false;



			if (!loadImage(12, "shadows")) return false;



			if (!loadImage(7, fighterNames[player.index] + "/" + "ch_" + fighterNames[player.index])) return false;



			if (!loadImage(8, fighterNames[opponent.index] + "/" + "ch_" + fighterNames[opponent.index])) return false;



			// Slots 9 and 10 are loaded only when bonusTable column 0 is nonzero, using the
			// fighter named by column 1. Slots 15 and 16 depend on column 2.
			if (bonusTable[player.index][0] != 0 && !loadImage(9, fighterNames[bonusTable[player.index][1]] + "/" + "gn_" + fighterNames[bonusTable[player.index][1]])) return false;



			if (bonusTable[opponent.index][0] != 0 && !loadImage(10, fighterNames[bonusTable[opponent.index][1]] + "/" + "gn_" + fighterNames[bonusTable[opponent.index][1]])) return false;



			if (bonusTable[player.index][2] != 0 && !loadImage(15, fighterNames[player.index] + "/" + "ex_" + fighterNames[player.index])) return false;



			if (bonusTable[opponent.index][2] != 0 && !loadImage(16, fighterNames[opponent.index] + "/" + "ex_" + fighterNames[opponent.index])) return false;



			// Subtraction binds before the shift, so this is (screenWidth - 256) / 2. It is
			// negative on screens narrower than 256, for example -8 at width 240.
			stageOffsetX = screenWidth - 256 >> 1;



			groundY = labelY((short) 2);



			// The backdrop is clipped to the 256x192 stage rectangle, kept inside the screen.
			if (groundY < labelY((short) 0)) {



				backdropY = maxInt(groundY, 0);



				backdropH = minInt(screenHeight, 192);



				backdropX = maxInt(stageOffsetX, 0);



				backdropW = minInt(screenWidth, 256);



				dirty = true;



			}



			resultFlag = 0;



			if (gameState == 4103) {



				bonusFlag = 0;



				player.reserved = 0;



				opponent.reserved = 0;



				queueMusic((byte) 3);



			} else if (gameState == 400 || gameState == 34715) {



				elapsedCounter = 0;



				confirmPressed = false;



				cancelPressed = true;



				// Music track is 5 plus the opponent slot, so slots 0 to 11 map to tracks 5 to 16.
				queueMusic((byte) (5 + lastInput));



			} else if (gameState == 26913) {



				elapsedCounter = 0;



				confirmPressed = false;



				cancelPressed = true;



			}



			// The timer starts at 99999 when that menu item is 0, and at -1 otherwise.
			bonusTimer = menus[1].items[1].value == 0 ? 99999L : -1L;



			frameTicks = 0;



			roundBonus = 0;







			player.state = 0;



			player.stateTimer = 0;



			player.hitStunTimer = 0;



			player.hitCount = 0;



			player.comboTimer = 0;



			player.jumpOffset = 0;



			// Positions are fixed point: 65536 spans the 256-pixel stage. 21248 maps to pixel 83
			// before the animData adjustment, which moves it 128 units per step.
			player.fixedY = 21248 - animData[player.index][2] * 32768 / 256;



			// With jumpOffset 0 the fighter stands at groundY + 182.
			player.screenY = groundY + 192 - 10 - (player.jumpOffset * 90 >> 16);



			player.screenX = player.fixedY * 256 >> 16;



			player.pose = 0;



			player.moveTimer = 0;



			player.direction = 0;



			player.flags = 0;



			player.blockTimer = 0;



			player.hitCooldown = 0;



			player.height = 96;







			player.animFrame = 0;



			player.hitInfo.x = 0;



			player.hitInfo.y = 0;



			player.hitInfo.width = 0;



			player.hitInfo.height = 0;



			player.hitInfo.life = 127;



			player.hitInfo.timer = 0;



			player.hitInfo.mode = 0;



			player.hitInfo.active = false;







			player.attackInfo.x = 0;



			player.attackInfo.y = 0;



			player.attackInfo.dirty = 0;



			player.attackInfo.power = 127;



			player.attackInfo.range = 0;



			player.attackInfo.timer = 0;



			player.attackInfo.count = 0;



			player.attackInfo.kind = 0;







			for (int i = 0; i < 3; i++) {



				player.parts[i].ox = 0;



				player.parts[i].oy = 0;



				player.parts[i].z = 127;



				player.parts[i].kind = 0;



				player.parts[i].mode = 0;



				player.parts[i].time = 0L;



			}







			// Player starts facing direction 0 and opponent direction 1, so they face each other.
			player.prevState = player.direction;



			player.opponent = opponent;



			player.startTick = 0L;



			player.comboIndex = 0;



			player.lastHitTime = 0L;



			player.attackSeq[0] = 0;



			player.attackSeq[1] = 7;



			player.attackSeq[2] = 14;



			player.lastActionTime = 0L;



			player.guard = 127;



			player.human = false;



			player.airborne = false;



			player.crouching = false;



			player.punching = false;



			player.kicking = false;



			player.blocking = false;



			player.jumping = false;



			player.knockedDown = false;



			player.visible = true;



			player.enabled = true;



			player.flipped = false;



			player.hit = false;



			player.landed = false;



			player.dead = false;



			player.stunned = false;



			player.paused = false;



			player.ready = false;



			player.pendingDamage = 0;







			opponent.state = 0;



			opponent.stateTimer = 0;



			opponent.hitStunTimer = 0;



			opponent.hitCount = 0;



			opponent.comboTimer = 0;



			opponent.jumpOffset = 0;



			// 44288 maps to pixel 173, the mirror start of the player's 83.
			opponent.fixedY = 44288 - animData[opponent.index][6] * 32768 / 256;



			opponent.screenY = groundY + 192 - 10 - (opponent.jumpOffset * 90 >> 16);



			opponent.screenX = opponent.fixedY * 256 >> 16;



			opponent.pose = 0;



			opponent.moveTimer = 0;



			opponent.direction = 1;



			opponent.flags = 0;



			opponent.blockTimer = 0;



			opponent.hitCooldown = 0;



			opponent.height = 96;







			opponent.animFrame = 0;



			opponent.hitInfo.x = 0;



			opponent.hitInfo.y = 0;



			opponent.hitInfo.width = 0;



			opponent.hitInfo.height = 0;



			opponent.hitInfo.life = 127;



			opponent.hitInfo.timer = 0;



			opponent.hitInfo.mode = 0;



			opponent.hitInfo.active = false;







			opponent.attackInfo.x = 0;



			opponent.attackInfo.y = 0;



			opponent.attackInfo.power = 127;



			opponent.attackInfo.dirty = 1;



			opponent.attackInfo.range = 0;



			opponent.attackInfo.timer = 0;



			opponent.attackInfo.count = 0;



			opponent.attackInfo.kind = 0;







			for (int i = 0; i < 3; i++) {



				opponent.parts[i].ox = 0;



				opponent.parts[i].oy = 0;



				opponent.parts[i].z = 127;



				opponent.parts[i].kind = 0;



				opponent.parts[i].mode = 0;



				opponent.parts[i].time = 0L;



			}







			opponent.prevState = opponent.direction;



			opponent.opponent = player;



			opponent.startTick = 0L;



			opponent.comboIndex = 0;



			opponent.lastHitTime = 0L;



			opponent.attackSeq[0] = 0;



			opponent.attackSeq[1] = 7;



			opponent.attackSeq[2] = 14;



			opponent.lastActionTime = 0L;



			opponent.guard = 127;



			opponent.human = true;



			opponent.airborne = false;



			opponent.crouching = false;



			opponent.punching = false;



			opponent.kicking = false;



			opponent.blocking = false;



			opponent.jumping = false;



			opponent.knockedDown = false;



			opponent.visible = true;



			opponent.enabled = true;



			opponent.flipped = false;



			opponent.hit = false;



			opponent.landed = false;



			opponent.dead = false;



			player.stunned = false;



			opponent.paused = false;



			opponent.ready = false;



			opponent.pendingDamage = 0;







			fightActive = true;



			stateStartTime = System.currentTimeMillis();



			if (gameState == 34715) {



				// In this mode the opponent starts at pixel 58 (15000 * 256 >> 16) and faces the
				// same way as the player.
				opponent.fixedY = 15000;



				opponent.screenX = opponent.fixedY * 256 >> 16;



				opponent.direction = 0;



			}



		}







		facingRight = currentState;



		currentState = 5;



		return true;



	}







	/**
	 * Scales v by frame time in 1/64 steps and clamps to 1 .. 65536/scale + 1. For example, v 4
	 * with frameDelta 32 gives 2, and scale 256 caps it at 257. A scale of 0 throws.
	 */
	private int scaleByTimer(int v, int scale) {



		int value = (int) (v * frameDelta >> 6);



		int maxValue = 65536 / scale + 1;



		return clampInt(value, 1, maxValue);



	}







	/**
	 * Counts slots that are available, not defeated and not the player's own.
	 */
	private int countOpponents() {



		int count = 0;



		for (int i = 0; i < 12; i++) {



			if (available[i] && !defeated[i] && i != player.index) {



				count++;



			}



		}



		return count;



	}







	/**
	 * Returns 8 while any of slots 0 to 7 (other than the player) remain. Otherwise it returns one
	 * past the first remaining slot among 8 to 10, or 12 when none remain.
	 */
	private int findNextOpponent() {



		for (int i = 0; i < 8; i++) {



			if (available[i] && !defeated[i] && i != player.index) return 8;



		}



		if (available[8] && !defeated[8]) return 9;



		if (available[9] && !defeated[9]) return 10;



		if (available[10] && !defeated[10]) return 11;



		return 12;



	}



}
