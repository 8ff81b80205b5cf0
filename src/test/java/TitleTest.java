/*
 * Drives one running game through the Phone helper by pressing keys and waiting on
 * GameScreen.screenState, checking the title menu's wrap-around, how the sound prompt leaves the
 * music player, the scroll limits of the help and about pages, and exit. All tests share the
 * MIDlet started once in startGame, and each first returns to state 2 with toTitle. Name order
 * puts exit last, since it clears GameMIDlet.instance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu and its pages, played through the MIDlet; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    private static void toTitle() throws Exception {
        // The right soft key is pressed only away from state 2, so calling this while already on
        // the title presses nothing.
        if (GameScreen.screenState != 2) {
            Phone.key(Phone.SOFT2);
        }
        Phone.waitForState(2);
    }

    private static void choose(int entry) throws Exception {
        // Steps right until the index matches, so entry must lie in 0..5, the range the wrap test
        // shows.
        while (GameMIDlet.instance.canvas.menuIndex != entry) {
            Phone.key(Phone.RIGHT);
        }
        Phone.key(Phone.SELECT);
    }

    @Test
    public void menuWrapsAtBothEnds() throws Exception {
        toTitle();
        GameScreen screen = GameMIDlet.instance.canvas;
        while (screen.menuIndex != 0) {
            Phone.key(Phone.RIGHT);
        }
        // From entry 0, left wraps to 5 and right from 5 wraps back to 0.
        Phone.key(Phone.LEFT);
        assertEquals(5, screen.menuIndex);
        Phone.key(Phone.RIGHT);
        assertEquals(0, screen.menuIndex);
        Phone.key(Phone.RIGHT);
        assertEquals(1, screen.menuIndex);
    }

    @Test
    public void soundPromptStartsAndStopsTheTitleMusic() throws Exception {
        toTitle();
        choose(2);
        Phone.waitForState(4);
        // Left then the left soft key leaves a started player, right then the right soft key keeps
        // it, and right then the left soft key sets it to null.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.SOFT1);
        Phone.waitForState(2);
        assertNotNull(GameScreen.bgmPlayer);
        assertEquals(Player.STARTED, GameScreen.bgmPlayer.getState());

        choose(2);
        Phone.waitForState(4);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT2);
        Phone.waitForState(2);
        assertNotNull("the right soft key leaves the player alone", GameScreen.bgmPlayer);

        choose(2);
        Phone.waitForState(4);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.SOFT1);
        Phone.waitForState(2);
        assertNull(GameScreen.bgmPlayer);
    }

    @Test
    public void helpAndAboutScrollWithinTheirText() throws Exception {
        toTitle();
        choose(3);
        Phone.waitForState(5);
        Phone.key(Phone.UP);
        // Up at the top stays at 0.
        assertEquals(0, GameScreen.scrollOffset);
        for (int i = 0; i < 14; i++) {
            Phone.key(Phone.DOWN);
        }
        // Fourteen presses stop at 11 here, but nine stop at 6 in about, so each page clamps to
        // its own text.
        assertEquals(11, GameScreen.scrollOffset);
        Phone.key(Phone.SOFT2);
        Phone.waitForState(2);

        choose(4);
        Phone.waitForState(6);
        for (int i = 0; i < 9; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(6, GameScreen.scrollOffset);
        Phone.key(Phone.UP);
        assertEquals(5, GameScreen.scrollOffset);
        Phone.key(Phone.SOFT2);
        Phone.waitForState(2);
    }

    @Test
    public void thenExitEndsTheMidlet() throws Exception {
        toTitle();
        choose(5);
        // Fails unless waitFor sees the instance cleared.
        assertTrue(Phone.waitFor(() -> GameMIDlet.instance == null));
    }
}
