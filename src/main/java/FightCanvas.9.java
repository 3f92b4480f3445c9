import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {
  public static final byte[] flagBytes;

  public static final short[] fontOffsets;

  public static final short[][] animTable2;

  public static final short[][] hitboxData;

  public static final char[][] textLines;

  public static final char[][] labelText;

  public static final byte[] actionCodes;

  public static final byte[] animationTable;

  public static final byte[][] animData;

  public static final int[][] attackTable;

  public static final int[][] colorTable;

  public static final int[] damageTable;

  public static final short[][] attackBoxes;

  public static final int[][] jumpTable;

  public static final short[][][] animFrames;

  public static final short[] animTable;

  public static final short[] dizzyThresholds;

  public static final short[] aiAttackChance;

  public static final String[] stringTable;

  public static final byte[] comboDamageA = new byte[] { 3, 9, 6 };

  public static final byte[] blockStunTable = new byte[] { 5, 8, 7 };

  public static final byte[] blockSteps = new byte[] { 5, 8, 7 };

  public StreetFighterMIDlet midlet;

  public Runtime runtime = Runtime.getRuntime();

  public boolean paused;

  public boolean paused2;

  public boolean paused3;

  public byte facingRight;

  public byte charWidth;

  public byte aiTargetFlag;

  public byte activeFighterSlot;

  public byte difficulty;

  public int screenWidth;

  public long nowMillis;

  public long frameDelta;

  public FightCanvas.MenuScreen[] menus;

  public int stageOffsetX;

  public int groundY;

  public long hitStopTimer;

  public int gameState;

  public int score;

  public int[] resultBuffer = new int[1];

  public static final String[] stageNames = new String[] { "ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog", "vega", "sagat", "bison" };

  public static int frameCounter2 = 0;

  public static int cellSize = 20;

  public static int bossSlot = 11;

  public static int colCount = 12;

  private void drawFighter(FightCanvas.Fighter p1) {
    // && binds before ||: flag 0x2000 hides every fighter, while 0x200 hides only non-player
    // fighters.
    if ((this.gameState & 0x2000) != 0 || (this.gameState & 0x200) != 0 && 
      !p1.isPlayer)
      return; 
    if (p1.spriteSide == 0) {
      // Sprite side 0 uses animData columns 0-3 and the other side columns 4-7. The bottom edge is
      // anchored at groundY + 182.
      drawSprite(12, this.stageOffsetX + p1.posX, this.groundY + 192 - 10 - animData[p1.charIndex][3], animData[p1.charIndex][2], animData[p1.charIndex][3], animData[p1.charIndex][0], animData[p1.charIndex][1], 0);
    } else {
      drawSprite(12, this.stageOffsetX + p1.posX, this.groundY + 192 - 10 - animData[p1.charIndex][7], animData[p1.charIndex][6], animData[p1.charIndex][7], animData[p1.charIndex][4], animData[p1.charIndex][5], 0);
    } 
  }

  private void updateFighter2(FightCanvas.Fighter f) {
    int spriteId = 0;
    if ((this.gameState & 0x2000) != 0 || (this.gameState & 0x200) != 0 && 
      !f.isPlayer)
      return; 
    // Pending effects replace normal drawing, in priority order: hit, then low, then throw.
    if (f.hasPendingHit || f.pendingLow || f.pendingThrow) {
      if (f.hasPendingHit) {
        spriteId = 14;
      } else if (f.pendingLow) {
        spriteId = 13;
      } else if (f.pendingThrow) {
        spriteId = 17;
      } 
      if (f.paletteInfo.mode == 0) {
        drawSprite(9 + f.paletteInfo.offset, this.stageOffsetX + f.posX + animFrames[spriteId][f.frameIndex][4], f.posY - animFrames[spriteId][f.frameIndex][3] + animFrames[spriteId][f.frameIndex][5], animFrames[spriteId][f.frameIndex][2], animFrames[spriteId][f.frameIndex][3], animFrames[spriteId][f.frameIndex][0], animFrames[spriteId][f.frameIndex][1], 0);
      } else {
        drawSprite(9 + f.paletteInfo.offset, this.stageOffsetX + f.posX + animFrames[spriteId][f.frameIndex][6], f.posY - animFrames[spriteId][f.frameIndex][3] + animFrames[spriteId][f.frameIndex][5], animFrames[spriteId][f.frameIndex][2], animFrames[spriteId][f.frameIndex][3], animFrames[spriteId][f.frameIndex][0], animFrames[spriteId][f.frameIndex][1], 1);
      } 
      // Each jumpTable row gives the overlay's frame count and its speed.
      byte frame = (byte)jumpTable[spriteId][0];
      int count = jumpTable[spriteId][1];
      f.fixedPos += scaleByTimer(count, frame);
      // Overlay progress wraps to frame 0 at 65534 instead of holding the last frame. frameIndex =
      // fixedPos * frameCount >> 16, so 32768 with 4 frames gives frame 2.
      if (f.fixedPos >= 65534) {
        f.frameIndex = 0;
        f.fixedPos = 0;
      } else {
        f.frameIndex = f.fixedPos * frame >> 16;
      } 
      return;
    } 
    short spriteId1 = f.frameTable[f.actionIndex][6];
    // The speed column is stored in hundredths; 0 means a still pose, and the method returns
    // before advancing.
    int speed = f.frameTable[f.actionIndex][7] * 100;
    short direction = f.frameTable[f.actionIndex][5];
    short s = f.frameTable[f.actionIndex][f.frameIndex];
    // Column 4 of an attackIds row holds how many box slots that row uses.
    for (int b = 0; b < f.attackIds[s][4]; b++) {
      short n;
      byte attack = f.attackIds[s][b];
      // Box types 6, 10 and 11 are never drawn.
      if ((n = f.attackData[attack][6]) == 6 || n == 10 || n == 11)
        continue; 
      if (n == 12 || n == 13 || n == 14) {
        if (f.spriteSide == 0) {
          drawSprite(15 + f.frameOffset, this.stageOffsetX + f.posX + f.attackData[attack][4], f.posY - f.attackData[attack][3] + f.attackData[attack][5], f.attackData[attack][2], f.attackData[attack][3], f.attackData[attack][0], f.attackData[attack][1], 0);
        } else {
          // Mirrored boxes are reflected inside the sprite width from animData column 2: x = posX
          // - offset + spriteWidth - boxWidth.
          drawSprite(15 + f.frameOffset, this.stageOffsetX + f.posX - f.attackData[attack][4] + animData[f.charIndex][2] - f.attackData[attack][2], f.posY - f.attackData[attack][3] + f.attackData[attack][5], f.attackData[attack][2], f.attackData[attack][3], f.attackData[attack][0], f.attackData[attack][1], 1);
        } 
      } else if (f.spriteSide == 0) {
        drawSprite(7 + f.frameOffset, this.stageOffsetX + f.posX + f.attackData[attack][4], f.posY - f.attackData[attack][3] + f.attackData[attack][5], f.attackData[attack][2], f.attackData[attack][3], f.attackData[attack][0], f.attackData[attack][1], 0);
      } else {
        drawSprite(7 + f.frameOffset, this.stageOffsetX + f.posX - f.attackData[attack][4] + animData[f.charIndex][2] - f.attackData[attack][2], f.posY - f.attackData[attack][3] + f.attackData[attack][5], f.attackData[attack][2], f.attackData[attack][3], f.attackData[attack][0], f.attackData[attack][1], 1);
      } 
    } 
    if (speed == 0)
      return; 
    if (this.hitStopTimer != 0L)
      return; 
    if (this.paused2)
      return; 
    // Animation progress is a fixed-point value from 0 to 65534 over the action's frames.
    if (f.hitDirection == 0) {
      if (f.moveKind == 4 && f.stunFrames != 0) {
        // While stunned in moveKind 4, progress follows elapsed frame time directly: speed *
        // frameDelta / 64.
        f.fixedPos = (int)(f.fixedPos + (speed * this.frameDelta >> 6L));
      } else {
        f.fixedPos += scaleByTimer(speed, spriteId1);
      } 
      if (f.fixedPos >= 65534)
        if (direction == 0) {
          if (!f.isPlayer && f.canCounter && f.moveKind != 4) {
            if (f.moveKind == 1) {
              changeAction(f, (byte)5);
              if (!isMoveActive(f.moveId))
                f.canCounter = false; 
            } else if (f.moveKind == 2) {
              changeAction(f, (byte)20);
            } else {
              if (!changeAction(f, (byte)0)) {
                f.fixedPos = 0;
                f.hitCount++;
                f.needsRedraw = true;
              } 
              if (!isMoveActive(f.moveId))
                f.canCounter = false; 
            } 
          } else if (f.isPlayer && f.canCounter && f.moveKind != 4) {
            if (f.moveKind == 1) {
              changeAction(f, (byte)5);
              f.canCounter = false;
            } else if (f.moveKind == 2) {
              changeAction(f, (byte)20);
            } else {
              changeAction(f, (byte)0);
              f.canCounter = false;
            } 
          } else {
            f.fixedPos -= 65534;
            f.hitCount++;
            f.needsRedraw = true;
            f.hitStunFlag = false;
          } 
        } else if (direction == 1) {
          // Ping-pong animation: start playing backwards from the last frame.
          f.hitDirection = 1;
          // Ping-pong turn-around: this start value sits just below the last frame's boundary, so
          // the last frame is not shown twice. With 4 frames: (16384 - 1) * 3 = 49149, and 49149 *
          // 4 >> 16 = 2.
          f.fixedPos = (65536 / spriteId1 - 1) * (spriteId1 - 1);
        } else if (direction == 3) {
          if (f.frameTable[f.actionIndex][3] != 255)
            f.moveKind = (byte)f.frameTable[f.actionIndex][3]; 
          changeAction(f, (byte)f.frameTable[f.actionIndex][4]);
        }  
    } else if (f.hitDirection == 1) {
      if (f.moveKind == 4 && f.stunFrames != 0) {
        f.fixedPos = (int)(f.fixedPos - (speed * this.frameDelta >> 6L));
      } else {
        f.fixedPos -= scaleByTimer(speed, spriteId1);
      } 
      if (f.fixedPos <= 0)
        if (direction == 0) {
          f.fixedPos = 65534;
          f.hitCount++;
        } else if (direction == 1) {
          if (!f.isPlayer && f.canCounter && f.moveKind != 4) {
            if (f.moveKind == 1) {
              changeAction(f, (byte)5);
              if (!isMoveActive(f.moveId))
                f.canCounter = false; 
            } else if (f.moveKind == 2) {
              changeAction(f, (byte)20);
            } else {
              if (!changeAction(f, (byte)0)) {
                f.hitDirection = 0;
                // Restarts forward play at frame 1 rather than 0, so the turn-around frame is not
                // repeated. With 4 frames: 16385 * 4 >> 16 = 1.
                f.fixedPos = 65536 / spriteId1 + 1;
                f.hitCount++;
              } 
              if (!isMoveActive(f.moveId))
                f.canCounter = false; 
            } 
          } else if (f.isPlayer && f.canCounter && f.moveKind != 4) {
            if (f.moveKind == 1) {
              changeAction(f, (byte)5);
              f.canCounter = false;
            } else if (f.moveKind == 2) {
              changeAction(f, (byte)20);
            } else {
              if (!changeAction(f, (byte)0)) {
                f.hitDirection = 0;
                f.fixedPos = 65536 / spriteId1 + 1;
                f.hitCount++;
              } 
              f.canCounter = false;
            } 
          } else {
            f.hitDirection = 0;
            f.fixedPos = 65536 / spriteId1 + 1;
            f.hitCount++;
            f.hitStunFlag = false;
          } 
        } else if (direction == 3) {
          if (f.frameTable[f.actionIndex][3] != 255)
            f.moveKind = (byte)f.frameTable[f.actionIndex][3]; 
          changeAction(f, (byte)f.frameTable[f.actionIndex][4]);
        }  
    } 
    // The clamp keeps frameIndex within 0..n-1. The largest value is 65534 * n >> 16, which is 3
    // for n = 4 and never reaches n.
    if (f.fixedPos < 0) {
      f.fixedPos = 0;
    } else if (f.fixedPos > 65534) {
      f.fixedPos = 65534;
    } 
    f.frameIndex = f.fixedPos * spriteId1 >> 16;
  }

  /**
   * Returns false and resets nothing when the fighter is already in newAction. Callers then loop
   * the animation themselves.
   */
  private static boolean changeAction(FightCanvas.Fighter f, byte newAction) {
    if (f.actionIndex == newAction)
      return false; 
    f.actionIndex = newAction;
    f.hitDirection = 0;
    f.frameIndex = 0;
    f.fixedPos = 0;
    f.hitCount = 0;
    f.needsRedraw = true;
    // An action whose end mode is 3 forces moveKind 3, except action 42 of character 4.
    if (f.frameTable[newAction][5] == 3 && (f.charIndex != 4 || f.actionIndex != 42))
      f.moveKind = 3; 
    if (f.isPlayer && f.moveKind != 2)
      f.canCounter = false; 
    if (f.actionIndex == 0 || f.actionIndex == 5)
      f.blockFlag = false; 
    return true;
  }

  /**
   * Edges are inclusive: boxes that only touch count as overlapping, and a zero-size box still
   * hits when its corner lies inside the other.
   */
  private static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
    if ((x2 < x1 || x2 > x1 + w1) && (x2 >= x1 || x2 + w2 < x1))
      return false; 
    if ((y2 < y1 || y2 > y1 + h1) && (y2 >= y1 || y2 + h2 < y1))
      return false; 
    return true;
  }

  private void resolveHit(FightCanvas.Fighter attacker, FightCanvas.Fighter defender, int[] outcome, int[] attackValue, int[] hitX, int[] hitY) {
    outcome[0] = 0;
    hitX[0] = 0;
    hitY[0] = 0;
    short moveType = 0;
    attackValue[0] = attacker.frameTable[attacker.actionIndex][8];
    if (attackValue[0] == 0)
      return; 
    // These flags are set when a hit lands, so one action connects only once. changeAction clears
    // blockFlag on actions 0 and 5, and the loop end clears hitStunFlag.
    if (attacker.guardFlag)
      return; 
    if (attacker.blockFlag)
      return; 
    if (attacker.hitStunFlag)
      return; 
    if (isInAir(attacker)) {
      // In the air, character 7 cannot hit on its last frame, and no fighter can hit while its
      // animation plays backwards.
      if (attacker.charIndex == 7 && attacker.frameTable[attacker.actionIndex][6] == attacker.frameIndex + 1)
        return; 
      if (attacker.hitDirection == 1)
        return; 
    } 
    // In state 2 the defender is first moved into action 6 or 7, so the actionIndex tests below
    // already see that posture.
    if (defender.state == 2) {
      if (defender.isPlayer && (attacker.moveKind == 1 || (attackValue[0] > 200 && attackValue[0] < 300)))
        defender.moveKind = 1; 
      if (defender.moveKind != 0 && (defender.moveKind != 5 || defender.actionIndex != 27)) {
        if (defender.moveKind == 1 || (defender.moveKind == 5 && defender
          .actionIndex == 28)) {
          changeAction(defender, (byte)6);
          defender.stunFrames = 0;
        } 
      } else {
        changeAction(defender, (byte)7);
        defender.stunFrames = 0;
      } 
    } 
    short attackerAttackId = attacker.frameTable[attacker.actionIndex][attacker.frameIndex];
    short defenderAttackId = defender.frameTable[defender.actionIndex][defender.frameIndex];
    for (int ai = 0; ai < attacker.attackIds[attackerAttackId][4]; ai++) {
      byte attackSlot = attacker.attackIds[attackerAttackId][ai];
      moveType = attacker.attackData[attackSlot][6];
      // Only these box types can deal a hit.
      if (moveType != 1 && moveType != 4 && moveType != 7 && moveType != 8 && moveType != 9 && moveType != 11 && moveType != 12 && moveType != 14)
        continue; 
      for (int di = 0; di < defender.attackIds[defenderAttackId][4]; di++) {
        byte defenderSlot = defender.attackIds[defenderAttackId][di];
        // Defender boxes of type 3 are never hit.
        if (defender.attackData[defenderSlot][6] == 3)
          continue; 
        short atkBoxX = attacker.attackData[attackSlot][2];
        short atkBoxY = attacker.attackData[attackSlot][3];
        short defBoxX = defender.attackData[defenderSlot][2];
        short defBoxY = defender.attackData[defenderSlot][3];
        int atkX = (attacker.spriteSide == 0) ? (attacker.posX + attacker.attackData[attackSlot][4]) : (attacker.posX - attacker.attackData[attackSlot][4] + animData[attacker.charIndex][2] - attacker.attackData[attackSlot][2]);
        int atkY = attacker.posY - attacker.attackData[attackSlot][3] + attacker.attackData[attackSlot][5];
        int defX = (defender.spriteSide == 0) ? (defender.posX + defender.attackData[defenderSlot][4]) : (defender.posX - defender.attackData[defenderSlot][4] + animData[defender.charIndex][2] - defender.attackData[defenderSlot][2]);
        int defY = defender.posY - defender.attackData[defenderSlot][3] + defender.attackData[defenderSlot][5];
        if (!rectsOverlap(atkX, atkY, atkBoxX, atkBoxY, defX, defY, defBoxX, defBoxY))
          continue; 
        hitX[0] = defX + ((defender.spriteSide == 0) ? defBoxX : 0);
        hitY[0] = atkY + (attacker.attackData[attackSlot][3] >> 1);
        // Once any defender box of type 2 or 10 is touched, outcome stays -1 for this attack box.
        // A later ordinary overlap cannot turn it back into a hit.
        if (defender.attackData[defenderSlot][6] == 2 || defender
          .attackData[defenderSlot][6] == 10) {
          outcome[0] = -1;
          continue;
        } 
        if (outcome[0] == -1)
          continue; 
        outcome[0] = 1;
      } 
      // Only the first attack box that makes contact is evaluated. moveType keeps that box's type
      // for the checks below.
      if (outcome[0] != 0)
        break; 
    } 
    if (outcome[0] == 0)
      return; 
    if (attackValue[0] < 100) {
      if (isPunching(attacker)) {
        if (defender.actionIndex == 7 || defender.actionIndex == 6)
          outcome[0] = -1; 
      } else if (isDefending(attacker)) {
        if (defender.actionIndex == 7) {
          outcome[0] = -1;
        } else {
          outcome[0] = 1;
        } 
      } else if (isKicking(attacker)) {
        if (defender.actionIndex == 6)
          outcome[0] = -1; 
        if (defender.actionIndex == 7) {
          if (attacker.actionIndex == 11 || attacker.actionIndex == 12 || attacker
            .actionIndex == 13)
            outcome[0] = -1; 
          if (attacker.actionIndex == 17 || attacker.actionIndex == 18 || attacker
            .actionIndex == 19)
            outcome[0] = 1; 
        } 
      } else if (defender.actionIndex == 6 && attacker.charge > 0) {
        outcome[0] = 1;
      } 
    } else if (attackValue[0] <= 100 || attackValue[0] >= 200) {
      if (attackValue[0] > 200 && attackValue[0] < 300) {
        if (defender.actionIndex == 6) {
          outcome[0] = -1;
        } else {
          outcome[0] = 1;
        } 
      } else if (attackValue[0] > 400 && attackValue[0] < 500 && defender
        .actionIndex == 19) {
        outcome[0] = 0;
        return;
      } 
    } 
    if (moveType == 7 || moveType == 14) {
      if (defender.actionIndex == 7 || defender.actionIndex == 6)
        outcome[0] = -1; 
    } else if (moveType == 8) {
      if (defender.actionIndex == 7)
        outcome[0] = -1; 
    } else if (moveType == 9) {
      if (defender.actionIndex == 6)
        outcome[0] = -1; 
    } else if (moveType == 10) {
      outcome[0] = 1;
    } 
    if (outcome[0] == -1) {
      // A blocked hit is upgraded to -2 for attack values 101-199 and above 300. applyDamage turns
      // -2 into 4 points, while plain -1 only resets the combo.
      if ((attackValue[0] > 100 && attackValue[0] < 200) || attackValue[0] > 300)
        outcome[0] = -2; 
    } else if (outcome[0] == 1) {
      if (attackValue[0] > 100) {
        // Values above 100 carry their damage in the last two digits, so 215 gives 15. The
        // hundreds digit selects the blocking rules applied above.
        outcome[0] = attackValue[0] % 100;
      } else {
        outcome[0] = attackValue[0];
      } 
    } 
    attacker.hitLanded = true;
    defender.noHit = false;
    if (attacker.moveKind == 2) {
      attacker.guardFlag = true;
    } else if (attacker.moveKind == 0 || attacker.moveKind == 1) {
      attacker.blockFlag = true;
    } else {
      attacker.hitStunFlag = true;
    } 
    if (attacker.charIndex == 7 && (attacker.actionIndex == 36 || attacker.actionIndex == 40))
      attacker.guardFlag = true; 
    // Values 401-499 add a per-character follow-up on the defender, and only for characters 4 and
    // 11.
    if (attackValue[0] > 400 && attackValue[0] < 500)
      switch (attacker.charIndex) {
        case 4:
          defender.pendingLow = true;
          break;
        case 11:
          defender.pendingThrow = true;
          break;
      }  
  }

  private void applyDamage(FightCanvas.Fighter p1, short p2) {
    int i = 0;
    // Damage and score apply only while gameState is exactly 1153.
    if (this.gameState != 1153)
      return; 
    // Score tiers follow the damage value: below 10 gives 100, and 18 or more gives 1000. The
    // total is capped at 9,999,999.
    if (p1.isPlayer && p2 > 0) {
      if (p2 < 10) {
        this.score += 100;
      } else if (p2 < 12) {
        this.score += 200;
      } else if (p2 < 14) {
        this.score += 300;
      } else if (p2 < 16) {
        this.score += 400;
      } else if (p2 < 18) {
        this.score += 500;
      } else {
        this.score += 1000;
      } 
      this.score = minInt(this.score, 9999999);
    } 
    if (p2 > 0) {
      i = p2;
    } else if (p2 == -2) {
      i = 4;
    } else if (p2 == -1) {
      p1.comboHits = 0;
      return;
    } 
    if (!p1.isPlayer)
      i = i * animTable[this.menus[1].items[0].cost] / 256; 
    p1.health += i;
    p1.meter -= i;
    if (this.nowMillis - p1.comboStartTime < 2000L) {
      p1.comboHits = 0;
      p1.comboStartTime = 0L;
    } 
    // Hits above 2 points add to the combo only within 1500 ms of the previous hit; otherwise the
    // combo restarts at this hit.
    p1.comboHits = (p2 > 2 && this.nowMillis - p1.lastHitTime <= 1500L) ? (p1.comboHits + p2) : p2;
    p1.lastHitTime = this.nowMillis;
    // Damage beyond the remaining meter is taken back from health. With meter 5 and 8 points,
    // health rises by 8 then drops by 3, and meter ends at 0.
    if (p1.meter < 0) {
      p1.health += p1.meter;
      p1.meter = 0;
    } 
  }
}
