/*
 * Loads tile maps and their lookup tables from bundled resources, queues background and tile
 * drawing with GameRenderer, scrolls a camera and answers per-pixel collision queries. The
 * constructor reads the map header, which loadMapLevel needs to size and locate a map, so
 * construction must come before loadLevel. Tiles are kept column-major, index = column *
 * mapTilesHigh + row, and drawTiles, tileAt and loadMapLevel all rely on that layout. The read
 * methods fill static MapData tables that drawObjectGroup indexes into, and cameraX and cameraY
 * are static so drawTiledImage can use them without an instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    /**
     * Viewport size in pixels, set by the constructor; static so drawTiledImage can work out how
     * many copies to draw.
     */
    public static int viewWidth;
    public static int viewHeight;
    public byte tileWidth = 24;
    public byte tileHeight = 24;
    /**
     * Map size in tiles: [0] is the width in columns and [1] the height in rows, both set by
     * loadMapLevel from mapHeader.
     */
    public int[] mapSize = new int[2];
    /**
     * Top-left of the view in map pixels; reset by the constructor and loadLevel, moved and
     * clamped by updateCamera.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Column-major cells of the loaded map, -1 for empty and otherwise the stored byte minus 1.
     * Null until loadMapLevel runs, which render and the collision queries check for.
     */
    public byte[] tiles;
    /**
     * While true, updateCamera does not step cameraX and only clamps it.
     */
    public boolean cameraLocked = false;
    /**
     * Only while true does updateCamera move cameraY.
     */
    public static boolean verticalFollow = false;
    public static int lastMapId = 0;
    public static int frameTick = 0;
    public static int stateCounter = 0;
    public int mapTilesHigh;
    public int mapTilesWide;
    /**
     * Two bytes per map in file order, width then height in tiles.
     */
    public byte[] mapHeader;

    /**
     * Reads the header first so loadMapLevel can find each map's size and offset.
     */
    public TileMap(int width, int height) {
        this.readMapHeader("/map/mapdata.map");
        viewWidth = width;
        viewHeight = height;
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * Each known index resets the camera to (0, 30), loads the map of the same index and calls
     * GameRenderer.getImage with the background id renderLayer uses for that level (0, 5, 6 or 7);
     * any other index changes nothing.
     */
    public void loadLevel(int levelIndex) {
        switch (levelIndex) {
            case 0:
                cameraX = 0;
                cameraY = 30;
                this.loadMapLevel("/map/mapdata.map", 0);
                GameRenderer.getImage(0);
                break;
            case 1:
                cameraX = 0;
                cameraY = 30;
                this.loadMapLevel("/map/mapdata.map", 1);
                GameRenderer.getImage(5);
                break;
            case 2:
                cameraX = 0;
                cameraY = 30;
                this.loadMapLevel("/map/mapdata.map", 2);
                GameRenderer.getImage(6);
                break;
            case 3:
                cameraX = 0;
                cameraY = 30;
                this.loadMapLevel("/map/mapdata.map", 3);
                GameRenderer.getImage(7);
        }

    }

    /**
     * The format is big-endian shorts: a row count, then for each row its length followed by that
     * many values. On a read failure the message is printed and MapData.spriteRects keeps the rows
     * read so far, with the rest left null.
     */
    public final void readDrawPosData(String path) {
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));

        try {
            MapData.spriteRects = new short[input.readShort()][];

            for (int i = 0; i < MapData.spriteRects.length; ++i) {
                MapData.spriteRects[i] = new short[input.readShort()];

                for (int j = 0; j < MapData.spriteRects[i].length; ++j) {
                    MapData.spriteRects[i][j] = input.readShort();
                }
            }

            input.close();
        } catch (Exception ex) {
            System.out.println("erro in readnDrawPosData");
        }

    }

    /**
     * Same count-prefixed big-endian short format as readDrawPosData, one level deeper: a top
     * count, then per entry a row count, then per row its length and values. A failure prints the
     * message and leaves the unread part of the table null.
     */
    public final void readNpcItemSizeData(String path) {
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));

        try {
            MapData.npcItemSizeData = new short[input.readShort()][][];

            for (int i = 0; i < MapData.npcItemSizeData.length; ++i) {
                MapData.npcItemSizeData[i] = new short[input.readShort()][];

                for (int j = 0; j < MapData.npcItemSizeData[i].length; ++j) {
                    MapData.npcItemSizeData[i][j] = new short[input.readShort()];

                    for (int k = 0; k < MapData.npcItemSizeData[i][j].length; ++k) {
                        MapData.npcItemSizeData[i][j][k] = input.readShort();
                    }
                }
            }

            input.close();
        } catch (Exception ex) {
            System.out.println("erro in readNpcItemStzeData");
        }

    }

    /**
     * Four levels of count-prefixed shorts, each array preceded by its length.
     */
    public final void readNpcItemData(String path) {
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));

        try {
            MapData.npcItemData = new short[input.readShort()][][][];

            for (int i = 0; i < MapData.npcItemData.length; ++i) {
                MapData.npcItemData[i] = new short[input.readShort()][][];

                for (int j = 0; j < MapData.npcItemData[i].length; ++j) {
                    MapData.npcItemData[i][j] = new short[input.readShort()][];

                    for (int k = 0; k < MapData.npcItemData[i][j].length; ++k) {
                        MapData.npcItemData[i][j][k] = new short[input.readShort()];

                        for (int n = 0; n < MapData.npcItemData[i][j][k].length; ++n) {
                            MapData.npcItemData[i][j][k][n] = input.readShort();
                        }
                    }
                }
            }

            input.close();
        } catch (Exception ex) {
            System.out.println("erro in readNpcItemStzeData");
        }

    }

    /**
     * Values are read as signed shorts and widened to int, so each lies in -32768 to 32767; the
     * next three tables load the same way.
     */
    public final void readItemPosData(String path) {
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));

        try {
            MapData.itemPosData = new int[input.readShort()][][];

            for (int i = 0; i < MapData.itemPosData.length; ++i) {
                MapData.itemPosData[i] = new int[input.readShort()][];

                for (int j = 0; j < MapData.itemPosData[i].length; ++j) {
                    MapData.itemPosData[i][j] = new int[input.readShort()];

                    for (int k = 0; k < MapData.itemPosData[i][j].length; ++k) {
                        MapData.itemPosData[i][j][k] = input.readShort();
                    }
                }
            }

            input.close();
        } catch (Exception ex) {
            System.out.println("erro in readNpcItemStzeData");
        }

    }

    public final void readItemTypeData(String path) {
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));

        try {
            MapData.itemTypeData = new int[input.readShort()][][];

            for (int i = 0; i < MapData.itemTypeData.length; ++i) {
                MapData.itemTypeData[i] = new int[input.readShort()][];

                for (int j = 0; j < MapData.itemTypeData[i].length; ++j) {
                    MapData.itemTypeData[i][j] = new int[input.readShort()];

                    for (int k = 0; k < MapData.itemTypeData[i][j].length; ++k) {
                        MapData.itemTypeData[i][j][k] = input.readShort();
                    }
                }
            }

            input.close();
        } catch (Exception ex) {
            System.out.println("erro in readNpcItemStzeData");
        }

    }

    public final void readNpcStateData(String path) {
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));

        try {
            MapData.npcStateData = new int[input.readShort()][][];

            for (int i = 0; i < MapData.npcStateData.length; ++i) {
                MapData.npcStateData[i] = new int[input.readShort()][];

                for (int j = 0; j < MapData.npcStateData[i].length; ++j) {
                    MapData.npcStateData[i][j] = new int[input.readShort()];

                    for (int k = 0; k < MapData.npcStateData[i][j].length; ++k) {
                        MapData.npcStateData[i][j][k] = input.readShort();
                    }
                }
            }

            input.close();
        } catch (Exception ex) {
            System.out.println("erro in readNpcItemStzeData");
        }

    }

    public final void readNpcData(String path) {
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));

        try {
            MapData.npcData = new int[input.readShort()][][];

            for (int i = 0; i < MapData.npcData.length; ++i) {
                MapData.npcData[i] = new int[input.readShort()][];

                for (int j = 0; j < MapData.npcData[i].length; ++j) {
                    MapData.npcData[i][j] = new int[input.readShort()];

                    for (int k = 0; k < MapData.npcData[i][j].length; ++k) {
                        MapData.npcData[i][j][k] = input.readShort();
                    }
                }
            }

            input.close();
        } catch (Exception ex) {
            System.out.println("erro in readNpcItemStzeData");
        }

    }

    /**
     * Each value is stored in the file as a short and narrowed to byte, keeping the low 8 bits, so
     * 300 loads as 44. drawObjectGroup reads each row as row, column and draw set.
     */
    public final void readByteGridData(String path) {
        DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream(path));

        try {
            MapData.byteGridData = new byte[input.readShort()][][];

            for (int i = 0; i < MapData.byteGridData.length; ++i) {
                MapData.byteGridData[i] = new byte[input.readShort()][];

                for (int j = 0; j < MapData.byteGridData[i].length; ++j) {
                    MapData.byteGridData[i][j] = new byte[input.readShort()];

                    for (int k = 0; k < MapData.byteGridData[i][j].length; ++k) {
                        MapData.byteGridData[i][j][k] = (byte) input.readShort();
                    }
                }
            }

            input.close();
        } catch (Exception ex) {
            System.out.println("erro in readNpcItemStzeData");
        }

    }

    /**
     * Queues the level's background strip at vertical offset cameraY with parallax 3 in layer 0; a
     * level outside 0 to 3 draws no background.
     */
    public void renderLayer(Graphics graphics) {
        switch (GameCanvas.level) {
            case 0:
                drawTiledImage(0, cameraY, 3, 0);
                break;
            case 1:
                drawTiledImage(5, cameraY, 3, 0);
                break;
            case 2:
                drawTiledImage(6, cameraY, 3, 0);
                break;
            case 3:
                drawTiledImage(7, cameraY, 3, 0);
        }

    }

    public void drawTiles() {
        // Index of the top-left visible cell: with 24-pixel tiles, cameraX 100 and cameraY 30 on a
        // map 10 tiles high, 4 * 10 + 1 = 41.
        int firstTile = cameraX / tileWidth * mapTilesHigh + cameraY / tileHeight;
        // Two extra columns and rows cover the tiles cut by the view edges; a 240-pixel view gives
        // 12 columns.
        int columns = viewWidth / tileWidth + 2;
        int rows = viewHeight / tileHeight + 2;

        for (int column = 0; column < columns; ++column) {
            int columnStart = firstTile + column * mapTilesHigh;

            for (int index = columnStart; index < columnStart + rows; ++index) {
                // Skips indices outside the array and empty cells. The image id is the even entry
                // of the pair for that tile value, and the cell's position is recovered from its
                // index through the column-major layout.
                if (index < tiles.length && index >= 0 && tiles[index] >= 0) {
                    GameRenderer.addClippedImageObject(
                            MapData.tileImageIds[2 * tiles[index]],
                            index / mapTilesHigh * tileHeight,
                            index % mapTilesHigh * tileWidth, 0, 0,
                            tileWidth, tileHeight, 20, (byte) 0,
                            10);
                }
            }
        }

    }

    public void render(Graphics graphics) {
        // Background is queued before the tiles, and tiles only once a map is loaded.
        this.renderLayer(graphics);
        if (tiles != null) {
            this.drawTiles();
        }

    }

    // Scrolls the camera toward the target, keeping it at a fixed margin from the screen edge
    public void updateCamera(int targetX, int targetY, boolean alignRight, byte reserved) {
        // Horizontally the target is held 60 pixels in from a screen edge; vertically the margin
        // is 160 on level 2 and 65 elsewhere.
        int marginX = 60;
        int marginY;
        if (GameCanvas.level == 2) {
            marginY = 160;
        } else {
            marginY = 65;
        }

        // With alignRight the target sits 60 pixels from the right edge, otherwise 60 from the
        // left. The camera steps 4 pixels per call and snaps once within 4: viewWidth 240, target
        // 400 and cameraX 200 want 220, are 20 off, so cameraX becomes 204.
        if (alignRight) {
            if (!cameraLocked) {
                if (Math.abs(targetX - (cameraX + viewWidth - marginX)) <= 4) {
                    cameraX = targetX - (viewWidth - marginX);
                } else {
                    if (targetX - cameraX < viewWidth - marginX) {
                        cameraX -= 4;
                    }

                    if (targetX - cameraX > viewWidth - marginX) {
                        cameraX += 4;
                    }
                }
            }
        } else if (!cameraLocked) {
            if (Math.abs(targetX - (cameraX + marginX)) <= 4) {
                cameraX = targetX - marginX;
            } else {
                if (targetX - cameraX > marginX) {
                    cameraX += 4;
                }

                if (targetX - cameraX < marginX) {
                    cameraX -= 4;
                }
            }
        }

        // Keeps cameraX between 0 and the map width minus the view minus 8; a 50-tile map with a
        // 240-pixel view caps it at 1200 - 240 - 8 = 952.
        cameraX = (short) Math.max(cameraX, 0);
        cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - viewWidth - 8);
        if (verticalFollow) {
            // When the gap exceeds marginY, cameraY grows by 10 unless within 10 of targetY -
            // marginY, where it snaps there; when the gap is below marginY it shrinks by 10 unless
            // within 60, where it snaps. With margin 65, target 300 and cameraY 200, the gap is
            // 100 and the goal 165 away, so cameraY becomes 210.
            if (Math.abs(cameraY - targetY) > marginY) {
                if (Math.abs(cameraY - targetY - marginY) >= 10) {
                    cameraY += 10;
                } else {
                    cameraY = (short) (targetY - marginY);
                }
            }

            if (Math.abs(cameraY - targetY) < marginY) {
                if (Math.abs(targetY - cameraY - marginY) >= 60) {
                    cameraY -= 10;
                } else {
                    cameraY = (short) (targetY - marginY);
                }
            }

            // Clamps cameraY between -20 and the map height in pixels minus the view height.
            cameraY = (short) Math.max(cameraY, -20);
            cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - viewHeight);
        }

    }

    /**
     * The four queries share one pattern: with no map loaded, or for a point off the map or on an
     * empty cell, canMoveTo, isWallAt and isBlockingAt return true and isHazardAt returns false.
     * Otherwise each tests its own bit of MapData.tileFlags for the tile value, bit 2 here.
     */
    public boolean canMoveTo(int x, int y) {
        return tiles == null ? true : (tileAt(x, y) == -1 ? true : GameRenderer.isBitSet(MapData.tileFlags[tileAt(x, y)], (byte) 2));
    }

    public boolean isHazardAt(int x, int y) {
        // Tests bit 6 of the tile's flags.
        return tiles == null ? false : (tileAt(x, y) == -1 ? false : GameRenderer.isBitSet(MapData.tileFlags[tileAt(x, y)], (byte) 6));
    }

    public boolean isWallAt(int x, int y) {
        // Tests bit 1 of the tile's flags.
        return tiles == null ? true : (tileAt(x, y) == -1 ? true : GameRenderer.isBitSet(MapData.tileFlags[tileAt(x, y)], (byte) 1));
    }

    public boolean isBlockingAt(int x, int y) {
        // Tests bit 0 of the tile's flags.
        return tiles == null ? true : (tileAt(x, y) == -1 ? true : GameRenderer.isBitSet(MapData.tileFlags[tileAt(x, y)], (byte) 0));
    }

    /**
     * Returns the tile value, not its index, at pixel (x, y), or -1 when the row or the index
     * falls outside the map or the cell is empty. Division truncates toward zero, so with 24-pixel
     * tiles an x or y from -23 to -1 still maps to column or row 0. Requires tiles to be non-null.
     */
    private byte tileAt(int x, int y) {
        int row = y / tileHeight;
        int index = x / tileWidth * mapSize[1] + row;
        return row >= 0 && row < mapSize[1] && index >= 0 && index < tiles.length ? tiles[index] : -1;
    }

    public void drawObjectGroup(byte group) {
        // Each entry of byteGridData[group] gives row, column and draw set, and a draw set of -1
        // is skipped. Only frame 0 of the draw set is drawn, read as triples of image id, x offset
        // and y offset.
        for (int i = 0; i < MapData.byteGridData[group].length; ++i) {
            byte drawSet = MapData.byteGridData[group][i][2];
            int baseX = MapData.byteGridData[group][i][1] * tileWidth;
            int baseY = MapData.byteGridData[group][i][0] * tileHeight;
            if (drawSet != -1) {
                int frame = 0;

                for (int part = 0; part < MapData.drawSets[drawSet][frame].length / 3; ++part) {
                    short imageId = MapData.drawSets[drawSet][frame][part * 3];
                    // Part width and height come from spriteRects[imageId][3] and [4]. The part is
                    // centred horizontally on the tile and placed half its height below the tile
                    // centre: a 30-wide part with x offset 0 gets 12 - 15 = -3.
                    int offsetX = MapData.drawSets[drawSet][frame][part * 3 + 1]
                            + tileWidth / 2
                            - MapData.spriteRects[MapData.drawSets[drawSet][frame][part
                            * 3]][3] / 2;
                    short partWidth = MapData.spriteRects[MapData.drawSets[drawSet][frame][part
                            * 3]][3];
                    int offsetY = MapData.drawSets[drawSet][frame][part * 3 + 2]
                            + tileHeight
                            / 2
                            + MapData.spriteRects[MapData.drawSets[drawSet][frame][part
                            * 3]][4] / 2;
                    short partHeight = MapData.spriteRects[MapData.drawSets[drawSet][frame][part
                            * 3]][4];
                    if (baseX + offsetX > cameraX || baseX + offsetX < cameraX + viewWidth) {
                        GameRenderer.addClippedImageObject(imageId,
                                baseX + offsetX, baseY + offsetY,
                                0, 0, partWidth, partHeight, 36, (byte) 0,
                                11);
                    }
                }
            }
        }

    }

    ////////////////////////////////////////////////////////////////////////////
    ////////   RENDER BACKGROUND /////////
    ////////////////////////////////////////////////////////////////////////////
    public static void drawTiledImage(int imageId, int offsetY, int parallax, int layer) {
        Image image = GameRenderer.getImage(imageId);
        int width = image.getWidth();
        int height = image.getHeight();
        int count = viewWidth / width + 2;
        // Moves the strip at parallax percent of the camera speed: parallax 3 and cameraX 500 give
        // 500 * 30 / 1000 = 15.
        int scrollOffset = cameraX * parallax * 10 / 1000;

        // Advances by whole image widths until the first copy starts within one width of cameraX:
        // a 100-wide image at cameraX 500 starts at 415, not 15, and viewWidth / width + 2 copies
        // cover the view.
        while (cameraX - scrollOffset >= width) {
            scrollOffset += width;
        }

        for (int i = 0; i < count; i++) {
            GameRenderer.addRegionImageObject(imageId,
                    scrollOffset + i * width,
                    offsetY,
                    0, 0, width, height, 20, (byte) 0, layer);
        }
    }

    public void readMapHeader(String path) {
        // Layout: one byte for the map count, then a width byte and a height byte per map. Closing
        // has its own try so it is still attempted after a read failure.
        InputStream input = path.getClass().getResourceAsStream(path);

        try {
            byte mapCount = (byte) input.read();
            mapHeader = new byte[mapCount * 2];

            for (int i = 0; i < mapCount; ++i) {
                mapHeader[2 * i] = (byte) input.read();
                mapHeader[2 * i + 1] = (byte) input.read();
            }
        } catch (IOException ex) {
            System.out.println("readMap-1" + ex.toString());
        }

        try {
            input.close();
        } catch (IOException ex) {
            System.out.println("readMap-2" + ex.toString());
        }

    }

    public void loadMapLevel(String path, int mapIndex) {
        InputStream input = path.getClass().getResourceAsStream(path);
        int precedingTiles = 0;
        this.mapTilesWide = this.mapHeader[2 * mapIndex];
        this.mapTilesHigh = this.mapHeader[2 * mapIndex + 1];
        this.mapSize[0] = this.mapTilesWide;
        this.mapSize[1] = this.mapTilesHigh;
        this.tiles = new byte[this.mapSize[0] * this.mapSize[1]];

        // Maps sit back to back after the header, each width * height bytes, so the skip adds the
        // count byte, the header pairs and all earlier maps: with three maps in the header and
        // maps of 10x5 and 20x5 before map 2, 150 + 1 + 6 = 157 bytes are skipped.
        for (int i = 1; i <= mapIndex; ++i) {
            precedingTiles += this.mapHeader[2 * (i - 1)] * this.mapHeader[2 * (i - 1) + 1];
        }

        // skip the header and the tiles of all preceding maps
        int skipBytes = precedingTiles + (1 + this.mapHeader.length);

        try {
            input.skip(skipBytes);
        } catch (IOException ex) {
            System.out.println("loadMap-1" + ex.toString());
        }

        for (int i = 0; i < this.tiles.length; ++i) {
            try {
                // A stored 1 becomes tile 0; 0, bytes of 128 and above (negative after the cast)
                // and the end-of-stream -1 all become empty cells. A read that throws leaves that
                // cell 0.
                byte value = (byte) input.read();
                if (value < 1) {
                    this.tiles[i] = -1;
                } else {
                    this.tiles[i] = (byte) (value - 1);
                }
            } catch (Exception ex) {
            }
        }

        try {
            input.close();
        } catch (IOException ex) {
            System.out.println("loadMap-2" + ex.toString());
        }

    }

}
