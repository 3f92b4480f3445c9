import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Holds the fighter-select and ladder screen state and drives the menu loop. The opponent rules
 * assume the first eight slots form the regular roster and slots 8 to 11 come in a fixed order
 * after them.
 */
public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {
  public static final String[] fighterNames = new String[] {
          "ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog", "vega", "sagat", "bison"
  };
  public static int firstFighterIndex = 0;
  public static int initialCount = 20;
  public static int lastFighterIndex = 11;
  public static int fighterCount = 12;
  public static final byte[] primarySettings = new byte[]{3, 9, 6};
  public static final byte[] secondarySettings = new byte[]{5, 8, 7};
  public static final byte[] tertiarySettings = new byte[]{5, 8, 7};
  public static final byte[] byteTable;
  public static final short[] shortTable;
  public static final short[][] shortGrid;
  public static final short[][] hitboxData;
  public static final byte[] animIndexes;
  public static final char[][] fighterLabels;
  public static final char[][] slotCaptions;
  public static final byte[] byteValues;
  public static final byte[][] byteGrid;
  public static final int[][] bodyOffsets;
  public static final int[][] frameOffsets2;
  public static final int[][] colorTable;
  public static final short[] firstShortTable;
  public static final short[] secondShortTable;
  public static final short[] thirdShortTable;
  public static final String[] stringTable;
  public byte fontStyle;
  public byte fontHeight;
  public int centerX;
  public int screenHeight;
  public int centerY;
  public long nowMillis;
  public boolean inMatch;
  public long stateStartTime;
  public boolean[] defeated;
  public boolean[] available;
  public int cursorSlot;
  public int groundY;
  public int gameState;
  public int loadStep;
  public int logoAnimation;
  public int superAnimation;
  public int uprightAnimation;
  public int jumpAnimation;
  public int elapsedCounter;
  public boolean confirmPressed;
  public boolean secondaryConfirm;
  public boolean hasRecord;

  // Picks the next opponent; returns true when one of the last four fighters was chosen.
  private boolean findNextOpponent() {
    opponentFighter.pickStep = 1;

    if (unlockedFighterCount() == 8) {
      int v;

      do {
        v = nextRandomByte() % 8;
      } while (!available[v] || defeated[v] || v == playerFighter.index);

      opponentFighter.index = (byte) v;
      return false;
    } else if (available[8] && !defeated[8]) {
      opponentFighter.index = 8;
      return true;
    } else if (available[9] && !defeated[9]) {
      opponentFighter.index = 9;
      return true;
    } else if (available[10] && !defeated[10]) {
      opponentFighter.index = 10;
      return true;
    } else {
      opponentFighter.index = 11;
      return true;
    }
  }

  /**
   * Returns the first slot below 8 that has rank + 1 available slots up to and including it. Ranks
   * are zero-based. Returns 8 when fewer are available.
   */
  private int findSlotByRank(int rank) {
    int count = 0;

    for (int i = 0; i < 8; ++i) {
      if (available[i]) {
        ++count;
      }

      if (count == rank + 1) {
        return i;
      }
    }

    return 8;
  }

  /**
   * Counts available slots in [0, slot). This count is the slot's rank in the portrait grid.
   */
  private int countAvailableBefore(int slot) {
    int count = 0;
    for (int i = 0; i < slot; i++) {
      if (available[i]) {
        count++;
      }
    }
    return count;
  }

  private int countAvailable() {
    return countAvailableBefore(8);
  }

  /**
   * Portraits sit in columns of two, 24 px wide, centred on centerX. Example: 5 available gives 3
   * columns and a width of 73, so startX = centerX - 36. The slot with rank 3 is in column 1, at
   * startX + 26.
   */
  private int slotX(int slot) {
    int startX = centerX - ((((countAvailable() + 1) >> 1) * 24 + 1) >> 1);
    return startX + ((countAvailableBefore(slot) >> 1) * 24 + 2);
  }

  /**
   * Even ranks go on the top row and odd ranks 32 px below.
   */
  private int slotY(int slot) {
    return (countAvailableBefore(slot) & 1) * 32;
  }

  private void updateMenu() {
    inMatch = false;
    int draggable = 0;

    // Any of these keys counts as a choice in states 17 and 296.
    if (matchesPendingKey(13) ||
            matchesPendingKey(18) || matchesPendingKey(19) || matchesPendingKey(2) || matchesPendingKey(4)) {
      draggable = 1;
    }

    // Key 20 leaves the menu from every state except 24 and 278.
    if (matchesPendingKey(20) && gameState != 24 && gameState != 278) {
      changeState((byte) 1, 25);
      return;
    }

    int i;
    int j;
    int focusSlot = 0;
    byte secondSlot = 0;

    switch (gameState) {
      case 17:
        i = countAvailableBefore(cursorSlot);

        // Ranks are stored column by column, so moving sideways changes the rank by 2. Past an
        // edge it wraps to the same row at the other end. Example: 5 available, rank 1 wraps to 3
        // and rank 0 wraps to 4.
        if (matchesPendingKey(5)) {
          if (i != 0 && i != 1) {
            i -= 2;
          } else {
            i = countAvailable() - (countAvailable() % 2 == i ? 2 : 1);
          }
        } else if (matchesPendingKey(7)) {
          if (i != countAvailable() - 1 && i != countAvailable() - 2) {
            i += 2;
          } else {
            i %= 2;
          }
        } else if (matchesPendingKey(3) || matchesPendingKey(6)) {
          if ((i & 1) != 0) {
            --i;
          } else if (i + 1 < countAvailable()) {
            ++i;
          }
        }

        cursorSlot = findSlotByRank(i);

        focusSlot = cursorSlot;
        secondSlot = -1;
        if (draggable != 0 && available[cursorSlot]) {
          // Until all eight are unlocked, switching fighters marks the previous choice as
          // defeated. Re-selecting a defeated fighter clears its mark and saves.
          if (unlockedFighterCount() != 8) {
            defeated[playerFighter.index] = true;
          }

          playerFighter.index = (byte) cursorSlot;
          playerFighter.pickStep = 0;
          if (defeated[playerFighter.index]) {
            defeated[playerFighter.index] = false;
            writeSaveData();
          }

          // The current opponent is kept only when loadStep is 1 and it differs from the new
          // player fighter. Otherwise a new one is picked, and picking from slots 8 to 11 first
          // shows state 39.
          gameState = loadStep != 1 || playerFighter.index == opponentFighter.index ? (findNextOpponent() ? 39 : 19) : 19;
          stateStartTime = nowMillis;
          return;
        }
        break;
      case 19:
        if (nowMillis - stateStartTime > 1000L) {
          gameState = 276;
          elapsedCounter = 0;
          confirmPressed = false;
          secondaryConfirm = false;
          return;
        } else {
          focusSlot = playerFighter.index;
          secondSlot = opponentFighter.index;
        }
        break;
      case 24:
        // At 5 s the defeat is saved and the next opponent is picked.
        if (nowMillis - stateStartTime > 5000L) {
          defeated[opponentFighter.index] = true;
          writeSaveData();
          gameState = findNextOpponent() ? 39 : 19;
          stateStartTime = nowMillis;
          return;
        } else {
          byte blinkTarget = -1;
          // Between 3 s and 5 s the defeat is shown but not yet saved. Before 3 s the opponent
          // blinks with a 400 ms period, lit for 200 ms.
          if (nowMillis - stateStartTime > 3000L) {
            if (!defeated[opponentFighter.index]) {
              defeated[opponentFighter.index] = true;
            }
          } else {
            blinkTarget = ((nowMillis - stateStartTime) % 400L < 200L) ? opponentFighter.index : -1;
          }
          secondSlot = blinkTarget;
          focusSlot = playerFighter.index;
        }
        break;
      case 39:
        if (nowMillis - stateStartTime > 2000L) {
          gameState = 19;
          stateStartTime = nowMillis;
          return;
        } else {
          focusSlot = playerFighter.index;
          secondSlot = opponentFighter.index;
        }
        break;
      case 276:
        if (confirmPressed) {
          if (hasRecord) {
            cursorSlot = 0;
            gameState = 296;
          } else {
            changeState((byte) 2, 4103);
          }
          return;
        } else {
          // The increment comes from scaleByTimer, so the step size depends on timing.
          elapsedCounter += scaleByTimer(centerY, 1);
          focusSlot = playerFighter.index;
          secondSlot = opponentFighter.index;
          inMatch = true;
        }
        break;
      case 277:
        if (confirmPressed) {
          gameState = 17;
          return;
        } else {
          elapsedCounter += scaleByTimer(centerY, 1);
          focusSlot = cursorSlot;
          secondSlot = -1;
        }
        break;
      case 278:
        if (confirmPressed) {
          gameState = 24;
          stateStartTime = nowMillis;
        } else {
          elapsedCounter += scaleByTimer(centerY, 1);
        }
        focusSlot = playerFighter.index;
        secondSlot = opponentFighter.index;
        break;
      case 296:
        inMatch = true;
        // Any choice key clears the record and saves before changing state.
        if (draggable != 0) {
          hasRecord = false;
          writeSaveData();
          changeState((byte) 2, 4103);
          return;
        }
        break;
    }

    // States with bit 256 set (276, 277, 278, 296) draw over a black frame inside their own view.
    // resetView below undoes it.
    if ((gameState & 256) != 0) {
      setDrawColor(0, 0, 0, true);
      drawRectOutline(logoAnimation, superAnimation, uprightAnimation, jumpAnimation);
      updateView(false);
    }

    i = 0;

    // Extra vertical padding: 0 below 124 px, 2 up to 159 px, 4 from 160 px.
    if (screenHeight >= 124) {
      if (screenHeight >= 160) {
        i = 4;
      } else {
        i = 2;
      }
    }

    setDrawColor(0, 0, 104, true);
    drawRectOutline(logoAnimation, superAnimation, uprightAnimation, jumpAnimation);

    j = centerX - 79;
    // The shift binds after all the additions, so the whole block height is halved to centre it.
    int slotBaseY = centerY - (152 + fontHeight + 6 + i + i >> 1);

    drawSprite(1, j, slotBaseY, 159, 92, 0, 0, 0);

    for (int slot = 0; slot < unlockedFighterCount(); slot++) {
      // Slot 10 is hidden while slot 11 is the second highlight.
      if (available[slot] && (secondSlot != 11 || slot != 10)) {
        int frameOffset = (slot != focusSlot && slot != secondSlot) ? 0 : 15;
        int iconY = animIndexes[slot] * (15 - 4);

        drawSprite(2, j + hitboxData[slot][0], slotBaseY + hitboxData[slot][1], 15, 11, frameOffset, iconY, 0);

        setDrawColor(0, 0, 0, true);
        // Each label is drawn twice, black at +2 and white at +1, to give it a drop shadow.
        drawCharsWrapped(fighterLabels[animIndexes[slot]],
                j + hitboxData[slot][0] + 2 + (15 - 8),
                slotBaseY + hitboxData[slot][1] + 11 + 2,
                (short) 0, 0x24);

        setDrawColor(0xff, 0xff, 0xff, true);
        drawCharsWrapped(fighterLabels[animIndexes[slot]],
                j + hitboxData[slot][0] + 1 + (15 - 8),
                slotBaseY + hitboxData[slot][1] + 11 + 1,
                (short) 0, 0x24);

        if (defeated[slot] && slot != focusSlot && slot != 10) {
          drawSprite(4, j + hitboxData[slot][0] + 1, slotBaseY + hitboxData[slot][1] - 2, 13, 20, 0, 0, 0);
        }
      }
    }

    if (gameState != 277 && gameState != 17) {
      drawSprite(4,
              j + hitboxData[focusSlot][0] - (33 - 29),
              slotBaseY + hitboxData[focusSlot][1] - (33 - 29) - 5,
              24, 36, 13, 0, 0);
    }

    if (gameState == 39) {
      drawSprite(3, j + hitboxData[secondSlot][0] - (33 - 29) + 1, slotBaseY + hitboxData[secondSlot][1] - (33 - 29),
              22, 30, secondSlot * 22, 0, 0);
      setDrawColor(128, 128, 128, false);
      drawRectOutline(j + hitboxData[secondSlot][0] - (33 - 29), slotBaseY + hitboxData[secondSlot][1] - (33 - 29) - 1,
              24, 32);
    }

    if (secondSlot != -1) {
      drawSprite(4,
              j + hitboxData[secondSlot][0] - (33 - 29),
              slotBaseY + hitboxData[secondSlot][1] - (33 - 29) - 5,
              24, 36, 61, 0, 0);
    }

    // The portrait grid starts just below the 92 px high map sprite.
    slotBaseY += 93 + i;
    setDrawColor(128, 128, 128, false);

    for (int slot = 0; slot < 8; slot++) {
      int curX = slotX(slot);
      int curY = slotY(slot);

      if (available[slot]) {
        int frameOffset;

        // Row 30 of sprite 3 is the defeated portrait. The focused slot always shows the normal
        // one.
        if ((defeated[slot] && slot != focusSlot) || !available[slot]) {
          frameOffset = 30;
        } else {
          frameOffset = 0;
        }

        drawRectOutline(curX - 1, slotBaseY + curY - 1, 24, 30 + 2);
        drawSprite(3, curX, slotBaseY + curY, 22, 30, slot * 22, frameOffset, 0);

        if (!available[slot]) {
          drawSprite(4, curX + (33 - 29), slotBaseY + curY + 5, 13, 20, 0, 0, 0);
        }
      }
    }

    if (available[focusSlot]) {
      drawCharsWrapped(slotCaptions[focusSlot], centerX, slotBaseY + 64 + 1 + i, fontStyle, 0x20);
    } else {
      drawString("N/A", centerX, slotBaseY + 64 + 1 + i, fontStyle, 0x20);
    }

    // In states 17 and 277 the cursor frame switches between offsets 13 and 37 every 100 ms.
    drawSprite(4,
            slotX(focusSlot) - 1,
            slotBaseY + (slotY(focusSlot) - 5),
            24, 36,
            13 + ((gameState != 17 && gameState != 277 ||
                    (nowMillis - stateStartTime) % 200L >= 100L) ? 0 : 24),
            0, 0);

    // The portrait grid only has slots 0 to 7, so higher second slots get no marker there.
    if (secondSlot >= 0 && secondSlot < 8) {
      drawSprite(4,
              slotX(secondSlot) - 1,
              slotBaseY + (slotY(secondSlot) - 5),
              24, 36, 61, 0, 0);
    }

    if ((gameState & 256) != 0) {
      resetView();
    }

    if (gameState == 296) {
      drawMenuScreen(4);
    }
  }

  /**
   * Places flying horizontally relative to grounded. When grounded faces away from 0, d is
   * mirrored across its body width. A negative y keeps the current height, and y never goes below
   * 0.
   */
  private void placeHorizontal(Fighter grounded, Fighter flying, int d, int y) {
    flying.x = grounded.facing == 0 ? (grounded.x + d - (flying.facing == 0 ? frameOffsets2[flying.index][0] : frameOffsets2[flying.index][1])) : (grounded.x + bodyOffsets[grounded.index][0] - d - (flying.facing == 0 ? frameOffsets2[flying.index][0] : frameOffsets2[flying.index][1]));

    if (y >= 0) {
      flying.y = grounded.y + y - frameOffsets2[flying.index][2];
    }

    flying.y = maxInt(flying.y, 0);
  }

  /**
   * Same as placeHorizontal, but takes its offsets from colorTable.
   */
  private void placeVertical(Fighter grounded, Fighter flying, int d, int y) {
    flying.x = grounded.facing == 0 ? (grounded.x + d - (flying.facing == 0 ? colorTable[flying.index][0] : colorTable[flying.index][1])) : (grounded.x + bodyOffsets[grounded.index][0] - d - (flying.facing == 0 ? colorTable[flying.index][0] : colorTable[flying.index][1]));

    if (y >= 0) {
      flying.y = grounded.y + y - colorTable[flying.index][2];
    }

    flying.y = maxInt(flying.y, 0);
  }

  /**
   * True exactly for the move types of isPunching, isKicking and isDefending combined. Keep these
   * lists in step.
   */
  private static boolean isInAir(Fighter stickman) {
    switch (stickman.moveType) {
      case 2:
      case 3:
      case 4:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
        return true;
      default:
        return false;
    }
  }

  private static boolean isPunching(Fighter stickman) {
    switch (stickman.moveType) {
      case 2:
      case 3:
      case 4:
      case 14:
      case 15:
      case 16:
        return true;
      default:
        return false;
    }
  }

  private static boolean isKicking(Fighter stickman) {
    switch (stickman.moveType) {
      case 11:
      case 12:
      case 13:
      case 17:
      case 18:
      case 19:
        return true;
      default:
        return false;
    }
  }

  private static boolean isDefending(Fighter stickman) {
    switch (stickman.moveType) {
      case 21:
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
        return true;
      default:
        return false;
    }
  }

  /**
   * Starts three sparks 100 ms apart, centred on the attacker's first frame width, all at groundY
   * + 172. The second and third are pushed 10 to 17 px to opposite sides, mirrored by facing.
   */
  private void setupSparks(Fighter attacker) {
    attacker.sparks[0].phase = 0;
    attacker.sparks[0].startTime = nowMillis;
    attacker.sparks[0].x = attacker.anchorX + (attacker.frameSizes[0][2] >> 1);
    attacker.sparks[0].y = groundY + 192 - 10 - 10;
    attacker.sparks[0].imageId = 7281;
    attacker.sparks[0].velocity = 10000;
    attacker.sparks[1].phase = 0;
    attacker.sparks[1].startTime = nowMillis + 100L;
    attacker.sparks[1].x = attacker.anchorX + (attacker.frameSizes[0][2] >> 1);
    if (attacker.facing == 0) {
      attacker.sparks[1].x -= 10 + (nextRandomByte() & 7);
    } else {
      attacker.sparks[1].x += 10 + (nextRandomByte() & 7);
    }

    attacker.sparks[1].y = groundY + 192 - 10 - 10;
    attacker.sparks[1].imageId = 7281;
    attacker.sparks[1].velocity = 13000;
    attacker.sparks[2].phase = 0;
    attacker.sparks[2].startTime = nowMillis + 200L;
    attacker.sparks[2].x = attacker.anchorX + (attacker.frameSizes[0][2] >> 1);
    if (attacker.facing == 0) {
      attacker.sparks[2].x += 10 + (nextRandomByte() & 7);
    } else {
      attacker.sparks[2].x -= 10 + (nextRandomByte() & 7);
    }

    attacker.sparks[2].y = groundY + 192 - 10 - 10;
    attacker.sparks[2].imageId = 7281;
    attacker.sparks[2].velocity = 8000;
  }
}
