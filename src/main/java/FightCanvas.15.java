import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {

    public static final String[] fighterNames = {"ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog", "vega", "sagat", "bison"};
    public static int frameCounter2 = 0;
    public static int cellSize = 20;
    public static int bossSlot = 11;
    public static int colCount = 12;
    public static final byte[] blockStunTable = {5, 8, 7};
    public static final byte[] blockSteps = {5, 8, 7};
    public static final byte[] flagBytes;
    public static final short[][] hitboxData;
    public static final byte[] animationData;
    public static final byte[] blockFlags;
    public static final byte[] actionCodes;
    public static final byte[][] animData;
    public static final int[][] attackTable;

    public Graphics graphics;
    public boolean inputBlocked;
    public byte stateNext;
    public byte currentState;
    public byte fontStyle;
    public byte charWidth;
    public byte fontHeight;
    public int screenWidth;
    public int centerX;
    public int screenHeight;
    public int centerY;
    public long nowMillis;
    public char[] nameBuffer = new char[72];
    public MenuScreen[] menus;
    public byte currentMenu;
    public boolean inMatch;
    public boolean dirty;
    public long stateStartTime;
    public boolean[] available;
    public int cursorIndex;
    public byte lastInput;
    public int gameState;
    public int loadStep;
    public int backdropX;
    public int backdropY;
    public int backdropW;
    public int backdropH;
    public int listOffsetY;
    public int lastDrawnHeight;
    /**
     * Five ranks of four characters, of which slots 0 to 2 are edited and drawn.
     */
    public char[][] highScoreNames = new char[5][4];
    public byte[] helpData;

    private void updateMenu() {
        int selectedIndex = 0;
        inMatch = false;
        // stays true while no item shows a value column, so the scroll bar sits beside the centered list
        boolean centeredList = true;
        boolean confirm = matchesPendingKey(13) || matchesPendingKey(18) || matchesPendingKey(19) || matchesPendingKey(2) || matchesPendingKey(4);
        switch (gameState) {
            case 25:
                if (matchesPendingKey(6)) {
                    if (menus[currentMenu].itemCount == 1) {
                        // A single-item menu is a scrolling text page, moved 4 px per key and
                        // capped so the text bottom stays at the window bottom.
                        listOffsetY = minInt(listOffsetY + 4, lastDrawnHeight - menus[currentMenu].visible);
                    } else {
                        menus[currentMenu].cursor++;

                        // Wrapping to the first item also resets the window; otherwise the window
                        // scrolls one row once the cursor passes its bottom.
                        if (menus[currentMenu].cursor >= menus[currentMenu].itemCount) {
                            menus[currentMenu].cursor = 0;
                            menus[currentMenu].top = 0;
                        } else if (menus[currentMenu].cursor >= menus[currentMenu].top + menus[currentMenu].visible) {
                            menus[currentMenu].top++;
                        }
                    }
                } else if (matchesPendingKey(3)) {
                    if (menus[currentMenu].itemCount == 1) {
                        listOffsetY = maxInt(listOffsetY - 4, 0);
                    } else {
                        menus[currentMenu].cursor--;

                        if (menus[currentMenu].cursor < 0) {
                            menus[currentMenu].cursor = menus[currentMenu].itemCount - 1;
                            // Wrapping to the last item puts the final page in view: 10 items with
                            // visible 4 gives top 6, and short lists keep top at 0.
                            menus[currentMenu].top = maxInt(menus[currentMenu].itemCount - menus[currentMenu].visible, 0);
                        } else if (menus[currentMenu].cursor < menus[currentMenu].top) {
                            menus[currentMenu].top--;
                        }
                    }
                }

                selectedIndex = menus[currentMenu].cursor;

                if (menus[currentMenu].itemCount > 0) {
                    if (menus[currentMenu].items[selectedIndex].valueCount != 0) {
                        // Key 7 and confirm both advance a value item, while key 5 steps it back.
                        // Both wrap, so with valueCount 3, index 2 goes to 0 and index 0 goes to
                        // 2.
                        if (!matchesPendingKey(7) && !confirm) {
                            if (matchesPendingKey(5)) {
                                menus[currentMenu].items[selectedIndex].valueIndex--;
                                if (menus[currentMenu].items[selectedIndex].valueIndex < 0) {
                                    menus[currentMenu].items[selectedIndex].valueIndex = (byte) (menus[currentMenu].items[selectedIndex].valueCount - 1);
                                }
                            }
                        } else {
                            menus[currentMenu].items[selectedIndex].valueIndex++;
                            if (menus[currentMenu].items[selectedIndex].valueIndex >= menus[currentMenu].items[selectedIndex].valueCount) {
                                menus[currentMenu].items[selectedIndex].valueIndex = 0;
                            }
                        }
                    }
                }

                // a target of 17 marks an item that leads to no other menu
                if (matchesPendingKey(20)) {
                    // Key 20 follows the last item's target, and confirm follows the selected
                    // item's target. Leaving menu 1 by either route calls pause() first, and
                    // listOffsetY is reset so the new page starts unscrolled.
                    if (menus[currentMenu].items[menus[currentMenu].itemCount - 1].target != 17) {
                        if (currentMenu == 1) {
                            pause();
                        }
                        currentMenu = menus[currentMenu].items[menus[currentMenu].itemCount - 1].target;
                        listOffsetY = 0;
                        return;
                    }
                }

                if (confirm) {
                    // A single-item page follows item 0's target even when it is 17, and
                    // listOffsetY is not reset on this path.
                    if (menus[currentMenu].itemCount == 1) {
                        currentMenu = menus[currentMenu].items[0].target;
                        return;
                    }
                    if (menus[currentMenu].items[selectedIndex].target != 17) {
                        if (currentMenu == 1) {
                            pause();
                        }
                        currentMenu = menus[currentMenu].items[selectedIndex].target;
                        listOffsetY = 0;
                        return;
                    }
                }
                switch (currentMenu) {
                    case 0:
                        // Items 0 and 1 act only once isTimerExpired() is true; confirming them
                        // below calls startTimer(1000) first.
                        if (isTimerExpired()) {
                            switch (selectedIndex) {
                                case 0:
                                    if (isBonusEmpty()) {
                                        gameState = 26;
                                    } else {
                                        gameState = 36;
                                    }
                                    cursorIndex = 0;
                                    break;
                                case 1:
                                    if (isBonusEmpty()) {
                                        gameState = 37;
                                        cursorIndex = 0;
                                        break;
                                    }
                                    changeState((byte) 3, 277);
                                    return;
                                default:
                                    break;
                            }
                        }
                        if (confirm) {
                            switch (selectedIndex) {
                                case 0:
                                case 1:
                                    startTimer(1000);
                                    break;
                                case 3:
                                    // pick a random fighter among the available ones
                                    do {
                                        // The loop only ends on an available id, so at least one
                                        // id it can produce must be marked available.
                                        player.characterId = (byte) (nextRandomByte() % 8);
                                    } while (!available[player.characterId]);
                                    changeState((byte) 2, 0x6921);
                                    return;
                                case 6:
                                    cursorIndex = 0;
                                    lastInput = 6;
                                    gameState = 43;
                                    return;
                                default:
                                    break;
                            }
                        }
                        if (matchesPendingKey(20)) {
                            cursorIndex = 0;
                            // lastInput keeps the selection so that cancelling from state 43
                            // returns to the same item.
                            lastInput = (byte) selectedIndex;
                            gameState = 43;
                            return;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 26:
                // Dialog states clear selectedIndex so that no row highlight or list thumb is
                // drawn under the dialog.
                selectedIndex = -1;
                inMatch = true;
                if (confirm) {
                    updateRecords();
                    pause();
                    changeState((byte) 3, 277);
                    return;
                }
                if (matchesPendingKey(20)) {
                    gameState = 25;
                    selectedIndex = 0;
                }
                break;
            case 36:
                selectedIndex = -1;
                inMatch = true;
                if (confirm) {
                    if (cursorIndex == 0) {
                        updateRecords();
                        pause();
                        changeState((byte) 3, 277);
                        return;
                    }
                    if (cursorIndex == 1) {
                        gameState = 25;
                        selectedIndex = 0;
                    }
                } else if (matchesPendingKey(6)) {
                    cursorIndex = cursorIndex + 1 > 1 ? 0 : cursorIndex + 1;
                } else if (matchesPendingKey(3)) {
                    cursorIndex = cursorIndex - 1 < 0 ? 1 : cursorIndex - 1;
                }
                if (matchesPendingKey(20)) {
                    gameState = 25;
                    selectedIndex = 0;
                }
                break;
            case 37:
                selectedIndex = -1;
                inMatch = true;
                if (!confirm && !matchesPendingKey(20)) {
                    break;
                }
                gameState = 25;
                selectedIndex = 1;
                break;
            case 43:
                selectedIndex = -1;
                inMatch = true;
                if (confirm) {
                    if (cursorIndex == 0) {
                        stopGame();
                    } else {
                        gameState = 25;
                        selectedIndex = lastInput;
                    }
                }
                if (matchesPendingKey(20)) {
                    stopGame();
                }
                if (matchesPendingKey(3) || matchesPendingKey(6)) {
                    // Either direction flips between the two choices, 0 and 1.
                    cursorIndex = (cursorIndex + 1) % 2;
                }
                break;
            default:
                break;
        }
        // An empty menu draws nothing, and no dialog overlay either.
        if (menus[currentMenu].itemCount == 0) {
            return;
        }

        setDrawColor(0, 0, 0, true);
        drawRectOutline(backdropX, backdropY, backdropW, backdropH);

        // blink the highlight off every other 100 ms
        if (dirty && (nowMillis - stateStartTime) % 200L < 100L) {
            selectedIndex = -1;
        }

        // The list starts at least 123 px down. The 108 px sprite ends 10 px above it, so with
        // centerY 160 the list starts at 175 and the sprite top is at 57.
        int listTop = maxInt(centerY + 15, 123);

        drawSprite(5, centerX - 80, listTop - 108 - 10, 160, 108, 0, 0, 0);
        // realWidth holds the y position of the next line to draw, not a width.
        int realWidth = listTop;
        byte[] helpSrc = null;
        int helpOffset = -1;
        // Menus 3 and 5 take their text from whole arrays starting at offset 0; the others read
        // helpData from a fixed offset, which must mark where that page's text begins.
        switch (currentMenu) {
            case 3:
                helpSrc = animationData;
                break;
            case 4:
                helpOffset = 0;
                break;
            case 5:
                helpSrc = blockFlags;
                break;
            case 6:
                helpOffset = 674;
                break;
            case 7:
                helpOffset = 1234;
                break;
            case 8:
                helpOffset = 1999;
                break;
            case 9:
                helpOffset = 2091;
                break;
            case 10:
                helpOffset = 2183;
                break;
            case 11:
                helpOffset = 2312;
                break;
            case 12:
                helpOffset = 2506;
                break;
            case 13:
                helpOffset = 2627;
                break;
            case 14:
                helpOffset = 2902;
                break;
            case 15:
                helpOffset = 2997;
                break;
            default:
                break;
        }

        if (helpSrc != null) {
            // The text is shifted up by listOffsetY and clipped to the area from realWidth down to
            // two line heights above the backdrop bottom. The items then start just below that
            // area.
            lastDrawnHeight = drawWrappedBytes(helpSrc, 0, backdropX + 3, realWidth - listOffsetY, backdropX + 3, realWidth, backdropX + backdropW - 15, backdropY + backdropH - (fontHeight + 5) * 2, fontStyle, 16);

            realWidth = backdropY + backdropH - (fontHeight + 5) * 2 + 5;
        }

        if (helpOffset >= 0) {
            lastDrawnHeight = drawWrappedBytes(helpData, helpOffset, backdropX + 3, realWidth - listOffsetY, backdropX + 3, realWidth, backdropX + backdropW - 15, backdropY + backdropH - (fontHeight + 5) * 2, fontStyle, 16);

            realWidth = backdropY + backdropH - (fontHeight + 5) * 2 + 5;
        }
        // A negative visible count means the page has not been measured, so the draw starts from
        // the first item so that the measurement is correct.
        if (menus[currentMenu].visible < 0) {
            menus[currentMenu].top = 0;
        }
        int i;
        for (i = menus[currentMenu].top; i < menus[currentMenu].itemCount; i++) {
            if (menus[currentMenu].items[i].valueCount > 0) {
                if (i == selectedIndex) {
                    setDrawColor(64, 96, 96, true);
                    drawRectOutline(backdropX, realWidth - 2, backdropW - 13, fontHeight + 4);
                }

                drawString(menus[currentMenu].items[i].label, backdropX + 3, realWidth, fontStyle, 16);
                drawString(menus[currentMenu].items[i].values[menus[currentMenu].items[i].valueIndex], backdropX + backdropW - 15, realWidth, fontStyle, 64);

                centeredList = false;
            } else {
                if (i == selectedIndex || menus[currentMenu].itemCount == 1) {
                    drawCharAt('{', centerX - (charWidth + 1) * 4 - 2, realWidth, fontStyle);
                }
                drawString(menus[currentMenu].items[i].label, centerX - (charWidth + 1) * 3, realWidth, fontStyle, 16);
            }

            // The row loop stops once the next row would come within one line height of the
            // backdrop bottom, leaving i at the last drawn index.
            if ((realWidth += fontHeight + 5) > backdropY + backdropH - fontHeight - 5) {
                break;
            }
        }

        // a negative visible count is measured on the first draw
        if (menus[currentMenu].visible < 0) {
            if (menus[currentMenu].itemCount == 1) {
                // On a single text page, visible is the text window height in pixels, the same
                // unit that listOffsetY steps in by 4.
                menus[currentMenu].visible = backdropY + backdropH - (fontHeight + 5) * 2 - listTop;
            } else {
                // top was forced to 0 for this draw, so the last drawn index plus one gives the
                // number of rows that fit.
                menus[currentMenu].visible = i + 1;
            }
        }

        // A single text page takes back the last row step, so the scroll bar ends at the text
        // window.
        if (menus[currentMenu].itemCount == 1) {
            realWidth = realWidth - fontHeight - 5;
            centeredList = false;
        }

        realWidth -= 5;

        int boxHeight = realWidth - listTop;
        int selectedCount = listTop;

        byte boxThickness = 1;

        // Without a value column the bar sits just right of the 160 px centered area, but never
        // beyond the backdrop's right edge.
        int barX = centeredList ? minInt(centerX + 80 + 4, backdropX + backdropW - 6) : backdropX + backdropW - 6;

        drawBorderedBox(barX, selectedCount, boxThickness, boxHeight, true);

        selectedCount++;
        boxHeight -= 2;

        // scroll thumb: follows the text offset for a single text page, else the selected item
        if (menus[currentMenu].itemCount == 1) {
            // Thumb offset scales listOffsetY over its full scroll range: with boxHeight 100 and
            // listOffsetY at half of lastDrawnHeight - visible, the thumb sits 44 px down, because
            // 12 px is kept for the thumb itself.
            drawSprite(4, barX - 5, selectedCount + listOffsetY * (boxHeight - 12) / (lastDrawnHeight - menus[currentMenu].visible), 11, 12, 0, 20, 0);
        } else if (selectedIndex >= 0) {
            // itemCount is at least 2 here, since the single-item case is taken above, so the
            // divisor is never zero; the last item puts the thumb at the bottom of the bar.
            drawSprite(4, barX - 5, selectedCount + selectedIndex * (boxHeight - 12) / (menus[currentMenu].itemCount - 1), 11, 12, 0, 20, 0);
        }

        // Dialogs are drawn last so that they cover the list.
        switch (gameState) {
            case 26:
                drawMenuScreen(1);
                break;
            case 36:
                drawMenuScreen(2);
                break;
            case 37:
                drawMenuScreen(3);
                break;
            case 43:
                drawMenuScreen(6);
                break;
            default:
                break;
        }
    }

    private void updateScreens() {
        inMatch = false;
        boolean confirm = matchesPendingKey(13) || matchesPendingKey(18) || matchesPendingKey(19) || matchesPendingKey(2) || matchesPendingKey(4);
        switch (gameState) {
            case 31:
                // The splash stays while isMusicActive() is true even after confirm; without music
                // it ends on confirm or after 5000 ms.
                if (!confirm && nowMillis - stateStartTime <= 5000L || isMusicActive()) {
                    if (matchesPendingKey(20)) {
                        stopGame();
                    }
                    setDrawColor(0, 0, 0, true);
                    drawRectOutline(backdropX, backdropY, backdropW, backdropH);
                    drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 - 10, 95, 20, 0, 0, 0);
                    drawString("(C) 2007 Acme Play", centerX, backdropY + backdropH - (fontHeight + 2) * 2, fontStyle, 32);
                    drawString("Entertainment Co.", centerX, backdropY + backdropH - (fontHeight + 2), fontStyle, 32);
                    drawString("v1.1.13", centerX, backdropY + backdropH - (fontHeight + 2) * 3, fontStyle, 32);
                    // short squash-and-stretch of the logo
                    if (nowMillis - stateStartTime > 2350L) {
                        if (nowMillis - stateStartTime < 2400L) {
                            drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 + 5, 95, 5, 0, 35, 0);
                        } else if (nowMillis - stateStartTime < 2450L) {
                            drawSprite(14, screenWidth / 2 - 47, screenHeight / 2, 95, 10, 0, 30, 0);
                        } else if (nowMillis - stateStartTime < 2500L) {
                            drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 - 5, 95, 15, 0, 25, 0);
                        } else if (nowMillis - stateStartTime < 2550L) {
                            drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 - 10, 95, 20, 0, 20, 0);
                        } else if (nowMillis - stateStartTime < 2600L) {
                            drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 - 5, 95, 15, 0, 25, 0);
                        } else if (nowMillis - stateStartTime < 2650L) {
                            drawSprite(14, screenWidth / 2 - 47, screenHeight / 2, 95, 10, 0, 30, 0);
                        } else if (nowMillis - stateStartTime < 2700L) {
                            drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 + 5, 95, 5, 0, 35, 0);
                        }
                    }
                    break;
                }
                changeState((byte) 1, 25);
                return;
            case 32:
                if (!confirm && !matchesPendingKey(20)) {
                    setDrawColor(0, 0, 0, true);
                    drawRectOutline(backdropX, backdropY, backdropW, backdropH);
                    drawString("PRESENTED BY", centerX, backdropY + backdropH / 4 - fontHeight / 2, fontStyle, 32);

                    drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 - 10, 95, 20, 0, 0, 0);
                    drawString("THANK YOU", centerX, backdropY + backdropH * 3 / 4, fontStyle, 32);
                    drawString("FOR PLAYING", centerX, backdropY + backdropH * 3 / 4 + fontHeight + 1, fontStyle, 32);
                    return;
                }
                changeState((byte) 1, 25);
                return;
            case 38:
                // loadStep 5 means there is no row to enter; 0 to 4 select the rank in
                // highScoreNames.
                if (loadStep != 5) {
                    if (confirm) {
                        // Cursor position 3 is the end mark, and confirming there saves the
                        // records and leaves.
                        if (cursorIndex == 3) {
                            updateRecords();
                            pause();
                            changeState((byte) 1, 25);
                            return;
                        }
                        // Moving onto a blank slot seeds it with 'A' so that there is a letter to
                        // cycle.
                        cursorIndex = minInt(cursorIndex + 1, 3);
                        if (highScoreNames[loadStep][cursorIndex] == ' ') {
                            highScoreNames[loadStep][cursorIndex] = 'A';
                        }
                    }
                    if (cursorIndex < 3) {
                        if (matchesPendingKey(6)) {
                            // Letters wrap from Z to A, and any non-letter such as a blank jumps
                            // to A.
                            if (highScoreNames[loadStep][cursorIndex] >= 'Z' || highScoreNames[loadStep][cursorIndex] < 'A') {
                                highScoreNames[loadStep][cursorIndex] = 'A';
                            } else {
                                highScoreNames[loadStep][cursorIndex]++;
                            }
                        }
                        if (matchesPendingKey(3)) {
                            // Letters wrap from A to Z, and any non-letter jumps to Z.
                            if (highScoreNames[loadStep][cursorIndex] <= 'A' || highScoreNames[loadStep][cursorIndex] > 'Z') {
                                highScoreNames[loadStep][cursorIndex] = 'Z';
                            } else {
                                highScoreNames[loadStep][cursorIndex]--;
                            }
                        }
                    }
                    if (matchesPendingKey(7)) {
                        cursorIndex = minInt(cursorIndex + 1, 3);
                        if (highScoreNames[loadStep][cursorIndex] == ' ') {
                            highScoreNames[loadStep][cursorIndex] = 'A';
                        }
                    }
                    if (matchesPendingKey(5)) {
                        cursorIndex = maxInt(cursorIndex - 1, 0);
                    }

                    // Only slots 1 and 2 are blanked, so slot 0 always keeps a letter.
                    if (matchesPendingKey(20)) {
                        if (cursorIndex == 1 || cursorIndex == 2) {
                            highScoreNames[loadStep][cursorIndex] = ' ';
                        }
                        cursorIndex = maxInt(cursorIndex - 1, 0);
                    }

                    setDrawColor(0, 0, 0, true);
                    drawRectOutline(backdropX, backdropY, backdropW, backdropH);
                    switch (loadStep) {
                        case 0:
                            setBuffer(nameBuffer, "1ST");
                            break;
                        case 1:
                            setBuffer(nameBuffer, "2ND");
                            break;
                        case 2:
                            setBuffer(nameBuffer, "3RD");
                            break;
                        case 3:
                            setBuffer(nameBuffer, "4TH");
                            break;
                        case 4:
                            setBuffer(nameBuffer, "5TH");
                            break;
                        default:
                            break;
                    }
                    drawCharArrayAt(nameBuffer, backdropX + 10, backdropY + 10, fontStyle, 16);
                    // the character under the cursor blinks
                    if (cursorIndex != 0 || nowMillis % 200L < 100L) {
                        drawCharAt(highScoreNames[loadStep][0], backdropX + 10 + (charWidth + 1) * 4, backdropY + 10, fontStyle);
                    }
                    if (cursorIndex != 1 || nowMillis % 200L < 100L) {
                        drawCharAt(highScoreNames[loadStep][1], backdropX + 10 + (charWidth + 1) * 5, backdropY + 10, fontStyle);
                    }
                    if (cursorIndex != 2 || nowMillis % 200L < 100L) {
                        drawCharAt(highScoreNames[loadStep][2], backdropX + 10 + (charWidth + 1) * 6, backdropY + 10, fontStyle);
                    }
                    if (cursorIndex == 3 && nowMillis % 200L < 100L) {
                        drawCharAt(']', backdropX + 10 + (charWidth + 1) * 7, backdropY + 10, fontStyle);
                    }
                } else {
                    if (confirm || matchesPendingKey(20)) {
                        changeState((byte) 1, 25);
                        return;
                    }
                    setDrawColor(0, 0, 0, true);
                    drawRectOutline(backdropX, backdropY, backdropW, backdropH);
                }
                drawString("CONGRATULATIONS!", centerX, backdropY + backdropH / 4 - fontHeight / 2, fontStyle, 32);

                drawString("PRESENTED BY", centerX, screenHeight / 2 - fontHeight - 1, fontStyle, 32);
                drawSprite(14, screenWidth / 2 - 47, screenHeight / 2 + 1, 95, 20, 0, 0, 0);

                drawWrappedString("WHY DON'T YOU TRY A HARDER DIFFICULTY LEVEL?", backdropX + 10, backdropY + backdropH * 3 / 4, backdropX + 10, 0, backdropX + backdropW - 10, screenHeight, fontStyle, 16);
                return;
            case 42:
                if (confirm) {
                    // The choice is stored as the value of item 2 in menu 1 before the state
                    // change.
                    menus[1].items[2].valueIndex = (byte) cursorIndex;
                    changeState((byte) 4, 31);
                    return;
                }

                if (matchesPendingKey(20)) {
                    stopGame();
                }

                if (matchesPendingKey(6) || matchesPendingKey(3)) {
                    cursorIndex = (cursorIndex + 1) % 2;
                }

                setDrawColor(0, 0, 0, true);
                drawRectOutline(backdropX, backdropY, backdropW, backdropH);

                drawMenuScreen(5);
                break;
            default:
                break;
        }
    }

    /**
     * Shows the out-of-memory notice; back or confirm keys quit.
     */
    private void drawOutOfMemory() {
        if (matchesPendingKey(20) || matchesPendingKey(13) || matchesPendingKey(18) || matchesPendingKey(19)) {
            stopGame();
        }

        // currentState is forced to 5 while this notice shows.
        currentState = 5;
        setDrawColor(255, 255, 255, true);
        drawRectOutline(0, 0, screenWidth, screenHeight);
        if (graphics != null) {
            graphics.setColor(0, 0, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawString("NOT", screenWidth / 2, screenHeight / 2 - 21, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("ENOUGH", screenWidth / 2, screenHeight / 2 - 6, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("MEMORY", screenWidth / 2, screenHeight / 2 + 9, Graphics.HCENTER | Graphics.TOP);
            // This draws the first five characters of nameBuffer, which has 72.
            graphics.drawChars(nameBuffer, 0, 5, screenWidth / 2, screenHeight / 2 + 24, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Copies the text into the buffer and clears the rest of it.
     */
    private static void setBuffer(char[] c, String s) {
        // This throws if s is longer than c. Zero-filling the tail clears any leftover from longer
        // text copied earlier.
        System.arraycopy(s.toCharArray(), 0, c, 0, s.length());
        for (int i = s.length(); i < c.length; i++) {
            c[i] = 0;
        }
    }

    /**
     * Copies the characters into the buffer and clears the rest of it.
     */
    private static void setBuffer(char[] c, char[] s) {
        // This throws if s is longer than c; the tail is zero-filled as in the String form.
        System.arraycopy(s, 0, c, 0, s.length);
        for (int i = s.length; i < c.length; i++) {
            c[i] = 0;
        }
    }
}
