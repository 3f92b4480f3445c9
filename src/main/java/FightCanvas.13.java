import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {
	

	
	public static final String[] fighterNames = { "ryu", "ken", "ehonda", "chunli", "blanka", "zangief",
			"guile", "dhalsim", "balrog", "vega", "sagat", "bison" };
	
	public static final byte[] animIndexes;
	public static final char[][] nameTable;
	public static final char[][] labelTable;
	public static final byte[] hitSoundIds;
	public static final byte[] spriteDataB;
	public static final byte[][] spriteTable;
	public static final byte[][] spriteTableB;
	public static final short[][] hitboxTable2;
	public static final int[][] bodyOffsets;
	public static final int[] facingOffsets;

	public Graphics graphics2;
	public Image backBuffer;
	public boolean loading;
	public byte fontStyle;
	public byte charWidth;
	public byte fontHeight;
	public int screenWidth;
	public int centerX;
	public int screenHeight;
	public long nowMillis;
	public MenuScreen[] menus;
	public int cursorIndex;
	public int stageOffsetX;
	public int groundY;
	public int gameState;
	public int backdropX;
	public int backdropY;
	public int backdropW;
	public int backdropH;
	public boolean dirty;
	public static int frameCounter2 = 0;
	public static int introFrames = 11;
	public static int finishFrames = 12;
	
	/**
	 * Two one-pixel rings are drawn, each 1 pixel further out than the last. Their edge lines stop
	 * short of the corners, and the four single points round the corners off. When outlined is
	 * set, the rectangle itself is drawn first.
	 */
	private void drawBorderedBox(int x, int y, int width, int height, boolean outlined) {
		if (outlined) {
			setDrawColor(64, 96, 96, true);
			drawRectOutline(x, y, width, height);
		}
		x--;
		y--;
		width += 2;
		height += 2;
		setDrawColor(240, 168, 0, false);
		drawLine(x + 1, y, x + width - 2, y);
		drawLine(x + 1, (y + height) - 1, (x + width) - 2, (y + height) - 1);
		drawLine(x, y + 1, x, y + height - 2);
		drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
		drawLine(x + 1, y + 1, x + 1, y + 1);
		drawLine(x + 1, (y + height) - 2, x + 1, (y + height) - 2);
		drawLine(x + width - 2, y + 1, x + width - 2, y + 1);
		drawLine(x + width - 2, (y + height) - 2, x + width - 2, (y + height) - 2);
		x--;
		y--;
		width += 2;
		height += 2;
		setDrawColor(240, 96, 0, false);
		drawLine(x + 1, y, x + width - 2, y);
		drawLine(x + 1, (y + height) - 1, (x + width) - 2, (y + height) - 1);
		drawLine(x, y + 1, x, y + height - 2);
		drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
		drawLine(x + 1, y + 1, x + 1, y + 1);
		drawLine(x + 1, (y + height) - 2, x + 1, (y + height) - 2);
		drawLine(x + width - 2, y + 1, x + width - 2, y + 1);
		drawLine(x + width - 2, (y + height) - 2, x + width - 2, (y + height) - 2);
	}
	
	private void drawMenuScreen(int index) {
		int x = 0;
		int y = 0;
		int width = 0;
		int height = 0;

		switch (index) {
			case 0:
				// The box starts n character cells left of centerX. For example, charWidth 5,
				// centerX 88 and n 5 give x = 58.
				x = centerX - (charWidth + 1) * 5;
				y = labelY((short) 6);
				width = screenWidth - 2 * x;
				height = 6 + (fontHeight + 1) * 5;
				break;
			case 1:
				x = centerX - (charWidth + 1) * 6;
				y = labelY((short) 6);
				width = screenWidth - 2 * x;
				height = 9 + (fontHeight + 1) * 6;
				break;
			case 2:
				x = centerX - (charWidth + 1) * 6;
				y = labelY((short) 6);
				width = screenWidth - 2 * x;
				height = 9 + (fontHeight + 1) * 7;
				break;
			case 3:
				x = centerX - (charWidth + 1) * 6;
				y = labelY((short) 6);
				width = screenWidth - 2 * x;
				height = 9 + (fontHeight + 1) * 6;
				break;
			case 4:
				x = centerX - (charWidth + 1) * 8;
				y = labelY((short) 6);
				width = screenWidth - 2 * x;
				height = 9 + (fontHeight + 1) * 7;
				break;
			case 5:
				x = centerX - (charWidth + 1) * 6;
				y = labelY((short) 6);
				width = screenWidth - 2 * x;
				height = 9 + (fontHeight + 1) * 6;
				break;
			case 6:
				x = centerX - (charWidth + 1) * 6;
				y = labelY((short) 6);
				width = screenWidth - 2 * x;
				height = 9 + (fontHeight + 1) * 4;
				break;
		}

		drawBorderedBox(x, y, width, height, true);
		// The content area is inset 2 pixels on every side, so width and height shrink by 4.
		x += 2;
		y += 2;
		width -= 4;
		height -= 4;

		switch (index) {
			case 0:
				drawString("PAUSED", centerX, y, fontStyle, 32);
				y += 3 + fontHeight + 1;
				break;
			case 1:
				drawString("ATTENTION", centerX, y, fontStyle, 32);
				y += 3 + fontHeight + 1;
				drawWrappedString("YOUR PROGRESS WILL BE AUTO-SAVED", x, y, x, y, x + width, y + height, fontStyle, 16);
				y += 3 + 4 * (fontHeight + 1);
				break;
			case 2:
				drawString("WARNING", centerX, y, fontStyle, 32);
				y += 3 + fontHeight + 1;
				drawWrappedString("THIS WILL OVERWRITE EXISTING SAVED DATA!", x, y, x, y, x + width, y + height, fontStyle, 16);
				y += 3 + 4 * (fontHeight + 1);
				break;
			case 3:
				drawString("ATTENTION", centerX, y, fontStyle, 32);
				y += 3 + fontHeight + 1;
				drawWrappedString("NO GAMES ARE CURRENTLY SAVED", x, y, x, y, x + width, y + height, fontStyle, 16);
				y += 3 + 4 * (fontHeight + 1);
				break;
			case 4:
				drawString("ATTENTION", centerX, y, fontStyle, 32);
				y += 3 + fontHeight + 1;
				drawWrappedString("USE THE NUMPAD TO CONTROL YOUR FIGHTER. REVIEW THE HELP TEXT FOR DETAILS!", x, y, x, y, x + width, y + height, fontStyle, 16);
				y += 3 + 5 * (fontHeight + 1);
				break;
			case 5:
				drawString("ATTENTION", centerX, y, fontStyle, 32);
				y += 3 + fontHeight + 1;
				drawWrappedString("SELECT YOUR SOUND SETTING", x, y, x, y, x + width, y + height, fontStyle, 16);
				y += 3 + 3 * (fontHeight + 1);
				break;
			case 6:
				drawString("ATTENTION", centerX, y, fontStyle, 32);
				y += 3 + fontHeight + 1;
				drawString("EXIT GAME", centerX, y, fontStyle, 32);
				y += 3 + (fontHeight + 1) * 1;
				break;
		}

		// && binds tighter than ||. In the pause menu (index 0), rows 1 and 2 (SOUND, VOLUME) get
		// a highlight rectangle; every other row and menu gets the '{' cursor character.
		if (index != 0 || cursorIndex != 1 && cursorIndex != 2) 
			drawCharAt('{', centerX - 4 * charWidth - 2, y + (fontHeight + 1) * cursorIndex, fontStyle);
		 else {
			setDrawColor(64, 64, 64, true);
			drawRectOutline(x - 2, y + (fontHeight + 1) * cursorIndex - 1, width + 4, fontHeight + 2);
		}
		switch (index) {
			case 0:
				drawString("RESUME", centerX, y, fontStyle, 32);
				y += fontHeight + 1;
				drawString("SOUND", x + 2, y, fontStyle, 16);
				// The SOUND and VOLUME rows show the currently selected option labels of items 2
				// and 3 in menus[1].
				drawCharsWrapped(menus[1].items[2].optionLabels[menus[1].items[2].selected], x + width - 4, y, fontStyle, 64);
				y += fontHeight + 1;
				drawString("VOLUME", x + 2, y, fontStyle, 16);
				drawCharsWrapped(menus[1].items[3].optionLabels[menus[1].items[3].selected], x + width - 4, y, fontStyle, 64);
				y += fontHeight + 1;
				drawString("QUIT", centerX, y, fontStyle, 32);
				break;
			case 1:
				drawString("OK", centerX, y, fontStyle, 32);
				break;
			case 2:
				drawString("OK", centerX, y, fontStyle, 32);
				y += fontHeight + 1;
				drawString("CANCEL", centerX, y, fontStyle, 32);
				break;
			case 3:
				drawString("OK", centerX, y, fontStyle, 32);
				// no break: the "OK" label below is drawn for this case as well
			case 4:
				drawString("OK", centerX, y, fontStyle, 32);
				break;
			case 5:
				drawString("ON", centerX, y, fontStyle, 32);
				y += fontHeight + 1;
				drawString("OFF", centerX, y, fontStyle, 32);
				break;
			case 6:
				drawString("YES", centerX, y, fontStyle, 32);
				y += fontHeight + 1;
				drawString("NO", centerX, y, fontStyle, 32);
				break;
			default:
				break;
		}
	}
		
	private void updateFighterState(Fighter fighter) {
		// drawnFacing catches up with facing only while projectile.state is 127 and the enemy is
		// not stunned.
		if (fighter.facing != fighter.drawnFacing && fighter.projectile.state == 127 && !fighter.enemy.stunned) 
		    fighter.drawnFacing = fighter.facing;		
	}
	
	private void toggleFacing(Fighter fighter) {
		if (fighter.facing == 1) {
			fighter.facing = 0;
		} else if (fighter.facing == 0) {
			fighter.facing = 1;
		}
		updateFighterState(fighter);
	}
	
	private void updateFacing(Fighter fighter, boolean flag) {
		// Flag 0x200 freezes facing, collision, stage clamping and camera movement.
		if ((gameState & 0x200) != 0)
			return;

		updateFighterState(fighter);

		// leftOfEnemy is refreshed here. The turn then happens only if the enemy is jumping or
		// action is 0, 1, 5, 8 or 10.
		if (flag) {
			fighter.leftOfEnemy = fighter.worldX < fighter.enemy.worldX;
			if (!fighter.enemy.jumping && fighter.action != 1 && fighter.action != 0 && fighter.action != 5 && fighter.action != 10 && fighter.action != 8)
				return;
		}

		if (fighter.worldX > fighter.enemy.worldX && fighter.facing == 0 || fighter.worldX < fighter.enemy.worldX && fighter.facing == 1)
			toggleFacing(fighter);
	}

	/**
	 * The gap is measured from whichever fighter has leftOfEnemy set. If neither has it,
	 * player.facing == 0 decides the order. A negative result means the two bodies overlap.
	 */
	private int computeSeparation() {
		return player.leftOfEnemy ? opponent.worldX
				+ bodyOffsets[opponent.character][0] - facingOffsets[opponent.character]
				- (player.worldX + facingOffsets[player.character]) : opponent.leftOfEnemy ? player.worldX
				+ bodyOffsets[player.character][0] - facingOffsets[player.character]
				- (opponent.worldX + facingOffsets[opponent.character]) : player.facing == 0 ? opponent.worldX
				+ bodyOffsets[opponent.character][0] - facingOffsets[opponent.character]
				- (player.worldX + facingOffsets[player.character]) : player.worldX
				+ bodyOffsets[player.character][0] - facingOffsets[player.character]
				- (opponent.worldX + facingOffsets[opponent.character]);
	}

	private void resolveCollision(Fighter fighter, Fighter other) {
		if ((gameState & 0x200) != 0)
			return;
		if (!fighter.collidable || !other.collidable)
			return;
		if (fighter.state == 7 || other.state == 7)
			return;
		// No push when the vertical gap is 32768 or more. If either fighter is in state 1, the
		// limit drops to 16384 and both must be pushable.
		if (absValue(fighter.worldY - other.worldY) >= 32768)
			return;
		if ((fighter.state == 1 || other.state == 1) && (absValue(fighter.worldY - other.worldY) >= 16384
				|| !fighter.pushable || !other.pushable))
			return;
		int overlap;
		if ((overlap = -computeSeparation()) <= 0)
			return;
		// Each fighter moves by half the overlap plus one, so the gap grows by 2 * push. For
		// example, overlap 5 gives push 3: a separation of -5 becomes +1, leaving the bodies just
		// apart.
		int push = (overlap >> 1) + 1;
		if (fighter.leftOfEnemy) {
			fighter.worldX -= push;
			other.worldX += push;
		} else {
			if (other.leftOfEnemy || fighter.facing != 0) {
				fighter.worldX += push;
				other.worldX -= push;
			} else {
				fighter.worldX -= push;
				other.worldX += push;
			}
		}
	}

	private void clampToStage(Fighter fighter) {
		int over;
		if ((gameState & 0x200) != 0)
			return;
		if (fighter.state == 4 && fighter.phase == 0)
			return;
		int halfWidth = bodyOffsets[fighter.character][0];
		// The right stage edge is worldX 65536, which draws at 256 pixels. In states 5 to 8, when
		// timer > 0 or on the ground, and not grabbed or knocked back, the enemy is shifted by the
		// same amount so their spacing is kept.
		if ((over = (fighter.worldX + halfWidth) - 65536) > 0) {
			fighter.worldX -= over;
			if ((fighter.state == 5 || fighter.state == 8 || fighter.state == 6 || fighter.state == 7)
					&& (fighter.timer > 0 || fighter.worldY == 0) && !fighter.grabbed && !fighter.knockedBack
					&& fighter.enemy.phase >= 0)
				fighter.enemy.worldX -= over;
			return;
		}
		int under;
		// under is negative here, so subtracting it moves the fighter (and possibly the enemy)
		// right, back to 0.
		if ((under = fighter.worldX) < 0) {
			fighter.worldX -= under;
			if ((fighter.state == 5 || fighter.state == 8 || fighter.state == 6 || fighter.state == 7)
					&& (fighter.timer > 0 || fighter.worldY == 0) && !fighter.grabbed && !fighter.knockedBack
					&& fighter.enemy.phase >= 0)
				fighter.enemy.worldX -= under;
		}
	}
		
	private void drawGradientBox(int x, int y, int width, int height, short topLeftR, short topLeftG, short topLeftB, short bottomRightR, short bottomRightG, short bottomRightB) {
		// Rings are drawn outward from the rectangle, max(x, y) + 2 of them, so they reach past
		// the nearer of the left and top screen edges. Colour moves from the first RGB triple on
		// the innermost ring toward the second on the outermost. For example, with 10 steps, ring
		// 5 of red 240→0 gets 240 + (0 - 240) * 5 / 10 = 120.
		int steps = (x < y ? y : x) + 2;
		for (int i = 0; i < steps; i++) {
			setDrawColor((short) (topLeftR + (bottomRightR - topLeftR) * i / steps), (short) (topLeftG + (bottomRightG - topLeftG) * i / steps), (short) (topLeftB + (bottomRightB - topLeftB) * i / steps), false);
			drawLine(x - i, y - i, x + width + i, y - i);
			drawLine(x - i, y - i, x - i, y + height + i);
			drawLine(x + width + i, y - i, x + width + i, y + height + i);
			drawLine(x - i, y + height + i, x + width + i, y + height + i);
		}
	}
		
	private void flushDirtyRegion() {
		if (!dirty)
			return;
		drawGradientBox(backdropX, backdropY, backdropW, backdropH, (short) 240, (short) 96, (short) 0, (short) 0, (short) 0, (short) 0);
		drawBorderedBox(backdropX, backdropY, backdropW, backdropH, false);
		dirty = false;
	}
	
	private void drawLoadingScreen() {
		setDrawColor(0, 0, 0, true);
		drawRectOutline(backdropX, backdropY, backdropW, backdropH);
		drawString("LOADING...", backdropX + 2, backdropY + backdropH - fontHeight - 2, fontStyle, 16);
	}
		
	private void drawFighterParts(Fighter fighter) {
		// -255 means no pending 254-type row. These rows come in pairs: the first stores its two
		// values, and the second draws a rectangle with them, then resets both.
		short pendingTop = -255;
		short pendingBottom = -255;

		if (loading) {
			setDrawColor(16, 16, 16, true);
			drawRectOutline(0, 0, 256, 192);
			// At most 79 rows are read. A part index of 255 stops the list earlier.
			for (int i = 0; i < 79; i++) {
				short part;
				// a part index of 255 ends the row list
				if ((part = fighter.layoutRows[i][0]) == 255)
					return;

				// A part whose first field is 255 fills a full-width band with its RGB colour
				// instead of drawing a sprite.
				if (fighter.layoutParts[part][0] == 255) {
					setDrawColor(fighter.layoutParts[part][1], fighter.layoutParts[part][2], fighter.layoutParts[part][3], true);
					drawRectOutline(0, fighter.layoutRows[i][1], 256, fighter.layoutRows[i][2]);
				} else if (fighter.layoutParts[part][0] == 254) {
					if (pendingTop == -255) {
						pendingTop = fighter.layoutRows[i][1];
						pendingBottom = fighter.layoutRows[i][2];
					} else {
						setDrawColor(fighter.layoutParts[part][1], fighter.layoutParts[part][2], fighter.layoutParts[part][3], true);
						drawRectOutline(fighter.layoutRows[i][1], pendingTop, fighter.layoutRows[i][2], pendingBottom);
						pendingTop = -255;
						pendingBottom = -255;
					}
				} else {
					short rowStart = fighter.layoutRows[i][1];
					short rowSize = fighter.layoutRows[i][2];
					short partWidth = fighter.layoutParts[part][2];
					short partHeight = fighter.layoutParts[part][3];
					short partX = fighter.layoutParts[part][0];
					short partY = fighter.layoutParts[part][1];
					if (fighter.layoutParts[part][4] == 1) {}
					drawSprite(11, rowStart, rowSize, partWidth, partHeight, partX, partY, 0);
					
				}
			}
			return;
		}
		
		// Flag 0x1000 suppresses the back-buffer blit entirely.
		if ((gameState & 0x1000) != 0) {
			return;
		}
		
		// In state 8 the blit is bracketed by updateView(true) and resetView().
		if (gameState == 8)
			updateView(true);
		drawImageAt(backBuffer, stageOffsetX, groundY, 256, 192, 0, 0);
		if (gameState == 8)
			resetView();
	}
	
	private void updateCamera(Fighter fighter) {
		int overRight;
		int overLeft;
		if ((gameState & 0x200) != 0)
			return;
		if (gameState != 1153 && fighter.state == 7)
			return;
		// The stage is 256 pixels wide. A wider screen centres it, e.g. width 320 gives offset 32.
		// A narrower screen scrolls to keep the fighter's sprite visible, then clamps the offset
		// into [screenWidth - 256, 0], e.g. -80..0 for width 176.
		if (screenWidth >= 256) {
			stageOffsetX = screenWidth - 256 >> 1;
		} else {
			if ((overRight = stageOffsetX + fighter.drawX + spriteTable[fighter.character][2]
					- screenWidth) > 0)
				stageOffsetX -= overRight;
			if ((overLeft = fighter.drawX + stageOffsetX) < 0)
				stageOffsetX -= overLeft;
			if (screenWidth - stageOffsetX >= 256)
				stageOffsetX = screenWidth - 256;
			if (stageOffsetX > 0)
				stageOffsetX = 0;
		}
	}
	
	// Converts the 16.16 world coordinates into screen pixels.
	private void updateFighterPosition(Fighter fighter) {
		// worldY 65536 lifts the sprite 90 pixels above groundY + 182. For example, worldY 32768
		// gives 45 pixels.
		fighter.drawY = groundY + 192 - 10 - (fighter.worldY * 90 >> 16);
		// worldX 0..65536 maps to 0..256 pixels, e.g. 32768 gives 128.
		fighter.drawX = fighter.worldX * 256 >> 16;
		fighter.projectile.drawX = fighter.projectile.worldX * 256 >> 16;
		for (int i = 0; i < 3; i++) {
			// Afterimages whose frame is 127 or more, or whose showAt time has not passed, keep
			// their previous drawY.
			if (fighter.afterimages[i].frame < 127 && nowMillis > fighter.afterimages[i].showAt)
				fighter.afterimages[i].drawY = groundY + 192 - 10 - (fighter.afterimages[i].worldY * 90 >> 16);
		}
		// The hit spark is converted once per dirty flag, and the flag is cleared so later frames
		// keep its screen position.
		if (fighter.hitSpark.dirty) {
			fighter.hitSpark.drawY = groundY + 192 - 10 - (fighter.hitSpark.worldY * 90 >> 16);
			fighter.hitSpark.drawX = fighter.hitSpark.worldX * 256 >> 16;
			fighter.hitSpark.dirty = false;
		}
	}
}
