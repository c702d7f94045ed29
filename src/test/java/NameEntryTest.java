import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import javax.microedition.lcdui.Command;
import org.junit.Test;

/** Name entry (screen 23): typing, saving and reopening the player's name. */
public class NameEntryTest {
    /** From the title: MENU, OPTIONS, PLAYER NAME. */
    static void openFromOptions() throws Exception {
        // The four paints below let each screen settle before the next key, so no press lands on a
        // screen that is still changing.
        GameCanvas.gameStarted = false; // left set by Game.restart, it would start play from the title
        Emulator.waitForPaints(2);
        Game.toTitle(false);
        Emulator.waitForPaints(2);
        Emulator.hold(-6);
        Game.waitForState(4);
        Emulator.hold(-2);
        // Fire comes only once the cursor rests on that text, so it picks this item and not one
        // the cursor was passing.
        waitForItem(1, 101);
        Emulator.hold(-5);
        Game.waitForState(52);
        Emulator.waitForPaints(2);
        Emulator.hold(-2);
        waitForItem(15, 59);
        Emulator.hold(-5);
        Game.waitForState(23);
        Emulator.waitForPaints(2);
    }

    static void waitForItem(final int page, final int text) throws Exception {
        Game.waitFor("item " + text, new Game.Condition() {
            public boolean holds() {
                // The item is matched by its text in the current language, not by its place in the
                // list.
                return Localizer.stringTable[text].equals(Menu.list[page][Menu.cursor]);
            }
        });
    }

    /** The 7 characters at saveData offset 36 of the stored record. */
    static String storedName() throws Exception {
        // readChar takes two bytes each, high byte first, so the 7 characters fill bytes 36 to 49.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Game.record()));
        in.skipBytes(36);
        char[] name = new char[7];
        for (int i = 0; i < 7; i++) {
            name[i] = in.readChar();
        }
        return new String(name);
    }

    /** True if a white (text) pixel lies above row END. */
    static boolean hasWhite(BufferedImage screen, int end) {
        for (int y = 0; y < end; y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                // Only fully opaque pure white counts; blended edge pixels of other shades do not.
                if (screen.getRGB(x, y) == 0xffffffff) {
                    return true;
                }
            }
        }
        return false;
    }

    static String leftSoftKey() {
        // The first command on the canvas is read as the left soft key's label.
        return ((Command) Game.canvas.commands.firstElement()).getLabel();
    }

    @Test
    public void typedNameIsSavedAndComesBack() throws Exception {
        Game.start();
        openFromOptions();
        String before = storedName();
        // A never-saved name may hold NULs or spaces; either reads as blank here.
        assertEquals("", before.replace('\0', ' ').trim());

        // Blank: the left soft key is blank, and neither it nor fire saves or leaves.
        assertEquals(" ", leftSoftKey());
        Emulator.hold(-6);
        Emulator.hold(-5);
        // Round state 23 still: neither key left name entry.
        assertEquals(23, GameCanvas.gameVars[3]);
        assertEquals(before, storedName());

        // A, right, B (two steps up), right, keypad 3.
        int[] keys = {-1, -4, -1, -1, -4, 51};
        for (int i = 0; i < keys.length; i++) {
            Emulator.hold(keys[i]);
        }
        assertEquals("AB3", new String(CursorPosition.nameChars).trim());
        assertEquals("OK", leftSoftKey());
        BufferedImage screen = Emulator.screenshot("name-entry");
        // Rows from the top down to two pixels above the name line.
        assertTrue("page 6's instructions above the name", hasWhite(screen, CursorPosition.y - 2));

        Emulator.hold(-6);
        Game.waitForState(52);
        // Saved padded to 7 places with spaces, unlike the trimmed buffer above.
        assertEquals("AB3    ", storedName());

        // Opening again unpacks the saved name, whatever the buffer held.
        Arrays.fill(CursorPosition.nameChars, ' ');
        Emulator.hold(-5);
        Game.waitForState(23);
        assertEquals("AB3    ", new String(CursorPosition.nameChars));

        // Fire saves too; a changed name replaces the stored one.
        Emulator.hold(-4);
        Emulator.hold(-4);
        Emulator.hold(-4);
        Emulator.hold(55);
        Emulator.hold(-5);
        Game.waitForState(52);
        assertEquals("AB37   ", storedName());
    }

    @Test
    public void keyBitsAndCursorEnds() throws Exception {
        Game.start();
        openFromOptions();

        // Held keys add their bits to keyMask: game actions 1 << action, arrows and keypad alike,
        // other keys their code in bits 25-31 with bit 0, soft keys nothing. Each release takes
        // out only its own bits.
        assertEquals(0, KeyMap.maskFor(-6, Game.canvas.getGameAction(-6)));
        Emulator.keyPressed(-1);
        Emulator.keyPressed(56);
        Emulator.keyPressed(51);
        // Up is action 1, so 2; keypad 8 acts as down (6), so 64; keypad 3 has no action, so 51 <<
        // 25 | 1.
        assertEquals(2 | 64 | (51 << 25) | 1, Game.canvas.keyMask);
        Emulator.keyReleased(-1);
        assertEquals(64 | (51 << 25) | 1, Game.canvas.keyMask);
        Emulator.keyReleased(51);
        // Releasing 51 takes its code and bit 0 together, leaving keypad 8's bit.
        assertEquals(64, Game.canvas.keyMask);
        Emulator.keyPressed(-3);
        Emulator.keyPressed(54);
        // Left (action 2) gives 4, keypad 6 acting as right (5) gives 32.
        assertEquals(4 | 32 | 64, Game.canvas.keyMask);
        Emulator.keyReleased(56);
        Emulator.keyReleased(54);
        Emulator.keyReleased(-3);
        assertEquals(0, Game.canvas.keyMask);
        Emulator.waitForPaints(2);

        // The cursor stops at both ends; up and down wrap through the characters.
        char[] name = CursorPosition.nameChars;
        Arrays.fill(name, ' ');
        // The cursor back at the first place, before the keys below.
        CursorPosition.init();
        // Left at the first place goes nowhere; down from a blank wraps round to '9'.
        CursorPosition.handleKey(4);
        CursorPosition.handleKey(64);
        assertEquals('9', name[0]);
        CursorPosition.handleKey(2);
        CursorPosition.handleKey(2);
        assertEquals('A', name[0]);
        // Nine steps right from place 0 stop at place 6, the last of 7.
        for (int i = 0; i < 9; i++) {
            CursorPosition.handleKey(32);
        }
        CursorPosition.handleKey(2);
        assertEquals("A     A", new String(name));
        // A typed key at the last place stays there, so the next one replaces it.
        CursorPosition.handleKey(('1' << 25) | 1);
        // Lower-case 'b' is stored as 'B', over the '1' at the same place.
        CursorPosition.handleKey(('b' << 25) | 1);
        assertEquals("A     B", new String(name));
    }
}
