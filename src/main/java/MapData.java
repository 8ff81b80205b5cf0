/**
 * The game's data tables. The tables read from the /map files by TileMap's readers stay null
 * until GameCanvas's constructor has run; the code tables below are built in.
 */
public class MapData {

    /** nDrawPosData.map: one row {_, x, y, w, h} per frame id, cut into GameScreen.cachedImages. */
    public static short[][] spriteRects;
    /** npcItemSizeData.map. */
    public static short[][][] npcItemSizeData;
    /** npcItemData.map: [set][anim][frame] gives {frame id, _, w, h}. */
    public static short[][][][] npcItemData;
    /** npcXYData0..3.map, one per level; row 12 lists the level's coins as {set, x, y}. */
    public static int[][][] itemPosData, itemTypeData, npcStateData, npcData;
    /** objXYData.map: [level][i] gives {row, column, draw set}. */
    public static byte[][][] byteGridData;

    /** Two entries per tile value; entry 2 * tile is the frame id drawn for it. */
    public static short[] tileImageIds = {28, 0, 29, 0, 30, 0, 31, 0};
    /** Per tile value: bit 0 free sideways, bit 1 no floor, bit 2 free upwards, bit 6 hazard. */
    public static short[] tileFlags = {0, 5, 71, 7};
    /** [draw set][frame]: triplets of frame id, x offset, y offset. */
    public static short[][][] drawSets = {{{32, 0, 0}}};

    /** Groups loaded per level (0 to 3) and for the title (4). */
    public static short[][] progressGroups = {{0}, {0}, {0}, {0}, {1}};
    /** Per group: the sheet ids, and for each sheet the frame ids cut from it. */
    public static short[][] progressImages = {{9, 1, 2, 3, 7, 8, 12, 13, 14, 15, 16, 17, 18, 19, 20}, {9}};
    public static short[][][] progressRegions = {
        {{0}, {12}, {8, 9, 10, 11}, {14, 15}, {1}, {2}, {13, 18, 19, 20}, {3}, {27}, {4}, {5}, {6}, {7},
            {17, 24, 25, 26}, {16, 21, 22, 23}},
        {{0}}
    };
    /** Each level's tile sheet and decoration sheet. */
    public static int[] bank0Images = {0, 14}, bank1Images = {4, 14}, bank2Images = {5, 14}, bank3Images = {6, 14};
    public static int[][] bank0Regions = {{28, 29, 30, 31}, {32}}, bank1Regions = bank0Regions,
            bank2Regions = bank0Regions, bank3Regions = bank0Regions;
    public static short[][][] animFrameData = {};

    /** [set][anim]: the strip of frame indices played by Player2 (set 0) and Fighter (sets 1 to 16). */
    public static byte[][][] frameSequences = new byte[17][][];

    static {
        // Fighters play thirty-entry strips in which each firing value (3, 5 or 9) comes up once,
        // late, so a player who keeps striking gets in first.
        byte[] strip = {0, 1, 2, 4, 6, 7, 8, 0, 1, 2, 4, 6, 7, 8, 0, 1, 2, 4, 6, 7, 8, 0, 1, 2, 4, 3, 5, 9, 1, 2};
        for (int set = 1; set < frameSequences.length; set++) {
            frameSequences[set] = new byte[12][];
            for (int anim = 0; anim < 12; anim++) {
                frameSequences[set][anim] = strip;
            }
        }
        // A defeated fighter rises (state 6) for a one-entry strip only, a few pixels, short of the
        // top of a box beside it, where Fighter.moveBy would stand it up again: [set] lists its
        // anims.
        byte[][] rises = {{}, {4, 5}, {4}, {8, 9}, {3}, {10, 11}, {7}, {4, 5}};
        for (int set = 1; set < rises.length; set++) {
            for (int i = 0; i < rises[set].length; i++) {
                frameSequences[set][rises[set][i]] = new byte[1];
            }
        }
        // The player's strips hold one frame unless their length sets how long a move lasts:
        // pairs of anims (left, right) and their lengths.
        int[] lengths = {2, 2, 6, 2, 8, 5, 10, 3, 16, 6, 18, 6, 20, 2, 22, 4, 26, 2, 28, 4, 30, 3, 36, 6,
            46, 8, 52, 2, 54, 2, 68, 6, 74, 6};
        frameSequences[0] = new byte[80][];
        for (int anim = 0; anim < 80; anim++) {
            frameSequences[0][anim] = new byte[1];
        }
        for (int i = 0; i < lengths.length; i += 2) {
            frameSequences[0][lengths[i]] = new byte[lengths[i + 1]];
            frameSequences[0][lengths[i] + 1] = new byte[lengths[i + 1]];
        }
        frameSequences[0][72] = new byte[2];
        frameSequences[0][73] = new byte[10];
        frameSequences[0][76] = new byte[3];
        frameSequences[0][77] = new byte[3];
    }

    /** The box of one frame: [2] and [3] are its width and height. */
    public static short[] getFrameData(int set, int anim, int frame) {
        return npcItemData[set][anim][frame];
    }

    /** Queues one frame, x its left and y its bottom edge in world coordinates. */
    public static void drawMapSprite(int set, int anim, int x, int y, byte frame, int depth) {
        short[] box = getFrameData(set, anim, frame);
        GameRenderer.addClippedImageObject(box[0], x, y, 0, 0, box[2], box[3], 36, (byte) 0, depth);
    }
}
