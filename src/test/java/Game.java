import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * Starts the game as Pacman and run() do, but enters play() behind the licence check:
 * the canvas thread runs setUp() and then play(), the steps before and after the check.
 */
final class Game {
    static Pacman midlet;
    static GameCanvas canvas;
    static Thread thread;

    /** A new game on a fresh record store, English chosen, at the sound question (screen 51). */
    static GameCanvas start() throws Exception {
        Emulator.clearRecordStores();
        return restart("en");
    }

    /** A new game on the record stores as they are; language, when asked, is chosen by code. */
    static GameCanvas restart(String language) throws Exception {
        Emulator.destroyCurrent();
        // Pacman must be constructed under a thread MIDlet context. setCurrentMIDlet then makes it
        // the MIDlet that MIDletBridge calls reach.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        midlet = new Pacman();
        MIDletBridge.setThreadMIDletContext(null);
        MIDletBridge.setCurrentMIDlet(midlet);
        // The pages and Pacman.canvas are set as startApp sets them; destroyCurrent stops the
        // canvas through Pacman.canvas.
        Menu.initLists(26);
        canvas = new GameCanvas(midlet);
        Pacman.canvas = canvas;
        Display.getDisplay(midlet).setCurrent(canvas);
        thread = new Thread(new Runnable() {
            public void run() {
                // setUp and play are private, so call reaches them by reflection.
                call("setUp");
                call("play");
            }
        });
        thread.start();
        long end = System.currentTimeMillis() + 20000;
        long again = 0;
        // Screen 51 is the sound question.
        while (GameCanvas.gameVars[3] != 51) {
            GameCanvas.gameStarted = true; // skips the splash and the loading hold
            // The language question: screen 0 with page 0 built and no Localizer loaded yet.
            if (GameCanvas.gameVars[3] == 0 && Menu.list[0] != null && canvas.localizer == null
                    && System.currentTimeMillis() > again) {
                Emulator.waitForPaints(2); // the menu's loop runs
                // Cursor 1 only when the code matches languageCodes[1]; any other code picks item
                // 0.
                Menu.cursor = canvas.languageCodes[1].equals(language) ? 1 : 0;
                Emulator.press(-5);
                // Once: a fire pressed after the choice would answer the sound question.
                again = System.currentTimeMillis() + 3000;
            }
            assertTrue("sound question not reached", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        GameCanvas.gameStarted = false; // left set, it would start play at the title
        Emulator.waitForPaints(2); // the question's loop has begun: a key pressed before is dropped
        return canvas;
    }

    /** From the sound question (YES or NO) to the title screen. */
    static void toTitle(boolean sound) throws Exception {
        // Cursor 1 answers YES and 0 answers NO.
        Menu.cursor = sound ? 1 : 0;
        Emulator.hold(-5);
        waitForState(3);
    }

    /** Record 1 of the game's store: the 50 save bytes, then the name. */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("vs_pacman", false);
        // RecordStore ids start at 1.
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    static void call(String name) {
        try {
            Method method = GameCanvas.class.getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(canvas);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void waitForState(int state) throws Exception {
        waitFor("screen state " + state, new Condition() {
            public boolean holds() {
                return GameCanvas.gameVars[3] == state;
            }
        });
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            // The message names the screen state reached, to show where the game stopped.
            assertTrue(what + " not reached; screen state " + GameCanvas.gameVars[3], System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
