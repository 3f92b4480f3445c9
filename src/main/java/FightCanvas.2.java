import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class FightCanvas
        extends GameCanvas
        implements Runnable, PlayerListener
{
    public static int frameCounter2 = 0;

    public static final byte[] defaultSettings = {0, 1, 1};

    public static final short[] startValues = {0, 0, 13};

    /**
     * Every per-fighter table has 12 rows in the order of fighterNames. Adding a fighter means
     * adding a row to each of them.
     */
    public static final short[][] fighterFrameData = {
            {52, 51, 89, 22, 33, 34, 51, 61, 494}, {52, 51, 89, 13, 26, 34, 41, 48, 359},
            {52, 37, 62, 25, 79, 34, 66, 31, 401}, {52, 55, 96, 28, 50, 34, 38, 63, 369},
            {52, 38, 60, 12, 31, 34, 32, 38, 542}, {52, 41, 73, 15, 53, 34, 45, 40, 496},
            {52, 44, 83, 15, 45, 34, 29, 37, 783}, {52, 45, 68, 14, 57, 34, 49, 39, 411},
            {52, 32, 60, 12, 48, 34, 50, 17, 1}, {52, 39, 69, 11, 36, 34, 31, 39, 1},
            {52, 42, 75, 12, 33, 34, 67, 42, 1}, {52, 47, 86, 14, 59, 34, 44, 42, 1}};

    public static final short[][] fighterOffsets = {
            {79, 44}, {136, 2}, {87, 18}, {61, 8}, {127, 60}, {25, 10}, {139, 34}, {29, 38}, {113, 13},
            new short[2], {53, 53}, {53, 53}};

    // index into countryNames for each fighter
    public static final byte[] fighterCountry = {3, 4, 3, 2, 5, 0, 4, 1, 4, 7, 6, 6};

    public static final char[][] countryNames = {
            {'U', 'S', 'S', 'R'}, {'I', 'N', 'D', 'I', 'A'}, {'C', 'H', 'I', 'N', 'A'},
            {'J', 'A', 'P', 'A', 'N'}, {'U', 'S', 'A'}, {'B', 'R', 'A', 'Z', 'I', 'L'},
            {'T', 'H', 'A', 'I', 'L', 'A', 'N', 'D'}, {'S', 'P', 'A', 'I', 'N'}};

    public static final char[][] fighterNames = {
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
     * Holds each value 1 to 12 exactly once, so it is 1-based. Subtract 1 before indexing a 12-row
     * fighter table.
     */
    public static final byte[] fighterOrder = {5, 7, 3, 6, 2, 4, 8, 9, 10, 11, 1, 12};

    /**
     * Holds each value 0 to 11 exactly once, so it is 0-based and can index the fighter tables
     * directly. A duplicate would make one fighter unreachable.
     */
    public static final byte[] selectOrder = {10, 4, 2, 5, 0, 3, 1, 6, 7, 8, 9, 11};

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

    public static final short[][] fighterStageData = {
            {63, 0, 0}, {63, 0, 0}, {0, 2, 0}, {0, 3, 0}, {88, 4, 0}, {0, 5, 0},
            {91, 6, 0}, {95, 7, 0}, {0, 8, 0}, {0, 9, 0}, {98, 10, 0}, {140, 11, 192}};

    /**
     * There are 20 steps. The rows mirror around the two {35, 0} peak rows with the second column
     * negated, and the arc starts and ends at {0, 0}, so an edit on one side needs the matching
     * edit on the other.
     */
    public static final byte[][] jumpArc = {
            new byte[2], {2, 1}, {5, 2}, {9, 3}, {14, 4}, {20, 4}, {26, 3}, {30, 2}, {33, 1},
            {35, 0}, {35, 0},
            {33, -1}, {30, -2}, {26, -3}, {20, -4}, {14, -4}, {9, -3}, {5, -2}, {2, -1}, new byte[2]};

    /**
     * These values exceed the short range (55340 > 32767), which is why this table and the three
     * after it are int rather than short.
     */
    public static final int[][] fighterJumpParams = {
            {10496, 55340}, {10496, 55340}, {15872, 53156}, {12544, 53156}, {13824, 55340}, {14336, 64000},
            {11008, 55340}, {12544, 55340}, {11008, 61152}, {14848, 62608}, {12544, 66976}, {15872, 56784}};

    /**
     * Every value is a multiple of 256, e.g. 8448 = 33 * 256.
     */
    public static final int[] fighterWalkSpeed = {8448, 8448, 12032, 9728, 11520, 12288, 9984, 9984, 9984, 11776, 10752, 9728};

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
    public static final short[] speedSteps = {128, 192, 256, 320, 384, 448, 512};

    public static final short[] stageBonus = {0, 300, 300, 500, 500, 700, 800, 900, 1000, 1100, 1200, 1500};

    /**
     * Indexed like stageBonus, one entry per stage. Times only shrink as bonuses grow.
     */
    public static final short[] stageTimes = {100, 75, 75, 70, 70, 65, 65, 60, 60, 55, 55, 50};

    /**
     * The first 5 names are screens, and the remaining 12 follow the order of fighterNames, so
     * fighter i loads from index i + 5, e.g. fighter 0 from index 5 and fighter 11 from index 16.
     */
    public static final String[] resourceNames = {"logo", "title", "select", "versus", "taunt", "ryu/ryu", "ken/ken", "ehonda/ehonda",
            "chunli/chunli", "blanka/blanka", "zangief/zangief", "guile/guile", "dhalsim/dhalsim", "balrog/balrog",
            "vega/vega", "sagat/sagat", "bison/bison"};

    public int[] resultBuffer = new int[1];

    static {
        byte[] frameDelays = {4, 4, 4, 8, 8, 8, 4, 4, 4, 4, 4, 8, 1, 4, 4, 4, 4};
        short[] spriteSizes = {374, 241, 115, 564, 113, 232, 91, 129, 108, 194, 228, 570};
    }
}
