/*
 * Plays chapter 1 of a new game on one shared MIDlet, each test taking the screen, player and
 * world as the previous test left them, which is why the methods run in name order. Most tests
 * freeze play with Phone.arrange, place the player, camera or an enemy, let the game run, and then
 * wait on public static fields for the outcome. Together they cover the opening dialogue, walking,
 * jumping, coins, blows, pause and menu, the section trigger and its save, death on a hazard, and
 * resuming from chapter select.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game played in chapter 1, one job after another. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChapterOneTest {

    static GameCanvas world;

    @BeforeClass
    public static void newGame() throws Exception {
        Phone.start();
        Phone.waitForState(2);
        // SELECT on the title (state 2) starts a new game; Phone.start returns at once if another
        // test class already started the MIDlet.
        Phone.key(Phone.SELECT);
        world = GameMIDlet.instance.canvas.world;
    }

    @Test
    public void a_newGameOpensWithTheChapterDialogue() throws Exception {
        Phone.waitForState(10);
        assertEquals(2, GameScreen.dialogStory);
        assertEquals(0, GameCanvas.level);
        // A Graphics whose drawSubstring only records text lets the wrapping be checked without a
        // screen: the recorded pieces, joined, must give back the whole string.
        final StringBuffer drawn = new StringBuffer();
        GameRenderer.drawWrappedText(new Graphics() {
            public void drawSubstring(String s, int offset, int length, int x, int y, int anchor) {
                drawn.append(s.substring(offset, offset + length));
            }
        }, "我们能解决很多问题哦～～", 0, 0, 166, 40, 0);
        assertEquals("every character is drawn, the last too", "我们能解决很多问题哦～～", drawn.toString());
        // A save already exists as soon as the new game opens, and it holds section 0.
        assertTrue(GameRenderer.loadGame());
        assertEquals(0, GameCanvas.subLevel);
        Phone.pageDialogue();
        Phone.waitForState(7);
        assertEquals(10, GameCanvas.health);
    }

    @Test
    public void b_walkingStartsOnPressAndStopsOnRelease() throws Exception {
        int x = GameCanvas.player.posX;
        Phone.hold(Phone.RIGHT);
        Phone.frames(10);
        assertTrue(GameCanvas.player.state == 13 || GameCanvas.player.state == 33);
        Phone.release(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> GameCanvas.player.state == 7));
        // Release has to end the walk in standing state 7, and five further frames without
        // movement show that the player stays put.
        int stopped = GameCanvas.player.posX;
        assertTrue(stopped > x);
        Phone.frames(5);
        assertEquals(stopped, GameCanvas.player.posX);
        // With painting held by the loading flag, the level's background is queued at camera x
        // 300: copies 176 apart, scrolled by 97 of every 100 pixels the camera moved.
        GameScreen.loading = true;
        // Three frames let a paint already under way finish before the queue's end index is read.
        Phone.frames(3);
        int cameraX = TileMap.cameraX, first = GameRenderer.currentIndex;
        // The camera is moved only for this one renderLayer call and put back at once; the entries
        // queued from first to currentIndex are the background copies, with y read relative to the
        // camera.
        TileMap.cameraX = 300;
        world.view.renderLayer(null);
        TileMap.cameraX = cameraX;
        StringBuffer copies = new StringBuffer();
        for (int i = first; i < GameRenderer.currentIndex; i++) {
            copies.append(GameRenderer.posX[i]).append(' ').append(GameRenderer.posY[i] - TileMap.cameraY).append(';');
        }
        GameScreen.loading = false;
        assertEquals("185 0;361 0;", copies.toString());
    }

    @Test
    public void c_jumpRisesAndLandsOnTheFloor() throws Exception {
        int y = GameCanvas.player.posY;
        Phone.key(Phone.UP);
        // The jump must lift the feet at least 40 pixels, and the landing must bring the player
        // back to state 7 at exactly the height it left from.
        assertTrue(Phone.waitFor(() -> GameCanvas.player.posY <= y - 40));
        assertTrue(Phone.waitFor(() -> GameCanvas.player.state == 7));
        assertEquals(y, GameCanvas.player.posY);
        // Above the map's top and below its bottom stand no tiles, not those of the next columns.
        TileMap view = world.view;
        // Each x is a column's left edge at 24 pixels per tile; -24 is the row just above the map
        // and mapSize[1] * 24 is the first row below it.
        for (int x = 0; x < view.mapSize[0] * 24; x += 24) {
            for (int y2 : new int[] {-24, view.mapSize[1] * 24}) {
                assertTrue("outside at " + x + ", " + y2, view.isWallAt(x, y2) && view.isBlockingAt(x, y2)
                        && view.canMoveTo(x, y2) && !view.isHazardAt(x, y2));
            }
        }
    }

    @Test
    public void d_coinsCountAndFiftyMakeAHealthPoint() throws Exception {
        // Worked number: 49 coins plus the coin effect (type 12) dropped on the player makes 50,
        // which becomes one health point (5 to 6) and resets the count to 0.
        Phone.arrange(() -> {
            GameCanvas.health = 5;
            GameCanvas.player.coinCount = 49;
            GameCanvas.addEffect(12, GameCanvas.player.posX, GameCanvas.player.posY, 16, 16, 12);
        });
        assertTrue(Phone.waitFor(() -> GameCanvas.player.coinCount == 0));
        assertEquals(6, GameCanvas.health);
    }

    @Test
    public void e_anEnemyBlowCostsHealthAndKnocksBack() throws Exception {
        final Fighter walker = world.items[2];
        // Health is reset to 10 so that any loss shows; the walker is put 20 pixels ahead at the
        // player's height, and player state 10 is the knockback.
        Phone.arrange(() -> {
            GameCanvas.health = 10;
            walker.speedX = (short) (GameCanvas.player.posX + 20);
            walker.speedY = GameCanvas.player.posY;
            walker.animFrame = 33;
        });
        assertTrue(Phone.waitFor(() -> GameCanvas.health < 10));
        assertTrue(Phone.waitFor(() -> GameCanvas.player.state == 10));
    }

    @Test
    public void f_blowsTakeAnEnemysHitPoints() throws Exception {
        final Fighter walker = world.items[2];
        // Facing right points the player's blows at the walker 24 pixels to the right; its height
        // field is read as its hit points.
        Phone.arrange(() -> {
            GameCanvas.health = 10;
            walker.speedX = (short) (GameCanvas.player.posX + 24);
            walker.speedY = GameCanvas.player.posY;
            walker.enterState(7);
            GameCanvas.player.facingLeft = false;
        });
        int points = walker.height;
        // Up to twelve strikes with key code 53 (MIDP's KEY_NUM5), six frames each; the walker is
        // put back in front of the player before each strike, and the loop stops once its points
        // change.
        for (int i = 0; i < 12 && walker.height == points; i++) {
            Phone.arrange(() -> {
                walker.speedX = (short) (GameCanvas.player.posX + 24);
                walker.speedY = GameCanvas.player.posY;
            });
            Phone.key(53);
            Phone.frames(6);
        }
        assertTrue(walker.height < points);
    }

    @Test
    public void g_pauseAndResume() throws Exception {
        Phone.key(Phone.SOFT1);
        Phone.waitForState(9);
        Phone.key(Phone.SOFT2);
        Phone.waitForState(7);
    }

    @Test
    public void h_interruptionPausesUntilTheRightSoftKey() throws Exception {
        // hideNotify has to pause at once, without waiting a frame, and showNotify has to leave
        // the pause in place until the right soft key is pressed.
        GameMIDlet.instance.canvas.hideNotify();
        assertEquals(9, GameScreen.screenState);
        GameMIDlet.instance.canvas.showNotify();
        Phone.frames(3);
        assertEquals(9, GameScreen.screenState);
        Phone.key(Phone.SOFT2);
        Phone.waitForState(7);
    }

    @Test
    public void i_inGameMenuContinues() throws Exception {
        // From play, the right soft key opens the in-game menu (state 3), and SELECT on its first
        // entry continues.
        Phone.key(Phone.SOFT2);
        Phone.waitForState(3);
        Phone.key(Phone.SELECT);
        Phone.waitForState(7);
    }

    @Test
    public void j_zoneTriggerMovesToTheNextSectionAndSaves() throws Exception {
        // The camera sits 88 pixels left of the player, half of the 176-pixel screen. Reaching the
        // trigger moves the player to y 504 in section 1, and loadGame reading section 1 shows
        // that the move was also saved.
        Phone.arrange(() -> {
            GameCanvas.player.posX = 1165;
            GameCanvas.player.posY = 190;
            TileMap.cameraX = 1165 - 88;
        });
        assertTrue(Phone.waitFor(() -> GameCanvas.subLevel == 1));
        assertEquals(504, GameCanvas.player.posY);
        GameRenderer.loadGame();
        assertEquals(1, GameCanvas.subLevel);
        Phone.waitForState(7);
    }

    @Test
    public void k_hazardTileEndsInGameOverThenChapterSelect() throws Exception {
        Phone.arrange(() -> {
            GameCanvas.player.posX = 917;
            GameCanvas.player.posY = 150;
            TileMap.cameraX = 850;
            TileMap.cameraY = 32;
            GameCanvas.player.setState(9, 67, 67);
        });
        assertTrue(Phone.waitFor(() -> GameCanvas.health <= 0));
        Phone.waitForState(16);
        Phone.key(Phone.SELECT);
        Phone.waitForState(15);
    }

    @Test
    public void l_playResumesFromChapterSelectThenMenuMusicAndTitle() throws Exception {
        Phone.waitForState(15);
        Phone.frames(16);
        // SELECT opens section select (14), and SELECT there restarts play after the dialogue with
        // health back at 10.
        Phone.key(Phone.SELECT);
        Phone.waitForState(14);
        Phone.key(Phone.SELECT);
        Phone.pageDialogue();
        Phone.waitForState(7);
        assertEquals(10, GameCanvas.health);
        Phone.key(Phone.SOFT2);
        Phone.waitForState(3);
        // These three menu selections switch the music on and then off, setting and then clearing
        // bgmPlayer, and finally return to the title.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> GameScreen.bgmPlayer != null));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> GameScreen.bgmPlayer == null));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitForState(2);
    }
}
