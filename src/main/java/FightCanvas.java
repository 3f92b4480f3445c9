import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class FightCanvas extends GameCanvas implements Runnable, PlayerListener {

    // Nombres de los personajes
    public static final String[] fighterNames = {"ryu", "ken", "ehonda", "chunli", "blanka", "zangief", "guile", "dhalsim", "balrog", "vega", "sagat", "bison"};

    /**
     * This field is static, so its value is shared by every canvas and is kept when a new canvas
     * is created.
     */
    public static int currentLevel = 0;
    public static int frameDelayMs = 20;
    /**
     * fighterNames has 12 entries, so fighterCount equals its length and lastFighterIndex is the
     * last valid index, 12 - 1 = 11. Changing the roster means updating all three together.
     */
    public static int lastFighterIndex = 11;
    public static int fighterCount = 12;
    /**
     * blockStunTable and blockSteps hold the same values but are separate arrays, so editing one
     * leaves the other unchanged. Both have three entries, so any index into them must be 0 to 2.
     */
    public static final byte[] blockStunTable    = new byte[] {5, 8, 7};
    public static final byte[] blockSteps  = new byte[] {5, 8, 7};

    // Tablas asignadas en el inicializador estático
    public static final byte[] moveTypes;
    public static final short[] dizzyThresholds;
    public static final short[][] hitboxTable;
    public static final short[][] hurtboxTable;
    public static final byte[] frameCounts;
    public static final char[][] menuTexts;
    public static final char[][] messageTexts;
    public static final byte[] stageMusic;
    public static final byte[] stageBackgrounds;
    public static final byte[] fighterStages;
    public static final byte[] fighterSpeeds;
    public static final byte[][] moveSequences;
    public static final short[][] moveDamage;
    public static final byte[][] moveFrames;
    public static final int[][] paletteColors;
    public static final int[] uiColors;
    public static final int[][] spriteOffsets;
    public static final int[][] spriteSizes;
    public static final int[] soundLengths;
    public static final short[][] animationData;
    public static final int[][] stageLayouts;
    public static final short[][][] fighterFrames;
    public static final short[] comboBonuses;
    public static final short[] specialCosts;
    public static final short[] attackRanges;
    public static final String[] stageNames;

    public StreetFighterMIDlet midlet;
    public Graphics graphics;
    public Graphics graphics2;
    public Image backBuffer;
    public boolean loading;
    public Runtime runtime = Runtime.getRuntime();
    public Random random = new Random();
    public boolean paused;
    public boolean paused2;
    public boolean pendingRedraw;

    public byte moveX;
    public byte drawState;
    public byte fontId;
    public byte fontWidth;
    public byte fontHeight;
    public byte aiMove;
    public byte aiTargetFlag;
    public byte stageIndex;
    public byte actionIndex;
    public int hitboxOffsets;
    public int centerX;
    public int screenHeight;
    public int menuBaseY;
    public long nowMillis;
    public long frameDelta;
    public long elapsedTime;
    public int frameIndex;
    public int frameCounter;
    public int lastInput2;
    public boolean fightActive;
    public char[] nameBuffer = new char[72];
    public int sleepMs;
    public MenuScreen[] menus;
    public byte currentMenu;
    public RecordStore recordStore;
    public byte[] saveBuffer;
    public Player player;
    public byte currentMusic;
    public byte currentSound;
    public byte playerSlot3;
    public byte pendingMusic;
    public byte soundMode;
    public int stateTimer;
    public boolean inMatch;
    public boolean matchOver;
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
    public Fighter fighterOne = new Fighter();
    public Fighter fighterTwo = new Fighter();
    public InputRecord[] inputHistory;
    public byte historyIndex;
    public byte resultFlag;
    public int stageOffsetX;
    public int groundY;
    public long hitStopTimer;
    public int timerDuration;
    public byte bonusFlag;
    public int gameFlags;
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
    public int listOffsetY;
    public int lastDrawnHeight;
    public boolean hasRecord;
    public boolean intro;
    public boolean frozen;
    // tabla de récords: cinco puntuaciones y cinco nombres de cuatro letras
    public int[] highScores = new int[5];
    /**
     * highScoreNames[i] belongs to highScores[i], so any insert or shift must move both arrays in
     * the same order. Each name holds at most four characters.
     */
    public char[][] highScoreNames = new char[5][4];
    public int score;
    public int frameTicks;
    public int roundBonus;

    // buffers de un solo elemento usados como parámetros de salida
    public int[] pushbackOut = new int[1];
    public int[] pushbackOutY = new int[1];
    public int[] damageOut = new int[1];
    public int[] hitstunOut = new int[1];
    public int[] pushbackIn = new int[1];
    public int[] pushbackInY = new int[1];
    public int[] damageIn = new int[1];
    public int[] hitstunIn = new int[1];

    public byte[] moveBuffer = new byte[4];
    public byte[] candidateMoves = new byte[30];

    public int drawX;
    public int drawY;
    public int glyphW;
    public int glyphH;

    /**
     * This array has three entries, so indices run from 0 to 2.
     */
    public static final byte[] comboDamageA = new byte[] {3, 9, 6};

    public byte[] fontData;
    public byte[] compressedImage;
    public byte[] pendingData;

    public Thread gameThread;

    public class MotionState {
        public int x;
        public int y;
        public int velocityX;
        public int velocityY;
        public int accelX;
        public int accelY;
        public int timer;
        public boolean active;
    }

    public class AttackState {
        public int x;
        public int y;
        public int width;
        public int height;
        public int damage;
        public int hitstun;
        public int pushback;
        public byte type;
        public int timer;
    }

    /**
     * This is a non-static inner class, so each Fighter can only be created through a FightCanvas
     * instance and keeps a hidden reference to it. MotionState and AttackState behave the same
     * way.
     */
    public class Fighter {
        public int x;
        public int y;
        public byte facing;
        public int health;
        public int displayedHealth;
        public int superMeter;
        public int velocityX;
        public int velocityY;
        public byte state;
        public byte action;
        public byte frame;
        public int frameTimer;
        public int animationIndex;
        public byte fighterId;
        public int wins;
        public int score;
        public byte direction;
        public byte lastMove;
        public int hitstun;
        public int blockstun;
        public MotionState motion;
        public AttackState attack;
        public FighterPart[] parts;
        public int partCount;
        public byte comboCount;
        public Fighter opponent;
        public long lastHitTime;
        public int stunPoints;
        public long stunTime;
        public int[] moveCounters;
        public boolean airborne;
        public boolean crouching;
        public boolean blocking;
        public boolean attacking;
        public boolean hit;
        public boolean knockedDown;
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
        public short[][] frameBoxes;
        public byte[][] frameSequences;
        public short[][] hitBoxes;
        public short[][] hurtBoxes;
        public short[][] frameOffsets;
        public byte[][] moveData;
        public byte[][] moveFrames;
        public byte[] imageData;

        {
            motion = new MotionState();
            attack = new AttackState();
            parts = new FighterPart[3];
            moveCounters = new int[3];
        }
    }
}
