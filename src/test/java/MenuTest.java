/*
 * Drives the game's menus through the headless emulator, so every test begins with a new game on a
 * fresh record store, brought to the title with sound off. Keys are soft keys -6 and -7, up -1,
 * down -2 and fire -5. Each helper pairs a key with waits: at waits for a screen state in
 * gameVars[3] plus two paints, key presses and waits two paints, and select waits for the cursor
 * blink to begin and end. Checks read the state, Menu.listCount (the page), the cursor item, saved
 * bytes and screenshots, with labels looked up by string key so they hold in either language.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Command;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu screens: title soft keys, main menu, options (sound, language, reset), help pages. */
public class MenuTest {
    /** A new game on a fresh record store, at the title with sound off. */
    static void title() throws Exception {
        // Game.start clears the record stores and stops at the sound question; answering NO leaves
        // sound off, saved as 1 in byte 0.
        Game.start();
        Game.toTitle(false);
        // The two paints let the title's loop run before the first key, so that key is read.
        Emulator.waitForPaints(2);
    }

    /** Waits for the screen state, then for frames drawn in it (paint sets its soft keys). */
    static void at(int state) throws Exception {
        Game.waitForState(state);
        Emulator.waitForPaints(2);
    }

    /** One key press, then a frame that read it. */
    static void key(int code) throws Exception {
        Emulator.press(code);
        Emulator.waitForPaints(2);
    }

    /** Fire on a menu: waits for the highlight blink and the frame that handles the choice. */
    static void select() throws Exception {
        // The choice is handled only after the highlight blink, so reading the state right after
        // the press would still see the old page.
        Emulator.press(-5);
        Game.waitFor("the blink", new Game.Condition() {
            public boolean holds() {
                return Menu.cursorState != 0;
            }
        });
        Game.waitFor("the blink's end", new Game.Condition() {
            public boolean holds() {
                return Menu.cursorState == 0;
            }
        });
        Emulator.waitForPaints(2);
    }

    /** Moves the cursor down to the item and chooses it. */
    static void choose(String item) throws Exception {
        // Down wraps, so an item not on the page ends the loop after 8 presses and the assert
        // below fails with its name.
        for (int i = 0; i < 8 && !item.equals(Menu.list[Menu.listCount][Menu.cursor]); i++) {
            key(-2);
        }
        assertEquals(item, Menu.list[Menu.listCount][Menu.cursor]);
        select();
    }

    static String text(int key) {
        // Labels come from the string table of the loaded language, so one check fits English and
        // French.
        return Localizer.stringTable[key];
    }

    /** Title, main menu, then the page of that item (101: options, screen 52; 119: help, 54). */
    static void toMainMenuPage(int item, int state) throws Exception {
        title();
        // The left soft key opens the main menu, state 4, page 1.
        key(-6);
        at(4);
        choose(text(item));
        at(state);
    }

    /** Pixels in the rectangle that are near white (text, scroll bar). */
    static int whitePixels(BufferedImage image, int x0, int y0, int x1, int y1) {
        int count = 0;
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                int rgb = image.getRGB(x, y);
                // Near white means blue, green and red each above 0xb0: 0xC0C0C0 counts, the
                // yellow 0xFFFF00 fails on blue.
                if ((rgb & 0xff) > 0xb0 && (rgb >> 8 & 0xff) > 0xb0 && (rgb >> 16 & 0xff) > 0xb0) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void titleSoftKeysOpenMenuAndExitQuestion() throws Exception {
        title();
        key(-6);
        at(4);
        assertEquals(1, Menu.listCount);
        // The right soft key goes back to the title; pressed there, it opens the exit question
        // (state 14, page 13) with the cursor on string 66.
        key(-7);
        at(3);
        key(-7);
        at(14);
        assertEquals(13, Menu.listCount);
        assertEquals(text(66), Menu.list[13][Menu.cursor]);
        select();
        at(3);
        key(-7);
        at(14);
        key(-2);
        assertEquals(text(56), Menu.list[13][Menu.cursor]);
        // Fire on string 56 ends the game: the canvas thread stops and notifyDestroyed removes the
        // MIDlet from the bridge.
        Emulator.press(-5);
        Game.thread.join(10000);
        assertFalse(Game.canvas.running);
        assertNotSame("notifyDestroyed ended the MIDlet", Game.midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void mainMenuOpensOptionsAndHelpReturnsAndStartsGame() throws Exception {
        title();
        key(-6);
        at(4);
        key(-1);
        assertEquals("up from the first item wraps to the last", Menu.list[1].length - 1, Menu.cursor);
        key(-2);
        assertEquals(0, Menu.cursor);
        choose(text(101));
        at(52);
        assertEquals(15, Menu.listCount);
        key(-7);
        at(4);
        assertEquals(text(101), Menu.list[1][Menu.cursor]);
        choose(text(119));
        at(54);
        assertEquals(17, Menu.listCount);
        key(-7);
        at(4);
        assertEquals(text(119), Menu.list[1][Menu.cursor]);
        key(-7);
        at(3);
        key(-6);
        at(4);
        // The first main menu item comes from the Resources table, not from Localizer; choosing it
        // starts play in state 10.
        assertEquals(Resources.strings.getString(3, 5), Menu.list[1][0]);
        select();
        Game.waitForState(10);
    }

    @Test
    public void soundItemTurnsSoundOnAndOff() throws Exception {
        toMainMenuPage(101, 52);
        assertEquals(text(105), Menu.list[15][0]);
        // Clearing currentSound first makes the check below prove that turning sound on played
        // sound 2.
        Game.canvas.soundPlayer.currentSound = -1;
        select();
        assertEquals(text(104), Menu.list[15][0]);
        // Sound on is stored as 2 in gameVars[40] and in save byte 0; off is 1.
        assertEquals(2, GameCanvas.gameVars[40]);
        assertEquals(2, GameCanvas.saveData[0]);
        assertTrue(Game.canvas.soundPlayer.soundEnabled);
        assertEquals("the test sound", 2, Game.canvas.soundPlayer.currentSound);
        select();
        assertEquals(text(105), Menu.list[15][0]);
        assertEquals(1, GameCanvas.gameVars[40]);
        assertEquals(1, GameCanvas.saveData[0]);
        assertFalse(Game.canvas.soundPlayer.soundEnabled);
    }

    @Test
    public void languageItemLoadsTheOtherLanguageSavesItAndItIsReloaded() throws Exception {
        toMainMenuPage(101, 52);
        choose(text(103));
        at(55);
        assertEquals(0, Menu.listCount);
        assertEquals("the saved language is at the cursor", 0, Menu.cursor);
        String[] strings = Localizer.stringTable;
        select();
        at(52);
        // Choosing the language already loaded keeps the very same table array.
        assertSame("the same language is not loaded again", strings, Localizer.stringTable);
        choose(text(103));
        at(55);
        key(-2);
        select();
        at(52);
        assertEquals("fr", Localizer.getLanguage());
        assertEquals("LANGUE", Menu.list[15][Menu.cursor]);
        assertEquals(text(105), Menu.list[15][0]);
        assertEquals("commands rebuilt", text(78), ((Command) Game.canvas.commands.lastElement()).getLabel());
        // After the switch every line of page 16 is wrapped again, to 110 pixels at most.
        for (int i = 0; i < Menu.lines[16].length; i++) {
            assertTrue("menus rewrapped", GameDisplay.bitmapFont.stringWidth(Menu.lines[16][i], 1) <= 110);
        }
        assertTrue(Menu.lines[16].length > 1);
        // Save byte 35 holds the index of the chosen language: 1 for French, the second code.
        assertEquals(1, Game.record()[35]);

        // The record keeps French, so "en" is never offered and the language stays.
        Game.restart("en");
        assertEquals("the saved language, not asked again", "fr", Localizer.getLanguage());

        // With no language and a null locale, a new Localizer falls back to the default table,
        // equal to the English one loaded first.
        Localizer.language = null;
        new Localizer(null, false, false, false);
        assertArrayEquals("with no locale yet, the default strings", strings, Localizer.stringTable);
    }

    @Test
    public void resetAsksThenWritesTheDefaultRecord() throws Exception {
        toMainMenuPage(101, 52);
        // Non-zero score, flag and name bytes make the reset's clearing visible in the record.
        GameCanvas.saveData[4] = 50; // a best score
        GameCanvas.saveData[33] = 1;
        GameCanvas.saveData[37] = 'A'; // a name
        choose(text(102));
        at(53);
        assertEquals(16, Menu.listCount);
        // The question opens on string 66; choosing it returns to options with nothing written.
        assertEquals(text(66), Menu.list[16][Menu.cursor]);
        select();
        at(52);
        assertEquals(text(102), Menu.list[15][Menu.cursor]);
        select();
        at(53);
        // Down and fire confirm the reset, which returns to the title, state 3.
        key(-2);
        select();
        at(3);
        byte[] data = Game.record();
        assertEquals("sound kept (off)", 1, data[0]);
        for (int i = 1; i <= 16; i++) {
            assertEquals("scores cleared, byte " + i, 0, data[i]);
        }
        assertEquals(0, data[33]);
        assertEquals(0, data[34]);
        assertEquals("no language", -1, data[35]);
        for (int i = 36; i < 50; i += 2) {
            // Each name character takes two bytes, high first: bytes 36 to 49 hold 7 spaces.
            assertEquals("blank name", ' ', (data[i] << 8) | data[i + 1]);
        }
        // 50 save bytes plus a name buffer of 2 bytes with nothing in it give 52.
        assertEquals("empty name buffer", 52, data.length);

        // Byte 35 is -1 after the reset, so the language is asked again and "fr" is chosen.
        Game.restart("fr");
        assertEquals("the language is asked again", "fr", Localizer.getLanguage());
    }

    @Test
    public void optionsFromPauseMenuSkipDisabledItemsAndReturnThere() throws Exception {
        title();
        key(-6);
        at(4);
        select();
        at(10);
        // In play (state 10) the left soft key opens the pause menu, state 11 on page 2.
        key(-6);
        at(11);
        choose(text(101));
        at(52);
        assertEquals(0, Menu.cursor);
        key(-2);
        // Opened from pause, the options page skips its disabled items when the cursor moves.
        assertEquals("PLAYER NAME skipped", text(103), Menu.list[15][Menu.cursor]);
        key(-2);
        assertEquals("RESET skipped, wrapping to the first", 0, Menu.cursor);
        key(-1);
        assertEquals("up wraps past RESET", text(103), Menu.list[15][Menu.cursor]);
        key(-1);
        assertEquals(0, Menu.cursor);
        key(-7);
        at(11);
        assertEquals(2, Menu.listCount);
        assertEquals(text(101), Menu.list[2][Menu.cursor]);
    }

    @Test(timeout = 60000)
    public void helpTopicsOpenScrollingTextPages() throws Exception {
        toMainMenuPage(119, 54);
        for (int topic = 0; topic < 5; topic++) {
            assertEquals(topic, Menu.cursor);
            select();
            at(5);
            assertEquals(topic, ListScreen.currentIndex);
            // rowHeights holds the furthest scroll of the topic, so one down moves scrollStep but
            // no further; a topic that fits stays at 0.
            int end = ListScreen.rowHeights[topic];
            key(-2);
            assertEquals(Math.min(ListScreen.scrollStep, end), ListScreen.scrollOffset);
            key(-1);
            assertEquals(0, ListScreen.scrollOffset);
            key(-7);
            at(54);
            assertEquals(17, Menu.listCount);
            key(-2);
        }
        assertTrue("a topic that scrolls", ListScreen.rowHeights[1] > 0);
        // In wrapLines each %I% becomes one space of indent; the line with an @ and the 24 W line,
        // wider than 111 pixels, are each kept whole.
        String wide = "WWWWWWWWWWWWWWWWWWWWWWWW";
        assertArrayEquals("indented lines with an @ or a word too wide end", new String[] {" a@b.c", "  " + wide},
            Localizer.wrapLines(new String[] {"%I%a@b.c", "%I%%I%" + wide}, 111));
    }

    @Test
    public void menusAndTextPagesAreDrawn() throws Exception {
        toMainMenuPage(101, 52);
        Emulator.screenshot("menu-options");
        choose(text(103));
        at(55);
        BufferedImage screen = Emulator.screenshot("menu-language");
        // The header band lies just below the top frame image, listHeight rows tall.
        int top = Menu.topBarImage.getHeight();
        assertTrue("language page header", whitePixels(screen, 7, top, 121, top + Menu.listHeight) > 20);
        key(-7);
        at(52);
        key(-7);
        at(4);
        screen = Emulator.screenshot("menu-main");
        // The top rows of the screen must match the frame image pixel for pixel, alpha ignored.
        int[] bar = new int[128 * top];
        Menu.topBarImage.getRGB(bar, 0, 128, 0, 0, 128, top);
        for (int i = 0; i < bar.length; i++) {
            assertEquals("top frame", bar[i] & 0xffffff, screen.getRGB(i % 128, i / 128) & 0xffffff);
        }
        assertTrue("menu header", whitePixels(screen, 7, top, 121, top + Menu.listHeight) > 20);
        // Comparing the same column one item lower shows that only the cursor's item has the
        // highlight bar.
        int row = top + Menu.listHeight + 1 + 2; // the first item's bar, above its text
        int rows = Menu.highlightImage.getHeight() / 3 + 2;
        assertNotEquals("the cursor's bar", screen.getRGB(110, row), screen.getRGB(110, row + rows));
        assertNotEquals("an item's icon", screen.getRGB(110, row + rows + 5), screen.getRGB(17, row + rows + 5));
        int arrows = 0;
        for (int y = top; y < top + Menu.listHeight; y++) {
            // Yellow pixels in column 115 of the header are taken as the scroll arrows.
            arrows += (screen.getRGB(115, y) & 0xffffff) == 0xffff00 ? 1 : 0;
        }
        assertTrue("scroll arrows", arrows > 2);
        // The soft key labels sit in the bottom 16 rows, one half each.
        assertTrue("left soft key label", whitePixels(screen, 0, 144, 64, 160) > 20);
        assertTrue("right soft key label", whitePixels(screen, 64, 144, 128, 160) > 20);
        choose(text(119));
        at(54);
        key(-2);
        select();
        at(5);
        screen = Emulator.screenshot("menu-help");
        // The help page shows a title band, text lines, and a scroll bar in column 120.
        assertTrue("page title", whitePixels(screen, 7, top, 121, top + 24) > 20);
        assertTrue("page lines", whitePixels(screen, 7, 60, 110, 140) > 100);
        assertTrue("scroll bar", whitePixels(screen, 120, 60, 121, 140) > 40);
    }
}
