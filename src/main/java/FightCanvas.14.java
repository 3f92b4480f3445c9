import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener
{
	public static final String[] fighterNames =
	{
		"ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog", "vega", "sagat", "bison"
	};

	public static int initialMode = 0;

	public static int cellSize = 20;
	public static int bossSlot = 11;

	public static int colCount = 12;

	public static final byte[] comboDamageA = {3, 9, 6};
	public static final byte[] comboDamageB = {5, 8, 7};

	public static final byte[] blockStunTable = {5, 8, 7};

	public static final byte[] blockSteps;
	public static final short[] frameOffsets;
	public static final short[][] animTable;
	public static final short[][] animFrameTable;
	public static final byte[] animIndexes;
	public static final char[][] textLines;
	public static final char[][] labelText;
	public static final byte[] moveFlags;
	public static final byte[] moveDamage;
	public static final byte[] moveRanges;
	public static final byte[] moveSounds;
	public static final byte[][] comboSequences;
	public static final short[][] hitboxData;
	public static final byte[][] moveFrames;
	public static final int[][] bodyOffsets;
	public static final int[] introOffsets;
	public static final int[] damageTable;
	public static final int[][] jumpTable;
	public static final short[][][] spriteBoxes;

	public StreetFighterMIDlet midlet;
	public Graphics graphics;

	public Runtime runtime = Runtime.getRuntime();
	public Random random = new Random();

	public boolean paused;
	public boolean paused2;

	public byte fontHeight;

	public int screenWidth;
	public int centerY;

	public long nowMillis;
	public long elapsedTime;

	public int frameCounter;

	public boolean fightActive;
	public MenuScreen[] menus;
	public boolean inMatch;

	public long stateStartTime;
	public int cursorIndex;

	public byte lastInput;
	public byte resultFlag;

	public int stageOffsetX;
	public int groundY;

	public long hitStopTimer;
	public byte bonusFlag;

	public int gameState;
	public int loadStep;
	public long bonusTimer;

	public int backdropX;
	public int backdropY;
	public int backdropW;
	public int backdropH;

	public int elapsedCounter;

	public boolean confirmPressed;
	public boolean cancelPressed;

	public int listOffsetY;
	public int lastDrawnHeight;
	public boolean intro;

	public int[] highScores = new int[5];
	public char[][] highScoreNames = new char[5][4];

	public int score;
	public int frameTicks;
	public int roundBonus;

	public int drawX;
	public int glyphW;

	public byte[] pendingData;

	/**
	 * This returns true when the state was left through changeState or the pause menu was closed;
	 * the caller then skips the rest of the frame. The inMatch flag is set again by each branch
	 * that should keep it.
	 */
	private boolean updateRoundState()
	{
		this.inMatch = false;

		// The 500 ms delay keeps a key still held from the previous screen from skipping this one
		// at once.
		boolean menuInputMove = (this.matchesPendingKey(13) || this.matchesPendingKey(18) || this.matchesPendingKey(19) || this.matchesPendingKey(2) || this.matchesPendingKey(4)) && nowMillis - this.stateStartTime > 500L;

		boolean menuInputConfirm = this.matchesPendingKey(20);

		boolean menuInputCancel = this.matchesPendingKey(18) || this.matchesPendingKey(19);

		// open the pause menu
		if ((menuInputConfirm || menuInputCancel) && (this.gameState & 0x4000) == 0 && !paused2)
		{
			paused2 = true;
			this.stateStartTime = nowMillis;
			fightActive = false;
			cursorIndex = 0;
			menuInputConfirm = false;
			menuInputMove = false;
			frameCounter = 0;
		}
		if (paused2)
		{
			if (!menuInputMove && !menuInputConfirm)
			{
				if (this.matchesPendingKey(6))
				{
					// The pause cursor wraps within the range 0 to 3.
					cursorIndex = cursorIndex + 1 > 3 ? 0 : cursorIndex + 1;
				}
				else if (this.matchesPendingKey(3))
				{
					cursorIndex = cursorIndex - 1 < 0 ? 3 : cursorIndex - 1;
				}
				else if (this.matchesPendingKey(5))
				{
					if (cursorIndex == 1)
					{
						menus[1].items[2].selected--;
						if (menus[1].items[2].selected < 0)
						{
							menus[1].items[2].selected = (byte) (menus[1].items[2].optionCount - 1);
						}
					}
					else if (cursorIndex == 2)
					{
						menus[1].items[3].selected--;
						if (menus[1].items[3].selected < 0)
						{
							menus[1].items[3].selected = (byte) (menus[1].items[3].optionCount - 1);
						}
					}
				}
				else if (this.matchesPendingKey(7))
				{
					if (cursorIndex == 1)
					{
						menus[1].items[2].selected++;
						if (menus[1].items[2].selected >= menus[1].items[2].optionCount)
						{
							menus[1].items[2].selected = 0;
						}
					}
					else if (cursorIndex == 2)
					{
						menus[1].items[3].selected++;
						if (menus[1].items[3].selected >= menus[1].items[3].optionCount)
						{
							menus[1].items[3].selected = 0;
						}
					}
				}
			}
			else if (cursorIndex == 0 || menuInputConfirm)
			{
				this.resetInputHistory();
				paused2 = false;

				// shift the fighters' timers by the time spent paused
				if (player.specialTimer > 1L)
				{
					player.specialTimer += nowMillis - this.stateStartTime;
				}
				if (opponent.specialTimer > 1L)
				{
					opponent.specialTimer += nowMillis - this.stateStartTime;
				}

				player.actionTimer += nowMillis - this.stateStartTime;
				opponent.actionTimer += nowMillis - this.stateStartTime;

				this.stateStartTime = nowMillis;

				this.fightActive = true;
				return true;
			}
			else if (cursorIndex == 1)
			{
				menus[1].items[2].selected++;
				if (menus[1].items[2].selected >= menus[1].items[2].optionCount)
				{
					menus[1].items[2].selected = 0;
				}
			}
			else if (cursorIndex == 2)
			{
				menus[1].items[3].selected++;
				if (menus[1].items[3].selected >= menus[1].items[3].optionCount)
				{
					menus[1].items[3].selected = 0;
				}
			}
			else if (cursorIndex == 3)
			{
				paused2 = false;
				this.changeState((byte) 1, 25);
				return true;
			}
			this.inMatch = true;
			return false;
		}
		switch (gameState)
		{
			case 3:
				if (nowMillis - this.stateStartTime > 3000L || menuInputMove)
				{
					gameState = 12;
					this.stateStartTime = nowMillis;
				}
				this.inMatch = true;
				return false;
			case 5:
				if (nowMillis - this.stateStartTime > 3000L || menuInputMove)
				{
					gameState = 6;
					this.stateStartTime = nowMillis;
				}
				this.inMatch = true;
				return false;
			case 6:
				if (nowMillis - this.stateStartTime > 3000L || menuInputMove)
				{
					// Health of exactly 96 gives a flat 30,000 instead of 200 per health point;
					// for example, 50 health gives 10,000.
					if (loadStep == 0 && player.health == 96)
					{
						gameState = 11;
						this.stateStartTime = nowMillis;

						// With the timer option on, each whole second left is worth 100 points.
						// Example: 42,500 ms left gives 42 s, so 4,200.
						roundBonus = menus[1].items[1].selected == 0 ? (int) (bonusTimer / 1000L * 100L) : 0;

						frameTicks = 30000;
						score += roundBonus + frameTicks;
						// The score is capped at 9,999,999.
						score = minInt(score, 9999999);
					}
					else if (loadStep == 0)
					{
						gameState = 3;
						this.stateStartTime = nowMillis;

						roundBonus = menus[1].items[1].selected == 0 ? (int) (bonusTimer / 1000L * 100L) : 0;

						frameTicks = player.health * 200;
						score += roundBonus + frameTicks;
						score = minInt(score, 9999999);
					}
					else
					{
						this.elapsedCounter = 0;
						this.confirmPressed = false;
						this.cancelPressed = false;
						// After a round the player did not win, this goes to state 270 if the
						// opponent has two rounds, and to 271 otherwise.
						gameState = opponent.roundsWon == 2 ? 270 : 271;
					}
				}
				this.inMatch = true;
				return false;
			case 8:
				if (this.confirmPressed)
				{
					gameState = 128;
					this.stateStartTime = nowMillis;
					this.queueMusic((byte) (5 + this.lastInput));
					return false;
				}
				this.elapsedCounter += this.scaleByTimer(centerY, 1);
				return false;

			case 11:
				if (nowMillis - this.stateStartTime > 3000L || menuInputMove)
				{
					gameState = 3;
					this.stateStartTime = nowMillis;
				}
				this.inMatch = true;
				return false;
			case 12:
			{
				if (nowMillis - this.stateStartTime > 3000L || menuInputMove)
				{
					// State 269 is used when either fighter has two rounds, and 271 otherwise.
					gameState = player.roundsWon != 2 && opponent.roundsWon != 2 ? 271 : 269;

					this.elapsedCounter = 0;
					this.confirmPressed = false;
					this.cancelPressed = false;
				}
				this.inMatch = true;
				break;
			}
			case 269:
			case 270:
			{
				if (this.confirmPressed || menuInputConfirm)
				{
					gameState = 6409;
					this.elapsedCounter = 0;
					this.confirmPressed = false;
					this.cancelPressed = true;
					pendingData = null;
					this.intro = true;
					// This centres the 256 px stage. Example: a screen width of 240 gives an
					// offset of -8.
					stageOffsetX = screenWidth - 256 >> 1;

					if (loadStep == 0)
					{
						// posX maps to screen pixels as posX * 256 >> 16. Example: 21,248 gives
						// 83, 44,288 gives 173 and 65,536 gives 256.
						player.posX = 21248 - bodyOffsets[player.character][0] / 2;
						opponent.posX = 44288 - bodyOffsets[opponent.character][0] + damageTable[opponent.character];
					}
					else
					{
						player.posX = 21248 - damageTable[player.character];
						opponent.posX = 44288 - bodyOffsets[opponent.character][0] / 2;
					}
					// On screens narrower than 148 px, the other fighter is set to 65,536, which
					// maps to x 256.
					if (screenWidth < 148)
					{
						if (loadStep == 0)
						{
							player.posX = 28000 - bodyOffsets[player.character][0] / 2;
							opponent.posX = 65536;
						}
						else
						{
							player.posX = 65536;
							opponent.posX = 36000 - bodyOffsets[opponent.character][0] / 2;
						}
					}
					player.posY = 0;
					opponent.posY = 0;
					player.screenY = ((this.groundY + 192) - 10 - (player.posY * 90 >> 16));
					player.screenX = (player.posX * 256 >> 16);
					opponent.screenY = ((this.groundY + 192) - 10 - (opponent.posY * 90 >> 16));
					opponent.screenX = (opponent.posX * 256 >> 16);
					// The player is made to face the way facing 0 means, and the opponent the way
					// facing 1 means.
					if (player.facing == 1)
					{
						toggleFacing(player);
					}
					if (opponent.facing == 0)
					{
						toggleFacing(opponent);
					}
					playSound((byte) 4);
				}
				else
				{
					this.elapsedCounter += this.scaleByTimer(this.centerY, 1);
				}

				this.inMatch = true;
				break;
			}
			case 271:
				if (this.confirmPressed || menuInputConfirm)
				{
					changeState((byte) 2, 400);
					return true;
				}
				this.elapsedCounter += this.scaleByTimer(this.centerY, 1);
				this.inMatch = true;
				break;
			case 400:
				if (this.confirmPressed || menuInputConfirm)
				{
					this.gameState = 128;
					this.stateStartTime = nowMillis;
				}
				else
				{
					this.elapsedCounter += this.scaleByTimer(this.centerY, 1);
				}
				break;
			case 128:
				if (nowMillis - this.stateStartTime > 1500L)
				{
					this.gameState = 132;
					this.stateStartTime = nowMillis;
				}
				break;
			case 132:
				if (nowMillis - this.stateStartTime > 1500L)
				{
					this.gameState = 1153;
				}
				break;
			case 1153:
				if (this.menus[1].items[1].selected == 0)
				{
					// Time runs down only when the timer option is on, and never below 0.
					this.bonusTimer = maxInt((int) (this.bonusTimer - this.elapsedTime), 0);
				}
				// The round goes on until a fighter reaches state 7 or the time reaches 0.
				if (player.state != 7 && opponent.state != 7 && this.bonusTimer != 0L)
				{
					break;
				}
				// decide the round: 0 player wins, 1 opponent wins, 3 double knock-out, 2 draw
				if (player.health > opponent.health) { this.loadStep = 0; }
				else if (player.health < opponent.health) { this.loadStep = 1; }
				else if (player.state == 7 && opponent.state == 7) { this.loadStep = 3; }
				else { this.loadStep = 2; }

				this.gameState = 1154;
				this.stateStartTime = nowMillis;
				++this.bonusFlag;
				player.specialTimer = 0L;
				opponent.specialTimer = 0L;
				break;
			case 1154:
				// wait until both fighters have settled before showing the result
				if (player.action != 30 && opponent.action != 30 && this.bonusTimer != 0L
						|| player.momentum != 0 || player.posY != 0 || player.projectile.phase != 127 || player.hitStun != 0
						|| opponent.momentum != 0 || opponent.posY != 0 || opponent.projectile.phase != 127 || opponent.hitStun != 0
						|| player.action != 30 && player.action != 0 && player.action != 1 && player.action != 5
						|| opponent.action != 30 && opponent.action != 0 && opponent.action != 1 && opponent.action != 5
						|| player.state != 0 && player.state != 1 && player.state != 7
						|| opponent.state != 0 && opponent.state != 1 && opponent.state != 7)
				{
					if (this.bonusTimer != 0L)
					{
						this.resultFlag = 1;
					}
					return false;
				}
				if (this.loadStep == 0)
				{
					player.roundsWon++;
					changeAction(player, (byte) 48);
					if (opponent.state != 7) changeAction(opponent, (byte) 50);
				}
				else if (this.loadStep == 1)
				{
					opponent.roundsWon++;
					changeAction(opponent, (byte) 48);
					if (player.state != 7) changeAction(player, (byte) 50);
				}
				else if (this.loadStep == 2)
				{
					if (player.state != 0) changeAction(player, (byte) 10);
					if (opponent.state != 0) changeAction(opponent, (byte) 10);
				}
				this.resultFlag = 0;
				this.stateStartTime = nowMillis;
				// A round that ran out of time goes through state 5 first; both paths reach state
				// 6 after 3 s.
				if (this.bonusTimer == 0L)
				{
					this.gameState = 5;
				}
				else
				{
					this.gameState = 6;
				}
				break;
			case 4103:
				// Leave only after 3 s or a move key, and only once the music has stopped.
				if (nowMillis - this.stateStartTime <= 3000L && !menuInputMove || isMusicActive())
				{
					return false;
				}
				this.gameState = 8;
				this.stateStartTime = nowMillis;
				this.elapsedCounter = 0;
				this.confirmPressed = false;
				this.cancelPressed = true;
				break;
			case 6154:
				// Confirm skips the wait, even while music still plays.
				if ((nowMillis - this.stateStartTime <= 5000L && !menuInputMove || isMusicActive()) && !menuInputConfirm)
				{
					return false;
				}
				this.gameState = 6423;
				this.elapsedCounter = 0;
				this.confirmPressed = false;
				this.cancelPressed = false;
				break;

			case 6409:
				if (this.confirmPressed || menuInputConfirm)
				{
					this.gameState = 6154;
					this.stateStartTime = nowMillis;
				}
				else
				{
					this.elapsedCounter += this.scaleByTimer(this.centerY, 1);
				}
				break;
			case 6423:
				if (!this.confirmPressed && !menuInputConfirm)
				{
					this.elapsedCounter += this.scaleByTimer(this.centerY, 1);
					break;
				}
				if (loadStep == 0)
				{
					if (getOpponentCount() == 1)
					{
						// find the high score rank, 5 when the score does not qualify
						if (score > highScores[0]) { this.loadStep = 0; }
						else if (score > highScores[1]) { this.loadStep = 1; }
						else if (score > highScores[2]) { this.loadStep = 2; }
						else if (score > highScores[3]) { this.loadStep = 3; }
						else if (score > highScores[4]) { this.loadStep = 4; }
						else { this.loadStep = 5; }

						// Entries from the rank down move one place, and entry 4 falls off. With
						// rank 5 the loop never runs.
						for (int i = 4; i > loadStep; i--)
						{
							highScores[i] = highScores[i - 1];
							copyName(highScoreNames[i], highScoreNames[i - 1]);
						}
						if (loadStep != 5)
						{
							highScores[loadStep] = score;
						}

						// With option 0 of menu 1 set to 2 or more, this goes to the rank scroll
						// in state 34715 instead of name entry.
						if (menus[1].items[0].selected >= 2)
						{
							opponent.character = player.character;
							changeState((byte) 2, 34715);
							return true;
						}

						if (this.loadStep != 5)
						{
							this.cursorIndex = 0;
							// The new name starts as "A" followed by two spaces, and the fourth
							// char is 0.
							highScoreNames[this.loadStep][0] = 'A';
							highScoreNames[this.loadStep][1] = ' ';
							highScoreNames[this.loadStep][2] = ' ';
							highScoreNames[this.loadStep][3] = Character.MIN_VALUE;
						}

						changeState((byte) 4, 38);
						return true;
					}
					changeState((byte) 3, 278);
					return true;
				}
				changeState((byte) 3, 277);
				return true;
			case 26658:
				if (nowMillis - this.stateStartTime > 10000L || menuInputMove)
				{
					this.gameState = 26915;
					this.elapsedCounter = 0;
					this.confirmPressed = false;
					this.cancelPressed = false;
					return false;
				}
				if (menuInputConfirm)
				{
					changeState((byte) 1, 25);
					return true;
				}
				return false;
			case 26913:
				if (this.confirmPressed)
				{
					this.gameState = 26658;
					this.stateStartTime = nowMillis;
					return false;
				}
				if (menuInputConfirm)
				{
					changeState((byte) 1, 25);
					return true;
				}
				this.elapsedCounter += this.scaleByTimer(this.centerY, 1);
				break;
			case 26915:
				if (this.confirmPressed || menuInputConfirm)
				{
					changeState((byte) 1, 25);
					return true;
				}
				this.elapsedCounter += this.scaleByTimer(this.centerY, 1);
				break;

			case 34715:
				if (this.confirmPressed)
				{
					this.gameState = 34716;
					this.listOffsetY = 0;
					this.lastDrawnHeight = 0;
					this.stateStartTime = nowMillis;
					this.bonusTimer = nowMillis;
				}
				else
				{
					this.elapsedCounter += this.scaleByTimer(this.centerY, 1);
				}
				break;
			case 34716:
				// Scrolling ends once the list has moved past the last drawn height plus four
				// lines of fontHeight + 1.
				if (this.listOffsetY > this.lastDrawnHeight + (this.fontHeight + 1) * 4)
				{
					if (this.loadStep == 5)
					{
						this.gameState = 51102;
						this.confirmPressed = false;
						this.cancelPressed = false;
						updateScrollMax();
						clearUnlocks();
						writeSaveData();
						break;
					}
					this.gameState = 51101;
					this.fightActive = false;
					this.cursorIndex = 0;
					this.stateStartTime = nowMillis;
					highScoreNames[this.loadStep][0] = 'A';
					highScoreNames[this.loadStep][1] = ' ';
					highScoreNames[this.loadStep][2] = ' ';
					highScoreNames[this.loadStep][3] = Character.MIN_VALUE;
					break;
				}
				// The first scroll step waits 3 s; after that the list moves one pixel every 200
				// ms. bonusTimer serves here as the scroll clock.
				if (this.listOffsetY == 0 && (nowMillis - this.stateStartTime > 3000L || menuInputMove))
				{
					this.bonusTimer = nowMillis;
					this.listOffsetY++;
					break;
				}
				if (this.listOffsetY > 0 && (nowMillis - this.bonusTimer > 200L || menuInputMove))
				{
					this.bonusTimer = nowMillis;
					this.listOffsetY++;
				}
				break;
			case 51101: // active highscore entry
				if (menuInputMove)
				{
					// Cursor position 3 marks the end of the name; a move key there saves the
					// scores.
					if (this.cursorIndex == 3)
					{
						this.gameState = 51102;
						this.confirmPressed = false;
						this.cancelPressed = false;
						updateScrollMax();
						clearUnlocks();
						writeSaveData();
					}
					else
					{
						this.cursorIndex = minInt(this.cursorIndex + 1, 3);
						if (highScoreNames[this.loadStep][this.cursorIndex] == ' ')
							highScoreNames[this.loadStep][this.cursorIndex] = 'A';
					}
				}

				if (this.cursorIndex < 3)
				{
					// Letters cycle from A to Z and wrap. Any other char, such as a space, becomes
					// A going up and Z going down.
					if (this.matchesPendingKey(6))
						highScoreNames[this.loadStep][this.cursorIndex] = (char) ((highScoreNames[this.loadStep][this.cursorIndex] < 'Z' && highScoreNames[this.loadStep][this.cursorIndex] >= 'A') ? (highScoreNames[this.loadStep][this.cursorIndex] + 1) : 65);
					if (this.matchesPendingKey(3))
						highScoreNames[this.loadStep][this.cursorIndex] = (char) ((highScoreNames[this.loadStep][this.cursorIndex] > 'A' && highScoreNames[this.loadStep][this.cursorIndex] <= 'Z') ? (highScoreNames[this.loadStep][this.cursorIndex] - 1) : 90);
				}
				if (this.matchesPendingKey(7))
				{
					this.cursorIndex = minInt(this.cursorIndex + 1, 3);
					if (highScoreNames[this.loadStep][this.cursorIndex] == ' ')
						highScoreNames[this.loadStep][this.cursorIndex] = 'A';
				}
				if (this.matchesPendingKey(5))
				{
					this.cursorIndex = maxInt(this.cursorIndex - 1, 0);
				}
				if (menuInputConfirm)
				{
					// Confirm blanks position 1 or 2 and steps back; position 0 is never blanked.
					if (this.cursorIndex == 1 || this.cursorIndex == 2)
						highScoreNames[this.loadStep][this.cursorIndex] = ' ';
					this.cursorIndex = maxInt(this.cursorIndex - 1, 0);
				}
				break;
			case 51102:
				if (this.confirmPressed)
				{
					changeState((byte) 4, 32);
					return true;
				}
				this.elapsedCounter += this.scaleByTimer(this.centerY, 1);
				break;
		}
		return false;
	}

	/**
	 * A drawFirst flag decides first, and the opponent's flag wins over the player's. Without
	 * either flag, actions 27, 29, 44 and 30 give true.
	 */
	private boolean isPlayerInFront()
	{
		if (opponent.drawFirst)
		{
			return false;
		}
		if (player.drawFirst)
		{
			return true;
		}
		if (player.action == 27 || player.action == 29 || player.action == 44 || player.action == 30)
		{
			return true;
		}
		return false;
	}

	// DRAW
	private void drawStage()
	{
		setDrawColor(0, 0, 0, true);
		drawRectOutline(backdropX, backdropY, backdropW, backdropH);
		if ((gameState & 0x100) != 0)
		{
			this.updateView(true);
		}

		// Screens at least 256 px wide get a centred 256 x 192 viewport; narrower ones use the
		// backdrop's width.
		drawX = screenWidth >= 256 ? (screenWidth - 256) >> 1 : backdropX;
		glyphW = screenWidth >= 256 ? 256 : backdropW;
		intersectClip(drawX, this.labelY((short) 2), glyphW, 192);
	}

	private void updateFrame()
	{
		// hit-stop: after 250 ms mark the pause as ending this frame
		if (nowMillis - hitStopTimer >= 250L && hitStopTimer != 0L)
		{
			hitStopTimer = 1L;
		}

		if (this.updateRoundState())
		{
			return;
		}

		// Fighters move only while bit 0x400 of gameState is set, no hit-stop runs and the pause
		// menu is closed.
		if ((gameState & 0x400) != 0)
		{
			if (hitStopTimer == 0L && !paused2)
			{
				this.updateFacing(player, true);
				this.updateFacing(opponent, true);

				this.updateFighterState(player);
				this.updateFighterState(opponent);

				this.updateFighter(player);
				this.updateFighter(opponent);

				this.resolveCollision(player, opponent);

				this.clampToStage(player);
				this.clampToStage(opponent);

				this.updateFighterPosition(player);
				this.updateFighterPosition(opponent);

				this.resolveAttacks(player, opponent);

				this.checkPunches(player, opponent);
				this.checkPunches(opponent, player);

				this.checkKicks(player, opponent);

				this.updateFacing(player, true);
				this.updateFacing(opponent, true);

				this.updateCamera(opponent);
				this.updateCamera(player);
			}
		}

		// During hit-stop only the positions are updated.
		if (hitStopTimer != 0L)
		{
			this.updateFighterPosition(player);
			this.updateFighterPosition(opponent);
		}

		if (hitStopTimer == 1L)
		{
			hitStopTimer = 0L;
		}

		this.drawStage();

		this.drawFighterParts(opponent);
		this.drawFighter(player);
		this.drawFighter(opponent);

		// The body drawn last appears on top. When this is true, the player's body is drawn first
		// and the opponent's covers it.
		if (this.isPlayerInFront())
		{
			this.drawFighterBody(player);
			this.drawFighterBody(opponent);
		}
		else
		{
			this.drawFighterBody(opponent);
			this.drawFighterBody(player);
		}

		this.drawFighterEffects(player);
		this.drawFighterEffects(opponent);

		this.resetView();

		if ((gameState & 0x100) != 0)
		{
			this.updateView(false);
		}
		this.paintHud();

		this.resetView();
		this.paintHighScoreScreen();
	}
}
