import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The 7 character name entry of screen state 23. Up and down step the character at the cursor
 * through ALPHABET, left and right move the cursor, and a typed key from KeyMap sets the character
 * and moves on. The caller commits the name.
 */
public class CursorPosition
{
    /** Characters offered, in the order up steps through them */
    private static final String ALPHABET = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    /** The name being edited */
    public static char[] nameChars = new char[7];

    /** True for each menu page that shows the name row */
    public static boolean[] selected;

    /** Top of the name row; Menu.drawItems sets it on every paint */
    public static int y;

    /** Place of the cursor, 0 to 6 */
    private static int cursor;

    /** Makes one flag per menu page, all clear */
    public static void select(int pageCount)
    {
        selected = new boolean[pageCount];
    }

    /** Puts the cursor on the first place. The name itself is kept. */
    public static void init()
    {
        cursor = 0;
    }

    /**
     * Bits 2 and 64 step the character at the cursor up or down the alphabet, wrapping at both
     * ends; bits 4 and 32 move the cursor left or right, stopping at both ends. With bit 0 set,
     * bits 25 to 31 hold a typed key code; a code found in the alphabet (letters in either case)
     * is put at the cursor, and the cursor moves right. Other bits, such as fire, are ignored.
     */
    public static void handleKey(int keys)
    {
        int count = ALPHABET.length();

        if ((keys & 2) != 0)
        {
            // indexOf counts an empty place as the space, so up on '\0' gives 'A'. Up on '9'
            // (index 36) gives (36 + 1) % 37 = 0, the space.
            nameChars[ cursor ] = ALPHABET.charAt((indexOf(nameChars[ cursor ]) + 1) % count);
        }
        if ((keys & 64) != 0)
        {
            // Adding count before subtracting keeps the operand positive, so down from the space
            // gives (0 + 37 - 1) % 37 = 36, which is '9'.
            nameChars[ cursor ] = ALPHABET.charAt((indexOf(nameChars[ cursor ]) + count - 1) % count);
        }
        if ((keys & 4) != 0 && cursor > 0)
        {
            cursor--;
        }
        if ((keys & 32) != 0 && cursor < 6)
        {
            cursor++;
        }
        if ((keys & 1) != 0)
        {
            // The unsigned shift brings back a code up to 127 even when it set bit 31; >> would
            // make it negative.
            char c = Character.toUpperCase((char) (keys >>> 25));
            if (ALPHABET.indexOf(c) != -1)
            {
                nameChars[ cursor ] = c;
                if (cursor < 6)
                {
                    cursor++;
                }
            }
        }
    }

    /** Position of c in the alphabet; characters not in it, such as '\0', count as the space. */
    private static int indexOf(char c)
    {
        int index = ALPHABET.indexOf(c);
        return (index < 0) ? 0 : index;
    }

    /**
     * Draws screen 23: the menu frame and the page text through Menu.paint, then the name row at
     * y. The row is cleared first, because Menu draws its frames only on some paints.
     */
    public static void paint(Graphics g, Font fnt)
    {
        Menu.paint(g, fnt);

        // select must have made at least listCount + 1 flags, or this throws.
        if (!selected[ Menu.listCount ])
        {
            return;
        }

        int h = GameDisplay.bitmapFont.lineHeight((byte) 1);
        int cellWidth = GameDisplay.bitmapFont.charWidth('W', (byte) 1) + 4;
        // Centres the seven cells on the 128 pixel screen: if 'W' is 8 pixels wide, cells are 12,
        // the row is 84 and x = 22.
        int x = 64 - (cellWidth * 7 >> 1);

        // Resets the clip to the whole screen before the row is cleared.
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        // The black box reaches 2 pixels past the row on each side and down over the bars drawn at
        // y + h.
        g.fillRect(x - 2, y - 1, cellWidth * 7 + 4, h + 4);

        for (int i = 0; i < 7; i++)
        {
            // The cursor place is white with a white bar under it, the others are in the item
            // colour with a dim bar. An empty place ('\0') shows only its bar.
            g.setColor((i == cursor) ? Menu.PRIMARY_COLOR : 0x888800);
            g.fillRect(x + 1, y + h, cellWidth - 2, 2);

            if (nameChars[ i ] != '\0')
            {
                g.setColor((i == cursor) ? Menu.PRIMARY_COLOR : Menu.TIERTIARY_COLOR);
                GameDisplay.bitmapFont.drawText(g, nameChars, i, 1, x + (cellWidth >> 1), y, Graphics.TOP|Graphics.HCENTER);
            }

            x += cellWidth;
        }
    }
}
