/*
 * Runs the game's whole screen flow on one full-screen canvas. The static byte screenState picks
 * what paint draws each frame and how keyPressed reacts. Key handlers and paint-time counters
 * change it to move between splash, main menu, options, help, about, chapter and stage select,
 * level loading, play, pause, dialogue and game over. Most drawing is queued through GameRenderer
 * add calls, then drawn by flushSprites in order of GameRenderer.param. Frames are cut from PNG
 * sheets into cachedImages by MapData.spriteRects index, and background music is one looping MIDI
 * Player held in bgmPlayer.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Listens to its own music player so that a track reaching its end is rewound to the start.
 */
public class GameScreen extends FullCanvas implements PlayerListener {

    /**
     * Main-menu cursor, 0 to 5, which wraps at both ends when left or right is pressed.
     * drawBackground uses it to choose which label strip to show, and keyPressed uses it to choose
     * the action on confirm.
     */
    public int menuIndex;
    /**
     * Number of sub-stages listed on the stage-select screen (state 14). It is set when a chapter
     * is confirmed in state 15: subLevel + 1 for the furthest chapter reached, 2 for chapter index
     * 2 and 4 for any other.
     */
    private static byte stageCount;

    /**
     * Null while no music is loaded. It is static so that the static pauseMusic and stopMusic can
     * reach it.
     */
    public static Player bgmPlayer;
    /**
     * While true, paint draws only the loading percentage and skips the screen switch and the
     * queue flush. It is set around blocking image loads so that the repaints forced inside
     * loadImagesProgressive show progress.
     */
    public static boolean loading = false;
    /**
     * Music gate: 0 makes playMusic return at once, and 1 lets it play. Pressing left on a music
     * option sets it to 1 and pressing right sets it to 0.
     */
    public static byte musicState = 0;
    /**
     * Scroll position of the help and about pages, in lines. Each step moves the text up 20
     * pixels; keyPressed clamps it to 0..11 for help and 0..6 for about.
     */
    public static short scrollOffset;

    /**
     * Set to true when a sub-stage is confirmed on the stage-select screen.
     */
    public static boolean levelConfirmed = false;
    /**
     * Which answer is highlighted in white: 0 highlights the on/yes choice and 1 the off/no
     * choice. It always moves opposite to musicState, so the starting pair (1, 0) means music off.
     */
    public static int soundSetting = 1;
    public static final Font fontSmall = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font fontPlain = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static final Font fontLarge = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Current screen. -2 is the splash, 1 level start, 2 main menu, 3 the options overlay, 4 the
     * sound prompt, 5 help, 6 about, 7 play, 8 fade-out, 9 pause, 10 dialogue, 11 wipe-in, 12 the
     * continue prompt, 13 post-dialogue run, 14 stage select, 15 chapter select, 16 game over and
     * 17 fade-in.
     */
    public static byte screenState = -2;
    /**
     * Remembers where the options and help screens were opened from. Paint sets it to 2 every
     * main-menu frame and to 3 every options-overlay frame, and exiting help or continuing from
     * options returns according to it.
     */
    public static byte resumeFlag = -2;
    /**
     * Shared per-screen counter. It times the splash, wipe, fade and level-start sequences, and it
     * serves as the cursor on the continue prompt and the select screens. State changes therefore
     * reset it to 0.
     */
    public int frameCounter = 0;
    public static int frameTotal = 0;
    public GameCanvas world;
    /**
     * Set on every return to the main menu that bypasses the splash.
     */
    public static boolean skipIntro = false;

    /**
     * Builds the world, then places the player sprite for use as the title-screen walker. Its
     * speedX and speedY hold the walker's screen position, starting at the view's right edge and y
     * 160.
     */
    public GameScreen() {
        world = new GameCanvas();
        GameCanvas.player.speedX = (short) TileMap.viewWidth;
        GameCanvas.player.speedY = 160;
        GameCanvas.player.posX = 0;
        GameCanvas.player.state = 4;
        // One slot per frame index, sized with room past the end of MapData.spriteRects.
        cachedImages = new Image[MapData.spriteRects.length + 111];
    }

    /**
     * Queues the title backdrop in world coordinates, after translating by minus the camera so
     * that cameraX + n lands at screen x n. It adds 17 tiles 10 pixels apart along y 182, the
     * label for the current menuIndex and the two arrow glyphs either side of it.
     */
    private void drawBackground(Graphics g) {
        g.translate(-TileMap.cameraX, -TileMap.cameraY);
        GameRenderer.addImageObject(2, TileMap.cameraX, TileMap.cameraY, 20, (byte) 0, 0);
        for (int i = 0; i < 17; i++) {
            GameRenderer.addRegionImageObject(11, TileMap.cameraX + i * 10, TileMap.cameraY + 182, 0, 0, 16, 19, 20, (byte) 0, 0);
        }
        // Each menu index selects a 56-pixel-wide label row from sheet 9 at source y 0, 14, 72,
        // 28, 43 or 57 for indexes 0 to 5.
        if (menuIndex == 0) {
            GameRenderer.addRegionImageObject(9, TileMap.cameraX + 62, TileMap.cameraY + 184, 0, 0, 56, 13, 20, (byte) 0, 0);
        } else if (menuIndex == 1) {
            GameRenderer.addRegionImageObject(9, TileMap.cameraX + 62, TileMap.cameraY + 184, 0, 14, 56, 13, 20, (byte) 0, 0);
        } else if (menuIndex == 2) {
            GameRenderer.addRegionImageObject(9, TileMap.cameraX + 62, TileMap.cameraY + 184, 0, 72, 56, 14, 20, (byte) 0, 0);
        } else if (menuIndex == 3) {
            GameRenderer.addRegionImageObject(9, TileMap.cameraX + 62, TileMap.cameraY + 184, 0, 28, 56, 13, 20, (byte) 0, 0);
        } else if (menuIndex == 4) {
            GameRenderer.addRegionImageObject(9, TileMap.cameraX + 62, TileMap.cameraY + 184, 0, 43, 56, 14, 20, (byte) 0, 0);
        } else if (menuIndex == 5) {
            GameRenderer.addRegionImageObject(9, TileMap.cameraX + 62, TileMap.cameraY + 184, 0, 57, 56, 14, 20, (byte) 0, 0);
        }
        // Both arrows come from the same 7x8 region; the left one passes 3 in the transform slot
        // where the right one passes 0.
        GameRenderer.addRegionImageObject(9, TileMap.cameraX + 48, TileMap.cameraY + 186, 58, 0, 7, 8, 20, (byte) 3, 0);
        GameRenderer.addRegionImageObject(9, TileMap.cameraX + 128, TileMap.cameraY + 186, 58, 0, 7, 8, 20, (byte) 0, 0);
    }
    /**
     * Cursor for the in-game options overlay, 0 to 3 (continue, music, main menu, exit), which
     * wraps at both ends.
     */
    private int optionIndex = 0;
    /**
     * Growth counter for scroll panels. Each caller resets it to 0 on entry, and it stops one
     * below the panel's limit.
     */
    public int animFrame;
    public String[] mainMenuItems = {"开始游戏", "继续游戏", "选项", "帮助", "关于", "退出游戏"};

    /**
     * Caps animFrame at 14, then queues the four option rows 20 pixels apart from y 70 and a
     * cursor beside the current row. When the cursor is on the music row, the chosen on/off word
     * is queued again in white over the plain copy.
     */
    private void drawOptionsMenu(Graphics g) {
        animFrame++;
        if (animFrame == 15) {
            animFrame = 14;
        }
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        GameRenderer.addTextObject((byte) 4, "继续游戏", TileMap.cameraX + 88 + 3, TileMap.cameraY + 70, 17, 0, 50);
        GameRenderer.addTextObject((byte) 4, "音乐　　", TileMap.cameraX + 88 + 3, TileMap.cameraY + 90, 17, 0, 50);
        GameRenderer.addTextObject((byte) 4, "开", TileMap.cameraX + 88 + 15, TileMap.cameraY + 90, 17, 0, 50);
        GameRenderer.addTextObject((byte) 4, "关", TileMap.cameraX + 88 + 35, TileMap.cameraY + 90, 17, 0, 50);
        GameRenderer.addTextObject((byte) 4, "回主菜单", TileMap.cameraX + 88 + 3, TileMap.cameraY + 110, 17, 0, 50);
        GameRenderer.addTextObject((byte) 4, "退出游戏", TileMap.cameraX + 88 + 3, TileMap.cameraY + 130, 17, 0, 50);
        // The cursor y is 72 + 20 * optionIndex; for example, optionIndex 2 gives 112, next to the
        // main-menu row at 110.
        GameRenderer.addImageRegionObject(3, TileMap.cameraX + 40, TileMap.cameraY + (72 + 20 * optionIndex), cursorRegion[0], 20, (byte) 0, 50);
        if (optionIndex == 1) {
            if (soundSetting == 0) {
                GameRenderer.addTextObject((byte) 4, "开", TileMap.cameraX + 88 + 15, TileMap.cameraY + 90, 17, 16777215, 50);
            } else if (soundSetting == 1) {
                GameRenderer.addTextObject((byte) 4, "关", TileMap.cameraX + 88 + 35, TileMap.cameraY + 90, 17, 16777215, 50);
            }
        }
    }

    /**
     * Fills a 176x208 rectangle, the full screen size assumed throughout, from the current origin.
     */
    private void fillScreen(Graphics g, int col) {
        g.setColor(col);
        g.fillRect(0, 0, 176, 208);
    }

    /**
     * Unrolls a scroll panel by one strip per call. animFrame grows until it reaches scroll - 1
     * and stays there. Each frame draws the 40-pixel top piece at y 30 + col, then animFrame
     * 10-pixel middle strips 5 pixels apart, then the bottom piece below them. For example, scroll
     * 15 with col 0 settles at animFrame 14, so the bottom sits at y 140. Callers hold their text
     * until animFrame reaches scroll - 1.
     */
    private void drawScrollPanel(Graphics g, int scroll, int col) {
        animFrame++;
        if (animFrame == scroll) {
            animFrame = scroll - 1;
        }
        fillScreen(g, 0);
        drawBackground(g);
        GameRenderer.addRegionImageObject(10, TileMap.cameraX + 10, TileMap.cameraY + 30 + col, 0, 0, 160, 40, 20, (byte) 0, 0);
        for (int i = 0; i < animFrame; i++) {
            GameRenderer.addRegionImageObject(10, TileMap.cameraX + 10, TileMap.cameraY + 70 + i * 5 + col, 0, 42, 160, 10, 20, (byte) 0, 0);
        }
        GameRenderer.addRegionImageObject(10, TileMap.cameraX + 10, TileMap.cameraY + 70 + animFrame * 5 + col, 0, 60, 160, 39, 20, (byte) 0, 0);
    }

    /**
     * Draws page dialogPage of the current dialogue line into a 166x40 area. The top is 208 - 40 -
     * 1 = 167, inside the bottom box that paint draws for state 10.
     */
    private void drawDialogue(Graphics g) {
        int margin = 20;
        String line = dialogTexts[dialogStory][dialogLine];
        GameRenderer.drawWrappedText(g, line, TileMap.cameraX + 10, TileMap.cameraY + 208 - (margin << 1) - 1, 166, 40, dialogPage);
    }

    /**
     * Only logo id -2 has an image. The splash shows it centred on white while frameCounter counts
     * 1 to 29. On frame 29 it frees cache 1 and loads the menu frame group 4 with loading set, so
     * the repaints inside show progress. It then switches to the main menu and starts track 3.
     */
    private void drawSplash(Graphics g, int logoId) {
        Image image = null;
        switch (logoId) {
            case -2:
                image = GameRenderer.getImage(1);
                break;
            default:
                break;
        }
        if (++frameCounter < 30) {
            fillScreen(g, 16777215);
            g.drawImage(image, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
            if (frameCounter == 29) {
                loading = true;
                loadProgress = 0;
                frameCounter = 0;
                GameRenderer.clearImageCache(1);
                loadImagesProgressive(MapData.progressImages, MapData.progressRegions, (byte) 4);
                screenState = 2;
                menuIndex = 0;
                playMusic(3);
                loading = false;
            }
        }
    }
    /**
     * 0 means no fade is running; otherwise it holds the current step from 1 to 10.
     */
    private static byte fadeStep = 0;

    /**
     * Steps a black overlay one notch per call, seeding fadeStep on the first call. Direction > 0
     * starts at 10 and counts down, drawing steps 9 to 2, and at 1 it switches to nextScreen if
     * that is not negative. Direction < 0 starts at 1 and counts up, drawing 2 to 9, and at 10 it
     * switches and fills the screen black. Either way fadeStep returns to 0 for the next fade.
     */
    public static final void drawFadeTransition(Graphics g, int direction, byte nextScreen) {
        if (fadeStep == 0) {
            if (direction > 0) {
                fadeStep = 10;
            } else if (direction < 0) {
                fadeStep = 1;
            }
        }
        if (direction > 0) {
            fadeStep--;
            if (fadeStep <= 1) {
                if (nextScreen >= 0) {
                    screenState = nextScreen;
                }
                fadeStep = 0;
                return;
            }
        } else if (direction < 0) {
            fadeStep++;
            if (fadeStep >= 10) {
                if (nextScreen >= 0) {
                    screenState = nextScreen;
                }
                fadeStep = 0;
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                return;
            }
        }
        // Puts the step times 20 into the alpha byte of an ARGB value with black RGB. For example,
        // step 5 gives 100 << 24, which is 0x64000000.
        int alpha = (Math.abs(fadeStep) * 20) << 24;
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillPolygon(new int[]{0, 176, 176, 0}, 0, new int[]{0, 0, 208, 208}, 0, 4, alpha);
    }
    /**
     * Length of the array that imagePaths returns.
     */
    public static int imagePathCount = 22;
    /**
     * Frames cut from the sheets, indexed like MapData.spriteRects. A null slot means that frame
     * has not been cut yet.
     */
    public static Image[] cachedImages;

    /**
     * Maps the sheet ids used in the MapData load tables to resource paths, building a new array
     * on each call.
     */
    private static String[] imagePaths() {
        String[] pathList = new String[imagePathCount];
        pathList[0] = "/MAP1.png";
        pathList[1] = "/money1.png";
        pathList[2] = "/BOX1.png";
        pathList[3] = "/QIAO.png";
        pathList[4] = "/MAP2.png";
        pathList[5] = "/MAP3.png";
        pathList[6] = "/MAP4.png";
        pathList[7] = "/flower.png";
        pathList[8] = "/fly.png";
        pathList[9] = "/normal.png";
        pathList[10] = "/small.png";
        pathList[11] = "/large.png";
        pathList[12] = "/effect.png";
        pathList[13] = "/fish.png";
        pathList[14] = "/text.png";
        pathList[15] = "/mogu.png";
        pathList[16] = "/boss.png";
        pathList[17] = "/boss1.png";
        pathList[18] = "/bossrun.png";
        pathList[19] = "/boss2.png";
        pathList[20] = "/zidan.png";
        return pathList;
    }
    /**
     * Holds the full sheets of the batch being cut, and only until its frames are made.
     */
    public static Image[] tempImages;

    /**
     * Loads each sheet in imgIds and cuts every frame listed in the parallel frameIds[i] from it.
     * The region comes from the spriteRects row: x at index 1, y at 2, width at 3, height at 4 and
     * an optional transform at 5. Frames already cached are skipped, so the first sheet to supply
     * a frame index keeps it. Any exception is printed and ends the whole batch.
     */
    private void loadImages(int[] imgIds, int[][] frameIds) {
        tempImages = new Image[imgIds.length];
        try {
            for (int i = 0; i < imgIds.length; i++) {
                tempImages[i] = Image.createImage(imagePaths()[imgIds[i]]);
                for (int j = 0; j < frameIds[i].length; j++) {
                    int frameIdx = frameIds[i][j];
                    short transform = 0;
                    // Rows with six entries carry a transform code; rows with five use 0, meaning
                    // no transform. Codes other than 1 to 5 reach createImage unchanged.
                    if (MapData.spriteRects[frameIdx].length == 6) {
                        transform = MapData.spriteRects[frameIdx][5];
                    }
                    // convert the stored transform code to a Sprite transform constant
                    if (transform == 1) {
                        transform = Sprite.TRANS_ROT270;
                    } else if (transform == 2) {
                        transform = Sprite.TRANS_ROT180;
                    } else if (transform == 3) {
                        transform = Sprite.TRANS_ROT90;
                    } else if (transform == 4) {
                        transform = Sprite.TRANS_MIRROR;
                    } else if (transform == 5) {
                        transform = Sprite.TRANS_MIRROR_ROT180;
                    }
                    if (cachedImages[frameIdx] == null) {
                        // Clipping writes back into the shared MapData.spriteRects rows, so later
                        // loads see the clipped values. A negative x shrinks the width by the
                        // overhang; for example, x -3 with width 20 becomes x 0 with width 17.
                        if (MapData.spriteRects[frameIdx][1] < 0) {
                            MapData.spriteRects[frameIdx][3] += MapData.spriteRects[frameIdx][1];
                            MapData.spriteRects[frameIdx][1] = 0;
                        }
                        if (MapData.spriteRects[frameIdx][2] < 0) {
                            MapData.spriteRects[frameIdx][4] += MapData.spriteRects[frameIdx][2];
                            MapData.spriteRects[frameIdx][2] = 0;
                        }
                        // Width is trimmed to the sheet edge; for example, x 50 with width 20 on a
                        // 64-pixel-wide sheet becomes width 14. Height is trimmed the same way
                        // below.
                        if (MapData.spriteRects[frameIdx][1] + MapData.spriteRects[frameIdx][3] > tempImages[i].getWidth()) {
                            MapData.spriteRects[frameIdx][3] =(short) (tempImages[i].getWidth() - MapData.spriteRects[frameIdx][1]);
                        }
                        if (MapData.spriteRects[frameIdx][2] + MapData.spriteRects[frameIdx][4] > tempImages[i].getHeight()) {
                            MapData.spriteRects[frameIdx][4] =(short) (tempImages[i].getHeight() - MapData.spriteRects[frameIdx][2]);
                        }
                        // Image.createImage needs the region to lie inside the source image, and
                        // the clipping above is what brings an out-of-range row back inside.
                        cachedImages[frameIdx] = Image.createImage(tempImages[i], MapData.spriteRects[frameIdx][1], MapData.spriteRects[frameIdx][2], MapData.spriteRects[frameIdx][3], MapData.spriteRects[frameIdx][4], transform);
                    }
                }
            }
            clearTempImages();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cuts frames like loadImages, but for each group index listed in
     * MapData.progressGroups[levelIdx]. Each group has its own sheet list in imgIds and frame
     * lists in frameIds. Index 0 to 3 selects a stage and 4 the menu graphics. A failure ends only
     * the current group, and the loop goes on to the next one.
     */
    private void loadImagesProgressive(short[][] imgIds, short[][][] frameIds, byte levelIdx) {
        for (int k = 0; k < MapData.progressGroups[levelIdx].length; k++) {
            tempImages = new Image[imgIds[MapData.progressGroups[levelIdx][k]].length];
            try {
                for (int i = 0; i < imgIds[MapData.progressGroups[levelIdx][k]].length; i++) {
                    tempImages[i] = Image.createImage(imagePaths()[imgIds[MapData.progressGroups[levelIdx][k]][i]]);
                    for (int j = 0; j < frameIds[MapData.progressGroups[levelIdx][k]][i].length; j++) {
                        short frameIdx = frameIds[MapData.progressGroups[levelIdx][k]][i][j];
                        short transform = 0;
                        if (MapData.spriteRects[frameIdx].length == 6) {
                            transform = MapData.spriteRects[frameIdx][5];
                        }
                        if (transform == 1) {
                            transform = Sprite.TRANS_ROT270;
                        } else if (transform == 2) {
                            transform = Sprite.TRANS_ROT180;
                        } else if (transform == 3) {
                            transform = Sprite.TRANS_ROT90;
                        } else if (transform == 4) {
                            transform = Sprite.TRANS_MIRROR;
                        } else if (transform == 5) {
                            transform = Sprite.TRANS_MIRROR_ROT180;
                        }
                        if (cachedImages[frameIdx] == null) {
                            if (MapData.spriteRects[frameIdx][1] < 0) {
                                MapData.spriteRects[frameIdx][3] += MapData.spriteRects[frameIdx][1];
                                MapData.spriteRects[frameIdx][1] = 0;
                            }
                            if (MapData.spriteRects[frameIdx][2] < 0) {
                                MapData.spriteRects[frameIdx][4] += MapData.spriteRects[frameIdx][2];
                                MapData.spriteRects[frameIdx][2] = 0;
                            }
                            if (MapData.spriteRects[frameIdx][1] + MapData.spriteRects[frameIdx][3] > tempImages[i].getWidth()) {
                                MapData.spriteRects[frameIdx][3] = (short) (tempImages[i].getWidth() - MapData.spriteRects[frameIdx][1]);
                            }
                            if (MapData.spriteRects[frameIdx][2] + MapData.spriteRects[frameIdx][4] > tempImages[i].getHeight()) {
                                MapData.spriteRects[frameIdx][4] = (short) (tempImages[i].getHeight() - MapData.spriteRects[frameIdx][2]);
                            }
                            cachedImages[frameIdx] = Image.createImage(tempImages[i], MapData.spriteRects[frameIdx][1], MapData.spriteRects[frameIdx][2], MapData.spriteRects[frameIdx][3], MapData.spriteRects[frameIdx][4], transform);
                            System.out.println("-----" + frameIdx);
                            // Only frames cut here are counted, so frames that were already cached
                            // add nothing to the progress shown.
                            loadProgress++;
                            // Forces a paint right away, because loading blocks the event thread
                            // and a queued repaint would not appear until it finished.
                            this.repaint();
                            this.serviceRepaints();
                        }
                    }
                }
                clearTempImages();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Empties the slots so the sheets can be collected, while the array itself stays.
     */
    private static void clearTempImages() {
        for (int i = 0; i < tempImages.length; i++) {
            tempImages[i] = null;
        }
    }

    /**
     * Drops every cut frame, so the next load cuts all of its frames again, and then asks for
     * garbage collection before a new stage is loaded.
     */
    private static void clearCachedImages() {
        for (int i = 0; i < cachedImages.length; i++) {
            cachedImages[i] = null;
        }
        System.gc();
    }

    /**
     * Cuts the stage's bank of frames in one pass, then its progressive group, which drives the
     * loading counter. Stage values outside 0 to 3 load nothing.
     */
    private void loadStage(int stage) {
        switch (stage) {
            case 0:
                loadImages(MapData.bank0Images, MapData.bank0Regions);
                loadImagesProgressive(MapData.progressImages, MapData.progressRegions, (byte) 0);
                break;
            case 1:
                loadImages(MapData.bank1Images, MapData.bank1Regions);
                loadImagesProgressive(MapData.progressImages, MapData.progressRegions, (byte) 1);
                break;
            case 2:
                loadImages(MapData.bank2Images, MapData.bank2Regions);
                loadImagesProgressive(MapData.progressImages, MapData.progressRegions, (byte) 2);
                break;
            case 3:
                loadImages(MapData.bank3Images, MapData.bank3Regions);
                loadImagesProgressive(MapData.progressImages, MapData.progressRegions, (byte) 3);
                break;
        }
    }

    /**
     * Count of frames cut by loadImagesProgressive since it was last zeroed. The two loading
     * displays scale it differently.
     */
    public static int loadProgress = 0;

    /**
     * Shows a third of the frame count as a percentage, capped at 100. For example, 240 frames
     * shows 80 % and 330 shows 100 %. It draws directly rather than through the queue.
     */
    private void drawLoadingText(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int percent = loadProgress / 3;
        if (percent >= 100) {
            percent = 100;
        }

        g.setColor(0xFFFF00);
        String loadText = "加载中，请稍候..." + percent + " %";
        g.drawString(loadText, TileMap.cameraX + 88, TileMap.cameraY + 104, 17);
    }
    /**
     * Line index within the current dialogue story; keyPressed advances it once all pages of the
     * line are shown.
     */
    public static byte dialogLine;
    /**
     * Page of the current line, at 20 characters per page as counted in keyPressed.
     */
    public static byte dialogPage;
    /**
     * Selects the row of dialogTexts, and on the last line decides whether play resumes or the
     * post-dialogue sequence runs.
     */
    public static byte dialogStory;
    /**
     * One row per story, and each row here holds a single line. Stories 3, 5, 7 and 9 lead to
     * state 13 and the others lead back to play.
     */
    private static String[][] dialogTexts = {
        {"小咕噜：你对我们太坏了，我们不喜欢你，再见！！"},
        {"小咕噜：警告你哦，不要再把我们丢来丢去的，团结一起解决困难不行吗？你要再这样的话，我们就不跟你玩了。"},
        {"小咕噜：我们是小咕噜哦，按“下键”可以切换我们的状态。如果在什么地方无法通过的话，记得切换不同的状态让我们来帮忙。台阶、悬崖、箱子，我们能解决很多问题哦～～"},
        {"咕噜：太好了～～我们快点向下一个目标前进吧！"},
        {"小咕噜：这里已经是森林了吗？听说森林里面有很多乱丢石头的怪物，要小心啊！"},
        {"咕噜：终于通过这里了，我们要进山洞了～～继续加油咯！"},
        {"咕噜：黑漆漆的山洞，真的要跳下去吗？好恐怖哦。算了，胆子大一点，小咕噜们，我们跳哦～～"},
        {"咕噜：可恶，怪物逃跑了吗？追下去到它的城堡消灭它。"},
        {"咕噜：到处都是很宽的悬崖哦，恐怕让小咕噜搭桥都很困难，看来只有利用那些蓝色的大箱子了。"},
        {"胜利咯！胜利咯！我们咕噜才是最厉害的！！"}
    };

    /**
     * Queued at fixed screen positions with no camera offset; any key then opens chapter select.
     */
    private void drawGameOver(Graphics g) {
        GameRenderer.addTextObject((byte) 4, "游戏结束", 88, 104, 17, 16315392, 10);
        GameRenderer.addTextObject((byte) 4, "按任意键继续", 88, 178, 17, 16315392, 10);
    }
    public int spareCounter = 0;
    public int spareFlag = 0;
    public int spareOffset = 0;
    public boolean paused = false;

    /**
     * Walks the player sprite across the title screen, using speedX and speedY as its position. It
     * moves one pixel left per frame and advances the animation every other frame. Once it is 60
     * pixels past the left edge it jumps back to cameraX + 176 at cameraY + 160; for example,
     * speedX at cameraX - 60 is reset and then drawn at cameraX + 175.
     */
    private void updateHero(Graphics g) {
        frameCounter++;
        GameCanvas.player.posX = 0;
        GameCanvas.player.state = 4;
        if (GameCanvas.player.speedX <= TileMap.cameraX - 60) {
            GameCanvas.player.speedX = (short) (TileMap.cameraX + 176);
            GameCanvas.player.speedY = (short) (TileMap.cameraY + 160);
        }
        GameCanvas.player.speedX--;
        GameCanvas.player.prevX = GameCanvas.player.speedX;
        GameCanvas.player.prevY = GameCanvas.player.speedY;
        if (frameCounter % 2 == 0) {
            GameCanvas.player.advanceAnimation(-1, -1, -1);
        }
        GameCanvas.player.drawSprite();
    }

    /**
     * While loading, only the percentage is drawn. Otherwise the screen for screenState is drawn,
     * and every queued object is flushed at the end. The overlay states 3, 9 and 10 flush the
     * world's queue straight after world.render, so their boxes, drawn directly on g, land above
     * the world, while the text they queue lands above the boxes in the final flush.
     */
    @Override
    public void paint(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (loading) {
            fillScreen(g, 0);
            g.setColor(16776960);
            // The display below takes loadProgress % 100, so holding at 99 keeps 100 from showing
            // as 0%.
            if (loadProgress >= 100) {
                loadProgress = 99;
            }
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.drawString("加载中，请稍候..." + loadProgress % 100 + "%", 88, 104, 17);
        } else {
            switch (screenState) {
                case -2:
                    drawSplash(g, -2);
                    break;
                case 1:
                    fillScreen(g, 0);
                    drawLevelStart(g);
                    break;
                case 2:
                    resumeFlag = 2;
                    fillScreen(g, 0);
                    drawBackground(g);
                    updateHero(g);
                    break;
                // Options overlay over the frozen world, in a 120x120 box with rounded corners.
                case 3:
                    world.render(g);
                    flushSprites(g);
                    resumeFlag = 3;
                    g.setColor(0);
                    g.fillRoundRect(TileMap.cameraX + 30, TileMap.cameraY + 50, 120, 120, 10, 10);
                    g.setColor(255, 255, 0);
                    g.drawRoundRect(TileMap.cameraX + 30, TileMap.cameraY + 50, 120, 120, 10, 10);
                    drawOptionsMenu(g);
                    break;
                // The sound prompt panel opens shorter (limit 10) and 30 pixels lower; its
                // question appears once the panel is fully open.
                case 4:
                    drawScrollPanel(g, 10, 30);
                    if (animFrame >= 9) {
                        drawSoundPrompt(g);
                    }
                    break;
                case 5:
                    drawScrollPanel(g, 15, 0);
                    if (animFrame >= 14) {
                        drawHelpPage(g);
                    }
                    break;
                case 6:
                    drawScrollPanel(g, 15, 0);
                    if (animFrame >= 14) {
                        drawAboutPage(g);
                    }
                    break;
                // The world is not updated while a reset is pending, but it is still rendered so
                // the last frame stays on screen.
                case 7:
                    fillScreen(g, 0);
                    if (!GameCanvas.resetPending) {
                        world.update();
                    }
                    world.render(g);
                    break;
                case 8:
                    drawFadeOut(g);
                    break;
                case 9:
                    world.render(g);
                    flushSprites(g);
                    {
                        g.setColor(16777215);
                        g.drawString("暂     停", TileMap.cameraX + 88, TileMap.cameraY + 104, 17);
                    }
                    break;
                // Dialogue box drawn straight onto g at the bottom of the view, 42 high starting
                // 44 above the bottom; the text goes inside it.
                case 10:
                    world.render(g);
                    flushSprites(g);
                    g.setColor(16286669);
                    g.fillRoundRect(TileMap.cameraX + 2, TileMap.cameraY + 208 - 44, 174, 42, 10, 10);
                    g.setColor(16331440);
                    g.drawRoundRect(TileMap.cameraX + 1, TileMap.cameraY + 208 - 44, 174, 42, 10, 10);
                    g.drawRoundRect(TileMap.cameraX + 3, TileMap.cameraY + 208 - 42, 170, 38, 10, 10);
                    drawDialogue(g);
                    break;
                case 11:
                    fillScreen(g, 0);
                    world.view.render(g);
                    drawWipe(g);
                    break;
                case 12:
                    fillScreen(g, 0);
                    drawContinuePrompt(g);
                    break;
                // The world keeps running for 20 frames after certain dialogues before the
                // fade-out begins.
                case 13:
                    fillScreen(g, 0);
                    world.update();
                    waitThenTransition();
                    world.render(g);
                    break;
                // Entered from chapter select with animFrame already at 14, so the sub-stage list
                // is drawn at once.
                case 14:
                    drawScrollPanel(g, 15, 0);
                    drawStageSelect(g, stageCount, false);
                    break;
                case 15:
                    drawScrollPanel(g, 15, 0);
                    if (animFrame >= 14) {
                        drawStageSelect(g, GameCanvas.level + 1, true);
                    }
                    break;
                case 16:
                    fillScreen(g, 0);
                    drawGameOver(g);
                    break;
                // Fades the overlay away step by step, then switches to play.
                case 17:
                    drawFadeTransition(g, 1, (byte) 7);
                    break;
            }
            flushSprites(g);
        }
    }
    /**
     * Source rectangle of the selection cursor in sheet 3, shared by every screen that draws a
     * cursor.
     */
    public int[][] cursorRegion = {{0, 0, 25, 22}};

    /**
     * Counts frames in state 13, expecting frameCounter at 0 on entry; on the 20th it starts the
     * fade-out.
     */
    private void waitThenTransition() {
        if (++frameCounter == 20) {
            frameCounter = 0;
            screenState = 8;
        }
    }

    // insertion sort of the draw queue by depth
    private void sortSprites() {
        // The shift runs only when an entry is strictly smaller than the one before it. Entries
        // with equal params therefore keep their queue order, so the one added later is drawn
        // later. For example, params 10, 50, 10 sort to 10, 10, 50, with the first 10 still ahead
        // of the second.
        for (int i = 1; i < GameRenderer.queueHead; i++) {
            if (GameRenderer.param[GameRenderer.indexQueue[i]] < GameRenderer.param[GameRenderer.indexQueue[i - 1]]) {
                int current = GameRenderer.indexQueue[i];
                int j = i - 1;
                do {
                    GameRenderer.indexQueue[j + 1] = GameRenderer.indexQueue[j];
                } while (--j >= 0 && GameRenderer.param[current] < GameRenderer.param[GameRenderer.indexQueue[j]]);
                GameRenderer.indexQueue[j + 1] = current;
            }
        }
    }

    /**
     * Draws queued objects from lowest to highest param, so higher values end up on top. It then
     * empties the queue, so a second flush in the same paint draws only what was queued after the
     * first.
     */
    private void flushSprites(Graphics g) {
        sortSprites();
        for (int j = 0; j < GameRenderer.queueHead; ++j) {
            GameRenderer.drawObject(g, GameRenderer.indexQueue[j]);
        }
        GameRenderer.queueHead = 0;
    }

    private final void drawAboutPage(Graphics g) {
        String[] abouts = new String[]{"示例-", "中国地区发行商", "电话：", "010-55501234-100", "网址：", "www.publisher.example", "邮箱：", "support@publisher", ".example"};
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        GameRenderer.addTextObject((byte) 4, "关　于", TileMap.cameraX + 88, TileMap.cameraY + 70, 17, 855542, 10);
        for (int i = 0; i < abouts.length; i++) {
            String str = abouts[i];
            GameRenderer.addTextObject((byte) 4, str, TileMap.cameraX + 88 - 58, TileMap.cameraY + 85 + i * 20 - scrollOffset * 20, 20, 255, 10);
        }
    }

    /**
     * Help text is split into 14 short lines that scroll like the about page; keyPressed stops
     * scrollOffset at 11.
     */
    private final void drawHelpPage(Graphics g) {
        String[] helps = new String[]{"方向键左和数字", "键４：向左运动", "，方向键右和数", "字键６：向右运", "动，方向键上和", "数字键２：跳跃", "数字键１，３键", "斜跳方向键下和", "数字键８：改变", "技能状态数字键", "５：攻击，游戏", "中右软键：调出", "菜单／取消，左", "软键：确定"};
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        GameRenderer.addTextObject((byte) 4, "帮　助", TileMap.cameraX + 88, TileMap.cameraY + 68, 17, 855542, 10);
        for (int i = 0; i < helps.length; i++) {
            String str = helps[i];
            GameRenderer.addTextObject((byte) 4, str, TileMap.cameraX + 88 - 55, TileMap.cameraY + 85 + i * 20 - scrollOffset * 20, 20, 255, 10);
        }
    }

    /**
     * Queues yes and no in one colour, then queues the answer picked by soundSetting again in
     * white over it.
     */
    private void drawSoundPrompt(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        GameRenderer.addTextObject((byte) 4, "是否打开音乐？", TileMap.cameraX + 88, TileMap.cameraY + 110, 17, 855542, 10);
        String[] options = new String[]{"是", "否"};
        GameRenderer.addTextObject((byte) 4, options[0], TileMap.cameraX + 88 - 20, TileMap.cameraY + 130, 17, 855542, 10);
        GameRenderer.addTextObject((byte) 4, options[1], TileMap.cameraX + 88 + 20, TileMap.cameraY + 130, 17, 855542, 10);
        if (soundSetting == 0) {
            GameRenderer.addTextObject((byte) 4, options[0], TileMap.cameraX + 88 - 20, TileMap.cameraY + 130, 17, 0xffffff, 10);
        } else if (soundSetting == 1) {
            GameRenderer.addTextObject((byte) 4, options[1], TileMap.cameraX + 88 + 20, TileMap.cameraY + 130, 17, 0xffffff, 10);
        }
    }

    /**
     * Routes each key by screenState. Screens without a case here (splash, level start, fades,
     * wipe and state 13) ignore keys, and on game over any key opens chapter select.
     */
    @Override
    public void keyPressed(int keyCode) {
        int charsPerPage;
        switch (screenState) {
            case 2:
                switch (keyCode) {
                    case KEY_LEFT_ARROW:
                        if (menuIndex > 0) {
                            menuIndex--;
                        } else {
                            menuIndex = mainMenuItems.length - 1;
                        }
                        break;
                    case KEY_RIGHT_ARROW:
                        if (menuIndex < mainMenuItems.length - 1) {
                            menuIndex++;
                        } else {
                            menuIndex = 0;
                        }
                        break;
                    case KEY_SOFTKEY1:
                    case KEY_SOFTKEY3:
                        // Continue calls GameRenderer.loadGame and opens chapter select. New game
                        // sets level 0, frees all frames and goes to level start. Options, help
                        // and about reset animFrame so their panels unroll from the top.
                        switch (menuIndex) {
                            case 1:
                                GameRenderer.clearImageCache(2);
                                loadProgress = 0;
                                animFrame = 0;
                                GameRenderer.loadGame();
                                screenState = 15;
                                break;
                            case 2:
                                animFrame = 0;
                                screenState = 4;
                                break;
                            case 3:
                                animFrame = 0;
                                screenState = 5;
                                scrollOffset = 0;
                                break;
                            case 4:
                                animFrame = 0;
                                screenState = 6;
                                scrollOffset = 0;
                                break;
                            case 0:
                                GameRenderer.clearImageCache(2);
                                GameCanvas.level = 0;
                                loadProgress = 0;
                                clearCachedImages();
                                screenState = 1;
                                break;
                            case 5:
                                pauseMusic();
                                GameMIDlet.exitApp();
                                break;
                        }
                        // Cleared so the next screen's timer or cursor starts at 0.
                        frameCounter = 0;
                        break;
                }
                break;
            case 3:
                switch (keyCode) {
                    case KEY_DOWN_ARROW:
                        if (optionIndex < 3) {
                            optionIndex++;
                        } else {
                            optionIndex = 0;
                        }
                        break;
                    case KEY_UP_ARROW:
                        if (optionIndex > 0) {
                            optionIndex--;
                        } else {
                            optionIndex = 3;
                        }
                        break;
                    // Left and right act only on the music row and only change the setting; music
                    // starts or stops only when that row is confirmed.
                    case KEY_RIGHT_ARROW:
                        if (optionIndex == 1) {
                            soundSetting = 1;
                            musicState = 0;
                        }
                        break;
                    case KEY_LEFT_ARROW:
                        if (optionIndex == 1) {
                            soundSetting = 0;
                            musicState = 1;
                        }
                        break;
                    case KEY_SOFTKEY1:
                    case KEY_SOFTKEY3:
                        switch (optionIndex) {
                            case 0:
                                animFrame = 0;
                                menuIndex = 0;
                                // Continue returns to level start when resumeFlag is 2 and to play
                                // otherwise.
                                screenState = resumeFlag == 2 ? (byte) 1 : (byte) 7;
                                break;
                            // Returning to the main menu drops all frames and reloads the menu
                            // group while the loading screen is shown.
                            case 2:
                                loading = true;
                                loadProgress = 0;
                                animFrame = 0;
                                menuIndex = 0;
                                skipIntro = true;
                                clearCachedImages();
                                loadImagesProgressive(MapData.progressImages, MapData.progressRegions, (byte) 4);
                                screenState = 2;
                                loading = false;
                                break;
                            case 3:
                                pauseMusic();
                                GameMIDlet.exitApp();
                                break;
                            // When music is on and no player exists, it starts the current level's
                            // track; when music is off, it releases the player.
                            case 1:
                                if (musicState == 1) {
                                    if (bgmPlayer == null) {
                                        playMusic(GameCanvas.level);
                                    }
                                } else {
                                    stopMusic();
                                }
                                break;
                        }
                        // Reset after any confirm, so the overlay opens on its first row next
                        // time.
                        optionIndex = 0;
                        break;
                    case KEY_SOFTKEY2:
                        animFrame = 0;
                        menuIndex = 0;
                        screenState = 7;
                        break;
                }
                break;
            // Soft key 1 applies the music choice and returns to the menu. END and soft key 2
            // return without starting or stopping music, though the values set with left and right
            // remain.
            case 4:
                switch (keyCode) {
                    case KEY_RIGHT_ARROW:
                        soundSetting = 1;
                        musicState = 0;
                        break;
                    case KEY_LEFT_ARROW:
                        soundSetting = 0;
                        musicState = 1;
                        break;
                    case KEY_SOFTKEY1:
                        if (musicState == 1) {
                            if (bgmPlayer == null) {
                                playMusic(3);
                            }
                        } else {
                            stopMusic();
                        }
                        menuIndex = 0;
                        screenState = 2;
                        break;
                    case KEY_END:
                    case KEY_SOFTKEY2:
                        menuIndex = 0;
                        screenState = 2;
                        break;
                }
                break;
            // Exiting help returns to the main menu when resumeFlag is 2 and to the options
            // overlay otherwise.
            case 5:
                switch (keyCode) {
                    case KEY_DOWN_ARROW:
                        if (++scrollOffset > 11) {
                            scrollOffset = 11;
                        }
                        break;
                    case KEY_UP_ARROW:
                        if (--scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        break;
                    case KEY_END:
                    case KEY_SOFTKEY2:
                        if (resumeFlag == 2) {
                            skipIntro = true;
                            menuIndex = 0;
                            screenState = 2;
                        } else {
                            screenState = 3;
                        }
                        frameCounter = 0;
                        break;
                }
                break;
            case 6:
                switch (keyCode) {
                    case KEY_DOWN_ARROW:
                        if (++scrollOffset > 6) {
                            scrollOffset = 6;
                        }
                        break;
                    case KEY_UP_ARROW:
                        if (--scrollOffset < 0) {
                            scrollOffset = 0;
                        }
                        break;
                    case KEY_END:
                    case KEY_SOFTKEY2:
                        skipIntro = true;
                        menuIndex = 0;
                        screenState = 2;
                        break;
                }
                break;
            // Every key reaches the world first; soft key 2 then opens the options overlay and
            // soft key 1 pauses.
            case 7:
                world.pressKey(keyCode);
                switch (keyCode) {
                    case KEY_SOFTKEY2:
                        screenState = 3;
                        break;
                    case KEY_SOFTKEY1:
                        screenState = 9;
                        break;
                }
                break;
            // Only END or soft key 2 leave pause.
            case 9:
                switch (keyCode) {
                    case KEY_END:
                    case KEY_SOFTKEY2:
                        screenState = 7;
                        break;
                }
                break;
            case 10:
                if (keyCode == KEY_SOFTKEY1 || keyCode == KEY_SOFTKEY3) {
                    charsPerPage = 20;
                    // Number of 20-character pages, rounded up; for example, a 45-character line
                    // gives (45 + 19) / 20 = 3 pages, and the third confirm moves to the next
                    // line.
                    int pageCount = (dialogTexts[dialogStory][dialogLine].length() + charsPerPage - 1) / charsPerPage;
                    dialogPage++;
                    if (dialogPage >= pageCount) {
                        dialogPage = 0;
                        dialogLine++;
                        if (dialogLine >= dialogTexts[dialogStory].length) {
                            switch (dialogStory) {
                                case 0:
                                case 1:
                                    screenState = 7;
                                    break;
                                case 2:
                                case 4:
                                case 6:
                                case 8:
                                    screenState = 7;
                                    break;
                                case 3:
                                case 5:
                                case 7:
                                case 9:
                                    screenState = 13;
                                    break;
                            }
                        }
                    }
                }
                break;
            // Here frameCounter is the yes/no cursor, which wraps between 0 and 1. Yes goes to
            // level start; no reloads the menu graphics and returns to the main menu.
            case 12:
                switch (keyCode) {
                    case KEY_DOWN_ARROW:
                        if (frameCounter < 1) {
                            frameCounter++;
                        } else {
                            frameCounter = 0;
                        }
                        break;
                    case KEY_UP_ARROW:
                        if (frameCounter > 0) {
                            frameCounter--;
                        } else {
                            frameCounter = 1;
                        }
                        break;
                    case KEY_SOFTKEY1:
                    case KEY_SOFTKEY3:
                        switch (frameCounter) {
                            case 0:
                                loadProgress = 0;
                                screenState = 1;
                                break;
                            case 1:
                                loading = true;
                                loadProgress = 0;
                                skipIntro = true;
                                clearCachedImages();
                                menuIndex = 0;
                                loadImagesProgressive(MapData.progressImages, MapData.progressRegions, (byte) 4);
                                screenState = 2;
                                loading = false;
                                break;
                        }
                        frameCounter = 0;
                        break;
                }
                break;
            // All four arrows cycle the cursor through 0 to stageCount - 1. Confirm stores the
            // sub-stage, frees the frames and starts the level; back calls GameRenderer.loadGame
            // and returns to chapter select.
            case 14:
                switch (keyCode) {
                    case KEY_RIGHT_ARROW:
                        if (frameCounter >= stageCount - 1) {
                            frameCounter = 0;
                        } else {
                            frameCounter++;
                        }
                        break;
                    case KEY_LEFT_ARROW:
                        if (frameCounter <= 0) {
                            frameCounter = stageCount - 1;
                        } else {
                            frameCounter--;
                        }
                        break;
                    case KEY_DOWN_ARROW:
                        if (frameCounter >= stageCount - 1) {
                            frameCounter = 0;
                        } else {
                            frameCounter++;
                        }
                        break;
                    case KEY_UP_ARROW:
                        if (frameCounter <= 0) {
                            frameCounter = stageCount - 1;
                        } else {
                            frameCounter--;
                        }
                        break;
                    case KEY_SOFTKEY1:
                    case KEY_SOFTKEY3:
                        levelConfirmed = true;
                        GameCanvas.subLevel = (byte) frameCounter;
                        frameCounter = 0;
                        clearCachedImages();
                        loadProgress = 0;
                        screenState = 1;
                        break;
                    case KEY_END:
                    case KEY_SOFTKEY2:
                        frameCounter = 0;
                        GameRenderer.loadGame();
                        screenState = 15;
                        break;
                }
                break;
            // The cursor wraps over chapters 0 to GameCanvas.level, the highest reached.
            case 15:
                switch (keyCode) {
                    case KEY_RIGHT_ARROW:
                        if (frameCounter >= GameCanvas.level) {
                            frameCounter = 0;
                        } else {
                            frameCounter++;
                        }
                        break;
                    case KEY_LEFT_ARROW:
                        if (frameCounter <= 0) {
                            frameCounter = GameCanvas.level;
                        } else {
                            frameCounter--;
                        }
                        break;
                    case KEY_SOFTKEY1:
                    case KEY_SOFTKEY3:
                        // The furthest chapter is tested first. For example, with level 2 and
                        // subLevel 1, choosing chapter 2 lists 2 sub-stages from subLevel + 1,
                        // while choosing chapter 1 lists 4.
                        if (frameCounter >= GameCanvas.level) {
                            stageCount = (byte) (GameCanvas.subLevel + 1);
                        } else if (frameCounter == 2) {
                            stageCount = 2;
                        } else {
                            stageCount = 4;
                        }
                        GameCanvas.level = (byte) frameCounter;
                        screenState = 14;
                        frameCounter = 0;
                        break;
                    case KEY_END:
                    case KEY_SOFTKEY2:
                        menuIndex = 0;
                        screenState = 2;
                        break;
                }
                break;
            case 16:
                screenState = 15;
                break;
        }
    }

    @Override
    public void keyReleased(int keyCode) {
        // Key releases reach the world during play and in the pause and menu that it returns from.
        switch (screenState) {
            case 3:
            case 7:
            case 9:
                world.releaseKey(keyCode);
                break;
        }
    }

    /**
     * Closes two black bars from the left and right edges, each growing 5 pixels per frame; at
     * frame 10 each is 50 wide. On frame 18 it branches. A pending reset calls loadGame and shows
     * game over. After chapter 3 it returns to the main menu with level 0 and justEntered set.
     * Otherwise it frees the frames and starts the next level start, which advances the level.
     */
    private void drawFadeOut(Graphics g) {
        g.setColor(0);
        g.translate(-TileMap.cameraX, -TileMap.cameraY);
        frameCounter++;
        if (frameCounter < 19) {
            GameRenderer.addFilledShapeObject((byte) 1, TileMap.cameraX, TileMap.cameraY, frameCounter * 5, 208, true, 20, 0, 50);
            GameRenderer.addFilledShapeObject((byte) 1, 176 - frameCounter * 5 + TileMap.cameraX, TileMap.cameraY, frameCounter * 5, 208, true, 20, 0, 50);
        }
        if (frameCounter >= 18) {
            frameCounter = 0;
            if (GameCanvas.resetPending) {
                loading = true;
                GameRenderer.loadGame();
                loading = false;
                screenState = 16;
            } else if (GameCanvas.level == 3) {
                justEntered = true;
                skipIntro = true;
                GameCanvas.level = 0;
                screenState = 2;
            } else {
                clearCachedImages();
                loadProgress = 0;
                screenState = 1;
            }
        }
    }

    /**
     * Opens the view from the centre outward: the bars start 83 wide at frame 1 and lose 5 pixels
     * per frame. Play begins on frame 19.
     */
    private void drawWipe(Graphics g) {
        g.translate(-TileMap.cameraX, -TileMap.cameraY);
        frameCounter++;
        if (frameCounter < 20) {
            g.setColor(0);
            GameRenderer.addFilledShapeObject((byte) 1, 0 + TileMap.cameraX, 0 + TileMap.cameraY, 88 - frameCounter * 5, 208, true, 20, 0, 50);
            GameRenderer.addFilledShapeObject((byte) 1, 88 + frameCounter * 5 + TileMap.cameraX, TileMap.cameraY, 88 - frameCounter * 5, 208, true, 20, 0, 50);
        }
        if (frameCounter >= 19) {
            frameCounter = 0;
            screenState = 7;
        }
    }

    /**
     * Stops the next level start from advancing the level. It starts true, is set again after the
     * last chapter, and is cleared on every level-start frame.
     */
    public boolean justEntered = true;

    /**
     * Frame 1 advances the level when world.bonusAwarded is set, the level is below 3 and
     * justEntered is false. Frames 1 to 3 show the loading text before the blocking load on frame
     * 4. Frame 4 loads the stage, resets the world and starts its music while screenState is still
     * 1, so playMusic skips its forced repaint. It then moves on to the wipe.
     */
    private void drawLevelStart(Graphics g) {
        frameCounter++;
        g.translate(-TileMap.cameraX, -TileMap.cameraY);
        if (frameCounter == 1) {
            if (world.bonusAwarded && GameCanvas.level < 3 && !justEntered) {
                GameCanvas.level++;
            }
        } else if (frameCounter == 4) {
            loadStage(GameCanvas.level);
            world.resetLevel();
            playMusic(GameCanvas.level);
            screenState = 11;
            frameCounter = 0;
        }
        justEntered = false;
        drawLoadingText(g);
    }

    /**
     * Queues count labels 25 pixels apart, with the cursor 10 pixels left of the one at
     * frameCounter. For example, entry 2 puts the cursor at x 90 and the label at 100, both offset
     * by the camera. The labels are numbered sub-stages, or chapter names when showChapters is
     * set.
     */
    private void drawStageSelect(Graphics g, int count, boolean showChapters) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0);
        String[] chapterNames = {"第一关", "第二关", "第三关", "第四关"};
        for (int i = 0; i < count; i++) {
            if (i == frameCounter) {
                GameRenderer.addImageRegionObject(3, 40 + TileMap.cameraX + i * 25, 68 + TileMap.cameraY, cursorRegion[0], 20, (byte) 0, 50);
            }
            if (!showChapters) {
                String label = "第" + (i + 1) + "节";
                GameRenderer.addTextObject((byte) 4, label, TileMap.cameraX + 30 + 20 + i * 25, TileMap.cameraY + 5 + 104 - 20 - 5, 17, 855541, 10);
            } else {
                String label = chapterNames[i];
                GameRenderer.addTextObject((byte) 4, label, TileMap.cameraX + 30 + 20 + i * 25, TileMap.cameraY + 5 + 104 - 20 - 5, 17, 855541, 10);
            }
        }
    }

    /**
     * Text is drawn directly, while the cursor is queued at y 100 or 130 for frameCounter 0 or 1.
     */
    private void drawContinuePrompt(Graphics g) {
        g.translate(-TileMap.cameraX, -TileMap.cameraY);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        GameRenderer.drawColoredText(g, "是否继续游戏", 88 + TileMap.cameraX, 50 + TileMap.cameraY, 17, 16777215);
        GameRenderer.drawColoredText(g, "是", 88 + TileMap.cameraX, 100 + TileMap.cameraY, 17, 16777215);
        GameRenderer.drawColoredText(g, "否", 88 + TileMap.cameraX, 140 + TileMap.cameraY, 17, 16777215);
        GameRenderer.addImageRegionObject(3, 35 + TileMap.cameraX, 100 + 30 * frameCounter + TileMap.cameraY, cursorRegion[0], 20, (byte) 0, 10);
    }

    /**
     * Does nothing while musicState is 0. Outside level start it forces a paint before the player
     * setup, which can block. Indexes above 3 are ignored. Any previous player is closed first,
     * and the new one loops with count -1. For example, index 2 plays "/3.mid", and the menu's
     * index 3 plays "/4.mid". A MediaException leaves the game silent without an error.
     */
    private void playMusic(int levelIdx) {
        if (musicState == 0) {
            return;
        }
        if (screenState != 1) {
            this.repaint();
            this.serviceRepaints();
        }
        try {
            if (levelIdx > 3) {
                return;
            }
            String[] musicFiles = new String[]{"/1.mid", "/2.mid", "/3.mid", "/4.mid"};
            if (bgmPlayer != null) {
                bgmPlayer.stop();
                bgmPlayer.close();
                bgmPlayer = null;
            }
            bgmPlayer = createPlayer(musicFiles[levelIdx]);
            if (bgmPlayer == null) {
                return;
            }
            bgmPlayer.addPlayerListener(this);
            bgmPlayer.realize();
            bgmPlayer.prefetch();
            bgmPlayer.setLoopCount(-1);
            bgmPlayer.start();
        } catch (MediaException e) {
        }
    }

    /**
     * Returns null if the resource cannot be read as MIDI or the stream fails.
     */
    private final Player createPlayer(String path) {
        Player player = null;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
        } catch (MediaException e) {
        } catch (IOException e) {
        }
        return player;
    }

    private final void resumeMusic() {
        // A player that is already running is left alone.
        if (bgmPlayer == null || bgmPlayer.getState() == Player.STARTED) {
            return;
        }
        try {
            bgmPlayer.start();
        } catch (MediaException e) {
        }
    }

    /**
     * Called by the platform when the canvas becomes visible again.
     */
    public void showNotify() {
        resumeMusic();
    }

    /**
     * When the canvas is hidden, music stops and an active game switches to pause, so play waits
     * for the player to resume it.
     */
    public void hideNotify() {
        pauseMusic();
        if (screenState == 7) {
            screenState = 9;
        }
    }

    /**
     * Stopping keeps the player and its position, so resumeMusic can start it again; it acts only
     * in the STARTED state.
     */
    private static final void pauseMusic() {
        if (bgmPlayer == null || bgmPlayer.getState() != Player.STARTED) {
            return;
        }
        try {
            bgmPlayer.stop();
        } catch (MediaException e) {
        }
    }

    /**
     * Releases the player and clears the field, so a later playMusic builds a new one.
     */
    private static final void stopMusic() {
        if (bgmPlayer == null) {
            return;
        }
        pauseMusic();
        bgmPlayer.close();
        bgmPlayer = null;
    }

    /**
     * Rewinds to the beginning whenever the track ends; all other events are ignored.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            try {
                player.setMediaTime(0);
            } catch (MediaException e) {
            }
        }
    }
}
