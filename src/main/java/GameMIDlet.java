import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Repaints the canvas from its own thread every frameDelay milliseconds. 40 ms gives about 25
 * repaints per second.
 */
public class GameMIDlet extends MIDlet implements Runnable {

	public static GameMIDlet instance;
	public GameScreen canvas = new GameScreen();
	public volatile Thread gameThread;
	public static int frameDelay = 40;

	public GameMIDlet() {
		instance = this;
		// The loop starts in the constructor, before startApp, and ends at destroyApp. Any
		// exception inside it is swallowed.
		gameThread = new Thread(this);
		gameThread.start();
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		gameThread = null;
	}

	public static void exitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void run() {
		while (gameThread != null) {
			try {
				Thread.sleep(frameDelay);
				canvas.repaint();
			} catch (Exception e) {
			}
		}
	}

}
