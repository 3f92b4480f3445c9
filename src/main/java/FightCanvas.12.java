import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener
{
    public static final String[] fighterNames = {
        "ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog", "vega", "sagat", "bison"
    };

    public static int frameCounter2 = 0;

    public static int cellSize = 20;

    public static int bossSlot = 11;

    public static int colCount = 12;

    public static final byte[] comboDamageA = {
        3, 9, 6
    };

    public static final byte[] blockStunTable = {
        5, 8, 7
    };

    public static final byte[] blockSteps = {
        5, 8, 7
    };

    public static final byte[] flagBytes;

    public static final short[] fontOffsets;

    public static final short[][] animTable2;

    public static final short[][] hitboxData;

    public static final char[][] textLines;

    public static final char[][] labelText;

    public static final byte[] animationData;

    public static final byte[][] animData;

    public static final short[][] bonusTable2;

    public static final byte[][] animationFrames;

    public static final int[][] bodyOffsets;

    public static final int[] facingOffsets;

    public static final int[][] attackTable;

    public static final int[][] jumpTable;

    public static final short[][][] animFrames;

    public StreetFighterMIDlet midlet;

    public Graphics graphics;

    public boolean paused2;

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

    public char[] nameBuffer = new char[72];

    public MenuScreen[] menus;

    public int cursorIndex;

    public int stageOffsetX;

    public int groundY;

    public byte bonusFlag;

    public int gameState;

    public int loadStep;

    public long bonusTimer;

    public int backdropX;

    public int backdropY;

    public int backdropW;

    public int backdropH;

    public int listOffsetY;

    public int lastDrawnHeight;

    public int[] highScores = new int[5];

    public char[][] highScoreNames = new char[5][4];

    public int score;

    public int frameTicks;

    public int roundBonus;

    public byte[] pendingData;

    // Y position of a HUD element for the given slot
    private int labelY(short slot)
    {
        if (slot == 6)
        {
            return backdropY + backdropH / 4;
        }
        // These state bits override only slots 2, 3 and 5. All other slots fall through to the
        // size-based layout below.
        if ((gameState & 0x8000) != 0 || (gameState & 0x2000) != 0)
        {
            switch (slot)
            {
            case 2:
                return centerY - 96;

            case 5:
                return centerY + 48 + 5;

            case 3:
                return centerY - 48 - 5 - fontHeight;
            }
        }
        int totalHeight;
        // The full layout needs 219 + 2*fontHeight pixels. With fontHeight 10 and screenHeight 320
        // (centerY 160), totalHeight is 239, labelStartY is 41, slot 2 is 73 and slot 3 is 268.
        if ((totalHeight = (19 + fontHeight + 3 + 192 + 3 + fontHeight) + 2) <= screenHeight)
        {
            int labelStartY = centerY - (totalHeight >> 1);
            switch (slot)
            {
            case 0:
                return labelStartY + 2;

            case 1:
                return labelStartY + 2 + 14 + 3;

            case 4:
                return labelStartY + 2 + 1;

            case 2:
                return labelStartY + 2 + 14 + 3 + fontHeight + 3;

            case 3:
                return labelStartY + 2 + 14 + 3 + fontHeight + 3 + 192 + 3;

            default:
                return 0;
            }
        }
        else if ((totalHeight = totalHeight - fontHeight - 3) <= screenHeight)
        {
            int labelStartY = centerY - (totalHeight >> 1);
            switch (slot)
            {
            case 0:
                return labelStartY + 2;

            case 1:
                return labelStartY + 2 + 14 + 3;

            case 4:
                return labelStartY + 2 + 1;

            case 2:
                return labelStartY + 2 + 14 + 3 + fontHeight + 3;

            case 3:
                return -1;

            default:
                return 0;
            }
        }
        else if (196 <= screenHeight)
        {
            int labelStartY = centerY - 98;
            switch (slot)
            {
            case 0:
                return labelStartY + 2 + 5;

            case 1:
                return labelStartY + 2 + 5 + 14 + 3;

            case 4:
                return labelStartY + 2 + 5 + 1;

            case 3:
                return -1;

            case 2:
                return labelStartY + 2;

            default:
                return 0;
            }
        }
        else
        {
            switch (slot)
            {
            case 0:
                return 2;

            case 1:
                return 19;

            case 2:
                return centerY - 96;

            case 3:
                return -1;

            case 4:
                return 3;

            default:
                return 0;
            }
        }
    }

    private void paintHud()
    {
        // This stays 0 when the bar block is skipped, so the result texts below are then placed
        // from the top of the screen.
        int labelStartY = 0;
        if (gameState == 4103 || gameState == 8)
        {
            drawString("VS", centerX, player.y - (attackTable[0][2] * 90 >> 16), aiMove, 32);
            updateView(true);
        }
        if ((gameState & 0x800) == 0 && (gameState & 0x8000) == 0)
        {
            labelStartY = labelY((short) 0);
            // Bar length in pixels. With bossSlot 11 and screenWidth 240 it is min(109 - 24, 117 -
            // 24) = 85. The shift binds after the subtraction, so the width term is (screenWidth -
            // 22) / 2.
            int someOffset = minInt((screenWidth - 6 - 16 >> 1) - (bossSlot + 1) * 2, 117 - (bossSlot + 1) * 2);
            short leftIconX  = (short) (centerX - 16/2);
            short rightIconX = (short) (centerX + 16/2);
            drawSprite(4, leftIconX, labelStartY, 16, 14, 0, 36, 0);
            if (256 <= screenWidth)
            {
                drawCharRow(labelText[player.character], stageOffsetX + 1, labelStartY + 14 + 1, difficulty, 16);
                drawCharRow(labelText[opponent.character], stageOffsetX + 256 - 1, labelStartY + 14 + 1, difficulty, 64);
            }
            else if (someOffset < (comboDamageA[difficulty] + 1) * 7)
            {
                drawCharRow(labelText[player.character], screenWidth / 4, labelStartY + 14 + 1, difficulty, 32);
                drawCharRow(labelText[opponent.character], screenWidth * 3 / 4, labelStartY + 14 + 1, difficulty, 32);
            }
            else
            {
                // names beside the health bars
                drawCharRow(labelText[player.character], leftIconX - someOffset, labelStartY + 14 + 1, difficulty, 16); // left
                drawCharRow(labelText[opponent.character], rightIconX + someOffset, labelStartY + 14 + 1, difficulty, 64); // right
            }
            if (menus[1].items[1].value == 0)
            {
                // bonusTimer is in milliseconds: 45300 shows "45". This gives a single digit only
                // while the timer is below 100000.
                drawCharAt((char)('0' + bonusTimer / 10000L), centerX - charWidth, labelStartY + 14 + 3, fontStyle); // tens
                drawCharAt((char)('0' + bonusTimer % 10000L / 1000L), centerX, labelStartY + 14 + 3, fontStyle); // one's place
            }
            else
            {
                drawCharAt('|', centerX - charWidth/2, labelStartY + 14+3, fontStyle);
            }
            setDrawColor(240, 64, 0, true);
            drawRectOutline(leftIconX-someOffset, labelStartY+3, someOffset, 8); // left bar background
            drawRectOutline(rightIconX,           labelStartY+3, someOffset, 8); // right bar background

            setDrawColor(240, 240, 240, true); // Edge set white
            drawLine(leftIconX - someOffset -1, labelStartY + 3, // left
                     leftIconX - someOffset -1, labelStartY+3 + 8-1);
            drawLine(leftIconX - someOffset,    labelStartY + 2, // left
                     leftIconX          -1, labelStartY   + 2);
            drawLine(leftIconX - someOffset,    labelStartY+3 + 8, // left
                     leftIconX-1,              labelStartY + 3+8);
            drawLine(rightIconX + someOffset,   labelStartY + 3,         // right
                     rightIconX+someOffset, labelStartY+3+8-1);
            drawLine(rightIconX,               labelStartY+2,        // right
                     rightIconX+someOffset -1, labelStartY + 2);
            drawLine(rightIconX,               labelStartY+3+8,
                     rightIconX+someOffset -1, labelStartY+3+8);

            setDrawColor(240, 216, 0, true);
            // A full bar is 96 health. With someOffset 85 and 48 health it is 85*48/96 = 42
            // pixels. The left bar grows leftward from the centre icon and the right bar grows
            // rightward. Drawing the red background first leaves the lost part visible.
            int u = someOffset * (player.health + player.recoverableHealth) / 96;
            drawRectOutline(leftIconX-u, labelStartY+3, u, 8);
            drawRectOutline(rightIconX, labelStartY+3, someOffset * (opponent.health + opponent.recoverableHealth) / 96, 8);

            // Round marks are bossSlot+1 pixels apart. On both sides the first win sits farther
            // from the centre and the second one nearer.
            if (player.roundsWon >= 1)
            {
                drawSprite(4, leftIconX - someOffset -1 - 2* (bossSlot+1), labelStartY+1, bossSlot, colCount,frameCounter2, cellSize, 0);
            }
            if (player.roundsWon >= 2)
            {
                drawSprite(4, leftIconX - someOffset -1 - 1* (bossSlot+1), labelStartY+1, bossSlot, colCount,frameCounter2, cellSize, 0);
            }
            if (opponent.roundsWon >= 1)
            {
                drawSprite(4, rightIconX + someOffset +2 + 1*(bossSlot+1), labelStartY+1, bossSlot, colCount,frameCounter2, cellSize, 0);
            }
            if (opponent.roundsWon >= 2)
            {
                drawSprite(4, rightIconX + someOffset +2, labelStartY+1, bossSlot, colCount,frameCounter2, cellSize, 0);
            }
            // score
            if (labelY((short)3) > 0)
            {
              drawString(String.valueOf(score), centerX, labelY((short)3), fontStyle, 32);
            }
        }
        if (gameState == 128) // ROUND n
        {
            drawString("ROUND " + (bonusFlag + 1), centerX, centerY - 10, aiMove, 32);
        }
        if (gameState == 132) // FIGHT!
        {
            drawString("FIGHT!", centerX, centerY - 10, aiMove, 32);
        }
        if (gameState == 5) // TIME OVER
        {
            drawString("TIME OVER", centerX, labelStartY + 14 + 33, aiMove, 32);
        }
        if (gameState == 6 || (loadStep != 0 && (gameState == 271 || gameState == 270)))
        {
            if (loadStep == 0) // winner's name
            {
                drawString( new String(labelText[player.character]) + " WINS", centerX, labelStartY + 14 + 33, aiMove, 32);
            }
            else if (loadStep == 1) // YOU LOSE
            {
                drawString("YOU LOSE", centerX, labelStartY + 14 + 33, aiMove, 32);
            }
            else if (loadStep == 2) // DRAW
            {
                drawString("DRAW", centerX, labelStartY + 14 + 33, aiMove, 32);
            }
            else if (loadStep == 3) // DOUBLE KO
            {
                drawString("DOUBLE KO", centerX, labelStartY + 14 + 33, aiMove, 32);
            }
        }
        if (gameState == 11) // PERFECT!
        {
            drawString("PERFECT!", centerX, labelStartY + 14 + 33, aiMove, 32);
        }
        if (loadStep == 0)
        {
            if (gameState == 3 || gameState == 12 || gameState == 269 || gameState == 271) // tally
            {
                if (menus[1].items[1].value == 0)
                {
                    drawString("TIME", centerX - aiTargetFlag, labelStartY + 14 + 23, aiMove, 64);
                    drawString(String.valueOf(roundBonus), centerX + aiTargetFlag, labelStartY + 14 + 23, aiMove, 16);
                }
                drawString("VITAL", centerX - aiTargetFlag, labelStartY + 14 + 33, aiMove, 64);
                drawString(String.valueOf(frameTicks), centerX + aiTargetFlag, labelStartY + 14 + 33, aiMove, 16);
            }
            if (gameState == 12 || gameState == 269 || gameState == 271) // final numeric value
            {
                drawString("BONUS", centerX - aiTargetFlag, labelStartY + 14 + 53, aiMove, 64);
                drawString(String.valueOf(roundBonus + frameTicks), centerX + aiTargetFlag, labelStartY + 14 + 53, aiMove, 16);
            }
        }
        if (gameState == 6409 || gameState == 6154 || gameState == 6423)
        {
            // The quote is picked once and kept while pendingData is non-null, so it stays the
            // same from frame to frame. This first pass draws at y 0 only to measure its height.
            if (pendingData == null)
            {
                pendingData = (loadStep == 0 ? player : opponent).winQuotes[(nextRandomByte() % 2)];
                // Text stays inside the 256-wide stage and at least 10 pixels from each screen
                // edge.
                int start = maxInt(stageOffsetX+2, 10);
                int end   = minInt(stageOffsetX+256-4, screenWidth-10);
                lastDrawnHeight = drawWrappedBytes(pendingData, 0,
                                    start, 0,
                                    start, 0,
                                    end, screenHeight,
                                    aiMove, 8);
            }
            int start = maxInt(stageOffsetX+2, 10);
            int end   = minInt(stageOffsetX+256-4, screenWidth-10);
            // The quote ends at groundY+64, but its top never rises above y 5.
            int startY = maxInt(groundY+64 - lastDrawnHeight, 5);
            drawWrappedBytes(pendingData, 0,
                                    start, startY,
                                    start, startY,
                                    end,   screenHeight,
                                    aiMove, 16);
        }
        if (gameState == 26658 || gameState == 26913 || gameState == 26915)
        {
            int offsetY = groundY;
            // Rows are 27 pixels apart. All of them shift up by half of activeFighterSlot.
            drawString("RANKING",  centerX, offsetY+27-activeFighterSlot/2, aiMove, 32);
            drawString("1ST", centerX-6*(aiTargetFlag+1), offsetY+54-activeFighterSlot/2, aiMove, 16);
            drawString("2ND", centerX-6*(aiTargetFlag+1), offsetY+81-activeFighterSlot/2, aiMove, 16);
            drawString("3RD", centerX-6*(aiTargetFlag+1), offsetY+108-activeFighterSlot/2, aiMove, 16);
            drawString("4TH", centerX-6*(aiTargetFlag+1), offsetY+135-activeFighterSlot/2, aiMove, 16);
            drawString("5TH", centerX-6*(aiTargetFlag+1), offsetY+162-activeFighterSlot/2, aiMove, 16);
            drawCharRow(highScoreNames[0], centerX-2*(aiTargetFlag+1), offsetY+54-activeFighterSlot/2, aiMove, 16);
            drawCharRow(highScoreNames[1], centerX-2*(aiTargetFlag+1), offsetY+81-activeFighterSlot/2, aiMove, 16);
            drawCharRow(highScoreNames[2], centerX-2*(aiTargetFlag+1), offsetY+108-activeFighterSlot/2, aiMove, 16);
            drawCharRow(highScoreNames[3], centerX-2*(aiTargetFlag+1), offsetY+135-activeFighterSlot/2, aiMove, 16);
            drawCharRow(highScoreNames[4], centerX-2*(aiTargetFlag+1), offsetY+162-activeFighterSlot/2, aiMove, 16);
            drawString(String.valueOf(highScores[0]), centerX+2*(aiTargetFlag+1), offsetY+54-activeFighterSlot/2, aiMove, 16);
            drawString(String.valueOf(highScores[1]), centerX+2*(aiTargetFlag+1), offsetY+81-activeFighterSlot/2, aiMove, 16);
            drawString(String.valueOf(highScores[2]), centerX+2*(aiTargetFlag+1), offsetY+108-activeFighterSlot/2, aiMove, 16);
            drawString(String.valueOf(highScores[3]), centerX+2*(aiTargetFlag+1), offsetY+135-activeFighterSlot/2, aiMove, 16);
            drawString(String.valueOf(highScores[4]), centerX+2*(aiTargetFlag+1), offsetY+162-activeFighterSlot/2, aiMove, 16);
        }
    }

    private void paintHighScoreScreen()
    {
        if (gameState == 34716 || gameState == 51101) // HIGH SCORE
        {
            drawString("HIGH SCORE", centerX, labelY((short) 3) - fontHeight - 2, fontStyle, 32);
            drawString(String.valueOf(score), centerX, labelY((short) 3), fontStyle, 32);
        }
        if (gameState == 34716)
        {
            int dis = labelY((short) 5);
            // The profile text is clipped to at most three lines below dis, and to 10 pixels above
            // the screen bottom. listOffsetY scrolls it upward.
            int bottomY = minInt(screenHeight - 10, (dis + (fontHeight + 1) * 3) + 1);
            lastDrawnHeight = drawWrappedBytes(player.profileText, 0,
                                 backdropX + 10,  bottomY - listOffsetY,
                                 backdropX + 10,  dis,
                                 backdropX + backdropW - 10, bottomY, 
                                 fontStyle, 16);
        }
        if (gameState == 51101) // name entry
        {
            int dis = labelY((short) 5);
            // loadStep must be 0..4 here. It indexes highScoreNames below, and any other value
            // leaves the rank prefix unchanged.
            switch (loadStep)
            {
            case 0:
                fillNameBuffer(nameBuffer, "1ST");
                break;

            case 1:
                fillNameBuffer(nameBuffer, "2ND");
                break;

            case 2:
                fillNameBuffer(nameBuffer, "3RD");
                break;

            case 3:
                fillNameBuffer(nameBuffer, "4TH");
                break;

            case 4:
                fillNameBuffer(nameBuffer, "5TH");
                break;
            }
            drawCharRow(nameBuffer, backdropX + 10, dis, fontStyle, 16);
            // The selected initial blinks: it shows during the first 100 ms of every 200 ms. The
            // initials sit in columns 4 to 6, after the three-character rank.
            if (cursorIndex != 0 || nowMillis % 200L < 100L)
            {
                drawCharAt(highScoreNames[loadStep][0], backdropX + 10 + (charWidth + 1) * 4, dis, fontStyle);
            }
            if (cursorIndex != 1 || nowMillis % 200L < 100L)
            {
                drawCharAt(highScoreNames[loadStep][1], backdropX + 10 + (charWidth + 1) * 5, dis, fontStyle);
            }
            if (cursorIndex != 2 || nowMillis % 200L < 100L)
            {
                drawCharAt(highScoreNames[loadStep][2], backdropX + 10 + (charWidth + 1) * 6, dis, fontStyle);
            }
            // Column 7 holds a ']' that appears, blinking, only while the cursor is on it.
            if (cursorIndex == 3 && nowMillis % 200L < 100L)
            {
                drawCharAt(']', backdropX + 10 + (charWidth + 1) * 7, dis, fontStyle);
            }
        }
        // The pause menu is drawn last so it covers everything else.
        if (paused2)
        {
            drawMenuScreen(0);
        }
    }

    // Draws and advances a fighter's hit spark, projectile, dust and stun stars
    private void updateFighter4(Fighter fighter)
    {
        // These returns skip both drawing and advancing. The pause check further down stops only
        // the advancing, so a paused fight still shows its effects, frozen.
        if ((gameState & 0x2000) != 0)
        {
            return;
        }
        if ((gameState & 0x200) != 0 && !fighter.visible)
        {
            return;
        }
        // A frame value of 127 marks an effect as inactive. Every effect is drawn only while its
        // frame is below 127.
        if (fighter.spark.frame < 127)
        {
            drawSprite(6, stageOffsetX + fighter.spark.x + animFrames[fighter.spark.sheet][fighter.spark.frame][4], fighter.spark.y + animFrames[fighter.spark.sheet][fighter.spark.frame][5], animFrames[fighter.spark.sheet][fighter.spark.frame][2], animFrames[fighter.spark.sheet][fighter.spark.frame][3], animFrames[fighter.spark.sheet][fighter.spark.frame][0], animFrames[fighter.spark.sheet][fighter.spark.frame][1], 0);
        }
        if (fighter.projectile.frame < 127)
        {
            // The frame comes from progress as a 16.16 fraction times the frame count: with 4
            // frames and progress 32768, 4*32768>>16 = 2. Progress is reset at 65534, so the frame
            // stays below the count.
            fighter.projectile.frame = fighter.projectile.progress * jumpTable[fighter.projectile.anim][0] >> 16;
            if (fighter.projectile.direction == 0)
            {
                drawSprite(9 + fighter.playerIndex, stageOffsetX + fighter.projectile.x + animFrames[fighter.projectile.anim][fighter.projectile.frame][4], fighter.projectile.y + animFrames[fighter.projectile.anim][fighter.projectile.frame][5], animFrames[fighter.projectile.anim][fighter.projectile.frame][2], animFrames[fighter.projectile.anim][fighter.projectile.frame][3], animFrames[fighter.projectile.anim][fighter.projectile.frame][0], animFrames[fighter.projectile.anim][fighter.projectile.frame][1], 0);
            }
            else
            {
                // Direction 1 uses x offset 6 and a mirrored draw. Index 2 is the frame width,
                // which the off-stage test also uses.
                drawSprite(9 + fighter.playerIndex, stageOffsetX + fighter.projectile.x + animFrames[fighter.projectile.anim][fighter.projectile.frame][6], fighter.projectile.y + animFrames[fighter.projectile.anim][fighter.projectile.frame][5], animFrames[fighter.projectile.anim][fighter.projectile.frame][2], animFrames[fighter.projectile.anim][fighter.projectile.frame][3], animFrames[fighter.projectile.anim][fighter.projectile.frame][0], animFrames[fighter.projectile.anim][fighter.projectile.frame][1], 1);
            }
        }
        for (int i = 0; i < 3; i++)
        {
            // Dust waits until its startTime before it is drawn or advanced. It always uses
            // animation 11.
            if (fighter.dust[i].frame < 127 && nowMillis > fighter.dust[i].startTime)
            {
                drawSprite(6, stageOffsetX + fighter.dust[i].x + animFrames[11][fighter.dust[i].frame][4], fighter.dust[i].y + animFrames[11][fighter.dust[i].frame][5], animFrames[11][fighter.dust[i].frame][2], animFrames[11][fighter.dust[i].frame][3], animFrames[11][fighter.dust[i].frame][0], animFrames[11][fighter.dust[i].frame][1], 0);
            }
        }
        // Stars are drawn only in this state, but their counters below advance for 2 seconds after
        // any stun.
        if (nowMillis - fighter.stunTime < 2000L && gameState == 1153) // stun宣言
        {
            for (int j = 0; j < 3; j++)
            {
                // Counters run 0..19. Values up to 10 use the first star image and higher ones the
                // second, so animationFrames needs at least 20 rows.
                byte starFrame = (byte)(fighter.stunFrames[j] <= 10 ? 0 : 1);
                if (fighter.facing == 0)
                {
                    // Body height is scaled by 90/65536: a table value of 65536 lifts the stars 90
                    // pixels.
                    drawSprite(6, stageOffsetX + fighter.x + animationFrames[fighter.stunFrames[j]][0], fighter.y - (bodyOffsets[fighter.character][1] * 90 >> 16) + animationFrames[fighter.stunFrames[j]][1] - 10, animFrames[12][starFrame][2], animFrames[12][starFrame][3], animFrames[12][starFrame][0], animFrames[12][starFrame][1], 0);
                }
                else
                {
                    // When facing the other way, x is mirrored within the body width from
                    // animData, less the star's own width.
                    drawSprite(6, stageOffsetX + fighter.x + animData[fighter.character][2] - animationFrames[fighter.stunFrames[j]][0] - animFrames[12][starFrame][2], fighter.y - (bodyOffsets[fighter.character][1] * 90 >> 16) + animationFrames[fighter.stunFrames[j]][1] - 10, animFrames[12][starFrame][2], animFrames[12][starFrame][3], animFrames[12][starFrame][0], animFrames[12][starFrame][1], 0);
                }
            }
        }
        // Drawing is done above, so pausing freezes spark, projectile, dust and stars in place
        // without hiding them.
        if (paused2)
        {
            return;
        }
        if (fighter.spark.frame < 127)
        {
            fighter.spark.frame++;
            // The spark advances one frame per call and turns inactive once it reaches its frame
            // count.
            if (fighter.spark.frame >= fighter.spark.frameCount)
            {
                fighter.spark.frame = 127;
            }
        }
        if (fighter.projectile.frame < 127)
        {
            fighter.projectile.progress += scaleByTimer(jumpTable[fighter.projectile.anim][1], jumpTable[fighter.projectile.anim][0]);
            // On wrapping, animation 6 chains into 7 from frame 0. Other animations loop when
            // jumpTable[anim][2] is non-zero and end (frame 127) otherwise.
            if (fighter.projectile.progress >= 65534)
            {
                fighter.projectile.progress = 0;
                if (fighter.projectile.anim == 6)
                {
                    fighter.projectile.anim = 7;
                    fighter.projectile.frame = 0;
                    fighter.projectile.progress = 0;
                }
                else if (jumpTable[fighter.projectile.anim][2] == 0)
                {
                    fighter.projectile.frame = 127;
                }
            }
        }
        if (fighter.projectile.frame < 127)
        {
            if (fighter.projectile.direction == 0)
            {
                // Position moves by speed*frameDelta/64 in long arithmetic, so the speed does not
                // depend on the frame rate.
                fighter.projectile.fixedX += fighter.projectile.speed * frameDelta >> 6;
            }
            else
            {
                fighter.projectile.fixedX -= fighter.projectile.speed * frameDelta >> 6;
            }
            // The stage is 256 wide. The projectile ends once its left edge passes the right side
            // or its right edge passes 0.
            if (fighter.projectile.x >= 256)
            {
                fighter.projectile.frame = 127;
            }
            else if (fighter.projectile.x + animFrames[fighter.projectile.anim][fighter.projectile.frame][2] <= 0)
            {
                fighter.projectile.frame = 127;
            }
            else
            {
                int startX = fighter.projectile.x;
                // Middle x of the current drawn frame, using the offset that matches the
                // direction.
                fighter.projectile.centerX = startX + (fighter.projectile.direction != 0 ? animFrames[fighter.projectile.anim][fighter.projectile.frame][6] : animFrames[fighter.projectile.anim][fighter.projectile.frame][4]) + animFrames[fighter.projectile.anim][fighter.projectile.frame][2] / 2;
            }
        }
        for (int i = 0; i < 3; i++)
        {
            if (fighter.dust[i].frame < 127 && nowMillis > fighter.dust[i].startTime)
            {
                // Dust frames advance once per call and are not scaled by time, while position is
                // scaled by frameDelta.
                fighter.dust[i].frame++;
                if (fighter.dust[i].frame >= jumpTable[11][0])
                {
                    fighter.dust[i].frame = 127;
                }
                fighter.dust[i].fixedX += fighter.dust[i].speed * frameDelta >> 6;
            }
        }
        // STUN宣言
        if (nowMillis - fighter.stunTime < 2000L)
        {
            for (int i = 0; i < 3; i++)
            {
                fighter.stunFrames[i]++;
                if (fighter.stunFrames[i] >= 20)
                {
                    fighter.stunFrames[i] = 0;
                }
            }
        }
    }
}
