import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** The platform services as the game uses them: online ranking, more games, trial and purchase, suspension. */
public class ServicesTest {
    /** A fresh record store and a fresh platform, the game on its main menu (screen 4). */
    void toMainMenu(Resources platform) throws Exception {
        // Emptied first, so the game starts with no save: no best score, no flags, no kept
        // ranking.
        Emulator.clearRecordStores();
        restart(platform);
    }

    /** The same, on the record store as it is. */
    void restart(Resources platform) throws Exception {
        stopGame();
        // Set before the restart, so the new game is attached to this instance and its replies
        // arrive here.
        Resources.strings = platform;
        Game.restart("en");
        Game.toTitle(false);
        Emulator.waitForPaints(2);
        Emulator.hold(-6);
        Game.waitForState(4);
    }

    /** Ends the last game and puts back the platform the other tests use. */
    @After
    public void stopGame() throws Exception {
        // Runs after every test, a failed one too, so no test starts with a game still running or
        // a replaced platform.
        Emulator.destroyCurrent();
        Resources.strings = new Resources();
    }

    /** Moves the menu cursor down to the item and selects it. */
    static void choose(int item, int state) throws Exception {
        // At most eight presses. An item that is never reached still ends the loop, and the select
        // then picks wherever the cursor stopped, so the state wait fails instead of hanging here.
        for (int i = 0; Menu.cursor != item && i < 8; i++) {
            Emulator.hold(-2);
        }
        Emulator.hold(-5);
        Game.waitForState(state);
    }

    static void chooseRanking() throws Exception {
        // Looked up by its text, so the test holds wherever the item sits in the menu.
        choose(Arrays.asList(Menu.list[1]).indexOf(Localizer.stringTable[60]), 69);
    }

    /** What a finished game leaves saved: the best score (in tens) and the player's name. */
    static void holdBest(int tens, String name) {
        // Four bytes at 1..4, most significant first: 123 gives 0, 0, 0, 123.
        for (int i = 0; i < 4; i++) {
            GameCanvas.saveData[1 + i] = (byte) (tens >> (24 - 8 * i));
        }
        // Seven characters from 36, two bytes each, padded with spaces and cut after seven: "PAC"
        // is saved as "PAC    ".
        for (int i = 0; i < 7; i++) {
            char c = i < name.length() ? name.charAt(i) : ' ';
            GameCanvas.saveData[36 + 2 * i] = (byte) (c >> 8);
            GameCanvas.saveData[37 + 2 * i] = (byte) c;
        }
    }

    static void upload(String name, int score) {
        // Mode 0 registers and uploads, with ten rows asked for.
        Resources.strings.dispatch(1, new Object[] {new Integer(0), name, new Integer(score), new Integer(10)});
    }

    static Object field(String name) throws Exception {
        // getDeclaredField finds private fields of GameCanvas itself, and setAccessible lets them
        // be read.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(Game.canvas);
    }

    /** The screen states passed through, in order, while it runs. */
    static final class Trace extends Thread {
        final List<Integer> states = new ArrayList<Integer>();
        /**
         * Volatile so the polling loop sees end() stop it.
         */
        volatile boolean on = true;

        Trace() { start(); }

        public void run() {
            while (on) {
                // Polled every millisecond, so a state held for less may not be recorded.
                int s = GameCanvas.gameVars[3];
                if (states.isEmpty() || states.get(states.size() - 1) != s) {
                    states.add(s);
                }
                try { Thread.sleep(1); } catch (InterruptedException e) { }
            }
        }

        List<Integer> end() throws Exception {
            on = false;
            // After join the list is complete and no longer changing.
            join();
            return states;
        }
    }

    /** {top, bottom} of the pixels of this colour inside the list area; top is -1 when there are none. */
    static int[] rowsOf(BufferedImage image, int rgb) {
        int top = -1, bottom = -1;
        for (int y = 40; y < 140; y++) {
            for (int x = 8; x < 120; x++) {
                // The alpha byte is masked off, so rgb is given as 0xRRGGBB.
                if ((image.getRGB(x, y) & 0xffffff) == rgb) {
                    if (top == -1) top = y;
                    bottom = y;
                }
            }
        }
        return new int[] {top, bottom};
    }

    @Test
    public void rankingSendsBestScoreShowsTableWithOwnRowRedThenViewsItKept() throws Exception {
        toMainMenu(new Resources());
        // 2000 and 500 put the game's own 1230 in the middle row.
        upload("BOB", 2000); // other players' scores on the server
        upload("ANN", 500);
        holdBest(123, "PAC");
        chooseRanking();
        choose(0, 70); // TOP SCORES
        choose(0, 71); // SEND SCORE: the notice page
        // Started before OK, so the waiting page on the way is recorded.
        Trace trace = new Trace();
        Emulator.hold(-6); // OK
        Game.waitForState(58);
        List<Integer> states = trace.end();
        assertTrue("waiting page, then the table: " + states, states.indexOf(72) >= 0 && states.indexOf(72) < states.indexOf(58));
        String[] table = {"1,BOB,2000", "2,PAC,1230", "3,ANN,500"};
        assertArrayEquals(table, ListScreen.rows[23]);
        // Set once a score has been sent.
        assertEquals(1, GameCanvas.saveData[34]);
        Emulator.waitForPaints(3);
        BufferedImage shot = Emulator.screenshot("ranking-table");
        int[] red = rowsOf(shot, 0xff0000), others = rowsOf(shot, Menu.SECONDARY_COLOR & 0xffffff);
        // No taller than one text line, so a single row is red.
        assertTrue("own row red", red[0] != -1 && red[1] - red[0] <= GameDisplay.bitmapFont.lineHeight(1));
        assertTrue("other rows above and below", others[0] < red[0] && others[1] > red[1]);

        // The answer is kept with the save: next session, the server empty, VIEW RANKING shows it.
        restart(new Resources());
        chooseRanking();
        choose(0, 70);
        choose(1, 58); // VIEW RANKING
        assertArrayEquals(table, ListScreen.rows[23]);
    }

    @Test
    public void rankingRulesPageSendsNewBestScoreAfterNameEntryOnce() throws Exception {
        toMainMenu(new Resources());
        holdBest(80, "PAC");
        // Flag 33 marks a best score still to be sent.
        GameCanvas.saveData[33] = 1; // a new best score, not sent
        chooseRanking();
        choose(1, 6); // REGISTER: the rules page
        Trace trace = new Trace();
        Emulator.hold(-6); // OK
        Game.waitForState(23);
        assertEquals("PAC    ", new String(CursorPosition.nameChars));
        Emulator.hold(-1); // P becomes Q
        Emulator.hold(-6); // OK
        Game.waitForState(58);
        List<Integer> states = trace.end();
        // Exactly these states, with nothing between them.
        assertEquals(Arrays.asList(6, 23, 56, 58), states);
        // 80 tens is sent as 800, under the name as edited.
        assertArrayEquals(new String[] {"1,QAC,800"}, ListScreen.rows[23]);
        assertEquals(0, GameCanvas.saveData[33]);
        assertEquals(1, GameCanvas.saveData[34]);

        Emulator.hold(-7); // BACK to the ranking pages, then the rules page again: nothing new to send
        Game.waitForState(69);
        choose(1, 6);
        Emulator.hold(-6);
        // With flag 33 now 0, the rules page no longer leads to name entry.
        Game.waitForState(57);
        assertEquals(22, ListScreen.currentIndex);
    }

    @Test
    public void rankingErrorCodeShowsMatchingErrorPage() throws Exception {
        toMainMenu(new Resources());
        holdBest(50, "AB"); // too short a name: the server answers code 4
        chooseRanking();
        choose(0, 70);
        choose(0, 71);
        Emulator.hold(-6);
        Game.waitForState(5);
        assertEquals("name not accepted", 19, ListScreen.currentIndex);
        // An error leaves nothing counted as sent.
        assertEquals(0, GameCanvas.saveData[34]);
    }

    @Test
    public void moreGamesItemIsRedAndHandsTheRequestToThePlatform() throws Exception {
        final List<String> requests = new ArrayList<String>();
        // Records each request, then lets the platform answer it as usual.
        toMainMenu(new Resources() {
            public void dispatch(int kind, Object[] args) {
                requests.add(kind + " " + Arrays.toString(args));
                super.dispatch(kind, args);
            }
        });
        int item = Arrays.asList(Menu.list[1]).indexOf(Localizer.stringTable[117]);
        BufferedImage shot = Emulator.screenshot("more-games");
        int[] red = rowsOf(shot, 0xff0000), rows = rowsOf(shot, Menu.TIERTIARY_COLOR); // and the other items
        assertTrue("red item between the others", red[0] > rows[0] && red[1] < rows[1]);
        assertTrue("one item red", red[1] - red[0] <= GameDisplay.bitmapFont.lineHeight(1));
        // The state stays 4: the request is handed over and the menu stays.
        choose(item, 4);
        Game.waitFor("the request", new Game.Condition() {
            public boolean holds() { return !requests.isEmpty(); }
        });
        // One request, kind 0, with no argument array: Arrays.toString(null) gives "null".
        assertEquals(Arrays.asList("0 null"), requests);
    }

    @Test
    public void trialStopsPlayAtTheCapAndPurchaseIsAnsweredUnpaid() throws Exception {
        toMainMenu(new Resources());
        Object[] items = Menu.list[1];
        assertEquals(Resources.strings.getString(3, 6), items[items.length - 1]);
        assertEquals(Resources.strings.getString(3, 4), Menu.lines[1][0]);
        choose(0, 10); // START GAME
        Game.waitFor("the opening wait", new Game.Condition() {
            public boolean holds() { return GameCanvas.gameVars[1] == 23 && GameCanvas.gameVars[85] > 1000; }
        });
        // With the cap of 6 from readNumber(3, 0), indexes 0..5 are playable, so the level after 5
        // must be refused.
        GameCanvas.gameVars[25] = 5; // as if level index 5, the last of the trial,
        GameCanvas.gameVars[15] = 12; // had just been cleared: the step after the flashes
        GameCanvas.gameVars[85] = 0;
        Game.waitForState(74);
        assertEquals(15, ListScreen.currentIndex);
        assertEquals(text(3, 0), String.join(" ", ListScreen.rows[15]));
        assertEquals("the next level is not loaded", 0, Game.canvas.currentLevel);

        Emulator.hold(-6); // BUY
        Game.waitForState(76);
        assertEquals(17, ListScreen.currentIndex);
        Emulator.hold(-6); // OK: the purchase request
        Game.waitForState(74);
        assertFalse(Resources.paid);
        String answer = String.join(" ", ListScreen.rows[15]);
        // The page now holds the purchase answer instead of the cap notice.
        assertNotEquals(text(3, 0), answer);

        Emulator.hold(-7); // BACK to the main menu, START GAME again
        Game.waitForState(4);
        // Unlike choose, there is no cap on the presses.
        while (Menu.cursor != 0) {
            Emulator.hold(-1);
        }
        choose(0, 74);
        assertEquals(text(3, 1), String.join(" ", ListScreen.rows[15]));
    }

    static String text(int module, int key) {
        // Line breaks become spaces, to match the page's rows joined by spaces.
        return Resources.strings.getString(module, key).replace('\n', ' ');
    }

    /** The phone turned: the display takes the new size and the screen is told. */
    static void turn(J2SEDeviceDisplay display, int width, int height) throws Exception {
        display.setDisplayRectangle(new Rectangle(0, 0, width, height));
        display.setDisplayPaintable(new Rectangle(0, 0, width, height));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        // Lets the size change be handled before the caller asserts.
        Emulator.waitForEvents();
    }

    @Test
    public void suspendedWhileWiderThanTallThenPlayGoesOn() throws Exception {
        toMainMenu(new Resources());
        choose(0, 10);
        Emulator.waitForPaints(5);
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) Emulator.context.getDeviceDisplay();
        try {
            turn(display, 160, 128);
            assertTrue(Resources.strings.isSuspended());
            // Gives the frame loop time to stop before the counter is sampled.
            Thread.sleep(200);
            int frame = GameCanvas.gameVars[6];
            Thread.sleep(300);
            assertEquals("the frame loop idles", frame, GameCanvas.gameVars[6]);
        } finally {
            // Turned back even when an assert fails, so later tests run upright.
            turn(display, 128, 160);
        }
        assertFalse(Resources.strings.isSuspended());
        final int frame = GameCanvas.gameVars[6];
        Game.waitFor("frames again", new Game.Condition() {
            public boolean holds() { return GameCanvas.gameVars[6] > frame + 5; }
        });
        assertEquals(10, GameCanvas.gameVars[3]);
    }

    @Test
    public void rulesRankingOrderOwnRankAndTheAnswerAsParsed() throws Exception {
        toMainMenu(new Resources());
        Method parse = GameCanvas.class.getDeclaredMethod("parseConfig", String.class);
        parse.setAccessible(true);
        upload("BOB", 900);
        upload("ANN", 500);
        upload("BOB", 400); // a lower score keeps the name's best
        // Equal to ANN's 500, so it ranks after ANN.
        upload("CID", 500); // equal scores: the earlier ranks first
        upload("PAC", 700);
        // Mode 1 with a lower score stores nothing and fetches:
        // "2,4,1,BOB,900,2,PAC,700,3,ANN,500,4,CID,500".
        Resources.strings.dispatch(1, new Object[] {new Integer(1), "PAC", new Integer(300), new Integer(10)});
        assertEquals((byte) 1, field("menuSelection"));
        parse.invoke(Game.canvas, field("nameBuffer"));
        assertArrayEquals(new String[] {"1,BOB,900", "2,PAC,700", "3,ANN,500", "4,CID,500"}, ListScreen.rows[23]);
        // The answer's first field, the own rank, goes to languageCode.
        assertEquals("own rank", "2", Game.canvas.languageCode);
        assertEquals(23, ListScreen.currentIndex);

        for (int i = 0; i < 7; i++) {
            // Scores 100..106: with the four names above, there are eleven rows.
            upload("P" + i + "X", 100 + i);
        }
        // Only fetching, with no name: ten rows, no own row.
        Resources.strings.dispatch(1, new Object[] {new Integer(2), "", new Integer(0), new Integer(10), new Integer(0)});
        parse.invoke(Game.canvas, field("nameBuffer"));
        assertEquals(10, ListScreen.rows[23].length);
        // Ten of eleven rows: P0X, lowest with 100, is left out and P1X is tenth.
        assertEquals("10,P1X,101", ListScreen.rows[23][9]);
        assertEquals("0", Game.canvas.languageCode);
        // Labels are as wide as the widest, "10. ".
        assertEquals(GameDisplay.bitmapFont.stringWidth("10. ", 1), field("maxLabelWidth"));
    }

    @Test
    public void rulesSavedUploadFlags() throws Exception {
        toMainMenu(new Resources());
        assertEquals(0, GameCanvas.saveData[33]);
        chooseRanking();
        choose(0, 70);
        // True means filtered out: nothing has been sent yet.
        assertTrue("VIEW RANKING off before any send", Menu.filtered[24][1]);

        // A game ends with a new best score: to be sent, and saved so.
        GameCanvas.gameVars[11] = 150;
        GameCanvas.gameVars[1] = 20;
        Game.call("updateGameState");
        assertEquals(1, GameCanvas.saveData[33]);
        assertEquals(0, GameCanvas.saveData[34]);
        // Read back from the record store, so the flag and score are saved, not only held in
        // memory.
        byte[] record = Game.record();
        assertEquals(1, record[33]);
        // Bytes 3 and 4 are the low half of the score at 1..4.
        assertEquals(150, ((record[3] & 0xff) << 8) | (record[4] & 0xff));

        // A lower score changes neither.
        GameCanvas.saveData[33] = 0;
        // The flag was cleared first so a change would show; 100 is below the saved 150.
        GameCanvas.gameVars[11] = 100;
        GameCanvas.gameVars[1] = 20;
        Game.call("updateGameState");
        assertEquals(0, GameCanvas.saveData[33]);
    }
}
