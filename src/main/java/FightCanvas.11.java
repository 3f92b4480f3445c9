import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {
    public static final String[] fighterNames = {"ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim",
            "balrog", "vega", "sagat", "bison"};
    public static int selectedIndex = 0;
    public static int cellSize = 20;
    /**
     * rosterSize equals the length of fighterNames, and bossSlot 11 is its last index; these three
     * must change together
     */
    public static int bossSlot = 11;
    public static int rosterSize = 12;
    public static final byte[] charAttack = {3, 9, 6};
    public static final byte[] playerDamage = {5, 8, 7};
    public static final byte[] cpuDamage = {5, 8, 7};
    public static final byte[] charParams;
    public static final short[] frameDurations;
    public static final short[][] animOffsets;
    public static final short[][] hitBoxes;
    public static final byte[] stageIds;
    public static final char[][] textGlyphs;
    public static final byte[] moveDamage;
    public static final byte[] moveStun;
    public static final byte[] moveRanges;
    public static final byte[][] fighterSizes;
    public static final short[][] stageLayers;
    public static final byte[][] moveTables;
    public static final int[][] throwOffsets;
    public static final int[][] spriteOffsets;
    public static final short[][] moveSpeeds;
    public static final int[][] stageColors;
    public static final short[][][] animFrames;
    public static final short[] energyTable;
    public static final short[] cpuReactionTimes;
    public StreetFighterMIDlet midlet;
    public Graphics graphics;
    public Image backBuffer;
    public Random random = new Random();
    public byte currentState;
    public byte previousState;
    public byte subState;
    public byte menuSelection;
    public byte roundIndex;
    public byte fadeMode;
    public int stageWidth;
    public int frameTime;
    public long nowMillis;
    /**
     * read at historyIndex for the stamp of the newest entry
     */
    public InputEntry[] inputHistory;
    public byte historyIndex;
    public int cameraX;
    public int statusFlags;

    /**
     * turns this frame's keys (human) or pending cpuAction (CPU) into the fighter's next
     * animation, state and velocities. It also sets guarding and actionStarted and, for humans,
     * lastInputStamp. Specials and throws are tried before normal moves, and the normal moves are
     * chosen by the current state: 5, 2, 1 or 0
     */
    private void handleFighterInput(Fighter fighter) {
        // stays 0 for the CPU; it is only copied to lastInputStamp on human paths
        int inputStamp = 0;
        // reset on every call before any early return, so a fighter that leaves early this frame
        // (input lock, round start, mid-action, state 3) is not guarding
        fighter.guarding = 0;
        fighter.hitRegistered = false;
        // while input is locked only the CPU keeps acting
        if ((statusFlags & 0x200) != 0 && !fighter.cpuControlled) {
            return;
        }
        // no control during the first two seconds of a round
        if (nowMillis - fighter.roundStartTime < 2000L) {
            // state 9 entered during the opening delay is put back to 0 with anim 47; after the
            // delay the same state is cleared below without changing the animation
            if (fighter.state == 9) {
                fighter.state = 0;
                setAnimation(fighter, (byte) 47);
            }
            return;
        }
        // the CPU picks a new action only after cpuReactionTimes[getCpuLevel()] ms since
        // lastThinkTime, so getCpuLevel() must stay within that table
        if (fighter.cpuControlled && nowMillis - fighter.lastThinkTime >= cpuReactionTimes[getCpuLevel()]) {
            chooseCpuAction(fighter);
        }
        // once either player is in state 7 the CPU drops its pending action every frame and starts
        // nothing new. Case 2's throw sets state 7 when it leaves the opponent at 0 health
        if (fighter.cpuControlled && (player1.state == 7 || player2.state == 7)) {
            fighter.cpuAction = 127;
        }
        // a fighter locked in an action is marked as started, which returns just below without
        // reading input. Otherwise an airborne fighter is put back on anim 20 unless it is playing
        // 32..41, the band airborne specials use, so those keep their own animation
        if (isLockedInAction(fighter)) {
            fighter.actionStarted = true;
        } else if (fighter.state == 2 && (fighter.anim < 32 || fighter.anim > 41)) {
            setAnimation(fighter, (byte) 20);
        }
        if (fighter.actionStarted) {
            return;
        }
        // state 3 takes no input at all: no special, throw or normal move starts from it
        if (fighter.state == 3) {
            return;
        }
        int throwRange;
        // throwRange and nearRange never both hold. Distance 3000 gives throwRange 1 and nearRange
        // 0; 5000 gives 0 and 1; 9000 gives 0 and 0. Both also need the opponent not locked in an
        // action
        int nearRange = (throwRange = fighterDistance() < 4096 && !isLockedInAction(fighter.opponent) ? 1 : 0) == 0
                && fighterDistance() < 8192 && !isLockedInAction(fighter.opponent) ? 1 : 0;
        // moves started by four presses of one key set this to 0, leaving the history in place so
        // those presses are still seen by matchesInput on later frames
        int clearHistory = 1;
        if (fighter.state == 9) {
            // a CPU fighter leaving state 9 with no pending action but in throw or near range
            // rethinks at once, so it can use the range this frame instead of waiting out its
            // reaction time
            if (fighter.cpuControlled && fighter.cpuAction == 127 && (throwRange != 0 || nearRange != 0)) {
                chooseCpuAction(fighter);
            }
            fighter.state = 0;
        }
        // only humans carry an input stamp; the entry at historyIndex must be non-null whenever a
        // human fighter is processed
        if (!fighter.cpuControlled) {
            inputStamp = inputHistory[historyIndex].stamp;
        }
        // the CPU still gets past the input lock, but with both ranges forced to 0 it cannot start
        // any throw or grab that tests them while the flag is set
        if ((statusFlags & 0x200) != 0) {
            throwRange = 0;
            nearRange = 0;
        }
        // special moves and throws of each character; a plain break starts a throw
        specials: {
            FightCanvas canvas;
            Fighter attacker;
            Fighter target;
            int throwOffset;
            int throwHeight;
            // each case is a chain of nested ifs with negated tests. The outermost test is tried
            // first, and the code it triggers sits after the nest's closing brace, at the bottom
            // of the case. The innermost tests (throws, wall jumps) come last. Reorder moves only
            // by moving the test and its tail together
            switch (fighter.charId) {
                case 0:
                case 1:
                    {
                        // in every test a human is checked with matchesInput against the key
                        // history, while for the CPU the || skips matchesInput and only cpuAction
                        // is compared. Each special therefore has a fixed cpuAction code per
                        // character, 20, 21, 22 … in test order here, and 18/19 for throws. A 127
                        // pads patterns shorter than four steps
                        if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                || !matchesInput((byte) 3, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 0, 500)) && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                    || !matchesInput((byte) 3, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                        || !matchesInput((byte) 3, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 0, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                            || !matchesInput((byte) 3, (byte) 0, (byte) 9, (byte) 127, fighter.facing, 0, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                || !matchesInput((byte) 3, (byte) 0, (byte) 10, (byte) 127, fighter.facing, 0, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                    || !matchesInput((byte) 3, (byte) 0, (byte) 11, (byte) 127, fighter.facing, 0, 250))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                        || !matchesInput((byte) 1, (byte) 3, (byte) 6, (byte) 127, fighter.facing, 0, 500))
                                                        && (!fighter.cpuControlled || fighter.cpuAction != 26)) {
                                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchesInput((byte) 1, (byte) 3,
                                                            (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                                            && (!fighter.cpuControlled || fighter.cpuAction != 27)) {
                                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchesInput((byte) 1, (byte) 3,
                                                                (byte) 8, (byte) 127, fighter.facing, 0, 250))
                                                                && (!fighter.cpuControlled || fighter.cpuAction != 28)) {
                                                            // throws need this fighter standing (state 0),
                                                            // throwRange, and the opponent in state 0 or 1. The
                                                            // opponent's action is cancelled first, then both
                                                            // enter state 4 with no horizontal motion
                                                            if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                                                    && (!fighter.cpuControlled && (matchesInput((byte) 0, (byte) 7, (byte) 127,
                                                                    (byte) 127, fighter.facing, 1, 350) || matchesInput((byte) 0, (byte) 8,
                                                                    (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                                    || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                                                cancelAction(fighter.opponent, false);
                                                                setAnimation(fighter, (byte) 45);
                                                                fighter.state = 4;
                                                                fighter.actionStarted = true;
                                                                fighter.velocityX = 0;
                                                                setAnimation(fighter.opponent, (byte) 27);
                                                                fighter.opponent.state = 4;
                                                                fighter.opponent.velocityX = 0;
                                                                fighter.opponent.onGround = false;
                                                                fighter.opponent.passThrough = true;
                                                                canvas = this;
                                                                attacker = fighter;
                                                                target = fighter.opponent;
                                                                throwOffset = 14336;
                                                                throwHeight = -1;
                                                                break;
                                                            }
                                                            // reverse throw: both fighters turn and trade x
                                                            // positions before the throw, so the opponent is
                                                            // thrown toward the other side
                                                            if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                                                    && (!fighter.cpuControlled && (matchesInput((byte) 1, (byte) 7, (byte) 127,
                                                                    (byte) 127, fighter.facing, 1, 350) || matchesInput((byte) 1, (byte) 8,
                                                                    (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                                    || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                                                cancelAction(fighter.opponent, false);
                                                                flipFacing(fighter);
                                                                flipFacing(fighter.opponent);
                                                                int swapX = fighter.opponent.x;
                                                                fighter.opponent.x = fighter.x;
                                                                fighter.x = swapX;
                                                                setAnimation(fighter, (byte) 45);
                                                                fighter.state = 4;
                                                                fighter.actionStarted = true;
                                                                fighter.velocityX = 0;
                                                                setAnimation(fighter.opponent, (byte) 27);
                                                                fighter.opponent.state = 4;
                                                                fighter.opponent.velocityX = 0;
                                                                fighter.opponent.onGround = false;
                                                                fighter.opponent.passThrough = true;
                                                                canvas = this;
                                                                attacker = fighter;
                                                                target = fighter.opponent;
                                                                throwOffset = 14336;
                                                                throwHeight = -1;
                                                                break;
                                                            }
                                                            break specials;
                                                        }
                                                        setAnimation(fighter, (byte) 36);
                                                        fighter.actionStarted = true;
                                                        fighter.velocityY = 14000;
                                                        fighter.velocityX = 2734;
                                                        break specials;
                                                    }
                                                    setAnimation(fighter, (byte) 36);
                                                    fighter.actionStarted = true;
                                                    fighter.velocityY = 11000;
                                                    fighter.velocityX = 1953;
                                                    break specials;
                                                }
                                                // tails of the (1, 3, key) patterns: anim 36. Keys
                                                // 6, 7, 8 give velocityY 8000, 11000, 14000 and
                                                // velocityX 1172, 1953, 2734
                                                setAnimation(fighter, (byte) 36);
                                                fighter.actionStarted = true;
                                                fighter.velocityY = 8000;
                                                fighter.velocityX = 1172;
                                                break specials;
                                            }
                                            setAnimation(fighter, (byte) 34);
                                            fighter.actionStarted = true;
                                            fighter.velocityY = 8000;
                                            fighter.velocityX = 1875;
                                            fighter.moveStrength = 5;
                                            break specials;
                                        }
                                        setAnimation(fighter, (byte) 34);
                                        fighter.actionStarted = true;
                                        fighter.velocityY = 8000;
                                        fighter.velocityX = 1526;
                                        fighter.moveStrength = 4;
                                        break specials;
                                    }
                                    // tails of the (3, 0, key) patterns: anim 34 with velocityY
                                    // 8000. Keys 9, 10, 11 give velocityX 1250, 1526, 1875 and
                                    // strength 3, 4, 5
                                    setAnimation(fighter, (byte) 34);
                                    fighter.actionStarted = true;
                                    fighter.velocityY = 8000;
                                    fighter.velocityX = 1250;
                                    fighter.moveStrength = 3;
                                    break specials;
                                }
                                setAnimation(fighter, (byte) 32);
                                fighter.actionStarted = true;
                                fighter.moveStrength = 5;
                                fighter.velocityX = 0;
                                fighter.projectile.speed = 3125;
                                break specials;
                            }
                            setAnimation(fighter, (byte) 32);
                            fighter.actionStarted = true;
                            fighter.moveStrength = 5;
                            fighter.velocityX = 0;
                            fighter.projectile.speed = 2344;
                            break specials;
                        }
                        // reached when the outermost test passes: key 6 pattern, 500 ms window,
                        // slowest projectile 1526. The next two tails are keys 7 and 8 with 350
                        // and 250 ms and speeds 2344 and 3125
                        setAnimation(fighter, (byte) 32);
                        fighter.actionStarted = true;
                        fighter.moveStrength = 5;
                        fighter.velocityX = 0;
                        fighter.projectile.speed = 1526;
                        break specials;
                    }
                // the first three tests are four presses of one key (6, 7 or 8). Their tails at
                // the bottom of the case keep the input history
                case 2:
                    {
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchesInput((byte) 6, (byte) 6, (byte) 6, (byte) 6, fighter.facing, 0, 500))
                                && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                    || !matchesInput((byte) 7, (byte) 7, (byte) 7, (byte) 7, fighter.facing, 0, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                        || !matchesInput((byte) 8, (byte) 8, (byte) 8, (byte) 8, fighter.facing, 0, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                            || !matchesInput((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                || !matchesInput((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                    || !matchesInput((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                // forward throw accepting key 8 or 11 with either
                                                // direction; the CPU code is 26
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && (matchesInput((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchesInput((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchesInput((byte) 1, (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchesInput((byte) 0, (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                        || fighter.cpuControlled && fighter.cpuAction == 26)) {
                                                    cancelAction(fighter.opponent, false);
                                                    setAnimation(fighter, (byte) 39);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.moveStrength = 8;
                                                    fighter.velocityX = 0;
                                                    setAnimation(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.onGround = false;
                                                    fighter.opponent.passThrough = true;
                                                    fighter.opponent.velocityX = 0;
                                                    // beginThrow is called here directly, and this path
                                                    // leaves with break specials so the shared call
                                                    // after the switch is skipped
                                                    beginThrow(fighter, fighter.opponent, 16896, 74256);
                                                    // must come after setAnimation(fighter, 39): the
                                                    // opponent's animation is read from column 8 of the
                                                    // fighter's current animation row
                                                    setAnimation(fighter.opponent, fighter.animData[fighter.anim][8]);
                                                    fighter.effect.frame = 0;
                                                    fighter.effect.x = fighter.x;
                                                    // the effect starts 11500 ahead of fighter.x when
                                                    // facing is 0 and 2000 ahead otherwise; for example
                                                    // x 40000 facing 0 gives 51500
                                                    fighter.effect.x += fighter.facing == 0 ? 11500 : 2000;
                                                    fighter.effect.y = 64000;
                                                    fighter.effect.duration = 10;
                                                    fighter.effect.type = 4;
                                                    fighter.effect.active = true;
                                                    // checked after beginThrow, so a throw that leaves
                                                    // the opponent at 0 health puts it in state 7 at
                                                    // once
                                                    if (fighter.opponent.health == 0) {
                                                        fighter.opponent.state = 7;
                                                    }
                                                    break specials;
                                                }
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && matchesInput((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                                    cancelAction(fighter.opponent, false);
                                                    flipFacing(fighter.opponent);
                                                    setAnimation(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.moveStrength = 1;
                                                    fighter.velocityX = 0;
                                                    setAnimation(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    fighter.opponent.onGround = false;
                                                    fighter.opponent.passThrough = true;
                                                    canvas = this;
                                                    attacker = fighter;
                                                    target = fighter.opponent;
                                                    throwOffset = 13824;
                                                    throwHeight = 59696;
                                                    break;
                                                }
                                                // this throw trades x positions but turns only the
                                                // thrower
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && matchesInput((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                                    cancelAction(fighter.opponent, false);
                                                    flipFacing(fighter);
                                                    int swapX = fighter.opponent.x;
                                                    fighter.opponent.x = fighter.x;
                                                    fighter.x = swapX;
                                                    setAnimation(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.moveStrength = 1;
                                                    fighter.velocityX = 0;
                                                    setAnimation(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    fighter.opponent.onGround = false;
                                                    fighter.opponent.passThrough = true;
                                                    canvas = this;
                                                    attacker = fighter;
                                                    target = fighter.opponent;
                                                    throwOffset = 13824;
                                                    throwHeight = 59696;
                                                    break;
                                                }
                                                break specials;
                                            }
                                            setAnimation(fighter, (byte) 37);
                                            fighter.actionStarted = true;
                                            fighter.moveStrength = 4;
                                            fighter.velocityX = 3500;
                                            break specials;
                                        }
                                        setAnimation(fighter, (byte) 37);
                                        fighter.actionStarted = true;
                                        fighter.moveStrength = 4;
                                        fighter.velocityX = 3000;
                                        break specials;
                                    }
                                    setAnimation(fighter, (byte) 37);
                                    fighter.actionStarted = true;
                                    fighter.moveStrength = 4;
                                    fighter.velocityX = 2500;
                                    break specials;
                                }
                                setAnimation(fighter, (byte) 34);
                                fighter.actionStarted = true;
                                fighter.moveStrength = 4;
                                fighter.velocityX = 0;
                                clearHistory = 0;
                                break specials;
                            }
                            setAnimation(fighter, (byte) 32);
                            fighter.actionStarted = true;
                            fighter.moveStrength = 3;
                            fighter.velocityX = 0;
                            clearHistory = 0;
                            break specials;
                        }
                        setAnimation(fighter, (byte) 32);
                        fighter.actionStarted = true;
                        fighter.moveStrength = 2;
                        fighter.velocityX = 0;
                        clearHistory = 0;
                        break specials;
                    }
                case 3:
                    {
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchesInput((byte) 9, (byte) 9, (byte) 9, (byte) 9, fighter.facing, 0, 500))
                                && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                    || !matchesInput((byte) 10, (byte) 10, (byte) 10, (byte) 10, fighter.facing, 0, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                        || !matchesInput((byte) 11, (byte) 11, (byte) 11, (byte) 11, fighter.facing, 0, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    // case 3 allows these three from state 0, 1 or 2 while height
                                    // is below 12000, that is on the ground or just after takeoff.
                                    // Their tails zero velocityY and height
                                    if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.cpuControlled
                                            || !matchesInput((byte) 3, (byte) 2, (byte) 9, (byte) 127, fighter.facing, 1000, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.cpuControlled
                                                || !matchesInput((byte) 3, (byte) 2, (byte) 10, (byte) 127, fighter.facing, 1000, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.cpuControlled
                                                    || !matchesInput((byte) 3, (byte) 2, (byte) 11, (byte) 127, fighter.facing, 1000, 250))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                // air special from state 2 in the same window as the
                                                // airborne normals: velocityY below 0 or height
                                                // above 25000
                                                if (fighter.state == 2 && !fighter.actionStarted && (fighter.velocityY < 0 || fighter.height > 25000) && (!fighter.cpuControlled
                                                        && matchesInput((byte) 3, (byte) 10, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || fighter.cpuControlled && fighter.cpuAction == 26)) {
                                                    setAnimation(fighter, (byte) 40);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    break specials;
                                                }
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && (matchesInput((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchesInput((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                        || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                                    cancelAction(fighter.opponent, false);
                                                    flipFacing(fighter);
                                                    flipFacing(fighter.opponent);
                                                    setAnimation(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.moveStrength = 1;
                                                    fighter.velocityX = 0;
                                                    setAnimation(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    fighter.opponent.onGround = false;
                                                    fighter.opponent.passThrough = true;
                                                    canvas = this;
                                                    attacker = fighter;
                                                    target = fighter.opponent;
                                                    throwOffset = 8960;
                                                    throwHeight = 50960;
                                                    break;
                                                }
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && (matchesInput((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchesInput((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                        || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                                    cancelAction(fighter.opponent, false);
                                                    setAnimation(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.moveStrength = 1;
                                                    fighter.velocityX = 0;
                                                    setAnimation(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    fighter.opponent.onGround = false;
                                                    fighter.opponent.passThrough = true;
                                                    canvas = this;
                                                    attacker = fighter;
                                                    target = fighter.opponent;
                                                    throwOffset = 8960;
                                                    throwHeight = 50960;
                                                    break;
                                                }
                                                // wall jump off the left edge
                                                if (fighter.state == 2 && fighter.height > 30000 && fighter.velocityY < 0 && fighter.screenX + bound(cameraX, 0) < 2
                                                        && (fighter.velocityX < 0 && fighter.facing == 0 || fighter.velocityX > 0 && fighter.facing == 1)
                                                        && (!fighter.cpuControlled && (isKeyPressed(5) || isKeyPressed(1)) || fighter.cpuControlled && fighter.cpuAction == 33)) {
                                                    // the left-edge jump needs height over 30000,
                                                    // velocityY below 0, less than 2 screen units to the
                                                    // left limit, and motion toward it. It turns to
                                                    // facing 0 first. It sets neither actionStarted nor
                                                    // state, so the airborne handling below still runs
                                                    // in this call
                                                    if (fighter.facing == 1) {
                                                        flipFacing(fighter);
                                                    }
                                                    setAnimation(fighter, (byte) 41);
                                                    fighter.velocityY = moveSpeeds[fighter.charId][4];
                                                    fighter.velocityX = moveSpeeds[fighter.charId][2];
                                                    fighter.canWallJump = false;
                                                    break specials;
                                                }
                                                // wall jump off the right edge
                                                if (fighter.state == 2 && fighter.height > 30000 && fighter.velocityY < 0
                                                        && bound(stageWidth, 256) - bound(cameraX, 0) - fighter.screenX - fighterSizes[fighter.charId][2] < 2
                                                        && (fighter.velocityX < 0 && fighter.facing == 1 || fighter.velocityX > 0 && fighter.facing == 0)
                                                        && (!fighter.cpuControlled && (isKeyPressed(4) || isKeyPressed(0)) || fighter.cpuControlled && fighter.cpuAction == 32)) {
                                                    // right-edge counterpart: the gap from the fighter's
                                                    // right side (screenX plus fighterSizes width) to
                                                    // the right limit must be under 2. It turns to
                                                    // facing 1 before the velocities are applied
                                                    if (fighter.facing == 0) {
                                                        flipFacing(fighter);
                                                    }
                                                    setAnimation(fighter, (byte) 41);
                                                    fighter.velocityY = moveSpeeds[fighter.charId][4];
                                                    fighter.velocityX = moveSpeeds[fighter.charId][2];
                                                    fighter.canWallJump = false;
                                                }
                                                break specials;
                                            }
                                            setAnimation(fighter, (byte) 37);
                                            fighter.actionStarted = true;
                                            fighter.moveStrength = 7;
                                            fighter.velocityX = 1800;
                                            fighter.velocityY = 0;
                                            fighter.height = 0;
                                            break specials;
                                        }
                                        setAnimation(fighter, (byte) 37);
                                        fighter.actionStarted = true;
                                        fighter.moveStrength = 5;
                                        fighter.velocityX = 1800;
                                        fighter.velocityY = 0;
                                        fighter.height = 0;
                                        break specials;
                                    }
                                    setAnimation(fighter, (byte) 37);
                                    fighter.actionStarted = true;
                                    fighter.moveStrength = 3;
                                    fighter.velocityX = 1800;
                                    fighter.velocityY = 0;
                                    fighter.height = 0;
                                    break specials;
                                }
                                setAnimation(fighter, (byte) 34);
                                fighter.actionStarted = true;
                                fighter.moveStrength = 4;
                                fighter.velocityX = 0;
                                clearHistory = 0;
                                break specials;
                            }
                            setAnimation(fighter, (byte) 32);
                            fighter.actionStarted = true;
                            fighter.moveStrength = 3;
                            fighter.velocityX = 0;
                            clearHistory = 0;
                            break specials;
                        }
                        setAnimation(fighter, (byte) 32);
                        fighter.actionStarted = true;
                        fighter.moveStrength = 2;
                        fighter.velocityX = 0;
                        clearHistory = 0;
                        break specials;
                    }
                case 4:
                    {
                        // case 4's first three tests (four presses of key 6, 7 or 8) put the
                        // fighter in state 4 and keep the history
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchesInput((byte) 6, (byte) 6, (byte) 6, (byte) 6, fighter.facing, 0, 500))
                                && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                    || !matchesInput((byte) 7, (byte) 7, (byte) 7, (byte) 7, fighter.facing, 0, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                        || !matchesInput((byte) 8, (byte) 8, (byte) 8, (byte) 8, fighter.facing, 0, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                            || !matchesInput((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                || !matchesInput((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                    || !matchesInput((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                // beginThrow is called directly with -1, and the
                                                // thrower's height is then taken from the opponent's
                                                // throwOffsets row; the shared call after the switch
                                                // is skipped
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && matchesInput((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                                    cancelAction(fighter.opponent, false);
                                                    setAnimation(fighter, (byte) 38);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.passThrough = true;
                                                    fighter.moveStrength = 8;
                                                    fighter.velocityX = 0;
                                                    setAnimation(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.onGround = false;
                                                    fighter.opponent.velocityX = 0;
                                                    beginThrow(fighter, fighter.opponent, 17920, -1);
                                                    fighter.height = applyLimit(throwOffsets[fighter.opponent.charId][2] - 53872, 0);
                                                    break specials;
                                                }
                                                // uses fighterDistance() < 8192 directly instead of
                                                // nearRange. It also fires in throw range, while the
                                                // input lock is set, and whatever the opponent's
                                                // state. It only starts the animation and grabs
                                                // nothing
                                                if (fighter.state == 0 && fighterDistance() < 8192 && (!fighter.cpuControlled && (matchesInput((byte) 1, (byte) 7,
                                                        (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchesInput((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                        || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                                    setAnimation(fighter, (byte) 40);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.moveStrength = 1;
                                                    fighter.velocityX = 0;
                                                }
                                                break specials;
                                            }
                                            // these three leave the ground: onGround false, height
                                            // 1, passThrough, state 4. Keys 6, 7, 8 (tails upward)
                                            // give velocityX 2500, 3000, 3500
                                            setAnimation(fighter, (byte) 37);
                                            fighter.actionStarted = true;
                                            fighter.moveStrength = 12;
                                            fighter.velocityX = 3500;
                                            fighter.state = 4;
                                            fighter.onGround = false;
                                            fighter.height = 1;
                                            fighter.passThrough = true;
                                            break specials;
                                        }
                                        setAnimation(fighter, (byte) 36);
                                        fighter.actionStarted = true;
                                        fighter.moveStrength = 8;
                                        fighter.velocityX = 3000;
                                        fighter.state = 4;
                                        fighter.onGround = false;
                                        fighter.height = 1;
                                        fighter.passThrough = true;
                                        break specials;
                                    }
                                    setAnimation(fighter, (byte) 35);
                                    fighter.actionStarted = true;
                                    fighter.moveStrength = 4;
                                    fighter.velocityX = 2500;
                                    fighter.state = 4;
                                    fighter.onGround = false;
                                    fighter.height = 1;
                                    fighter.passThrough = true;
                                    break specials;
                                }
                                setAnimation(fighter, (byte) 34);
                                fighter.actionStarted = true;
                                fighter.moveStrength = 10;
                                fighter.velocityX = 0;
                                fighter.state = 4;
                                clearHistory = 0;
                                break specials;
                            }
                            setAnimation(fighter, (byte) 33);
                            fighter.actionStarted = true;
                            fighter.moveStrength = 8;
                            fighter.velocityX = 0;
                            fighter.state = 4;
                            clearHistory = 0;
                            break specials;
                        }
                        setAnimation(fighter, (byte) 32);
                        fighter.actionStarted = true;
                        fighter.moveStrength = 6;
                        fighter.velocityX = 0;
                        fighter.state = 4;
                        clearHistory = 0;
                        break specials;
                    }
                case 5:
                    {
                        // any of three (3, 3, key) patterns, all 250 ms, starts the same move; the
                        // CPU code is 20
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchesInput((byte) 3, (byte) 3, (byte) 8, (byte) 127, fighter.facing, 0,
                                250) && !matchesInput((byte) 3, (byte) 3, (byte) 7, (byte) 127, fighter.facing, 0, 250)
                                && !matchesInput((byte) 3, (byte) 3, (byte) 6, (byte) 127, fighter.facing, 0, 250)) && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            // the four-step pattern needs either range and the opponent in state 0
                            // or 1. Its tail holds the opponent in state 4 without calling
                            // beginThrow
                            if (fighter.state != 0 && fighter.state != 1 || throwRange == 0 && nearRange == 0 || fighter.opponent.state != 0 && fighter.opponent.state != 1 || (fighter.cpuControlled
                                    || !matchesInput((byte) 0, (byte) 3, (byte) 1, (byte) 8, fighter.facing, 1, 250)
                                    && !matchesInput((byte) 0, (byte) 3, (byte) 1, (byte) 7, fighter.facing, 1, 250)
                                    && !matchesInput((byte) 0, (byte) 3, (byte) 1, (byte) 6, fighter.facing, 1, 250))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                // these close grabs only freeze the opponent (state 4, no motion)
                                // and never call beginThrow. Each leaves with break specials and
                                // has its own CPU code from 22 to 27
                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                        && matchesInput((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || fighter.cpuControlled && fighter.cpuAction == 22)) {
                                    cancelAction(fighter.opponent, false);
                                    flipFacing(fighter);
                                    flipFacing(fighter.opponent);
                                    setAnimation(fighter, (byte) 33);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.moveStrength = 1;
                                    fighter.velocityX = 0;
                                    fighter.opponent.velocityX = 0;
                                    fighter.opponent.state = 4;
                                    break specials;
                                }
                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                        && matchesInput((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || fighter.cpuControlled && fighter.cpuAction == 23)) {
                                    cancelAction(fighter.opponent, false);
                                    setAnimation(fighter, (byte) 33);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.moveStrength = 1;
                                    fighter.velocityX = 0;
                                    fighter.opponent.velocityX = 0;
                                    fighter.opponent.state = 4;
                                    break specials;
                                }
                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                        && matchesInput((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || fighter.cpuControlled && fighter.cpuAction == 24)) {
                                    cancelAction(fighter.opponent, false);
                                    setAnimation(fighter, (byte) 34);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.moveStrength = 1;
                                    fighter.velocityX = 0;
                                    fighter.opponent.velocityX = 0;
                                    fighter.opponent.state = 4;
                                    break specials;
                                }
                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                        && matchesInput((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || fighter.cpuControlled && fighter.cpuAction == 25)) {
                                    cancelAction(fighter.opponent, false);
                                    setAnimation(fighter, (byte) 34);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.velocityX = 0;
                                    fighter.opponent.velocityX = 0;
                                    fighter.opponent.state = 4;
                                    fighter.moveStrength = 2;
                                    break specials;
                                }
                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled && (matchesInput((byte) 1,
                                        (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || matchesInput((byte) 1, (byte) 10, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                        || fighter.cpuControlled && fighter.cpuAction == 26)) {
                                    cancelAction(fighter.opponent, false);
                                    setAnimation(fighter, (byte) 37);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.moveStrength = 1;
                                    fighter.velocityX = 0;
                                    fighter.opponent.velocityX = 0;
                                    fighter.opponent.state = 4;
                                    break specials;
                                }
                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled && (matchesInput((byte) 0,
                                        (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || matchesInput((byte) 0, (byte) 10, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                        || fighter.cpuControlled && fighter.cpuAction == 27)) {
                                    cancelAction(fighter.opponent, false);
                                    flipFacing(fighter);
                                    flipFacing(fighter.opponent);
                                    setAnimation(fighter, (byte) 37);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.moveStrength = 1;
                                    fighter.velocityX = 0;
                                    fighter.opponent.velocityX = 0;
                                    fighter.opponent.state = 4;
                                    break specials;
                                }
                                // since the two ranges never overlap, this grab fires only beyond
                                // throw range up to 8192
                                if (fighter.state == 0 && nearRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled && (matchesInput((byte) 1,
                                        (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || matchesInput((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || matchesInput((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || matchesInput((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                        || fighter.cpuControlled && fighter.cpuAction == 28)) {
                                    cancelAction(fighter.opponent, false);
                                    setAnimation(fighter, (byte) 38);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.moveStrength = 4;
                                    fighter.velocityX = 0;
                                    setAnimation(fighter.opponent, (byte) 27);
                                    fighter.opponent.state = 4;
                                    fighter.opponent.onGround = false;
                                    fighter.opponent.passThrough = true;
                                    fighter.opponent.velocityX = 0;
                                    canvas = this;
                                    attacker = fighter;
                                    target = fighter.opponent;
                                    throwOffset = 20224;
                                    throwHeight = 56784;
                                    break;
                                }
                                // crouching grabs test isKeyPressed rather than the input history;
                                // the near-range one is tried before the throw-range one
                                if (fighter.state == 1 && nearRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                        && (!fighter.cpuControlled && (isKeyPressed(8) || isKeyPressed(7)) || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                    cancelAction(fighter.opponent, false);
                                    setAnimation(fighter, (byte) 42);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.moveStrength = 4;
                                    fighter.velocityX = 0;
                                    setAnimation(fighter.opponent, (byte) 27);
                                    fighter.opponent.state = 4;
                                    fighter.opponent.onGround = false;
                                    fighter.opponent.passThrough = true;
                                    fighter.opponent.velocityX = 0;
                                    canvas = this;
                                    attacker = fighter;
                                    target = fighter.opponent;
                                    throwOffset = 21760;
                                    throwHeight = 60424;
                                    break;
                                }
                                // unlike the other throws, this one does not set the opponent's
                                // passThrough
                                if (fighter.state == 1 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                        && (!fighter.cpuControlled && (isKeyPressed(8) || isKeyPressed(7)) || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                    cancelAction(fighter.opponent, false);
                                    setAnimation(fighter, (byte) 45);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.moveStrength = 1;
                                    fighter.velocityX = 0;
                                    setAnimation(fighter.opponent, (byte) 27);
                                    fighter.opponent.state = 4;
                                    fighter.opponent.onGround = false;
                                    fighter.opponent.velocityX = 0;
                                    canvas = this;
                                    attacker = fighter;
                                    target = fighter.opponent;
                                    throwOffset = 23040;
                                    throwHeight = -1;
                                    break;
                                }
                                break specials;
                            }
                            cancelAction(fighter.opponent, false);
                            setAnimation(fighter, (byte) 40);
                            fighter.state = 4;
                            fighter.actionStarted = true;
                            fighter.moveStrength = 1;
                            fighter.velocityX = 0;
                            fighter.opponent.velocityX = 0;
                            fighter.opponent.state = 4;
                            break specials;
                        }
                        setAnimation(fighter, (byte) 32);
                        fighter.actionStarted = true;
                        fighter.moveStrength = 3;
                        fighter.state = 4;
                        fighter.velocityX = 0;
                        break specials;
                    }
                case 6:
                    {
                        // case 6's projectiles need none of its own in flight. Keys 6, 7, 8 give
                        // speeds 1526, 2344, 3125, and each also enters state 4
                        if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                || !matchesInput((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                                && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                    || !matchesInput((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                        || !matchesInput((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    // as in case 3, these start on the ground or while height is
                                    // below 12000. The tails (upward) give velocityY 15000, 17000,
                                    // 19000
                                    if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.cpuControlled
                                            || !matchesInput((byte) 3, (byte) 2, (byte) 9, (byte) 127, fighter.facing, 1000, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.cpuControlled
                                                || !matchesInput((byte) 3, (byte) 2, (byte) 10, (byte) 127, fighter.facing, 1000, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.cpuControlled
                                                    || !matchesInput((byte) 3, (byte) 2, (byte) 11, (byte) 127, fighter.facing, 1000, 250))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                // these throws only animate and freeze the opponent;
                                                // neither calls beginThrow
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && (matchesInput((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchesInput((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                        || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                                    cancelAction(fighter.opponent, false);
                                                    flipFacing(fighter.opponent);
                                                    setAnimation(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.moveStrength = 1;
                                                    fighter.velocityX = 0;
                                                    setAnimation(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    break specials;
                                                }
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && (matchesInput((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchesInput((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                        || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                                    cancelAction(fighter.opponent, false);
                                                    flipFacing(fighter);
                                                    setAnimation(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.moveStrength = 1;
                                                    fighter.velocityX = 0;
                                                    setAnimation(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                }
                                                break specials;
                                            }
                                            setAnimation(fighter, (byte) 33);
                                            fighter.state = 4;
                                            fighter.actionStarted = true;
                                            fighter.moveStrength = 1;
                                            fighter.velocityX = 500;
                                            fighter.velocityY = 19000;
                                            break specials;
                                        }
                                        setAnimation(fighter, (byte) 33);
                                        fighter.state = 4;
                                        fighter.actionStarted = true;
                                        fighter.moveStrength = 1;
                                        fighter.velocityX = 400;
                                        fighter.velocityY = 17000;
                                        break specials;
                                    }
                                    setAnimation(fighter, (byte) 33);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.moveStrength = 1;
                                    fighter.velocityX = 300;
                                    fighter.velocityY = 15000;
                                    break specials;
                                }
                                setAnimation(fighter, (byte) 32);
                                fighter.state = 4;
                                fighter.actionStarted = true;
                                fighter.moveStrength = 1;
                                fighter.velocityX = 0;
                                fighter.projectile.speed = 3125;
                                break specials;
                            }
                            setAnimation(fighter, (byte) 32);
                            fighter.state = 4;
                            fighter.actionStarted = true;
                            fighter.moveStrength = 1;
                            fighter.velocityX = 0;
                            fighter.projectile.speed = 2344;
                            break specials;
                        }
                        setAnimation(fighter, (byte) 32);
                        fighter.state = 4;
                        fighter.actionStarted = true;
                        fighter.moveStrength = 1;
                        fighter.velocityX = 0;
                        fighter.projectile.speed = 1526;
                        break specials;
                    }
                case 7:
                    {
                        if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                || !matchesInput((byte) 0, (byte) 3, (byte) 1, (byte) 6, fighter.facing, 0, 500)) && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                    || !matchesInput((byte) 0, (byte) 3, (byte) 1, (byte) 7, fighter.facing, 0, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                        || !matchesInput((byte) 0, (byte) 3, (byte) 1, (byte) 8, fighter.facing, 0, 200))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                            || !matchesInput((byte) 3, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 0, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                                || !matchesInput((byte) 3, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                                    || !matchesInput((byte) 3, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 0, 200))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                // air move only near the top of a jump, with
                                                // velocityY strictly between -1500 and 1500
                                                if (fighter.state == 2 && !fighter.actionStarted && fighter.velocityY < 1500 && fighter.velocityY > -1500
                                                        && (!fighter.cpuControlled && isKeyPressed(8) || fighter.cpuControlled && fighter.cpuAction == 26)) {
                                                    setAnimation(fighter, (byte) 36);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.velocityX = 2000;
                                                    fighter.moveStrength = 99;
                                                    break specials;
                                                }
                                                // turns the fighter around and moves it at -1000
                                                if (fighter.state == 2 && !fighter.actionStarted && fighter.velocityY < 1500 && fighter.velocityY > -1500
                                                        && (!fighter.cpuControlled && isKeyPressed(11) || fighter.cpuControlled && fighter.cpuAction == 27)) {
                                                    flipFacing(fighter);
                                                    setAnimation(fighter, (byte) 40);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.velocityX = -1000;
                                                    fighter.moveStrength = 99;
                                                    break specials;
                                                }
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && (matchesInput((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchesInput((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                        || fighter.cpuControlled && fighter.cpuAction == 28)) {
                                                    cancelAction(fighter.opponent, false);
                                                    setAnimation(fighter, (byte) 37);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.moveStrength = 5;
                                                    fighter.velocityX = 0;
                                                    setAnimation(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    fighter.opponent.onGround = false;
                                                    canvas = this;
                                                    attacker = fighter;
                                                    target = fighter.opponent;
                                                    throwOffset = 13312;
                                                    throwHeight = -1;
                                                    break;
                                                }
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && matchesInput((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                                    cancelAction(fighter.opponent, false);
                                                    flipFacing(fighter);
                                                    flipFacing(fighter.opponent);
                                                    setAnimation(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.moveStrength = 1;
                                                    fighter.velocityX = 0;
                                                    setAnimation(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    fighter.opponent.onGround = false;
                                                    break specials;
                                                }
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && matchesInput((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                                    cancelAction(fighter.opponent, false);
                                                    setAnimation(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.moveStrength = 1;
                                                    fighter.velocityX = 0;
                                                    setAnimation(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    fighter.opponent.onGround = false;
                                                }
                                                break specials;
                                            }
                                            setAnimation(fighter, (byte) 32);
                                            fighter.actionStarted = true;
                                            fighter.moveStrength = 1;
                                            fighter.velocityX = 0;
                                            fighter.projectile.speed = 2800;
                                            break specials;
                                        }
                                        setAnimation(fighter, (byte) 32);
                                        fighter.actionStarted = true;
                                        fighter.moveStrength = 1;
                                        fighter.velocityX = 0;
                                        fighter.projectile.speed = 2100;
                                        break specials;
                                    }
                                    setAnimation(fighter, (byte) 32);
                                    fighter.actionStarted = true;
                                    fighter.moveStrength = 1;
                                    fighter.velocityX = 0;
                                    fighter.projectile.speed = 1500;
                                    break specials;
                                }
                                // these three launch nothing moving: projectile speed 0. The (0,
                                // 3, 1, key) projectile patterns above use windows 500, 350, 200
                                // and speeds 1500, 2100, 2800
                                setAnimation(fighter, (byte) 34);
                                fighter.actionStarted = true;
                                fighter.moveStrength = 6;
                                fighter.velocityX = 0;
                                fighter.projectile.speed = 0;
                                break specials;
                            }
                            setAnimation(fighter, (byte) 34);
                            fighter.actionStarted = true;
                            fighter.moveStrength = 5;
                            fighter.velocityX = 0;
                            fighter.projectile.speed = 0;
                            break specials;
                        }
                        setAnimation(fighter, (byte) 34);
                        fighter.actionStarted = true;
                        fighter.moveStrength = 4;
                        fighter.velocityX = 0;
                        fighter.projectile.speed = 0;
                        break specials;
                    }
                case 8:
                    {
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                || !matchesInput((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                                && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                    || !matchesInput((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                        || !matchesInput((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                            || !matchesInput((byte) 0, (byte) 1, (byte) 9, (byte) 127, fighter.facing, 1000, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                || !matchesInput((byte) 0, (byte) 1, (byte) 10, (byte) 127, fighter.facing, 1000, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                    || !matchesInput((byte) 0, (byte) 1, (byte) 11, (byte) 127, fighter.facing, 1000, 250))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                        || !matchesInput((byte) 3, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 0, 350))
                                                        && (!fighter.cpuControlled || fighter.cpuAction != 26)) {
                                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchesInput((byte) 3, (byte) 1,
                                                            (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                                            && (!fighter.cpuControlled || fighter.cpuAction != 27)) {
                                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchesInput((byte) 3, (byte) 1,
                                                                (byte) 8, (byte) 127, fighter.facing, 0, 350))
                                                                && (!fighter.cpuControlled || fighter.cpuAction != 28)) {
                                                            if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                                                    && (!fighter.cpuControlled && (matchesInput((byte) 1, (byte) 8, (byte) 127,
                                                                    (byte) 127, fighter.facing, 1, 350) || matchesInput((byte) 0, (byte) 8,
                                                                    (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                                    || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                                                cancelAction(fighter.opponent, false);
                                                                setAnimation(fighter, (byte) 39);
                                                                fighter.state = 4;
                                                                fighter.actionStarted = true;
                                                                fighter.moveStrength = 7;
                                                                fighter.velocityX = 0;
                                                                setAnimation(fighter.opponent, (byte) 27);
                                                                fighter.opponent.state = 4;
                                                                fighter.opponent.passThrough = true;
                                                                fighter.opponent.onGround = false;
                                                                fighter.opponent.velocityX = 0;
                                                                canvas = this;
                                                                attacker = fighter;
                                                                target = fighter.opponent;
                                                                throwOffset = 12800;
                                                                throwHeight = 59696;
                                                                break;
                                                            }
                                                            break specials;
                                                        }
                                                        setAnimation(fighter, (byte) 38);
                                                        fighter.actionStarted = true;
                                                        fighter.moveStrength = 1;
                                                        fighter.state = 4;
                                                        break specials;
                                                    }
                                                    setAnimation(fighter, (byte) 37);
                                                    fighter.actionStarted = true;
                                                    fighter.moveStrength = 1;
                                                    fighter.state = 4;
                                                    break specials;
                                                }
                                                setAnimation(fighter, (byte) 36);
                                                fighter.actionStarted = true;
                                                fighter.moveStrength = 1;
                                                fighter.state = 4;
                                                break specials;
                                            }
                                            // startCharge runs after velocityX and state 4 are set
                                            // for every case 8 charge move
                                            setAnimation(fighter, (byte) 34);
                                            fighter.actionStarted = true;
                                            fighter.moveStrength = 3;
                                            fighter.velocityX = 3000;
                                            fighter.state = 4;
                                            startCharge(fighter);
                                            break specials;
                                        }
                                        setAnimation(fighter, (byte) 34);
                                        fighter.actionStarted = true;
                                        fighter.moveStrength = 2;
                                        fighter.velocityX = 3000;
                                        fighter.state = 4;
                                        startCharge(fighter);
                                        break specials;
                                    }
                                    setAnimation(fighter, (byte) 34);
                                    fighter.actionStarted = true;
                                    fighter.moveStrength = 1;
                                    fighter.velocityX = 3000;
                                    fighter.state = 4;
                                    startCharge(fighter);
                                    break specials;
                                }
                                setAnimation(fighter, (byte) 32);
                                fighter.actionStarted = true;
                                fighter.moveStrength = 3;
                                fighter.velocityX = 3000;
                                fighter.state = 4;
                                startCharge(fighter);
                                break specials;
                            }
                            setAnimation(fighter, (byte) 32);
                            fighter.actionStarted = true;
                            fighter.moveStrength = 2;
                            fighter.velocityX = 3000;
                            fighter.state = 4;
                            startCharge(fighter);
                            break specials;
                        }
                        setAnimation(fighter, (byte) 32);
                        fighter.actionStarted = true;
                        fighter.moveStrength = 1;
                        fighter.velocityX = 3000;
                        fighter.state = 4;
                        startCharge(fighter);
                        break specials;
                    }
                case 9:
                    {
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                || !matchesInput((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                                && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                    || !matchesInput((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                        || !matchesInput((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    // any of keys 9, 10, 11 with this pattern starts the same
                                    // move; the CPU code is 23
                                    if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.cpuControlled || !matchesInput((byte) 3,
                                            (byte) 2, (byte) 9, (byte) 127, fighter.facing, 1000, 350)
                                            && !matchesInput((byte) 3, (byte) 2, (byte) 10, (byte) 127, fighter.facing, 1000, 350)
                                            && !matchesInput((byte) 3, (byte) 2, (byte) 11, (byte) 127, fighter.facing, 1000, 350))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                && (matchesInput((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                || matchesInput((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                            cancelAction(fighter.opponent, false);
                                            flipFacing(fighter.opponent);
                                            setAnimation(fighter, (byte) 45);
                                            fighter.state = 4;
                                            fighter.actionStarted = true;
                                            fighter.moveStrength = 1;
                                            fighter.velocityX = 0;
                                            setAnimation(fighter.opponent, (byte) 27);
                                            fighter.opponent.state = 4;
                                            fighter.opponent.velocityX = 0;
                                            break specials;
                                        }
                                        if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                && (matchesInput((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                || matchesInput((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                            cancelAction(fighter.opponent, false);
                                            flipFacing(fighter);
                                            int swapX = fighter.opponent.x;
                                            fighter.opponent.x = fighter.x;
                                            fighter.x = swapX;
                                            setAnimation(fighter, (byte) 45);
                                            fighter.state = 4;
                                            fighter.actionStarted = true;
                                            fighter.moveStrength = 1;
                                            fighter.velocityX = 0;
                                            setAnimation(fighter.opponent, (byte) 27);
                                            fighter.opponent.state = 4;
                                            fighter.opponent.velocityX = 0;
                                            break specials;
                                        }
                                        // wall jump off the left edge
                                        if (fighter.state == 2 && fighter.height > 30000 && fighter.velocityY < 0 && fighter.screenX + bound(cameraX, 0) < 2
                                                && (fighter.velocityX < 0 && fighter.facing == 0 || fighter.velocityX > 0 && fighter.facing == 1)
                                                && (!fighter.cpuControlled && (isKeyPressed(5) || isKeyPressed(1)) || fighter.cpuControlled && fighter.cpuAction == 33)) {
                                            if (fighter.facing == 1) {
                                                flipFacing(fighter);
                                            }
                                            setAnimation(fighter, (byte) 35);
                                            fighter.velocityY = moveSpeeds[fighter.charId][4];
                                            fighter.velocityX = moveSpeeds[fighter.charId][2];
                                            break specials;
                                        }
                                        // wall jump off the right edge
                                        if (fighter.state == 2 && fighter.height > 30000 && fighter.velocityY < 0
                                                && bound(stageWidth, 256) - bound(cameraX, 0) - fighter.screenX - fighterSizes[fighter.charId][2] < 2
                                                && (fighter.velocityX < 0 && fighter.facing == 1 || fighter.velocityX > 0 && fighter.facing == 0)
                                                && (!fighter.cpuControlled && (isKeyPressed(4) || isKeyPressed(0)) || fighter.cpuControlled && fighter.cpuAction == 32)) {
                                            if (fighter.facing == 0) {
                                                flipFacing(fighter);
                                            }
                                            setAnimation(fighter, (byte) 35);
                                            fighter.velocityY = moveSpeeds[fighter.charId][4];
                                            fighter.velocityX = moveSpeeds[fighter.charId][2];
                                        }
                                        break specials;
                                    }
                                    setAnimation(fighter, (byte) 36);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.moveStrength = 1;
                                    // horizontal speed scales with the gap between the fighters; a
                                    // 64000 gap gives 4000. velocityY is multiplied before
                                    // dividing to keep precision, so a jump speed of 15000 gives
                                    // 20000
                                    fighter.velocityX = absValue(fighter.x - fighter.opponent.x) / 16;
                                    fighter.velocityY = 4 * moveSpeeds[fighter.charId][4] / 3;
                                    break specials;
                                }
                                setAnimation(fighter, (byte) 32);
                                fighter.state = 4;
                                fighter.actionStarted = true;
                                fighter.moveStrength = 3;
                                fighter.velocityX = 0;
                                fighter.velocityY = 0;
                                fighter.height = 0;
                                fighter.onGround = false;
                                fighter.height = 1;
                                fighter.passThrough = true;
                                break specials;
                            }
                            setAnimation(fighter, (byte) 32);
                            fighter.state = 4;
                            fighter.actionStarted = true;
                            fighter.moveStrength = 2;
                            fighter.velocityX = 0;
                            fighter.velocityY = 0;
                            fighter.height = 0;
                            fighter.onGround = false;
                            fighter.height = 1;
                            fighter.passThrough = true;
                            break specials;
                        }
                        setAnimation(fighter, (byte) 32);
                        fighter.state = 4;
                        fighter.actionStarted = true;
                        fighter.moveStrength = 1;
                        fighter.velocityX = 0;
                        fighter.velocityY = 0;
                        fighter.height = 0;
                        fighter.onGround = false;
                        fighter.height = 1;
                        fighter.passThrough = true;
                        break specials;
                    }
                case 10:
                    {
                        if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                || !matchesInput((byte) 3, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 0, 500)) && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                    || !matchesInput((byte) 3, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                        || !matchesInput((byte) 3, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 0, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                            || !matchesInput((byte) 3, (byte) 1, (byte) 9, (byte) 127, fighter.facing, 0, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                                || !matchesInput((byte) 3, (byte) 1, (byte) 10, (byte) 127, fighter.facing, 0, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.state != 127 || (fighter.cpuControlled
                                                    || !matchesInput((byte) 3, (byte) 1, (byte) 11, (byte) 127, fighter.facing, 0, 250))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                // allowed on the ground (height 0) or airborne below
                                                // 12000 while velocityY is above 0. Any of keys 9,
                                                // 10, 11 with (3, 5) starts it, and the CPU code is
                                                // 29
                                                if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.projectile.state != 127
                                                        || fighter.height != 0 && (fighter.height >= 12000 || fighter.velocityY <= 0) || (fighter.cpuControlled
                                                        || !matchesInput((byte) 3, (byte) 5, (byte) 9, (byte) 127, fighter.facing, 0, 350)
                                                        && !matchesInput((byte) 3, (byte) 5, (byte) 10, (byte) 127, fighter.facing, 0, 350)
                                                        && !matchesInput((byte) 3, (byte) 5, (byte) 11, (byte) 127, fighter.facing, 0, 350))
                                                        && (!fighter.cpuControlled || fighter.cpuAction != 29)) {
                                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchesInput((byte) 1, (byte) 3,
                                                            (byte) 6, (byte) 127, fighter.facing, 0, 500))
                                                            && (!fighter.cpuControlled || fighter.cpuAction != 26)) {
                                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchesInput((byte) 1, (byte) 3,
                                                                (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                                                && (!fighter.cpuControlled || fighter.cpuAction != 27)) {
                                                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchesInput((byte) 1,
                                                                    (byte) 3, (byte) 8, (byte) 127, fighter.facing, 0, 250))
                                                                    && (!fighter.cpuControlled || fighter.cpuAction != 28)) {
                                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                                                        && (!fighter.cpuControlled && (matchesInput((byte) 0, (byte) 7, (byte) 127,
                                                                        (byte) 127, fighter.facing, 1, 350) || matchesInput((byte) 0,
                                                                        (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                                        || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                                                    cancelAction(fighter.opponent, false);
                                                                    setAnimation(fighter, (byte) 45);
                                                                    fighter.state = 4;
                                                                    fighter.actionStarted = true;
                                                                    fighter.velocityX = 0;
                                                                    setAnimation(fighter.opponent, (byte) 27);
                                                                    fighter.opponent.state = 4;
                                                                    fighter.opponent.velocityX = 0;
                                                                    fighter.opponent.onGround = false;
                                                                    fighter.opponent.passThrough = true;
                                                                    canvas = this;
                                                                    attacker = fighter;
                                                                    target = fighter.opponent;
                                                                    throwOffset = 16896;
                                                                    throwHeight = 58240;
                                                                    break;
                                                                }
                                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                                                        && (!fighter.cpuControlled && (matchesInput((byte) 1, (byte) 7, (byte) 127,
                                                                        (byte) 127, fighter.facing, 1, 350) || matchesInput((byte) 1,
                                                                        (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                                        || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                                                    cancelAction(fighter.opponent, false);
                                                                    flipFacing(fighter);
                                                                    flipFacing(fighter.opponent);
                                                                    int swapX = fighter.opponent.x;
                                                                    fighter.opponent.x = fighter.x;
                                                                    fighter.x = swapX;
                                                                    setAnimation(fighter, (byte) 45);
                                                                    fighter.state = 4;
                                                                    fighter.actionStarted = true;
                                                                    fighter.velocityX = 0;
                                                                    setAnimation(fighter.opponent, (byte) 27);
                                                                    fighter.opponent.state = 4;
                                                                    fighter.opponent.velocityX = 0;
                                                                    fighter.opponent.onGround = false;
                                                                    fighter.opponent.passThrough = true;
                                                                    canvas = this;
                                                                    attacker = fighter;
                                                                    target = fighter.opponent;
                                                                    throwOffset = 16896;
                                                                    throwHeight = 58240;
                                                                    break;
                                                                }
                                                                break specials;
                                                            }
                                                            setAnimation(fighter, (byte) 38);
                                                            fighter.actionStarted = true;
                                                            fighter.velocityY = 14000;
                                                            fighter.velocityX = 2734;
                                                            break specials;
                                                        }
                                                        setAnimation(fighter, (byte) 38);
                                                        fighter.actionStarted = true;
                                                        fighter.velocityY = 11000;
                                                        fighter.velocityX = 1953;
                                                        break specials;
                                                    }
                                                    setAnimation(fighter, (byte) 38);
                                                    fighter.actionStarted = true;
                                                    fighter.velocityY = 8000;
                                                    fighter.velocityX = 1172;
                                                    break specials;
                                                }
                                                setAnimation(fighter, (byte) 36);
                                                fighter.state = 4;
                                                fighter.actionStarted = true;
                                                fighter.onGround = false;
                                                fighter.moveStrength = 1;
                                                break specials;
                                            }
                                            setAnimation(fighter, (byte) 34);
                                            fighter.actionStarted = true;
                                            fighter.moveStrength = 5;
                                            fighter.velocityX = 0;
                                            fighter.projectile.speed = 3125;
                                            break specials;
                                        }
                                        setAnimation(fighter, (byte) 34);
                                        fighter.actionStarted = true;
                                        fighter.moveStrength = 5;
                                        fighter.velocityX = 0;
                                        fighter.projectile.speed = 2344;
                                        break specials;
                                    }
                                    setAnimation(fighter, (byte) 34);
                                    fighter.actionStarted = true;
                                    fighter.moveStrength = 5;
                                    fighter.velocityX = 0;
                                    fighter.projectile.speed = 1526;
                                    break specials;
                                }
                                setAnimation(fighter, (byte) 32);
                                fighter.actionStarted = true;
                                fighter.moveStrength = 5;
                                fighter.velocityX = 0;
                                fighter.projectile.speed = 3125;
                                break specials;
                            }
                            setAnimation(fighter, (byte) 32);
                            fighter.actionStarted = true;
                            fighter.moveStrength = 5;
                            fighter.velocityX = 0;
                            fighter.projectile.speed = 2344;
                            break specials;
                        }
                        setAnimation(fighter, (byte) 32);
                        fighter.actionStarted = true;
                        fighter.moveStrength = 5;
                        fighter.velocityX = 0;
                        fighter.projectile.speed = 1526;
                        break specials;
                    }
                case 11:
                    {
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                || !matchesInput((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                                && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                    || !matchesInput((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                        || !matchesInput((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                            || !matchesInput((byte) 0, (byte) 1, (byte) 9, (byte) 127, fighter.facing, 1000, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                || !matchesInput((byte) 0, (byte) 1, (byte) 10, (byte) 127, fighter.facing, 1000, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                    || !matchesInput((byte) 0, (byte) 1, (byte) 11, (byte) 127, fighter.facing, 1000, 250))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.cpuControlled
                                                        || !matchesInput((byte) 3, (byte) 2, (byte) 9, (byte) 127, fighter.facing, 1000, 350)
                                                        && !matchesInput((byte) 3, (byte) 2, (byte) 10, (byte) 127, fighter.facing, 1000,
                                                        350) && !matchesInput((byte) 3, (byte) 2, (byte) 11, (byte) 127, fighter.facing,
                                                        1000, 350)) && (!fighter.cpuControlled || fighter.cpuAction != 26)) {
                                                    // follow-ups from anim 38 once it reaches frame 2.
                                                    // The CPU test is the same in all three, so the CPU
                                                    // always takes this first one (anim 39) while height
                                                    // is below 75000
                                                    if (fighter.anim == 38 && fighter.animFrame >= 2
                                                            && (!fighter.cpuControlled && isKeyPressed(6) || fighter.cpuControlled && fighter.height < 75000)) {
                                                        setAnimation(fighter, (byte) 39);
                                                        fighter.actionStarted = true;
                                                        fighter.moveStrength = 1;
                                                        fighter.state = 4;
                                                        break specials;
                                                    }
                                                    if (fighter.anim == 38 && fighter.animFrame >= 2
                                                            && (!fighter.cpuControlled && isKeyPressed(7) || fighter.cpuControlled && fighter.height < 75000)) {
                                                        setAnimation(fighter, (byte) 40);
                                                        fighter.actionStarted = true;
                                                        fighter.moveStrength = 1;
                                                        fighter.state = 4;
                                                        break specials;
                                                    }
                                                    if (fighter.anim == 38 && fighter.animFrame >= 2
                                                            && (!fighter.cpuControlled && isKeyPressed(8) || fighter.cpuControlled && fighter.height < 75000)) {
                                                        setAnimation(fighter, (byte) 41);
                                                        fighter.actionStarted = true;
                                                        fighter.moveStrength = 1;
                                                        fighter.state = 4;
                                                        break specials;
                                                    }
                                                    // both throws share the tail below. The else path
                                                    // leaves with break specials when the reverse throw
                                                    // does not match either
                                                    if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                            && (matchesInput((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1,
                                                            350) || matchesInput((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing,
                                                            1, 350)) || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                                        cancelAction(fighter.opponent, false);
                                                        setAnimation(fighter, (byte) 45);
                                                        fighter.state = 4;
                                                        fighter.actionStarted = true;
                                                        fighter.velocityX = 0;
                                                        setAnimation(fighter.opponent, (byte) 27);
                                                    } else {
                                                        if (fighter.state != 0 || throwRange == 0 || fighter.opponent.state != 0 && fighter.opponent.state != 1 || (fighter.cpuControlled
                                                                || !matchesInput((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing,
                                                                1, 350) && !matchesInput((byte) 1, (byte) 8, (byte) 127,
                                                                (byte) 127, fighter.facing, 1, 350)) && (!fighter.cpuControlled || fighter.cpuAction != 18)) {
                                                            break specials;
                                                        }
                                                        cancelAction(fighter.opponent, false);
                                                        flipFacing(fighter);
                                                        flipFacing(fighter.opponent);
                                                        int swapX = fighter.opponent.x;
                                                        fighter.opponent.x = fighter.x;
                                                        fighter.x = swapX;
                                                        setAnimation(fighter, (byte) 45);
                                                        fighter.state = 4;
                                                        fighter.actionStarted = true;
                                                        fighter.velocityX = 0;
                                                        setAnimation(fighter.opponent, (byte) 27);
                                                    }
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    // only this case resets the opponent's height before
                                                    // the throw
                                                    fighter.opponent.height = 0;
                                                    fighter.opponent.onGround = false;
                                                    fighter.opponent.passThrough = true;
                                                    canvas = this;
                                                    attacker = fighter;
                                                    target = fighter.opponent;
                                                    throwOffset = 17408;
                                                    throwHeight = 56784;
                                                    break;
                                                }
                                                setAnimation(fighter, (byte) 37);
                                                fighter.state = 4;
                                                fighter.actionStarted = true;
                                                fighter.moveStrength = 1;
                                                // a 60000 gap gives velocityX 5000
                                                fighter.velocityX = absValue(fighter.x - fighter.opponent.x) / 12;
                                                fighter.velocityY = moveSpeeds[fighter.charId][4];
                                                break specials;
                                            }
                                            setAnimation(fighter, (byte) 35);
                                            fighter.actionStarted = true;
                                            fighter.moveStrength = 1;
                                            fighter.velocityX = 4500;
                                            fighter.state = 4;
                                            fighter.height = 1;
                                            fighter.passThrough = true;
                                            break specials;
                                        }
                                        setAnimation(fighter, (byte) 35);
                                        fighter.actionStarted = true;
                                        fighter.moveStrength = 1;
                                        fighter.velocityX = 3750;
                                        fighter.state = 4;
                                        fighter.height = 1;
                                        fighter.passThrough = true;
                                        break specials;
                                    }
                                    setAnimation(fighter, (byte) 35);
                                    fighter.actionStarted = true;
                                    fighter.moveStrength = 1;
                                    fighter.velocityX = 3000;
                                    fighter.state = 4;
                                    fighter.height = 1;
                                    fighter.passThrough = true;
                                    break specials;
                                }
                                setAnimation(fighter, (byte) 32);
                                fighter.actionStarted = true;
                                fighter.moveStrength = 4;
                                fighter.velocityX = 2500;
                                fighter.state = 4;
                                fighter.height = 1;
                                fighter.passThrough = true;
                                break specials;
                            }
                            setAnimation(fighter, (byte) 32);
                            fighter.actionStarted = true;
                            fighter.moveStrength = 3;
                            fighter.velocityX = 2500;
                            fighter.state = 4;
                            fighter.height = 1;
                            fighter.passThrough = true;
                            break specials;
                        }
                        setAnimation(fighter, (byte) 32);
                        fighter.actionStarted = true;
                        fighter.moveStrength = 2;
                        fighter.velocityX = 2500;
                        fighter.state = 4;
                        fighter.height = 1;
                        fighter.passThrough = true;
                        break specials;
                    }
                // a charId outside 0..11 has no specials or throws and goes straight to the normal
                // moves
                default:
                    break specials;
            }
            // reached only by a plain break out of the switch, so beginThrow runs once per throw.
            // Throws that call beginThrow themselves (case 2, case 4) leave with break specials so
            // it is not run a second time
            canvas.beginThrow(attacker, target, throwOffset, throwHeight);
        }
        // a special has started. A human's history is cleared unless the move asked to keep it,
        // and the stamp of the newest entry is recorded. The CPU's pending action is consumed
        // instead
        if (fighter.actionStarted) {
            if (!fighter.cpuControlled) {
                if (clearHistory != 0) {
                    clearInputHistory();
                }
                fighter.lastInputStamp = inputStamp;
                return;
            }
            // the CPU's action is consumed so the same special is not started again next frame
            fighter.cpuAction = 127;
            return;
        }
        // normal moves by state: 5 handles guarding and the 7/6 toggle, 2 the airborne attacks, 1
        // crouching, 0 standing
        if (fighter.state == 5) {
            // in state 5 with anims 27, 28, 7 or 6 the CPU always guards. A human guards with key
            // 0 when facing is 0 or key 1 when facing is 1. Key 3, or the CPU's cpuMoves column 1,
            // toggles between anims 7 and 6
            if (fighter.anim == 27 || fighter.anim == 28 || fighter.anim == 7 || fighter.anim == 6) {
                if (fighter.cpuControlled || !fighter.cpuControlled && (fighter.facing == 0 && isKeyPressed(0) || fighter.facing == 1 && isKeyPressed(1))) {
                    fighter.guarding = 1;
                }
                // cpuAction must be tested against 127 (no pending action) before it is used as a
                // row of cpuMoves
                if (fighter.anim == 7 && (!fighter.cpuControlled && isKeyPressed(3) || fighter.cpuControlled && fighter.cpuAction != 127 && fighter.cpuMoves[fighter.cpuAction][1] == 1)) {
                    setAnimation(fighter, (byte) 6);
                    fighter.actionStarted = true;
                } else if (fighter.anim == 6 && (!fighter.cpuControlled && isKeyPressed(3) || fighter.cpuControlled && fighter.cpuAction != 127 && fighter.cpuMoves[fighter.cpuAction][1] == 0)) {
                    setAnimation(fighter, (byte) 7);
                    fighter.actionStarted = true;
                }
            }
        } else if (fighter.state == 2) {
            // airborne normals are allowed only while velocityY is below 0 or height is above
            // 25000. Otherwise anim 20 is forced, unless a special in 32..41 is playing
            if (fighter.velocityY >= 0 && fighter.height <= 25000) {
                if (fighter.anim < 32 || fighter.anim > 41) {
                    setAnimation(fighter, (byte) 20);
                }
            } else if (!fighter.cpuControlled && isKeyPressed(6) || fighter.cpuControlled && fighter.cpuAction == 12) {
                // keys 6..11 map to air anims 21..26, and cpuAction 12..17 are the CPU's copies of
                // the same six buttons
                setAnimation(fighter, (byte) 21);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
            } else if (!fighter.cpuControlled && isKeyPressed(7) || fighter.cpuControlled && fighter.cpuAction == 13) {
                setAnimation(fighter, (byte) 22);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
            } else if (!fighter.cpuControlled && isKeyPressed(8) || fighter.cpuControlled && fighter.cpuAction == 14) {
                setAnimation(fighter, (byte) 23);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
            } else if (!fighter.cpuControlled && isKeyPressed(9) || fighter.cpuControlled && fighter.cpuAction == 15) {
                setAnimation(fighter, (byte) 24);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
            } else if (!fighter.cpuControlled && isKeyPressed(10) || fighter.cpuControlled && fighter.cpuAction == 16) {
                setAnimation(fighter, (byte) 25);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
            } else if (!fighter.cpuControlled && isKeyPressed(11) || fighter.cpuControlled && fighter.cpuAction == 17) {
                setAnimation(fighter, (byte) 26);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
            }
        } else if (fighter.state == 1) {
            // a neutral jump from crouching is human only; the CPU has no code for it
            if (fighter.anim == 5 && !fighter.cpuControlled && isKeyPressed(2)) {
                setAnimation(fighter, (byte) 9);
                fighter.velocityY = moveSpeeds[fighter.charId][4];
            } else if (fighter.anim == 5 && (!fighter.cpuControlled && isKeyPressed(5) || fighter.cpuControlled && fighter.cpuAction == 33)) {
                setAnimation(fighter, (byte) 9);
                Fighter jumper;
                short[] speeds;
                int speedIndex;
                // keys 5 and 4 are mirrored by facing. Key 5 takes moveSpeeds entry 2 when facing
                // is 0 and entry 3 when facing is 1; key 4 does the reverse
                if (fighter.facing == 0) {
                    jumper = fighter;
                    speeds = moveSpeeds[fighter.charId];
                    speedIndex = 2;
                } else {
                    jumper = fighter;
                    speeds = moveSpeeds[fighter.charId];
                    speedIndex = 3;
                }
                jumper.velocityX = speeds[speedIndex];
                fighter.velocityY = moveSpeeds[fighter.charId][4];
            } else if (fighter.anim == 5 && (!fighter.cpuControlled && isKeyPressed(4) || fighter.cpuControlled && fighter.cpuAction == 32)) {
                setAnimation(fighter, (byte) 9);
                Fighter jumper;
                short[] speeds;
                int speedIndex;
                if (fighter.facing == 0) {
                    jumper = fighter;
                    speeds = moveSpeeds[fighter.charId];
                    speedIndex = 3;
                } else {
                    jumper = fighter;
                    speeds = moveSpeeds[fighter.charId];
                    speedIndex = 2;
                }
                jumper.velocityX = speeds[speedIndex];
                fighter.velocityY = moveSpeeds[fighter.charId][4];
            } else if (fighter.cpuControlled && fighter.anim == 5 && fighter.cpuAction != 127 && fighter.cpuMoves[fighter.cpuAction][1] == 2) {
                // a CPU jump chosen through cpuMoves column 1 value 2 always takes moveSpeeds
                // entry 2, whatever its facing
                setAnimation(fighter, (byte) 9);
                fighter.velocityX = moveSpeeds[fighter.charId][2];
                fighter.velocityY = moveSpeeds[fighter.charId][4];
            } else if (!fighter.cpuControlled && isKeyPressed(6) || fighter.cpuControlled && fighter.cpuAction == 6) {
                // keys 6..11 map to crouching anims 11, 12, 13, 17, 18, 19, and cpuAction 6..11
                // are the CPU's copies. Each stops horizontal motion
                setAnimation(fighter, (byte) 11);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (!fighter.cpuControlled && isKeyPressed(7) || fighter.cpuControlled && fighter.cpuAction == 7) {
                setAnimation(fighter, (byte) 12);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (!fighter.cpuControlled && isKeyPressed(8) || fighter.cpuControlled && fighter.cpuAction == 8) {
                setAnimation(fighter, (byte) 13);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (!fighter.cpuControlled && isKeyPressed(9) || fighter.cpuControlled && fighter.cpuAction == 9) {
                setAnimation(fighter, (byte) 17);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (!fighter.cpuControlled && isKeyPressed(10) || fighter.cpuControlled && fighter.cpuAction == 10) {
                setAnimation(fighter, (byte) 18);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (!fighter.cpuControlled && isKeyPressed(11) || fighter.cpuControlled && fighter.cpuAction == 11) {
                setAnimation(fighter, (byte) 19);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (fighter.anim == 5 && (!fighter.cpuControlled && (isKeyPressed(3) || fighter.facing == 0 && isKeyPressed(1) || fighter.facing == 1 && isKeyPressed(0))
                    || fighter.cpuControlled && fighter.cpuAction != 127 && fighter.cpuMoves[fighter.cpuAction][1] == 0)) {
                // anim 5 moves on to anim 10 with key 3 or the key that depends on facing;
                // horizontal motion stops
                setAnimation(fighter, (byte) 10);
                fighter.velocityX = 0;
                if (isKeyPressed(3)) {
                    fighter.actionStarted = true;
                }
            } else if (!fighter.cpuControlled && isKeyPressed(0)) {
                // crouching with key 0 guards only when facing is 0, and the next branch guards
                // with key 1 only when facing is 1
                fighter.velocityX = 0;
                setAnimation(fighter, (byte) 5);
                if (fighter.facing == 0) {
                    fighter.guarding = 1;
                }
            } else if (!fighter.cpuControlled && isKeyPressed(1)) {
                fighter.velocityX = 0;
                setAnimation(fighter, (byte) 5);
                if (fighter.facing == 1) {
                    fighter.guarding = 1;
                }
            } else {
                // with no key matched, crouching stays on anim 5, and the CPU always guards here
                setAnimation(fighter, (byte) 5);
                fighter.velocityX = 0;
                if (fighter.cpuControlled) {
                    fighter.guarding = 1;
                }
            }
        } else if (fighter.state == 0) {
            // walking is allowed from anims 0, 1 and 7, but anim 7 keeps its current velocityX.
            // Facing picks moveSpeeds entry 1 or 0. A human guards only on the key that sets
            // guarding for its facing, and the CPU guards on either walk
            if ((fighter.anim == 1 || fighter.anim == 0 || fighter.anim == 7) && (!fighter.cpuControlled && isKeyPressed(0) || fighter.cpuControlled && fighter.cpuAction == 30)) {
                Fighter walker;
                if (fighter.facing == 0) {
                    if (fighter.anim != 7) {
                        fighter.velocityX = moveSpeeds[fighter.charId][1];
                    }
                    walker = fighter;
                    walker.guarding = 1;
                } else {
                    if (fighter.anim != 7) {
                        fighter.velocityX = moveSpeeds[fighter.charId][0];
                    }
                    if (fighter.cpuControlled) {
                        walker = fighter;
                        walker.guarding = 1;
                    }
                }
                setAnimation(fighter, (byte) 1);
            } else if ((fighter.anim == 1 || fighter.anim == 0 || fighter.anim == 7) && (!fighter.cpuControlled && isKeyPressed(1) || fighter.cpuControlled && fighter.cpuAction == 31)) {
                // the mirror of the walk above, with the speed entries and the guarding key
                // swapped by facing
                if (fighter.facing == 0) {
                    if (fighter.anim != 7) {
                        fighter.velocityX = moveSpeeds[fighter.charId][0];
                    }
                    if (fighter.cpuControlled) {
                        fighter.guarding = 1;
                    }
                } else {
                    if (fighter.anim != 7) {
                        fighter.velocityX = moveSpeeds[fighter.charId][1];
                    }
                    fighter.guarding = 1;
                }
                setAnimation(fighter, (byte) 1);
            } else if (!fighter.cpuControlled && isKeyPressed(6) || fighter.cpuControlled && fighter.cpuAction == 0) {
                // keys 6..11 map to standing anims 2, 3, 4, 14, 15, 16, and cpuAction 0..5 are the
                // CPU's copies
                setAnimation(fighter, (byte) 2);
                fighter.velocityX = 0;
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
            } else if (!fighter.cpuControlled && isKeyPressed(7) || fighter.cpuControlled && fighter.cpuAction == 1) {
                setAnimation(fighter, (byte) 3);
                fighter.velocityX = 0;
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
            } else if (!fighter.cpuControlled && isKeyPressed(8) || fighter.cpuControlled && fighter.cpuAction == 2) {
                setAnimation(fighter, (byte) 4);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (!fighter.cpuControlled && isKeyPressed(9) || fighter.cpuControlled && fighter.cpuAction == 3) {
                setAnimation(fighter, (byte) 14);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (!fighter.cpuControlled && isKeyPressed(10) || fighter.cpuControlled && fighter.cpuAction == 4) {
                setAnimation(fighter, (byte) 15);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (!fighter.cpuControlled && isKeyPressed(11) || fighter.cpuControlled && fighter.cpuAction == 5) {
                setAnimation(fighter, (byte) 16);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if ((fighter.anim == 0 || fighter.anim == 1) && !fighter.cpuControlled && isKeyPressed(2)) {
                // a neutral jump is human only and allowed only from anims 0 and 1; horizontal
                // velocity is cleared first
                setAnimation(fighter, (byte) 9);
                fighter.velocityX = 0;
                fighter.velocityY = moveSpeeds[fighter.charId][4];
            } else if ((fighter.anim == 0 || fighter.anim == 1) && (!fighter.cpuControlled && isKeyPressed(5) || fighter.cpuControlled && fighter.cpuAction == 33)) {
                setAnimation(fighter, (byte) 9);
                Fighter jumper;
                short[] speeds;
                int speedIndex;
                if (fighter.facing == 0) {
                    jumper = fighter;
                    speeds = moveSpeeds[fighter.charId];
                    speedIndex = 2;
                } else {
                    jumper = fighter;
                    speeds = moveSpeeds[fighter.charId];
                    speedIndex = 3;
                }
                jumper.velocityX = speeds[speedIndex];
                fighter.velocityY = moveSpeeds[fighter.charId][4];
            } else if ((fighter.anim == 0 || fighter.anim == 1) && (!fighter.cpuControlled && isKeyPressed(4) || fighter.cpuControlled && fighter.cpuAction == 32)) {
                setAnimation(fighter, (byte) 9);
                Fighter jumper;
                short[] speeds;
                int speedIndex;
                if (fighter.facing == 0) {
                    jumper = fighter;
                    speeds = moveSpeeds[fighter.charId];
                    speedIndex = 3;
                } else {
                    jumper = fighter;
                    speeds = moveSpeeds[fighter.charId];
                    speedIndex = 2;
                }
                jumper.velocityX = speeds[speedIndex];
                fighter.velocityY = moveSpeeds[fighter.charId][4];
            } else if ((fighter.anim == 0 || fighter.anim == 1) && (!fighter.cpuControlled && isKeyPressed(3) || fighter.cpuControlled && fighter.cpuAction != 127 && fighter.cpuMoves[fighter.cpuAction][1] == 1)) {
                // key 3, or the CPU's cpuMoves column 1 value 1, starts anim 8 from anims 0 or 1
                setAnimation(fighter, (byte) 8);
                fighter.actionStarted = true;
                fighter.velocityX = 0;
            } else if (fighter.cpuControlled && fighter.anim == 0 && fighter.cpuAction != 127 && fighter.cpuMoves[fighter.cpuAction][1] == 2) {
                // the CPU's forward jump from standing starts only from anim 0, not 1
                setAnimation(fighter, (byte) 9);
                fighter.velocityX = moveSpeeds[fighter.charId][2];
                fighter.velocityY = moveSpeeds[fighter.charId][4];
            } else {
                fighter.velocityX = 0;
                setAnimation(fighter, (byte) 0);
                if (fighter.cpuControlled) {
                    fighter.guarding = 1;
                }
            }
        }
        // CPU guarding is kept only in anims 0, 1, 27, 28, 5, 7 and 6, and cleared in every other
        // animation
        if (fighter.cpuControlled) {
            if (fighter.anim != 0 && fighter.anim != 1 && fighter.anim != 27 && fighter.anim != 28 && fighter.anim != 5 && fighter.anim != 7 && fighter.anim != 6) {
                fighter.guarding = 0;
                return;
            }
            // the CPU stops guarding only when jumping over an incoming projectile at mid range
            if (fighter.cpuAction != 32 && fighter.cpuAction != 33 || fighter.opponent.projectile.state == 127 || absValue(fighter.opponent.projectile.x - fighter.x) <= 15000
                    || absValue(fighter.opponent.projectile.x - fighter.x) >= 40000
                    || (fighter.opponent.projectile.direction != 0 || fighter.x <= fighter.opponent.projectile.x) && (fighter.opponent.projectile.direction != 1 || fighter.x >= fighter.opponent.projectile.x)) {
                // any failed part of the test above leaves the CPU guarding, including a
                // projectile state of 127, which means none is in flight
                fighter.guarding = 1;
                return;
            }
            // reached only when cpuAction is 32 or 33, the opponent's projectile is active, its
            // distance is strictly between 15000 and 40000, and it is moving toward this fighter.
            // For example, at 20000 away the guard drops, while at 12000 or 45000 it stays up
            fighter.guarding = 0;
            return;
        }
        // a human that started a normal attack records the stamp; walking, jumping or idling
        // leaves lastInputStamp as it was
        if (fighter.actionStarted) {
            fighter.lastInputStamp = inputStamp;
        }
    }
}
