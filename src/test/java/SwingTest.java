import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Every swing of every chapter (Player2.hitBoxes): the map has ground in its start box, and the
 * swing started there with 5 lands the player in its target box and then on somewhere to stand.
 */
public class SwingTest {

    @Test
    public void everySwingStartsFromGroundAndLandsInItsTargetBox() throws Exception {
        Phone.start();
        Phone.waitForState(2);
        Phone.key(Phone.SELECT);
        Phone.pageDialogue();
        final GameCanvas world = GameMIDlet.instance.canvas.world;
        final Player2 player = GameCanvas.player;
        for (int chapter = 0; chapter < 4; chapter++) {
            final int level = chapter;
            Phone.arrange(() -> {
                GameCanvas.level = (byte) level;
                world.resetLevel();
            });
            Phone.frames(3);
            if (GameScreen.screenState == 10) {
                Phone.pageDialogue();
            }
            // side 0 is started facing right, side 1 facing left; part 0 slides (state 38 to 32),
            // part 1 swings up (state 40 to 42).
            for (int side = 0; side < 2; side++) {
                for (int part = 0; part < 2; part++) {
                    for (int[] box : player.hitBoxes[level][side][0][part]) {
                        final boolean left = side == 1;
                        // The spot on the ground nearest the middle of the start box.
                        int spot = -1, ground = -1;
                        for (int x = box[1]; x <= box[0]; x++) {
                            for (int y = box[3] / 24 * 24; y >= box[2]; y -= 24) {
                                if (stands(world, x, y, left)
                                        && (spot < 0 || Math.abs(2 * x - box[0] - box[1]) < Math.abs(2 * spot - box[0] - box[1]))) {
                                    spot = x;
                                    ground = y;
                                }
                            }
                        }
                        String where = "chapter " + (level + 1) + " swing from x " + box[1] + ".." + box[0] + ", y " + box[2] + ".." + box[3];
                        assertTrue(where + ": no ground", ground > 0);
                        final int x = spot;
                        final int y = ground;
                        Phone.arrange(() -> {
                            for (Fighter f : world.items) {
                                f.animFrame = 35;
                            }
                            TileMap.cameraX = Math.max(0, x - 80);
                            TileMap.cameraY = y - 160;
                            GameCanvas.health = 10;
                            player.posX = (short) x;
                            player.posY = (short) y;
                            player.facingLeft = left;
                            player.setState(7, 0, 1);
                        });
                        Phone.key(53);
                        final int landed = part == 0 ? 32 : 42;
                        assertTrue(where + ": never reached its target box", Phone.waitFor(() -> player.state == landed));
                        Phone.frames(40);
                        final int rest = player.posY;
                        Phone.frames(5);
                        assertTrue(where + ": nowhere to stand after it", player.state == 7 && player.posY == rest);
                        assertEquals(where, 10, GameCanvas.health);
                    }
                }
            }
        }
    }

    /** The player stands at (x, y) on a tile with a floor, or on a box, with its feet in the open. */
    private static boolean stands(GameCanvas world, int x, int y, boolean left) {
        int foot = x + (left ? 15 : 11);
        return world.view.isWallAt(foot, y - 1)
                && (!world.view.isWallAt(foot, y + 1) || world.checkItemHit(x, y + 6, 22, 22) && world.landingY == y);
    }
}
