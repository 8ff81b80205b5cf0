/*
 * Draws the game through a deferred queue and also stores progress. The add methods first cull an
 * object against a 176x208 view placed at TileMap.cameraX and TileMap.cameraY. They then write it
 * into slot currentIndex of a set of 300-slot parallel arrays, and advanceIndex logs that slot in
 * indexQueue. drawObject later replays one slot by its objectType. Images are loaded lazily by id,
 * and up to three transformed copies are cached beside each one. saveGame and loadGame keep
 * GameCanvas.level and subLevel in a record store, and the remaining static tests compare
 * rectangles for game logic.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public class GameRenderer
{
    /**
     * The position in this array is the image id that getImage and the draw records use; loadImage
     * adds a leading slash and ".png".
     */
    public static final String[] imageNames = new String[] {
        "UI/bg00", "UI/sp", "UI/love", "UI/icon", "UI/ui", "UI/bg01", "UI/bg02", "UI/bg03", "money1", "UI/menu",
        "UI/help", "UI/load"
    };
    /**
     * One row per image id and one column per variant: 0 is the loaded image, 1 is mirrored, 2 is
     * flipped upside down and 3 is turned half a turn.
     */
    private static Image[][] imageCache;
    private static Image[][][] imageGroups;
    /**
     * The slot that the next add writes into. It wraps from 299 back to 0, so after 300 adds the
     * oldest slots are overwritten.
     */
    public static int currentIndex;
    /**
     * Holds, in insertion order, the slot each add used, starting at queueHead 0.
     */
    public static int[] indexQueue;
    /**
     * Only ever incremented in this class, by one per queued object, so no more than 300 adds may
     * happen between resets of queueHead.
     */
    public static short queueHead;
    /**
     * This array and those below it are indexed by slot. Each add fills only the fields its object
     * type needs, so the other fields keep whatever an earlier object in that slot left.
     */
    public static short[] srcX;
    public static short[] srcY;
    public static short[] srcWidth;
    public static short[] srcHeight;
    public static short[] posX;
    public static short[] posY;
    public static short[] shapeWidth;
    public static short[] shapeHeight;
    /**
     * drawObject reads arcStartAngle and arcAngle for round rectangles and arcs, but no method in
     * this class writes them.
     */
    public static short[] arcStartAngle;
    public static short[] arcAngle;
    /**
     * Stored by every add but read nowhere in this class.
     */
    public static short[] param;
    public static short[] imageIndex;
    public static int[] anchor;
    /**
     * Holds the variant column (0 to 3) that drawImageAligned passes to getImageVariant.
     */
    public static byte[] transform;
    /**
     * Selects the drawObject branch: 0 round rect, 1 rect, 2 arc, 3 line, 4 text, 5 aligned image
     * region, 6 whole cached image.
     */
    public static byte[] objectType;
    public static boolean[] filled;
    public static int[] color;
    public static String[] texts;
    
    static {
        // 100 rows cover any image id below 100, but getImage can only load the ids that have an
        // entry in imageNames.
        GameRenderer.imageCache = new Image[100][4];
        GameRenderer.imageGroups = new Image[5][][];
        GameRenderer.currentIndex = 0;
        GameRenderer.indexQueue = new int[300];
        GameRenderer.queueHead = 0;
        GameRenderer.srcX = new short[300];
        GameRenderer.srcY = new short[300];
        GameRenderer.srcWidth = new short[300];
        GameRenderer.srcHeight = new short[300];
        GameRenderer.posX = new short[300];
        GameRenderer.posY = new short[300];
        GameRenderer.shapeWidth = new short[300];
        GameRenderer.shapeHeight = new short[300];
        GameRenderer.arcStartAngle = new short[300];
        GameRenderer.arcAngle = new short[300];
        GameRenderer.param = new short[300];
        GameRenderer.imageIndex = new short[300];
        GameRenderer.anchor = new int[300];
        GameRenderer.transform = new byte[300];
        GameRenderer.objectType = new byte[300];
        GameRenderer.filled = new boolean[300];
        GameRenderer.color = new int[300];
        GameRenderer.texts = new String[300];
    }
    
    /**
     * Caches the loaded image in column 0. If loadImage returns null, the null is stored and the
     * load is tried again on the next call.
     */
    public static Image getImage(final int index) {
        Image image = GameRenderer.imageCache[index][0];
        if (image == null) {
            GameRenderer.imageCache[index][0] = loadImage(GameRenderer.imageNames[index]);
            image = GameRenderer.imageCache[index][0];
        }
        return image;
    }
    
    public static Image mirrorImage(final Image image) {
        // A left-right mirror.
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR);
    }
    
    public static Image flipImage(final Image image) {
        // A mirror turned half a turn comes out as an upside-down flip.
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR_ROT180);
    }
    
    public static Image rotateImage(final Image image) {
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT180);
    }
    
    /**
     * Builds each transformed copy from the column 0 image the first time it is asked for, then
     * returns it from the cache. Variant 0 returns the base image directly.
     */
    public static Image getImageVariant(final int index, final int variant) {
        final Image image = getImage(index);
        if (GameRenderer.imageCache[index][variant] == null) {
            switch (variant) {
                case 0: {
                    return image;
                }
                case 1: {
                    GameRenderer.imageCache[index][variant] = mirrorImage(image);
                    break;
                }
                case 2: {
                    GameRenderer.imageCache[index][variant] = flipImage(image);
                    break;
                }
                case 3: {
                    GameRenderer.imageCache[index][variant] = rotateImage(image);
                    break;
                }
            }
        }
        return GameRenderer.imageCache[index][variant];
    }
    
    /**
     * For example, "UI/bg00" is loaded from "/UI/bg00.png". On any failure it prints the stack
     * trace and returns null.
     */
    public static Image loadImage(final String path) {
        try {
            return Image.createImage("/" + path + ".png");
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
    
    /**
     * Drops the base image and all its variants so they can be collected. The next getImage call
     * reloads the image from its resource.
     */
    public static void clearImageCache(final int index) {
        for (int i = 0; i < GameRenderer.imageCache[index].length; i++) {
            GameRenderer.imageCache[index][i] = null;
        }
        System.gc();
    }
    
    /**
     * Record 1 of store "gxxalc" holds two bytes, level then subLevel, and is only overwritten by
     * progress that is not behind it.
     */
    public static void saveGame() {
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("gxxalc", true);
            // The store is created on open if it is missing, so an empty store takes the add
            // branch below, and that record gets id 1.
            if (recordStore.getNumRecords() > 0) {
                // If the saved pair is (3,2), saving (2,5) or (3,1) changes nothing, (3,4)
                // overwrites, and (4,0) reaches the else branch and overwrites. A record shorter
                // than two bytes is always replaced.
                if (recordStore.getRecord(1).length >= 2 && GameCanvas.level <= recordStore.getRecord(1)[0]) {
                    if (GameCanvas.level == recordStore.getRecord(1)[0] && GameCanvas.subLevel >= recordStore.getRecord(1)[1]) {
                        final byte[] record = { GameCanvas.level, GameCanvas.subLevel };
                        recordStore.setRecord(1, record, 0, record.length);
                    }
                }
                else {
                    final byte[] record = { GameCanvas.level, GameCanvas.subLevel };
                    recordStore.setRecord(1, record, 0, record.length);
                }
            }
            else {
                final byte[] record = { GameCanvas.level, GameCanvas.subLevel };
                recordStore.addRecord(record, 0, record.length);
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            System.out.println("erro in saveGame");
        }
    }
    
    /**
     * Opening with create set to false throws when the store does not exist. The catch then
     * returns false and leaves level and subLevel unchanged.
     */
    public static boolean loadGame() {
        boolean loaded = false;
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("gxxalc", false);
            if (recordStore.getNumRecords() > 0) {
                final byte[] record = recordStore.getRecord(1);
                // The bytes go back exactly as saveGame wrote them, record[0] as level and
                // record[1] as subLevel.
                GameCanvas.level = record[0];
                GameCanvas.subLevel = record[1];
                loaded = true;
            }
            recordStore.closeRecordStore();
            return loaded;
        }
        catch (Exception ex) {
            System.out.println("erro in loadGame");
            return false;
        }
    }
    
    /**
     * Text records skip the isOnScreen culling, so they are always queued. The caller's type
     * should be 4 for drawObject to treat the record as text. Coordinates and param are cut down
     * to short.
     */
    public static void addTextObject(final byte type, final String text, final int x, final int y, final int anchorVal, final int color, final int param) {
        GameRenderer.texts[GameRenderer.currentIndex] = text;
        GameRenderer.objectType[GameRenderer.currentIndex] = type;
        GameRenderer.posX[GameRenderer.currentIndex] = (short)x;
        GameRenderer.posY[GameRenderer.currentIndex] = (short)y;
        GameRenderer.anchor[GameRenderer.currentIndex] = anchorVal;
        GameRenderer.color[GameRenderer.currentIndex] = color;
        GameRenderer.param[GameRenderer.currentIndex] = (short)param;
        advanceIndex();
    }
    
    /**
     * The record is queued only if isOnScreen accepts the box. That means only anchors 20 and 36
     * are ever kept. This method does not write filled, so the slot's earlier filled value is
     * used.
     */
    public static void addShapeObject(final byte type, final int x, final int y, final int width, final int height, final int anchorVal, final int color, final int param) {
        if (isOnScreen(x, y, width, height, anchorVal)) {
            GameRenderer.objectType[GameRenderer.currentIndex] = type;
            GameRenderer.posX[GameRenderer.currentIndex] = (short)x;
            GameRenderer.posY[GameRenderer.currentIndex] = (short)y;
            GameRenderer.shapeWidth[GameRenderer.currentIndex] = (short)width;
            GameRenderer.shapeHeight[GameRenderer.currentIndex] = (short)height;
            GameRenderer.anchor[GameRenderer.currentIndex] = anchorVal;
            GameRenderer.color[GameRenderer.currentIndex] = color;
            GameRenderer.param[GameRenderer.currentIndex] = (short)param;
            advanceIndex();
        }
    }
    
    /**
     * Same as addShapeObject, but it also writes filled, which picks fill versus outline in
     * drawObject for types 0 to 2.
     */
    public static void addFilledShapeObject(final byte type, final int x, final int y, final int width, final int height, final boolean filledShape, final int anchorVal, final int color, final int param) {
        if (isOnScreen(x, y, width, height, anchorVal)) {
            GameRenderer.objectType[GameRenderer.currentIndex] = type;
            GameRenderer.posX[GameRenderer.currentIndex] = (short)x;
            GameRenderer.posY[GameRenderer.currentIndex] = (short)y;
            GameRenderer.shapeWidth[GameRenderer.currentIndex] = (short)width;
            GameRenderer.shapeHeight[GameRenderer.currentIndex] = (short)height;
            GameRenderer.anchor[GameRenderer.currentIndex] = anchorVal;
            GameRenderer.color[GameRenderer.currentIndex] = color;
            GameRenderer.filled[GameRenderer.currentIndex] = filledShape;
            GameRenderer.param[GameRenderer.currentIndex] = (short)param;
            advanceIndex();
        }
    }
    
    /**
     * Culls and draws the whole image. The source rectangle is set to (0,0) and the full image
     * size, and the record is drawn through drawImageAligned as type 5.
     */
    public static void addImageObject(final int imageId, final int x, final int y, final int anchorVal, final byte transformVal, final int param) {
        if (isOnScreen(x, y, getImage(imageId).getWidth(), getImage(imageId).getHeight(), anchorVal)) {
            GameRenderer.imageIndex[GameRenderer.currentIndex] = (short)imageId;
            GameRenderer.posX[GameRenderer.currentIndex] = (short)x;
            GameRenderer.posY[GameRenderer.currentIndex] = (short)y;
            GameRenderer.srcX[GameRenderer.currentIndex] = 0;
            GameRenderer.srcY[GameRenderer.currentIndex] = 0;
            GameRenderer.srcWidth[GameRenderer.currentIndex] = (short)getImage(imageId).getWidth();
            GameRenderer.srcHeight[GameRenderer.currentIndex] = (short)getImage(imageId).getHeight();
            GameRenderer.anchor[GameRenderer.currentIndex] = anchorVal;
            GameRenderer.transform[GameRenderer.currentIndex] = transformVal;
            GameRenderer.param[GameRenderer.currentIndex] = (short)param;
            GameRenderer.objectType[GameRenderer.currentIndex] = 5;
            advanceIndex();
        }
    }
    
    /**
     * The source rectangle is stored and used for culling, but type 6 makes drawObject draw the
     * whole GameScreen.cachedImages entry at posX and posY. The source fields are ignored there.
     */
    public static void addClippedImageObject(final int imageId, final int x, final int y, final int srcX, final int srcY, final int srcWidth, final int srcHeight, final int anchorVal, final byte transformVal, final int param) {
        if (isOnScreen(x, y, srcWidth, srcHeight, anchorVal)) {
            GameRenderer.imageIndex[GameRenderer.currentIndex] = (short)imageId;
            GameRenderer.posX[GameRenderer.currentIndex] = (short)x;
            GameRenderer.posY[GameRenderer.currentIndex] = (short)y;
            GameRenderer.srcX[GameRenderer.currentIndex] = (short)srcX;
            GameRenderer.srcY[GameRenderer.currentIndex] = (short)srcY;
            GameRenderer.srcWidth[GameRenderer.currentIndex] = (short)srcWidth;
            GameRenderer.srcHeight[GameRenderer.currentIndex] = (short)srcHeight;
            GameRenderer.anchor[GameRenderer.currentIndex] = anchorVal;
            GameRenderer.transform[GameRenderer.currentIndex] = transformVal;
            GameRenderer.param[GameRenderer.currentIndex] = (short)param;
            GameRenderer.objectType[GameRenderer.currentIndex] = 6;
            advanceIndex();
        }
    }
    
    /**
     * Queues the given source rectangle of image imageId as type 5, so drawImageAligned clips it
     * out and places it by anchorVal.
     */
    public static void addRegionImageObject(final int imageId, final int x, final int y, final int srcX, final int srcY, final int srcWidth, final int srcHeight, final int anchorVal, final byte transformVal, final int param) {
        if (isOnScreen(x, y, srcWidth, srcHeight, anchorVal)) {
            GameRenderer.imageIndex[GameRenderer.currentIndex] = (short)imageId;
            GameRenderer.posX[GameRenderer.currentIndex] = (short)x;
            GameRenderer.posY[GameRenderer.currentIndex] = (short)y;
            GameRenderer.srcX[GameRenderer.currentIndex] = (short)srcX;
            GameRenderer.srcY[GameRenderer.currentIndex] = (short)srcY;
            GameRenderer.srcWidth[GameRenderer.currentIndex] = (short)srcWidth;
            GameRenderer.srcHeight[GameRenderer.currentIndex] = (short)srcHeight;
            GameRenderer.anchor[GameRenderer.currentIndex] = anchorVal;
            GameRenderer.transform[GameRenderer.currentIndex] = transformVal;
            GameRenderer.param[GameRenderer.currentIndex] = (short)param;
            GameRenderer.objectType[GameRenderer.currentIndex] = 5;
            advanceIndex();
        }
    }
    
    /**
     * The array holds the source rectangle as {srcX, srcY, width, height}; otherwise this works
     * like addRegionImageObject.
     */
    public static void addImageRegionObject(final int imageId, final int x, final int y, final int[] array, final int anchorVal, final byte transformVal, final int param) {
        if (isOnScreen(x, y, array[2], array[3], anchorVal)) {
            GameRenderer.imageIndex[GameRenderer.currentIndex] = (short)imageId;
            GameRenderer.posX[GameRenderer.currentIndex] = (short)x;
            GameRenderer.posY[GameRenderer.currentIndex] = (short)y;
            GameRenderer.srcX[GameRenderer.currentIndex] = (short)array[0];
            GameRenderer.srcY[GameRenderer.currentIndex] = (short)array[1];
            GameRenderer.srcWidth[GameRenderer.currentIndex] = (short)array[2];
            GameRenderer.srcHeight[GameRenderer.currentIndex] = (short)array[3];
            GameRenderer.anchor[GameRenderer.currentIndex] = anchorVal;
            GameRenderer.transform[GameRenderer.currentIndex] = transformVal;
            GameRenderer.param[GameRenderer.currentIndex] = (short)param;
            GameRenderer.objectType[GameRenderer.currentIndex] = 5;
            advanceIndex();
        }
    }
    
    /**
     * Draws only the srcWidth x srcHeight region of an image variant. It clips to the destination
     * box and draws the whole variant shifted, so that the region falls inside the clip.
     */
    public static void drawImageAligned(final Graphics g, final int imageId, final int x, final int y, int srcX, int srcY, final int srcWidth, final int srcHeight, final int alignment, final int transform) {
        final Image variant = getImageVariant(imageId, transform);
        // The variant is mirrored, so the source rectangle is mirrored with it. For width 100,
        // srcX 10 and srcWidth 20, case 1 gives srcX = 100 - 30 = 70, the same pixels seen in the
        // mirror.
        switch (transform) {
            case 1: {
                srcX = variant.getWidth() - (srcX + srcWidth);
                break;
            }
            case 2: {
                srcY = variant.getHeight() - (srcY + srcHeight);
                break;
            }
            case 3: {
                srcX = variant.getWidth() - (srcX + srcWidth);
                srcY = variant.getHeight() - (srcY + srcHeight);
                break;
            }
        }
        // The cases are MIDP anchor sums: 3 centre both ways, 17 centre-top, 20 left-top, 24
        // right-top, 33 centre-bottom and 36 left-bottom. For 20, with x 50 and srcX 70, the image
        // is drawn at x -20 and clip 50..70 shows columns 70 to 89. Any other alignment draws
        // nothing.
        switch (alignment) {
            case 3: {
                g.setClip(x - (srcWidth >>> 1), y - (srcHeight >>> 1), srcWidth, srcHeight);
                g.drawImage(variant, x - srcX - (srcWidth >>> 1), y - srcY - (srcHeight >>> 1), Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 17: {
                g.setClip(x - (srcWidth >>> 1), y, srcWidth, srcHeight);
                g.drawImage(variant, x - srcX - (srcWidth >>> 1), y - srcY, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 20: {
                g.setClip(x, y, srcWidth, srcHeight);
                g.drawImage(variant, x - srcX, y - srcY, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 24: {
                g.setClip(x - srcWidth, y, srcWidth, srcHeight);
                g.drawImage(variant, x - srcX - srcWidth, y - srcY, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 33: {
                g.setClip(x - (srcWidth >>> 1), y - srcHeight, srcWidth, srcHeight);
                g.drawImage(variant, x - srcX - (srcWidth >>> 1), y - srcY - srcHeight, Graphics.LEFT | Graphics.TOP);
                break;
            }
            case 36: {
                g.setClip(x, y - srcHeight, srcWidth, srcHeight);
                g.drawImage(variant, x - srcX, y - srcY - srcHeight, Graphics.LEFT | Graphics.TOP);
                break;
            }
        }
        // Resets the clip to the 176x208 camera view for the next draw. Every aligned draw ends
        // this way, whatever clip was set before.
        g.setClip(TileMap.cameraX, TileMap.cameraY, 176, 208);
    }
    
    /**
     * Only anchor 20 (top-left) and anchor 36 (bottom-left) can pass; every other anchor returns
     * false. With the camera at (0,0) and width 32, x = -31 passes and x = -32 does not.
     */
    public static boolean isOnScreen(final int x, final int y, final int width, final int height, final int anchor) {
        switch (anchor) {
            case 20: {
                if (x - TileMap.cameraX > -width && x - TileMap.cameraX < 176 && y - TileMap.cameraY > -height && y - TileMap.cameraY < 208) {
                    return true;
                }
                break;
            }
            case 36: {
                if (x - TileMap.cameraX > -width && x - TileMap.cameraX < 176 && y - TileMap.cameraY > 0 && y - TileMap.cameraY < 208 + height) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
    
    /**
     * y is treated as the bottom edge, so the top is y - height. The comparisons are inclusive, so
     * rectangles that only touch count as overlapping. For example, x1 0 with width1 10 overlaps
     * x2 10.
     */
    public static boolean rectsOverlap(final int x1, final int y1, final int width1, final int height1, final int x2, final int y2, final int width2, final int height2) {
        final int aY1 = y1 - height1;
        final int aY2 = y2 - height2;
        return x1 <= x2 + width2 && x2 <= x1 + width1 && aY1 <= aY2 + height2 && aY2 <= aY1 + height1;
    }
    
    /**
     * Compares horizontal centres, which must be less than 36 apart. y1 must lie strictly between
     * 5 above and 8 below the second box's top, y2 - height2. With y2 100 and height2 20, y1 may
     * be 76 to 87.
     */
    public static boolean isInRangeWide(final int x1, final int y1, final int width1, final int height1, final int x2, final int y2, final int width2, final int height2) {
        return Math.abs(x1 + width1 / 2 - x2 - width2 / 2) < 36 && y1 < y2 - height2 + 8 && y1 > y2 - height2 - 5;
    }
    
    /**
     * Same test as isInRangeWide with the centre distance below 24.
     */
    public static boolean isInRangeMedium(final int x1, final int y1, final int width1, final int height1, final int x2, final int y2, final int width2, final int height2) {
        return Math.abs(x1 + width1 / 2 - x2 - width2 / 2) < 24 && y1 < y2 - height2 + 8 && y1 > y2 - height2 - 5;
    }
    
    /**
     * Centres less than 18 apart and a vertical window from 8 above to 12 below the second box's
     * top. With top 80, y1 may be 73 to 91.
     */
    public static boolean isInRangeNarrow(final int x1, final int y1, final int width1, final int height1, final int x2, final int y2, final int width2, final int height2) {
        return Math.abs(x1 + width1 / 2 - x2 - width2 / 2) < 18 && y1 < y2 - height2 + 12 && y1 > y2 - height2 - 8;
    }
    
    /**
     * Lays text out one character at a time on 20-pixel lines and breaks into a new page when
     * height is used up. Only the page whose number equals page is drawn. For example, height
     * 60 gives 3 lines per page.
     */
    public static final void drawWrappedText(final Graphics g, final String text, int x, int y, final int width, final int height, final int page) {
        // The text colour depends only on the level: black on level 4 and white otherwise.
        if (GameCanvas.level == 4) {
            g.setColor(0);
        }
        else {
            g.setColor(16777215);
        }
        int lineX = 0;
        int line = 0;
        int currentPage = 0;
        final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        // Characters on pages before and after the target page are still measured, so line breaks
        // fall in the same places whichever page is drawn.
        for (int i = 0; i < text.length(); ++i) {
            final int stringWidth = font.stringWidth(text.substring(i, i + 1));
            if (lineX + stringWidth > width) {
                ++line;
                lineX = 0;
            }
            if ((line + 1) * 20 > height) {
                ++currentPage;
                line = 0;
                lineX = 0;
            }
            if (currentPage == page) {
                // Anchor 0 counts as top-left in MIDP, so each character's top-left corner sits at
                // its line position.
                g.drawSubstring(text, i, 1, x + lineX, y + line * 20, 0);
            }
            lineX += stringWidth;
        }
    }
    
    /**
     * The colour value also picks the layout. Most listed colours draw plainly, 855541 draws
     * vertically, 255 draws inside a fixed band, and any other value draws in two orange tones.
     */
    public static void drawColoredText(final Graphics g, final String text, final int x, final int y, final int anchor, final int color) {
        if (color == 16776960) {
            g.setColor(color);
            g.drawString(text, x, y, anchor);
            return;
        }
        if (color == 16777215) {
            g.setColor(color);
            g.drawString(text, x, y, anchor);
            return;
        }
        if (color == 855541) {
            g.setColor(color);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // One character per 20-pixel row, downward from y. Digits get a leading space, which
            // shifts them right of letters when the anchor is left-aligned.
            for (int length = text.length(), i = 0; i < length; ++i) {
                if (text.charAt(i) >= '0' && text.charAt(i) <= '9') {
                    g.drawString(" " + text.charAt(i), x, y + i * 20, anchor);
                }
                else {
                    g.drawString("" + text.charAt(i), x, y + i * 20, anchor);
                }
            }
            return;
        }
        if (color == 16315392) {
            g.setColor(color);
            g.drawString(text, x, y, anchor);
            return;
        }
        if (color == 855542) {
            g.setColor(color);
            g.drawString(text, x, y, anchor);
            return;
        }
        if (color == 255) {
            // Limits the text to a 58-pixel band starting 85 pixels below the camera's top edge.
            g.setClip(TileMap.cameraX, TileMap.cameraY + 85, 176, 58);
            g.setColor(color);
            g.drawString(text, x, y, anchor);
            return;
        }
        // Any other colour: the first pass clips from y - 5 to y + 15 in light orange. The second
        // pass clips from y + 8 and redraws in darker orange, so rows from y + 8 down end up
        // darker. The clip is then left at x - 45 and y, and the next aligned image draw resets
        // it.
        g.setClip(x - 45, y - 5, 176, 20);
        g.setColor(255, 180, 21);
        g.drawString(text, x, y, anchor);
        g.setClip(x - 45, y + 8, 176, 20);
        g.setColor(217, 128, 0);
        g.drawString(text, x, y, anchor);
        g.setClip(x - 45, y, 176, 208);
    }
    
    /**
     * Logs the slot just filled before moving on. Only currentIndex wraps at 300; queueHead does
     * not.
     */
    private static void advanceIndex() {
        GameRenderer.indexQueue[GameRenderer.queueHead++] = GameRenderer.currentIndex;
        if (++GameRenderer.currentIndex == 300) {
            GameRenderer.currentIndex = 0;
        }
    }
    
    public static final void drawObject(final Graphics g, final int index) {
        switch (GameRenderer.objectType[index]) {
            case 0: {
                int top = GameRenderer.posY[index];
                // Any anchor other than 20 is treated as bottom-anchored, so the top edge is posY
                // - shapeHeight.
                if (GameRenderer.anchor[index] != 20) {
                    top = GameRenderer.posY[index] - GameRenderer.shapeHeight[index];
                }
                g.setColor(GameRenderer.color[index]);
                if (GameRenderer.filled[index]) {
                    g.fillRoundRect(GameRenderer.posX[index], top, GameRenderer.shapeWidth[index], GameRenderer.shapeHeight[index], GameRenderer.arcStartAngle[index], GameRenderer.arcAngle[index]);
                    break;
                }
                g.drawRoundRect(GameRenderer.posX[index], top, GameRenderer.shapeWidth[index], GameRenderer.shapeHeight[index], GameRenderer.arcStartAngle[index], GameRenderer.arcAngle[index]);
                break;
            }
            case 1: {
                int top = GameRenderer.posY[index];
                if (GameRenderer.anchor[index] != 20) {
                    top = GameRenderer.posY[index] - GameRenderer.shapeHeight[index];
                }
                g.setColor(GameRenderer.color[index]);
                if (GameRenderer.filled[index]) {
                    g.fillRect(GameRenderer.posX[index], top, GameRenderer.shapeWidth[index], GameRenderer.shapeHeight[index]);
                    break;
                }
                g.drawRect(GameRenderer.posX[index], top, GameRenderer.shapeWidth[index], GameRenderer.shapeHeight[index]);
                break;
            }
            case 2: {
                int top = GameRenderer.posY[index];
                if (GameRenderer.anchor[index] != 20) {
                    top = GameRenderer.posY[index] - GameRenderer.shapeHeight[index];
                }
                g.setColor(GameRenderer.color[index]);
                if (GameRenderer.filled[index]) {
                    g.fillArc(GameRenderer.posX[index], top, GameRenderer.shapeWidth[index], GameRenderer.shapeHeight[index], GameRenderer.arcStartAngle[index], GameRenderer.arcAngle[index]);
                    break;
                }
                g.drawArc(GameRenderer.posX[index], top, GameRenderer.shapeWidth[index], GameRenderer.shapeHeight[index], GameRenderer.arcStartAngle[index], GameRenderer.arcAngle[index]);
                break;
            }
            case 3: {
                g.setColor(GameRenderer.color[index]);
                // For lines, shapeWidth and shapeHeight are read as the end point (x2, y2).
                // addShapeObject still culls with them as a size.
                g.drawLine(GameRenderer.posX[index], GameRenderer.posY[index], GameRenderer.shapeWidth[index], GameRenderer.shapeHeight[index]);
                break;
            }
            case 4: {
                drawColoredText(g, GameRenderer.texts[index], GameRenderer.posX[index], GameRenderer.posY[index], GameRenderer.anchor[index], GameRenderer.color[index]);
                break;
            }
            case 5: {
                drawImageAligned(g, GameRenderer.imageIndex[index], GameRenderer.posX[index], GameRenderer.posY[index], GameRenderer.srcX[index], GameRenderer.srcY[index], GameRenderer.srcWidth[index], GameRenderer.srcHeight[index], GameRenderer.anchor[index], GameRenderer.transform[index]);
                break;
            }
            case 6: {
                g.drawImage(GameScreen.cachedImages[GameRenderer.imageIndex[index]], GameRenderer.posX[index], GameRenderer.posY[index], GameRenderer.anchor[index]);
                break;
            }
        }
    }
    
    /**
     * True when bit b of n is 1. For example, n 5 (binary 101) with b 2 shifts to 1 and returns
     * true, while b 1 returns false.
     */
    public static boolean isBitSet(final short n, final byte b) {
        return (n >> b & 0x1) == 0x1;
    }
}
