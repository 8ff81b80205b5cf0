import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Defeating chapter 1's boss: bonus, closing dialogue, fade, chapter 2. */
public class ChapterEndTest {

    @Test
    public void defeatingTheBossLoadsChapterTwo() throws Exception {
        Phone.start();
        Phone.waitForState(2);
        Phone.key(Phone.SELECT);
        Phone.pageDialogue();
        final GameCanvas world = GameMIDlet.instance.canvas.world;
        final Fighter boss = world.items[15];
        assertEquals(5, boss.variant);
        for (int i = 0; i < 20 && !world.bonusAwarded; i++) {
            Phone.arrange(() -> {
                TileMap.cameraX = 400;
                TileMap.cameraY = 992;
                GameCanvas.health = 10;
                GameCanvas.game.posX = (short) (boss.speedX - 30);
                GameCanvas.game.posY = 1152;
                GameCanvas.game.facingLeft = false;
                GameCanvas.game.setState(7, 0, 1);
                boss.speedY = 1152;
                boss.height = 0;
            });
            Phone.key(53);
            Phone.frames(6);
        }
        assertTrue(world.bonusAwarded);
        Phone.waitForState(10);
        assertEquals(3, GameScreen.dialogStory);
        Phone.pageDialogue();
        assertTrue(Phone.waitFor(() -> GameCanvas.level == 1 && GameScreen.screenState == 10));
        assertEquals(4, GameScreen.dialogStory);
    }
}
