/*
 * Starts the MIDlet and follows it from the white splash (state -2) to the title (state 2), then
 * watches the title's walker, GameCanvas.player, move left and come back in at the right edge.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starting the MIDlet: splash, loading, then the title with its walker. */
public class StartTest {

    @Test
    public void splashThenTitleWithWalkerWrapping() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(() -> GameScreen.screenState == -2 && Phone.pixel(5, 5) == 0xffffff));
        Phone.waitForState(2);
        assertTrue(Phone.waitFor(() -> Phone.pixel(5, 5) == 0xfabed2));
        int x = GameCanvas.player.speedX;
        Phone.frames(5);
        assertTrue("the walker moves left", GameCanvas.player.speedX < x);
        // Shortens the frame delay so that the wrap, a jump of more than 100 pixels to the right
        // between two samples, comes within waitFor's ten seconds.
        GameMIDlet.frameDelay = 1;
        final int[] last = {GameCanvas.player.speedX};
        assertTrue("it wraps to the right edge", Phone.waitFor(() -> {
            int now = GameCanvas.player.speedX;
            boolean wrapped = now > last[0] + 100;
            last[0] = now;
            return wrapped;
        }));
    }
}
