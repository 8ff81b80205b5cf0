/*
 * Runs the game inside MicroEmulator with no window. start builds an emulator context whose
 * display paints into the shared screen image, installs an in-memory record store, and creates and
 * starts GameMIDlet. The static helpers then drive the game from the test thread: they send keys
 * through the display, sleep for a number of frames, poll public game fields until a condition
 * holds, and freeze play while a test moves objects. start works only once per JVM, so every test
 * class shares one MIDlet and its state.
 */
import java.awt.image.BufferedImage;
import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test helper: MicroEmulator's default device without its window, the screen painted into an
 * image, and the game started as GameMIDlet the way org.microemu.app.Main starts it. Keys go
 * through the device's event queue, as the window sends them.
 */
public class Phone {

    /**
     * A 176 by 220 image that repaintRequest paints each repainted area into and that pixel reads
     * back.
     */
    public static final BufferedImage screen = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
    public static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, SELECT = -5, SOFT1 = -6, SOFT2 = -7;
    private static boolean started;

    /**
     * Synchronized together with the started flag, so only the first call builds and starts the
     * emulator.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        final J2SEInputMethod input = new J2SEInputMethod();
        final J2SEFontManager fonts = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            final J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);
            final DisplayComponent component = new DisplayComponent() {
                public void addDisplayRepaintListener(DisplayRepaintListener l) {
                }

                public void removeDisplayRepaintListener(DisplayRepaintListener l) {
                }

                // No display image is offered; repaints reach the test only through
                // repaintRequest.
                public MutableImage getDisplayImage() {
                    return null;
                }

                public void repaintRequest(int x, int y, int w, int h) {
                    java.awt.Graphics g = screen.getGraphics();
                    display.paintDisplayable(g, x, y, w, h);
                    g.dispose();
                }
            };

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        // Record stores live in memory, so saved progress lasts only as long as the JVM running
        // the tests.
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        MIDletBridge.setMicroEmulator(common);
        J2SEDevice device = new J2SEDevice();
        device.init(context);
        DeviceFactory.setDevice(device);
        // The MIDlet context is registered for this thread before the GameMIDlet constructor runs;
        // startApp is then called through the bridge.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        new GameMIDlet();
        MIDletBridge.getMIDletAccess().startApp();
    }

    /** Presses and releases a key through the display's event queue. */
    public static void key(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(60);
    }

    /**
     * Unlike key, hold and release send a single event with no pause, so a held key stays down
     * across frames until release is called.
     */
    public static void hold(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    public static void release(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits up to ten seconds for the condition; false if it never held. */
    public static boolean waitFor(Condition c) throws Exception {
        // 500 checks 20 ms apart give about ten seconds, and one final check after the loop still
        // counts a condition that turns true at the very end.
        for (int i = 0; i < 500; i++) {
            if (c.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return c.holds();
    }

    public static void waitForState(final int state) throws Exception {
        if (!waitFor(() -> GameScreen.screenState == state)) {
            throw new AssertionError("screen state " + GameScreen.screenState + ", expected " + state);
        }
    }

    /** Waits for a dialogue and pages through it with the left soft key. */
    public static void pageDialogue() throws Exception {
        waitForState(10);
        // Presses the left soft key, each press followed by key's 60 ms pause, until the screen
        // leaves dialogue state 10, with no limit on the number of pages.
        while (GameScreen.screenState == 10) {
            key(SOFT1);
        }
    }

    /** Freezes play (pause state) while the test moves things, then lets it run again. */
    public static void arrange(Runnable r) throws Exception {
        // State 9 halts the game's updates, and the three frames let any update already running
        // finish before the test changes anything; afterwards play is set to state 7, whatever
        // state came before.
        GameScreen.screenState = 9;
        frames(3);
        r.run();
        GameScreen.screenState = 7;
    }

    public static void frames(int n) throws Exception {
        // A frame is counted as frameDelay plus 5 ms, so with a frameDelay of 50, frames(3) would
        // sleep 165 ms.
        Thread.sleep(n * (GameMIDlet.frameDelay + 5L));
    }

    public static int pixel(int x, int y) {
        // getRGB returns ARGB, and masking off the top byte leaves a plain 0xRRGGBB value to
        // compare.
        return screen.getRGB(x, y) & 0xffffff;
    }
}
