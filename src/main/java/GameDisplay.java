import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws and measures the game's text with one small MIDP font, in the Graphics' current colour.
 * The size argument of the metric calls is always 1; there is only the one font.
 */
public class GameDisplay
{
    /** The one renderer */
    public static GameDisplay bitmapFont = new GameDisplay();

    /** Advance of one digit glyph; drawNumber steps digits this far apart */
    private static final int GLYPH_WIDTH = 6;

    /** Glyph index 52 marks an empty player row */
    private static final int EMPTY_ROW_GLYPH = 52;

    /**
     * Set by setStep(1); measuring or drawing before that throws.
     */
    private Font font;

    /**
     * setStep(2) copies the font's line height here; it is 0 until then.
     */
    private int height;

    /** Character drawn for each glyph index */
    private char[] glyphs;

    /**
     * Set-up step 1 picks the font, step 2 takes its line height and step 3 prepares the glyphs.
     * The steps must run in that order before anything is measured or drawn.
     */
    public void setStep(int step)
    {
        if (step == 1)
        {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        else if (step == 2)
        {
            height = font.getHeight();
        }
        else if (step == 3)
        {
            // 53 entries so that index 52 fits; indexes 10 to 51 stay '\0'.
            glyphs = new char[EMPTY_ROW_GLYPH + 1];
            for (int i = 0; i < 10; i++)
            {
                glyphs[ i ] = (char) ('0' + i);
            }
            glyphs[ EMPTY_ROW_GLYPH ] = '-';
        }
    }

    public int lineHeight(int size)
    {
        return height;
    }

    public int stringWidth(String s, int size)
    {
        return font.stringWidth(s);
    }

    public int charWidth(char c, int size)
    {
        return font.charWidth(c);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor)
    {
        drawText(g, s, 0, s.length(), x, y, anchor);
    }

    /**
     * Draws length characters from offset of a String or a char[]. The anchor is placed here and
     * the text drawn TOP|LEFT, since Graphics rejects VCENTER for text. An anchor of 0 is TOP|LEFT.
     */
    public void drawText(Graphics g, Object textOrChars, int offset, int length, int x, int y, int anchor)
    {
        char[] chars = null;
        String s = null;
        int w;

        if (textOrChars instanceof char[])
        {
            chars = (char[]) textOrChars;
            w = font.charsWidth(chars, offset, length);
        }
        else
        {
            s = (String) textOrChars;
            w = font.substringWidth(s, offset, length);
        }

        if ((anchor & Graphics.HCENTER) != 0)
        {
            // Takes off half the measured width: a 31 pixel text anchored at x = 64 starts at 49.
            x -= w / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= w;
        }

        if ((anchor & Graphics.VCENTER) != 0)
        {
            // VCENTER centres on the font's line height, not on the drawn glyphs.
            y -= height / 2;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= height;
        }

        g.setFont(font);
        if (chars != null)
        {
            g.drawChars(chars, offset, length, x, y, Graphics.TOP|Graphics.LEFT);
        }
        else
        {
            g.drawSubstring(s, offset, length, x, y, Graphics.TOP|Graphics.LEFT);
        }
    }

    /**
     * Draws glyph 0 to 9 (a digit) or 52 (a dash) centred in a 6 pixel cell whose top left corner
     * is x, y. The cell, one line tall, is first cleared to black, so a new glyph replaces the old.
     */
    public void drawGlyph(Graphics g, int x, int y, int glyph)
    {
        char c = glyphs[ glyph ];
        // The colour is kept so the glyph is drawn in the caller's colour after the black fill.
        int color = g.getColor();

        g.setColor(0);
        g.fillRect(x, y, GLYPH_WIDTH, height);
        g.setColor(color);
        g.setFont(font);
        // Centres the glyph in the cell: a 4 pixel wide glyph starts 1 pixel in.
        g.drawChar(c, x + ((GLYPH_WIDTH - font.charWidth(c)) >> 1), y, Graphics.TOP|Graphics.LEFT);
    }
}
