import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import javax.imageio.ImageIO;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.*;

/**
 * Headless MicroEmulator for the tests: set up once per JVM (the emulator's state is static), a 128x160
 * screen, RecordStores in memory, getAppProperty answered from game.jad in the working directory.
 */
public final class Emulator {
    static final EmulatorContext context = new EmulatorContext() {
        // No window: paints go to an image that screenshot reads.
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
        public boolean platformRequest(String url) { return false; }
    };

    private static final Semaphore paints = new Semaphore(0); // one permit per screen paint

    static {
        try {
            Common common = new Common(context) { // getAppProperty answers the JAD's attributes
                {
                    // Read in the instance initializer, once Common's constructor has run.
                    jad.read(new FileInputStream("game.jad"));
                }
            };
            // "--rms memory" keeps RecordStores in memory, so nothing outlives the JVM.
            common.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                    new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The default device is 176x220 (176x176 when not full screen); the game draws for 128x160.
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) context.getDeviceDisplay();
        // Both the display and its paintable area are set, so paints and screenshots are 128x160.
        display.setDisplayRectangle(new Rectangle(0, 0, 128, 160));
        display.setDisplayPaintable(new Rectangle(0, 0, 128, 160));
        context.getDisplayComponent().addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                paints.release();
            }
        });
    }

    /** Destroys the current MIDlet, if any, then creates and starts one of that class and waits for its events. */
    public static MIDlet start(String className) throws Exception {
        destroyCurrent();
        MIDlet midlet;
        // A MIDlet must be constructed under a thread MIDlet context. finally clears it so later
        // MIDlets made on this thread do not share it.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        try {
            midlet = (MIDlet) Class.forName(className).newInstance();
            MIDletBridge.getMIDletAccess(midlet).startApp();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        // Returns once the events from startApp and the repaint they asked for are handled.
        waitForEvents();
        return midlet;
    }

    /**
     * Stops the game and waits (5 s at most) until no canvas thread is left, then destroys the current
     * MIDlet, if any: a canvas thread ends with notifyDestroyed, which destroys whichever MIDlet is
     * current by then, and must not do so at the same time as destroyApp.
     */
    static void destroyCurrent() throws Exception {
        if (Pacman.canvas != null) {
            Pacman.canvas.stopRunning();
        }
        // After 5 s the MIDlet is destroyed even if a canvas thread still runs.
        long end = System.currentTimeMillis() + 5000;
        while (canvasThreadAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // Only now, with the canvas thread gone, so its notifyDestroyed cannot run alongside
        // destroyApp.
        MIDletAccess previous = MIDletBridge.getMIDletAccess();
        if (previous != null) {
            previous.destroyApp(true);
        }
        // The statics as a new VM has them: the language question shows page 0, the maze arrays are
        // made again for the new canvas's cell flags, and no purchase reply has come.
        Menu.listCount = 0;
        Menu.cursor = 0;
        Arrays.fill(GameCanvas.gameVars, 0);
        Arrays.fill(GameCanvas.saveData, (byte) 0);
        GameCanvas.mapCells = null;
        java.lang.reflect.Field loaded = GameCanvas.class.getDeclaredField("soundLoaded");
        loaded.setAccessible(true);
        // soundLoaded is private, so it is reset by reflection.
        loaded.setBoolean(null, false);
    }

    private static boolean canvasThreadAlive() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement call : stack) {
                // Found by its stack frames, so both the thread Pacman.startApp starts and the one
                // Game.restart starts count.
                if (call.getClassName().equals("GameCanvas") && call.getMethodName().matches("run|setUp|play")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -6/-7 soft keys, 48-57 digits, 42 '*', 35 '#'. */
    public static void keyPressed(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        waitForEvents();
    }

    public static void keyReleased(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        waitForEvents();
    }

    public static void press(int keyCode) throws InterruptedException {
        keyPressed(keyCode);
        keyReleased(keyCode);
    }

    /** Pressed and released a couple of frames apart, as a player does: the game reads keys once a frame. */
    public static void hold(int keyCode) throws InterruptedException {
        keyPressed(keyCode);
        waitForPaints(2);
        keyReleased(keyCode);
        waitForPaints(2);
    }

    /** Waits until the event thread has handled what is queued so far, then for the pending paint. */
    public static void waitForEvents() throws InterruptedException {
        // A null task only waits for what is already queued.
        onEventThread(null);
        // With the queued events done, serviceRepaints flushes the repaint they asked for.
        MIDletBridge.getMIDletAccess().getDisplayAccess().serviceRepaints();
    }

    /** Waits until the screen has been painted N more times (a game loop paints once a frame); false after 10 s. */
    public static boolean waitForPaints(int n) throws InterruptedException {
        // Old permits are dropped, so only paints after this call count.
        paints.drainPermits();
        return paints.tryAcquire(n, 10, TimeUnit.SECONDS);
    }

    /** Runs the task on the event thread, where keys and paints are handled, and waits for it. */
    private static void onEventThread(final Runnable task) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay().callSerially(new Runnable() {
            public void run() {
                if (task != null) {
                    task.run();
                }
                done.countDown();
            }
        });
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("event thread busy for 10 s");
        }
    }

    /** The screen, copied between two paints, also saved as target/screenshots/NAME.png. */
    public static BufferedImage screenshot(String name) throws Exception {
        waitForEvents();
        final MutableImage screen = context.getDisplayComponent().getDisplayImage();
        final int w = screen.getWidth(), h = screen.getHeight();
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Copied on the event thread, so no paint changes the image while it is read.
        onEventThread(new Runnable() {
            public void run() {
                int[] rgb = new int[w * h];
                screen.getRGB(rgb, 0, w, 0, 0, w, h); // not getData(): it returns its first grab again
                image.setRGB(0, 0, w, h, rgb, 0, w);
            }
        });
        // mkdirs does nothing when the folder already exists.
        new File("target/screenshots").mkdirs();
        ImageIO.write(image, "png", new File("target/screenshots/" + name + ".png"));
        return image;
    }

    /** Deletes every RecordStore (they are shared by all tests of the JVM). */
    public static void clearRecordStores() {
        MIDletBridge.getRecordStoreManager().deleteStores();
    }
}
