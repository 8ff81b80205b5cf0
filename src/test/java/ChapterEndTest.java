import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Each chapter opens on its dialogue and ends on its boss: bonus, closing dialogue, fade, then the
 * next chapter, and after the last one the title, from which a new game starts at chapter 1.
 */
public class ChapterEndTest {

    @Test
    public void eachChapterEndsOnItsBossAndTheLastOnTheTitle() throws Exception {
        Phone.start();
        Phone.waitForState(2);
        Phone.key(Phone.SELECT);
        final GameCanvas world = GameMIDlet.instance.canvas.world;
        for (int chapter = 0; chapter < 4; chapter++) {
            final int level = chapter;
            assertTrue(Phone.waitFor(() -> GameCanvas.level == level && GameScreen.screenState == 10));
            assertEquals(2 + 2 * chapter, GameScreen.dialogStory);
            Phone.pageDialogue();
            defeatBoss(world);
            Phone.waitForState(10);
            assertEquals(3 + 2 * chapter, GameScreen.dialogStory);
            Phone.pageDialogue();
        }
        Phone.waitForState(2);
        GameMIDlet.instance.canvas.menuIndex = 0;
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> GameScreen.screenState == 10));
        assertEquals(0, GameCanvas.level);
        assertEquals(2, GameScreen.dialogStory);
    }

    /** Puts the player beside the chapter's boss (variant 5 or 6) and strikes until it falls. */
    private static void defeatBoss(GameCanvas world) throws Exception {
        Fighter found = null;
        for (Fighter f : world.items) {
            if (f.variant == 5 || f.variant == 6) {
                found = f;
            }
        }
        assertNotNull(found);
        final Fighter boss = found;
        for (int i = 0; i < 20 && !world.bonusAwarded; i++) {
            Phone.arrange(() -> {
                TileMap.cameraX = Math.max(0, boss.attackRange - 88);
                TileMap.cameraY = boss.mass - 160;
                GameCanvas.health = 10;
                GameCanvas.player.posX = (short) (boss.attackRange - 30);
                GameCanvas.player.posY = boss.mass;
                GameCanvas.player.facingLeft = false;
                GameCanvas.player.setState(7, 0, 1);
                boss.speedX = boss.attackRange;
                boss.speedY = boss.mass;
                boss.height = 0;
            });
            Phone.key(53);
            Phone.frames(6);
        }
        assertTrue(world.bonusAwarded);
    }
}
