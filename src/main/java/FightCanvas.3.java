import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {
    public static final String[] fighterNames = {
        "ryu", "ken", "ehonda", "chunli", "blanka", "zangief",
        "guile", "dhalsim", "balrog", "vega", "sagat", "bison"
    };
    public static int stageIndex = 0;
    public static int frameCount = 0x14;
    public static int introFrames = 0xb;
    public static int finishFrames = 0xc;
    public static final byte[] punchFrames = {
        3, 9, 6
    };
    public static final byte[] comboSteps = {
        5, 8, 7
    };
    public static final byte[] comboSteps2 = {
        5, 8, 7
    };
    public static final byte[] frameDelays;
    public static final short[] fontOffsets;
    public static final short[][] hitboxTable;
    public static final byte[] hitSoundIds;
    public static final byte[] animIndexes;
    public static final byte[] moveFlags;
    public static final int[][] bodyOffsets;
    public StreetFighterMIDlet midlet;
    public Graphics graphics;
    public Graphics graphics2;
    public boolean loading;
    public Random rng = new Random();
    public boolean paused;
    public boolean paused2;
    public boolean hidden;
    public byte facingRight;
    public int screenWidth;
    public int screenHeight;
    public long nowMillis;
    public int activeKey;
    public int pressedKey;
    public int releasedKey;
    public boolean fightActive;
    public MenuScreen[] menus;
    public RecordStore recordStore;
    public byte currentMusic;
    public byte currentSound;
    public boolean matchOver;
    public boolean fillMode;
    public boolean inputBlocked;
    public long stateStartTime;
    public int cursorIndex;
    public InputRecord[] inputHistory;
    public byte historyIndex;
    public int gameState;
    public long bonusTimer;
    public boolean dirty;
    public boolean frozen;
    public int[] resultBuffer = new int[1];
    public byte[] moveBuffer = new byte[4];
    public int drawX;
    public int drawY;
    public int glyphW;
    public int glyphH;
    public byte[] fontData;
    public Thread gameThread;

    /**
     * The time limit is the menu count times 20. For example, a count of 3 gives 60.
     */
    private int computeTimeLimit() {
        return menus[1].items[3].count * 2 * 10;
    }

    public FightCanvas(StreetFighterMIDlet midlet1) {
        super(false);
        this.midlet = midlet1;
        initialize();
    }

    public final void startGame() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Saving comes before stopping music and exiting, so the data is written while the MIDlet is
     * still running.
     */
    private void stopGame() {
        writeSaveData();
        stopMusic();
        paused = false;
        midlet.exitGame();
    }

    public final void pause() {
        // hidden makes repeated pause calls a no-op. nowMillis records when the canvas was hidden.
        if (hidden) {
            return;
        }
        hidden = true;
        chooseQueuedMusic();
        suspendIfIdle();
        nowMillis = System.currentTimeMillis();
    }

    public final void resume() {
        if (!hidden) {
            return;
        }
        // The state timer is pushed forward by the time spent hidden so that time is not counted.
        // suspendIfIdle already restarted the timer when it set paused2.
        if (!paused2) {
            stateStartTime += System.currentTimeMillis() - nowMillis;
        }
        nowMillis = System.currentTimeMillis();
        dirty = true;
        activeKey = 0;
        pressedKey = 0;
        // In state 4 the state timer restarts from now instead.
        if (facingRight == 4) {
            stateStartTime = nowMillis;
        }
        hidden = false;
    }

    public final void showNotify() {
        resume();
    }

    public final void hideNotify() {
        // frozen absorbs exactly one hide without pausing.
        if (frozen) {
            frozen = false;
            return;
        } else {
            pause();
            return;
        }
    }

    private boolean suspendIfIdle() {
        // Only state 2 without bit 0x4000 is suspended, and the fight and cursor are reset.
        if (facingRight == 2 && (gameState & 0x4000) == 0) {
            paused2 = true;
            stateStartTime = System.currentTimeMillis();
            fightActive = false;
            cursorIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Digits 0..9 give actions 1..10, '*' gives 11 and '#' gives 12. Codes 1, 2, 5 and 6 are the
     * MIDP game actions UP, LEFT, RIGHT and DOWN.
     */
    private int keyToAction(int key) {
        int action = 0;

        switch (key) {
            case -5:
            case -99999:
            case 8:
                action = 13;
                break;

            case -7:
                action = 19;
                break;

            case -6:
                action = 18;
                break;

            case -8:
            case -11:
                action = 20;
                break;

            case 2:
                action = 14;
                break;

            case 5:
                action = 15;
                break;

            case 6:
                action = 16;
                break;

            case 1:
                action = 17;
                break;

            case 42: // '*'
                action = 11;
                break;

            case 35: // '#'
                action = 12;
                break;

            case 48: // '0'
            case 49: // '1'
            case 50: // '2'
            case 51: // '3'
            case 52: // '4'
            case 53: // '5'
            case 54: // '6'
            case 55: // '7'
            case 56: // '8'
            case 57: // '9'
                action = (key - 48) + 1;
                break;

            default:
                try {
                    // getGameAction throws on a code it does not know. The raw code is then kept
                    // and usually falls through to action 0.
                    key = getGameAction(key);
                } catch (Exception exception) {
                }
                action = key == 1 ? 17 :
                         key == 6 ? 16 :
                         key == 2 ? 14 :
                         key == 5 ? 15 : 0;
                break;
        }

        // Directions are folded onto the keypad actions, so UP matches '2', LEFT matches '4',
        // RIGHT matches '6' and DOWN matches '5'.
        if (action == 17)
            action = 3;
        else if (action == 16)
            action = 6;
        else if (action == 14)
            action = 5;
        else if (action == 15)
            action = 7;

        return(action);
    }

    public final void keyPressed(int key) {
        pressedKey = keyToAction(key);
    }

    public final void keyReleased(int key) {
        releasedKey = keyToAction(key);
    }

    private boolean matchesPendingKey(int key) {
        if (inputBlocked) {
            return false;
        }
        if (activeKey == key) {
            return true;
        }
        return false;
    }

    private boolean isMoveActive(int move) {
        if (fighter1.state == 7 || fighter2.state == 7) {
            return false;
        }
        if (bonusTimer == 0L) {
            return false;
        }
        return matchesPendingKey(moveFlags[move]);
    }

    /**
     * Matches a move of up to four steps against the input history ring. A step value of 127 ends
     * the move early. When step5 is 1 the move is mirrored by swapping codes 0 with 1 and 4 with
     * 5. minCount, when nonzero, is the least time the first step must be held, and maxDelay is
     * the longest gap in milliseconds allowed between steps.
     */
    private boolean matchMove(byte step1, byte step2, byte step3, byte step4, byte step5, int minCount, int maxDelay) {
        if (fighter1.state == 7 || fighter2.state == 7) {
            return false;
        }
        if (bonusTimer == 0L) {
            return false;
        }
        // A move that starts with step 0 and needs a hold may also be entered starting with step
        // 4, so that variant is tried first.
        if (minCount > 1 && step1 == 0 && matchMove((byte) 4, step2, step3, step4, step5, minCount, maxDelay)) {
            return true;
        }
        moveBuffer[0] = step1;
        moveBuffer[1] = step2;
        moveBuffer[2] = step3;
        moveBuffer[3] = step4;

        int i1;

        for (i1 = 0; i1 < 4; i1++) {
            if (step5 == 1) {
                if (moveBuffer[i1] == 1) {
                    moveBuffer[i1] = 0;
                } else if (moveBuffer[i1] == 0) {
                    moveBuffer[i1] = 1;
                } else if (moveBuffer[i1] == 5) {
                    moveBuffer[i1] = 4;
                } else if (moveBuffer[i1] == 4) {
                    moveBuffer[i1] = 5;
                }
            }

            if (moveBuffer[i1] == 127) {
                break;
            }
        }

        // Steps back from the terminator, or from index 4, to the last real step, because matching
        // runs from the newest input to the oldest.
        i1--;

        long long1 = nowMillis;
        boolean flag1 = inputHistory[historyIndex].held;

        // The held flag of the newest input must agree with whether fighter1 is in state 2, or the
        // move cannot match.
        if (flag1 != (fighter1.state == 2)) {
            return false;
        }

        // Walk the input history ring backwards, matching the steps from last to first
        for (int j1 = historyIndex; moveBuffer[i1] == inputHistory[j1].code; j1--) {
            if (minCount != 0 && i1 == 0) {
                // A held first step is timed from its release, time plus duration, not from its
                // press.
                if (inputHistory[j1].duration < minCount || (long1 - (inputHistory[j1].time + inputHistory[j1].duration)) > maxDelay) {
                    return false;
                }
            } else if ((long1 - inputHistory[j1].time) > maxDelay) {
                return false;
            }

            long1 = inputHistory[j1].time;
            i1--;

            // Entry 0 wraps to 4, and the loop decrement then lands on 3, so the four entries 0..3
            // are walked as a ring.
            if (j1 <= 0) {
                j1 = 4;
            }

            // Succeeds once every step has matched, or once the walk has gone round the whole ring
            // back to the oldest entry.
            if (j1 == historyIndex + 1 || i1 < 0) {
                return true;
            }
        }

        return false;
    }

    private void resetInputHistory() {
        for (int i1 = 0; i1 < 4; i1++) {
            inputHistory[i1].code = 127;
            inputHistory[i1].duration = 0;
            inputHistory[i1].time = 0L;
        }
    }

    private int nextRandomByte() {
        return rng.nextInt() & 0xff;
    }

    private int randomValue() {
        // The four random bytes are packed high byte first into one int before absValue.
        int value = nextRandomByte() << 24;
        value |= nextRandomByte() << 16;
        value |= nextRandomByte() << 8;
        value |= nextRandomByte();
        return absValue(value);
    }

    private void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    private void drawRectOutline(int x, int y, int width, int height) {
        if (loading) {
            if (fillMode) {
                graphics2.fillRect(x, y, width, height);
                return;
            }
            // drawRect covers width + 1 pixels, so 1 is taken off to match the area a fill would
            // cover. While loading, drawing goes to graphics2.
            graphics2.drawRect(x, y, width - 1, height - 1);
            return;
        }
        if (fillMode) {
            graphics.fillRect(x, y, width, height);
            return;
        }
        graphics.drawRect(x, y, width - 1, height - 1);
    }

    private void setDrawColor(int red, int green, int blue, boolean fill) {
        fillMode = fill;
        if (loading) {
            graphics2.setColor(red, green, blue);
            return;
        }
        graphics.setColor(red, green, blue);
    }

    private void setClipRegion(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    private void intersectClip(int x, int y, int width, int height) {
        // An empty clip is left as it is.
        if (graphics.getClipWidth() == 0 || graphics.getClipHeight() == 0) {
            return;
        }
        graphics.clipRect(x, y, width, height);
    }

    private static int absValue(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    private static int maxInt(int left, int right) {
        if (left > right) {
            return left;
        }
        return right;
    }

    private static int minInt(int left, int right) {
        if (left < right) {
            return left;
        }
        return right;
    }

    private static int clampInt(int value, int min, int max) {
        if (min > value) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    private int measureCharsWidth(char[] text, int count, short fontId, int flags) {
        int width = 0;
        if ((flags & 4) == 0) {
            // Without flag 4 every character is treated as cell width plus one pixel of spacing.
            return count * (punchFrames[fontId] + 1);
        }
        int j1 = 0;
        while (j1 < count) {
            char c1 = text[j1];
            if (c1 < ' ') {
                j1++;
            } else {
                c1 = (char)(c1 - ' ');
                int l1 = fontOffsets[fontId] + 2 * c1;
                // A missing glyph above index 64 falls back 32 places. For example, 'a' is index
                // 65 and entry 130, and 130 - 64 = 66 is the entry for 'A'.
                if (fontData[l1] == 0 && c1 > '@') {
                    l1 -= 64;
                }
                if (fontData[l1] == 0) {
                    j1++;
                } else {
                    // The glyph address is two table bytes, high times 128 plus low, added to the
                    // font's base offset.
                    int i2 = fontOffsets[fontId] + fontData[l1] * 128 + fontData[l1 + 1];
                    int l3;
                    if (c1 != 0) {
                        int j2 = fontData[i2 + 1];
                        l3 = width;
                        int j3 = j2 & 0xf;
                        width = l3 + (j3 + 1);
                    } else {
                        l3 = width;
                        int k2 = punchFrames[fontId];
                        width = l3 + (k2 + 1);
                    }
                    j1++;
                }
            }
        }
        return width;
    }

    private static int spacedWidth(int count, short fontId) {
        return count * (punchFrames[fontId] + 1);
    }

    /**
     * Draws one character made of filled or outlined rectangles and returns its advance. Glyph
     * byte 0 holds the rectangle count, and byte 1 holds the shift in the high nibble and the
     * advance in the low nibble. Each rectangle is then two bytes, with the offset in the high
     * nibble and the size in the low nibble.
     */
    private int drawGlyph(char c1, int x, int y, short fontId, int flags) {
        if (c1 < ' ') {
            return 0;
        }
        char index = (char)(c1 - ' ');
        int entry = fontOffsets[fontId] + 2 * index;
        if (fontData[entry] == 0 && index > '@') {
            entry -= 64;
        }
        if (fontData[entry] == 0) {
            return 0;
        }
        int glyph = fontOffsets[fontId] + fontData[entry] * 128 + fontData[entry + 1];
        int shift;
        int advance;
        if ((flags & 4) != 0) {
            shift = fontData[glyph + 1] >> 4 & 0xf;
            advance = fontData[glyph + 1] & 0xf;
        } else {
            shift = 0;
            advance = punchFrames[fontId];
        }
        // A glyph is a list of rectangles, each packed as two bytes of offset and size nibbles
        for (int part = 0; part < fontData[glyph]; part++) {
            int rect = glyph + 2 + 2 * part;
            glyphW = fontData[rect] & 0xf;
            glyphH = fontData[rect + 1] & 0xf;
            // Flag 1 mirrors the glyph horizontally inside the cell width, and flag 2 flips it
            // vertically inside the cell height.
            if ((flags & 1) != 0) {
                drawX = punchFrames[fontId] - (fontData[rect] >> 4 & 0xf) - glyphW + x;
            } else {
                drawX = (fontData[rect] >> 4 & 0xf) + x;
            }
            if ((flags & 2) != 0) {
                drawY = comboSteps[fontId] - (fontData[rect + 1] >> 4 & 0xf) - glyphH + y;
            } else {
                drawY = (fontData[rect + 1] >> 4 & 0xf) + y;
            }
            drawX -= shift;
            drawRectOutline(drawX, drawY, glyphW, glyphH);
        }
        // The space character always advances by the fixed cell width, whatever its table entry
        // says.
        if (index == '\0') {
            advance = punchFrames[fontId];
        }
        return advance;
    }

    /**
     * Sheet fonts hold 8 characters per row, with lowercase folded onto uppercase. For example,
     * 'A' is 65 - 32 = 33, which is row 4, column 1.
     */
    private void drawCharAt(char c1, int x, int y, short fontId) {
        if (c1 >= 'a') {
            c1 = (char)(c1 - 32);
        }
        char c2 = (char)(c1 - 32);
        int i1 = c2 / 8;
        int j1 = c2 - i1 * 8;
        int k1 = j1 * punchFrames[fontId];
        int l1 = i1 * comboSteps[fontId];
        drawImageAt(fontOffsets[fontId], x, y, punchFrames[fontId], comboSteps[fontId], k1, l1, 0);
    }

    private int drawCharArray(char[] text, int offset, int count, int x, int y, short fontId, int flags) {
        // Only flag 4, proportional spacing, is passed on to drawGlyph. The alignment flags are
        // handled here.
        int k1 = (flags & 4) == 0 ? 0 : 4;
        int alignedX = x;
        // Flag 0x20 centres the text on x and flag 0x40 ends it at x. frameDelays selects the font
        // kind: 0 is a rectangle font and 1 is a sheet font.
        if ((flags & 0x20) != 0) {
            if (frameDelays[fontId] == 0) {
                alignedX -= measureCharsWidth(text, count, fontId, flags) / 2;
            } else if (frameDelays[fontId] == 1) {
                alignedX -= count * punchFrames[fontId] / 2 - 1;
            }
        }
        if ((flags & 0x40) != 0) {
            if (frameDelays[fontId] == 0) {
                alignedX -= measureCharsWidth(text, count, fontId, flags);
            } else if (frameDelays[fontId] == 1) {
                alignedX -= count * punchFrames[fontId] - 1;
            }
        }

        int k2 = 0;
        while (count > 0) {
            if (frameDelays[fontId] == 0) {
                alignedX += drawGlyph(text[offset + k2], alignedX, y, fontId, k1) + 1;
            } else if (frameDelays[fontId] == 1) {
                drawCharAt(text[offset + k2], alignedX, y, fontId);
                alignedX += punchFrames[fontId];
            }
            count--;
            k2++;
        }
    return alignedX;
    }

    private int drawBytes(byte[] text, int offset, int count, int x, int y, short fontId) {
        int alignedX = x;
        int k1 = 0;
        while (count > 0) {
            if (frameDelays[fontId] == 0) {
                alignedX += drawGlyph((char) text[offset + k1], alignedX, y, fontId, 0) + 1;
            } else if (frameDelays[fontId] == 1) {
                drawCharAt((char) text[offset + k1], alignedX, y, fontId);
                alignedX += punchFrames[fontId];
            }
            count--;
            k1++;
        }
    return alignedX;
    }

    private int drawCharsTerminated(char[] text, int x, int y, short fontId, int flags) {
        int length = text.length;
        for (int i1 = 0; i1 < length; i1++) {
            // Once a NUL is found, length shrinks to its index and the loop stops there, so text
            // ends at the first NUL.
            if (text[i1] == 0) {
                length = i1;
            }
        }
        return drawCharArray(text, 0, length, x, y, fontId, flags);
    }

    private int drawString(String text, int x, int y, short fontId, int flags) {
        return drawCharsTerminated(text.trim().toCharArray(), x, y, fontId, flags);
    }

    private int drawWrappedString(String text, int x, int y, int left, int top, int right, int bottom, short fontId, int flags) {
        return drawWrappedBytes(text.trim().getBytes(), 0, x, y, left, top, right, bottom, fontId, flags);
    }

    /**
     * Word-wraps between left and right and returns the height used. A space breaks words, '~'
     * forces a new line and the end of the text is treated as NUL. Flag 8 only measures, drawing
     * nothing and leaving the clip alone. Flag 2 stops at bottom, and flag 0x20 tests half the
     * width, as for centred text. Widths are estimated from the fixed cell spacing.
     */
    private int drawWrappedBytes(byte[] text, int offset, int x, int y, int left, int top, int right, int bottom, short fontId, int flags) {
        if ((flags & 8) == 0) {
            intersectClip(left, top, right - left, bottom - top);
        }
        int lineY = y;
        int lineLength = 0;
        int end = offset + text.length;
        int pos = 0;
        while (true) {
            scan: {
                char c1 = (char) (offset + pos < end ? text[offset + pos] : (byte) 0);
                if (c1 == ' ' || c1 == '~' || c1 == '\0') {
                    int wordEnd = pos;
                    boolean overflow;
                    if ((flags & 0x20) != 0) {
                        overflow = x + (spacedWidth(wordEnd, fontId) >> 1) >= right;
                    } else {
                        overflow = x + spacedWidth(wordEnd, fontId) >= right;
                    }
                    if (overflow || c1 == '\0' || c1 == '~') {
                        if (lineLength == 0 || (c1 == '\0' || c1 == '~') && !overflow) {
                            lineLength = wordEnd;
                        }
                        done: {
                            // Lines above top or below bottom are not drawn but still move lineY,
                            // so the returned height counts them.
                            if (lineY < bottom && lineY + comboSteps[fontId] >= top && wordEnd != 0 && (flags & 8) == 0) {
                                drawBytes(text, offset, lineLength, x, lineY, fontId);
                            } else if (lineY >= bottom && (flags & 2) != 0) {
                                break done;
                            }
                            lineY += comboSteps[fontId] + 1;
                            offset += lineLength + 1;
                            int rest = wordEnd - (lineLength + 1);
                            pos -= lineLength + 1;
                            lineLength = rest;
                            // A line break or the end of text flushes the remaining word on its own line
                            if ((c1 == '~' || c1 == '\0') && rest > 0) {
                                if (lineY < bottom && lineY + comboSteps[fontId] >= top && (flags & 8) == 0) {
                                    drawBytes(text, offset, rest, x, lineY, fontId);
                                }
                                offset += rest + 1;
                                pos -= rest + 1;
                                lineLength = 0;
                                lineY += comboSteps[fontId] + 1;
                            }
                            if (c1 != '\0') {
                                break scan;
                            }
                        }
                        // The clip is reset to the full screen, not to what it was before the
                        // call.
                        if ((flags & 8) == 0) {
                            setClipRegion(0, 0, screenWidth, screenHeight);
                        }
                        return lineY - y;
                    }
                    lineLength = wordEnd;
                }
            }
            pos++;
        }
    }

    private boolean openOrCreateStore(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    private boolean openStore(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    private boolean closeStore() {
        try {
            recordStore.closeRecordStore();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * The data always lives in record 1. A store that does not exist yet is created, and its first
     * added record receives ID 1.
     */
    private boolean saveRecord(String name, byte[] data, int length) {
        try {
            if (openStore(name)) {
                recordStore.setRecord(1, data, 0, length);
            } else {
                openOrCreateStore(name);
                recordStore.addRecord(data, 0, length);
            }
        } catch (Exception exception) {
            closeStore();
            return false;
        }
        closeStore();
        return true;
    }

    private boolean loadRecord(String name, byte[] data, int length) {
        if (!openStore(name)) {
            return false;
        }
        byte[] temp = null;
        try {
            temp = recordStore.getRecord(1);
            // A stored record longer than data makes arraycopy throw, and the load then reports
            // failure.
            System.arraycopy(temp, 0, data, 0, temp.length);
        } catch (Exception exception) {
            closeStore();
            return false;
        }
        closeStore();
        if (temp == null) {
            return false;
        }
        // A length of 0 accepts a record of any size.
        if (length != 0 && temp.length != length) {
            return false;
        }
        return true;
    }

    public final void playerUpdate(Player player, String event, Object data) {
        // PlayerListener's event constants are these same interned literals, so == matches them.
        // On start the requested track becomes current and 17 marks no request pending.
        if (event == "started") {
            currentMusic = currentSound;
            currentSound = 17;
            return;
        }

        if (event == "endOfMedia") {
            // In states 1 and 3, and in state 2 for tracks other than 3 and 4, music loops by
            // restarting at its end. Otherwise it stops.
            if ((facingRight == 2 && currentMusic != 3 && currentMusic != 4) || facingRight == 1 || facingRight == 3) {
                try {
                    currentSound = currentMusic;
                    player.start();
                } catch (Exception exception) {
                    matchOver = true;
                    matchesPendingKey(currentMusic);
                }
            } else {
                stopMusic();
            }
        }
    }

}
