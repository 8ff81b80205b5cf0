/*
 * Checks single rules inside chapter 1 of a new game that is started once, played past its opening
 * dialogue and shared by all tests in name order. Each test freezes play, places the camera,
 * section, player and a fighter taken from world.items by index, then waits for the outcome. The
 * rules covered are the heart's cap on health, boxes blocking and breaking, the box puzzle that
 * makes the bridge solid, a defeated fighter settling beside a box, a blow reaching a flyer, and a
 * floater's frame cycle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules the chapter jobs rest on: boxes, hearts, the box puzzle, the bridge, defeat and blows. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {

    static GameCanvas world;

    @BeforeClass
    public static void play() throws Exception {
        Phone.start();
        Phone.waitForState(2);
        Phone.key(Phone.SELECT);
        Phone.pageDialogue();
        world = GameMIDlet.instance.canvas.world;
    }

    @Test
    public void a_heartsAddTwoUpToTen() throws Exception {
        // Worked number: 9 plus a heart's 2 would be 11, which is capped at 10; three more frames
        // show that health stays at 10.
        Phone.arrange(() -> {
            GameCanvas.health = 9;
            GameCanvas.addEffect(27, GameCanvas.player.posX, GameCanvas.player.posY, 16, 16, 27);
        });
        assertTrue(Phone.waitFor(() -> GameCanvas.health == 10));
        Phone.frames(3);
        assertEquals(10, GameCanvas.health);
    }

    @Test
    public void b_boxesBlockAndThePoundBreaksThem() throws Exception {
        final Fighter box = world.items[18];
        assertEquals(8, box.variant);
        // The camera and subLevel 1 are set together with the player, so that the box's section is
        // the one in play.
        Phone.arrange(() -> {
            TileMap.cameraX = 720;
            TileMap.cameraY = 344;
            GameCanvas.subLevel = 1;
            GameCanvas.player.facingLeft = false;
            GameCanvas.player.posX = (short) (box.speedX - 22);
            GameCanvas.player.posY = box.speedY;
            GameCanvas.player.setState(7, 0, 1);
        });
        Phone.hold(Phone.RIGHT);
        Phone.frames(8);
        Phone.release(Phone.RIGHT);
        // The box has to hold the player more than 10 pixels short of its x, even though RIGHT was
        // held for eight frames from 22 pixels away.
        assertTrue("the box stops the player", GameCanvas.player.posX < box.speedX - 10);
        Phone.arrange(() -> {
            // For the pound, the player is put 7 pixels left of the box and 44 above its y, in
            // state 30 with anims 46 and 47; the box turning active shows that it broke.
            GameCanvas.player.posX = (short) (box.speedX - 7);
            GameCanvas.player.posY = (short) (box.speedY - 24 - 20);
            GameCanvas.player.setState(30, 46, 47);
        });
        assertTrue(Phone.waitFor(() -> box.active));
    }

    @Test
    public void c_theBoxPuzzleMakesTheBridgeSolid() throws Exception {
        final Fighter box = world.items[51];
        assertEquals(51, box.energy);
        // Before the puzzle, the 22 by 22 area at 740, 866 on the bridge does not block.
        assertFalse(world.checkNpcBlock(740, 866, 22, 22));
        Phone.arrange(() -> {
            TileMap.cameraX = 560;
            TileMap.cameraY = 704;
            GameCanvas.subLevel = 2;
            GameCanvas.player.facingLeft = false;
            GameCanvas.player.posX = (short) (box.speedX - 24);
            GameCanvas.player.posY = box.speedY;
            GameCanvas.player.setState(18, 32, 33);
        });
        Phone.hold(Phone.RIGHT);
        assertTrue("the pushed box is carried", Phone.waitFor(() -> GameCanvas.player.state == 44));
        // A box that stops at the hole's edge is pushed again, as a player does.
        for (int i = 0; i < 4 && !Fighter.isFinalDead; i++) {
            Phone.frames(20);
            Phone.release(Phone.RIGHT);
            Phone.frames(4);
            Phone.hold(Phone.RIGHT);
        }
        assertTrue(Phone.waitFor(() -> Fighter.isFinalDead));
        Phone.release(Phone.RIGHT);
        // The box comes to rest at y 856, in the hole, and the same area now blocks.
        assertEquals(856, box.speedY);
        assertTrue(world.checkNpcBlock(740, 866, 22, 22));
    }

    @Test
    public void d_aDefeatedFighterBesideABoxComesToRest() throws Exception {
        final Fighter walker = world.items[16];
        final Fighter box = world.items[40];
        assertEquals(7, walker.variant);
        assertEquals(8, box.variant);
        Phone.arrange(() -> {
            TileMap.cameraX = 780;
            TileMap.cameraY = 992;
            // The walker is put 10 pixels left of the box at the box's height and made to rise
            // defeated in state 6; animFrame 35 counts as at rest.
            walker.speedX = (short) (box.speedX - 10);
            walker.speedY = box.speedY;
            walker.enterState(6);
            walker.active = true;
        });
        assertTrue("it rests, not stood up on the box", Phone.waitFor(() -> walker.animFrame == 35));
    }

    @Test
    public void e_aBlowReachesAFlyerHoveringAboveThePlayer() throws Exception {
        final Fighter flyer = world.items[9];
        assertEquals(2, flyer.variant);
        final Player2 player = GameCanvas.player;
        Phone.arrange(() -> {
            TileMap.cameraX = 300;
            TileMap.cameraY = 32;
            GameCanvas.subLevel = 0;
            player.facingLeft = false;
            // The player stands at 380, 192 facing right, with the inactive flyer 40 pixels ahead
            // and 43 above; animFrame 8 shows that the flyer has closed in.
            player.posX = 380;
            player.posY = 192;
            player.setState(7, 0, 1);
            flyer.speedX = 420;
            flyer.speedY = 149;
            flyer.active = false;
            flyer.animFrame = 33;
        });
        assertTrue("it closes in", Phone.waitFor(() -> flyer.animFrame == 8));
        assertEquals("and hovers with its bottom 23 above the feet", 169, flyer.speedY);
        Phone.key(53);
        // A single strike with key 53 has to bring the flyer's height down to 2.
        assertTrue(Phone.waitFor(() -> flyer.height == 2));
    }

    @Test
    public void f_aFloaterOfTypeOneCyclesItsSevenFrames() throws Exception {
        Phone.arrange(() -> {
            GameCanvas.floaters.removeAllElements();
            // The one floater starts 150 pixels right of and 20 below the camera's corner, so it
            // begins on screen.
            GameCanvas.addRecord(TileMap.cameraX + 150, TileMap.cameraY + 20, 0, false, 0, 0, 8, 8, 0, 1, GameCanvas.floaters);
        });
        int highest = 0;
        // world.flickerFrame is sampled once a frame for 15 frames; the highest value seen must
        // stay below 7, that is, within frames 0 to 6.
        for (int i = 0; i < 15; i++) {
            Phone.frames(1);
            highest = Math.max(highest, world.flickerFrame);
        }
        assertEquals("it stays on screen", 1, GameCanvas.floaters.size());
        assertTrue("frame " + highest, highest < 7);
    }
}
