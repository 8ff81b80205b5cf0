/*
 * Checks saved progress and the continue path from the title. saved reads record 1, whose first
 * two bytes the tests take as chapter and section. saveGame keeps only the furthest point reached,
 * and the continue screens (chapter select 15, section select 14) use frameCounter as their cursor
 * and offer only what the save allows. The tests run in name order on one MIDlet, so each test
 * starts from the screen and the save the previous one left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saved progress in the record store and the continue path from the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    @BeforeClass
    public static void title() throws Exception {
        Phone.start();
        Phone.waitForState(2);
    }

    private static byte[] saved() throws Exception {
        // The store is opened without being created, so RMS throws if nothing has been saved yet.
        RecordStore store = RecordStore.openRecordStore("gxxalc", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void a_continueWithNothingSavedOpensChapterOne() throws Exception {
        // With no save, continue (RIGHT then SELECT on the title) still opens chapter select on
        // chapter 0, and the right soft key goes back to the title.
        assertFalse(GameRenderer.loadGame());
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        Phone.waitForState(15);
        assertEquals(0, GameCanvas.level);
        Phone.key(Phone.SOFT2);
        Phone.waitForState(2);
    }

    @Test
    public void b_progressIsSavedAndNeverGoesBackwards() throws Exception {
        // Worked numbers: after saving 1, 2, the saves 1, 1 and 0, 3 are behind it and leave the
        // record at 1, 2. Saving 2, 0 is ahead by chapter, so it replaces the record even though
        // its section is lower.
        GameCanvas.level = 1;
        GameCanvas.subLevel = 2;
        GameRenderer.saveGame();
        GameCanvas.level = 1;
        GameCanvas.subLevel = 1;
        GameRenderer.saveGame();
        GameCanvas.level = 0;
        GameCanvas.subLevel = 3;
        GameRenderer.saveGame();
        assertEquals(1, saved()[0]);
        assertEquals(2, saved()[1]);
        GameCanvas.level = 2;
        GameCanvas.subLevel = 0;
        GameRenderer.saveGame();
        assertEquals(2, saved()[0]);
        assertEquals(0, saved()[1]);
    }

    @Test
    public void c_continueOffersChaptersAndSectionsUpToTheSave() throws Exception {
        // Puts the title cursor back on its first entry, so that RIGHT then SELECT picks continue
        // as in the first test.
        GameMIDlet.instance.canvas.menuIndex = 0;
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        Phone.waitForState(15);
        assertEquals(2, GameCanvas.level);
        GameScreen screen = GameMIDlet.instance.canvas;
        Phone.key(Phone.LEFT);
        assertEquals("the cursor wraps to the furthest chapter", 2, screen.frameCounter);
        Phone.key(Phone.RIGHT);
        assertEquals(0, screen.frameCounter);
        Phone.key(Phone.SELECT);
        Phone.waitForState(14);
        Phone.key(Phone.LEFT);
        assertEquals("an earlier chapter offers four sections", 3, screen.frameCounter);
        Phone.key(Phone.SOFT2);
        Phone.waitForState(15);
        // Two RIGHTs from chapter 0 reach chapter 2, the saved chapter, where the saved section 0
        // is the only one offered, so RIGHT stays on 0.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        Phone.waitForState(14);
        Phone.key(Phone.RIGHT);
        assertEquals("the saved chapter offers sections up to the save", 0, screen.frameCounter);
        Phone.key(Phone.SOFT2);
        Phone.waitForState(15);
    }

    @Test
    public void d_confirmingASectionStartsAtItsSpawn() throws Exception {
        GameScreen screen = GameMIDlet.instance.canvas;
        while (screen.frameCounter != 0) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.SELECT);
        Phone.waitForState(14);
        // Two RIGHTs pick section 2 of chapter 0, which starts at its spawn at y 864; play may
        // open in state 7 or 11.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        assertTrue(Phone.waitFor(() -> GameScreen.screenState == 7 || GameScreen.screenState == 11));
        assertEquals(0, GameCanvas.level);
        assertEquals(2, GameCanvas.subLevel);
        assertEquals(864, GameCanvas.player.posY);
    }

    @Test
    public void e_chapterThreesBonusAddsItsSecondSectionAndSavesIt() throws Exception {
        Phone.waitForState(7);
        // The in-game menu's third entry leads back to the title, where continue is chosen again.
        Phone.key(Phone.SOFT2);
        Phone.waitForState(3);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.SELECT);
        Phone.waitForState(2);
        GameScreen screen = GameMIDlet.instance.canvas;
        screen.menuIndex = 0;
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SELECT);
        Phone.waitForState(15);
        // Cursor 2 is chapter three (level 2); SELECT in section select takes the only saved
        // section, 0, and play begins after its dialogue.
        while (screen.frameCounter != 2) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.SELECT);
        Phone.waitForState(14);
        Phone.key(Phone.SELECT);
        Phone.pageDialogue();
        Phone.waitForState(7);
        assertEquals(2, GameCanvas.level);
        assertEquals(0, GameCanvas.subLevel);
        // From the start, right off the first floor, then along the one below past x 1319.
        Phone.hold(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> GameCanvas.player.posY == 336));
        Phone.release(Phone.RIGHT);
        // The press is released and renewed after the drop to the lower floor at y 336, then the
        // player walks on to the trigger into section 1.
        Phone.frames(4);
        Phone.hold(Phone.RIGHT);
        assertTrue(Phone.waitFor(() -> GameCanvas.subLevel == 1));
        Phone.release(Phone.RIGHT);
        assertEquals(336, GameCanvas.player.posY);
        // Reaching section 1 of chapter three saves 2, 1, which is ahead of 2, 0.
        assertEquals(2, saved()[0]);
        assertEquals(1, saved()[1]);
    }
}
