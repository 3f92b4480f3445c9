import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that also owns music playback, the 58-byte save record and the clip rectangle used for
 * screen transitions.
 *
 * Game canvas that drives a state machine. Each state loads its own images and data on entry and
 * releases them when it is left.
 *
 * Holds the fighter-select and ladder screen state and drives the menu loop. The opponent rules
 * assume the first eight slots form the regular roster and slots 8 to 11 come in a fixed order
 * after them.
 *
 * Fight screen canvas. Positions and speeds are fixed point with 256 units per pixel, and
 * per-update changes are scaled by frameDelta / 64, so a frameDelta of 64 applies each speed once.
 */
public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {

    // Nombres de los personajes
    public static final String[] fighterNames = {"ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog", "vega", "sagat", "bison"};

    /**
     * This field is static, so its value is shared by every canvas and is kept when a new canvas
     * is created.
     */
    public static int winMarkSrcX = 0;
    public static int winMarkSrcY = 20;
    /**
     * With winMarkSrcX and winMarkSrcY, the round-win mark region in image 4; winMarkW + 1 also
     * spaces the marks.
     */
    public static int winMarkW = 11;
    public static int winMarkH = 12;
    /**
     * Line height of each font. It has three entries, so any index into it must be 0 to 2.
     */
    public static final byte[] fontHeights    = new byte[] {5, 8, 7};

    public StreetFighterMIDlet midlet;
    public Graphics graphics;
    public Graphics stageGraphics;
    public Image backBuffer;
    public boolean drawingStage;
    public Runtime runtime = Runtime.getRuntime();
    public Random rng = new Random();
    public boolean running;
    public boolean pauseMenuOpen;
    public boolean hidden;

    public byte screenMode;
    public byte currentState;
    public byte fontStyle;
    public byte charWidth;
    public byte fontHeight;
    public byte bannerFontStyle;
    public byte bannerCharWidth;
    public byte bannerFontHeight;
    public byte nameFontStyle;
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
    public boolean fightActive;
    public char[] nameBuffer = new char[72];
    public int sleepMs;
    public MenuScreen[] menus;
    public byte currentMenu;
    public RecordStore recordStore;
    public byte[] saveData;
    public Player musicPlayer;
    public byte playingMusic;
    public byte startingMusic;
    public byte resumeMusic;
    public byte queuedMusic;
    public byte soundMode;
    public int volume;
    public boolean fadingOut;
    public boolean keepVolume;
    /**
     * There are seventeen image slots, valid indices 0 to 16, and all start out null.
     */
    public Image[] images = new Image[17];
    public boolean fillMode;
    public boolean inputBlocked;
    public long stateStartTime;
    public boolean[] defeated;
    public boolean[] available;
    public int cursorIndex;
    public byte lastInput;
    /**
     * Both fighters are built together with the canvas, so they exist before any match starts and
     * are reused from one match to the next.
     */
    public Fighter player = new Fighter();
    public Fighter opponent = new Fighter();
    public InputRecord[] inputHistory;
    public byte historyIndex;
    public byte slowMotion;
    public int stageOffsetX;
    public int groundY;
    public long hitStopTimer;
    public int timerDuration;
    public byte roundIndex;
    public int gameState;
    public int nextGameState;
    public int resultIndex;
    public long roundTimer;
    public int backdropX;
    public int backdropY;
    public int backdropW;
    public int backdropH;
    public boolean dirty;
    public int elapsedCounter;
    public boolean viewDone;
    public boolean closing;
    public int listOffsetY;
    public int lastDrawnHeight;
    public boolean newGame;
    public boolean resetFrameDelta;
    public boolean ignoreNextHide;
    // tabla de récords: cinco puntuaciones y cinco nombres de cuatro letras
    public int[] highScores = new int[5];
    /**
     * highScoreNames[i] belongs to highScores[i], so any insert or shift must move both arrays in
     * the same order. Each name holds at most four characters.
     */
    public char[][] highScoreNames = new char[5][4];
    public int score;
    public int vitalBonus;
    public int timeBonus;

    // buffers de un solo elemento usados como parámetros de salida
    public int[] outcomeOut = new int[1];
    public int[] attackValueOut = new int[1];
    public int[] hitXOut = new int[1];
    public int[] hitYOut = new int[1];
    public int[] outcomeIn = new int[1];
    public int[] attackValueIn = new int[1];
    public int[] hitXIn = new int[1];
    public int[] hitYIn = new int[1];

    public byte[] moveBuffer = new byte[4];
    public byte[] aiCandidates = new byte[30];

    public int savedClipX;
    public int savedClipY;
    public int savedClipW;
    public int savedClipH;

    /**
     * Character width of each font. This array has three entries, so indices run from 0 to 2.
     */
    public static final byte[] fontCharWidths = new byte[] {3, 9, 6};

    public byte[] fontData;
    public byte[] helpData;
    public byte[] winQuote;

    public Thread gameThread;

    public class MotionState {
        public int drawX;
        public int drawY;
        public int velocityX;
        public int velocityY;
        public int accelX;
        public int accelY;
        public int timer;
        public boolean active;
        public int duration;
        public int frame;
        public int height;
        public int kind;
        public int mode;
        public int posX;
        public int posY;
        public int width;
    }

    public class AttackState {
        public int screenX;
        public int screenY;
        public int width;
        public int height;
        public int damage;
        public int hitstun;
        public int pushback;
        public byte moveId;
        public int timer;
        public int centerX;
        public int count;
        public int frame;
        public int frameTimer;
        public int originX;
        public int posX;
        public int range;
        public byte side;
        public int speed;
    }

    /**
     * This is a non-static inner class, so each Fighter can only be created through a FightCanvas
     * instance and keeps a hidden reference to it. MotionState and AttackState behave the same
     * way.
     */
    public class Fighter {
        public int worldX;
        public int height;
        public byte facing;
        public int health;
        public int displayedHealth;
        public int superMeter;
        public int velocityX;
        public int velocityY;
        public byte state;
        public byte action;
        public int animFrame;
        public int frameTimer;
        public int animationIndex;
        public byte fighterId;
        public int wins;
        public int score;
        public byte direction;
        public byte lastMove;
        public int hitstun;
        public int blockstun;
        public MotionState spark;
        public AttackState projectile;
        public HitSpark[] sparks;
        public int partCount;
        public int comboHits;
        public Fighter opponent;
        public long lastHitTime;
        public int stunPoints;
        public long stunTime;
        public int[] starSteps;
        public boolean airborne;
        public boolean crouching;
        public boolean blocking;
        public boolean attacking;
        public boolean hit;
        public boolean hasPendingHit;
        public boolean dizzy;
        public boolean throwing;
        public boolean thrown;
        public boolean jumping;
        public boolean walking;
        public boolean charging;
        public boolean specialActive;
        public boolean invincible;
        public boolean cpuControlled;
        public boolean roundWinner;
        public boolean ko;
        public int inputBuffer;
        public long inputTime;
        public byte aiLevel;
        public boolean loaded;
        public short[][] frameTable;
        public byte[][] attackIds;
        public short[][] attackData;
        public short[][] layoutParts;
        public short[][] layoutRows;
        public byte[][] aiTable;
        public byte[][] winQuotes;
        public byte[] profileText;
        public boolean actionStarted;
        public long actionTimer;
        public int baseY;
        public boolean blockFlag;
        public int blockTimer;
        public boolean bouncing;
        public boolean canAct;
        public boolean canWallJump;
        public boolean chargePending;
        public boolean collidable;
        public int comboIndex;
        public int comboTimer;
        public boolean contact;
        public byte cpuAction;
        public boolean dead;
        public long downedAt;
        public boolean drawFirst;
        public boolean enabled;
        public boolean fallEnabled;
        public int fixedPos;
        public int flags;
        public boolean flipped;
        public int frameOffset;
        public boolean frameStarted;
        public boolean grabbing;
        public boolean guardFlag;
        public byte guardMode;
        public int guarding;
        public boolean held;
        public int hitCooldown;
        public int animDirection;
        public boolean hitLanded;
        public boolean hitReceived;
        public boolean hitRegistered;
        public boolean hitStunFlag;
        public boolean inHitstun;
        public byte index;
        public boolean kicking;
        public boolean knockedBack;
        public boolean landed;
        public long lastActionTime;
        public long lastUpdate;
        public boolean leftOfEnemy;
        public int loopCount;
        public int moveId;
        public int loopLimit;
        public int moveTimer;
        public boolean noHit;
        public boolean paused;
        public boolean pendingLow;
        public boolean pendingThrow;
        public int pose;
        public boolean punching;
        public boolean pushable;
        public boolean ready;
        public boolean rebounded;
        public int recoverableHealth;
        public long roundStartTime;
        public int roundsWon;
        public int screenX;
        public byte spriteSide;
        public long startTick;
        public int stateTimer;
        public boolean stunned;
        public boolean visible;
        public boolean wasHit;

        {
            spark = new MotionState();
            projectile = new AttackState();
            sparks = new HitSpark[3];
            starSteps = new int[3];
        }
    }

    public static final byte[] fontKinds = {0, 1, 1};

    public static final short[] fontBase = {0, 0, 13};

    /**
     * Every per-fighter table has 12 rows in the order of fighterNames. Adding a fighter means
     * adding a row to each of them.
     */
    public static final short[][] fighterDataSizes = {
            {52, 51, 89, 22, 33, 34, 51, 61, 494}, {52, 51, 89, 13, 26, 34, 41, 48, 359},
            {52, 37, 62, 25, 79, 34, 66, 31, 401}, {52, 55, 96, 28, 50, 34, 38, 63, 369},
            {52, 38, 60, 12, 31, 34, 32, 38, 542}, {52, 41, 73, 15, 53, 34, 45, 40, 496},
            {52, 44, 83, 15, 45, 34, 29, 37, 783}, {52, 45, 68, 14, 57, 34, 49, 39, 411},
            {52, 32, 60, 12, 48, 34, 50, 17, 1}, {52, 39, 69, 11, 36, 34, 31, 39, 1},
            {52, 42, 75, 12, 33, 34, 67, 42, 1}, {52, 47, 86, 14, 59, 34, 44, 42, 1}};

    public static final short[][] mapPositions = {
            {79, 44}, {136, 2}, {87, 18}, {61, 8}, {127, 60}, {25, 10}, {139, 34}, {29, 38}, {113, 13},
            new short[2], {53, 53}, {53, 53}};

    // index into countryNames for each fighter
    public static final byte[] fighterCountry = {3, 4, 3, 2, 5, 0, 4, 1, 4, 7, 6, 6};

    public static final char[][] countryNames = {
            {'U', 'S', 'S', 'R'}, {'I', 'N', 'D', 'I', 'A'}, {'C', 'H', 'I', 'N', 'A'},
            {'J', 'A', 'P', 'A', 'N'}, {'U', 'S', 'A'}, {'B', 'R', 'A', 'Z', 'I', 'L'},
            {'T', 'H', 'A', 'I', 'L', 'A', 'N', 'D'}, {'S', 'P', 'A', 'I', 'N'}};

    public static final char[][] labelText = {
            {'R', 'Y', 'U'}, {'K', 'E', 'N'}, {'E', '.', 'H', 'O', 'N', 'D', 'A'},
            {'C', 'H', 'U', 'N', ' ', 'L', 'I'}, {'B', 'L', 'A', 'N', 'K', 'A'},
            {'Z', 'A', 'N', 'G', 'I', 'E', 'F'}, {'G', 'U', 'I', 'L', 'E'}, {'D', 'H', 'A', 'L', 'S', 'I', 'M'},
            {'B', 'A', 'L', 'R', 'O', 'G'}, {'V', 'E', 'G', 'A'}, {'S', 'A', 'G', 'A', 'T'},
            {'M', '.', 'B', 'I', 'S', 'O', 'N'}};

    // '~' separates lines
    public static final byte[] aboutText = "Street Fighter(R) II:~The World Warrior~~v1.1.13~~(C) 2007 Sample Studio Holdings~~(C) 2007 Sample Studio Mobile, Ltd.~~studio-mobile.example~555-010-0199 for support~~Credits~~Code/Design~Adam Fenwick~Brian Oakley~~Art~Carl Whitmore~Doug Pembrook~Evan Ashcroft~~Music~Brian Oakley~~Deployment~Fiona Marsh~Gary Holt~Henry Vale~Ivan Rourke~~Technical Designer~Julia Stanton~~QA~Kyle Brandt~Leo Harland~Marco Harland~Nora Quill~Oscar Penn~Peter Ridgeway~Quinn Ridgeway~Rita Sorrell~Sam Thorne~Tom Ulrich~Victor Wade~Walter Yates~"
            .getBytes();

    /**
     * Uses the same '~' line separator as aboutText, and "~~" yields an empty line. The text is
     * plain ASCII, so each character becomes one byte under the usual default encodings.
     */
    public static final byte[] helpText = "Basic Controls~~1 - Jump Left~2 - Jump Up~3 - Jump Right~4 - Move Left~5 - Toggle Crouch~6 - Move Right~7 - Light Punch~8 - Strong Punch~9 - Fierce Punch~* - Light Kick~0 - Strong Kick~# - Fierce Kick~~Use the clear/back key or either hotkey to pause the game at anytime. The d-pad can also control the movement of your fighter. To block an incoming attack you must press and hold the opposite direction to which your character is facing. All characters have a standing block to counter high attacks and a crouching block to counter low attacks.~~Menu Controls~~2 - Cursor Up~5 - Cursor Down~4 - Cursor Left~6 - Cursor Right~1 - Select~3 - Select~~The OK key and hotkeys are also able to select and the clear/back key will take you back a screen. The d-pad can also be used to control your cursor. To toggle options use either left, right or the OK key.~~If your phone does not have a clear/back key then either your menu key or right hotkey will act as clear."
            .getBytes();

    /**
     * The key action (1 to 12) of each move code 0 to 11; keyMoves maps the other way. Holds each
     * value 1 to 12 exactly once.
     */
    public static final byte[] moveKeys = {5, 7, 3, 6, 2, 4, 8, 9, 10, 11, 1, 12};

    /**
     * The move code of each key action 1 to 12, read as keyMoves[key - 1]. Holds each value 0 to
     * 11 exactly once, so no two keys record the same move.
     */
    public static final byte[] keyMoves = {10, 4, 2, 5, 0, 3, 1, 6, 7, 8, 9, 11};

    /**
     * Values must stay within -128..127 because the table is byte. The largest current value is
     * 90.
     */
    public static final byte[][] fighterBoxes = {
            {0, 0, 41, 9, 0, 0, 41, 9},
            {0, 0, 41, 9, 0, 0, 41, 9},
            {0, 9, 62, 10, 0, 19, 62, 10},
            {41, 0, 49, 9, 41, 0, 49, 9},
            {62, 9, 54, 10, 62, 19, 54, 10},
            {58, 29, 56, 10, 58, 39, 56, 10},
            {90, 0, 43, 9, 90, 0, 43, 9},
            {41, 0, 49, 9, 41, 0, 49, 9},
            {90, 0, 43, 9, 90, 0, 43, 9},
            {0, 29, 58, 10, 0, 39, 58, 10},
            {41, 0, 49, 9, 41, 0, 49, 9},
            {0, 9, 62, 10, 0, 19, 62, 10}};

    public static final short[][] fighterSheetData = {
            {63, 0, 0}, {63, 0, 0}, {0, 2, 0}, {0, 3, 0}, {88, 4, 0}, {0, 5, 0},
            {91, 6, 0}, {95, 7, 0}, {0, 8, 0}, {0, 9, 0}, {98, 10, 0}, {140, 11, 192}};

    /**
     * There are 20 steps. The rows mirror around the two {35, 0} peak rows with the second column
     * negated, and the arc starts and ends at {0, 0}, so an edit on one side needs the matching
     * edit on the other.
     */
    public static final byte[][] starOrbit = {
            new byte[2], {2, 1}, {5, 2}, {9, 3}, {14, 4}, {20, 4}, {26, 3}, {30, 2}, {33, 1},
            {35, 0}, {35, 0},
            {33, -1}, {30, -2}, {26, -3}, {20, -4}, {14, -4}, {9, -3}, {5, -2}, {2, -1}, new byte[2]};

    /**
     * These values exceed the short range (55340 > 32767), which is why this table and the three
     * after it are int rather than short.
     */
    public static final int[][] fighterBodySize = {
            {10496, 55340}, {10496, 55340}, {15872, 53156}, {12544, 53156}, {13824, 55340}, {14336, 64000},
            {11008, 55340}, {12544, 55340}, {11008, 61152}, {14848, 62608}, {12544, 66976}, {15872, 56784}};

    /**
     * Every value is a multiple of 256, e.g. 8448 = 33 * 256.
     */
    public static final int[] fighterBodyInset = {8448, 8448, 12032, 9728, 11520, 12288, 9984, 9984, 9984, 11776, 10752, 9728};

    public static final int[][] fighterMoveParams = {
            {0, 10496, 44408},
            {0, 10496, 44408},
            {3584, 12288, 48048},
            {0, 12544, 49504},
            {0, 13824, 49504},
            {1024, 13312, 65520},
            {0, 11008, 50960},
            {2560, 9984, 53144},
            {2048, 8960, 55328},
            {3584, 11264, 52416},
            {1536, 11008, 66976},
            {3072, 12800, 58240}};

    public static final int[][] fighterAttackParams = {
            {4608, 5888, 26208},
            {4608, 5888, 26208},
            {5632, 10240, 33488},
            {6144, 6400, 24752},
            {4608, 9216, 18928},
            {5632, 8704, 29120},
            {5120, 5888, 30576},
            {0, 12544, 27664},
            {5120, 5888, 17472},
            {6144, 8704, 32760},
            {5120, 7424, 23296},
            {4608, 11264, 27664}};

    public static final int[] fighterHitOffsets = {5376, 5376, 7168, 6912, 2048, 7680, 6912, 1280, 3840, 5888, 5888, 7168};

    /**
     * In this table and the other per-fighter parameter tables, rows 0 and 1 are identical copies,
     * so tuning one of those two fighters leaves the other unchanged.
     */
    public static final short[][] fighterPhysics = {
            {1562, -1016, 1406, -1562, 16000, 2000}, {1562, -1016, 1406, -1562, 16000, 2000},
            {1100, -1016, 1300, -1350, 23000, 4000}, {1800, -1200, 1406, -1562, 20000, 3000},
            {1100, -1016, 1300, -1350, 24000, 4500}, {1400, -900, 1300, -1350, 15000, 2500},
            {1600, -1200, 1406, -1562, 18000, 3000}, {1100, -1016, 1300, -1350, 14000, 1600},
            {1562, -1562, 1200, -1300, 16000, 2500}, {1800, -1600, 1600, -1700, 21000, 3500},
            {1200, -1000, 1300, -1400, 15000, 2000}, {1800, -1600, 1800, -2000, 20000, 3000}};

    /**
     * Each row's first value equals the frame count of the effectFrames entry at the same index,
     * e.g. row 4 says 6 and that entry has 6 frames; keep both tables at 18 rows and in step. The
     * fourth value is 1 exactly where the third is nonzero.
     */
    public static final int[][] effectParams = {
            {4, 64000, 316, 1},
            {4, 16000, 0, 0},
            {4, 64000, 316, 1},
            {4, 16000, 0, 0},
            {6, 64000, 316, 1},
            {4, 16000, 0, 0},
            {4, 32000, 0, 0},
            {2, 64000, 322, 1},
            {4, 16000, 0, 0},
            {4, 16000, 0, 0},
            {4, 16000, 0, 0},
            {3, 16000, 0, 0},
            {2, 16000, 0, 0},
            {2, 32000, 0, 0},
            {2, 64000, 0, 0},
            {2, 32000, 316, 1},
            {4, 16000, 0, 0},
            {2, 64000, 0, 0}};

    /**
     * Every frame holds 7 shorts, and the all-zero new short[7] frames sit between drawn frames.
     * Changing an entry's frame count means updating the first value of the matching effectParams
     * row.
     */
    public static final short[][][] effectFrames = {
            {{22, 0, 25, 27, 7, -2, 0}, new short[7], {22, 27, 32, 23, 0, 0, 0}, new short[7]},
            {{0, 28, 16, 16, 16, 4, 0}, {54, 26, 8, 22, 24, 1, 0}, {47, 0, 16, 26, 16, -1, 0}, {0, 0, 22, 28, 10, -2, 0}},
            {{22, 0, 37, 16, 0, 0, 8}, {0, 31, 34, 8, 10, 8, 1}, {22, 16, 37, 15, 8, 0, 0}, {34, 31, 33, 7, 4, 1, 8}},
            {{75, 0, 16, 16, 36, 0, 0}, {75, 16, 8, 22, 44, -3, 0}, {59, 0, 16, 26, 36, -5, 0}, {0, 0, 22, 28, 30, -6, 0}},
            {{0, 162, 27, 15, 0, 0, 0}, new short[7], {66, 74, 28, 19, 0, 0, 0}, new short[7],
                    {66, 93, 28, 18, 0, 0, 0}, new short[7]},
            {{79, 111, 16, 16, 16, 0, 0}, {86, 28, 8, 22, 24, -3, 0}, {70, 28, 16, 26, 16, -5, 0}, {70, 0, 22, 28, 10, -6, 0}},
            {{27, 162, 20, 15, 0, 4, 8}, new short[7], {47, 151, 38, 26, 0, -4, -10}, new short[7]},
            {{0, 113, 47, 49, 0, -25, -19}, new short[7]},
            {{47, 113, 32, 38, 8, -17, -12}, new short[7], {70, 54, 18, 20, 16, -5, -6}, new short[7]},
            {{48, 22, 7, 8, -4, -4, 0}, {0, 40, 12, 12, -6, -6, 0}, {0, 24, 16, 16, -8, -8, 0}, {0, 0, 23, 24, -12, -12, 0}},
            {{48, 30, 7, 8, -4, -4, 0}, {42, 40, 12, 12, -6, -6, 0}, {32, 24, 16, 16, -8, -8, 0}, {23, 0, 23, 24, -12, -12, 0}},
            {{30, 40, 12, 11, 0, 0, 0}, {16, 39, 14, 13, -1, -1, 0}, {16, 24, 16, 15, -2, -2, 0}},
            {{46, 0, 9, 12, 0, 0, 0}, {46, 12, 8, 10, 0, 0, 0}},
            {{0, 0, 48, 87, 0, 0, 0}, {48, 0, 40, 81, 3, -1, 5}},
            {{0, 0, 70, 62, -8, -5, -8}, {0, 62, 66, 51, -4, -5, -4}},
            {{22, 0, 15, 26, 7, -13, 0}, {0, 0, 22, 28, 0, -14, 0}},
            {{37, 0, 16, 16, 6, -8, 0}, {53, 0, 8, 22, 14, -11, 0}, {61, 0, 16, 26, 6, -13, 0}, {77, 0, 21, 28, 1, -14, 0}},
            {{0, 0, 72, 62, -10, -5, -10}, {72, 0, 68, 62, -10, -5, -6}}};

    /**
     * There are seven steps, 64 apart, from 128 to 512.
     */
    public static final short[] difficultyDamage = {128, 192, 256, 320, 384, 448, 512};

    public static final short[] cpuReactionTimes = {0, 300, 300, 500, 500, 700, 800, 900, 1000, 1100, 1200, 1500};

    /**
     * Indexed like cpuReactionTimes by countOpponents(): the percent chance that the CPU picks
     * guard mode 2. The chances only shrink as the reaction times grow.
     */
    public static final short[] cpuGuardChances = {100, 75, 75, 70, 70, 65, 65, 60, 60, 55, 55, 50};

    /**
     * The first 5 tracks are screens, and the remaining 12 follow the order of fighterNames, so
     * fighter i plays index i + 5, e.g. fighter 0 index 5 and fighter 11 index 16.
     */
    public static final String[] musicNames = {"logo", "title", "select", "versus", "taunt", "ryu/ryu", "ken/ken", "ehonda/ehonda",
            "chunli/chunli", "blanka/blanka", "zangief/zangief", "guile/guile", "dhalsim/dhalsim", "balrog/balrog",
            "vega/vega", "sagat/sagat", "bison/bison"};

    /**
     * The volume ceiling: the VOLUME option (menus[1].items[3].selected) times 20. For example, 3
     * gives 60.
     */
    private int maxVolume() {
        return menus[1].items[3].selected * 2 * 10;
    }

    public FightCanvas(StreetFighterMIDlet midlet) {
        super(false);
        this.midlet = midlet;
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
        running = false;
        midlet.exit();
    }

    public final void pause() {
        // hidden makes repeated pause calls a no-op. nowMillis records when the canvas was hidden.
        if (hidden) {
            return;
        }
        hidden = true;
        suspendMusic();
        suspendIfIdle();
        nowMillis = System.currentTimeMillis();
    }

    public final void resume() {
        if (!hidden) {
            return;
        }
        // The state timer is pushed forward by the time spent hidden so that time is not counted.
        // suspendIfIdle already restarted the timer when it set pauseMenuOpen.
        if (!pauseMenuOpen) {
            stateStartTime += System.currentTimeMillis() - nowMillis;
        }
        nowMillis = System.currentTimeMillis();
        dirty = true;
        previousKey = 0;
        pressedKey = 0;
        // In state 4 the state timer restarts from now instead.
        if (screenMode == 4) {
            stateStartTime = nowMillis;
        }
        hidden = false;
    }

    public final void showNotify() {
        resume();
    }

    public final void hideNotify() {
        // ignoreNextHide absorbs exactly one hide without pausing.
        if (ignoreNextHide) {
            ignoreNextHide = false;
            return;
        } else {
            pause();
            return;
        }
    }

    private boolean suspendIfIdle() {
        // Only state 2 without bit 0x4000 is suspended, and the fight and cursor are reset.
        if (screenMode == 2 && (gameState & 0x4000) == 0) {
            pauseMenuOpen = true;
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

            case KEY_STAR:
                action = 11;
                break;

            case KEY_POUND:
                action = 12;
                break;

            case KEY_NUM0:
            case KEY_NUM1:
            case KEY_NUM2:
            case KEY_NUM3:
            case KEY_NUM4:
            case KEY_NUM5:
            case KEY_NUM6:
            case KEY_NUM7:
            case KEY_NUM8:
            case KEY_NUM9:
                action = (key - KEY_NUM0) + 1;
                break;

            default:
                try {
                    // getGameAction throws on a code it does not know. The raw code is then kept
                    // and usually falls through to action 0.
                    key = getGameAction(key);
                } catch (Exception exception) {
                }
                action = key == UP ? 17 :
                         key == DOWN ? 16 :
                         key == LEFT ? 14 :
                         key == RIGHT ? 15 : 0;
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
        suppressedKey = keyToAction(key);
    }

    private boolean matchesPendingKey(int key) {
        if (inputBlocked) {
            return false;
        }
        if (previousKey == key) {
            return true;
        }
        return false;
    }

    private boolean isMoveActive(int move) {
        if (player.state == 7 || opponent.state == 7) {
            return false;
        }
        if (roundTimer == 0L) {
            return false;
        }
        return matchesPendingKey(moveKeys[move]);
    }

    /**
     * Matches a move of up to four steps against the input history ring. A step value of 127 ends
     * the move early. When facing is 1 the move is mirrored by swapping codes 0 with 1 and 4 with
     * 5. minHold, when nonzero, is the least time the first step must be held, and maxDelay is
     * the longest gap in milliseconds allowed between steps.
     */
    private boolean matchMove(byte step1, byte step2, byte step3, byte step4, byte facing, int minHold, int maxDelay) {
        if (player.state == 7 || opponent.state == 7) {
            return false;
        }
        if (roundTimer == 0L) {
            return false;
        }
        // A move that starts with step 0 and needs a hold may also be entered starting with step
        // 4, so that variant is tried first.
        if (minHold > 1 && step1 == 0 && matchMove((byte) 4, step2, step3, step4, facing, minHold, maxDelay)) {
            return true;
        }
        moveBuffer[0] = step1;
        moveBuffer[1] = step2;
        moveBuffer[2] = step3;
        moveBuffer[3] = step4;

        int step;

        for (step = 0; step < 4; step++) {
            if (facing == 1) {
                if (moveBuffer[step] == 1) {
                    moveBuffer[step] = 0;
                } else if (moveBuffer[step] == 0) {
                    moveBuffer[step] = 1;
                } else if (moveBuffer[step] == 5) {
                    moveBuffer[step] = 4;
                } else if (moveBuffer[step] == 4) {
                    moveBuffer[step] = 5;
                }
            }

            if (moveBuffer[step] == 127) {
                break;
            }
        }

        // Steps back from the terminator, or from index 4, to the last real step, because matching
        // runs from the newest input to the oldest.
        step--;

        long laterTime = nowMillis;

        // The crouched flag of the newest input must agree with whether player is in state 2, or the
        // move cannot match.
        if (inputHistory[historyIndex].crouched != (player.state == 2)) {
            return false;
        }

        // Walk the input history ring backwards, matching the steps from last to first
        for (int entry = historyIndex; moveBuffer[step] == inputHistory[entry].code; entry--) {
            if (minHold != 0 && step == 0) {
                // A held first step is timed from its release, time plus duration, not from its
                // press.
                if (inputHistory[entry].duration < minHold || (laterTime - (inputHistory[entry].time + inputHistory[entry].duration)) > maxDelay) {
                    return false;
                }
            } else if ((laterTime - inputHistory[entry].time) > maxDelay) {
                return false;
            }

            laterTime = inputHistory[entry].time;
            step--;

            // Entry 0 wraps to 4, and the loop decrement then lands on 3, so the four entries 0..3
            // are walked as a ring.
            if (entry <= 0) {
                entry = 4;
            }

            // Succeeds once every step has matched, or once the walk has gone round the whole ring
            // back to the oldest entry.
            if (entry == historyIndex + 1 || step < 0) {
                return true;
            }
        }

        return false;
    }

    private void resetInputHistory() {
        for (int i = 0; i < 4; i++) {
            inputHistory[i].code = 127;
            inputHistory[i].duration = 0;
            inputHistory[i].time = 0L;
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

    private void drawBox(int x, int y, int width, int height) {
        if (drawingStage) {
            if (fillMode) {
                stageGraphics.fillRect(x, y, width, height);
                return;
            }
            // drawRect covers width + 1 pixels, so 1 is taken off to match the area a fill would
            // cover. While drawingStage is set, drawing goes to stageGraphics.
            stageGraphics.drawRect(x, y, width - 1, height - 1);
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
        if (drawingStage) {
            stageGraphics.setColor(red, green, blue);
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
            return count * (fontCharWidths[fontId] + 1);
        }
        int i = 0;
        while (i < count) {
            char c = text[i];
            if (c < ' ') {
                i++;
            } else {
                c = (char)(c - ' ');
                int entry = fontBase[fontId] + 2 * c;
                // A missing glyph above index 64 falls back 32 places. For example, 'a' is index
                // 65 and entry 130, and 130 - 64 = 66 is the entry for 'A'.
                if (fontData[entry] == 0 && c > '@') {
                    entry -= 64;
                }
                if (fontData[entry] == 0) {
                    i++;
                } else {
                    // The glyph address is two table bytes, high times 128 plus low, added to the
                    // font's base offset.
                    int glyph = fontBase[fontId] + fontData[entry] * 128 + fontData[entry + 1];
                    if (c != 0) {
                        width += (fontData[glyph + 1] & 0xf) + 1;
                    } else {
                        width += fontCharWidths[fontId] + 1;
                    }
                    i++;
                }
            }
        }
        return width;
    }

    private static int spacedWidth(int count, short fontId) {
        return count * (fontCharWidths[fontId] + 1);
    }

    /**
     * Draws one character made of filled or outlined rectangles and returns its advance. Glyph
     * byte 0 holds the rectangle count, and byte 1 holds the shift in the high nibble and the
     * advance in the low nibble. Each rectangle is then two bytes, with the offset in the high
     * nibble and the size in the low nibble.
     */
    private int drawGlyph(char c, int x, int y, short fontId, int flags) {
        if (c < ' ') {
            return 0;
        }
        char index = (char)(c - ' ');
        int entry = fontBase[fontId] + 2 * index;
        if (fontData[entry] == 0 && index > '@') {
            entry -= 64;
        }
        if (fontData[entry] == 0) {
            return 0;
        }
        int glyph = fontBase[fontId] + fontData[entry] * 128 + fontData[entry + 1];
        int shift;
        int advance;
        if ((flags & 4) != 0) {
            shift = fontData[glyph + 1] >> 4 & 0xf;
            advance = fontData[glyph + 1] & 0xf;
        } else {
            shift = 0;
            advance = fontCharWidths[fontId];
        }
        // A glyph is a list of rectangles, each packed as two bytes of offset and size nibbles
        for (int part = 0; part < fontData[glyph]; part++) {
            int rect = glyph + 2 + 2 * part;
            savedClipW = fontData[rect] & 0xf;
            savedClipH = fontData[rect + 1] & 0xf;
            // Flag 1 mirrors the glyph horizontally inside the cell width, and flag 2 flips it
            // vertically inside the cell height.
            if ((flags & 1) != 0) {
                savedClipX = fontCharWidths[fontId] - (fontData[rect] >> 4 & 0xf) - savedClipW + x;
            } else {
                savedClipX = (fontData[rect] >> 4 & 0xf) + x;
            }
            if ((flags & 2) != 0) {
                savedClipY = fontHeights[fontId] - (fontData[rect + 1] >> 4 & 0xf) - savedClipH + y;
            } else {
                savedClipY = (fontData[rect + 1] >> 4 & 0xf) + y;
            }
            savedClipX -= shift;
            drawBox(savedClipX, savedClipY, savedClipW, savedClipH);
        }
        // The space character always advances by the fixed cell width, whatever its table entry
        // says.
        if (index == '\0') {
            advance = fontCharWidths[fontId];
        }
        return advance;
    }

    /**
     * Sheet fonts hold 8 characters per row, with lowercase folded onto uppercase. For example,
     * 'A' is 65 - 32 = 33, which is row 4, column 1.
     */
    private void drawCharAt(char c, int x, int y, short fontId) {
        if (c >= 'a') {
            c = (char)(c - 32);
        }
        char index = (char)(c - 32);
        int row = index / 8;
        int column = index - row * 8;
        int srcX = column * fontCharWidths[fontId];
        int srcY = row * fontHeights[fontId];
        drawImageRegion(fontBase[fontId], x, y, fontCharWidths[fontId], fontHeights[fontId], srcX, srcY, 0);
    }

    private int drawCharArray(char[] text, int offset, int count, int x, int y, short fontId, int flags) {
        // Only flag 4, proportional spacing, is passed on to drawGlyph. The alignment flags are
        // handled here.
        int glyphFlags = flags & 4;
        int alignedX = x;
        // Flag 0x20 centres the text on x and flag 0x40 ends it at x. fontKinds selects the font
        // kind: 0 is a rectangle font and 1 is a sheet font.
        if ((flags & 0x20) != 0) {
            if (fontKinds[fontId] == 0) {
                alignedX -= measureCharsWidth(text, count, fontId, flags) / 2;
            } else if (fontKinds[fontId] == 1) {
                alignedX -= count * fontCharWidths[fontId] / 2 - 1;
            }
        }
        if ((flags & 0x40) != 0) {
            if (fontKinds[fontId] == 0) {
                alignedX -= measureCharsWidth(text, count, fontId, flags);
            } else if (fontKinds[fontId] == 1) {
                alignedX -= count * fontCharWidths[fontId] - 1;
            }
        }

        int i = 0;
        while (count > 0) {
            if (fontKinds[fontId] == 0) {
                alignedX += drawGlyph(text[offset + i], alignedX, y, fontId, glyphFlags) + 1;
            } else if (fontKinds[fontId] == 1) {
                drawCharAt(text[offset + i], alignedX, y, fontId);
                alignedX += fontCharWidths[fontId];
            }
            count--;
            i++;
        }
    return alignedX;
    }

    private int drawBytes(byte[] text, int offset, int count, int x, int y, short fontId) {
        int alignedX = x;
        int i = 0;
        while (count > 0) {
            if (fontKinds[fontId] == 0) {
                alignedX += drawGlyph((char) text[offset + i], alignedX, y, fontId, 0) + 1;
            } else if (fontKinds[fontId] == 1) {
                drawCharAt((char) text[offset + i], alignedX, y, fontId);
                alignedX += fontCharWidths[fontId];
            }
            count--;
            i++;
        }
    return alignedX;
    }

    private int drawCharsTerminated(char[] text, int x, int y, short fontId, int flags) {
        int length = text.length;
        for (int i = 0; i < length; i++) {
            // Once a NUL is found, length shrinks to its index and the loop stops there, so text
            // ends at the first NUL.
            if (text[i] == 0) {
                length = i;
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
                char c = (char) (offset + pos < end ? text[offset + pos] : 0);
                if (c == ' ' || c == '~' || c == '\0') {
                    int wordEnd = pos;
                    boolean overflow;
                    if ((flags & 0x20) != 0) {
                        overflow = x + (spacedWidth(wordEnd, fontId) >> 1) >= right;
                    } else {
                        overflow = x + spacedWidth(wordEnd, fontId) >= right;
                    }
                    if (overflow || c == '\0' || c == '~') {
                        if (lineLength <= 0 || (c == '\0' || c == '~') && !overflow) {
                            lineLength = wordEnd;
                        }
                        done: {
                            // Lines above top or below bottom are not drawn but still move lineY,
                            // so the returned height counts them.
                            if (lineY < bottom && lineY + fontHeights[fontId] >= top && wordEnd != 0 && (flags & 8) == 0) {
                                drawBytes(text, offset, lineLength, x, lineY, fontId);
                            } else if (lineY >= bottom && (flags & 2) != 0) {
                                break done;
                            }
                            lineY += fontHeights[fontId] + 1;
                            offset += lineLength + 1;
                            int rest = wordEnd - (lineLength + 1);
                            pos -= lineLength + 1;
                            lineLength = rest;
                            // A line break or the end of text flushes the remaining word on its own line
                            if ((c == '~' || c == '\0') && rest > 0) {
                                if (lineY < bottom && lineY + fontHeights[fontId] >= top && (flags & 8) == 0) {
                                    drawBytes(text, offset, rest, x, lineY, fontId);
                                }
                                offset += rest + 1;
                                pos -= rest + 1;
                                lineLength = 0;
                                lineY += fontHeights[fontId] + 1;
                            }
                            if (c != '\0') {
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
        // The event constants are interned strings, so == matches them.
        // On start the starting track becomes the playing one and 17 marks none starting.
        if (event == PlayerListener.STARTED) {
            playingMusic = startingMusic;
            startingMusic = 17;
            return;
        }

        if (event == PlayerListener.END_OF_MEDIA) {
            // In states 1 and 3, and in state 2 for tracks other than 3 and 4, music loops by
            // restarting at its end. Otherwise it stops.
            if ((screenMode == 2 && playingMusic != 3 && playingMusic != 4) || screenMode == 1 || screenMode == 3) {
                try {
                    startingMusic = playingMusic;
                    player.start();
                } catch (Exception exception) {
                    keepVolume = true;
                    playMusic(playingMusic);
                }
            } else {
                stopMusic();
            }
        }
    }

	/**
	 * Music is skipped entirely when soundMode is 1 or when the option menus[1].items[2] is
	 * non-zero.
	 */
	private void playMusic(byte soundId) {
		InputStream inputStream = null;
		if(soundMode == 1) return;
		if(menus[1].items[2].selected != 0) return;
		stopMusic();
		startingMusic = soundId;
		int i = maxVolume();
		// keepVolume is one-shot: it carries the current volume into this track only, and the next
		// track starts at maxVolume().
		if(keepVolume){
			i = volume;
		}
		keepVolume = false;
		try {
			inputStream = getClass().getResourceAsStream("/01/" + musicNames[soundId] + ".mid");
			musicPlayer = Manager.createPlayer(inputStream, "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			setVolume(i);
			musicPlayer.addPlayerListener(this);
			musicPlayer.start();
			// MicroEmulator's players send no STARTED event, so it is handed to the listener here.
			playerUpdate(musicPlayer, PlayerListener.STARTED, null);
		} catch (Exception e) {
			stopMusic();
		} finally {
			try {
				if (inputStream == null) {
					return;
				}
				inputStream.close();
			} catch (IOException ioexception) {
			}
		}
	}

	// 17 marks "no track".
	private void stopMusic() {
		// Both fields go to 17 so isMusicActive() reports false; queuedMusic and resumeMusic are
		// left alone.
		playingMusic = 17;
		startingMusic = 17;
		fadingOut = false;
		if (musicPlayer == null) {
			return;
		}
		try {
			musicPlayer.stop();
			musicPlayer.deallocate();
			musicPlayer.close();
		} catch (Exception ex) {
			// Ignore close failures.
		}
		musicPlayer = null;
	}	

	private void setVolume(int i) {
		if(soundMode != 0) return;
		if (musicPlayer == null) {
			return;
		}
		// VolumeControl is not available in either state.
		if (musicPlayer.getState() == Player.UNREALIZED || musicPlayer.getState() == Player.CLOSED) {
			return;
		}
		VolumeControl volumecontrol = (VolumeControl)musicPlayer.getControl("VolumeControl");
		// The stored volume is kept within 0..maxVolume(); the fade steps in updateMusic rely on
		// hitting 0 or maxVolume() exactly.
		volume = i;
		volume = maxInt(volume, 0);
		volume = minInt(volume, maxVolume());
		volumecontrol.setLevel(i);
	}	

	private boolean isMusicActive() {
		return playingMusic != 17 || startingMusic != 17;
	}

	private void queueMusic(byte soundId) {
		queuedMusic = soundId;
		stopMusic();
	}

	/**
	 * Priority is the playing track, then the starting one, then the queued one; it is read before
	 * stopMusic() clears the first two.
	 */
	private void suspendMusic() {
		if(playingMusic != 17) {
			resumeMusic = playingMusic;
		} else if(startingMusic != 17) {
			resumeMusic = startingMusic;
		} else if(queuedMusic != 17) {
			resumeMusic = queuedMusic;
		} else {
			resumeMusic = 17;
		}
		stopMusic();
	}

	private void playQueuedMusic() {
		// A resumed track restarts at volume 0, so updateMusic() can raise it by 2 per call.
		if(resumeMusic != 17) {
			playMusic(resumeMusic);
			resumeMusic = 17;
			setVolume(0);
			return;
		}
		if(queuedMusic != 17) {
			playMusic(queuedMusic);
			queuedMusic = 17;
			return;
		}
		if(startingMusic != 17) {
			playMusic(startingMusic);
		}
	}

	/**
	 * With nothing active, picks a track from screenMode (1 and 3) or, in a stage with flag 0x80 set,
	 * track 5 + lastInput.
	 */
	private void updateMusic() {
		if(soundMode == 1) return;
		playQueuedMusic();
		if(!isMusicActive()) {
			if(menus[1].items[2].selected == 0) {
				if(this.screenMode == 1) {
					playMusic((byte)1);
				} else if(this.screenMode == 3) {
					playMusic((byte)2);
				} else if(fightActive && (this.gameState & 0x80) != 0) {
					playMusic((byte)(5+this.lastInput));
					setVolume(0);
				}
			}
			return;
		}
		// Volume ramps run only while playingMusic is set; playMusic() sets startingMusic alone.
		if(playingMusic == 17) return;
		setVolume(volume);
		if(menus[1].items[2].selected != 0){
			stopMusic();
		}else{
		if(this.screenMode == 1 && currentMenu == 1) {
			if(volume != maxVolume()) {
				setVolume(maxVolume());
			}
			return;
		}
		// For these exact flag values the music stops once more than 10000 ms have passed since
		// stateStartTime.
		if(this.gameState == 31 || this.gameState == 4103 || this.gameState == 6154) {
				if(nowMillis - this.stateStartTime > 10000L) {
						stopMusic();
				}
		} else {
			if(fadingOut) {
				if(volume == 0) return;
				setVolume(volume-2);
			} else {
				if(volume == maxVolume()) return;
				setVolume(volume+2);
			}
		}
		}
	}

	/**
	 * Layout: 0-11 unlock flags, 12-15 score, 16-35 five scores of 4 bytes each, 36-50 three name
	 * chars each, 51-54 option values, 55 newGame, 56-57 player selections. Returns false without
	 * a buffer.
	 */
	private boolean writeSaveData() {
		if(saveData == null) return false;
		if (defeated[0]) saveData[0] = 1; else saveData[0] = 0;
		if (defeated[1]) saveData[1] = 1; else saveData[1] = 0;
		if (defeated[2]) saveData[2] = 1; else saveData[2] = 0;
		if (defeated[3]) saveData[3] = 1; else saveData[3] = 0;
		if (defeated[4]) saveData[4] = 1; else saveData[4] = 0;
		if (defeated[5]) saveData[5] = 1; else saveData[5] = 0;
		if (defeated[6]) saveData[6] = 1; else saveData[6] = 0;
		if (defeated[7]) saveData[7] = 1; else saveData[7] = 0;
		if (defeated[8]) saveData[8] = 1; else saveData[8] = 0;
		if (defeated[9]) saveData[9] = 1; else saveData[9] = 0;
		if (defeated[10]) saveData[10] = 1; else saveData[10] = 0;
		if (defeated[11]) saveData[11] = 1; else saveData[11] = 0;
		// Big-endian: a score of 50000 (0x0000C350) is stored as 00 00 C3 50.
		saveData[12] = (byte)((score >> 24) & 0xFF);
		saveData[13] = (byte)((score >> 16) & 0xFF);
		saveData[14] = (byte)((score >> 8) & 0xFF);
		saveData[15] = (byte)((score) & 0xFF);
		saveData[16] = (byte)((highScores[0] >> 24) & 0xFF);
		saveData[17] = (byte)((highScores[0] >> 16) & 0xFF);
		saveData[18] = (byte)((highScores[0] >> 8) & 0xFF);
		saveData[19] = (byte)((highScores[0]) & 0xFF);
		saveData[20] = (byte)((highScores[1] >> 24) & 0xFF);
		saveData[21] = (byte)((highScores[1] >> 16) & 0xFF);
		saveData[22] = (byte)((highScores[1] >> 8) & 0xFF);
		saveData[23] = (byte)((highScores[1]) & 0xFF);
		saveData[24] = (byte)((highScores[2] >> 24) & 0xFF);
		saveData[25] = (byte)((highScores[2] >> 16) & 0xFF);
		saveData[26] = (byte)((highScores[2] >> 8) & 0xFF);
		saveData[27] = (byte)((highScores[2]) & 0xFF);
		saveData[28] = (byte)((highScores[3] >> 24) & 0xFF);
		saveData[29] = (byte)((highScores[3] >> 16) & 0xFF);
		saveData[30] = (byte)((highScores[3] >> 8) & 0xFF);
		saveData[31] = (byte)((highScores[3]) & 0xFF);
		saveData[32] = (byte)((highScores[4] >> 24) & 0xFF);
		saveData[33] = (byte)((highScores[4] >> 16) & 0xFF);
		saveData[34] = (byte)((highScores[4] >> 8) & 0xFF);
		saveData[35] = (byte)((highScores[4]) & 0xFF);
		// Only the low 8 bits of each char are kept, and the fourth (terminator) char is not
		// stored.
		saveData[36] = (byte)highScoreNames[0][0];
		saveData[37] = (byte)highScoreNames[0][1];
		saveData[38] = (byte)highScoreNames[0][2];
		saveData[39] = (byte)highScoreNames[1][0];
		saveData[40] = (byte)highScoreNames[1][1];
		saveData[41] = (byte)highScoreNames[1][2];
		saveData[42] = (byte)highScoreNames[2][0];
		saveData[43] = (byte)highScoreNames[2][1];
		saveData[44] = (byte)highScoreNames[2][2];
		saveData[45] = (byte)highScoreNames[3][0];
		saveData[46] = (byte)highScoreNames[3][1];
		saveData[47] = (byte)highScoreNames[3][2];
		saveData[48] = (byte)highScoreNames[4][0];
		saveData[49] = (byte)highScoreNames[4][1];
		saveData[50] = (byte)highScoreNames[4][2];
		saveData[51] = menus[1].items[0].selected;
		saveData[52] = menus[1].items[1].selected;
		saveData[53] = menus[1].items[2].selected;
		saveData[54] = menus[1].items[3].selected;
		if(newGame) saveData[55] = 1; else saveData[55] = 0;
		saveData[56] = this.player.index;
		saveData[57] = this.opponent.index;
		return saveRecord( "STREETFIGHTER", saveData, 58 );
	}

	private boolean readSaveData() {
		// A missing or unreadable record is replaced by the values currently in memory.
		if(!loadRecord("STREETFIGHTER", saveData, 58)) {
			return writeSaveData();
		} else {
			defeated[0] = (saveData[0] == 1);
			defeated[1] = (saveData[1] == 1);
			defeated[2] = (saveData[2] == 1);
			defeated[3] = (saveData[3] == 1);
			defeated[4] = (saveData[4] == 1);
			defeated[5] = (saveData[5] == 1);
			defeated[6] = (saveData[6] == 1);
			defeated[7] = (saveData[7] == 1);
			defeated[8] = (saveData[8] == 1);
			defeated[9] = (saveData[9] == 1);
			defeated[10] = (saveData[10] == 1);
			defeated[11] = (saveData[11] == 1);
			// The masks undo sign extension: byte 0xC3 reads as -61, and without & 0xFF00 its
			// shift would set every high bit.
			score = saveData[12] << 24 & 0xFF000000 | saveData[13] << 16 & 0xFF0000 | saveData[14] << 8 & 0xFF00 | saveData[15] << 0 & 0xFF;
			highScores[0] = saveData[16] << 24 & 0xFF000000 | saveData[17] << 16 & 0xFF0000 | saveData[18] << 8 & 0xFF00 | saveData[19] << 0 & 0xFF;
			highScores[1] = saveData[20] << 24 & 0xFF000000 | saveData[21] << 16 & 0xFF0000 | saveData[22] << 8 & 0xFF00 | saveData[23] << 0 & 0xFF;
			highScores[2] = saveData[24] << 24 & 0xFF000000 | saveData[25] << 16 & 0xFF0000 | saveData[26] << 8 & 0xFF00 | saveData[27] << 0 & 0xFF;
			highScores[3] = saveData[28] << 24 & 0xFF000000 | saveData[29] << 16 & 0xFF0000 | saveData[30] << 8 & 0xFF00 | saveData[31] << 0 & 0xFF;
			highScores[4] = saveData[32] << 24 & 0xFF000000 | saveData[33] << 16 & 0xFF0000 | saveData[34] << 8 & 0xFF00 | saveData[35] << 0 & 0xFF;
			// A byte is sign-extended to char, so only codes 0-127 read back unchanged.
			highScoreNames[0][0] = (char)saveData[36];
			highScoreNames[0][1] = (char)saveData[37];
			highScoreNames[0][2] = (char)saveData[38];
			highScoreNames[1][0] = (char)saveData[39];
			highScoreNames[1][1] = (char)saveData[40];
			highScoreNames[1][2] = (char)saveData[41];
			highScoreNames[2][0] = (char)saveData[42];
			highScoreNames[2][1] = (char)saveData[43];
			highScoreNames[2][2] = (char)saveData[44];
			highScoreNames[3][0] = (char)saveData[45];
			highScoreNames[3][1] = (char)saveData[46];
			highScoreNames[3][2] = (char)saveData[47];
			highScoreNames[4][0] = (char)saveData[48];
			highScoreNames[4][1] = (char)saveData[49];
			highScoreNames[4][2] = (char)saveData[50];
			// The terminator is not saved, so it is restored here.
			highScoreNames[0][3] = '\0';
			highScoreNames[1][3] = '\0';
			highScoreNames[2][3] = '\0';
			highScoreNames[3][3] = '\0';
			highScoreNames[4][3] = '\0';
			menus[1].items[0].selected = saveData[51];
			menus[1].items[1].selected = saveData[52];
			menus[1].items[2].selected = saveData[53];
			menus[1].items[3].selected = saveData[54];
			newGame = (saveData[55] == 1);
			this.player.index = saveData[56];
			this.opponent.index = saveData[57];
			return true;
		}
	}

	private void clearProgress() {
		for(int i=0;i<12;i++) {
			defeated[i] = false;
		}
		score = 0;
	}

	/**
	 * Fills the default table in memory only; nothing is written to storage here.
	 */
	private void resetRecords() {
		this.clearProgress();
		highScores[0] = 50000;
		highScores[1] = 40000;
		highScores[2] = 30000;
		highScores[3] = 20000;
		highScores[4] = 10000;
		setBuffer(highScoreNames[0], "CAP");
		setBuffer(highScoreNames[1], "COM");
		setBuffer(highScoreNames[2], "ZOG");
		setBuffer(highScoreNames[3], "JSA");
		setBuffer(highScoreNames[4], "KOS");
		newGame = true;
		this.player.index = 0;
		this.opponent.index = 0;
	}

	private boolean isProgressEmpty() {
		return score == 0;
	}

	private void reverseTransition() {
		// elapsedCounter counts in steps of 20 and the remainder is dropped. With centerY 60,
		// elapsedCounter 200 is step 10 and becomes 1000.
		int i = elapsedCounter/20;
		elapsedCounter = (centerY-i)*20;
	}

	/**
	 * Step i = elapsedCounter/20. Opening clips rows i..screenHeight-i; closing clips a band 2*i high
	 * from centerY-i. With screenHeight 320 and i 40 while opening, y is 40 and the height is
	 * 240.
	 */
	private void updateView(boolean bottomfit) {
		boolean f = false;
		int i = elapsedCounter/20;
		// With flag 0x8000, closing is capped at 48 steps.
		if((this.gameState & 0x8000) != 0) {
			if(closing) {
				i = minInt(i, 48);
				elapsedCounter = i*20;
			}
		}
		if((closing && i == 0)||
		   (!closing && i >= centerY)){
			f = true;
		}
		// At the end of the transition the clip is empty, so nothing is drawn.
		if(f) {
			savedClipX = 0;
			savedClipY = 0;
			savedClipW = 0;
			savedClipH = 0;
		} else {
			savedClipX = 0;
			savedClipY = ( closing ? centerY-i : i );
			savedClipW = screenWidth;
			savedClipH = ( closing ? i*2 : screenHeight-i*2 );
		}
		if(bottomfit){
		if(screenWidth > 256) {
			// - binds tighter than >>, so the 256-wide column is centred. A width of 360 gives
			// savedClipX 52.
			savedClipX = screenWidth-256>>1;
			savedClipW = 256;
		}}
		setClipRegion( savedClipX, savedClipY, savedClipW, savedClipH );
		// viewDone is only ever set here, never cleared.
		if((this.gameState & 0x8000) != 0) {
			if(closing) {
				if(i >= 48) this.viewDone = true;
			} else{
				if(i >= screenHeight/2) this.viewDone = true;
			}
		} else{
			if(i >= screenHeight/2) this.viewDone = true;
		}
	}

	private void resetView() {
		savedClipX = 0;
		savedClipY = 0;
		savedClipW = screenWidth;
		savedClipH = screenHeight;
		setClipRegion( savedClipX, savedClipY, savedClipW, savedClipH );
	}

	class MenuScreen {
		public MenuItem[] items;

		public int itemCount;

		public int cursor;

		public int top;

		public int visible;
	}

	class MenuItem {
		public char[] label = new char[16];

		public char[][] options;

		// index of the screen the item opens; 17 means the item has no screen of its own
		public byte target;

		public byte optionCount;

		public byte selected;
	}

	class HitSpark {
		public int x;

		public int y;

		public int frame;

		public int worldY;

		public int velocity;

		public long startTime;
	}

	class InputRecord {
		public int code;

		public long time;

		public int duration;

		public boolean crouched;
	}

	private boolean initialize() {
		InputStream stream = null;
		DataInputStream dataStream = null;
		running = true;
		hidden = false;
		pauseMenuOpen = false;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		sleepMs = 20;
		frameDelta = 20L;
		resetFrameDelta = false;
		ignoreNextHide = false;
		nowMillis = System.currentTimeMillis();
		screenMode = 0;
		fightActive = false;
		previousKey = 0;
		pressedKey = 0;
		volume = 0;
		fadingOut = false;
		keepVolume = false;
		soundMode = 0;
		// All four start at 17, the value menu items also use for no screen.
		playingMusic = 17;
		startingMusic = 17;
		resumeMusic = 17;
		queuedMusic = 17;
		backdropX = 0;
		backdropY = 0;
		backdropW = screenWidth;
		backdropH = screenHeight;
		inputHistory = new InputRecord[4];
		for (int i = 0; i < 4; i++) {
			inputHistory[i] = new InputRecord();
			inputHistory[i].duration = 0;
			inputHistory[i].code = 127;
			inputHistory[i].time = 0L;
		}
		historyIndex = 0;
		hitStopTimer = 0L;
		graphics = getGraphics();
		// The back buffer is a fixed 256 by 192 whatever the screen size; drawImageRegion targets
		// it while drawingStage is set.
		backBuffer = Image.createImage(256, 192);
		stageGraphics = backBuffer.getGraphics();
		drawingStage = false;
		if (!resetImages()) {
			return false;
		}
		if (!loadImage(0, "font")) {
			return false;
		}
		if (!loadImage(4, "multi")) {
			return false;
		}
		if (!loadImage(13, "font_sm")) {
			return false;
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
			return false;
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
		player.attackIds = new byte[55][5];
		player.attackData = new short[96][7];
		player.winQuotes = new byte[2][70];
		player.profileText = new byte[800];
		opponent.frameTable = new short[52][9];
		opponent.attackIds = new byte[55][5];
		opponent.attackData = new short[96][7];
		// Only the opponent gets an AI table and only the player an input log.
		opponent.aiTable = new byte[34][4];
		opponent.winQuotes = new byte[2][70];
		menus = new MenuScreen[16];
		for (int i = 0; i < 16; i++) {
			menus[i] = new MenuScreen();
		}
		menus[0].itemCount = 7;
		menus[0].cursor = 0;
		menus[0].top = 0;
		menus[0].visible = -1;
		menus[1].itemCount = 5;
		menus[1].cursor = 0;
		menus[1].top = 0;
		menus[1].visible = -1;
		menus[2].itemCount = 13;
		menus[2].cursor = 0;
		menus[2].top = 0;
		menus[2].visible = -1;
		for (int i = 3; i < 16; i++) {
			menus[i].itemCount = 1;
			menus[i].cursor = 0;
			menus[i].top = 0;
			menus[i].visible = -1;
		}
		for (int i = 0; i < 16; i++) {
			menus[i].items = new MenuItem[menus[i].itemCount];
			for (int j = 0; j < menus[i].itemCount; j++) {
				menus[i].items[j] = new MenuItem();
			}
		}
		setBuffer(menus[0].items[0].label, "NEW GAME");
		menus[0].items[0].target = 17;
		menus[0].items[0].optionCount = 0;
		setBuffer(menus[0].items[1].label, "LOAD GAME");
		menus[0].items[1].target = 17;
		menus[0].items[1].optionCount = 0;
		setBuffer(menus[0].items[2].label, "OPTIONS");
		menus[0].items[2].target = 1;
		menus[0].items[2].optionCount = 0;
		setBuffer(menus[0].items[3].label, "RANKING");
		menus[0].items[3].target = 17;
		menus[0].items[3].optionCount = 0;
		setBuffer(menus[0].items[4].label, "HELP");
		menus[0].items[4].target = 2;
		menus[0].items[4].optionCount = 0;
		setBuffer(menus[0].items[5].label, "ABOUT");
		menus[0].items[5].target = 3;
		menus[0].items[5].optionCount = 0;
		setBuffer(menus[0].items[6].label, "EXIT");
		menus[0].items[6].target = 17;
		menus[0].items[6].optionCount = 0;
		setBuffer(menus[1].items[0].label, "DIFFICULTY");
		menus[1].items[0].target = 17;
		menus[1].items[0].optionCount = 7;
		menus[1].items[0].selected = 2;
		setBuffer(menus[1].items[1].label, "TIME LIMIT");
		menus[1].items[1].target = 17;
		menus[1].items[1].optionCount = 2;
		menus[1].items[1].selected = 0;
		setBuffer(menus[1].items[2].label, "SOUND");
		menus[1].items[2].target = 17;
		menus[1].items[2].optionCount = 2;
		menus[1].items[2].selected = 0;
		setBuffer(menus[1].items[3].label, "VOLUME");
		menus[1].items[3].target = 17;
		menus[1].items[3].optionCount = 6;
		menus[1].items[3].selected = 3;
		setBuffer(menus[1].items[4].label, "BACK");
		menus[1].items[4].target = 0;
		menus[1].items[4].optionCount = 0;
		setBuffer(menus[2].items[0].label, "INTRO");
		menus[2].items[0].target = 4;
		menus[2].items[0].optionCount = 0;
		setBuffer(menus[2].items[1].label, "CONTROLS");
		menus[2].items[1].target = 5;
		menus[2].items[1].optionCount = 0;
		setBuffer(menus[2].items[2].label, "ADVANCED");
		menus[2].items[2].target = 6;
		menus[2].items[2].optionCount = 0;
		setBuffer(menus[2].items[3].label, "LEGEND");
		menus[2].items[3].target = 7;
		menus[2].items[3].optionCount = 0;
		setBuffer(menus[2].items[4].label, "RYU");
		menus[2].items[4].target = 8;
		menus[2].items[4].optionCount = 0;
		setBuffer(menus[2].items[5].label, "KEN");
		menus[2].items[5].target = 9;
		menus[2].items[5].optionCount = 0;
		setBuffer(menus[2].items[6].label, "E.HONDA");
		menus[2].items[6].target = 10;
		menus[2].items[6].optionCount = 0;
		setBuffer(menus[2].items[7].label, "CHUN LI");
		menus[2].items[7].target = 11;
		menus[2].items[7].optionCount = 0;
		setBuffer(menus[2].items[8].label, "BLANKA");
		menus[2].items[8].target = 12;
		menus[2].items[8].optionCount = 0;
		setBuffer(menus[2].items[9].label, "ZANGIEF");
		menus[2].items[9].target = 13;
		menus[2].items[9].optionCount = 0;
		setBuffer(menus[2].items[10].label, "GUILE");
		menus[2].items[10].target = 14;
		menus[2].items[10].optionCount = 0;
		setBuffer(menus[2].items[11].label, "DHALSIM");
		menus[2].items[11].target = 15;
		menus[2].items[11].optionCount = 0;
		setBuffer(menus[2].items[12].label, "BACK");
		menus[2].items[12].target = 0;
		menus[2].items[12].optionCount = 0;
		// Screens 4..15 return to the help menu; screen 3 is set apart and returns to the main
		// menu.
		for (int i = 4; i < 16; i++) {
			setBuffer(menus[i].items[0].label, "BACK");
			menus[i].items[0].target = 2;
			menus[i].items[0].optionCount = 0;
		}
		setBuffer(menus[3].items[0].label, "BACK");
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
		setBuffer(menus[1].items[0].options[0], "1");
		setBuffer(menus[1].items[0].options[1], "2");
		setBuffer(menus[1].items[0].options[2], "3");
		setBuffer(menus[1].items[0].options[3], "4");
		setBuffer(menus[1].items[0].options[4], "5");
		setBuffer(menus[1].items[0].options[5], "6");
		setBuffer(menus[1].items[0].options[6], "7");
		setBuffer(menus[1].items[1].options[0], "ON");
		setBuffer(menus[1].items[1].options[1], "OFF");
		setBuffer(menus[1].items[2].options[0], "ON");
		setBuffer(menus[1].items[2].options[1], "OFF");
		setBuffer(menus[1].items[3].options[0], "0");
		setBuffer(menus[1].items[3].options[1], "1");
		setBuffer(menus[1].items[3].options[2], "2");
		setBuffer(menus[1].items[3].options[3], "3");
		setBuffer(menus[1].items[3].options[4], "4");
		setBuffer(menus[1].items[3].options[5], "5");
		currentMenu = 0;
		fontStyle = 1;
		bannerFontStyle = 1;
		// fontStyle and bannerFontStyle must stay in 0..2 to index these tables; with 1 each, charWidth and
		// bannerCharWidth are 9 and fontHeight and bannerFontHeight are 8.
		charWidth = fontCharWidths[fontStyle];
		fontHeight = fontHeights[fontStyle];
		bannerCharWidth = fontCharWidths[bannerFontStyle];
		bannerFontHeight = fontHeights[bannerFontStyle];
		nameFontStyle = 2;
		// Static fields keep their values for the life of the class, so they are reset here to
		// their declared values.
		if (bannerFontStyle == 1) {
			winMarkSrcX = 0;
			winMarkSrcY = 20;
			winMarkW = 11;
			winMarkH = 12;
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
		saveData = new byte[58];
		// The buffer is cleared before the saved settings and progress are read into it.
		resetRecords();
		if (!readSaveData()) {
			return false;
		}
		if (!loadRecord("STREETFIGHTER", saveData, 58)) {
			return false;
		}
		changeState((byte) 4, 42);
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
		// While drawingStage is set, drawing goes to the back buffer with no culling and the mirror
		// flag is ignored.
		if (drawingStage) {
			savedClipX = stageGraphics.getClipX();
			savedClipY = stageGraphics.getClipY();
			savedClipW = stageGraphics.getClipWidth();
			savedClipH = stageGraphics.getClipHeight();
			// clipRect intersects the current clip, so the old clip is saved and put back to keep
			// it from narrowing later draws.
			stageGraphics.clipRect(x, y, w, h);
			stageGraphics.drawImage(images[index], x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
			stageGraphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
			return;
		}
		if (!rectsOverlap(x, y, w, h, 0, 0, screenWidth, screenHeight)) {
			return;
		}
		savedClipX = graphics.getClipX();
		savedClipY = graphics.getClipY();
		savedClipW = graphics.getClipWidth();
		savedClipH = graphics.getClipHeight();
		graphics.clipRect(x, y, w, h);
		// bit 0 of the flags draws the region mirrored
		if ((flags & 1) != 0) {
			// drawRegion takes the source offset itself.
			graphics.drawRegion(images[index], offsetX, offsetY, w, h, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			graphics.drawImage(images[index], x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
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
		graphics.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
		graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
	}

	private boolean isTimerExpired() {
		// Only a running timer can expire, and the comparison is strict.
		return inputBlocked && nowMillis - stateStartTime > timerDuration;
	}

	private void startTimer(int timerDuration) {
		inputBlocked = true;
		// The start is frame time, not the live clock, matching the check in isTimerExpired.
		stateStartTime = nowMillis;
		this.timerDuration = timerDuration;
	}

	private boolean shouldClearKey() {
		// During a match keys stay held between frames.
		if (fightActive) {
			return false;
		}
		// On a one-item screen in mode 1, keys 3 and 6 are kept held.
		if (screenMode == 1 && menus[currentMenu].itemCount == 1 && (matchesPendingKey(3) || matchesPendingKey(6))) {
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
		if (fightActive && previousKey != pressedKey) {
			// A hold time is closed whenever a held key ends, by release or by a switch to another
			// key; a press from no key opens a new entry without closing the old one.
			if (pressedKey == 0 || previousKey != 0) {
				inputHistory[historyIndex].duration = (int) (System.currentTimeMillis()
						- inputHistory[historyIndex].time);
				if (player.state != 2) {
					player.charging = false;
				}
			}
			// Only key indices 1..12 are recorded, as keyMoves is indexed from 0 by
			// pressedKey - 1.
			if (pressedKey >= 1 && pressedKey <= 12) {
				// the input history is a ring of four entries
				historyIndex = (byte) (historyIndex + 1 == 4 ? 0 : historyIndex + 1);
				inputHistory[historyIndex].code = keyMoves[pressedKey - 1];
				inputHistory[historyIndex].time = System.currentTimeMillis();
				inputHistory[historyIndex].crouched = player.state == 2;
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
			if (!hidden) {
				processInput();
				// The gap includes the previous sleep; after the next line nowMillis equals the
				// current clock.
				elapsedTime = System.currentTimeMillis() - nowMillis;
				nowMillis += elapsedTime;
				// The first frame after resetFrameDelta is set gets a zero delta, and the flag clears
				// itself.
				if (resetFrameDelta) {
					frameDelta = 0L;
					sleepMs = 20;
					resetFrameDelta = false;
				} else {
					if (slowMotion == 1) {
						// While slowMotion is 1, frameDelta stays frozen at its last value and the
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
					drawOutOfMemory();
				} else {
					updateMusic();
					flushDirtyRegion();
					if (screenMode == 2) {
						updateFrame();
					} else if (screenMode == 1) {
						updateTitleMenu();
					} else if (screenMode == 3) {
						updateSelectScreen();
					} else if (screenMode == 4) {
						updateScreens();
					}
					// The input block is released only outside the title mode.
					if (isTimerExpired())
						inputBlocked = false;
				}
				flushGraphics();
			}
			// Sleep runs even while hidden, so a hidden loop polls every sleepMs.
			try {
				Thread.sleep(sleepMs);
			} catch (Exception exception) {
			}
		}
	}

	/**
	 * Releases what the given state loaded. The image numbers must match the loadImage calls for
	 * that state in loadAssets.
	 */
	private void releaseStateAssets(short state) {







		if (state == 3) {



			releaseImage(3);



			releaseImage(2);



			releaseImage(1);



			return;



		}



		if (state == 1) {



			releaseImage(5);



			helpData = null;



			return;



		}



		if (state == 4) {



			releaseImage(14);



			return;



		}



		if (state == 2) {



			releaseImage(7);



			releaseImage(8);



			releaseImage(9);



			releaseImage(10);



			releaseImage(15);



			releaseImage(16);



			releaseImage(11);



			releaseImage(6);



			// Leaving state 2 also ends the fight and clears its result.
			fightActive = false;



			slowMotion = 0;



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



		nextGameState = code;



		sleepMs = 500;



		resetFrameDelta = true;



		return true;



	}

	/**
	 * Loads assets for currentState, then parks the machine in state 5 and keeps the loaded state
	 * in screenMode. On any load failure it returns false with currentState unchanged, but the
	 * previous state's art is already released.
	 */
	private boolean loadAssets() {



		InputStream in = null;



		DataInputStream din = null;



		// Release art for the state that is being left before entering the new one.

		releaseStateAssets(screenMode);



		screenMode = 0;



		gameState = nextGameState;



		resetFrameDelta = true;



		pressedKey = 0;



		previousKey = 0;



		computeViewport();



		if (currentState == 3) {



			if (!loadImage(1, "world")) return false;



			if (!loadImage(2, "flags")) return false;



			if (!loadImage(3, "faces")) return false;



			cursorIndex = 0;



			elapsedCounter = 0;



			viewDone = false;



			closing = true;



			queueMusic((byte) 2);



		} else if (currentState == 1) {



			if (!loadImage(5, "title")) return false;



			resultIndex = 0;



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



			screenMode = currentState;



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
				// from fighterDataSizes columns 0 to 8.
				din.read(player.winQuotes[0], 0, fighterDataSizes[player.index][6]);



				din.read(player.winQuotes[1], 0, fighterDataSizes[player.index][7]);



				din.read(player.profileText, 0, fighterDataSizes[player.index][8]);



				for (int i = 0; i < fighterDataSizes[player.index][0]; i++) {



					for (int j = 0; j < 9; j++) {



						player.frameTable[i][j] = din.readShort();



					}



				}



				for (int i = 0; i < fighterDataSizes[player.index][1]; i++) {



					for (int j = 0; j < 5; j++) {



						player.attackIds[i][j] = din.readByte();



					}



				}



				for (int i = 0; i < fighterDataSizes[player.index][2]; i++) {



					for (int j = 0; j < 7; j++) {



						player.attackData[i][j] = din.readShort();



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







			// These fixed sizes cap fighterDataSizes columns 3 and 4 at 28 and 79. Larger counts throw
			// inside the try, and the load returns false.
			opponent.layoutParts = new short[28][5];



			opponent.layoutRows = new short[79][3];



			try {



				in = this.getClass().getResourceAsStream("/01/" + fighterNames[opponent.index] + "/" + fighterNames[opponent.index] + ".bin");



				din = new DataInputStream(in);



				din.read(opponent.winQuotes[0], 0, fighterDataSizes[opponent.index][6]);



				din.read(opponent.winQuotes[1], 0, fighterDataSizes[opponent.index][7]);



				// The opponent skips the extra block instead of reading it, so the following
				// fields stay aligned.
				din.skip(fighterDataSizes[opponent.index][8]);



				for (int i = 0; i < fighterDataSizes[opponent.index][0]; i++) {



					for (int j = 0; j < 9; j++) {



						opponent.frameTable[i][j] = din.readShort();



					}



				}



				for (int i = 0; i < fighterDataSizes[opponent.index][1]; i++) {



					for (int j = 0; j < 5; j++) {



						opponent.attackIds[i][j] = din.readByte();



					}



				}



				for (int i = 0; i < fighterDataSizes[opponent.index][2]; i++) {



					for (int j = 0; j < 7; j++) {



						opponent.attackData[i][j] = din.readShort();



					}



				}



				for (int i = 0; i < fighterDataSizes[opponent.index][3]; i++) {



					for (int j = 0; j < 5; j++) {



						opponent.layoutParts[i][j] = din.readShort();



					}



				}



				for (int i = 0; i < fighterDataSizes[opponent.index][4]; i++) {



					for (int j = 0; j < 3; j++) {



						opponent.layoutRows[i][j] = din.readShort();



					}



				}



				for (int i = 0; i < fighterDataSizes[opponent.index][5]; i++) {



					for (int j = 0; j < 4; j++) {



						opponent.aiTable[i][j] = din.readByte();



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







			// The opponent's stage background is held in slot 11 only while drawStageBackground runs.
			// It is then dropped together with the shape arrays.
			if (!loadImage(11, fighterNames[lastInput] + "/" + "bg_" + fighterNames[lastInput])) return false;



			drawingStage = true;



			drawStageBackground(opponent);



			drawingStage = false;



			releaseImage(11);



			opponent.layoutRows = null;



			opponent.layoutParts = null;



			if (!loadImage(6, "gn_common")) return false;



			if (!loadImage(12, "shadows")) return false;



			if (!loadImage(7, fighterNames[player.index] + "/" + "ch_" + fighterNames[player.index])) return false;



			if (!loadImage(8, fighterNames[opponent.index] + "/" + "ch_" + fighterNames[opponent.index])) return false;



			// Slots 9 and 10 are loaded only when fighterSheetData column 0 is nonzero, using the
			// fighter named by column 1. Slots 15 and 16 depend on column 2.
			if (fighterSheetData[player.index][0] != 0 && !loadImage(9, fighterNames[fighterSheetData[player.index][1]] + "/" + "gn_" + fighterNames[fighterSheetData[player.index][1]])) return false;



			if (fighterSheetData[opponent.index][0] != 0 && !loadImage(10, fighterNames[fighterSheetData[opponent.index][1]] + "/" + "gn_" + fighterNames[fighterSheetData[opponent.index][1]])) return false;



			if (fighterSheetData[player.index][2] != 0 && !loadImage(15, fighterNames[player.index] + "/" + "ex_" + fighterNames[player.index])) return false;



			if (fighterSheetData[opponent.index][2] != 0 && !loadImage(16, fighterNames[opponent.index] + "/" + "ex_" + fighterNames[opponent.index])) return false;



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



			slowMotion = 0;



			if (gameState == 4103) {



				roundIndex = 0;



				player.roundsWon = 0;



				opponent.roundsWon = 0;



				queueMusic((byte) 3);



			} else if (gameState == 400 || gameState == 34715) {



				elapsedCounter = 0;



				viewDone = false;



				closing = true;



				// Music track is 5 plus the opponent slot, so slots 0 to 11 map to tracks 5 to 16.
				queueMusic((byte) (5 + lastInput));



			} else if (gameState == 26913) {



				elapsedCounter = 0;



				viewDone = false;



				closing = true;



			}



			// The timer starts at 99999 when that menu item is 0, and at -1 otherwise.
			roundTimer = menus[1].items[1].selected == 0 ? 99999L : -1L;



			vitalBonus = 0;



			timeBonus = 0;







			player.state = 0;



			player.stateTimer = 0;



			player.recoverableHealth = 0;



			player.loopCount = 0;



			player.comboTimer = 0;



			player.height = 0;



			// Positions are fixed point: 65536 spans the 256-pixel stage. 21248 maps to pixel 83
			// before the fighterBoxes adjustment, which moves it 128 units per step.
			player.worldX = 21248 - fighterBoxes[player.index][2] * 32768 / 256;



			// With height 0 the fighter stands at groundY + 182.
			player.baseY = groundY + 192 - 10 - (player.height * 90 >> 16);



			player.screenX = player.worldX * 256 >> 16;



			player.pose = 0;



			player.moveTimer = 0;



			player.facing = 0;



			player.flags = 0;



			player.blockTimer = 0;



			player.hitCooldown = 0;



			player.health = 96;







			player.animFrame = 0;



			player.spark.drawX = 0;



			player.spark.drawY = 0;



			player.spark.width = 0;



			player.spark.height = 0;



			player.spark.frame = 127;



			player.spark.timer = 0;



			player.spark.mode = 0;



			player.spark.active = false;







			player.projectile.screenX = 0;



			player.projectile.screenY = 0;



			player.projectile.side = 0;



			player.projectile.frame = 127;



			player.projectile.range = 0;



			player.projectile.timer = 0;



			player.projectile.count = 0;



			player.projectile.moveId = 0;







			for (int i = 0; i < 3; i++) {



				player.sparks[i].x = 0;



				player.sparks[i].y = 0;



				player.sparks[i].frame = 127;



				player.sparks[i].worldY = 0;



				player.sparks[i].velocity = 0;



				player.sparks[i].startTime = 0L;



			}







			// Player starts facing direction 0 and opponent direction 1, so they face each other.
			player.spriteSide = player.facing;



			player.opponent = opponent;



			player.startTick = 0L;



			player.comboIndex = 0;



			player.lastHitTime = 0L;



			player.starSteps[0] = 0;



			player.starSteps[1] = 7;



			player.starSteps[2] = 14;



			player.lastActionTime = 0L;



			player.cpuAction = 127;



			player.cpuControlled = false;



			player.airborne = false;



			player.crouching = false;



			player.punching = false;



			player.kicking = false;



			player.blocking = false;



			player.jumping = false;



			player.hasPendingHit = false;



			player.visible = true;



			player.enabled = true;



			player.flipped = false;



			player.hit = false;



			player.landed = false;



			player.dead = false;



			player.stunned = false;



			player.paused = false;



			player.ready = false;










			opponent.state = 0;



			opponent.stateTimer = 0;



			opponent.recoverableHealth = 0;



			opponent.loopCount = 0;



			opponent.comboTimer = 0;



			opponent.height = 0;



			// 44288 maps to pixel 173, the mirror start of the player's 83.
			opponent.worldX = 44288 - fighterBoxes[opponent.index][6] * 32768 / 256;



			opponent.baseY = groundY + 192 - 10 - (opponent.height * 90 >> 16);



			opponent.screenX = opponent.worldX * 256 >> 16;



			opponent.pose = 0;



			opponent.moveTimer = 0;



			opponent.facing = 1;



			opponent.flags = 0;



			opponent.blockTimer = 0;



			opponent.hitCooldown = 0;



			opponent.health = 96;







			opponent.animFrame = 0;



			opponent.spark.drawX = 0;



			opponent.spark.drawY = 0;



			opponent.spark.width = 0;



			opponent.spark.height = 0;



			opponent.spark.frame = 127;



			opponent.spark.timer = 0;



			opponent.spark.mode = 0;



			opponent.spark.active = false;







			opponent.projectile.screenX = 0;



			opponent.projectile.screenY = 0;



			opponent.projectile.frame = 127;



			opponent.projectile.side = 1;



			opponent.projectile.range = 0;



			opponent.projectile.timer = 0;



			opponent.projectile.count = 0;



			opponent.projectile.moveId = 0;







			for (int i = 0; i < 3; i++) {



				opponent.sparks[i].x = 0;



				opponent.sparks[i].y = 0;



				opponent.sparks[i].frame = 127;



				opponent.sparks[i].worldY = 0;



				opponent.sparks[i].velocity = 0;



				opponent.sparks[i].startTime = 0L;



			}







			opponent.spriteSide = opponent.facing;



			opponent.opponent = player;



			opponent.startTick = 0L;



			opponent.comboIndex = 0;



			opponent.lastHitTime = 0L;



			opponent.starSteps[0] = 0;



			opponent.starSteps[1] = 7;



			opponent.starSteps[2] = 14;



			opponent.lastActionTime = 0L;



			opponent.cpuAction = 127;



			opponent.cpuControlled = true;



			opponent.airborne = false;



			opponent.crouching = false;



			opponent.punching = false;



			opponent.kicking = false;



			opponent.blocking = false;



			opponent.jumping = false;



			opponent.hasPendingHit = false;



			opponent.visible = true;



			opponent.enabled = true;



			opponent.flipped = false;



			opponent.hit = false;



			opponent.landed = false;



			opponent.dead = false;



			opponent.stunned = false;



			opponent.paused = false;



			opponent.ready = false;










			fightActive = true;



			stateStartTime = System.currentTimeMillis();



			if (gameState == 34715) {



				// In this mode the opponent starts at pixel 58 (15000 * 256 >> 16) and faces the
				// same way as the player.
				opponent.worldX = 15000;



				opponent.screenX = opponent.worldX * 256 >> 16;



				opponent.facing = 0;



			}



		}







		screenMode = currentState;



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
	private int unlockedFighterCount() {



		for (int i = 0; i < 8; i++) {



			if (available[i] && !defeated[i] && i != player.index) return 8;



		}



		if (available[8] && !defeated[8]) return 9;



		if (available[9] && !defeated[9]) return 10;



		if (available[10] && !defeated[10]) return 11;



		return 12;



	}

  // Picks the next opponent; returns true when one of the last four fighters was chosen.
  private boolean findNextOpponent() {
    opponent.frameOffset = 1;

    if (unlockedFighterCount() == 8) {
      int v;

      do {
        v = nextRandomByte() % 8;
      } while (!available[v] || defeated[v] || v == player.index);

      opponent.index = (byte) v;
      return false;
    } else if (available[8] && !defeated[8]) {
      opponent.index = 8;
      return true;
    } else if (available[9] && !defeated[9]) {
      opponent.index = 9;
      return true;
    } else if (available[10] && !defeated[10]) {
      opponent.index = 10;
      return true;
    } else {
      opponent.index = 11;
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

  private void updateSelectScreen() {
    fadingOut = false;
    int confirm = 0;

    // Any of these keys counts as a choice in states 17 and 296.
    if (matchesPendingKey(13) ||
            matchesPendingKey(18) || matchesPendingKey(19) || matchesPendingKey(2) || matchesPendingKey(4)) {
      confirm = 1;
    }

    // Key 20 leaves the menu from every state except 24 and 278.
    if (matchesPendingKey(20) && gameState != 24 && gameState != 278) {
      changeState((byte) 1, 25);
      return;
    }

    int i;
    int mapX;
    int focusSlot = 0;
    byte secondSlot = 0;

    switch (gameState) {
      case 17:
        i = countAvailableBefore(cursorIndex);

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

        cursorIndex = findSlotByRank(i);

        focusSlot = cursorIndex;
        secondSlot = -1;
        if (confirm != 0 && available[cursorIndex]) {
          // Until all eight are unlocked, switching fighters marks the previous choice as
          // defeated. Re-selecting a defeated fighter clears its mark and saves.
          if (unlockedFighterCount() != 8) {
            defeated[player.index] = true;
          }

          player.index = (byte) cursorIndex;
          player.frameOffset = 0;
          if (defeated[player.index]) {
            defeated[player.index] = false;
            writeSaveData();
          }

          // The current opponent is kept only when resultIndex is 1 and it differs from the new
          // player fighter. Otherwise a new one is picked, and picking from slots 8 to 11 first
          // shows state 39.
          gameState = resultIndex != 1 || player.index == opponent.index ? (findNextOpponent() ? 39 : 19) : 19;
          stateStartTime = nowMillis;
          return;
        }
        break;
      case 19:
        if (nowMillis - stateStartTime > 1000L) {
          gameState = 276;
          elapsedCounter = 0;
          viewDone = false;
          closing = false;
          return;
        } else {
          focusSlot = player.index;
          secondSlot = opponent.index;
        }
        break;
      case 24:
        // At 5 s the defeat is saved and the next opponent is picked.
        if (nowMillis - stateStartTime > 5000L) {
          defeated[opponent.index] = true;
          writeSaveData();
          gameState = findNextOpponent() ? 39 : 19;
          stateStartTime = nowMillis;
          return;
        } else {
          byte blinkTarget = -1;
          // Between 3 s and 5 s the defeat is shown but not yet saved. Before 3 s the opponent
          // blinks with a 400 ms period, lit for 200 ms.
          if (nowMillis - stateStartTime > 3000L) {
            if (!defeated[opponent.index]) {
              defeated[opponent.index] = true;
            }
          } else {
            blinkTarget = ((nowMillis - stateStartTime) % 400L < 200L) ? opponent.index : -1;
          }
          secondSlot = blinkTarget;
          focusSlot = player.index;
        }
        break;
      case 39:
        if (nowMillis - stateStartTime > 2000L) {
          gameState = 19;
          stateStartTime = nowMillis;
          return;
        } else {
          focusSlot = player.index;
          secondSlot = opponent.index;
        }
        break;
      case 276:
        if (viewDone) {
          if (newGame) {
            cursorIndex = 0;
            gameState = 296;
          } else {
            changeState((byte) 2, 4103);
          }
          return;
        } else {
          // The increment comes from scaleByTimer, so the step size depends on timing.
          elapsedCounter += scaleByTimer(centerY, 1);
          focusSlot = player.index;
          secondSlot = opponent.index;
          fadingOut = true;
        }
        break;
      case 277:
        if (viewDone) {
          gameState = 17;
          return;
        } else {
          elapsedCounter += scaleByTimer(centerY, 1);
          focusSlot = cursorIndex;
          secondSlot = -1;
        }
        break;
      case 278:
        if (viewDone) {
          gameState = 24;
          stateStartTime = nowMillis;
        } else {
          elapsedCounter += scaleByTimer(centerY, 1);
        }
        focusSlot = player.index;
        secondSlot = opponent.index;
        break;
      case 296:
        fadingOut = true;
        // Any choice key clears the record and saves before changing state.
        if (confirm != 0) {
          newGame = false;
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
      drawBox(backdropX, backdropY, backdropW, backdropH);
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
    drawBox(backdropX, backdropY, backdropW, backdropH);

    mapX = centerX - 79;
    // The shift binds after all the additions, so the whole block height is halved to centre it.
    int slotBaseY = centerY - (152 + fontHeight + 6 + i + i >> 1);

    drawImageRegion(1, mapX, slotBaseY, 159, 92, 0, 0, 0);

    for (int slot = 0; slot < unlockedFighterCount(); slot++) {
      // Slot 10 is hidden while slot 11 is the second highlight.
      if (available[slot] && (secondSlot != 11 || slot != 10)) {
        int frameOffset = (slot != focusSlot && slot != secondSlot) ? 0 : 15;
        int iconY = fighterCountry[slot] * (15 - 4);

        drawImageRegion(2, mapX + mapPositions[slot][0], slotBaseY + mapPositions[slot][1], 15, 11, frameOffset, iconY, 0);

        setDrawColor(0, 0, 0, true);
        // Each label is drawn twice, black at +2 and white at +1, to give it a drop shadow.
        drawCharsTerminated(countryNames[fighterCountry[slot]],
                mapX + mapPositions[slot][0] + 2 + (15 - 8),
                slotBaseY + mapPositions[slot][1] + 11 + 2,
                (short) 0, 0x24);

        setDrawColor(0xff, 0xff, 0xff, true);
        drawCharsTerminated(countryNames[fighterCountry[slot]],
                mapX + mapPositions[slot][0] + 1 + (15 - 8),
                slotBaseY + mapPositions[slot][1] + 11 + 1,
                (short) 0, 0x24);

        if (defeated[slot] && slot != focusSlot && slot != 10) {
          drawImageRegion(4, mapX + mapPositions[slot][0] + 1, slotBaseY + mapPositions[slot][1] - 2, 13, 20, 0, 0, 0);
        }
      }
    }

    if (gameState != 277 && gameState != 17) {
      drawImageRegion(4,
              mapX + mapPositions[focusSlot][0] - (33 - 29),
              slotBaseY + mapPositions[focusSlot][1] - (33 - 29) - 5,
              24, 36, 13, 0, 0);
    }

    if (gameState == 39) {
      drawImageRegion(3, mapX + mapPositions[secondSlot][0] - (33 - 29) + 1, slotBaseY + mapPositions[secondSlot][1] - (33 - 29),
              22, 30, secondSlot * 22, 0, 0);
      setDrawColor(128, 128, 128, false);
      drawBox(mapX + mapPositions[secondSlot][0] - (33 - 29), slotBaseY + mapPositions[secondSlot][1] - (33 - 29) - 1,
              24, 32);
    }

    if (secondSlot != -1) {
      drawImageRegion(4,
              mapX + mapPositions[secondSlot][0] - (33 - 29),
              slotBaseY + mapPositions[secondSlot][1] - (33 - 29) - 5,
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

        drawBox(curX - 1, slotBaseY + curY - 1, 24, 30 + 2);
        drawImageRegion(3, curX, slotBaseY + curY, 22, 30, slot * 22, frameOffset, 0);

        if (!available[slot]) {
          drawImageRegion(4, curX + (33 - 29), slotBaseY + curY + 5, 13, 20, 0, 0, 0);
        }
      }
    }

    if (available[focusSlot]) {
      drawCharsTerminated(labelText[focusSlot], centerX, slotBaseY + 64 + 1 + i, fontStyle, 0x20);
    } else {
      drawString("N/A", centerX, slotBaseY + 64 + 1 + i, fontStyle, 0x20);
    }

    // In states 17 and 277 the cursor frame switches between offsets 13 and 37 every 100 ms.
    drawImageRegion(4,
            slotX(focusSlot) - 1,
            slotBaseY + (slotY(focusSlot) - 5),
            24, 36,
            13 + ((gameState != 17 && gameState != 277 ||
                    (nowMillis - stateStartTime) % 200L >= 100L) ? 0 : 24),
            0, 0);

    // The portrait grid only has slots 0 to 7, so higher second slots get no marker there.
    if (secondSlot >= 0 && secondSlot < 8) {
      drawImageRegion(4,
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
   * Places target relative to attacker. When attacker faces away from 0, throwOffset is mirrored
   * across its body width. A negative throwHeight keeps the current height, and the height never
   * goes below 0.
   */
  private void placeHorizontal(Fighter attacker, Fighter target, int throwOffset, int throwHeight) {
    target.worldX = attacker.facing == 0 ? (attacker.worldX + throwOffset - (target.facing == 0 ? fighterMoveParams[target.index][0] : fighterMoveParams[target.index][1])) : (attacker.worldX + fighterBodySize[attacker.index][0] - throwOffset - (target.facing == 0 ? fighterMoveParams[target.index][0] : fighterMoveParams[target.index][1]));

    if (throwHeight >= 0) {
      target.height = attacker.height + throwHeight - fighterMoveParams[target.index][2];
    }

    target.height = maxInt(target.height, 0);
  }

  /**
   * Same as placeHorizontal, but takes its offsets from fighterAttackParams.
   */
  private void placeVertical(Fighter attacker, Fighter target, int throwOffset, int throwHeight) {
    target.worldX = attacker.facing == 0 ? (attacker.worldX + throwOffset - (target.facing == 0 ? fighterAttackParams[target.index][0] : fighterAttackParams[target.index][1])) : (attacker.worldX + fighterBodySize[attacker.index][0] - throwOffset - (target.facing == 0 ? fighterAttackParams[target.index][0] : fighterAttackParams[target.index][1]));

    if (throwHeight >= 0) {
      target.height = attacker.height + throwHeight - fighterAttackParams[target.index][2];
    }

    target.height = maxInt(target.height, 0);
  }

  /**
   * True exactly for the move types of isStandingNormal, isCrouchingNormal and isAirNormal
   * combined. Keep these lists in step.
   */
  private static boolean isNormalAttack(Fighter fighter) {
    switch (fighter.action) {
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

  private static boolean isStandingNormal(Fighter fighter) {
    switch (fighter.action) {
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

  private static boolean isCrouchingNormal(Fighter fighter) {
    switch (fighter.action) {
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

  private static boolean isAirNormal(Fighter fighter) {
    switch (fighter.action) {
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
    attacker.sparks[0].frame = 0;
    attacker.sparks[0].startTime = nowMillis;
    attacker.sparks[0].x = attacker.screenX + (attacker.attackData[0][2] >> 1);
    attacker.sparks[0].y = groundY + 192 - 10 - 10;
    attacker.sparks[0].worldY = 7281;
    attacker.sparks[0].velocity = 10000;
    attacker.sparks[1].frame = 0;
    attacker.sparks[1].startTime = nowMillis + 100L;
    attacker.sparks[1].x = attacker.screenX + (attacker.attackData[0][2] >> 1);
    if (attacker.facing == 0) {
      attacker.sparks[1].x -= 10 + (nextRandomByte() & 7);
    } else {
      attacker.sparks[1].x += 10 + (nextRandomByte() & 7);
    }

    attacker.sparks[1].y = groundY + 192 - 10 - 10;
    attacker.sparks[1].worldY = 7281;
    attacker.sparks[1].velocity = 13000;
    attacker.sparks[2].frame = 0;
    attacker.sparks[2].startTime = nowMillis + 200L;
    attacker.sparks[2].x = attacker.screenX + (attacker.attackData[0][2] >> 1);
    if (attacker.facing == 0) {
      attacker.sparks[2].x += 10 + (nextRandomByte() & 7);
    } else {
      attacker.sparks[2].x -= 10 + (nextRandomByte() & 7);
    }

    attacker.sparks[2].y = groundY + 192 - 10 - 10;
    attacker.sparks[2].worldY = 7281;
    attacker.sparks[2].velocity = 8000;
  }

   // Runs one frame of a fighter's move scripts and jump physics, then the guard choice of a CPU opponent.
   private void updateFighter(Fighter fighter) {
      // While bit 512 of gameState is set, only CPU-controlled fighters update. The others freeze
      // entirely, including recoverableHealth and the end-of-update flag reset.
      if ((this.gameState & 512) != 0 && !fighter.cpuControlled) {
         return;
      } else {
         if (fighter.recoverableHealth > 0) {
            // recoverableHealth drops by 2 per update while above 25 and by 1 otherwise, or by frameDelta /
            // 64 when that is larger. A frameDelta of 192 takes off 3. The clamp below keeps it
            // from going negative.
            fighter.recoverableHealth -= maxInt(fighter.recoverableHealth > 25 ? 2 : 1, (int)(this.frameDelta >> 6));
            fighter.recoverableHealth = maxInt(fighter.recoverableHealth, 0);
         }

         // State 3 stops here, after the hit timer but before move scripts, physics and guard
         // handling.
         if (fighter.state == 3) {
            return;
         }

         // State 4 clears downedAt on every update, before any landing code can stamp it.
         if (fighter.state == 4) {
            fighter.downedAt = 0L;
         }

         // These are move scripts keyed by character index, then by action. loopCount == loopLimit
         // marks a move's end. frameTable[action][8] is the amount passed to applyDamage. After
         // each applyDamage, a health of 0 sets state 7, and the launch code sets state 5 only
         // when state is not 7, so a knockout is never overwritten.
         switch(fighter.index) {
            case 0:
            case 1:
               if (fighter.action == 33) {
                  // a projectile frame of 127 means no projectile is in flight
                  if (fighter.projectile.frame == 127 && fighter.loopCount == 0 && fighter.frameStarted) {
                     if (fighter.facing == 0) {
                        fighter.projectile.posX = fighter.worldX + 12000;
                        // Addition binds tighter than shift, so this is (worldX + offset) << 8 >>
                        // 16. That keeps the low 24 bits of the sum, sign-extends them and divides
                        // by 256. For example, a sum of 25600 gives screen x 100.
                        fighter.projectile.originX = fighter.worldX + fighterBodyInset[fighter.index] << 8 >> 16;
                     } else {
                        fighter.projectile.posX = fighter.worldX - 12000;
                        fighter.projectile.originX = fighter.worldX + fighterBodySize[fighter.index][0] - fighterBodyInset[fighter.index] << 8 >> 16;
                     }

                     fighter.projectile.side = fighter.facing;
                     fighter.projectile.screenX = fighter.projectile.posX << 8 >> 16;
                     fighter.projectile.screenY = (short)(fighter.baseY - 67);
                     fighter.projectile.moveId = 0;
                     fighter.projectile.frame = 0;
                     fighter.projectile.timer = 0;
                  }

                  if (fighter.loopCount == fighter.loopLimit) {
                     this.changeAction(fighter, (byte)10);
                  }
               } else if (fighter.action == 20 && fighter.state == 4 && fighter.height >= 14000) {
                  this.changeAction(fighter, (byte)35);
                  fighter.height = 14000;
                  fighter.held = true;
                  fighter.fallEnabled = false;
               } else if (fighter.action == 35 && fighter.loopCount == fighter.loopLimit) {
                  this.changeAction(fighter, (byte)20);
                  fighter.height = 14000;
                  // Starting at minus one gravity step makes the fall begin at once instead of
                  // rising first.
                  fighter.velocityY = -fighterPhysics[fighter.index][5];
                  fighter.fallEnabled = true;
                  fighter.held = false;
               } else if (fighter.action == 37 && fighter.velocityX != 0) {
                  if (fighter.velocityX < 0) {
                     fighter.velocityX = (int)(fighter.velocityX + (391L * this.frameDelta >> 6));
                     if (fighter.velocityX > 0) {
                        fighter.velocityX = 0;
                     }
                  } else if (fighter.velocityX > 0) {
                     fighter.velocityX = (int)(fighter.velocityX - (391L * this.frameDelta >> 6));
                     if (fighter.velocityX < 0) {
                        fighter.velocityX = 0;
                     }
                  }
               } else if (fighter.action == 37 && fighter.velocityY <= 0) {
                  this.changeAction(fighter, (byte)38);
               } else if (fighter.action == 45 && fighter.animFrame == 1 && fighter.opponent.action != 29) {
                  this.changeAction(fighter.opponent, (byte)29);
                  this.toggleFacing(fighter.opponent);
                  this.placeVertical(fighter, fighter.opponent, 4608, 55328);
               } else if (fighter.action == 46 && fighter.opponent.state != 8 && fighter.opponent.state != 7) {
                  fighter.loopLimit = 1;
                  fighter.opponent.state = 8;
                  fighter.opponent.velocityY = 8000;
                  fighter.opponent.velocityX = -3000;
                  this.applyDamage(fighter.opponent, fighter.frameTable[fighter.action][8]);
                  if (fighter.opponent.health == 0) {
                     fighter.opponent.state = 7;
                  }

                  fighter.opponent.held = false;
               } else if (fighter.action == 46 && fighter.loopCount == fighter.loopLimit) {
                  this.changeAction(fighter, (byte)0);
                  fighter.state = 0;
               }
               break;
            case 2:
               switch(fighter.action) {
                  case 33:
                  case 35:
                     if (fighter.loopCount == fighter.loopLimit) {
                        // Keys 6, 7 and 8 are tried in that order with windows 500, 350 and 250.
                        // The first match restarts the loop with a limit of 2, 3 or 4; with no
                        // match the move ends in action 36.
                        if (this.matchMove((byte)6, (byte)6, (byte)6, (byte)6, fighter.facing, 0, 500)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 2;
                           this.changeAction(fighter, (byte)33);
                        } else if (this.matchMove((byte)7, (byte)7, (byte)7, (byte)7, fighter.facing, 0, 350)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 3;
                           this.changeAction(fighter, (byte)33);
                        } else if (this.matchMove((byte)8, (byte)8, (byte)8, (byte)8, fighter.facing, 0, 250)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 4;
                           this.changeAction(fighter, (byte)35);
                        } else {
                           this.changeAction(fighter, (byte)36);
                        }
                     }
                     break;
                  case 38:
                     // The move ends on the loop limit or on contact, releasing the hold and
                     // launching back with velocityX -500 and velocityY 8000.
                     if (fighter.loopCount == fighter.loopLimit || fighter.contact) {
                        this.updateFacing(fighter, false);
                        this.changeAction(fighter, (byte)20);
                        fighter.velocityX = -500;
                        fighter.velocityY = 8000;
                        fighter.height = 0;
                        fighter.held = false;
                     } else if (fighter.frameStarted) {
                        // held keeps the airborne block from moving this fighter, so height stays
                        // at 1 until release.
                        fighter.height = 1;
                        fighter.held = true;
                     }
                     break;
                  case 40:
                     // In this multi-hit grab, each started frame repositions the opponent and
                     // deals damage. The end comes at the loop limit or when the opponent reaches
                     // state 7. It throws the opponent with velocityY 13000 and velocityX -2000, and
                     // sets state 5 unless the state is already 7.
                     if (fighter.loopCount != fighter.loopLimit && fighter.opponent.state != 7) {
                        if (fighter.frameStarted) {
                           this.placeHorizontal(fighter, fighter.opponent, 16896, 74256);
                           this.applyDamage(fighter.opponent, fighter.frameTable[fighter.action][8]);
                           fighter.spark.frame = 0;
                           fighter.spark.posX = fighter.worldX;
                           fighter.spark.posX += fighter.facing == 0 ? 11500 : 2000;
                           fighter.spark.posY = 64000;
                           fighter.spark.duration = 4;
                           fighter.spark.kind = 10;
                           fighter.spark.active = true;
                           if (fighter.opponent.health == 0) {
                              fighter.opponent.state = 7;
                           }
                        } else if (fighter.animFrame != 0) {
                           this.placeHorizontal(fighter, fighter.opponent, 16896, 71184);
                        }
                     } else {
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.velocityY = 13000;
                        fighter.opponent.velocityX = -2000;
                        fighter.opponent.collidable = true;
                        fighter.opponent.knockedBack = true;
                        fighter.opponent.held = false;
                        if (fighter.opponent.state != 7) {
                           fighter.opponent.state = 5;
                        }
                     }
                     break;
                  case 46:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.toggleFacing(fighter);
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                        fighter.opponent.collidable = true;
                     } else if (fighter.frameStarted) {
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.state = 8;
                        fighter.opponent.velocityY = 8000;
                        fighter.opponent.velocityX = -2500;
                        fighter.opponent.held = false;
                        this.placeVertical(fighter, fighter.opponent, 2048, -1);
                        this.applyDamage(fighter.opponent, fighter.frameTable[fighter.action][8]);
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }
                     }
               }
               break;
            case 3:
               switch(fighter.action) {
                  case 33:
                  case 35:
                     if (fighter.loopCount == fighter.loopLimit) {
                        // These checks follow the same pattern with keys 9, 10 and 11.
                        if (this.matchMove((byte)9, (byte)9, (byte)9, (byte)9, fighter.facing, 0, 500)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 2;
                           this.changeAction(fighter, (byte)33);
                        } else if (this.matchMove((byte)10, (byte)10, (byte)10, (byte)10, fighter.facing, 0, 350)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 3;
                           this.changeAction(fighter, (byte)33);
                        } else if (this.matchMove((byte)11, (byte)11, (byte)11, (byte)11, fighter.facing, 0, 250)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 4;
                           this.changeAction(fighter, (byte)35);
                        } else {
                           this.changeAction(fighter, (byte)36);
                        }
                     }
                     break;
                  case 38:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)39);
                        fighter.velocityX = 0;
                        fighter.velocityY = 0;
                        fighter.height = 0;
                        fighter.held = false;
                        fighter.fallEnabled = true;
                     } else if (fighter.frameStarted) {
                        fighter.height = 1;
                        fighter.held = true;
                        fighter.fallEnabled = false;
                     }
                     break;
                  case 40:
                     // Contact turns the move into a jump in state 2 with velocityY 10000.
                     if (fighter.contact) {
                        this.changeAction(fighter, (byte)20);
                        fighter.state = 2;
                        fighter.velocityY = 10000;
                        // bounce forward only when the opponent is clear of both screen edges
                        if (fighter.opponent.screenX + this.stageOffsetX >= 3 && this.screenWidth - this.stageOffsetX - fighter.opponent.screenX - fighterBoxes[fighter.opponent.index][2] >= 3) {
                           fighter.velocityX = 2000;
                        } else {
                           fighter.velocityX = -2000;
                        }
                     }
                     break;
                  case 46:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)42);
                     } else if (fighter.frameStarted) {
                        this.changeAction(fighter.opponent, (byte)29);
                        this.placeVertical(fighter, fighter.opponent, 15360, 21840);
                     } else if (fighter.animFrame == 1 && fighter.opponent.held) {
                        this.changeAction(fighter.opponent, (byte)44);
                        fighter.opponent.state = 8;
                        fighter.opponent.height = 0;
                        fighter.opponent.velocityX = 0;
                        fighter.opponent.velocityY = 0;
                        fighter.opponent.held = false;
                        fighter.opponent.collidable = true;
                        fighter.opponent.thrown = true;
                        this.placeVertical(fighter, fighter.opponent, 16640, -1);
                        this.setupSparks(fighter.opponent);
                        this.applyDamage(fighter.opponent, fighter.frameTable[fighter.action][8]);
                        fighter.opponent.spark.frame = 0;
                        fighter.opponent.spark.posX = fighter.worldX;
                        fighter.opponent.spark.posX += fighter.facing == 0 ? 16640 : -4096;
                        fighter.opponent.spark.posY = 8000;
                        fighter.opponent.spark.duration = 4;
                        fighter.opponent.spark.kind = 10;
                        fighter.opponent.spark.active = true;
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }
                     }
               }
               break;
            case 4:
               switch(fighter.action) {
                  case 32:
                  case 33:
                  case 34:
                     // Facing is refreshed on every update of these actions, not only when they
                     // start.
                     this.updateFacing(fighter, false);
                     if (fighter.loopCount == fighter.loopLimit) {
                        // Here keys 6, 7 and 8 restart as actions 32, 33 or 34 with limits 6, 8 or
                        // 10. With no match the move falls back to action 10.
                        if (this.matchMove((byte)6, (byte)6, (byte)6, (byte)6, fighter.facing, 0, 500)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 6;
                           this.changeAction(fighter, (byte)32);
                        } else if (this.matchMove((byte)7, (byte)7, (byte)7, (byte)7, fighter.facing, 0, 350)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 8;
                           this.changeAction(fighter, (byte)33);
                        } else if (this.matchMove((byte)8, (byte)8, (byte)8, (byte)8, fighter.facing, 0, 250)) {
                           fighter.loopCount = 0;
                           fighter.loopLimit = 10;
                           this.changeAction(fighter, (byte)34);
                        } else {
                           this.changeAction(fighter, (byte)10);
                        }
                     }
                     break;
                  case 35:
                  case 36:
                  case 37:
                     // Contact with a positive loopLimit starts the rebound. Setting loopLimit to
                     // -1 marks that phase, which keeps this branch from firing again and lets the
                     // third branch decay velocityX.
                     if (fighter.contact && fighter.loopLimit > 0) {
                        this.updateFacing(fighter, false);
                        fighter.velocityX = -2000;
                        fighter.velocityY = 18000;
                        fighter.height = 0;
                        fighter.held = false;
                        fighter.collidable = true;
                        fighter.bouncing = true;
                        fighter.loopLimit = -1;
                     } else if (fighter.loopCount == fighter.loopLimit) {
                        fighter.velocityX = 0;
                        fighter.height = 0;
                        fighter.held = false;
                        fighter.collidable = true;
                        this.changeAction(fighter, (byte)10);
                     } else if (fighter.loopLimit < 0 && fighter.velocityX != 0) {
                        // Speed rises toward 0 by 64 per 64 of frameDelta, and the next line clamps
                        // it at 0.
                        fighter.velocityX = (int)(fighter.velocityX + (64L * this.frameDelta >> 6));
                        fighter.velocityX = minInt(fighter.velocityX, 0);
                        fighter.bouncing = true;
                     }
                     break;
                  case 39:
                     if (fighter.loopCount != fighter.loopLimit && fighter.opponent.state != 7) {
                        if (fighter.frameStarted) {
                           this.applyDamage(fighter.opponent, fighter.frameTable[fighter.action][8]);
                           // On the first loop, the damage of the preceding action (action - 1) is
                           // dealt as well.
                           if (fighter.loopCount == 0) {
                              this.applyDamage(fighter.opponent, fighter.frameTable[fighter.action - 1][8]);
                           }

                           fighter.spark.frame = 0;
                           fighter.spark.posX = fighter.worldX;
                           fighter.spark.posX += fighter.facing == 0 ? 15000 : -2000;
                           // The spark height is the larger of fighterMoveParams[opponent
                           // .index][2] and 55000.
                           fighter.spark.posY = maxInt(fighterMoveParams[fighter.opponent.index][2], 55000);
                           fighter.spark.duration = 4;
                           fighter.spark.kind = 10;
                           fighter.spark.active = true;
                           if (fighter.opponent.health == 0) {
                              fighter.opponent.state = 7;
                           }
                        }
                     } else {
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                        fighter.held = false;
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.velocityY = 15000;
                        fighter.opponent.velocityX = -1000;
                        fighter.opponent.collidable = true;
                        fighter.opponent.knockedBack = true;
                        if (fighter.opponent.state != 7) {
                           fighter.opponent.state = 5;
                        }
                     }
                     break;
                  case 40:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                     }
               }
               break;
            case 5:
               switch(fighter.action) {
                  case 32:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                     }
                     break;
                  case 33:
                     if (fighter.loopCount != fighter.loopLimit) {
                        if (fighter.animFrame == 0) {
                           this.changeAction(fighter.opponent, (byte)27);
                           fighter.opponent.state = 4;
                           fighter.opponent.collidable = false;
                           fighter.opponent.held = true;
                           this.placeHorizontal(fighter, fighter.opponent, 21760, -1);
                        } else if (fighter.animFrame == 2) {
                           this.changeAction(fighter.opponent, (byte)29);
                           this.placeVertical(fighter, fighter.opponent, 9984, 64792);
                        } else if (fighter.animFrame == 3) {
                           this.placeVertical(fighter, fighter.opponent, -2560, 55328);
                        } else if (fighter.animFrame == 4 && fighter.opponent.held) {
                           this.toggleFacing(fighter.opponent);
                           this.changeAction(fighter.opponent, (byte)44);
                           fighter.opponent.state = 8;
                           fighter.opponent.height = 0;
                           fighter.opponent.velocityX = 0;
                           fighter.opponent.velocityY = 0;
                           fighter.opponent.held = false;
                           fighter.opponent.thrown = true;
                           this.placeVertical(fighter, fighter.opponent, -7168, -1);
                           this.setupSparks(fighter.opponent);
                           this.applyDamage(fighter.opponent, fighter.frameTable[fighter.action][8]);
                           this.hitStopTimer = this.nowMillis;
                           fighter.opponent.spark.frame = 0;
                           fighter.opponent.spark.posX = fighter.worldX;
                           fighter.opponent.spark.posX += fighter.facing == 0 ? -9000 : 23000;
                           fighter.opponent.spark.posY = 8000;
                           fighter.opponent.spark.duration = 4;
                           fighter.opponent.spark.kind = 10;
                           fighter.opponent.spark.active = true;
                           if (fighter.opponent.health == 0) {
                              fighter.opponent.state = 7;
                           }
                        }
                     } else {
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                        fighter.opponent.collidable = true;
                     }
                     break;
                  case 34:
                     if (fighter.animFrame == 0) {
                        this.changeAction(fighter.opponent, (byte)27);
                        fighter.opponent.state = 4;
                        fighter.opponent.collidable = false;
                        this.placeHorizontal(fighter, fighter.opponent, 21760, -1);
                     } else if (fighter.animFrame == 2 && !fighter.opponent.held) {
                        fighter.height = 24000;
                        fighter.velocityY = 12000;
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.held = true;
                        // A loopLimit of 1 gives a forward drift of 500; any other limit gives a
                        // backward drift of 500.
                        if (fighter.loopLimit == 1) {
                           fighter.velocityX = 500;
                        } else {
                           fighter.velocityX = -500;
                        }
                     }
                     break;
                  case 36:
                     if (fighter.loopCount == fighter.loopLimit) {
                        fighter.state = 2;
                        this.changeAction(fighter, (byte)20);
                     }
                     break;
                  case 37:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                        fighter.state = 0;
                        fighter.opponent.collidable = true;
                     } else if (fighter.animFrame == 0) {
                        this.changeAction(fighter.opponent, (byte)27);
                        fighter.opponent.state = 4;
                        fighter.opponent.collidable = false;
                        fighter.opponent.held = true;
                        this.placeHorizontal(fighter, fighter.opponent, 21760, -1);
                     } else if (fighter.animFrame == 2) {
                        this.changeAction(fighter.opponent, (byte)29);
                        this.placeVertical(fighter, fighter.opponent, 9984, 64792);
                     } else if (fighter.animFrame == 3) {
                        this.placeVertical(fighter, fighter.opponent, 20480, 46592);
                     } else if (fighter.animFrame == 4 && fighter.opponent.held) {
                        this.changeAction(fighter.opponent, (byte)44);
                        fighter.opponent.state = 8;
                        fighter.opponent.height = 0;
                        fighter.opponent.velocityX = 0;
                        fighter.opponent.velocityY = 0;
                        fighter.opponent.held = false;
                        fighter.opponent.thrown = true;
                        this.placeVertical(fighter, fighter.opponent, 20992, -1);
                        this.setupSparks(fighter.opponent);
                        this.applyDamage(fighter.opponent, fighter.frameTable[fighter.action][8]);
                        this.hitStopTimer = this.nowMillis;
                        fighter.opponent.spark.frame = 0;
                        fighter.opponent.spark.posX = fighter.worldX;
                        fighter.opponent.spark.posX += fighter.facing == 0 ? 23000 : -9000;
                        fighter.opponent.spark.posY = 8000;
                        fighter.opponent.spark.duration = 4;
                        fighter.opponent.spark.kind = 10;
                        fighter.opponent.spark.active = true;
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }
                     }
                     break;
                  case 39:
                  case 43:
                     if (fighter.loopCount != fighter.loopLimit && fighter.opponent.state != 7) {
                        if (fighter.frameStarted) {
                           if (fighter.action == 43) {
                              this.placeHorizontal(fighter, fighter.opponent, 20736, 60424);
                           } else {
                              this.placeHorizontal(fighter, fighter.opponent, 19200, 56784);
                           }

                           // On the first loop, the damage of the preceding action is added before
                           // this action's own.
                           if (fighter.loopCount == 0) {
                              this.applyDamage(fighter.opponent, fighter.frameTable[fighter.action - 1][8]);
                           }

                           this.applyDamage(fighter.opponent, fighter.frameTable[fighter.action][8]);
                           fighter.spark.frame = 0;
                           fighter.spark.posX = fighter.worldX;
                           // posX is offset after posY is set, so the spark ends 18000 ahead for
                           // facing 0 and 2000 behind otherwise.
                           fighter.spark.posY = fighter.action == 39 ? 62000 : 58000;
                           fighter.spark.duration = 4;
                           fighter.spark.kind = 10;
                           fighter.spark.active = true;
                           fighter.spark.posX += fighter.facing == 0 ? 18000 : -2000;
                           if (fighter.opponent.health == 0) {
                              fighter.opponent.state = 7;
                           }
                        } else if (fighter.animFrame == 2) {
                           if (fighter.action == 43) {
                              this.placeHorizontal(fighter, fighter.opponent, 21760, 60424);
                           } else {
                              this.placeHorizontal(fighter, fighter.opponent, 20224, 56784);
                           }
                        }
                     } else {
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.velocityY = 15000;
                        fighter.opponent.velocityX = -1000;
                        fighter.opponent.collidable = true;
                        fighter.opponent.knockedBack = true;
                        fighter.opponent.held = false;
                        if (fighter.opponent.state != 7) {
                           fighter.opponent.state = 5;
                        }
                     }
                     break;
                  case 40:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)41);
                        fighter.loopLimit = 1;
                        this.changeAction(fighter.opponent, (byte)29);
                     } else if (fighter.frameStarted) {
                        this.changeAction(fighter.opponent, (byte)27);
                        fighter.opponent.state = 4;
                        fighter.opponent.collidable = false;
                        fighter.opponent.held = true;
                     } else if (fighter.animFrame == 3 && fighter.velocityY <= 0) {
                        fighter.velocityY = 22000;
                        fighter.velocityX = 400;
                     }
                     break;
                  case 41:
                     if (fighter.loopCount == fighter.loopLimit) {
                        // Flipping both facings and negating velocityX keeps the fighter drifting the
                        // same way in the world, because -(-velocityX) under the new facing equals
                        // the old displacement. Resetting loopCount means the loop limit never
                        // ends action 41. The landing branch for character 5 ends it instead.
                        this.toggleFacing(fighter);
                        this.toggleFacing(fighter.opponent);
                        fighter.loopCount = 0;
                        fighter.velocityX = -fighter.velocityX;
                     }

                     // grabbing is set only on animation frame 1 while facing is 1.
                     if (fighter.animFrame == 1 && fighter.facing == 1) {
                        fighter.grabbing = true;
                     }
                     break;
                  case 46:
                     if (fighter.loopCount == fighter.loopLimit) {
                        fighter.opponent.collidable = true;
                        this.applyDamage(fighter.opponent, fighter.frameTable[fighter.action][8]);
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }

                        this.changeAction(fighter, (byte)10);
                        fighter.state = 0;
                     } else if (fighter.frameStarted) {
                        this.toggleFacing(fighter.opponent);
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.state = 8;
                        fighter.opponent.velocityY = 15000;
                        fighter.opponent.velocityX = -2000;
                        this.placeVertical(fighter, fighter.opponent, 9728, 40768);
                     }
               }
               break;
            case 6:
               switch(fighter.action) {
                  case 19:
                     // Action 19 falls through to the break and only clears chargePending at
                     // animation frame 2.
                     if (fighter.chargePending && fighter.animFrame == 2) {
                        fighter.chargePending = false;
                     }
                  case 20:
                  case 21:
                  case 22:
                  case 23:
                  case 24:
                  case 25:
                  case 26:
                  case 27:
                  case 28:
                  case 29:
                  case 30:
                  case 31:
                  case 34:
                  case 35:
                  case 36:
                  case 37:
                  case 38:
                  case 39:
                  case 40:
                  case 41:
                  case 42:
                  case 43:
                  case 44:
                  default:
                     break;
                  case 32:
                     // Unlike the other projectile moves, this one launches on the last loop and
                     // then returns the fighter to action 0 and state 0.
                     if (fighter.projectile.frame == 127 && fighter.loopCount == fighter.loopLimit) {
                        if (fighter.facing == 0) {
                           fighter.projectile.posX = fighter.worldX + 11520;
                           fighter.projectile.originX = fighter.worldX + fighterBodyInset[fighter.index] << 8 >> 16;
                        } else {
                           fighter.projectile.posX = fighter.worldX - 11520;
                           fighter.projectile.originX = fighter.worldX + fighterBodySize[fighter.index][0] - fighterBodyInset[fighter.index] << 8 >> 16;
                        }

                        fighter.projectile.side = fighter.facing;
                        fighter.projectile.screenX = fighter.projectile.posX << 8 >> 16;
                        fighter.projectile.screenY = (short)(fighter.baseY - 56);
                        fighter.projectile.moveId = 2;
                        fighter.projectile.frame = 0;
                        fighter.projectile.timer = 0;
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                     }
                     break;
                  case 33:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)20);
                        fighter.state = 2;
                        fighter.actionStarted = true;
                     }
                     break;
                  case 45:
                     if (fighter.animFrame == 0) {
                        this.changeAction(fighter.opponent, (byte)27);
                        fighter.opponent.held = true;
                        fighter.opponent.collidable = false;
                        this.placeHorizontal(fighter, fighter.opponent, 2560, 66976);
                     } else if (fighter.animFrame == 1) {
                        this.changeAction(fighter.opponent, (byte)29);
                        this.placeVertical(fighter, fighter.opponent, -3328, 47320);
                     }
                     break;
                  case 46:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.toggleFacing(fighter);
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                     } else if (fighter.frameStarted && fighter.opponent.state != 8) {
                        this.changeAction(fighter.opponent, (byte)44);
                        fighter.opponent.state = 8;
                        fighter.opponent.height = 0;
                        fighter.opponent.velocityX = 0;
                        fighter.opponent.velocityY = 0;
                        this.placeVertical(fighter, fighter.opponent, -6656, -1);
                        this.setupSparks(fighter.opponent);
                        fighter.opponent.spark.frame = 0;
                        fighter.opponent.spark.posX = fighter.worldX;
                        fighter.opponent.spark.posX += fighter.facing == 0 ? -9000 : 23000;
                        fighter.opponent.spark.posY = 8000;
                        fighter.opponent.spark.duration = 4;
                        fighter.opponent.spark.kind = 10;
                        fighter.opponent.spark.active = true;
                        this.applyDamage(fighter.opponent, fighter.frameTable[fighter.action][8]);
                        this.hitStopTimer = this.nowMillis;
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }

                        fighter.opponent.collidable = true;
                        fighter.opponent.held = false;
                        fighter.opponent.thrown = true;
                     }
               }
               break;
            case 7:
               switch(fighter.action) {
                  case 17:
                     // The speed follows the animation frame: 0 at frames 0 and 4, and peaks at
                     // frame 2. For action 17 that is 0, 1500, 2000, 1500, 0.
                     if (fighter.animFrame != 0 && fighter.animFrame != 4) {
                        if (fighter.animFrame == 1 || fighter.animFrame == 3) {
                           fighter.velocityX = 1500;
                        } else if (fighter.animFrame == 2) {
                           fighter.velocityX = 2000;
                        }
                     } else {
                        fighter.velocityX = 0;
                     }
                     break;
                  case 18:
                     if (fighter.animFrame != 0 && fighter.animFrame != 4) {
                        if (fighter.animFrame == 1 || fighter.animFrame == 3) {
                           fighter.velocityX = 2000;
                        } else if (fighter.animFrame == 2) {
                           fighter.velocityX = 2500;
                        }
                     } else {
                        fighter.velocityX = 0;
                     }
                     break;
                  case 19:
                     if (fighter.animFrame != 0 && fighter.animFrame != 4) {
                        if (fighter.animFrame == 1 || fighter.animFrame == 3) {
                           fighter.velocityX = 2500;
                        } else if (fighter.animFrame == 2) {
                           fighter.velocityX = 3000;
                        }
                     } else {
                        fighter.velocityX = 0;
                     }
                     break;
                  case 33:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                     } else if (fighter.frameStarted) {
                        if (fighter.facing == 0) {
                           fighter.projectile.posX = fighter.worldX + 16000;
                           fighter.projectile.originX = fighter.worldX + fighterBodyInset[fighter.index] << 8 >> 16;
                        } else {
                           fighter.projectile.posX = fighter.worldX - 11000;
                           fighter.projectile.originX = fighter.worldX + fighterBodySize[fighter.index][0] - fighterBodyInset[fighter.index] << 8 >> 16;
                        }

                        fighter.projectile.side = fighter.facing;
                        fighter.projectile.screenX = fighter.projectile.posX << 8 >> 16;
                        fighter.projectile.screenY = (short)(fighter.baseY - 59);
                        fighter.projectile.moveId = 4;
                        fighter.projectile.frame = 0;
                        fighter.projectile.timer = 0;
                     }
                     break;
                  case 35:
                     if (fighter.loopCount != fighter.loopLimit && !fighter.contact) {
                        // The projectile moveId switches to 8 once, on the next-to-last loop, and
                        // the moveId check stops it restarting every update. The first started frame
                        // of loop 0 starts moveId 6.
                        if (fighter.loopCount == fighter.loopLimit - 1 && fighter.projectile.moveId != 8) {
                           fighter.projectile.moveId = 8;
                           fighter.projectile.frame = 0;
                           fighter.projectile.timer = 0;
                        } else if (fighter.loopCount == 0 && fighter.frameStarted) {
                           fighter.projectile.moveId = 6;
                           fighter.projectile.frame = 0;
                           fighter.projectile.timer = 0;
                        }
                     } else {
                        // Contact or the loop limit ends the move, and frame 127 clears the
                        // projectile.
                        this.changeAction(fighter, (byte)10);
                        fighter.projectile.frame = 127;
                     }
                     break;
                  case 36:
                  case 40:
                     // Actions 36 and 40 force a fixed downward speed on every update, replacing
                     // whatever gravity had built up.
                     fighter.velocityY = -4000;
                     break;
                  case 38:
                     if (fighter.loopCount == fighter.loopLimit || fighter.opponent.state == 7) {
                        this.changeAction(fighter, (byte)39);
                        fighter.loopLimit = 1;
                     }

                     if (fighter.frameStarted) {
                        // The 18-point bonus lands only on the first hit, and only when loopLimit
                        // is exactly 5. Every started frame deals 2. Switching to action 39 sets
                        // the limit to 1, so the bonus cannot repeat.
                        if (fighter.loopCount == 0 && fighter.loopLimit == 5) {
                           this.applyDamage(fighter.opponent, (short)18);
                        }

                        this.applyDamage(fighter.opponent, (short)2);
                        fighter.spark.frame = 0;
                        fighter.spark.posX = fighter.worldX;
                        fighter.spark.posX += fighter.facing == 0 ? 11000 : 2000;
                        fighter.spark.posY = 60000;
                        fighter.spark.duration = 4;
                        fighter.spark.kind = 10;
                        fighter.spark.active = true;
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }
                     }
                     break;
                  case 39:
                     if (fighter.loopCount == fighter.loopLimit || fighter.opponent.state == 7) {
                        this.changeAction(fighter, (byte)10);
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.velocityY = 13000;
                        fighter.opponent.velocityX = -2000;
                        fighter.opponent.collidable = true;
                        fighter.opponent.knockedBack = true;
                        if (fighter.facing == 0) {
                           // This keeps the opponent at least 100 units past worldX in the facing
                           // direction, never on the near side.
                           fighter.opponent.worldX = maxInt(fighter.worldX + 100, fighter.opponent.worldX);
                        } else {
                           fighter.opponent.worldX = minInt(fighter.worldX - 100, fighter.opponent.worldX);
                        }

                        if (fighter.opponent.state != 7) {
                           fighter.opponent.state = 5;
                        }
                     }
                     break;
                  case 45:
                     if (fighter.animFrame == 0) {
                        this.changeAction(fighter.opponent, (byte)27);
                        fighter.opponent.held = true;
                        fighter.opponent.collidable = false;
                        this.placeHorizontal(fighter, fighter.opponent, 19456, -1);
                     } else if (fighter.animFrame == 1 && fighter.opponent.action == 27) {
                        this.toggleFacing(fighter.opponent);
                        this.changeAction(fighter.opponent, (byte)29);
                        this.placeVertical(fighter, fighter.opponent, 4096, 59696);
                     }
                     break;
                  case 46:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                     } else if (fighter.frameStarted) {
                        if (fighter.opponent.state != 8) {
                           fighter.opponent.state = 8;
                           fighter.opponent.velocityX = -3000;
                           fighter.opponent.velocityY = 8000;
                           this.applyDamage(fighter.opponent, fighter.frameTable[fighter.action][8]);
                           if (fighter.opponent.health == 0) {
                              fighter.opponent.state = 7;
                           }

                           fighter.opponent.held = false;
                        }
                     }
               }
               break;
            case 8:
               switch(fighter.action) {
                  case 32:
                     // The dash ends early once computeSeparation() falls below 10000. velocityX is
                     // zeroed so the follow-up starts in place.
                     if (fighter.loopCount == fighter.loopLimit || this.computeSeparation() < 10000) {
                        this.changeAction(fighter, (byte)33);
                        fighter.loopLimit = 1;
                        fighter.velocityX = 0;
                     }
                     break;
                  case 33:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                     }
                     break;
                  case 34:
                     // As with action 32, but here the threshold is 8000.
                     if (fighter.loopCount == fighter.loopLimit || this.computeSeparation() < 8000) {
                        this.changeAction(fighter, (byte)35);
                        fighter.loopLimit = 1;
                        fighter.velocityX = 0;
                     }
                     break;
                  case 35:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                     }
                     break;
                  case 36:
                  case 37:
                  case 38:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                     } else if (fighter.animFrame == 2 && fighter.velocityX <= 0) {
                        this.setupSparks(fighter);
                        fighter.velocityX = 3000;
                     } else if (fighter.animFrame == 4) {
                        fighter.velocityX = 0;
                     }
                     break;
                  case 39:
                     fighter.grabbing = true;
                     break;
                  case 40:
                     if (fighter.loopCount == fighter.loopLimit || fighter.opponent.state == 7) {
                        this.changeAction(fighter, (byte)41);
                        fighter.loopLimit = 1;
                     }

                     if (fighter.frameStarted) {
                        // As with character 7, the 18-point bonus applies only on the first hit
                        // and only when loopLimit is exactly 7.
                        if (fighter.loopCount == 0 && fighter.loopLimit == 7) {
                           this.applyDamage(fighter.opponent, (short)18);
                        }

                        this.applyDamage(fighter.opponent, (short)2);
                        fighter.spark.frame = 0;
                        fighter.spark.posX = fighter.worldX;
                        fighter.spark.posX += fighter.facing == 0 ? 11000 : 2000;
                        fighter.spark.posY = 60000;
                        fighter.spark.duration = 4;
                        fighter.spark.kind = 10;
                        fighter.spark.active = true;
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }
                     }

                     if (fighter.animFrame == 0) {
                        this.placeHorizontal(fighter, fighter.opponent, 14336, 50960);
                     } else {
                        this.placeHorizontal(fighter, fighter.opponent, 12800, 59696);
                     }

                     fighter.grabbing = true;
                     break;
                  case 41:
                     if (fighter.loopCount == fighter.loopLimit || fighter.opponent.state == 7) {
                        this.changeAction(fighter, (byte)10);
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.velocityY = 13000;
                        fighter.opponent.velocityX = -2000;
                        fighter.opponent.collidable = true;
                        fighter.opponent.knockedBack = true;
                        fighter.opponent.held = false;
                        if (fighter.facing == 0) {
                           fighter.opponent.worldX = maxInt(fighter.worldX + 100, fighter.opponent.worldX);
                        } else {
                           fighter.opponent.worldX = minInt(fighter.worldX - 100, fighter.opponent.worldX);
                        }

                        if (fighter.opponent.state != 7) {
                           fighter.opponent.state = 5;
                        }
                     }

                     // The hold is repositioned on every update, including the one that ends the
                     // move.
                     this.placeHorizontal(fighter, fighter.opponent, 14336, 50960);
                     fighter.grabbing = true;
               }
               break;
            case 9:
               switch(fighter.action) {
                  case 19:
                     if (fighter.animFrame == 1) {
                        // setupSparks runs only while velocityX is still 0, on the first update of
                        // frame 1. The speed then steps through 3000, 2000 and 1000 down to 0.
                        if (fighter.velocityX == 0) {
                           this.setupSparks(fighter);
                        }

                        fighter.velocityX = 3000;
                     } else if (fighter.animFrame == 2) {
                        fighter.velocityX = 2000;
                     } else if (fighter.animFrame == 3) {
                        fighter.velocityX = 1000;
                     } else {
                        fighter.velocityX = 0;
                     }
                     break;
                  case 33:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)34);
                        fighter.loopLimit = 1;
                        fighter.held = false;
                        fighter.collidable = true;
                        fighter.height = 0;
                        fighter.velocityX = 0;
                     } else if (fighter.contact) {
                        fighter.collidable = true;
                     } else if (fighter.frameStarted) {
                        this.setupSparks(fighter);
                        fighter.collidable = false;
                     } else {
                        fighter.velocityX = 2000;
                     }
                     break;
                  case 34:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                     }
                     break;
                  case 36:
                     // A player triggers the dive with key 6, 7 or 8, and the CPU triggers it once
                     // height falls below 75000. Either way it fires only while descending.
                     if (fighter.velocityY <= 0 && (!fighter.cpuControlled && (this.isMoveActive(6) || this.isMoveActive(7) || this.isMoveActive(8)) || fighter.cpuControlled && fighter.height < 75000)) {
                        this.changeAction(fighter, (byte)37);
                        fighter.loopLimit = 1;
                     }
                     break;
                  case 37:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)20);
                     }
                     break;
                  case 45:
                     if (fighter.animFrame == 0) {
                        this.changeAction(fighter.opponent, (byte)27);
                        fighter.opponent.held = true;
                        fighter.opponent.collidable = false;
                        this.placeHorizontal(fighter, fighter.opponent, 12800, 56784);
                     } else if (fighter.animFrame == 1) {
                        this.changeAction(fighter.opponent, (byte)29);
                        this.placeVertical(fighter, fighter.opponent, 1536, 64064);
                     }
                     break;
                  case 46:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.toggleFacing(fighter);
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                     } else if (fighter.frameStarted && fighter.opponent.state != 8) {
                        this.changeAction(fighter.opponent, (byte)44);
                        fighter.opponent.state = 8;
                        fighter.opponent.height = 0;
                        fighter.opponent.velocityX = 0;
                        fighter.opponent.velocityY = 0;
                        this.placeVertical(fighter, fighter.opponent, -6656, -1);
                        this.setupSparks(fighter.opponent);
                        fighter.opponent.spark.frame = 0;
                        fighter.opponent.spark.posX = fighter.worldX;
                        fighter.opponent.spark.posX += fighter.facing == 0 ? -8000 : 20000;
                        fighter.opponent.spark.posY = 8000;
                        fighter.opponent.spark.duration = 4;
                        fighter.opponent.spark.kind = 10;
                        fighter.opponent.spark.active = true;
                        this.applyDamage(fighter.opponent, fighter.frameTable[fighter.action][8]);
                        this.hitStopTimer = this.nowMillis;
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }

                        fighter.opponent.collidable = true;
                        fighter.opponent.held = false;
                        fighter.opponent.thrown = true;
                     }
               }
               break;
            case 10:
               switch(fighter.action) {
                  case 33:
                  case 35:
                     // A projectile launches only when none is in flight, on the first started
                     // frame of loop 0. Action 33 spawns it higher (baseY - 71) than action 35
                     // (baseY - 37).
                     if (fighter.projectile.frame == 127 && fighter.loopCount == 0 && fighter.frameStarted) {
                        if (fighter.facing == 0) {
                           fighter.projectile.posX = fighter.worldX + 19456;
                           fighter.projectile.originX = fighter.worldX + fighterBodyInset[fighter.index] << 8 >> 16;
                        } else {
                           fighter.projectile.posX = fighter.worldX - 12288;
                           fighter.projectile.originX = fighter.worldX + fighterBodySize[fighter.index][0] - fighterBodyInset[fighter.index] << 8 >> 16;
                        }

                        fighter.projectile.side = fighter.facing;
                        fighter.projectile.screenX = fighter.projectile.posX << 8 >> 16;
                        if (fighter.action == 33) {
                           fighter.projectile.screenY = (short)(fighter.baseY - 71);
                        } else {
                           fighter.projectile.screenY = (short)(fighter.baseY - 37);
                        }

                        fighter.projectile.moveId = 15;
                        fighter.projectile.frame = 0;
                        fighter.projectile.timer = 0;
                     }

                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                     }
                     break;
                  case 36:
                     // Contact ends the flight in state 2 with input locked and a small upward
                     // speed of 1000.
                     if (fighter.contact) {
                        this.changeAction(fighter, (byte)20);
                        fighter.state = 2;
                        fighter.collidable = true;
                        fighter.actionStarted = true;
                        fighter.velocityX = 0;
                        fighter.velocityY = 1000;
                     } else {
                        fighter.velocityX = 2750;
                        fighter.velocityY = 5000;
                     }
                     break;
                  case 37:
                     if (fighter.loopCount != fighter.loopLimit && !fighter.contact) {
                        fighter.velocityX = 2750;
                        fighter.velocityY = 5000;
                     } else {
                        this.changeAction(fighter, (byte)20);
                        fighter.state = 2;
                        fighter.collidable = true;
                        fighter.actionStarted = true;
                        fighter.velocityX = 0;
                        fighter.velocityY = 1000;
                     }
                     break;
                  case 38:
                  case 40:
                  default:
                     break;
                  case 39:
                     if (fighter.velocityX < 0) {
                        fighter.velocityX = (int)(fighter.velocityX + (391L * this.frameDelta >> 6));
                        if (fighter.velocityX > 0) {
                           fighter.velocityX = 0;
                        }
                     } else if (fighter.velocityX > 0) {
                        fighter.velocityX = (int)(fighter.velocityX - (391L * this.frameDelta >> 6));
                        if (fighter.velocityX < 0) {
                           fighter.velocityX = 0;
                        }
                     }

                     // The friction above runs first; once the fighter stops rising, the move
                     // hands over to action 20 in state 2.
                     if (fighter.velocityY <= 0) {
                        this.changeAction(fighter, (byte)20);
                        fighter.state = 2;
                        fighter.actionStarted = true;
                     }
                     break;
                  case 45:
                     // The opponent-action check makes this fire once, because the opponent's
                     // action becomes 29.
                     if (fighter.animFrame == 1 && fighter.opponent.action != 29) {
                        this.changeAction(fighter.opponent, (byte)29);
                        this.toggleFacing(fighter.opponent);
                        this.placeVertical(fighter, fighter.opponent, 11264, 75712);
                        fighter.loopLimit = 1;
                     }
                     break;
                  case 46:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                     } else if (fighter.frameStarted) {
                        this.toggleFacing(fighter);
                        fighter.opponent.state = 8;
                        fighter.opponent.velocityY = 8000;
                        fighter.opponent.velocityX = -3000;
                        this.placeVertical(fighter, fighter.opponent, 15360, 75712);
                        this.applyDamage(fighter.opponent, fighter.frameTable[fighter.action][8]);
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }

                        fighter.opponent.held = false;
                     }
               }
               break;
            case 11:
               switch(fighter.action) {
                  case 19:
                     if (fighter.animFrame == 0) {
                        // setupSparks runs only on the first update of frame 0, while velocityX is
                        // still 0. The speed then steps down by 1000 per frame, from 4000 to 0.
                        if (fighter.velocityX == 0) {
                           this.setupSparks(fighter);
                        }

                        fighter.velocityX = 4000;
                     } else if (fighter.animFrame == 1) {
                        fighter.velocityX = 3000;
                     } else if (fighter.animFrame == 2) {
                        fighter.velocityX = 2000;
                     } else if (fighter.animFrame == 3) {
                        fighter.velocityX = 1000;
                     } else {
                        fighter.velocityX = 0;
                     }
                     break;
                  case 33:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)34);
                        fighter.height = 0;
                        fighter.held = false;
                        fighter.collidable = true;
                        fighter.loopLimit = 1;
                     } else {
                        fighter.collidable = false;
                     }
                     break;
                  case 34:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                     }
                     break;
                  case 36:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)10);
                        fighter.height = 0;
                        fighter.held = false;
                        fighter.collidable = true;
                     }
                     break;
                  case 37:
                     if (fighter.contact) {
                        this.updateFacing(fighter, false);
                        this.changeAction(fighter, (byte)38);
                        fighter.state = 4;
                        fighter.velocityY = 10000;
                        fighter.velocityX = -5000;
                        fighter.bouncing = false;
                     }
                     break;
                  case 38:
                  case 39:
                  case 40:
                  case 41:
                  case 42:
                     fighter.velocityX = (int)(fighter.velocityX + (1024L * this.frameDelta >> 6));
                     fighter.velocityY = (int)(fighter.velocityY + (512L * this.frameDelta >> 6));
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)42);
                        fighter.state = 4;
                        fighter.actionStarted = true;
                     }
                     break;
                  case 45:
                     if (fighter.animFrame == 1 && fighter.facing != fighter.opponent.facing) {
                        this.toggleFacing(fighter.opponent);
                        this.placeHorizontal(fighter, fighter.opponent, 14848, 62608);
                        fighter.loopLimit = 1;
                     }
                     break;
                  case 46:
                     if (fighter.loopCount == fighter.loopLimit) {
                        this.changeAction(fighter, (byte)0);
                        fighter.state = 0;
                     } else if (fighter.frameStarted) {
                        this.changeAction(fighter.opponent, (byte)29);
                        fighter.opponent.state = 8;
                        fighter.opponent.velocityY = 8000;
                        fighter.opponent.velocityX = -3000;
                        this.placeVertical(fighter, fighter.opponent, 10752, 53872);
                        this.applyDamage(fighter.opponent, fighter.frameTable[fighter.action][8]);
                        if (fighter.opponent.health == 0) {
                           fighter.opponent.state = 7;
                        }

                        fighter.opponent.held = false;
                     }
               }
         }

         // Ground bounce at frame 1 of action 44. A thrown fighter gets the larger bounce (-1500,
         // 8000) and leaves rebounded false. Otherwise the smaller bounce (-750, 6000) sets
         // rebounded, which the action 29 landing branches read to settle instead of bouncing
         // again.
         if (fighter.action == 44 && fighter.animFrame == 1 && fighter.height == 0) {
            if (fighter.thrown) {
               fighter.velocityX = -1500;
               fighter.velocityY = 8000;
               fighter.rebounded = false;
               fighter.thrown = false;
            } else {
               fighter.velocityX = -750;
               fighter.velocityY = 6000;
               fighter.rebounded = true;
               fighter.collidable = true;
               fighter.fallEnabled = true;
            }
         }

         // airborne: integrate height and apply gravity
         if ((fighter.velocityY > 0 || fighter.height > 0) && !fighter.held) {
            fighter.height = (int)(fighter.height + (fighter.velocityY * this.frameDelta >> 6));
            if (fighter.action != 29 && fighter.action != 44) {
               // Gravity for each character comes from fighterPhysics[index][5]. Actions 29 and
               // 44 use a fixed 2000 instead.
               fighter.velocityY = (int)(fighter.velocityY - (fighterPhysics[fighter.index][5] * this.frameDelta >> 6));
            } else {
               fighter.velocityY = (int)(fighter.velocityY - (2000L * this.frameDelta >> 6));
            }

            // On landing, height is clamped to the ground and horizontal drift stops before the
            // landing action is chosen. The branches are tested in order, so state 6 takes
            // precedence over all the others.
            if (fighter.height <= 0) {
               fighter.height = 0;
               fighter.velocityX = 0;
               byte savedState;
               if (fighter.state == 6) {
                  this.changeAction(fighter, (byte)31);
                  fighter.state = 6;
               } else if (fighter.action == 29 && (fighter.state == 7 || fighter.state == 8) && !fighter.rebounded) {
                  // The state is saved and written back after changeAction, so a 7 or 8 survives
                  // the action change.
                  savedState = fighter.state;
                  this.changeAction(fighter, (byte)44);
                  fighter.state = savedState;
                  this.setupSparks(fighter);
               } else if (fighter.action == 29 && fighter.state == 7 && fighter.rebounded) {
                  this.changeAction(fighter, (byte)30);
                  fighter.rebounded = false;
               } else if (fighter.action == 29 && fighter.state == 8 && fighter.rebounded) {
                  this.changeAction(fighter, (byte)31);
                  fighter.state = 6;
                  fighter.rebounded = false;
                  // downedAt is stamped only when it holds 1. State 4 sets it to 0 at the top of
                  // every update, and a 0 is left alone here.
                  if (fighter.downedAt == 1L) {
                     fighter.downedAt = this.nowMillis;
                  }
               } else if (fighter.index == 5 && (fighter.action == 35 || fighter.action == 41)) {
                  this.applyDamage(fighter.opponent, fighter.frameTable[fighter.action][8]);
                  this.hitStopTimer = this.nowMillis;
                  this.changeAction(fighter, (byte)36);
                  fighter.state = 2;
                  fighter.loopLimit = 1;
                  fighter.velocityX = -500;
                  fighter.velocityY = 10000;
                  this.changeAction(fighter.opponent, (byte)44);
                  fighter.opponent.state = 8;
                  fighter.opponent.height = 0;
                  fighter.opponent.velocityX = 0;
                  fighter.opponent.velocityY = 0;
                  fighter.opponent.held = false;
                  fighter.opponent.thrown = true;
                  this.setupSparks(fighter.opponent);
                  fighter.opponent.spark.frame = 0;
                  fighter.opponent.spark.posX = fighter.worldX + 8000;
                  fighter.opponent.spark.posY = 8000;
                  fighter.opponent.spark.duration = 4;
                  fighter.opponent.spark.kind = 10;
                  fighter.opponent.spark.active = true;
                  if (fighter.opponent.health == 0) {
                     fighter.opponent.state = 7;
                  }
               } else if (fighter.state == 5) {
                  this.changeAction(fighter, (byte)10);
                  fighter.state = 6;
               } else {
                  this.changeAction(fighter, (byte)10);
               }

               fighter.guardFlag = false;
               fighter.bouncing = false;
               fighter.knockedBack = false;
               fighter.hasPendingHit = false;
               fighter.pendingLow = false;
               fighter.pendingThrow = false;
               // actionStarted clears only if the fighter's moveId is no longer active, so holding
               // the key through a landing keeps input locked.
               if (!this.isMoveActive(fighter.moveId)) {
                  fighter.actionStarted = false;
               }
            }
         }

         // In state 5 knockback, action 29 switches to 20 once velocityY turns negative. For actions
         // 28, 6, 27 and 7, velocityX rises by 391 per 64 of frameDelta until it reaches 0. Then the
         // fighter returns to state 1 with action 5 (from 28 or 6) or to state 0 with action 0
         // (from 27 or 7). For example, -1000 at frameDelta 64 goes -609, then -218, then ends. A
         // velocityX that is already non-negative ends the knockback on the first update.
         if (fighter.state == 5) {
            if (fighter.action == 29) {
               if (fighter.velocityY < 0) {
                  this.changeAction(fighter, (byte)20);
               }
            } else if (fighter.action == 28 || fighter.action == 6 || fighter.action == 27 || fighter.action == 7) {
               fighter.velocityX = (int)(fighter.velocityX + (391L * this.frameDelta >> 6));
               if (fighter.velocityX >= 0) {
                  fighter.velocityX = 0;
                  if (fighter.action == 28 || fighter.action == 6) {
                     fighter.state = 1;
                     this.changeAction(fighter, (byte)5);
                  } else if (fighter.action == 27 || fighter.action == 7) {
                     fighter.state = 0;
                     this.changeAction(fighter, (byte)0);
                  }

                  fighter.knockedBack = false;
               }
            }
         }

         // velocityX is relative to facing. Facing 0 moves toward larger worldX and any other facing
         // moves the other way, so a negative velocityX pushes the fighter backward from where it
         // faces. velocityX 2000 with frameDelta 32 moves 1000 units, about 3.9 pixels.
         if (fighter.facing == 0) {
            fighter.worldX += (int)(fighter.velocityX * this.frameDelta >> 6);
         } else {
            fighter.worldX -= (int)(fighter.velocityX * this.frameDelta >> 6);
         }

         // This runs after worldX has moved, so anything placed relative to the fighter uses this
         // update's position.
         switch(fighter.index) {
            case 5:
               switch(fighter.action) {
                  case 34:
                  case 35:
                     if (fighter.opponent.held) {
                        this.placeVertical(fighter, fighter.opponent, 8192, 23296);
                     }
                     break;
                  case 36:
                     fighter.actionStarted = true;
                     break;
                  case 40:
                     if (fighter.opponent.held) {
                        this.placeHorizontal(fighter, fighter.opponent, 21760, 45136);
                     }
                     break;
                  case 41:
                     if (fighter.opponent.held) {
                        if (fighter.animFrame == 0) {
                           this.placeVertical(fighter, fighter.opponent, 8192, 23296);
                        } else {
                           this.placeVertical(fighter, fighter.opponent, 6144, 23296);
                        }
                     }
                  case 38:
                  case 39:
                  case 42:
                  case 43:
                  case 44:
               }
               break;
            case 7:
               switch(fighter.action) {
                  case 35:
                     // For action 35 the projectile is re-anchored to the fighter on every update,
                     // so it travels with the fighter. The case then falls through to the empty
                     // ones.
                     fighter.projectile.posX = fighter.worldX;
                     fighter.projectile.posX += fighter.facing == 0 ? 17000 : -12000;
                     fighter.projectile.side = fighter.facing;
                     fighter.projectile.screenX = fighter.projectile.posX << 8 >> 16;
                     fighter.projectile.screenY = (short)(fighter.baseY - 59);
                  case 33:
                  case 34:
                  case 36:
                  case 37:
                  case 38:
                  case 39:
                  case 40:
                  case 41:
                  case 42:
                  case 43:
                  case 44:
                  default:
               }
         }

         // a CPU-controlled opponent picks its guard reaction
         if (fighter.opponent.cpuControlled) {
            // A CPU opponent drops its guard choice once this fighter's action deals no damage or
            // has just made contact, and only while no projectile is in flight.
            if (fighter.opponent.guardMode != 0 && (fighter.frameTable[fighter.action][8] == 0 || fighter.contact) && fighter.projectile.frame == 127) {
               fighter.opponent.guardMode = 0;
            }

            // The roll happens only while guardMode is 0, so a choice sticks until the reset
            // above. A roll below the threshold gives mode 2, anything else gives 3. On contact
            // the threshold is 75; otherwise it comes from cpuGuardChances indexed by
            // countOpponents().
            if (fighter.opponent.guarding == 1 && fighter.opponent.guardMode == 0) {
               if (fighter.contact) {
                  fighter.opponent.guardMode = (byte)(this.nextRandomByte() % 100 < 75 ? 2 : 3);
               } else {
                  fighter.opponent.guardMode = (byte)(this.nextRandomByte() % 100 < cpuGuardChances[this.countOpponents()] ? 2 : 3);
               }
            } else if (fighter.opponent.guarding == 0) {
               fighter.opponent.guardMode = 0;
            }
         }

         if (!fighter.cpuControlled) {
            // A human fighter's guardMode follows guarding directly on every update: 1 gives
            // 2, and anything else gives 3.
            fighter.guardMode = (byte)(fighter.guarding == 1 ? 2 : 3);
         }

         // contact and frameStarted last for one update only, so every branch above that reads
         // them must stay before this reset. The early returns for gameState bit 512 and for state
         // 3 skip the reset, so both flags carry over until the next full update.
         fighter.contact = false;
         fighter.frameStarted = false;
      }
   }

  private void drawShadow(Fighter fighter) {
    // && binds before ||: flag 0x2000 hides every shadow, while 0x200 hides only the shadow of
    // the fighter the player controls.
    if ((this.gameState & 0x2000) != 0 || (this.gameState & 0x200) != 0 && 
      !fighter.cpuControlled)
      return; 
    if (fighter.spriteSide == 0) {
      // Sprite side 0 uses fighterBoxes columns 0-3 and the other side columns 4-7. The bottom edge is
      // anchored at groundY + 182.
      drawImageRegion(12, this.stageOffsetX + fighter.screenX, this.groundY + 192 - 10 - fighterBoxes[fighter.index][3], fighterBoxes[fighter.index][2], fighterBoxes[fighter.index][3], fighterBoxes[fighter.index][0], fighterBoxes[fighter.index][1], 0);
    } else {
      drawImageRegion(12, this.stageOffsetX + fighter.screenX, this.groundY + 192 - 10 - fighterBoxes[fighter.index][7], fighterBoxes[fighter.index][6], fighterBoxes[fighter.index][7], fighterBoxes[fighter.index][4], fighterBoxes[fighter.index][5], 0);
    } 
  }

  private void drawFighterBody(Fighter f) {
    int spriteId = 0;
    if ((this.gameState & 0x2000) != 0 || (this.gameState & 0x200) != 0 && 
      !f.cpuControlled)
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
      if (f.opponent.spriteSide == 0) {
        drawImageRegion(9 + f.opponent.frameOffset, this.stageOffsetX + f.screenX + effectFrames[spriteId][f.animFrame][4], f.baseY - effectFrames[spriteId][f.animFrame][3] + effectFrames[spriteId][f.animFrame][5], effectFrames[spriteId][f.animFrame][2], effectFrames[spriteId][f.animFrame][3], effectFrames[spriteId][f.animFrame][0], effectFrames[spriteId][f.animFrame][1], 0);
      } else {
        drawImageRegion(9 + f.opponent.frameOffset, this.stageOffsetX + f.screenX + effectFrames[spriteId][f.animFrame][6], f.baseY - effectFrames[spriteId][f.animFrame][3] + effectFrames[spriteId][f.animFrame][5], effectFrames[spriteId][f.animFrame][2], effectFrames[spriteId][f.animFrame][3], effectFrames[spriteId][f.animFrame][0], effectFrames[spriteId][f.animFrame][1], 1);
      } 
      // Each effectParams row gives the overlay's frame count and its speed.
      byte overlayFrames = (byte)effectParams[spriteId][0];
      int overlaySpeed = effectParams[spriteId][1];
      f.fixedPos += scaleByTimer(overlaySpeed, overlayFrames);
      // Overlay progress wraps to frame 0 at 65534 instead of holding the last frame. animFrame =
      // fixedPos * frameCount >> 16, so 32768 with 4 frames gives frame 2.
      if (f.fixedPos >= 65534) {
        f.animFrame = 0;
        f.fixedPos = 0;
      } else {
        f.animFrame = f.fixedPos * overlayFrames >> 16;
      } 
      return;
    } 
    short frameCount = f.frameTable[f.action][6];
    // The speed column is stored in hundredths; 0 means a still pose, and the method returns
    // before advancing.
    int speed = f.frameTable[f.action][7] * 100;
    short endMode = f.frameTable[f.action][5];
    short attackId = f.frameTable[f.action][f.animFrame];
    // Column 4 of an attackIds row holds how many box slots that row uses.
    for (int b = 0; b < f.attackIds[attackId][4]; b++) {
      short boxType;
      byte attackSlot = f.attackIds[attackId][b];
      // Box types 6, 10 and 11 are never drawn.
      if ((boxType = f.attackData[attackSlot][6]) == 6 || boxType == 10 || boxType == 11)
        continue; 
      if (boxType == 12 || boxType == 13 || boxType == 14) {
        if (f.spriteSide == 0) {
          drawImageRegion(15 + f.frameOffset, this.stageOffsetX + f.screenX + f.attackData[attackSlot][4], f.baseY - f.attackData[attackSlot][3] + f.attackData[attackSlot][5], f.attackData[attackSlot][2], f.attackData[attackSlot][3], f.attackData[attackSlot][0], f.attackData[attackSlot][1], 0);
        } else {
          // Mirrored boxes are reflected inside the sprite width from fighterBoxes column 2: x = screenX
          // - offset + spriteWidth - boxWidth.
          drawImageRegion(15 + f.frameOffset, this.stageOffsetX + f.screenX - f.attackData[attackSlot][4] + fighterBoxes[f.index][2] - f.attackData[attackSlot][2], f.baseY - f.attackData[attackSlot][3] + f.attackData[attackSlot][5], f.attackData[attackSlot][2], f.attackData[attackSlot][3], f.attackData[attackSlot][0], f.attackData[attackSlot][1], 1);
        } 
      } else if (f.spriteSide == 0) {
        drawImageRegion(7 + f.frameOffset, this.stageOffsetX + f.screenX + f.attackData[attackSlot][4], f.baseY - f.attackData[attackSlot][3] + f.attackData[attackSlot][5], f.attackData[attackSlot][2], f.attackData[attackSlot][3], f.attackData[attackSlot][0], f.attackData[attackSlot][1], 0);
      } else {
        drawImageRegion(7 + f.frameOffset, this.stageOffsetX + f.screenX - f.attackData[attackSlot][4] + fighterBoxes[f.index][2] - f.attackData[attackSlot][2], f.baseY - f.attackData[attackSlot][3] + f.attackData[attackSlot][5], f.attackData[attackSlot][2], f.attackData[attackSlot][3], f.attackData[attackSlot][0], f.attackData[attackSlot][1], 1);
      } 
    } 
    if (speed == 0)
      return; 
    if (this.hitStopTimer != 0L)
      return; 
    if (this.pauseMenuOpen)
      return; 
    // Animation progress is a fixed-point value from 0 to 65534 over the action's frames.
    if (f.animDirection == 0) {
      if (f.state == 4 && f.velocityX != 0) {
        // While stunned in state 4, progress follows elapsed frame time directly: speed *
        // frameDelta / 64.
        f.fixedPos = (int)(f.fixedPos + (speed * this.frameDelta >> 6L));
      } else {
        f.fixedPos += scaleByTimer(speed, frameCount);
      } 
      if (f.fixedPos >= 65534)
        if (endMode == 0) {
          if (!f.cpuControlled && f.actionStarted && f.state != 4) {
            if (f.state == 1) {
              changeAction(f, (byte)5);
              if (!isMoveActive(f.moveId))
                f.actionStarted = false; 
            } else if (f.state == 2) {
              changeAction(f, (byte)20);
            } else {
              if (!changeAction(f, (byte)0)) {
                f.fixedPos = 0;
                f.loopCount++;
                f.frameStarted = true;
              } 
              if (!isMoveActive(f.moveId))
                f.actionStarted = false; 
            } 
          } else if (f.cpuControlled && f.actionStarted && f.state != 4) {
            if (f.state == 1) {
              changeAction(f, (byte)5);
              f.actionStarted = false;
            } else if (f.state == 2) {
              changeAction(f, (byte)20);
            } else {
              changeAction(f, (byte)0);
              f.actionStarted = false;
            } 
          } else {
            f.fixedPos -= 65534;
            f.loopCount++;
            f.frameStarted = true;
            f.hitStunFlag = false;
          } 
        } else if (endMode == 1) {
          // Ping-pong animation: start playing backwards from the last frame.
          f.animDirection = 1;
          // Ping-pong turn-around: this start value sits just below the last frame's boundary, so
          // the last frame is not shown twice. With 4 frames: (16384 - 1) * 3 = 49149, and 49149 *
          // 4 >> 16 = 2.
          f.fixedPos = (65536 / frameCount - 1) * (frameCount - 1);
        } else if (endMode == 3) {
          if (f.frameTable[f.action][3] != 255)
            f.state = (byte)f.frameTable[f.action][3]; 
          changeAction(f, (byte)f.frameTable[f.action][4]);
        }  
    } else if (f.animDirection == 1) {
      if (f.state == 4 && f.velocityX != 0) {
        f.fixedPos = (int)(f.fixedPos - (speed * this.frameDelta >> 6L));
      } else {
        f.fixedPos -= scaleByTimer(speed, frameCount);
      } 
      if (f.fixedPos <= 0)
        if (endMode == 0) {
          f.fixedPos = 65534;
          f.loopCount++;
        } else if (endMode == 1) {
          if (!f.cpuControlled && f.actionStarted && f.state != 4) {
            if (f.state == 1) {
              changeAction(f, (byte)5);
              if (!isMoveActive(f.moveId))
                f.actionStarted = false; 
            } else if (f.state == 2) {
              changeAction(f, (byte)20);
            } else {
              if (!changeAction(f, (byte)0)) {
                f.animDirection = 0;
                // Restarts forward play at frame 1 rather than 0, so the turn-around frame is not
                // repeated. With 4 frames: 16385 * 4 >> 16 = 1.
                f.fixedPos = 65536 / frameCount + 1;
                f.loopCount++;
              } 
              if (!isMoveActive(f.moveId))
                f.actionStarted = false; 
            } 
          } else if (f.cpuControlled && f.actionStarted && f.state != 4) {
            if (f.state == 1) {
              changeAction(f, (byte)5);
              f.actionStarted = false;
            } else if (f.state == 2) {
              changeAction(f, (byte)20);
            } else {
              if (!changeAction(f, (byte)0)) {
                f.animDirection = 0;
                f.fixedPos = 65536 / frameCount + 1;
                f.loopCount++;
              } 
              f.actionStarted = false;
            } 
          } else {
            f.animDirection = 0;
            f.fixedPos = 65536 / frameCount + 1;
            f.loopCount++;
            f.hitStunFlag = false;
          } 
        } else if (endMode == 3) {
          if (f.frameTable[f.action][3] != 255)
            f.state = (byte)f.frameTable[f.action][3]; 
          changeAction(f, (byte)f.frameTable[f.action][4]);
        }  
    } 
    // The clamp keeps animFrame within 0..n-1. The largest value is 65534 * n >> 16, which is 3
    // for n = 4 and never reaches n.
    if (f.fixedPos < 0) {
      f.fixedPos = 0;
    } else if (f.fixedPos > 65534) {
      f.fixedPos = 65534;
    } 
    f.animFrame = f.fixedPos * frameCount >> 16;
  }

  /**
   * Returns false and resets nothing when the fighter is already in newAction. Callers then loop
   * the animation themselves.
   */
  private static boolean changeAction(Fighter f, byte newAction) {
    if (f.action == newAction)
      return false; 
    f.action = newAction;
    f.animDirection = 0;
    f.animFrame = 0;
    f.fixedPos = 0;
    f.loopCount = 0;
    f.frameStarted = true;
    // An action whose end mode is 3 forces state 3, except action 42 of character 4.
    if (f.frameTable[newAction][5] == 3 && (f.index != 4 || f.action != 42))
      f.state = 3; 
    if (f.cpuControlled && f.state != 2)
      f.actionStarted = false; 
    if (f.action == 0 || f.action == 5)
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

  private void resolveHit(Fighter attacker, Fighter defender, int[] outcome, int[] attackValue, int[] hitX, int[] hitY) {
    outcome[0] = 0;
    hitX[0] = 0;
    hitY[0] = 0;
    short boxType = 0;
    attackValue[0] = attacker.frameTable[attacker.action][8];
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
    if (isNormalAttack(attacker)) {
      // In a normal attack, character 7 cannot hit on its last frame, and no fighter can hit while its
      // animation plays backwards.
      if (attacker.index == 7 && attacker.frameTable[attacker.action][6] == attacker.animFrame + 1)
        return; 
      if (attacker.animDirection == 1)
        return; 
    } 
    // With guardMode 2 the defender is first moved into action 6 or 7, so the action tests below
    // already see that posture.
    if (defender.guardMode == 2) {
      if (defender.cpuControlled && (attacker.state == 1 || (attackValue[0] > 200 && attackValue[0] < 300)))
        defender.state = 1; 
      if (defender.state != 0 && (defender.state != 5 || defender.action != 27)) {
        if (defender.state == 1 || (defender.state == 5 && defender
          .action == 28)) {
          changeAction(defender, (byte)6);
          defender.velocityX = 0;
        } 
      } else {
        changeAction(defender, (byte)7);
        defender.velocityX = 0;
      } 
    } 
    short attackerAttackId = attacker.frameTable[attacker.action][attacker.animFrame];
    short defenderAttackId = defender.frameTable[defender.action][defender.animFrame];
    for (int ai = 0; ai < attacker.attackIds[attackerAttackId][4]; ai++) {
      byte attackSlot = attacker.attackIds[attackerAttackId][ai];
      boxType = attacker.attackData[attackSlot][6];
      // Only these box types can deal a hit.
      if (boxType != 1 && boxType != 4 && boxType != 7 && boxType != 8 && boxType != 9 && boxType != 11 && boxType != 12 && boxType != 14)
        continue; 
      for (int di = 0; di < defender.attackIds[defenderAttackId][4]; di++) {
        byte defenderSlot = defender.attackIds[defenderAttackId][di];
        // Defender boxes of type 3 are never hit.
        if (defender.attackData[defenderSlot][6] == 3)
          continue; 
        short atkBoxW = attacker.attackData[attackSlot][2];
        short atkBoxH = attacker.attackData[attackSlot][3];
        short defBoxW = defender.attackData[defenderSlot][2];
        short defBoxH = defender.attackData[defenderSlot][3];
        int atkX = (attacker.spriteSide == 0) ? (attacker.screenX + attacker.attackData[attackSlot][4]) : (attacker.screenX - attacker.attackData[attackSlot][4] + fighterBoxes[attacker.index][2] - attacker.attackData[attackSlot][2]);
        int atkY = attacker.baseY - attacker.attackData[attackSlot][3] + attacker.attackData[attackSlot][5];
        int defX = (defender.spriteSide == 0) ? (defender.screenX + defender.attackData[defenderSlot][4]) : (defender.screenX - defender.attackData[defenderSlot][4] + fighterBoxes[defender.index][2] - defender.attackData[defenderSlot][2]);
        int defY = defender.baseY - defender.attackData[defenderSlot][3] + defender.attackData[defenderSlot][5];
        if (!rectsOverlap(atkX, atkY, atkBoxW, atkBoxH, defX, defY, defBoxW, defBoxH))
          continue; 
        hitX[0] = defX + ((defender.spriteSide == 0) ? defBoxW : 0);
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
      // Only the first attack box that makes contact is evaluated. boxType keeps that box's type
      // for the checks below.
      if (outcome[0] != 0)
        break; 
    } 
    if (outcome[0] == 0)
      return; 
    if (attackValue[0] < 100) {
      if (isStandingNormal(attacker)) {
        if (defender.action == 7 || defender.action == 6)
          outcome[0] = -1; 
      } else if (isAirNormal(attacker)) {
        if (defender.action == 7) {
          outcome[0] = -1;
        } else {
          outcome[0] = 1;
        } 
      } else if (isCrouchingNormal(attacker)) {
        if (defender.action == 6)
          outcome[0] = -1; 
        if (defender.action == 7) {
          if (attacker.action == 11 || attacker.action == 12 || attacker
            .action == 13)
            outcome[0] = -1; 
          if (attacker.action == 17 || attacker.action == 18 || attacker
            .action == 19)
            outcome[0] = 1; 
        } 
      } else if (defender.action == 6 && attacker.height > 0) {
        outcome[0] = 1;
      } 
    } else if (attackValue[0] <= 100 || attackValue[0] >= 200) {
      if (attackValue[0] > 200 && attackValue[0] < 300) {
        if (defender.action == 6) {
          outcome[0] = -1;
        } else {
          outcome[0] = 1;
        } 
      } else if (attackValue[0] > 400 && attackValue[0] < 500 && defender
        .action == 19) {
        outcome[0] = 0;
        return;
      } 
    } 
    if (boxType == 7 || boxType == 14) {
      if (defender.action == 7 || defender.action == 6)
        outcome[0] = -1; 
    } else if (boxType == 8) {
      if (defender.action == 7)
        outcome[0] = -1; 
    } else if (boxType == 9) {
      if (defender.action == 6)
        outcome[0] = -1; 
    } else if (boxType == 10) {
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
    attacker.contact = true;
    defender.noHit = false;
    if (attacker.state == 2) {
      attacker.guardFlag = true;
    } else if (attacker.state == 0 || attacker.state == 1) {
      attacker.blockFlag = true;
    } else {
      attacker.hitStunFlag = true;
    } 
    if (attacker.index == 7 && (attacker.action == 36 || attacker.action == 40))
      attacker.guardFlag = true; 
    // Values 401-499 add a per-character follow-up on the defender, and only for characters 4 and
    // 11.
    if (attackValue[0] > 400 && attackValue[0] < 500)
      switch (attacker.index) {
        case 4:
          defender.pendingLow = true;
          break;
        case 11:
          defender.pendingThrow = true;
          break;
      }  
  }

  private void applyDamage(Fighter fighter, short damage) {
    int loss = 0;
    // Damage and score apply only while gameState is exactly 1153.
    if (this.gameState != 1153)
      return; 
    // Score tiers follow the damage value: below 10 gives 100, and 18 or more gives 1000. The
    // total is capped at 9,999,999.
    if (fighter.cpuControlled && damage > 0) {
      if (damage < 10) {
        this.score += 100;
      } else if (damage < 12) {
        this.score += 200;
      } else if (damage < 14) {
        this.score += 300;
      } else if (damage < 16) {
        this.score += 400;
      } else if (damage < 18) {
        this.score += 500;
      } else {
        this.score += 1000;
      } 
      this.score = minInt(this.score, 9999999);
    } 
    if (damage > 0) {
      loss = damage;
    } else if (damage == -2) {
      loss = 4;
    } else if (damage == -1) {
      fighter.comboHits = 0;
      return;
    } 
    if (!fighter.cpuControlled)
      loss = loss * difficultyDamage[this.menus[1].items[0].selected] / 256; 
    fighter.recoverableHealth += loss;
    fighter.health -= loss;
    if (this.nowMillis - fighter.downedAt < 2000L) {
      fighter.comboHits = 0;
      fighter.downedAt = 0L;
    } 
    // Hits above 2 points add to the combo only within 1500 ms of the previous hit; otherwise the
    // combo restarts at this hit.
    fighter.comboHits = (damage > 2 && this.nowMillis - fighter.lastHitTime <= 1500L) ? (fighter.comboHits + damage) : damage;
    fighter.lastHitTime = this.nowMillis;
    // Damage beyond the remaining health is taken back from recoverableHealth. With health 5 and 8 points,
    // recoverableHealth rises by 8 then drops by 3, and health ends at 0.
    if (fighter.health < 0) {
      fighter.recoverableHealth += fighter.health;
      fighter.health = 0;
    } 
  }

	private void applyHit(Fighter fighter, int damage, int hitId, int hitX, int hitY)
	{
		// A zero damage leaves the fighter untouched, with no flags, effect or knockback. A
		// negative damage means a blocked contact (checkAttack passes -2).
		if (damage == 0) return;

		int pushX;

		fighter.inHitstun = false;
		fighter.hitLanded = true;
		fighter.hitReceived = true;

		applyDamage(fighter, (short) damage);

		// hit ids above 100 keep their strength in the last two digits
		int strength = hitId;
		if (hitId > 100)
		{
			// For example, hit id 312 gives strength 12, which gives effect size 3.
			strength %= 100;
		}

		switch (fighter.index)
		{
			case 7:
				// a hit cuts this fighter's running move 6 or 7 over to move 8
				if ((fighter.projectile.frame != 127) &&
					((fighter.projectile.moveId == 7) || (fighter.projectile.moveId == 6)))
				{
					fighter.projectile.moveId = 8;
					fighter.projectile.frame = 0;
					fighter.projectile.timer = 0;
					fighter.projectile.frameTimer = 0;
				}
				break;
			default:
				break;
		}

		// hit effect at the contact point; size follows the hit strength
		if (hitX != (-1))
		{
			fighter.spark.frame = 0;
			fighter.spark.drawX = hitX;
			fighter.spark.drawY = hitY;
			if (damage < 0)
			{
				fighter.spark.kind = 9;
				fighter.spark.duration = 4;
			}
			else
			{
				fighter.spark.kind = 10;
				if (strength <= 8)
				{
					fighter.spark.duration = 2;
				}
				else if (strength <= 12)
				{
					fighter.spark.duration = 3;
				}
				else
				{
					fighter.spark.duration = 4;
				}
			}
		}

		// A blocked hit with health left only clears the flag and falls through to the plain-hit
		// path. Anything else launches the fighter, with state 7 if health is gone and 8
		// otherwise.
		if (fighter.hasPendingHit)
		{
			if ((damage >= 0) || (fighter.health <= 0))
			{
				changeAction(fighter, (byte) 29);
				fighter.velocityY = 12000;
				fighter.velocityX = -1172;
				fighter.state = (byte)((fighter.health <= 0 ? 7 : 8));
				return;
			}
			else
			{
				fighter.hasPendingHit = false;
			}
		}
		if (fighter.pendingLow)
		{
			if ((damage >= 0) || (fighter.health <= 0))
			{
				changeAction(fighter, (byte) 29);
				fighter.velocityY = 12000;
				fighter.velocityX = -1172;
				fighter.state = (byte)((fighter.health <= 0 ? 7 : 8));
				return;
			}
			else
			{
				fighter.pendingLow = false;
			}
		}
		if (fighter.pendingThrow)
		{
			if ((damage >= 0) || (fighter.health <= 0))
			{
				changeAction(fighter, (byte) 29);
				fighter.velocityY = 12000;
				fighter.velocityX = -1172;
				fighter.state = (byte)((fighter.health <= 0 ? 7 : 8));
				return;
			}
			else
			{
				fighter.pendingThrow = false;
			}
		}

		// Only exactly zero health reaches this. Launched fighters were already handled above with
		// the slower 12000 push.
		if (fighter.health == 0)
		{
			fighter.velocityX = -1562;
			fighter.velocityY = 14000;
			fighter.state = 7;
			changeAction(fighter, (byte) 29);
			return;
		}

		if (fighter.height > 0)
		{
			// Ids above 300 use the slower push and state 8. Lower ids use 14000 and state 5.
			if (hitId > 300)
			{
				fighter.velocityX = -1172;
				fighter.velocityY = 12000;
				changeAction(fighter, (byte) 29);
				fighter.state = 8;
			}
			else
			{
				fighter.velocityX = -1172;
				fighter.velocityY = 14000;
				changeAction(fighter, (byte) 29);
				fighter.state = 5;
			}
			return;
		}

		// A long combo that takes more than 2 damage launches the fighter and resets the combo.
		if ((fighter.comboHits >= 32) && (damage > 2))
		{
			fighter.velocityX = -1172;
			fighter.velocityY = 12000;
			changeAction(fighter, (byte) 29);
			fighter.state = 8;
			fighter.comboHits = 0;
			fighter.downedAt = 1L;
			return;
		}

		// Both id ranges are exclusive, so 500, 600, 200 and 300 fall through to the plain hit.
		if ((damage > 0) && (hitId > 500) && (hitId < 600))
		{
			fighter.velocityX = -1172;
			fighter.velocityY = 12000;
			changeAction(fighter, (byte) 29);
			fighter.state = 8;
			return;
		}

		if ((damage > 0) && (hitId > 200) && (hitId < 300))
		{
			fighter.velocityX = -1719;
			fighter.velocityY = 10000;
			fighter.state = 6;
			changeAction(fighter, (byte) 29);
			return;
		}

		// plain hit: knockback grows with the hit strength
		if (isAirNormal(fighter.opponent))
		{
			pushX = -1800;
		}
		else if (strength < 12)
		{
			pushX = -1800;
		}
		else if (strength < 16)
		{
			pushX = -2400;
		}
		else
		{
			pushX = -3000;
		}

		fighter.velocityX = pushX;
		fighter.velocityY = 0;

		fighter.sparks[0].velocity = 0;
		fighter.sparks[0].startTime = nowMillis;
		// Sparks sit at the horizontal middle of hitbox 0.
		fighter.sparks[0].x = fighter.screenX + (fighter.attackData[0][2] >> 1);
		fighter.sparks[0].y = groundY + 192 - 10 - 10;
		fighter.sparks[0].worldY = 7281;
		fighter.sparks[0].frame = 0;

		// second spark starts 100 ms later, slightly offset
		fighter.sparks[1].velocity = 0;
		fighter.sparks[1].startTime = nowMillis + 100L;
		fighter.sparks[1].x = fighter.screenX + (fighter.attackData[0][2] >> 1);
		// The second spark drifts 0 to 7 away in the facing direction.
		if (fighter.facing == 0)
			fighter.sparks[1].x -= (nextRandomByte() & 7);
		else
			fighter.sparks[1].x += (nextRandomByte() & 7);
		fighter.sparks[1].y = groundY + 192 - 10 - 10;
		fighter.sparks[1].worldY = 7281;
		fighter.sparks[1].frame = 0;

		if (damage > 0)
		{
			// This reads the state before it is overwritten with 5 below.
			if (fighter.state == 1)
			{
				changeAction(fighter, (byte) 28);
			}
			else
			{
				changeAction(fighter, (byte) 27);
			}
		}
		fighter.state = 5;
		// Unless the opponent is in a crouching normal, the fighter loses control until something else sets canAct again.
		if (!isCrouchingNormal(fighter.opponent))
			fighter.canAct = false;
	}

	private void checkHit(Fighter attacker, Fighter defender)
	{
		// Bit 0x200 of gameState turns off all hit, attack and clash checks, and it changes how
		// chooseAiMove works.
		if ((gameState & 0x200) != 0) return;

		if (((attacker.state == 6) || (defender.state == 6)) ||
			((attacker.state == 7) || (defender.state == 7)) ||
			((attacker.state == 8) || (defender.state == 8)))
		{
		}
		else if ((attacker.action == 29) || (defender.action == 29) ||
			(attacker.action == 30) || (defender.action == 30) ||
			(attacker.action == 31) || (defender.action == 31) ||
			(attacker.action == 44) || (defender.action == 44))
		{
		}
		else if ((attacker.state == 5) && (attacker.height > 0)
						|| ((defender.state == 5) && (defender.height > 0)))
		{
		}
		else
		{
			// resolve both directions first, then apply both results
			resolveHit(attacker, defender, outcomeIn, attackValueIn, hitXIn, hitYIn);
			// Both directions are resolved before either is applied, so neither result sees the
			// other's changed state. The attacker is applied the Out arrays, which were filled
			// with the roles swapped.
			resolveHit(defender, attacker, outcomeOut, attackValueOut, hitXOut, hitYOut);

			applyHit(attacker, outcomeOut[0], attackValueOut[0], hitXOut[0], hitYOut[0]);
			applyHit(defender, outcomeIn[0], attackValueIn[0], hitXIn[0], hitYIn[0]);
			// A nonzero first result on either side counts as contact.
			if (outcomeOut[0] != 0 || outcomeIn[0] != 0)
			{
				hitStopTimer = nowMillis;
			}
		}
	}

	private void checkAttack(Fighter attacker, Fighter defender)
	{
		if ((gameState & 0x200) != 0) return;

		// no active strike
		if (attacker.projectile.frame == 127) return;

		// This is an exact match, not a bit test.
		if (gameState == 0x482) return;

		// Strikes more than 32768 away from the defender are ignored.
		if (absValue(attacker.projectile.posX - defender.worldX) > 32768) return;

		if (defender.state == 6 || defender.state == 7 || defender.state == 8)
		{
			return;
		}
		if (defender.action == 29 || defender.action == 30 || defender.action == 31 || defender.action == 44)
		{
			return;
		}
		if ((defender.state == 5) && (defender.height > 0)) return;

		int hitId = effectParams[attacker.projectile.moveId][2];

		if (hitId == 0) return;

		// a guarding defender switches into its guard action
		if (defender.guardMode == 2)
		{
			if (defender.state == 0 || (defender.state == 5 && defender.action == 27))
			{
				changeAction(defender, (byte) 7);
				defender.velocityX = 0;
			}
			else if (defender.state == 1 || (defender.state == 5 && defender.action == 28))
			{
				changeAction(defender, (byte) 6);
				defender.velocityX = 0;
			}
		}

		// 0 = no contact, 1 = hit, -2 = blocked
		int damage = 0;
		int strikeY = attacker.projectile.screenY + effectFrames[attacker.projectile.moveId][attacker.projectile.frame][5];
		short strikeHeight = effectFrames[attacker.projectile.moveId][attacker.projectile.frame][3];
		int strikeWidth;
		int strikeX;
		if (attacker.projectile.moveId != 7)
		{
			// strike spans from its origin to the centre of the current frame
			int edge = attacker.projectile.screenX +
				effectFrames[attacker.projectile.moveId][attacker.projectile.frame][
						attacker.projectile.side == 0 ? 4 : 6] +
				effectFrames[attacker.projectile.moveId][attacker.projectile.frame][2] / 2;

			strikeWidth = absValue(attacker.projectile.originX - edge);
			strikeX = minInt(attacker.projectile.originX, edge);
		}
		else
		{
			strikeX = attacker.projectile.screenX +
				effectFrames[attacker.projectile.moveId][attacker.projectile.frame][
						attacker.projectile.side == 0 ? 4 : 6];
			strikeWidth = effectFrames[attacker.projectile.moveId][attacker.projectile.frame][2];
		}

		short idx = defender.frameTable[defender.action][defender.animFrame];

		// The entry count sits in slot 4 after the box indices, so a frame lists at most 4 boxes.
		for (int i = 0; i < defender.attackIds[idx][4]; i++)
		{
			byte bi = defender.attackIds[idx][i];
			if (
					defender.attackData[bi][6] == 3 ||
					defender.attackData[bi][6] == 4 ||
					defender.attackData[bi][6] == 5
				) continue;
			int bwid = defender.attackData[bi][2];
			int bhet = defender.attackData[bi][3];

			// When facing is not 0, the box offset is mirrored inside the sprite width.
			int hx = ((defender.facing == 0) ? (defender.screenX + defender.attackData[bi][4]) :
					(defender.screenX - defender.attackData[bi][4] + fighterBoxes[defender.index][2] - defender.attackData[bi][2]));

			int hy = defender.baseY - defender.attackData[bi][3] + defender.attackData[bi][5];

			if (rectsOverlap(strikeX, strikeY, strikeWidth, strikeHeight, hx, hy, bwid, bhet))
			{
				// hitbox types 2 and 10 block
				if (defender.attackData[bi][6] == 2 || defender.attackData[bi][6] == 10)
				{
					damage = -2;
				}
				else if (damage != -2)
				{
					damage = 1;
				}
				// Knockdown is flagged on any contact with moves 4 or 7, blocked or not.
				if (attacker.projectile.moveId == 4 || attacker.projectile.moveId == 7)
				{
					defender.hasPendingHit = true;
				}
			}
		}

		if (damage == 0) return;

		if (
			(defender.action == 7) ||
			(defender.action == 6)
		)
		{
			damage = -2;
		}
		// Ids 101 to 300 lose 100 and ids above 300 lose 300. For example, 312 gives 12. Ids up to
		// 100 keep a damage of 1.
		if (damage == 1)
		{
			if (hitId > 300)
			{
				damage = hitId - 300;
			}
			else if (hitId > 100)
			{
				damage = hitId - 100;
			}
		}

		applyHit(defender, damage, hitId, -1, -1);

		if (damage > 0) hitStopTimer = nowMillis;

		defender.wasHit = true;
		attacker.contact = true;

		// Move 7 keeps running through contact. A block cuts it to its last hit.
		if (attacker.projectile.moveId == 7)
		{
			if (damage == -2)
			{
				attacker.loopCount = attacker.loopLimit - 1;
			}
			return;
		}

		// strike landed: advance to the next move
		attacker.projectile.frame = 0;
		attacker.projectile.timer = 0;
		attacker.projectile.frameTimer = 0;
		// moveId+1 must have its own rows in effectParams and effectFrames.
		attacker.projectile.moveId++;
	}

	private void checkClash(Fighter fighter0, Fighter fighter1)
	{
		if ((gameState & 0x200) != 0) return;

		// either side has no active strike
		if ((fighter0.projectile.frame == 127 || fighter1.projectile.frame == 127)) return;
		// both moves must be able to clash
		if ((effectParams[fighter0.projectile.moveId][3] & 0x01) != 0
				&& (effectParams[fighter1.projectile.moveId][3] & 0x01) != 0)
		{
			int a0 = fighter0.projectile.screenX + (
					fighter0.projectile.side == 0 ?
						effectFrames[fighter0.projectile.moveId][fighter0.projectile.frame][4] :
						effectFrames[fighter0.projectile.moveId][fighter0.projectile.frame][6]);
			int a1 = effectFrames[fighter0.projectile.moveId][fighter0.projectile.frame][2];

			int b0 = fighter1.projectile.screenX + (
					fighter1.projectile.side == 0 ?
						effectFrames[fighter1.projectile.moveId][fighter1.projectile.frame][4] :
						effectFrames[fighter1.projectile.moveId][fighter1.projectile.frame][6]
					);
			int b1 = effectFrames[fighter1.projectile.moveId][fighter1.projectile.frame][2];

			// overlapping strikes cancel each other
			if (rectsOverlap(a0, 0, a1, 0, b0, 0, b1, 0))
			{
				fighter0.projectile.frame = 0;
				fighter0.projectile.timer = 0;
				fighter0.projectile.frameTimer = 0;
				fighter0.projectile.moveId++;

				fighter1.projectile.frame = 0;
				fighter1.projectile.timer = 0;
				fighter1.projectile.frameTimer = 0;
				fighter1.projectile.moveId++;
			}
		}
	}

	private void chooseAiMove(Fighter ai)
	{
		// lastUpdate is reset to 0 while bit 0x200 is set.
		ai.lastUpdate = nowMillis;

		if ((gameState & 0x200) != 0)
		{
			ai.lastUpdate = 0L;

			// This is an exact flags value, not only the 0x200 bit.
			if (gameState == 0x879B)
			{
				ai.cpuAction = 127;
				return;
			}

			if (ai.worldX > 15000 && ai.height == 0)
			{
				ai.cpuAction = 30;
				return;
			}

			if (ai.worldX < 10000 && ai.height == 0)
			{
				ai.cpuAction = 31;
				return;
			}
		}

		// react to an incoming strike at medium range
		if (ai.opponent.projectile.frame != 127)
		{
			if (ai.opponent.projectile.side == 0)
			{
				int diff = ai.worldX - ai.opponent.projectile.posX;
				// The bounds are exclusive, so reactions happen only between 15000 and 40000 away.
				if (diff > 15000 && diff < 40000)
				{
					ai.cpuAction = 32;
					return;
				}
			}
			else if (ai.opponent.projectile.side == 1)
			{
				int diff = ai.opponent.projectile.posX - ai.worldX;
				if (diff > 15000 && diff < 40000)
				{
					ai.cpuAction = 33;
					return;
				}
			}
		}
		int totalWeight = 0;
		int candidateCount = 0;
		int distance = absValue(ai.worldX - ai.opponent.worldX);
		for (int i = 0; i < 30; ++i)
		{
			// moves in range; weight tripled when the opponent's state matches
			if (ai.aiTable[i][0] * 1000 >= distance && (ai.state != 2 || ai.aiTable[i][1] == 2))
			{
				totalWeight += (ai.opponent.state == ai.aiTable[i][3]) ? (ai.aiTable[i][2] * 3) : (ai.aiTable[i][2]);
				aiCandidates[candidateCount] = (byte) i;
				++candidateCount;
			}
		}
		int roll = nextRandomByte();
		// The table is used with threshold 192 within 15000, 64 up to 40000 and 10 beyond.
		int threshold = (distance > 40000) ? 10 : (distance > 15000) ? 64 : 192;

		if (totalWeight > 0 && roll < threshold)
		{
			// weighted random pick among the candidates
			int pick = randomValue() % totalWeight;
			int weightSum = 0;
			for (int j = 0; j < candidateCount; ++j)
			{
				if (pick < (weightSum += (ai.opponent.state == ai.aiTable[aiCandidates[j]][3]) ? (ai.aiTable[aiCandidates[j]][2] * 3) : (ai.aiTable[aiCandidates[j]][2])))
				{
					ai.cpuAction = aiCandidates[j];
					break;
				}
			}
		}
		else
		{
			// aiTable needs at least 33 rows. Weights 30 and 32 must not both be zero, or the
			// modulo below throws.
			int fallbackWeight = (ai.opponent.state == ai.aiTable[30][3]) ?
					(ai.aiTable[30][2] * 3) : (ai.aiTable[30][2]);
			fallbackWeight += (ai.opponent.state == ai.aiTable[30][3]) ? (ai.aiTable[32][2] * 3) : (ai.aiTable[32][2]);

			if (nextRandomByte() % fallbackWeight < ((ai.opponent.state == ai.aiTable[30][3]) ? (ai.aiTable[30][2] * 3) : (ai.aiTable[30][2])))
			{
				ai.cpuAction = (ai.worldX > ai.opponent.worldX) ? (byte) 30 : (byte) 31;
			}
			else
			{
				ai.cpuAction = (ai.worldX > ai.opponent.worldX) ? (byte) 32 : (byte) 33;
			}

			// sometimes take the opposite direction, more often up close
			int flipChance = (distance > 40000) ? 0 : (distance > 15000) ? 64 : 192;

			if (nextRandomByte() < flipChance)
			{
				if (ai.cpuAction == 30)
				{
					ai.cpuAction = 31;
				}
				else if (ai.cpuAction == 31)
				{
					ai.cpuAction = 30;
				}
				else if (ai.cpuAction == 32)
				{
					ai.cpuAction = 33;
				}
				else if (ai.cpuAction == 33)
				{
					ai.cpuAction = 32;
				}
			}
		}

		// In this mode the early branches return before this point, so this only replaces 30 or 31
		// picked by the general logic.
		if ((gameState & 0x200) != 0 && (ai.cpuAction == 30 || ai.cpuAction == 31))
		{
			ai.cpuAction = 127;
		}
	}

    /**
     * turns this frame's keys (human) or pending cpuAction (CPU) into the fighter's next
     * animation, state and velocities. It also sets guarding and actionStarted and, for humans,
     * moveId. Specials and throws are tried before normal moves, and the normal moves are
     * chosen by the current state: 5, 2, 1 or 0
     */
    private void handleFighterInput(Fighter fighter) {
        // stays 0 for the CPU; it is only copied to moveId on human paths
        int inputStamp = 0;
        // reset on every call before any early return, so a fighter that leaves early this frame
        // (input lock, round start, mid-action, state 3) is not guarding
        fighter.guarding = 0;
        fighter.hitRegistered = false;
        // while input is locked only the CPU keeps acting
        if ((gameState & 0x200) != 0 && !fighter.cpuControlled) {
            return;
        }
        // no control during the first two seconds of a round
        if (nowMillis - fighter.roundStartTime < 2000L) {
            // state 9 entered during the opening delay is put back to 0 with anim 47; after the
            // delay the same state is cleared below without changing the animation
            if (fighter.state == 9) {
                fighter.state = 0;
                changeAction(fighter, (byte) 47);
            }
            return;
        }
        // the CPU picks a new action only after cpuReactionTimes[countOpponents()] ms since
        // lastUpdate, so countOpponents() must stay within that table
        if (fighter.cpuControlled && nowMillis - fighter.lastUpdate >= cpuReactionTimes[countOpponents()]) {
            chooseAiMove(fighter);
        }
        // once either player is in state 7 the CPU drops its pending action every frame and starts
        // nothing new. Case 2's throw sets state 7 when it leaves the opponent at 0 health
        if (fighter.cpuControlled && (player.state == 7 || opponent.state == 7)) {
            fighter.cpuAction = 127;
        }
        // a fighter locked in an action is marked as started, which returns just below without
        // reading input. Otherwise an airborne fighter is put back on anim 20 unless it is playing
        // 32..41, the band airborne specials use, so those keep their own animation
        if (isNormalAttack(fighter)) {
            fighter.actionStarted = true;
        } else if (fighter.state == 2 && (fighter.action < 32 || fighter.action > 41)) {
            changeAction(fighter, (byte) 20);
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
        int nearRange = (throwRange = computeSeparation() < 4096 && !isNormalAttack(fighter.opponent) ? 1 : 0) == 0
                && computeSeparation() < 8192 && !isNormalAttack(fighter.opponent) ? 1 : 0;
        // moves started by four presses of one key set this to 0, leaving the history in place so
        // those presses are still seen by matchMove on later frames
        int clearHistory = 1;
        if (fighter.state == 9) {
            // a CPU fighter leaving state 9 with no pending action but in throw or near range
            // rethinks at once, so it can use the range this frame instead of waiting out its
            // reaction time
            if (fighter.cpuControlled && fighter.cpuAction == 127 && (throwRange != 0 || nearRange != 0)) {
                chooseAiMove(fighter);
            }
            fighter.state = 0;
        }
        // only humans carry an input stamp; the entry at historyIndex must be non-null whenever a
        // human fighter is processed
        if (!fighter.cpuControlled) {
            inputStamp = inputHistory[historyIndex].code;
        }
        // the CPU still gets past the input lock, but with both ranges forced to 0 it cannot start
        // any throw or grab that tests them while the flag is set
        if ((gameState & 0x200) != 0) {
            throwRange = 0;
            nearRange = 0;
        }
        // special moves and throws of each character; a plain break starts a throw
        specials: {
            int throwOffset;
            int throwHeight;
            // each case is a chain of nested ifs with negated tests. The outermost test is tried
            // first, and the code it triggers sits after the nest's closing brace, at the bottom
            // of the case. The innermost tests (throws, wall jumps) come last. Reorder moves only
            // by moving the test and its tail together
            switch (fighter.index) {
                case 0:
                case 1:
                    {
                        // in every test a human is checked with matchMove against the key
                        // history, while for the CPU the || skips matchMove and only cpuAction
                        // is compared. Each special therefore has a fixed cpuAction code per
                        // character, 20, 21, 22 … in test order here, and 18/19 for throws. A 127
                        // pads patterns shorter than four steps
                        if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                || !matchMove((byte) 3, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 0, 500)) && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                    || !matchMove((byte) 3, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                        || !matchMove((byte) 3, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 0, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                            || !matchMove((byte) 3, (byte) 0, (byte) 9, (byte) 127, fighter.facing, 0, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                || !matchMove((byte) 3, (byte) 0, (byte) 10, (byte) 127, fighter.facing, 0, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                    || !matchMove((byte) 3, (byte) 0, (byte) 11, (byte) 127, fighter.facing, 0, 250))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                        || !matchMove((byte) 1, (byte) 3, (byte) 6, (byte) 127, fighter.facing, 0, 500))
                                                        && (!fighter.cpuControlled || fighter.cpuAction != 26)) {
                                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchMove((byte) 1, (byte) 3,
                                                            (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                                            && (!fighter.cpuControlled || fighter.cpuAction != 27)) {
                                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchMove((byte) 1, (byte) 3,
                                                                (byte) 8, (byte) 127, fighter.facing, 0, 250))
                                                                && (!fighter.cpuControlled || fighter.cpuAction != 28)) {
                                                            // throws need this fighter standing (state 0),
                                                            // throwRange, and the opponent in state 0 or 1. The
                                                            // opponent's action is cancelled first, then both
                                                            // enter state 4 with no horizontal motion
                                                            if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                                                    && (!fighter.cpuControlled && (matchMove((byte) 0, (byte) 7, (byte) 127,
                                                                    (byte) 127, fighter.facing, 1, 350) || matchMove((byte) 0, (byte) 8,
                                                                    (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                                    || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                                                updateFacing(fighter.opponent, false);
                                                                changeAction(fighter, (byte) 45);
                                                                fighter.state = 4;
                                                                fighter.actionStarted = true;
                                                                fighter.velocityX = 0;
                                                                changeAction(fighter.opponent, (byte) 27);
                                                                fighter.opponent.state = 4;
                                                                fighter.opponent.velocityX = 0;
                                                                fighter.opponent.collidable = false;
                                                                fighter.opponent.held = true;
                                                                throwOffset = 14336;
                                                                throwHeight = -1;
                                                                break;
                                                            }
                                                            // reverse throw: both fighters turn and trade x
                                                            // positions before the throw, so the opponent is
                                                            // thrown toward the other side
                                                            if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                                                    && (!fighter.cpuControlled && (matchMove((byte) 1, (byte) 7, (byte) 127,
                                                                    (byte) 127, fighter.facing, 1, 350) || matchMove((byte) 1, (byte) 8,
                                                                    (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                                    || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                                                updateFacing(fighter.opponent, false);
                                                                toggleFacing(fighter);
                                                                toggleFacing(fighter.opponent);
                                                                int swapX = fighter.opponent.worldX;
                                                                fighter.opponent.worldX = fighter.worldX;
                                                                fighter.worldX = swapX;
                                                                changeAction(fighter, (byte) 45);
                                                                fighter.state = 4;
                                                                fighter.actionStarted = true;
                                                                fighter.velocityX = 0;
                                                                changeAction(fighter.opponent, (byte) 27);
                                                                fighter.opponent.state = 4;
                                                                fighter.opponent.velocityX = 0;
                                                                fighter.opponent.collidable = false;
                                                                fighter.opponent.held = true;
                                                                throwOffset = 14336;
                                                                throwHeight = -1;
                                                                break;
                                                            }
                                                            break specials;
                                                        }
                                                        changeAction(fighter, (byte) 36);
                                                        fighter.actionStarted = true;
                                                        fighter.velocityY = 14000;
                                                        fighter.velocityX = 2734;
                                                        break specials;
                                                    }
                                                    changeAction(fighter, (byte) 36);
                                                    fighter.actionStarted = true;
                                                    fighter.velocityY = 11000;
                                                    fighter.velocityX = 1953;
                                                    break specials;
                                                }
                                                // tails of the (1, 3, key) patterns: anim 36. Keys
                                                // 6, 7, 8 give velocityY 8000, 11000, 14000 and
                                                // velocityX 1172, 1953, 2734
                                                changeAction(fighter, (byte) 36);
                                                fighter.actionStarted = true;
                                                fighter.velocityY = 8000;
                                                fighter.velocityX = 1172;
                                                break specials;
                                            }
                                            changeAction(fighter, (byte) 34);
                                            fighter.actionStarted = true;
                                            fighter.velocityY = 8000;
                                            fighter.velocityX = 1875;
                                            fighter.loopLimit = 5;
                                            break specials;
                                        }
                                        changeAction(fighter, (byte) 34);
                                        fighter.actionStarted = true;
                                        fighter.velocityY = 8000;
                                        fighter.velocityX = 1526;
                                        fighter.loopLimit = 4;
                                        break specials;
                                    }
                                    // tails of the (3, 0, key) patterns: anim 34 with velocityY
                                    // 8000. Keys 9, 10, 11 give velocityX 1250, 1526, 1875 and
                                    // strength 3, 4, 5
                                    changeAction(fighter, (byte) 34);
                                    fighter.actionStarted = true;
                                    fighter.velocityY = 8000;
                                    fighter.velocityX = 1250;
                                    fighter.loopLimit = 3;
                                    break specials;
                                }
                                changeAction(fighter, (byte) 32);
                                fighter.actionStarted = true;
                                fighter.loopLimit = 5;
                                fighter.velocityX = 0;
                                fighter.projectile.speed = 3125;
                                break specials;
                            }
                            changeAction(fighter, (byte) 32);
                            fighter.actionStarted = true;
                            fighter.loopLimit = 5;
                            fighter.velocityX = 0;
                            fighter.projectile.speed = 2344;
                            break specials;
                        }
                        // reached when the outermost test passes: key 6 pattern, 500 ms window,
                        // slowest projectile 1526. The next two tails are keys 7 and 8 with 350
                        // and 250 ms and speeds 2344 and 3125
                        changeAction(fighter, (byte) 32);
                        fighter.actionStarted = true;
                        fighter.loopLimit = 5;
                        fighter.velocityX = 0;
                        fighter.projectile.speed = 1526;
                        break specials;
                    }
                // the first three tests are four presses of one key (6, 7 or 8). Their tails at
                // the bottom of the case keep the input history
                case 2:
                    {
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchMove((byte) 6, (byte) 6, (byte) 6, (byte) 6, fighter.facing, 0, 500))
                                && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                    || !matchMove((byte) 7, (byte) 7, (byte) 7, (byte) 7, fighter.facing, 0, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                        || !matchMove((byte) 8, (byte) 8, (byte) 8, (byte) 8, fighter.facing, 0, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                            || !matchMove((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                || !matchMove((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                    || !matchMove((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                // forward throw accepting key 8 or 11 with either
                                                // direction; the CPU code is 26
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && (matchMove((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchMove((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchMove((byte) 1, (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchMove((byte) 0, (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                        || fighter.cpuControlled && fighter.cpuAction == 26)) {
                                                    updateFacing(fighter.opponent, false);
                                                    changeAction(fighter, (byte) 39);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.loopLimit = 8;
                                                    fighter.velocityX = 0;
                                                    changeAction(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.collidable = false;
                                                    fighter.opponent.held = true;
                                                    fighter.opponent.velocityX = 0;
                                                    // placeHorizontal is called here directly, and this path
                                                    // leaves with break specials so the shared call
                                                    // after the switch is skipped
                                                    placeHorizontal(fighter, fighter.opponent, 16896, 74256);
                                                    // must come after changeAction(fighter, 39): the
                                                    // opponent's animation is read from column 8 of the
                                                    // fighter's current animation row
                                                    applyDamage(fighter.opponent, fighter.frameTable[fighter.action][8]);
                                                    fighter.spark.frame = 0;
                                                    fighter.spark.posX = fighter.worldX;
                                                    // the effect starts 11500 ahead of fighter.worldX when
                                                    // facing is 0 and 2000 ahead otherwise; for example
                                                    // x 40000 facing 0 gives 51500
                                                    fighter.spark.posX += fighter.facing == 0 ? 11500 : 2000;
                                                    fighter.spark.posY = 64000;
                                                    fighter.spark.duration = 4;
                                                    fighter.spark.kind = 10;
                                                    fighter.spark.active = true;
                                                    // checked after placeHorizontal, so a throw that leaves
                                                    // the opponent at 0 health puts it in state 7 at
                                                    // once
                                                    if (fighter.opponent.health == 0) {
                                                        fighter.opponent.state = 7;
                                                    }
                                                    break specials;
                                                }
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && matchMove((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                                    updateFacing(fighter.opponent, false);
                                                    toggleFacing(fighter.opponent);
                                                    changeAction(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.loopLimit = 1;
                                                    fighter.velocityX = 0;
                                                    changeAction(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    fighter.opponent.collidable = false;
                                                    fighter.opponent.held = true;
                                                    throwOffset = 13824;
                                                    throwHeight = 59696;
                                                    break;
                                                }
                                                // this throw trades x positions but turns only the
                                                // thrower
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && matchMove((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                                    updateFacing(fighter.opponent, false);
                                                    toggleFacing(fighter);
                                                    int swapX = fighter.opponent.worldX;
                                                    fighter.opponent.worldX = fighter.worldX;
                                                    fighter.worldX = swapX;
                                                    changeAction(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.loopLimit = 1;
                                                    fighter.velocityX = 0;
                                                    changeAction(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    fighter.opponent.collidable = false;
                                                    fighter.opponent.held = true;
                                                    throwOffset = 13824;
                                                    throwHeight = 59696;
                                                    break;
                                                }
                                                break specials;
                                            }
                                            changeAction(fighter, (byte) 37);
                                            fighter.actionStarted = true;
                                            fighter.loopLimit = 4;
                                            fighter.velocityX = 3500;
                                            break specials;
                                        }
                                        changeAction(fighter, (byte) 37);
                                        fighter.actionStarted = true;
                                        fighter.loopLimit = 4;
                                        fighter.velocityX = 3000;
                                        break specials;
                                    }
                                    changeAction(fighter, (byte) 37);
                                    fighter.actionStarted = true;
                                    fighter.loopLimit = 4;
                                    fighter.velocityX = 2500;
                                    break specials;
                                }
                                changeAction(fighter, (byte) 34);
                                fighter.actionStarted = true;
                                fighter.loopLimit = 4;
                                fighter.velocityX = 0;
                                clearHistory = 0;
                                break specials;
                            }
                            changeAction(fighter, (byte) 32);
                            fighter.actionStarted = true;
                            fighter.loopLimit = 3;
                            fighter.velocityX = 0;
                            clearHistory = 0;
                            break specials;
                        }
                        changeAction(fighter, (byte) 32);
                        fighter.actionStarted = true;
                        fighter.loopLimit = 2;
                        fighter.velocityX = 0;
                        clearHistory = 0;
                        break specials;
                    }
                case 3:
                    {
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchMove((byte) 9, (byte) 9, (byte) 9, (byte) 9, fighter.facing, 0, 500))
                                && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                    || !matchMove((byte) 10, (byte) 10, (byte) 10, (byte) 10, fighter.facing, 0, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                        || !matchMove((byte) 11, (byte) 11, (byte) 11, (byte) 11, fighter.facing, 0, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    // case 3 allows these three from state 0, 1 or 2 while height
                                    // is below 12000, that is on the ground or just after takeoff.
                                    // Their tails zero velocityY and height
                                    if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.cpuControlled
                                            || !matchMove((byte) 3, (byte) 2, (byte) 9, (byte) 127, fighter.facing, 1000, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.cpuControlled
                                                || !matchMove((byte) 3, (byte) 2, (byte) 10, (byte) 127, fighter.facing, 1000, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.cpuControlled
                                                    || !matchMove((byte) 3, (byte) 2, (byte) 11, (byte) 127, fighter.facing, 1000, 250))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                // air special from state 2 in the same window as the
                                                // airborne normals: velocityY below 0 or height
                                                // above 25000
                                                if (fighter.state == 2 && !fighter.actionStarted && (fighter.velocityY < 0 || fighter.height > 25000) && (!fighter.cpuControlled
                                                        && matchMove((byte) 3, (byte) 10, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || fighter.cpuControlled && fighter.cpuAction == 26)) {
                                                    changeAction(fighter, (byte) 40);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    break specials;
                                                }
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && (matchMove((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchMove((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                        || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                                    updateFacing(fighter.opponent, false);
                                                    toggleFacing(fighter);
                                                    toggleFacing(fighter.opponent);
                                                    changeAction(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.loopLimit = 1;
                                                    fighter.velocityX = 0;
                                                    changeAction(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    fighter.opponent.collidable = false;
                                                    fighter.opponent.held = true;
                                                    throwOffset = 8960;
                                                    throwHeight = 50960;
                                                    break;
                                                }
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && (matchMove((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchMove((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                        || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                                    updateFacing(fighter.opponent, false);
                                                    changeAction(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.loopLimit = 1;
                                                    fighter.velocityX = 0;
                                                    changeAction(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    fighter.opponent.collidable = false;
                                                    fighter.opponent.held = true;
                                                    throwOffset = 8960;
                                                    throwHeight = 50960;
                                                    break;
                                                }
                                                // wall jump off the left edge
                                                if (fighter.state == 2 && fighter.height > 30000 && fighter.velocityY < 0 && fighter.screenX + minInt(stageOffsetX, 0) < 2
                                                        && (fighter.velocityX < 0 && fighter.facing == 0 || fighter.velocityX > 0 && fighter.facing == 1)
                                                        && (!fighter.cpuControlled && (isMoveActive(5) || isMoveActive(1)) || fighter.cpuControlled && fighter.cpuAction == 33)) {
                                                    // the left-edge jump needs height over 30000,
                                                    // velocityY below 0, less than 2 screen units to the
                                                    // left limit, and motion toward it. It turns to
                                                    // facing 0 first. It sets neither actionStarted nor
                                                    // state, so the airborne handling below still runs
                                                    // in this call
                                                    if (fighter.facing == 1) {
                                                        toggleFacing(fighter);
                                                    }
                                                    changeAction(fighter, (byte) 41);
                                                    fighter.velocityY = fighterPhysics[fighter.index][4];
                                                    fighter.velocityX = fighterPhysics[fighter.index][2];
                                                    fighter.canWallJump = false;
                                                    break specials;
                                                }
                                                // wall jump off the right edge
                                                if (fighter.state == 2 && fighter.height > 30000 && fighter.velocityY < 0
                                                        && minInt(screenWidth, 256) - minInt(stageOffsetX, 0) - fighter.screenX - fighterBoxes[fighter.index][2] < 2
                                                        && (fighter.velocityX < 0 && fighter.facing == 1 || fighter.velocityX > 0 && fighter.facing == 0)
                                                        && (!fighter.cpuControlled && (isMoveActive(4) || isMoveActive(0)) || fighter.cpuControlled && fighter.cpuAction == 32)) {
                                                    // right-edge counterpart: the gap from the fighter's
                                                    // right side (screenX plus fighterBoxes width) to
                                                    // the right limit must be under 2. It turns to
                                                    // facing 1 before the velocities are applied
                                                    if (fighter.facing == 0) {
                                                        toggleFacing(fighter);
                                                    }
                                                    changeAction(fighter, (byte) 41);
                                                    fighter.velocityY = fighterPhysics[fighter.index][4];
                                                    fighter.velocityX = fighterPhysics[fighter.index][2];
                                                    fighter.canWallJump = false;
                                                }
                                                break specials;
                                            }
                                            changeAction(fighter, (byte) 37);
                                            fighter.actionStarted = true;
                                            fighter.loopLimit = 7;
                                            fighter.velocityX = 1800;
                                            fighter.velocityY = 0;
                                            fighter.height = 0;
                                            break specials;
                                        }
                                        changeAction(fighter, (byte) 37);
                                        fighter.actionStarted = true;
                                        fighter.loopLimit = 5;
                                        fighter.velocityX = 1800;
                                        fighter.velocityY = 0;
                                        fighter.height = 0;
                                        break specials;
                                    }
                                    changeAction(fighter, (byte) 37);
                                    fighter.actionStarted = true;
                                    fighter.loopLimit = 3;
                                    fighter.velocityX = 1800;
                                    fighter.velocityY = 0;
                                    fighter.height = 0;
                                    break specials;
                                }
                                changeAction(fighter, (byte) 34);
                                fighter.actionStarted = true;
                                fighter.loopLimit = 4;
                                fighter.velocityX = 0;
                                clearHistory = 0;
                                break specials;
                            }
                            changeAction(fighter, (byte) 32);
                            fighter.actionStarted = true;
                            fighter.loopLimit = 3;
                            fighter.velocityX = 0;
                            clearHistory = 0;
                            break specials;
                        }
                        changeAction(fighter, (byte) 32);
                        fighter.actionStarted = true;
                        fighter.loopLimit = 2;
                        fighter.velocityX = 0;
                        clearHistory = 0;
                        break specials;
                    }
                case 4:
                    {
                        // case 4's first three tests (four presses of key 6, 7 or 8) put the
                        // fighter in state 4 and keep the history
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchMove((byte) 6, (byte) 6, (byte) 6, (byte) 6, fighter.facing, 0, 500))
                                && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                    || !matchMove((byte) 7, (byte) 7, (byte) 7, (byte) 7, fighter.facing, 0, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                        || !matchMove((byte) 8, (byte) 8, (byte) 8, (byte) 8, fighter.facing, 0, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                            || !matchMove((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                || !matchMove((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                    || !matchMove((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                // placeHorizontal is called directly with -1, and the
                                                // thrower's height is then taken from the opponent's
                                                // fighterMoveParams row; the shared call after the switch
                                                // is skipped
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && matchMove((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                                    updateFacing(fighter.opponent, false);
                                                    changeAction(fighter, (byte) 38);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.held = true;
                                                    fighter.loopLimit = 8;
                                                    fighter.velocityX = 0;
                                                    changeAction(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.collidable = false;
                                                    fighter.opponent.velocityX = 0;
                                                    placeHorizontal(fighter, fighter.opponent, 17920, -1);
                                                    fighter.height = maxInt(fighterMoveParams[fighter.opponent.index][2] - 53872, 0);
                                                    break specials;
                                                }
                                                // uses computeSeparation() < 8192 directly instead of
                                                // nearRange. It also fires in throw range, while the
                                                // input lock is set, and whatever the opponent's
                                                // state. It only starts the animation and grabs
                                                // nothing
                                                if (fighter.state == 0 && computeSeparation() < 8192 && (!fighter.cpuControlled && (matchMove((byte) 1, (byte) 7,
                                                        (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchMove((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                        || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                                    changeAction(fighter, (byte) 40);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.loopLimit = 1;
                                                    fighter.velocityX = 0;
                                                }
                                                break specials;
                                            }
                                            // these three leave the ground: collidable false, height
                                            // 1, held, state 4. Keys 6, 7, 8 (tails upward)
                                            // give velocityX 2500, 3000, 3500
                                            changeAction(fighter, (byte) 37);
                                            fighter.actionStarted = true;
                                            fighter.loopLimit = 12;
                                            fighter.velocityX = 3500;
                                            fighter.state = 4;
                                            fighter.collidable = false;
                                            fighter.height = 1;
                                            fighter.held = true;
                                            break specials;
                                        }
                                        changeAction(fighter, (byte) 36);
                                        fighter.actionStarted = true;
                                        fighter.loopLimit = 8;
                                        fighter.velocityX = 3000;
                                        fighter.state = 4;
                                        fighter.collidable = false;
                                        fighter.height = 1;
                                        fighter.held = true;
                                        break specials;
                                    }
                                    changeAction(fighter, (byte) 35);
                                    fighter.actionStarted = true;
                                    fighter.loopLimit = 4;
                                    fighter.velocityX = 2500;
                                    fighter.state = 4;
                                    fighter.collidable = false;
                                    fighter.height = 1;
                                    fighter.held = true;
                                    break specials;
                                }
                                changeAction(fighter, (byte) 34);
                                fighter.actionStarted = true;
                                fighter.loopLimit = 10;
                                fighter.velocityX = 0;
                                fighter.state = 4;
                                clearHistory = 0;
                                break specials;
                            }
                            changeAction(fighter, (byte) 33);
                            fighter.actionStarted = true;
                            fighter.loopLimit = 8;
                            fighter.velocityX = 0;
                            fighter.state = 4;
                            clearHistory = 0;
                            break specials;
                        }
                        changeAction(fighter, (byte) 32);
                        fighter.actionStarted = true;
                        fighter.loopLimit = 6;
                        fighter.velocityX = 0;
                        fighter.state = 4;
                        clearHistory = 0;
                        break specials;
                    }
                case 5:
                    {
                        // any of three (3, 3, key) patterns, all 250 ms, starts the same move; the
                        // CPU code is 20
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchMove((byte) 3, (byte) 3, (byte) 8, (byte) 127, fighter.facing, 0,
                                250) && !matchMove((byte) 3, (byte) 3, (byte) 7, (byte) 127, fighter.facing, 0, 250)
                                && !matchMove((byte) 3, (byte) 3, (byte) 6, (byte) 127, fighter.facing, 0, 250)) && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            // the four-step pattern needs either range and the opponent in state 0
                            // or 1. Its tail holds the opponent in state 4 without calling
                            // placeHorizontal
                            if (fighter.state != 0 && fighter.state != 1 || throwRange == 0 && nearRange == 0 || fighter.opponent.state != 0 && fighter.opponent.state != 1 || (fighter.cpuControlled
                                    || !matchMove((byte) 0, (byte) 3, (byte) 1, (byte) 8, fighter.facing, 1, 250)
                                    && !matchMove((byte) 0, (byte) 3, (byte) 1, (byte) 7, fighter.facing, 1, 250)
                                    && !matchMove((byte) 0, (byte) 3, (byte) 1, (byte) 6, fighter.facing, 1, 250))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                // these close grabs only freeze the opponent (state 4, no motion)
                                // and never call placeHorizontal. Each leaves with break specials and
                                // has its own CPU code from 22 to 27
                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                        && matchMove((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || fighter.cpuControlled && fighter.cpuAction == 22)) {
                                    updateFacing(fighter.opponent, false);
                                    toggleFacing(fighter);
                                    toggleFacing(fighter.opponent);
                                    changeAction(fighter, (byte) 33);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.loopLimit = 1;
                                    fighter.velocityX = 0;
                                    fighter.opponent.velocityX = 0;
                                    fighter.opponent.state = 4;
                                    break specials;
                                }
                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                        && matchMove((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || fighter.cpuControlled && fighter.cpuAction == 23)) {
                                    updateFacing(fighter.opponent, false);
                                    changeAction(fighter, (byte) 33);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.loopLimit = 1;
                                    fighter.velocityX = 0;
                                    fighter.opponent.velocityX = 0;
                                    fighter.opponent.state = 4;
                                    break specials;
                                }
                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                        && matchMove((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || fighter.cpuControlled && fighter.cpuAction == 24)) {
                                    updateFacing(fighter.opponent, false);
                                    changeAction(fighter, (byte) 34);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.loopLimit = 1;
                                    fighter.velocityX = 0;
                                    fighter.opponent.velocityX = 0;
                                    fighter.opponent.state = 4;
                                    break specials;
                                }
                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                        && matchMove((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || fighter.cpuControlled && fighter.cpuAction == 25)) {
                                    updateFacing(fighter.opponent, false);
                                    changeAction(fighter, (byte) 34);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.velocityX = 0;
                                    fighter.opponent.velocityX = 0;
                                    fighter.opponent.state = 4;
                                    fighter.loopLimit = 2;
                                    break specials;
                                }
                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled && (matchMove((byte) 1,
                                        (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || matchMove((byte) 1, (byte) 10, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                        || fighter.cpuControlled && fighter.cpuAction == 26)) {
                                    updateFacing(fighter.opponent, false);
                                    changeAction(fighter, (byte) 37);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.loopLimit = 1;
                                    fighter.velocityX = 0;
                                    fighter.opponent.velocityX = 0;
                                    fighter.opponent.state = 4;
                                    break specials;
                                }
                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled && (matchMove((byte) 0,
                                        (byte) 11, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || matchMove((byte) 0, (byte) 10, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                        || fighter.cpuControlled && fighter.cpuAction == 27)) {
                                    updateFacing(fighter.opponent, false);
                                    toggleFacing(fighter);
                                    toggleFacing(fighter.opponent);
                                    changeAction(fighter, (byte) 37);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.loopLimit = 1;
                                    fighter.velocityX = 0;
                                    fighter.opponent.velocityX = 0;
                                    fighter.opponent.state = 4;
                                    break specials;
                                }
                                // since the two ranges never overlap, this grab fires only beyond
                                // throw range up to 8192
                                if (fighter.state == 0 && nearRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled && (matchMove((byte) 1,
                                        (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || matchMove((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || matchMove((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                        || matchMove((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                        || fighter.cpuControlled && fighter.cpuAction == 28)) {
                                    updateFacing(fighter.opponent, false);
                                    changeAction(fighter, (byte) 38);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.loopLimit = 4;
                                    fighter.velocityX = 0;
                                    changeAction(fighter.opponent, (byte) 27);
                                    fighter.opponent.state = 4;
                                    fighter.opponent.collidable = false;
                                    fighter.opponent.held = true;
                                    fighter.opponent.velocityX = 0;
                                    throwOffset = 20224;
                                    throwHeight = 56784;
                                    break;
                                }
                                // crouching grabs test isMoveActive rather than the input history;
                                // the near-range one is tried before the throw-range one
                                if (fighter.state == 1 && nearRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                        && (!fighter.cpuControlled && (isMoveActive(8) || isMoveActive(7)) || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                    updateFacing(fighter.opponent, false);
                                    changeAction(fighter, (byte) 42);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.loopLimit = 4;
                                    fighter.velocityX = 0;
                                    changeAction(fighter.opponent, (byte) 27);
                                    fighter.opponent.state = 4;
                                    fighter.opponent.collidable = false;
                                    fighter.opponent.held = true;
                                    fighter.opponent.velocityX = 0;
                                    throwOffset = 21760;
                                    throwHeight = 60424;
                                    break;
                                }
                                // unlike the other throws, this one does not set the opponent's
                                // held
                                if (fighter.state == 1 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                        && (!fighter.cpuControlled && (isMoveActive(8) || isMoveActive(7)) || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                    updateFacing(fighter.opponent, false);
                                    changeAction(fighter, (byte) 45);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.loopLimit = 1;
                                    fighter.velocityX = 0;
                                    changeAction(fighter.opponent, (byte) 27);
                                    fighter.opponent.state = 4;
                                    fighter.opponent.collidable = false;
                                    fighter.opponent.velocityX = 0;
                                    throwOffset = 23040;
                                    throwHeight = -1;
                                    break;
                                }
                                break specials;
                            }
                            updateFacing(fighter.opponent, false);
                            changeAction(fighter, (byte) 40);
                            fighter.state = 4;
                            fighter.actionStarted = true;
                            fighter.loopLimit = 1;
                            fighter.velocityX = 0;
                            fighter.opponent.velocityX = 0;
                            fighter.opponent.state = 4;
                            break specials;
                        }
                        changeAction(fighter, (byte) 32);
                        fighter.actionStarted = true;
                        fighter.loopLimit = 3;
                        fighter.state = 4;
                        fighter.velocityX = 0;
                        break specials;
                    }
                case 6:
                    {
                        // case 6's projectiles need none of its own in flight. Keys 6, 7, 8 give
                        // speeds 1526, 2344, 3125, and each also enters state 4
                        if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                || !matchMove((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                                && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                    || !matchMove((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                        || !matchMove((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    // as in case 3, these start on the ground or while height is
                                    // below 12000. The tails (upward) give velocityY 15000, 17000,
                                    // 19000
                                    if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.cpuControlled
                                            || !matchMove((byte) 3, (byte) 2, (byte) 9, (byte) 127, fighter.facing, 1000, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.cpuControlled
                                                || !matchMove((byte) 3, (byte) 2, (byte) 10, (byte) 127, fighter.facing, 1000, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.cpuControlled
                                                    || !matchMove((byte) 3, (byte) 2, (byte) 11, (byte) 127, fighter.facing, 1000, 250))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                // these throws only animate and freeze the opponent;
                                                // neither calls placeHorizontal
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && (matchMove((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchMove((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                        || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                                    updateFacing(fighter.opponent, false);
                                                    toggleFacing(fighter.opponent);
                                                    changeAction(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.loopLimit = 1;
                                                    fighter.velocityX = 0;
                                                    changeAction(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    break specials;
                                                }
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && (matchMove((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchMove((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                        || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                                    updateFacing(fighter.opponent, false);
                                                    toggleFacing(fighter);
                                                    changeAction(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.loopLimit = 1;
                                                    fighter.velocityX = 0;
                                                    changeAction(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                }
                                                break specials;
                                            }
                                            changeAction(fighter, (byte) 33);
                                            fighter.state = 4;
                                            fighter.actionStarted = true;
                                            fighter.loopLimit = 1;
                                            fighter.velocityX = 500;
                                            fighter.velocityY = 19000;
                                            break specials;
                                        }
                                        changeAction(fighter, (byte) 33);
                                        fighter.state = 4;
                                        fighter.actionStarted = true;
                                        fighter.loopLimit = 1;
                                        fighter.velocityX = 400;
                                        fighter.velocityY = 17000;
                                        break specials;
                                    }
                                    changeAction(fighter, (byte) 33);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.loopLimit = 1;
                                    fighter.velocityX = 300;
                                    fighter.velocityY = 15000;
                                    break specials;
                                }
                                changeAction(fighter, (byte) 32);
                                fighter.state = 4;
                                fighter.actionStarted = true;
                                fighter.loopLimit = 1;
                                fighter.velocityX = 0;
                                fighter.projectile.speed = 3125;
                                break specials;
                            }
                            changeAction(fighter, (byte) 32);
                            fighter.state = 4;
                            fighter.actionStarted = true;
                            fighter.loopLimit = 1;
                            fighter.velocityX = 0;
                            fighter.projectile.speed = 2344;
                            break specials;
                        }
                        changeAction(fighter, (byte) 32);
                        fighter.state = 4;
                        fighter.actionStarted = true;
                        fighter.loopLimit = 1;
                        fighter.velocityX = 0;
                        fighter.projectile.speed = 1526;
                        break specials;
                    }
                case 7:
                    {
                        if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                || !matchMove((byte) 0, (byte) 3, (byte) 1, (byte) 6, fighter.facing, 0, 500)) && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                    || !matchMove((byte) 0, (byte) 3, (byte) 1, (byte) 7, fighter.facing, 0, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                        || !matchMove((byte) 0, (byte) 3, (byte) 1, (byte) 8, fighter.facing, 0, 200))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                            || !matchMove((byte) 3, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 0, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                                || !matchMove((byte) 3, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                                    || !matchMove((byte) 3, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 0, 200))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                // air move only near the top of a jump, with
                                                // velocityY strictly between -1500 and 1500
                                                if (fighter.state == 2 && !fighter.actionStarted && fighter.velocityY < 1500 && fighter.velocityY > -1500
                                                        && (!fighter.cpuControlled && isMoveActive(8) || fighter.cpuControlled && fighter.cpuAction == 26)) {
                                                    changeAction(fighter, (byte) 36);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.velocityX = 2000;
                                                    fighter.loopLimit = 99;
                                                    break specials;
                                                }
                                                // turns the fighter around and moves it at -1000
                                                if (fighter.state == 2 && !fighter.actionStarted && fighter.velocityY < 1500 && fighter.velocityY > -1500
                                                        && (!fighter.cpuControlled && isMoveActive(11) || fighter.cpuControlled && fighter.cpuAction == 27)) {
                                                    toggleFacing(fighter);
                                                    changeAction(fighter, (byte) 40);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.velocityX = -1000;
                                                    fighter.loopLimit = 99;
                                                    break specials;
                                                }
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && (matchMove((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || matchMove((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                        || fighter.cpuControlled && fighter.cpuAction == 28)) {
                                                    updateFacing(fighter.opponent, false);
                                                    changeAction(fighter, (byte) 37);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.loopLimit = 5;
                                                    fighter.velocityX = 0;
                                                    changeAction(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    fighter.opponent.collidable = false;
                                                    throwOffset = 13312;
                                                    throwHeight = -1;
                                                    break;
                                                }
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && matchMove((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                                    updateFacing(fighter.opponent, false);
                                                    toggleFacing(fighter);
                                                    toggleFacing(fighter.opponent);
                                                    changeAction(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.loopLimit = 1;
                                                    fighter.velocityX = 0;
                                                    changeAction(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    fighter.opponent.collidable = false;
                                                    break specials;
                                                }
                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                        && matchMove((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                        || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                                    updateFacing(fighter.opponent, false);
                                                    changeAction(fighter, (byte) 45);
                                                    fighter.state = 4;
                                                    fighter.actionStarted = true;
                                                    fighter.loopLimit = 1;
                                                    fighter.velocityX = 0;
                                                    changeAction(fighter.opponent, (byte) 27);
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    fighter.opponent.collidable = false;
                                                }
                                                break specials;
                                            }
                                            changeAction(fighter, (byte) 32);
                                            fighter.actionStarted = true;
                                            fighter.loopLimit = 1;
                                            fighter.velocityX = 0;
                                            fighter.projectile.speed = 2800;
                                            break specials;
                                        }
                                        changeAction(fighter, (byte) 32);
                                        fighter.actionStarted = true;
                                        fighter.loopLimit = 1;
                                        fighter.velocityX = 0;
                                        fighter.projectile.speed = 2100;
                                        break specials;
                                    }
                                    changeAction(fighter, (byte) 32);
                                    fighter.actionStarted = true;
                                    fighter.loopLimit = 1;
                                    fighter.velocityX = 0;
                                    fighter.projectile.speed = 1500;
                                    break specials;
                                }
                                // these three launch nothing moving: projectile speed 0. The (0,
                                // 3, 1, key) projectile patterns above use windows 500, 350, 200
                                // and speeds 1500, 2100, 2800
                                changeAction(fighter, (byte) 34);
                                fighter.actionStarted = true;
                                fighter.loopLimit = 6;
                                fighter.velocityX = 0;
                                fighter.projectile.speed = 0;
                                break specials;
                            }
                            changeAction(fighter, (byte) 34);
                            fighter.actionStarted = true;
                            fighter.loopLimit = 5;
                            fighter.velocityX = 0;
                            fighter.projectile.speed = 0;
                            break specials;
                        }
                        changeAction(fighter, (byte) 34);
                        fighter.actionStarted = true;
                        fighter.loopLimit = 4;
                        fighter.velocityX = 0;
                        fighter.projectile.speed = 0;
                        break specials;
                    }
                case 8:
                    {
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                || !matchMove((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                                && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                    || !matchMove((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                        || !matchMove((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                            || !matchMove((byte) 0, (byte) 1, (byte) 9, (byte) 127, fighter.facing, 1000, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                || !matchMove((byte) 0, (byte) 1, (byte) 10, (byte) 127, fighter.facing, 1000, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                    || !matchMove((byte) 0, (byte) 1, (byte) 11, (byte) 127, fighter.facing, 1000, 250))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                        || !matchMove((byte) 3, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 0, 350))
                                                        && (!fighter.cpuControlled || fighter.cpuAction != 26)) {
                                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchMove((byte) 3, (byte) 1,
                                                            (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                                            && (!fighter.cpuControlled || fighter.cpuAction != 27)) {
                                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchMove((byte) 3, (byte) 1,
                                                                (byte) 8, (byte) 127, fighter.facing, 0, 350))
                                                                && (!fighter.cpuControlled || fighter.cpuAction != 28)) {
                                                            if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                                                    && (!fighter.cpuControlled && (matchMove((byte) 1, (byte) 8, (byte) 127,
                                                                    (byte) 127, fighter.facing, 1, 350) || matchMove((byte) 0, (byte) 8,
                                                                    (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                                    || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                                                updateFacing(fighter.opponent, false);
                                                                changeAction(fighter, (byte) 39);
                                                                fighter.state = 4;
                                                                fighter.actionStarted = true;
                                                                fighter.loopLimit = 7;
                                                                fighter.velocityX = 0;
                                                                changeAction(fighter.opponent, (byte) 27);
                                                                fighter.opponent.state = 4;
                                                                fighter.opponent.held = true;
                                                                fighter.opponent.collidable = false;
                                                                fighter.opponent.velocityX = 0;
                                                                throwOffset = 12800;
                                                                throwHeight = 59696;
                                                                break;
                                                            }
                                                            break specials;
                                                        }
                                                        changeAction(fighter, (byte) 38);
                                                        fighter.actionStarted = true;
                                                        fighter.loopLimit = 1;
                                                        fighter.state = 4;
                                                        break specials;
                                                    }
                                                    changeAction(fighter, (byte) 37);
                                                    fighter.actionStarted = true;
                                                    fighter.loopLimit = 1;
                                                    fighter.state = 4;
                                                    break specials;
                                                }
                                                changeAction(fighter, (byte) 36);
                                                fighter.actionStarted = true;
                                                fighter.loopLimit = 1;
                                                fighter.state = 4;
                                                break specials;
                                            }
                                            // setupSparks runs after velocityX and state 4 are set
                                            // for every case 8 charge move
                                            changeAction(fighter, (byte) 34);
                                            fighter.actionStarted = true;
                                            fighter.loopLimit = 3;
                                            fighter.velocityX = 3000;
                                            fighter.state = 4;
                                            setupSparks(fighter);
                                            break specials;
                                        }
                                        changeAction(fighter, (byte) 34);
                                        fighter.actionStarted = true;
                                        fighter.loopLimit = 2;
                                        fighter.velocityX = 3000;
                                        fighter.state = 4;
                                        setupSparks(fighter);
                                        break specials;
                                    }
                                    changeAction(fighter, (byte) 34);
                                    fighter.actionStarted = true;
                                    fighter.loopLimit = 1;
                                    fighter.velocityX = 3000;
                                    fighter.state = 4;
                                    setupSparks(fighter);
                                    break specials;
                                }
                                changeAction(fighter, (byte) 32);
                                fighter.actionStarted = true;
                                fighter.loopLimit = 3;
                                fighter.velocityX = 3000;
                                fighter.state = 4;
                                setupSparks(fighter);
                                break specials;
                            }
                            changeAction(fighter, (byte) 32);
                            fighter.actionStarted = true;
                            fighter.loopLimit = 2;
                            fighter.velocityX = 3000;
                            fighter.state = 4;
                            setupSparks(fighter);
                            break specials;
                        }
                        changeAction(fighter, (byte) 32);
                        fighter.actionStarted = true;
                        fighter.loopLimit = 1;
                        fighter.velocityX = 3000;
                        fighter.state = 4;
                        setupSparks(fighter);
                        break specials;
                    }
                case 9:
                    {
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                || !matchMove((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                                && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                    || !matchMove((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                        || !matchMove((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    // any of keys 9, 10, 11 with this pattern starts the same
                                    // move; the CPU code is 23
                                    if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.cpuControlled || !matchMove((byte) 3,
                                            (byte) 2, (byte) 9, (byte) 127, fighter.facing, 1000, 350)
                                            && !matchMove((byte) 3, (byte) 2, (byte) 10, (byte) 127, fighter.facing, 1000, 350)
                                            && !matchMove((byte) 3, (byte) 2, (byte) 11, (byte) 127, fighter.facing, 1000, 350))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                && (matchMove((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                || matchMove((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                            updateFacing(fighter.opponent, false);
                                            toggleFacing(fighter.opponent);
                                            changeAction(fighter, (byte) 45);
                                            fighter.state = 4;
                                            fighter.actionStarted = true;
                                            fighter.loopLimit = 1;
                                            fighter.velocityX = 0;
                                            changeAction(fighter.opponent, (byte) 27);
                                            fighter.opponent.state = 4;
                                            fighter.opponent.velocityX = 0;
                                            break specials;
                                        }
                                        if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                && (matchMove((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1, 350)
                                                || matchMove((byte) 1, (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                            updateFacing(fighter.opponent, false);
                                            toggleFacing(fighter);
                                            int swapX = fighter.opponent.worldX;
                                            fighter.opponent.worldX = fighter.worldX;
                                            fighter.worldX = swapX;
                                            changeAction(fighter, (byte) 45);
                                            fighter.state = 4;
                                            fighter.actionStarted = true;
                                            fighter.loopLimit = 1;
                                            fighter.velocityX = 0;
                                            changeAction(fighter.opponent, (byte) 27);
                                            fighter.opponent.state = 4;
                                            fighter.opponent.velocityX = 0;
                                            break specials;
                                        }
                                        // wall jump off the left edge
                                        if (fighter.state == 2 && fighter.height > 30000 && fighter.velocityY < 0 && fighter.screenX + minInt(stageOffsetX, 0) < 2
                                                && (fighter.velocityX < 0 && fighter.facing == 0 || fighter.velocityX > 0 && fighter.facing == 1)
                                                && (!fighter.cpuControlled && (isMoveActive(5) || isMoveActive(1)) || fighter.cpuControlled && fighter.cpuAction == 33)) {
                                            if (fighter.facing == 1) {
                                                toggleFacing(fighter);
                                            }
                                            changeAction(fighter, (byte) 35);
                                            fighter.velocityY = fighterPhysics[fighter.index][4];
                                            fighter.velocityX = fighterPhysics[fighter.index][2];
                                            break specials;
                                        }
                                        // wall jump off the right edge
                                        if (fighter.state == 2 && fighter.height > 30000 && fighter.velocityY < 0
                                                && minInt(screenWidth, 256) - minInt(stageOffsetX, 0) - fighter.screenX - fighterBoxes[fighter.index][2] < 2
                                                && (fighter.velocityX < 0 && fighter.facing == 1 || fighter.velocityX > 0 && fighter.facing == 0)
                                                && (!fighter.cpuControlled && (isMoveActive(4) || isMoveActive(0)) || fighter.cpuControlled && fighter.cpuAction == 32)) {
                                            if (fighter.facing == 0) {
                                                toggleFacing(fighter);
                                            }
                                            changeAction(fighter, (byte) 35);
                                            fighter.velocityY = fighterPhysics[fighter.index][4];
                                            fighter.velocityX = fighterPhysics[fighter.index][2];
                                        }
                                        break specials;
                                    }
                                    changeAction(fighter, (byte) 36);
                                    fighter.state = 4;
                                    fighter.actionStarted = true;
                                    fighter.loopLimit = 1;
                                    // horizontal speed scales with the gap between the fighters; a
                                    // 64000 gap gives 4000. velocityY is multiplied before
                                    // dividing to keep precision, so a jump speed of 15000 gives
                                    // 20000
                                    fighter.velocityX = absValue(fighter.worldX - fighter.opponent.worldX) / 16;
                                    fighter.velocityY = 4 * fighterPhysics[fighter.index][4] / 3;
                                    break specials;
                                }
                                changeAction(fighter, (byte) 32);
                                fighter.state = 4;
                                fighter.actionStarted = true;
                                fighter.loopLimit = 3;
                                fighter.velocityX = 0;
                                fighter.velocityY = 0;
                                fighter.collidable = false;
                                fighter.height = 1;
                                fighter.held = true;
                                break specials;
                            }
                            changeAction(fighter, (byte) 32);
                            fighter.state = 4;
                            fighter.actionStarted = true;
                            fighter.loopLimit = 2;
                            fighter.velocityX = 0;
                            fighter.velocityY = 0;
                            fighter.collidable = false;
                            fighter.height = 1;
                            fighter.held = true;
                            break specials;
                        }
                        changeAction(fighter, (byte) 32);
                        fighter.state = 4;
                        fighter.actionStarted = true;
                        fighter.loopLimit = 1;
                        fighter.velocityX = 0;
                        fighter.velocityY = 0;
                        fighter.collidable = false;
                        fighter.height = 1;
                        fighter.held = true;
                        break specials;
                    }
                case 10:
                    {
                        if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                || !matchMove((byte) 3, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 0, 500)) && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                    || !matchMove((byte) 3, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                        || !matchMove((byte) 3, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 0, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                            || !matchMove((byte) 3, (byte) 1, (byte) 9, (byte) 127, fighter.facing, 0, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                                || !matchMove((byte) 3, (byte) 1, (byte) 10, (byte) 127, fighter.facing, 0, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 || fighter.projectile.frame != 127 || (fighter.cpuControlled
                                                    || !matchMove((byte) 3, (byte) 1, (byte) 11, (byte) 127, fighter.facing, 0, 250))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                // allowed on the ground (height 0) or airborne below
                                                // 12000 while velocityY is above 0. Any of keys 9,
                                                // 10, 11 with (3, 5) starts it, and the CPU code is
                                                // 29
                                                if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.projectile.frame != 127
                                                        || fighter.height != 0 && (fighter.height >= 12000 || fighter.velocityY <= 0) || (fighter.cpuControlled
                                                        || !matchMove((byte) 3, (byte) 5, (byte) 9, (byte) 127, fighter.facing, 0, 350)
                                                        && !matchMove((byte) 3, (byte) 5, (byte) 10, (byte) 127, fighter.facing, 0, 350)
                                                        && !matchMove((byte) 3, (byte) 5, (byte) 11, (byte) 127, fighter.facing, 0, 350))
                                                        && (!fighter.cpuControlled || fighter.cpuAction != 29)) {
                                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchMove((byte) 1, (byte) 3,
                                                            (byte) 6, (byte) 127, fighter.facing, 0, 500))
                                                            && (!fighter.cpuControlled || fighter.cpuAction != 26)) {
                                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchMove((byte) 1, (byte) 3,
                                                                (byte) 7, (byte) 127, fighter.facing, 0, 350))
                                                                && (!fighter.cpuControlled || fighter.cpuAction != 27)) {
                                                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled || !matchMove((byte) 1,
                                                                    (byte) 3, (byte) 8, (byte) 127, fighter.facing, 0, 250))
                                                                    && (!fighter.cpuControlled || fighter.cpuAction != 28)) {
                                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                                                        && (!fighter.cpuControlled && (matchMove((byte) 0, (byte) 7, (byte) 127,
                                                                        (byte) 127, fighter.facing, 1, 350) || matchMove((byte) 0,
                                                                        (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                                        || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                                                    updateFacing(fighter.opponent, false);
                                                                    changeAction(fighter, (byte) 45);
                                                                    fighter.state = 4;
                                                                    fighter.actionStarted = true;
                                                                    fighter.velocityX = 0;
                                                                    changeAction(fighter.opponent, (byte) 27);
                                                                    fighter.opponent.state = 4;
                                                                    fighter.opponent.velocityX = 0;
                                                                    fighter.opponent.collidable = false;
                                                                    fighter.opponent.held = true;
                                                                    throwOffset = 16896;
                                                                    throwHeight = 58240;
                                                                    break;
                                                                }
                                                                if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1)
                                                                        && (!fighter.cpuControlled && (matchMove((byte) 1, (byte) 7, (byte) 127,
                                                                        (byte) 127, fighter.facing, 1, 350) || matchMove((byte) 1,
                                                                        (byte) 8, (byte) 127, (byte) 127, fighter.facing, 1, 350))
                                                                        || fighter.cpuControlled && fighter.cpuAction == 18)) {
                                                                    updateFacing(fighter.opponent, false);
                                                                    toggleFacing(fighter);
                                                                    toggleFacing(fighter.opponent);
                                                                    int swapX = fighter.opponent.worldX;
                                                                    fighter.opponent.worldX = fighter.worldX;
                                                                    fighter.worldX = swapX;
                                                                    changeAction(fighter, (byte) 45);
                                                                    fighter.state = 4;
                                                                    fighter.actionStarted = true;
                                                                    fighter.velocityX = 0;
                                                                    changeAction(fighter.opponent, (byte) 27);
                                                                    fighter.opponent.state = 4;
                                                                    fighter.opponent.velocityX = 0;
                                                                    fighter.opponent.collidable = false;
                                                                    fighter.opponent.held = true;
                                                                    throwOffset = 16896;
                                                                    throwHeight = 58240;
                                                                    break;
                                                                }
                                                                break specials;
                                                            }
                                                            changeAction(fighter, (byte) 38);
                                                            fighter.actionStarted = true;
                                                            fighter.velocityY = 14000;
                                                            fighter.velocityX = 2734;
                                                            break specials;
                                                        }
                                                        changeAction(fighter, (byte) 38);
                                                        fighter.actionStarted = true;
                                                        fighter.velocityY = 11000;
                                                        fighter.velocityX = 1953;
                                                        break specials;
                                                    }
                                                    changeAction(fighter, (byte) 38);
                                                    fighter.actionStarted = true;
                                                    fighter.velocityY = 8000;
                                                    fighter.velocityX = 1172;
                                                    break specials;
                                                }
                                                changeAction(fighter, (byte) 36);
                                                fighter.state = 4;
                                                fighter.actionStarted = true;
                                                fighter.collidable = false;
                                                fighter.loopLimit = 1;
                                                break specials;
                                            }
                                            changeAction(fighter, (byte) 34);
                                            fighter.actionStarted = true;
                                            fighter.loopLimit = 5;
                                            fighter.velocityX = 0;
                                            fighter.projectile.speed = 3125;
                                            break specials;
                                        }
                                        changeAction(fighter, (byte) 34);
                                        fighter.actionStarted = true;
                                        fighter.loopLimit = 5;
                                        fighter.velocityX = 0;
                                        fighter.projectile.speed = 2344;
                                        break specials;
                                    }
                                    changeAction(fighter, (byte) 34);
                                    fighter.actionStarted = true;
                                    fighter.loopLimit = 5;
                                    fighter.velocityX = 0;
                                    fighter.projectile.speed = 1526;
                                    break specials;
                                }
                                changeAction(fighter, (byte) 32);
                                fighter.actionStarted = true;
                                fighter.loopLimit = 5;
                                fighter.velocityX = 0;
                                fighter.projectile.speed = 3125;
                                break specials;
                            }
                            changeAction(fighter, (byte) 32);
                            fighter.actionStarted = true;
                            fighter.loopLimit = 5;
                            fighter.velocityX = 0;
                            fighter.projectile.speed = 2344;
                            break specials;
                        }
                        changeAction(fighter, (byte) 32);
                        fighter.actionStarted = true;
                        fighter.loopLimit = 5;
                        fighter.velocityX = 0;
                        fighter.projectile.speed = 1526;
                        break specials;
                    }
                case 11:
                    {
                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                || !matchMove((byte) 0, (byte) 1, (byte) 6, (byte) 127, fighter.facing, 1000, 500))
                                && (!fighter.cpuControlled || fighter.cpuAction != 20)) {
                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                    || !matchMove((byte) 0, (byte) 1, (byte) 7, (byte) 127, fighter.facing, 1000, 350))
                                    && (!fighter.cpuControlled || fighter.cpuAction != 21)) {
                                if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                        || !matchMove((byte) 0, (byte) 1, (byte) 8, (byte) 127, fighter.facing, 1000, 250))
                                        && (!fighter.cpuControlled || fighter.cpuAction != 22)) {
                                    if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                            || !matchMove((byte) 0, (byte) 1, (byte) 9, (byte) 127, fighter.facing, 1000, 500))
                                            && (!fighter.cpuControlled || fighter.cpuAction != 23)) {
                                        if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                || !matchMove((byte) 0, (byte) 1, (byte) 10, (byte) 127, fighter.facing, 1000, 350))
                                                && (!fighter.cpuControlled || fighter.cpuAction != 24)) {
                                            if (fighter.state != 0 && fighter.state != 1 || (fighter.cpuControlled
                                                    || !matchMove((byte) 0, (byte) 1, (byte) 11, (byte) 127, fighter.facing, 1000, 250))
                                                    && (!fighter.cpuControlled || fighter.cpuAction != 25)) {
                                                if (fighter.state != 0 && fighter.state != 1 && fighter.state != 2 || fighter.height >= 12000 || (fighter.cpuControlled
                                                        || !matchMove((byte) 3, (byte) 2, (byte) 9, (byte) 127, fighter.facing, 1000, 350)
                                                        && !matchMove((byte) 3, (byte) 2, (byte) 10, (byte) 127, fighter.facing, 1000,
                                                        350) && !matchMove((byte) 3, (byte) 2, (byte) 11, (byte) 127, fighter.facing,
                                                        1000, 350)) && (!fighter.cpuControlled || fighter.cpuAction != 26)) {
                                                    // follow-ups from anim 38 once it reaches frame 2.
                                                    // The CPU test is the same in all three, so the CPU
                                                    // always takes this first one (anim 39) while height
                                                    // is below 75000
                                                    if (fighter.action == 38 && fighter.animFrame >= 2
                                                            && (!fighter.cpuControlled && isMoveActive(6) || fighter.cpuControlled && fighter.height < 75000)) {
                                                        changeAction(fighter, (byte) 39);
                                                        fighter.actionStarted = true;
                                                        fighter.loopLimit = 1;
                                                        fighter.state = 4;
                                                        break specials;
                                                    }
                                                    if (fighter.action == 38 && fighter.animFrame >= 2
                                                            && (!fighter.cpuControlled && isMoveActive(7) || fighter.cpuControlled && fighter.height < 75000)) {
                                                        changeAction(fighter, (byte) 40);
                                                        fighter.actionStarted = true;
                                                        fighter.loopLimit = 1;
                                                        fighter.state = 4;
                                                        break specials;
                                                    }
                                                    if (fighter.action == 38 && fighter.animFrame >= 2
                                                            && (!fighter.cpuControlled && isMoveActive(8) || fighter.cpuControlled && fighter.height < 75000)) {
                                                        changeAction(fighter, (byte) 41);
                                                        fighter.actionStarted = true;
                                                        fighter.loopLimit = 1;
                                                        fighter.state = 4;
                                                        break specials;
                                                    }
                                                    // both throws share the tail below. The else path
                                                    // leaves with break specials when the reverse throw
                                                    // does not match either
                                                    if (fighter.state == 0 && throwRange != 0 && (fighter.opponent.state == 0 || fighter.opponent.state == 1) && (!fighter.cpuControlled
                                                            && (matchMove((byte) 0, (byte) 7, (byte) 127, (byte) 127, fighter.facing, 1,
                                                            350) || matchMove((byte) 0, (byte) 8, (byte) 127, (byte) 127, fighter.facing,
                                                            1, 350)) || fighter.cpuControlled && fighter.cpuAction == 19)) {
                                                        updateFacing(fighter.opponent, false);
                                                        changeAction(fighter, (byte) 45);
                                                        fighter.state = 4;
                                                        fighter.actionStarted = true;
                                                        fighter.velocityX = 0;
                                                        changeAction(fighter.opponent, (byte) 27);
                                                    } else {
                                                        if (fighter.state != 0 || throwRange == 0 || fighter.opponent.state != 0 && fighter.opponent.state != 1 || (fighter.cpuControlled
                                                                || !matchMove((byte) 1, (byte) 7, (byte) 127, (byte) 127, fighter.facing,
                                                                1, 350) && !matchMove((byte) 1, (byte) 8, (byte) 127,
                                                                (byte) 127, fighter.facing, 1, 350)) && (!fighter.cpuControlled || fighter.cpuAction != 18)) {
                                                            break specials;
                                                        }
                                                        updateFacing(fighter.opponent, false);
                                                        toggleFacing(fighter);
                                                        toggleFacing(fighter.opponent);
                                                        int swapX = fighter.opponent.worldX;
                                                        fighter.opponent.worldX = fighter.worldX;
                                                        fighter.worldX = swapX;
                                                        changeAction(fighter, (byte) 45);
                                                        fighter.state = 4;
                                                        fighter.actionStarted = true;
                                                        fighter.velocityX = 0;
                                                        changeAction(fighter.opponent, (byte) 27);
                                                    }
                                                    fighter.opponent.state = 4;
                                                    fighter.opponent.velocityX = 0;
                                                    // only this case resets the opponent's height before
                                                    // the throw
                                                    fighter.opponent.height = 0;
                                                    fighter.opponent.collidable = false;
                                                    fighter.opponent.held = true;
                                                    throwOffset = 17408;
                                                    throwHeight = 56784;
                                                    break;
                                                }
                                                changeAction(fighter, (byte) 37);
                                                fighter.state = 4;
                                                fighter.actionStarted = true;
                                                fighter.loopLimit = 1;
                                                // a 60000 gap gives velocityX 5000
                                                fighter.velocityX = absValue(fighter.worldX - fighter.opponent.worldX) / 12;
                                                fighter.velocityY = fighterPhysics[fighter.index][4];
                                                break specials;
                                            }
                                            changeAction(fighter, (byte) 35);
                                            fighter.actionStarted = true;
                                            fighter.loopLimit = 1;
                                            fighter.velocityX = 4500;
                                            fighter.state = 4;
                                            fighter.height = 1;
                                            fighter.held = true;
                                            break specials;
                                        }
                                        changeAction(fighter, (byte) 35);
                                        fighter.actionStarted = true;
                                        fighter.loopLimit = 1;
                                        fighter.velocityX = 3750;
                                        fighter.state = 4;
                                        fighter.height = 1;
                                        fighter.held = true;
                                        break specials;
                                    }
                                    changeAction(fighter, (byte) 35);
                                    fighter.actionStarted = true;
                                    fighter.loopLimit = 1;
                                    fighter.velocityX = 3000;
                                    fighter.state = 4;
                                    fighter.height = 1;
                                    fighter.held = true;
                                    break specials;
                                }
                                changeAction(fighter, (byte) 32);
                                fighter.actionStarted = true;
                                fighter.loopLimit = 4;
                                fighter.velocityX = 2500;
                                fighter.state = 4;
                                fighter.height = 1;
                                fighter.held = true;
                                break specials;
                            }
                            changeAction(fighter, (byte) 32);
                            fighter.actionStarted = true;
                            fighter.loopLimit = 3;
                            fighter.velocityX = 2500;
                            fighter.state = 4;
                            fighter.height = 1;
                            fighter.held = true;
                            break specials;
                        }
                        changeAction(fighter, (byte) 32);
                        fighter.actionStarted = true;
                        fighter.loopLimit = 2;
                        fighter.velocityX = 2500;
                        fighter.state = 4;
                        fighter.height = 1;
                        fighter.held = true;
                        break specials;
                    }
                // a index outside 0..11 has no specials or throws and goes straight to the normal
                // moves
                default:
                    break specials;
            }
            // reached only by a plain break out of the switch, so placeHorizontal runs once per throw.
            // Throws that call placeHorizontal themselves (case 2, case 4) leave with break specials so
            // it is not run a second time
            placeHorizontal(fighter, fighter.opponent, throwOffset, throwHeight);
        }
        // a special has started. A human's history is cleared unless the move asked to keep it,
        // and the stamp of the newest entry is recorded. The CPU's pending action is consumed
        // instead
        if (fighter.actionStarted) {
            if (!fighter.cpuControlled) {
                if (clearHistory != 0) {
                    resetInputHistory();
                }
                fighter.moveId = inputStamp;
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
            // 0 when facing is 0 or key 1 when facing is 1. Key 3, or the CPU's aiTable column 1,
            // toggles between anims 7 and 6
            if (fighter.action == 27 || fighter.action == 28 || fighter.action == 7 || fighter.action == 6) {
                if (fighter.cpuControlled || !fighter.cpuControlled && (fighter.facing == 0 && isMoveActive(0) || fighter.facing == 1 && isMoveActive(1))) {
                    fighter.guarding = 1;
                }
                // cpuAction must be tested against 127 (no pending action) before it is used as a
                // row of aiTable
                if (fighter.action == 7 && (!fighter.cpuControlled && isMoveActive(3) || fighter.cpuControlled && fighter.cpuAction != 127 && fighter.aiTable[fighter.cpuAction][1] == 1)) {
                    changeAction(fighter, (byte) 6);
                    fighter.actionStarted = true;
                } else if (fighter.action == 6 && (!fighter.cpuControlled && isMoveActive(3) || fighter.cpuControlled && fighter.cpuAction != 127 && fighter.aiTable[fighter.cpuAction][1] == 0)) {
                    changeAction(fighter, (byte) 7);
                    fighter.actionStarted = true;
                }
            }
        } else if (fighter.state == 2) {
            // airborne normals are allowed only while velocityY is below 0 or height is above
            // 25000. Otherwise anim 20 is forced, unless a special in 32..41 is playing
            if (fighter.velocityY >= 0 && fighter.height <= 25000) {
                if (fighter.action < 32 || fighter.action > 41) {
                    changeAction(fighter, (byte) 20);
                }
            } else if (!fighter.cpuControlled && isMoveActive(6) || fighter.cpuControlled && fighter.cpuAction == 12) {
                // keys 6..11 map to air anims 21..26, and cpuAction 12..17 are the CPU's copies of
                // the same six buttons
                changeAction(fighter, (byte) 21);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
            } else if (!fighter.cpuControlled && isMoveActive(7) || fighter.cpuControlled && fighter.cpuAction == 13) {
                changeAction(fighter, (byte) 22);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
            } else if (!fighter.cpuControlled && isMoveActive(8) || fighter.cpuControlled && fighter.cpuAction == 14) {
                changeAction(fighter, (byte) 23);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
            } else if (!fighter.cpuControlled && isMoveActive(9) || fighter.cpuControlled && fighter.cpuAction == 15) {
                changeAction(fighter, (byte) 24);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
            } else if (!fighter.cpuControlled && isMoveActive(10) || fighter.cpuControlled && fighter.cpuAction == 16) {
                changeAction(fighter, (byte) 25);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
            } else if (!fighter.cpuControlled && isMoveActive(11) || fighter.cpuControlled && fighter.cpuAction == 17) {
                changeAction(fighter, (byte) 26);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
            }
        } else if (fighter.state == 1) {
            // a neutral jump from crouching is human only; the CPU has no code for it
            if (fighter.action == 5 && !fighter.cpuControlled && isMoveActive(2)) {
                changeAction(fighter, (byte) 9);
                fighter.velocityY = fighterPhysics[fighter.index][4];
            } else if (fighter.action == 5 && (!fighter.cpuControlled && isMoveActive(5) || fighter.cpuControlled && fighter.cpuAction == 33)) {
                changeAction(fighter, (byte) 9);
                // keys 5 and 4 are mirrored by facing. Key 5 takes fighterPhysics entry 2 when facing
                // is 0 and entry 3 when facing is 1; key 4 does the reverse
                if (fighter.facing == 0) {
                    fighter.velocityX = fighterPhysics[fighter.index][2];
                } else {
                    fighter.velocityX = fighterPhysics[fighter.index][3];
                }
                fighter.velocityY = fighterPhysics[fighter.index][4];
            } else if (fighter.action == 5 && (!fighter.cpuControlled && isMoveActive(4) || fighter.cpuControlled && fighter.cpuAction == 32)) {
                changeAction(fighter, (byte) 9);
                if (fighter.facing == 0) {
                    fighter.velocityX = fighterPhysics[fighter.index][3];
                } else {
                    fighter.velocityX = fighterPhysics[fighter.index][2];
                }
                fighter.velocityY = fighterPhysics[fighter.index][4];
            } else if (fighter.cpuControlled && fighter.action == 5 && fighter.cpuAction != 127 && fighter.aiTable[fighter.cpuAction][1] == 2) {
                // a CPU jump chosen through aiTable column 1 value 2 always takes fighterPhysics
                // entry 2, whatever its facing
                changeAction(fighter, (byte) 9);
                fighter.velocityX = fighterPhysics[fighter.index][2];
                fighter.velocityY = fighterPhysics[fighter.index][4];
            } else if (!fighter.cpuControlled && isMoveActive(6) || fighter.cpuControlled && fighter.cpuAction == 6) {
                // keys 6..11 map to crouching anims 11, 12, 13, 17, 18, 19, and cpuAction 6..11
                // are the CPU's copies. Each stops horizontal motion
                changeAction(fighter, (byte) 11);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (!fighter.cpuControlled && isMoveActive(7) || fighter.cpuControlled && fighter.cpuAction == 7) {
                changeAction(fighter, (byte) 12);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (!fighter.cpuControlled && isMoveActive(8) || fighter.cpuControlled && fighter.cpuAction == 8) {
                changeAction(fighter, (byte) 13);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (!fighter.cpuControlled && isMoveActive(9) || fighter.cpuControlled && fighter.cpuAction == 9) {
                changeAction(fighter, (byte) 17);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (!fighter.cpuControlled && isMoveActive(10) || fighter.cpuControlled && fighter.cpuAction == 10) {
                changeAction(fighter, (byte) 18);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (!fighter.cpuControlled && isMoveActive(11) || fighter.cpuControlled && fighter.cpuAction == 11) {
                changeAction(fighter, (byte) 19);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (fighter.action == 5 && (!fighter.cpuControlled && (isMoveActive(3) || fighter.facing == 0 && isMoveActive(1) || fighter.facing == 1 && isMoveActive(0))
                    || fighter.cpuControlled && fighter.cpuAction != 127 && fighter.aiTable[fighter.cpuAction][1] == 0)) {
                // anim 5 moves on to anim 10 with key 3 or the key that depends on facing;
                // horizontal motion stops
                changeAction(fighter, (byte) 10);
                fighter.velocityX = 0;
                if (isMoveActive(3)) {
                    fighter.actionStarted = true;
                }
            } else if (!fighter.cpuControlled && isMoveActive(0)) {
                // crouching with key 0 guards only when facing is 0, and the next branch guards
                // with key 1 only when facing is 1
                fighter.velocityX = 0;
                changeAction(fighter, (byte) 5);
                if (fighter.facing == 0) {
                    fighter.guarding = 1;
                }
            } else if (!fighter.cpuControlled && isMoveActive(1)) {
                fighter.velocityX = 0;
                changeAction(fighter, (byte) 5);
                if (fighter.facing == 1) {
                    fighter.guarding = 1;
                }
            } else {
                // with no key matched, crouching stays on anim 5, and the CPU always guards here
                changeAction(fighter, (byte) 5);
                fighter.velocityX = 0;
                if (fighter.cpuControlled) {
                    fighter.guarding = 1;
                }
            }
        } else if (fighter.state == 0) {
            // walking is allowed from anims 0, 1 and 7, but anim 7 keeps its current velocityX.
            // Facing picks fighterPhysics entry 1 or 0. A human guards only on the key that sets
            // guarding for its facing, and the CPU guards on either walk
            if ((fighter.action == 1 || fighter.action == 0 || fighter.action == 7) && (!fighter.cpuControlled && isMoveActive(0) || fighter.cpuControlled && fighter.cpuAction == 30)) {
                if (fighter.facing == 0) {
                    if (fighter.action != 7) {
                        fighter.velocityX = fighterPhysics[fighter.index][1];
                    }
                    fighter.guarding = 1;
                } else {
                    if (fighter.action != 7) {
                        fighter.velocityX = fighterPhysics[fighter.index][0];
                    }
                    if (fighter.cpuControlled) {
                        fighter.guarding = 1;
                    }
                }
                changeAction(fighter, (byte) 1);
            } else if ((fighter.action == 1 || fighter.action == 0 || fighter.action == 7) && (!fighter.cpuControlled && isMoveActive(1) || fighter.cpuControlled && fighter.cpuAction == 31)) {
                // the mirror of the walk above, with the speed entries and the guarding key
                // swapped by facing
                if (fighter.facing == 0) {
                    if (fighter.action != 7) {
                        fighter.velocityX = fighterPhysics[fighter.index][0];
                    }
                    if (fighter.cpuControlled) {
                        fighter.guarding = 1;
                    }
                } else {
                    if (fighter.action != 7) {
                        fighter.velocityX = fighterPhysics[fighter.index][1];
                    }
                    fighter.guarding = 1;
                }
                changeAction(fighter, (byte) 1);
            } else if (!fighter.cpuControlled && isMoveActive(6) || fighter.cpuControlled && fighter.cpuAction == 0) {
                // keys 6..11 map to standing anims 2, 3, 4, 14, 15, 16, and cpuAction 0..5 are the
                // CPU's copies
                changeAction(fighter, (byte) 2);
                fighter.velocityX = 0;
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
            } else if (!fighter.cpuControlled && isMoveActive(7) || fighter.cpuControlled && fighter.cpuAction == 1) {
                changeAction(fighter, (byte) 3);
                fighter.velocityX = 0;
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
            } else if (!fighter.cpuControlled && isMoveActive(8) || fighter.cpuControlled && fighter.cpuAction == 2) {
                changeAction(fighter, (byte) 4);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (!fighter.cpuControlled && isMoveActive(9) || fighter.cpuControlled && fighter.cpuAction == 3) {
                changeAction(fighter, (byte) 14);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (!fighter.cpuControlled && isMoveActive(10) || fighter.cpuControlled && fighter.cpuAction == 4) {
                changeAction(fighter, (byte) 15);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if (!fighter.cpuControlled && isMoveActive(11) || fighter.cpuControlled && fighter.cpuAction == 5) {
                changeAction(fighter, (byte) 16);
                fighter.actionStarted = true;
                fighter.cpuAction = 127;
                fighter.velocityX = 0;
            } else if ((fighter.action == 0 || fighter.action == 1) && !fighter.cpuControlled && isMoveActive(2)) {
                // a neutral jump is human only and allowed only from anims 0 and 1; horizontal
                // velocity is cleared first
                changeAction(fighter, (byte) 9);
                fighter.velocityX = 0;
                fighter.velocityY = fighterPhysics[fighter.index][4];
            } else if ((fighter.action == 0 || fighter.action == 1) && (!fighter.cpuControlled && isMoveActive(5) || fighter.cpuControlled && fighter.cpuAction == 33)) {
                changeAction(fighter, (byte) 9);
                if (fighter.facing == 0) {
                    fighter.velocityX = fighterPhysics[fighter.index][2];
                } else {
                    fighter.velocityX = fighterPhysics[fighter.index][3];
                }
                fighter.velocityY = fighterPhysics[fighter.index][4];
            } else if ((fighter.action == 0 || fighter.action == 1) && (!fighter.cpuControlled && isMoveActive(4) || fighter.cpuControlled && fighter.cpuAction == 32)) {
                changeAction(fighter, (byte) 9);
                if (fighter.facing == 0) {
                    fighter.velocityX = fighterPhysics[fighter.index][3];
                } else {
                    fighter.velocityX = fighterPhysics[fighter.index][2];
                }
                fighter.velocityY = fighterPhysics[fighter.index][4];
            } else if ((fighter.action == 0 || fighter.action == 1) && (!fighter.cpuControlled && isMoveActive(3) || fighter.cpuControlled && fighter.cpuAction != 127 && fighter.aiTable[fighter.cpuAction][1] == 1)) {
                // key 3, or the CPU's aiTable column 1 value 1, starts anim 8 from anims 0 or 1
                changeAction(fighter, (byte) 8);
                fighter.actionStarted = true;
                fighter.velocityX = 0;
            } else if (fighter.cpuControlled && fighter.action == 0 && fighter.cpuAction != 127 && fighter.aiTable[fighter.cpuAction][1] == 2) {
                // the CPU's forward jump from standing starts only from anim 0, not 1
                changeAction(fighter, (byte) 9);
                fighter.velocityX = fighterPhysics[fighter.index][2];
                fighter.velocityY = fighterPhysics[fighter.index][4];
            } else {
                fighter.velocityX = 0;
                changeAction(fighter, (byte) 0);
                if (fighter.cpuControlled) {
                    fighter.guarding = 1;
                }
            }
        }
        // CPU guarding is kept only in anims 0, 1, 27, 28, 5, 7 and 6, and cleared in every other
        // animation
        if (fighter.cpuControlled) {
            if (fighter.action != 0 && fighter.action != 1 && fighter.action != 27 && fighter.action != 28 && fighter.action != 5 && fighter.action != 7 && fighter.action != 6) {
                fighter.guarding = 0;
                return;
            }
            // the CPU stops guarding only when jumping over an incoming projectile at mid range
            if (fighter.cpuAction != 32 && fighter.cpuAction != 33 || fighter.opponent.projectile.frame == 127 || absValue(fighter.opponent.projectile.posX - fighter.worldX) <= 15000
                    || absValue(fighter.opponent.projectile.posX - fighter.worldX) >= 40000
                    || (fighter.opponent.projectile.side != 0 || fighter.worldX <= fighter.opponent.projectile.posX) && (fighter.opponent.projectile.side != 1 || fighter.worldX >= fighter.opponent.projectile.posX)) {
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
        // leaves moveId as it was
        if (fighter.actionStarted) {
            fighter.moveId = inputStamp;
        }
    }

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
            drawString("VS", centerX, player.baseY - (fighterMoveParams[0][2] * 90 >> 16), bannerFontStyle, 32);
            updateView(true);
        }
        if ((gameState & 0x800) == 0 && (gameState & 0x8000) == 0)
        {
            labelStartY = labelY((short) 0);
            // Bar length in pixels. With winMarkW 11 and screenWidth 240 it is min(109 - 24, 117 -
            // 24) = 85. The shift binds after the subtraction, so the width term is (screenWidth -
            // 22) / 2.
            int barLength = minInt((screenWidth - 6 - 16 >> 1) - (winMarkW + 1) * 2, 117 - (winMarkW + 1) * 2);
            short leftIconX  = (short) (centerX - 16/2);
            short rightIconX = (short) (centerX + 16/2);
            drawImageRegion(4, leftIconX, labelStartY, 16, 14, 0, 36, 0);
            if (256 <= screenWidth)
            {
                drawCharsTerminated(labelText[player.index], stageOffsetX + 1, labelStartY + 14 + 1, nameFontStyle, 16);
                drawCharsTerminated(labelText[opponent.index], stageOffsetX + 256 - 1, labelStartY + 14 + 1, nameFontStyle, 64);
            }
            else if (barLength < (fontCharWidths[nameFontStyle] + 1) * 7)
            {
                drawCharsTerminated(labelText[player.index], screenWidth / 4, labelStartY + 14 + 1, nameFontStyle, 32);
                drawCharsTerminated(labelText[opponent.index], screenWidth * 3 / 4, labelStartY + 14 + 1, nameFontStyle, 32);
            }
            else
            {
                // names beside the health bars
                drawCharsTerminated(labelText[player.index], leftIconX - barLength, labelStartY + 14 + 1, nameFontStyle, 16); // left
                drawCharsTerminated(labelText[opponent.index], rightIconX + barLength, labelStartY + 14 + 1, nameFontStyle, 64); // right
            }
            if (menus[1].items[1].selected == 0)
            {
                // roundTimer is in milliseconds: 45300 shows "45". This gives a single digit only
                // while the timer is below 100000.
                drawCharAt((char)('0' + roundTimer / 10000L), centerX - charWidth, labelStartY + 14 + 3, fontStyle); // tens
                drawCharAt((char)('0' + roundTimer % 10000L / 1000L), centerX, labelStartY + 14 + 3, fontStyle); // one's place
            }
            else
            {
                drawCharAt('|', centerX - charWidth/2, labelStartY + 14+3, fontStyle);
            }
            setDrawColor(240, 64, 0, true);
            drawBox(leftIconX-barLength, labelStartY+3, barLength, 8); // left bar background
            drawBox(rightIconX,           labelStartY+3, barLength, 8); // right bar background

            setDrawColor(240, 240, 240, true); // Edge set white
            drawLine(leftIconX - barLength -1, labelStartY + 3, // left
                     leftIconX - barLength -1, labelStartY+3 + 8-1);
            drawLine(leftIconX - barLength,    labelStartY + 2, // left
                     leftIconX          -1, labelStartY   + 2);
            drawLine(leftIconX - barLength,    labelStartY+3 + 8, // left
                     leftIconX-1,              labelStartY + 3+8);
            drawLine(rightIconX + barLength,   labelStartY + 3,         // right
                     rightIconX+barLength, labelStartY+3+8-1);
            drawLine(rightIconX,               labelStartY+2,        // right
                     rightIconX+barLength -1, labelStartY + 2);
            drawLine(rightIconX,               labelStartY+3+8,
                     rightIconX+barLength -1, labelStartY+3+8);

            setDrawColor(240, 216, 0, true);
            // A full bar is 96 health. With barLength 85 and 48 health it is 85*48/96 = 42
            // pixels. The left bar grows leftward from the centre icon and the right bar grows
            // rightward. Drawing the red background first leaves the lost part visible.
            int playerBarLength = barLength * (player.health + player.recoverableHealth) / 96;
            drawBox(leftIconX-playerBarLength, labelStartY+3, playerBarLength, 8);
            drawBox(rightIconX, labelStartY+3, barLength * (opponent.health + opponent.recoverableHealth) / 96, 8);

            // Round marks are winMarkW+1 pixels apart. On both sides the first win sits farther
            // from the centre and the second one nearer.
            if (player.roundsWon >= 1)
            {
                drawImageRegion(4, leftIconX - barLength -1 - 2* (winMarkW+1), labelStartY+1, winMarkW, winMarkH,winMarkSrcX, winMarkSrcY, 0);
            }
            if (player.roundsWon >= 2)
            {
                drawImageRegion(4, leftIconX - barLength -1 - 1* (winMarkW+1), labelStartY+1, winMarkW, winMarkH,winMarkSrcX, winMarkSrcY, 0);
            }
            if (opponent.roundsWon >= 1)
            {
                drawImageRegion(4, rightIconX + barLength +2 + 1*(winMarkW+1), labelStartY+1, winMarkW, winMarkH,winMarkSrcX, winMarkSrcY, 0);
            }
            if (opponent.roundsWon >= 2)
            {
                drawImageRegion(4, rightIconX + barLength +2, labelStartY+1, winMarkW, winMarkH,winMarkSrcX, winMarkSrcY, 0);
            }
            // score
            if (labelY((short)3) > 0)
            {
              drawString(String.valueOf(score), centerX, labelY((short)3), fontStyle, 32);
            }
        }
        if (gameState == 128) // ROUND n
        {
            drawString("ROUND " + (roundIndex + 1), centerX, centerY - 10, bannerFontStyle, 32);
        }
        if (gameState == 132) // FIGHT!
        {
            drawString("FIGHT!", centerX, centerY - 10, bannerFontStyle, 32);
        }
        if (gameState == 5) // TIME OVER
        {
            drawString("TIME OVER", centerX, labelStartY + 14 + 33, bannerFontStyle, 32);
        }
        if (gameState == 6 || (resultIndex != 0 && (gameState == 271 || gameState == 270)))
        {
            if (resultIndex == 0) // winner's name
            {
                drawString( new String(labelText[player.index]) + " WINS", centerX, labelStartY + 14 + 33, bannerFontStyle, 32);
            }
            else if (resultIndex == 1) // YOU LOSE
            {
                drawString("YOU LOSE", centerX, labelStartY + 14 + 33, bannerFontStyle, 32);
            }
            else if (resultIndex == 2) // DRAW
            {
                drawString("DRAW", centerX, labelStartY + 14 + 33, bannerFontStyle, 32);
            }
            else if (resultIndex == 3) // DOUBLE KO
            {
                drawString("DOUBLE KO", centerX, labelStartY + 14 + 33, bannerFontStyle, 32);
            }
        }
        if (gameState == 11) // PERFECT!
        {
            drawString("PERFECT!", centerX, labelStartY + 14 + 33, bannerFontStyle, 32);
        }
        if (resultIndex == 0)
        {
            if (gameState == 3 || gameState == 12 || gameState == 269 || gameState == 271) // tally
            {
                if (menus[1].items[1].selected == 0)
                {
                    drawString("TIME", centerX - bannerCharWidth, labelStartY + 14 + 23, bannerFontStyle, 64);
                    drawString(String.valueOf(timeBonus), centerX + bannerCharWidth, labelStartY + 14 + 23, bannerFontStyle, 16);
                }
                drawString("VITAL", centerX - bannerCharWidth, labelStartY + 14 + 33, bannerFontStyle, 64);
                drawString(String.valueOf(vitalBonus), centerX + bannerCharWidth, labelStartY + 14 + 33, bannerFontStyle, 16);
            }
            if (gameState == 12 || gameState == 269 || gameState == 271) // final numeric value
            {
                drawString("BONUS", centerX - bannerCharWidth, labelStartY + 14 + 53, bannerFontStyle, 64);
                drawString(String.valueOf(timeBonus + vitalBonus), centerX + bannerCharWidth, labelStartY + 14 + 53, bannerFontStyle, 16);
            }
        }
        if (gameState == 6409 || gameState == 6154 || gameState == 6423)
        {
            // The quote is picked once and kept while winQuote is non-null, so it stays the
            // same from frame to frame. This first pass draws at y 0 only to measure its height.
            if (winQuote == null)
            {
                winQuote = (resultIndex == 0 ? player : opponent).winQuotes[(nextRandomByte() % 2)];
                // Text stays inside the 256-wide stage and at least 10 pixels from each screen
                // edge.
                int start = maxInt(stageOffsetX+2, 10);
                int end   = minInt(stageOffsetX+256-4, screenWidth-10);
                lastDrawnHeight = drawWrappedBytes(winQuote, 0,
                                    start, 0,
                                    start, 0,
                                    end, screenHeight,
                                    bannerFontStyle, 8);
            }
            int start = maxInt(stageOffsetX+2, 10);
            int end   = minInt(stageOffsetX+256-4, screenWidth-10);
            // The quote ends at groundY+64, but its top never rises above y 5.
            int startY = maxInt(groundY+64 - lastDrawnHeight, 5);
            drawWrappedBytes(winQuote, 0,
                                    start, startY,
                                    start, startY,
                                    end,   screenHeight,
                                    bannerFontStyle, 16);
        }
        if (gameState == 26658 || gameState == 26913 || gameState == 26915)
        {
            int offsetY = groundY;
            // Rows are 27 pixels apart. All of them shift up by half of bannerFontHeight.
            drawString("RANKING",  centerX, offsetY+27-bannerFontHeight/2, bannerFontStyle, 32);
            drawString("1ST", centerX-6*(bannerCharWidth+1), offsetY+54-bannerFontHeight/2, bannerFontStyle, 16);
            drawString("2ND", centerX-6*(bannerCharWidth+1), offsetY+81-bannerFontHeight/2, bannerFontStyle, 16);
            drawString("3RD", centerX-6*(bannerCharWidth+1), offsetY+108-bannerFontHeight/2, bannerFontStyle, 16);
            drawString("4TH", centerX-6*(bannerCharWidth+1), offsetY+135-bannerFontHeight/2, bannerFontStyle, 16);
            drawString("5TH", centerX-6*(bannerCharWidth+1), offsetY+162-bannerFontHeight/2, bannerFontStyle, 16);
            drawCharsTerminated(highScoreNames[0], centerX-2*(bannerCharWidth+1), offsetY+54-bannerFontHeight/2, bannerFontStyle, 16);
            drawCharsTerminated(highScoreNames[1], centerX-2*(bannerCharWidth+1), offsetY+81-bannerFontHeight/2, bannerFontStyle, 16);
            drawCharsTerminated(highScoreNames[2], centerX-2*(bannerCharWidth+1), offsetY+108-bannerFontHeight/2, bannerFontStyle, 16);
            drawCharsTerminated(highScoreNames[3], centerX-2*(bannerCharWidth+1), offsetY+135-bannerFontHeight/2, bannerFontStyle, 16);
            drawCharsTerminated(highScoreNames[4], centerX-2*(bannerCharWidth+1), offsetY+162-bannerFontHeight/2, bannerFontStyle, 16);
            drawString(String.valueOf(highScores[0]), centerX+2*(bannerCharWidth+1), offsetY+54-bannerFontHeight/2, bannerFontStyle, 16);
            drawString(String.valueOf(highScores[1]), centerX+2*(bannerCharWidth+1), offsetY+81-bannerFontHeight/2, bannerFontStyle, 16);
            drawString(String.valueOf(highScores[2]), centerX+2*(bannerCharWidth+1), offsetY+108-bannerFontHeight/2, bannerFontStyle, 16);
            drawString(String.valueOf(highScores[3]), centerX+2*(bannerCharWidth+1), offsetY+135-bannerFontHeight/2, bannerFontStyle, 16);
            drawString(String.valueOf(highScores[4]), centerX+2*(bannerCharWidth+1), offsetY+162-bannerFontHeight/2, bannerFontStyle, 16);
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
            int textY = labelY((short) 5);
            // The profile text is clipped to at most three lines below textY, and to 10 pixels above
            // the screen bottom. listOffsetY scrolls it upward.
            int bottomY = minInt(screenHeight - 10, (textY + (fontHeight + 1) * 3) + 1);
            lastDrawnHeight = drawWrappedBytes(player.profileText, 0,
                                 backdropX + 10,  bottomY - listOffsetY,
                                 backdropX + 10,  textY,
                                 backdropX + backdropW - 10, bottomY, 
                                 fontStyle, 16);
        }
        if (gameState == 51101) // name entry
        {
            int textY = labelY((short) 5);
            // resultIndex must be 0..4 here. It indexes highScoreNames below, and any other value
            // leaves the rank prefix unchanged.
            switch (resultIndex)
            {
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
            }
            drawCharsTerminated(nameBuffer, backdropX + 10, textY, fontStyle, 16);
            // The selected initial blinks: it shows during the first 100 ms of every 200 ms. The
            // initials sit in columns 4 to 6, after the three-character rank.
            if (cursorIndex != 0 || nowMillis % 200L < 100L)
            {
                drawCharAt(highScoreNames[resultIndex][0], backdropX + 10 + (charWidth + 1) * 4, textY, fontStyle);
            }
            if (cursorIndex != 1 || nowMillis % 200L < 100L)
            {
                drawCharAt(highScoreNames[resultIndex][1], backdropX + 10 + (charWidth + 1) * 5, textY, fontStyle);
            }
            if (cursorIndex != 2 || nowMillis % 200L < 100L)
            {
                drawCharAt(highScoreNames[resultIndex][2], backdropX + 10 + (charWidth + 1) * 6, textY, fontStyle);
            }
            // Column 7 holds a ']' that appears, blinking, only while the cursor is on it.
            if (cursorIndex == 3 && nowMillis % 200L < 100L)
            {
                drawCharAt(']', backdropX + 10 + (charWidth + 1) * 7, textY, fontStyle);
            }
        }
        // The pause menu is drawn last so it covers everything else.
        if (pauseMenuOpen)
        {
            drawMenuScreen(0);
        }
    }

    // Draws and advances a fighter's hit spark, projectile, dust and stun stars
    private void drawFighterEffects(Fighter fighter)
    {
        // These returns skip both drawing and advancing. The pause check further down stops only
        // the advancing, so a paused fight still shows its effects, frozen.
        if ((gameState & 0x2000) != 0)
        {
            return;
        }
        if ((gameState & 0x200) != 0 && !fighter.cpuControlled)
        {
            return;
        }
        // A frame value of 127 marks an effect as inactive. Every effect is drawn only while its
        // frame is below 127.
        if (fighter.spark.frame < 127)
        {
            drawImageRegion(6, stageOffsetX + fighter.spark.drawX + effectFrames[fighter.spark.kind][fighter.spark.frame][4], fighter.spark.drawY + effectFrames[fighter.spark.kind][fighter.spark.frame][5], effectFrames[fighter.spark.kind][fighter.spark.frame][2], effectFrames[fighter.spark.kind][fighter.spark.frame][3], effectFrames[fighter.spark.kind][fighter.spark.frame][0], effectFrames[fighter.spark.kind][fighter.spark.frame][1], 0);
        }
        if (fighter.projectile.frame < 127)
        {
            // The frame comes from projectile.timer as a 16.16 fraction times the frame count: with 4
            // frames and timer 32768, 4*32768>>16 = 2. The timer is reset at 65534, so the frame
            // stays below the count.
            fighter.projectile.frame = fighter.projectile.timer * effectParams[fighter.projectile.moveId][0] >> 16;
            if (fighter.projectile.side == 0)
            {
                drawImageRegion(9 + fighter.frameOffset, stageOffsetX + fighter.projectile.screenX + effectFrames[fighter.projectile.moveId][fighter.projectile.frame][4], fighter.projectile.screenY + effectFrames[fighter.projectile.moveId][fighter.projectile.frame][5], effectFrames[fighter.projectile.moveId][fighter.projectile.frame][2], effectFrames[fighter.projectile.moveId][fighter.projectile.frame][3], effectFrames[fighter.projectile.moveId][fighter.projectile.frame][0], effectFrames[fighter.projectile.moveId][fighter.projectile.frame][1], 0);
            }
            else
            {
                // Direction 1 uses x offset 6 and a mirrored draw. Index 2 is the frame width,
                // which the off-stage test also uses.
                drawImageRegion(9 + fighter.frameOffset, stageOffsetX + fighter.projectile.screenX + effectFrames[fighter.projectile.moveId][fighter.projectile.frame][6], fighter.projectile.screenY + effectFrames[fighter.projectile.moveId][fighter.projectile.frame][5], effectFrames[fighter.projectile.moveId][fighter.projectile.frame][2], effectFrames[fighter.projectile.moveId][fighter.projectile.frame][3], effectFrames[fighter.projectile.moveId][fighter.projectile.frame][0], effectFrames[fighter.projectile.moveId][fighter.projectile.frame][1], 1);
            }
        }
        for (int i = 0; i < 3; i++)
        {
            // Dust waits until its startTime before it is drawn or advanced. It always uses
            // animation 11.
            if (fighter.sparks[i].frame < 127 && nowMillis > fighter.sparks[i].startTime)
            {
                drawImageRegion(6, stageOffsetX + fighter.sparks[i].x + effectFrames[11][fighter.sparks[i].frame][4], fighter.sparks[i].y + effectFrames[11][fighter.sparks[i].frame][5], effectFrames[11][fighter.sparks[i].frame][2], effectFrames[11][fighter.sparks[i].frame][3], effectFrames[11][fighter.sparks[i].frame][0], effectFrames[11][fighter.sparks[i].frame][1], 0);
            }
        }
        // Stars are drawn only in this state, but their counters below advance for 2 seconds after
        // any stun.
        if (nowMillis - fighter.downedAt < 2000L && gameState == 1153) // stun宣言
        {
            for (int j = 0; j < 3; j++)
            {
                // Counters run 0..19. Values up to 10 use the first star image and higher ones the
                // second, so starOrbit needs at least 20 rows.
                byte starFrame = (byte)(fighter.starSteps[j] <= 10 ? 0 : 1);
                if (fighter.facing == 0)
                {
                    // Body height is scaled by 90/65536: a table value of 65536 lifts the stars 90
                    // pixels.
                    drawImageRegion(6, stageOffsetX + fighter.screenX + starOrbit[fighter.starSteps[j]][0], fighter.baseY - (fighterBodySize[fighter.index][1] * 90 >> 16) + starOrbit[fighter.starSteps[j]][1] - 10, effectFrames[12][starFrame][2], effectFrames[12][starFrame][3], effectFrames[12][starFrame][0], effectFrames[12][starFrame][1], 0);
                }
                else
                {
                    // When facing the other way, x is mirrored within the body width from
                    // fighterBoxes, less the star's own width.
                    drawImageRegion(6, stageOffsetX + fighter.screenX + fighterBoxes[fighter.index][2] - starOrbit[fighter.starSteps[j]][0] - effectFrames[12][starFrame][2], fighter.baseY - (fighterBodySize[fighter.index][1] * 90 >> 16) + starOrbit[fighter.starSteps[j]][1] - 10, effectFrames[12][starFrame][2], effectFrames[12][starFrame][3], effectFrames[12][starFrame][0], effectFrames[12][starFrame][1], 0);
                }
            }
        }
        // Drawing is done above, so pausing freezes spark, projectile, dust and stars in place
        // without hiding them.
        if (pauseMenuOpen)
        {
            return;
        }
        if (fighter.spark.frame < 127)
        {
            fighter.spark.frame++;
            // The spark advances one frame per call and turns inactive once it reaches its frame
            // count.
            if (fighter.spark.frame >= fighter.spark.duration)
            {
                fighter.spark.frame = 127;
            }
        }
        if (fighter.projectile.frame < 127)
        {
            fighter.projectile.timer += scaleByTimer(effectParams[fighter.projectile.moveId][1], effectParams[fighter.projectile.moveId][0]);
            // On wrapping, animation 6 chains into 7 from frame 0. Other animations loop when
            // effectParams[moveId][2] is non-zero and end (frame 127) otherwise.
            if (fighter.projectile.timer >= 65534)
            {
                fighter.projectile.timer = 0;
                if (fighter.projectile.moveId == 6)
                {
                    fighter.projectile.moveId = 7;
                    fighter.projectile.frame = 0;
                }
                else if (effectParams[fighter.projectile.moveId][2] == 0)
                {
                    fighter.projectile.frame = 127;
                }
            }
        }
        if (fighter.projectile.frame < 127)
        {
            if (fighter.projectile.side == 0)
            {
                // Position moves by velocity*frameDelta/64 in long arithmetic, so the speed does not
                // depend on the frame rate.
                fighter.projectile.posX += fighter.projectile.speed * frameDelta >> 6;
            }
            else
            {
                fighter.projectile.posX -= fighter.projectile.speed * frameDelta >> 6;
            }
            // The stage is 256 wide. The projectile ends once its left edge passes the right side
            // or its right edge passes 0.
            if (fighter.projectile.screenX >= 256)
            {
                fighter.projectile.frame = 127;
            }
            else if (fighter.projectile.screenX + effectFrames[fighter.projectile.moveId][fighter.projectile.frame][2] <= 0)
            {
                fighter.projectile.frame = 127;
            }
            else
            {
                // Middle x of the current drawn frame, using the offset that matches the
                // direction.
                fighter.projectile.centerX = fighter.projectile.screenX + (fighter.projectile.side != 0 ? effectFrames[fighter.projectile.moveId][fighter.projectile.frame][6] : effectFrames[fighter.projectile.moveId][fighter.projectile.frame][4]) + effectFrames[fighter.projectile.moveId][fighter.projectile.frame][2] / 2;
            }
        }
        for (int i = 0; i < 3; i++)
        {
            if (fighter.sparks[i].frame < 127 && nowMillis > fighter.sparks[i].startTime)
            {
                // Dust frames advance once per call and are not scaled by time, while position is
                // scaled by frameDelta.
                fighter.sparks[i].frame++;
                if (fighter.sparks[i].frame >= effectParams[11][0])
                {
                    fighter.sparks[i].frame = 127;
                }
                fighter.sparks[i].worldY += fighter.sparks[i].velocity * frameDelta >> 6;
            }
        }
        // STUN宣言
        if (nowMillis - fighter.downedAt < 2000L)
        {
            for (int i = 0; i < 3; i++)
            {
                fighter.starSteps[i]++;
                if (fighter.starSteps[i] >= 20)
                {
                    fighter.starSteps[i] = 0;
                }
            }
        }
    }

	/**
	 * Two one-pixel rings are drawn, each 1 pixel further out than the last. Their edge lines stop
	 * short of the corners, and the four single points round the corners off. When filled is
	 * set, the rectangle itself is filled first.
	 */
	private void drawBorderedBox(int x, int y, int width, int height, boolean filled) {
		if (filled) {
			setDrawColor(64, 96, 96, true);
			drawBox(x, y, width, height);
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
				y += 3 + fontHeight + 1;
				break;
		}

		// && binds tighter than ||. In the pause menu (index 0), rows 1 and 2 (SOUND, VOLUME) get
		// a highlight rectangle; every other row and menu gets the '{' cursor character.
		if (index != 0 || cursorIndex != 1 && cursorIndex != 2) 
			drawCharAt('{', centerX - 4 * charWidth - 2, y + (fontHeight + 1) * cursorIndex, fontStyle);
		 else {
			setDrawColor(64, 64, 64, true);
			drawBox(x - 2, y + (fontHeight + 1) * cursorIndex - 1, width + 4, fontHeight + 2);
		}
		switch (index) {
			case 0:
				drawString("RESUME", centerX, y, fontStyle, 32);
				y += fontHeight + 1;
				drawString("SOUND", x + 2, y, fontStyle, 16);
				// The SOUND and VOLUME rows show the currently selected option labels of items 2
				// and 3 in menus[1].
				drawCharsTerminated(menus[1].items[2].options[menus[1].items[2].selected], x + width - 4, y, fontStyle, 64);
				y += fontHeight + 1;
				drawString("VOLUME", x + 2, y, fontStyle, 16);
				drawCharsTerminated(menus[1].items[3].options[menus[1].items[3].selected], x + width - 4, y, fontStyle, 64);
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

	private void syncSpriteSide(Fighter fighter) {
		// spriteSide catches up with facing only while projectile.frame is 127 and the enemy is
		// not stunned.
		if (fighter.facing != fighter.spriteSide && fighter.projectile.frame == 127 && !fighter.opponent.stunned) 
		    fighter.spriteSide = fighter.facing;		
	}

	private void toggleFacing(Fighter fighter) {
		if (fighter.facing == 1) {
			fighter.facing = 0;
		} else if (fighter.facing == 0) {
			fighter.facing = 1;
		}
		syncSpriteSide(fighter);
	}

	private void updateFacing(Fighter fighter, boolean perFrame) {
		// Flag 0x200 freezes facing, collision, stage clamping and camera movement.
		if ((gameState & 0x200) != 0)
			return;

		syncSpriteSide(fighter);

		// leftOfEnemy is refreshed here. The turn then happens only if the enemy is jumping or
		// action is 0, 1, 5, 8 or 10.
		if (perFrame) {
			fighter.leftOfEnemy = fighter.worldX < fighter.opponent.worldX;
			if (!fighter.opponent.jumping && fighter.action != 1 && fighter.action != 0 && fighter.action != 5 && fighter.action != 10 && fighter.action != 8)
				return;
		}

		if (fighter.worldX > fighter.opponent.worldX && fighter.facing == 0 || fighter.worldX < fighter.opponent.worldX && fighter.facing == 1)
			toggleFacing(fighter);
	}

	/**
	 * The gap is measured from whichever fighter has leftOfEnemy set. If neither has it,
	 * player.facing == 0 decides the order. A negative result means the two bodies overlap.
	 */
	private int computeSeparation() {
		return player.leftOfEnemy ? opponent.worldX
				+ fighterBodySize[opponent.index][0] - fighterBodyInset[opponent.index]
				- (player.worldX + fighterBodyInset[player.index]) : opponent.leftOfEnemy ? player.worldX
				+ fighterBodySize[player.index][0] - fighterBodyInset[player.index]
				- (opponent.worldX + fighterBodyInset[opponent.index]) : player.facing == 0 ? opponent.worldX
				+ fighterBodySize[opponent.index][0] - fighterBodyInset[opponent.index]
				- (player.worldX + fighterBodyInset[player.index]) : player.worldX
				+ fighterBodySize[player.index][0] - fighterBodyInset[player.index]
				- (opponent.worldX + fighterBodyInset[opponent.index]);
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
		if (absValue(fighter.height - other.height) >= 32768)
			return;
		if ((fighter.state == 1 || other.state == 1) && (absValue(fighter.height - other.height) >= 16384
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
		if (fighter.state == 4 && fighter.loopLimit == 0)
			return;
		int bodyWidth = fighterBodySize[fighter.index][0];
		// The right stage edge is worldX 65536, which draws at 256 pixels. In states 5 to 8, when
		// recoverableHealth > 0 or on the ground, and not held or knocked back, the enemy is shifted by the
		// same amount so their spacing is kept.
		if ((over = (fighter.worldX + bodyWidth) - 65536) > 0) {
			fighter.worldX -= over;
			if ((fighter.state == 5 || fighter.state == 8 || fighter.state == 6 || fighter.state == 7)
					&& (fighter.recoverableHealth > 0 || fighter.height == 0) && !fighter.held && !fighter.knockedBack
					&& fighter.opponent.loopLimit >= 0)
				fighter.opponent.worldX -= over;
			return;
		}
		int under;
		// under is negative here, so subtracting it moves the fighter (and possibly the enemy)
		// right, back to 0.
		if ((under = fighter.worldX) < 0) {
			fighter.worldX -= under;
			if ((fighter.state == 5 || fighter.state == 8 || fighter.state == 6 || fighter.state == 7)
					&& (fighter.recoverableHealth > 0 || fighter.height == 0) && !fighter.held && !fighter.knockedBack
					&& fighter.opponent.loopLimit >= 0)
				fighter.opponent.worldX -= under;
		}
	}

	private void drawGradientBox(int x, int y, int width, int height, short innerR, short innerG, short innerB, short outerR, short outerG, short outerB) {
		// Rings are drawn outward from the rectangle, max(x, y) + 2 of them, so they reach past
		// the nearer of the left and top screen edges. Colour moves from the first RGB triple on
		// the innermost ring toward the second on the outermost. For example, with 10 steps, ring
		// 5 of red 240→0 gets 240 + (0 - 240) * 5 / 10 = 120.
		int steps = (x < y ? y : x) + 2;
		for (int i = 0; i < steps; i++) {
			setDrawColor(innerR + (outerR - innerR) * i / steps, innerG + (outerG - innerG) * i / steps, innerB + (outerB - innerB) * i / steps, false);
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
		drawBox(backdropX, backdropY, backdropW, backdropH);
		drawString("LOADING...", backdropX + 2, backdropY + backdropH - fontHeight - 2, fontStyle, 16);
	}

	private void drawStageBackground(Fighter fighter) {
		// -255 means no pending 254-type row. These rows come in pairs: the first stores its two
		// values, and the second draws a rectangle with them, then resets both.
		short pendingY = -255;
		short pendingHeight = -255;

		if (drawingStage) {
			setDrawColor(16, 16, 16, true);
			drawBox(0, 0, 256, 192);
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
					drawBox(0, fighter.layoutRows[i][1], 256, fighter.layoutRows[i][2]);
				} else if (fighter.layoutParts[part][0] == 254) {
					if (pendingY == -255) {
						pendingY = fighter.layoutRows[i][1];
						pendingHeight = fighter.layoutRows[i][2];
					} else {
						setDrawColor(fighter.layoutParts[part][1], fighter.layoutParts[part][2], fighter.layoutParts[part][3], true);
						drawBox(fighter.layoutRows[i][1], pendingY, fighter.layoutRows[i][2], pendingHeight);
						pendingY = -255;
						pendingHeight = -255;
					}
				} else {
					short destX = fighter.layoutRows[i][1];
					short destY = fighter.layoutRows[i][2];
					short partWidth = fighter.layoutParts[part][2];
					short partHeight = fighter.layoutParts[part][3];
					short partX = fighter.layoutParts[part][0];
					short partY = fighter.layoutParts[part][1];
					drawImageRegion(11, destX, destY, partWidth, partHeight, partX, partY, 0);
					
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
			if ((overRight = stageOffsetX + fighter.screenX + fighterBoxes[fighter.index][2]
					- screenWidth) > 0)
				stageOffsetX -= overRight;
			if ((overLeft = fighter.screenX + stageOffsetX) < 0)
				stageOffsetX -= overLeft;
			if (screenWidth - stageOffsetX >= 256)
				stageOffsetX = screenWidth - 256;
			if (stageOffsetX > 0)
				stageOffsetX = 0;
		}
	}

	// Converts the 16.16 world coordinates into screen pixels.
	private void updateFighterPosition(Fighter fighter) {
		// height 65536 lifts the sprite 90 pixels above groundY + 182. For example, height 32768
		// gives 45 pixels.
		fighter.baseY = groundY + 192 - 10 - (fighter.height * 90 >> 16);
		// worldX 0..65536 maps to 0..256 pixels, e.g. 32768 gives 128.
		fighter.screenX = fighter.worldX * 256 >> 16;
		fighter.projectile.screenX = fighter.projectile.posX * 256 >> 16;
		for (int i = 0; i < 3; i++) {
			// Afterimages whose frame is 127 or more, or whose startTime time has not passed, keep
			// their previous y.
			if (fighter.sparks[i].frame < 127 && nowMillis > fighter.sparks[i].startTime)
				fighter.sparks[i].y = groundY + 192 - 10 - (fighter.sparks[i].worldY * 90 >> 16);
		}
		// The hit spark is converted once per active flag, and the flag is cleared so later frames
		// keep its screen position.
		if (fighter.spark.active) {
			fighter.spark.drawY = groundY + 192 - 10 - (fighter.spark.posY * 90 >> 16);
			fighter.spark.drawX = fighter.spark.posX * 256 >> 16;
			fighter.spark.active = false;
		}
	}

	/**
	 * This returns true when the state was left through changeState or the pause menu was closed;
	 * the caller then skips the rest of the frame. The fadingOut flag is set again by each branch
	 * that should keep it.
	 */
	private boolean updateRoundState()
	{
		this.fadingOut = false;

		// The 500 ms delay keeps a key still held from the previous screen from skipping this one
		// at once.
		boolean confirm = (this.matchesPendingKey(13) || this.matchesPendingKey(18) || this.matchesPendingKey(19) || this.matchesPendingKey(2) || this.matchesPendingKey(4)) && nowMillis - this.stateStartTime > 500L;

		boolean back = this.matchesPendingKey(20);

		boolean hotkey = this.matchesPendingKey(18) || this.matchesPendingKey(19);

		// open the pause menu
		if ((back || hotkey) && (this.gameState & 0x4000) == 0 && !pauseMenuOpen)
		{
			pauseMenuOpen = true;
			this.stateStartTime = nowMillis;
			fightActive = false;
			cursorIndex = 0;
			back = false;
			confirm = false;
			pressedKey = 0;
		}
		if (pauseMenuOpen)
		{
			if (!confirm && !back)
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
			else if (cursorIndex == 0 || back)
			{
				this.resetInputHistory();
				pauseMenuOpen = false;

				// shift the fighters' timers by the time spent paused
				if (player.downedAt > 1L)
				{
					player.downedAt += nowMillis - this.stateStartTime;
				}
				if (opponent.downedAt > 1L)
				{
					opponent.downedAt += nowMillis - this.stateStartTime;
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
				pauseMenuOpen = false;
				this.changeState((byte) 1, 25);
				return true;
			}
			this.fadingOut = true;
			return false;
		}
		switch (gameState)
		{
			case 3:
				if (nowMillis - this.stateStartTime > 3000L || confirm)
				{
					gameState = 12;
					this.stateStartTime = nowMillis;
				}
				this.fadingOut = true;
				return false;
			case 5:
				if (nowMillis - this.stateStartTime > 3000L || confirm)
				{
					gameState = 6;
					this.stateStartTime = nowMillis;
				}
				this.fadingOut = true;
				return false;
			case 6:
				if (nowMillis - this.stateStartTime > 3000L || confirm)
				{
					// Health of exactly 96 gives a flat 30,000 instead of 200 per health point;
					// for example, 50 health gives 10,000.
					if (resultIndex == 0 && player.health == 96)
					{
						gameState = 11;
						this.stateStartTime = nowMillis;

						// With the timer option on, each whole second left is worth 100 points.
						// Example: 42,500 ms left gives 42 s, so 4,200.
						timeBonus = menus[1].items[1].selected == 0 ? (int) (roundTimer / 1000L * 100L) : 0;

						vitalBonus = 30000;
						score += timeBonus + vitalBonus;
						// The score is capped at 9,999,999.
						score = minInt(score, 9999999);
					}
					else if (resultIndex == 0)
					{
						gameState = 3;
						this.stateStartTime = nowMillis;

						timeBonus = menus[1].items[1].selected == 0 ? (int) (roundTimer / 1000L * 100L) : 0;

						vitalBonus = player.health * 200;
						score += timeBonus + vitalBonus;
						score = minInt(score, 9999999);
					}
					else
					{
						this.elapsedCounter = 0;
						this.viewDone = false;
						this.closing = false;
						// After a round the player did not win, this goes to state 270 if the
						// opponent has two rounds, and to 271 otherwise.
						gameState = opponent.roundsWon == 2 ? 270 : 271;
					}
				}
				this.fadingOut = true;
				return false;
			case 8:
				if (this.viewDone)
				{
					gameState = 128;
					this.stateStartTime = nowMillis;
					this.queueMusic((byte) (5 + this.lastInput));
					return false;
				}
				this.elapsedCounter += this.scaleByTimer(centerY, 1);
				return false;

			case 11:
				if (nowMillis - this.stateStartTime > 3000L || confirm)
				{
					gameState = 3;
					this.stateStartTime = nowMillis;
				}
				this.fadingOut = true;
				return false;
			case 12:
			{
				if (nowMillis - this.stateStartTime > 3000L || confirm)
				{
					// State 269 is used when either fighter has two rounds, and 271 otherwise.
					gameState = player.roundsWon != 2 && opponent.roundsWon != 2 ? 271 : 269;

					this.elapsedCounter = 0;
					this.viewDone = false;
					this.closing = false;
				}
				this.fadingOut = true;
				break;
			}
			case 269:
			case 270:
			{
				if (this.viewDone || back)
				{
					gameState = 6409;
					this.elapsedCounter = 0;
					this.viewDone = false;
					this.closing = true;
					winQuote = null;
					this.resetFrameDelta = true;
					// This centres the 256 px stage. Example: a screen width of 240 gives an
					// offset of -8.
					stageOffsetX = screenWidth - 256 >> 1;

					if (resultIndex == 0)
					{
						// worldX maps to screen pixels as worldX * 256 >> 16. Example: 21,248 gives
						// 83, 44,288 gives 173 and 65,536 gives 256.
						player.worldX = 21248 - fighterBodySize[player.index][0] / 2;
						opponent.worldX = 44288 - fighterBodySize[opponent.index][0] + fighterHitOffsets[opponent.index];
					}
					else
					{
						player.worldX = 21248 - fighterHitOffsets[player.index];
						opponent.worldX = 44288 - fighterBodySize[opponent.index][0] / 2;
					}
					// On screens narrower than 148 px, the other fighter is set to 65,536, which
					// maps to x 256.
					if (screenWidth < 148)
					{
						if (resultIndex == 0)
						{
							player.worldX = 28000 - fighterBodySize[player.index][0] / 2;
							opponent.worldX = 65536;
						}
						else
						{
							player.worldX = 65536;
							opponent.worldX = 36000 - fighterBodySize[opponent.index][0] / 2;
						}
					}
					player.height = 0;
					opponent.height = 0;
					player.baseY = ((this.groundY + 192) - 10 - (player.height * 90 >> 16));
					player.screenX = (player.worldX * 256 >> 16);
					opponent.baseY = ((this.groundY + 192) - 10 - (opponent.height * 90 >> 16));
					opponent.screenX = (opponent.worldX * 256 >> 16);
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
					playMusic((byte) 4);
				}
				else
				{
					this.elapsedCounter += this.scaleByTimer(this.centerY, 1);
				}

				this.fadingOut = true;
				break;
			}
			case 271:
				if (this.viewDone || back)
				{
					changeState((byte) 2, 400);
					return true;
				}
				this.elapsedCounter += this.scaleByTimer(this.centerY, 1);
				this.fadingOut = true;
				break;
			case 400:
				if (this.viewDone || back)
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
					this.roundTimer = maxInt((int) (this.roundTimer - this.elapsedTime), 0);
				}
				// The round goes on until a fighter reaches state 7 or the time reaches 0.
				if (player.state != 7 && opponent.state != 7 && this.roundTimer != 0L)
				{
					break;
				}
				// decide the round: 0 player wins, 1 opponent wins, 3 double knock-out, 2 draw
				if (player.health > opponent.health) { this.resultIndex = 0; }
				else if (player.health < opponent.health) { this.resultIndex = 1; }
				else if (player.state == 7 && opponent.state == 7) { this.resultIndex = 3; }
				else { this.resultIndex = 2; }

				this.gameState = 1154;
				this.stateStartTime = nowMillis;
				++this.roundIndex;
				player.downedAt = 0L;
				opponent.downedAt = 0L;
				break;
			case 1154:
				// wait until both fighters have settled before showing the result
				if (player.action != 30 && opponent.action != 30 && this.roundTimer != 0L
						|| player.velocityX != 0 || player.height != 0 || player.projectile.frame != 127 || player.recoverableHealth != 0
						|| opponent.velocityX != 0 || opponent.height != 0 || opponent.projectile.frame != 127 || opponent.recoverableHealth != 0
						|| player.action != 30 && player.action != 0 && player.action != 1 && player.action != 5
						|| opponent.action != 30 && opponent.action != 0 && opponent.action != 1 && opponent.action != 5
						|| player.state != 0 && player.state != 1 && player.state != 7
						|| opponent.state != 0 && opponent.state != 1 && opponent.state != 7)
				{
					if (this.roundTimer != 0L)
					{
						this.slowMotion = 1;
					}
					return false;
				}
				if (this.resultIndex == 0)
				{
					player.roundsWon++;
					changeAction(player, (byte) 48);
					if (opponent.state != 7) changeAction(opponent, (byte) 50);
				}
				else if (this.resultIndex == 1)
				{
					opponent.roundsWon++;
					changeAction(opponent, (byte) 48);
					if (player.state != 7) changeAction(player, (byte) 50);
				}
				else if (this.resultIndex == 2)
				{
					if (player.state != 0) changeAction(player, (byte) 10);
					if (opponent.state != 0) changeAction(opponent, (byte) 10);
				}
				this.slowMotion = 0;
				this.stateStartTime = nowMillis;
				// A round that ran out of time goes through state 5 first; both paths reach state
				// 6 after 3 s.
				if (this.roundTimer == 0L)
				{
					this.gameState = 5;
				}
				else
				{
					this.gameState = 6;
				}
				break;
			case 4103:
				// Leave only after 3 s or a select key, and only once the music has stopped.
				if (nowMillis - this.stateStartTime <= 3000L && !confirm || isMusicActive())
				{
					return false;
				}
				this.gameState = 8;
				this.stateStartTime = nowMillis;
				this.elapsedCounter = 0;
				this.viewDone = false;
				this.closing = true;
				break;
			case 6154:
				// Back skips the wait, even while music still plays.
				if ((nowMillis - this.stateStartTime <= 5000L && !confirm || isMusicActive()) && !back)
				{
					return false;
				}
				this.gameState = 6423;
				this.elapsedCounter = 0;
				this.viewDone = false;
				this.closing = false;
				break;

			case 6409:
				if (this.viewDone || back)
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
				if (!this.viewDone && !back)
				{
					this.elapsedCounter += this.scaleByTimer(this.centerY, 1);
					break;
				}
				if (resultIndex == 0)
				{
					if (countOpponents() == 1)
					{
						// find the high score rank, 5 when the score does not qualify
						if (score > highScores[0]) { this.resultIndex = 0; }
						else if (score > highScores[1]) { this.resultIndex = 1; }
						else if (score > highScores[2]) { this.resultIndex = 2; }
						else if (score > highScores[3]) { this.resultIndex = 3; }
						else if (score > highScores[4]) { this.resultIndex = 4; }
						else { this.resultIndex = 5; }

						// Entries from the rank down move one place, and entry 4 falls off. With
						// rank 5 the loop never runs.
						for (int i = 4; i > resultIndex; i--)
						{
							highScores[i] = highScores[i - 1];
							setBuffer(highScoreNames[i], highScoreNames[i - 1]);
						}
						if (resultIndex != 5)
						{
							highScores[resultIndex] = score;
						}

						// With option 0 of menu 1 set to 2 or more, this goes to the rank scroll
						// in state 34715 instead of name entry.
						if (menus[1].items[0].selected >= 2)
						{
							opponent.index = player.index;
							changeState((byte) 2, 34715);
							return true;
						}

						if (this.resultIndex != 5)
						{
							this.cursorIndex = 0;
							// The new name starts as "A" followed by two spaces, and the fourth
							// char is 0.
							highScoreNames[this.resultIndex][0] = 'A';
							highScoreNames[this.resultIndex][1] = ' ';
							highScoreNames[this.resultIndex][2] = ' ';
							highScoreNames[this.resultIndex][3] = Character.MIN_VALUE;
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
				if (nowMillis - this.stateStartTime > 10000L || confirm)
				{
					this.gameState = 26915;
					this.elapsedCounter = 0;
					this.viewDone = false;
					this.closing = false;
					return false;
				}
				if (back)
				{
					changeState((byte) 1, 25);
					return true;
				}
				return false;
			case 26913:
				if (this.viewDone)
				{
					this.gameState = 26658;
					this.stateStartTime = nowMillis;
					return false;
				}
				if (back)
				{
					changeState((byte) 1, 25);
					return true;
				}
				this.elapsedCounter += this.scaleByTimer(this.centerY, 1);
				break;
			case 26915:
				if (this.viewDone || back)
				{
					changeState((byte) 1, 25);
					return true;
				}
				this.elapsedCounter += this.scaleByTimer(this.centerY, 1);
				break;

			case 34715:
				if (this.viewDone)
				{
					this.gameState = 34716;
					this.listOffsetY = 0;
					this.lastDrawnHeight = 0;
					this.stateStartTime = nowMillis;
					this.roundTimer = nowMillis;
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
					if (this.resultIndex == 5)
					{
						this.gameState = 51102;
						this.viewDone = false;
						this.closing = false;
						reverseTransition();
						clearProgress();
						writeSaveData();
						break;
					}
					this.gameState = 51101;
					this.fightActive = false;
					this.cursorIndex = 0;
					this.stateStartTime = nowMillis;
					highScoreNames[this.resultIndex][0] = 'A';
					highScoreNames[this.resultIndex][1] = ' ';
					highScoreNames[this.resultIndex][2] = ' ';
					highScoreNames[this.resultIndex][3] = Character.MIN_VALUE;
					break;
				}
				// The first scroll step waits 3 s; after that the list moves one pixel every 200
				// ms. roundTimer serves here as the scroll clock.
				if (this.listOffsetY == 0 && (nowMillis - this.stateStartTime > 3000L || confirm))
				{
					this.roundTimer = nowMillis;
					this.listOffsetY++;
					break;
				}
				if (this.listOffsetY > 0 && (nowMillis - this.roundTimer > 200L || confirm))
				{
					this.roundTimer = nowMillis;
					this.listOffsetY++;
				}
				break;
			case 51101: // active highscore entry
				if (confirm)
				{
					// Cursor position 3 marks the end of the name; a select key there saves the
					// scores.
					if (this.cursorIndex == 3)
					{
						this.gameState = 51102;
						this.viewDone = false;
						this.closing = false;
						reverseTransition();
						clearProgress();
						writeSaveData();
					}
					else
					{
						this.cursorIndex = minInt(this.cursorIndex + 1, 3);
						if (highScoreNames[this.resultIndex][this.cursorIndex] == ' ')
							highScoreNames[this.resultIndex][this.cursorIndex] = 'A';
					}
				}

				if (this.cursorIndex < 3)
				{
					// Letters cycle from A to Z and wrap. Any other char, such as a space, becomes
					// A going up and Z going down.
					if (this.matchesPendingKey(6))
						highScoreNames[this.resultIndex][this.cursorIndex] = (char) ((highScoreNames[this.resultIndex][this.cursorIndex] < 'Z' && highScoreNames[this.resultIndex][this.cursorIndex] >= 'A') ? (highScoreNames[this.resultIndex][this.cursorIndex] + 1) : 65);
					if (this.matchesPendingKey(3))
						highScoreNames[this.resultIndex][this.cursorIndex] = (char) ((highScoreNames[this.resultIndex][this.cursorIndex] > 'A' && highScoreNames[this.resultIndex][this.cursorIndex] <= 'Z') ? (highScoreNames[this.resultIndex][this.cursorIndex] - 1) : 90);
				}
				if (this.matchesPendingKey(7))
				{
					this.cursorIndex = minInt(this.cursorIndex + 1, 3);
					if (highScoreNames[this.resultIndex][this.cursorIndex] == ' ')
						highScoreNames[this.resultIndex][this.cursorIndex] = 'A';
				}
				if (this.matchesPendingKey(5))
				{
					this.cursorIndex = maxInt(this.cursorIndex - 1, 0);
				}
				if (back)
				{
					// Back blanks position 1 or 2 and steps back; position 0 is never blanked.
					if (this.cursorIndex == 1 || this.cursorIndex == 2)
						highScoreNames[this.resultIndex][this.cursorIndex] = ' ';
					this.cursorIndex = maxInt(this.cursorIndex - 1, 0);
				}
				break;
			case 51102:
				if (this.viewDone)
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
	private boolean isPlayerDrawnFirst()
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

	private void drawStage()
	{
		setDrawColor(0, 0, 0, true);
		drawBox(backdropX, backdropY, backdropW, backdropH);
		if ((gameState & 0x100) != 0)
		{
			this.updateView(true);
		}

		// Screens at least 256 px wide get a centred 256 x 192 viewport; narrower ones use the
		// backdrop's width.
		savedClipX = screenWidth >= 256 ? (screenWidth - 256) >> 1 : backdropX;
		savedClipW = screenWidth >= 256 ? 256 : backdropW;
		intersectClip(savedClipX, this.labelY((short) 2), savedClipW, 192);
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
			if (hitStopTimer == 0L && !pauseMenuOpen)
			{
				this.updateFacing(player, true);
				this.updateFacing(opponent, true);

				this.handleFighterInput(player);
				this.handleFighterInput(opponent);

				this.updateFighter(player);
				this.updateFighter(opponent);

				this.resolveCollision(player, opponent);

				this.clampToStage(player);
				this.clampToStage(opponent);

				this.updateFighterPosition(player);
				this.updateFighterPosition(opponent);

				this.checkHit(player, opponent);

				this.checkAttack(player, opponent);
				this.checkAttack(opponent, player);

				this.checkClash(player, opponent);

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

		this.drawStageBackground(opponent);
		this.drawShadow(player);
		this.drawShadow(opponent);

		// The body drawn last appears on top. When this is true, the player's body is drawn first
		// and the opponent's covers it.
		if (this.isPlayerDrawnFirst())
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

    private void updateTitleMenu() {
        int selectedIndex = 0;
        fadingOut = false;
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
                    if (menus[currentMenu].items[selectedIndex].optionCount != 0) {
                        // Key 7 and confirm both advance a value item, while key 5 steps it back.
                        // Both wrap, so with optionCount 3, index 2 goes to 0 and index 0 goes to
                        // 2.
                        if (!matchesPendingKey(7) && !confirm) {
                            if (matchesPendingKey(5)) {
                                menus[currentMenu].items[selectedIndex].selected--;
                                if (menus[currentMenu].items[selectedIndex].selected < 0) {
                                    menus[currentMenu].items[selectedIndex].selected = (byte) (menus[currentMenu].items[selectedIndex].optionCount - 1);
                                }
                            }
                        } else {
                            menus[currentMenu].items[selectedIndex].selected++;
                            if (menus[currentMenu].items[selectedIndex].selected >= menus[currentMenu].items[selectedIndex].optionCount) {
                                menus[currentMenu].items[selectedIndex].selected = 0;
                            }
                        }
                    }
                }

                // a target of 17 marks an item that leads to no other menu
                if (matchesPendingKey(20)) {
                    // Key 20 follows the last item's target, and confirm follows the selected
                    // item's target. Leaving menu 1 by either route calls writeSaveData() first, and
                    // listOffsetY is reset so the new page starts unscrolled.
                    if (menus[currentMenu].items[menus[currentMenu].itemCount - 1].target != 17) {
                        if (currentMenu == 1) {
                            writeSaveData();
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
                            writeSaveData();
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
                                    if (isProgressEmpty()) {
                                        gameState = 26;
                                    } else {
                                        gameState = 36;
                                    }
                                    cursorIndex = 0;
                                    break;
                                case 1:
                                    if (isProgressEmpty()) {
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
                                        player.index = (byte) (nextRandomByte() % 8);
                                    } while (!available[player.index]);
                                    changeState((byte) 2, 26913);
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
                fadingOut = true;
                if (confirm) {
                    clearProgress();
                    writeSaveData();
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
                fadingOut = true;
                if (confirm) {
                    if (cursorIndex == 0) {
                        clearProgress();
                        writeSaveData();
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
                fadingOut = true;
                if (!confirm && !matchesPendingKey(20)) {
                    break;
                }
                gameState = 25;
                selectedIndex = 1;
                break;
            case 43:
                selectedIndex = -1;
                fadingOut = true;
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
        drawBox(backdropX, backdropY, backdropW, backdropH);

        // blink the highlight off every other 100 ms
        if (inputBlocked && (nowMillis - stateStartTime) % 200L < 100L) {
            selectedIndex = -1;
        }

        // The list starts at least 123 px down. The 108 px sprite ends 10 px above it, so with
        // centerY 160 the list starts at 175 and the sprite top is at 57.
        int listTop = maxInt(centerY + 15, 123);

        drawImageRegion(5, centerX - 80, listTop - 108 - 10, 160, 108, 0, 0, 0);
        int rowY = listTop;
        byte[] helpSrc = null;
        int helpOffset = -1;
        // Menus 3 and 5 take their text from whole arrays starting at offset 0; the others read
        // helpData from a fixed offset, which must mark where that page's text begins.
        switch (currentMenu) {
            case 3:
                helpSrc = aboutText;
                break;
            case 4:
                helpOffset = 0;
                break;
            case 5:
                helpSrc = helpText;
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
            // The text is shifted up by listOffsetY and clipped to the area from rowY down to
            // two line heights above the backdrop bottom. The items then start just below that
            // area.
            lastDrawnHeight = drawWrappedBytes(helpSrc, 0, backdropX + 3, rowY - listOffsetY, backdropX + 3, rowY, backdropX + backdropW - 15, backdropY + backdropH - (fontHeight + 5) * 2, fontStyle, 16);

            rowY = backdropY + backdropH - (fontHeight + 5) * 2 + 5;
        }

        if (helpOffset >= 0) {
            lastDrawnHeight = drawWrappedBytes(helpData, helpOffset, backdropX + 3, rowY - listOffsetY, backdropX + 3, rowY, backdropX + backdropW - 15, backdropY + backdropH - (fontHeight + 5) * 2, fontStyle, 16);

            rowY = backdropY + backdropH - (fontHeight + 5) * 2 + 5;
        }
        // A negative visible count means the page has not been measured, so the draw starts from
        // the first item so that the measurement is correct.
        if (menus[currentMenu].visible < 0) {
            menus[currentMenu].top = 0;
        }
        int i;
        for (i = menus[currentMenu].top; i < menus[currentMenu].itemCount; i++) {
            if (menus[currentMenu].items[i].optionCount > 0) {
                if (i == selectedIndex) {
                    setDrawColor(64, 96, 96, true);
                    drawBox(backdropX, rowY - 2, backdropW - 13, fontHeight + 4);
                }

                drawCharsTerminated(menus[currentMenu].items[i].label, backdropX + 3, rowY, fontStyle, 16);
                drawCharsTerminated(menus[currentMenu].items[i].options[menus[currentMenu].items[i].selected], backdropX + backdropW - 15, rowY, fontStyle, 64);

                centeredList = false;
            } else {
                if (i == selectedIndex || menus[currentMenu].itemCount == 1) {
                    drawCharAt('{', centerX - (charWidth + 1) * 4 - 2, rowY, fontStyle);
                }
                drawCharsTerminated(menus[currentMenu].items[i].label, centerX - (charWidth + 1) * 3, rowY, fontStyle, 16);
            }

            // The row loop stops once the next row would come within one line height of the
            // backdrop bottom, leaving i at the last drawn index.
            if ((rowY += fontHeight + 5) > backdropY + backdropH - fontHeight - 5) {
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
            rowY = rowY - fontHeight - 5;
            centeredList = false;
        }

        rowY -= 5;

        int boxHeight = rowY - listTop;
        int barY = listTop;

        byte boxThickness = 1;

        // Without a value column the bar sits just right of the 160 px centered area, but never
        // beyond the backdrop's right edge.
        int barX = centeredList ? minInt(centerX + 80 + 4, backdropX + backdropW - 6) : backdropX + backdropW - 6;

        drawBorderedBox(barX, barY, boxThickness, boxHeight, true);

        barY++;
        boxHeight -= 2;

        // scroll thumb: follows the text offset for a single text page, else the selected item
        if (menus[currentMenu].itemCount == 1) {
            // Thumb offset scales listOffsetY over its full scroll range: with boxHeight 100 and
            // listOffsetY at half of lastDrawnHeight - visible, the thumb sits 44 px down, because
            // 12 px is kept for the thumb itself. Text exactly as tall as the window has no range,
            // so the thumb stays at the top.
            drawImageRegion(4, barX - 5, barY + (lastDrawnHeight == menus[currentMenu].visible ? 0 : listOffsetY * (boxHeight - 12) / (lastDrawnHeight - menus[currentMenu].visible)), 11, 12, 0, 20, 0);
        } else if (selectedIndex >= 0) {
            // itemCount is at least 2 here, since the single-item case is taken above, so the
            // divisor is never zero; the last item puts the thumb at the bottom of the bar.
            drawImageRegion(4, barX - 5, barY + selectedIndex * (boxHeight - 12) / (menus[currentMenu].itemCount - 1), 11, 12, 0, 20, 0);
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
        fadingOut = false;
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
                    drawBox(backdropX, backdropY, backdropW, backdropH);
                    drawImageRegion(14, screenWidth / 2 - 47, screenHeight / 2 - 10, 95, 20, 0, 0, 0);
                    drawString("(C) 2007 Acme Play", centerX, backdropY + backdropH - (fontHeight + 2) * 2, fontStyle, 32);
                    drawString("Entertainment Co.", centerX, backdropY + backdropH - (fontHeight + 2), fontStyle, 32);
                    drawString("v1.1.13", centerX, backdropY + backdropH - (fontHeight + 2) * 3, fontStyle, 32);
                    // short squash-and-stretch of the logo
                    if (nowMillis - stateStartTime > 2350L) {
                        if (nowMillis - stateStartTime < 2400L) {
                            drawImageRegion(14, screenWidth / 2 - 47, screenHeight / 2 + 5, 95, 5, 0, 35, 0);
                        } else if (nowMillis - stateStartTime < 2450L) {
                            drawImageRegion(14, screenWidth / 2 - 47, screenHeight / 2, 95, 10, 0, 30, 0);
                        } else if (nowMillis - stateStartTime < 2500L) {
                            drawImageRegion(14, screenWidth / 2 - 47, screenHeight / 2 - 5, 95, 15, 0, 25, 0);
                        } else if (nowMillis - stateStartTime < 2550L) {
                            drawImageRegion(14, screenWidth / 2 - 47, screenHeight / 2 - 10, 95, 20, 0, 20, 0);
                        } else if (nowMillis - stateStartTime < 2600L) {
                            drawImageRegion(14, screenWidth / 2 - 47, screenHeight / 2 - 5, 95, 15, 0, 25, 0);
                        } else if (nowMillis - stateStartTime < 2650L) {
                            drawImageRegion(14, screenWidth / 2 - 47, screenHeight / 2, 95, 10, 0, 30, 0);
                        } else if (nowMillis - stateStartTime < 2700L) {
                            drawImageRegion(14, screenWidth / 2 - 47, screenHeight / 2 + 5, 95, 5, 0, 35, 0);
                        }
                    }
                    break;
                }
                changeState((byte) 1, 25);
                return;
            case 32:
                if (!confirm && !matchesPendingKey(20)) {
                    setDrawColor(0, 0, 0, true);
                    drawBox(backdropX, backdropY, backdropW, backdropH);
                    drawString("PRESENTED BY", centerX, backdropY + backdropH / 4 - fontHeight / 2, fontStyle, 32);

                    drawImageRegion(14, screenWidth / 2 - 47, screenHeight / 2 - 10, 95, 20, 0, 0, 0);
                    drawString("THANK YOU", centerX, backdropY + backdropH * 3 / 4, fontStyle, 32);
                    drawString("FOR PLAYING", centerX, backdropY + backdropH * 3 / 4 + fontHeight + 1, fontStyle, 32);
                    return;
                }
                changeState((byte) 1, 25);
                return;
            case 38:
                // resultIndex 5 means there is no row to enter; 0 to 4 select the rank in
                // highScoreNames.
                if (resultIndex != 5) {
                    if (confirm) {
                        // Cursor position 3 is the end mark, and confirming there saves the
                        // records and leaves.
                        if (cursorIndex == 3) {
                            clearProgress();
                            writeSaveData();
                            changeState((byte) 1, 25);
                            return;
                        }
                        // Moving onto a blank slot seeds it with 'A' so that there is a letter to
                        // cycle.
                        cursorIndex = minInt(cursorIndex + 1, 3);
                        if (highScoreNames[resultIndex][cursorIndex] == ' ') {
                            highScoreNames[resultIndex][cursorIndex] = 'A';
                        }
                    }
                    if (cursorIndex < 3) {
                        if (matchesPendingKey(6)) {
                            // Letters wrap from Z to A, and any non-letter such as a blank jumps
                            // to A.
                            if (highScoreNames[resultIndex][cursorIndex] >= 'Z' || highScoreNames[resultIndex][cursorIndex] < 'A') {
                                highScoreNames[resultIndex][cursorIndex] = 'A';
                            } else {
                                highScoreNames[resultIndex][cursorIndex]++;
                            }
                        }
                        if (matchesPendingKey(3)) {
                            // Letters wrap from A to Z, and any non-letter jumps to Z.
                            if (highScoreNames[resultIndex][cursorIndex] <= 'A' || highScoreNames[resultIndex][cursorIndex] > 'Z') {
                                highScoreNames[resultIndex][cursorIndex] = 'Z';
                            } else {
                                highScoreNames[resultIndex][cursorIndex]--;
                            }
                        }
                    }
                    if (matchesPendingKey(7)) {
                        cursorIndex = minInt(cursorIndex + 1, 3);
                        if (highScoreNames[resultIndex][cursorIndex] == ' ') {
                            highScoreNames[resultIndex][cursorIndex] = 'A';
                        }
                    }
                    if (matchesPendingKey(5)) {
                        cursorIndex = maxInt(cursorIndex - 1, 0);
                    }

                    // Only slots 1 and 2 are blanked, so slot 0 always keeps a letter.
                    if (matchesPendingKey(20)) {
                        if (cursorIndex == 1 || cursorIndex == 2) {
                            highScoreNames[resultIndex][cursorIndex] = ' ';
                        }
                        cursorIndex = maxInt(cursorIndex - 1, 0);
                    }

                    setDrawColor(0, 0, 0, true);
                    drawBox(backdropX, backdropY, backdropW, backdropH);
                    switch (resultIndex) {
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
                    drawCharsTerminated(nameBuffer, backdropX + 10, backdropY + 10, fontStyle, 16);
                    // the character under the cursor blinks
                    if (cursorIndex != 0 || nowMillis % 200L < 100L) {
                        drawCharAt(highScoreNames[resultIndex][0], backdropX + 10 + (charWidth + 1) * 4, backdropY + 10, fontStyle);
                    }
                    if (cursorIndex != 1 || nowMillis % 200L < 100L) {
                        drawCharAt(highScoreNames[resultIndex][1], backdropX + 10 + (charWidth + 1) * 5, backdropY + 10, fontStyle);
                    }
                    if (cursorIndex != 2 || nowMillis % 200L < 100L) {
                        drawCharAt(highScoreNames[resultIndex][2], backdropX + 10 + (charWidth + 1) * 6, backdropY + 10, fontStyle);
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
                    drawBox(backdropX, backdropY, backdropW, backdropH);
                }
                drawString("CONGRATULATIONS!", centerX, backdropY + backdropH / 4 - fontHeight / 2, fontStyle, 32);

                drawString("PRESENTED BY", centerX, screenHeight / 2 - fontHeight - 1, fontStyle, 32);
                drawImageRegion(14, screenWidth / 2 - 47, screenHeight / 2 + 1, 95, 20, 0, 0, 0);

                drawWrappedString("WHY DON'T YOU TRY A HARDER DIFFICULTY LEVEL?", backdropX + 10, backdropY + backdropH * 3 / 4, backdropX + 10, 0, backdropX + backdropW - 10, screenHeight, fontStyle, 16);
                return;
            case 42:
                if (confirm) {
                    // The choice is stored as the value of item 2 in menu 1 before the state
                    // change.
                    menus[1].items[2].selected = (byte) cursorIndex;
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
                drawBox(backdropX, backdropY, backdropW, backdropH);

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
        drawBox(0, 0, screenWidth, screenHeight);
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
