import javax.microedition.lcdui.Canvas;

/**
 * Turns a key into the input bits of name entry. The result depends only on the key, so
 * keyReleased clears exactly the bits keyPressed set.
 */
public class KeyMap
{
    /**
     * Game actions give 1 << action: up 2, left 4, right 32, down 64, fire 256. Other keys with a
     * code from 1 to 127 (keypad '0' to '9', '*', '#', letters) give the code in bits 25 to 31 with
     * bit 0 set to mark it present. Anything else, such as the soft keys, gives 0.
     */
    public static int maskFor(int keyCode, int gameAction)
    {
        if (gameAction == Canvas.UP || gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT
                || gameAction == Canvas.DOWN || gameAction == Canvas.FIRE)
        {
            // Each action's number becomes one bit: UP is 1, so 1 << 1 = 2.
            return 1 << gameAction;
        }

        if (keyCode > 0 && keyCode < 128)
        {
            // '5' (53) gives 53 << 25 | 1. Codes 64 and up set bit 31, so the result is negative
            // and must be read back with >>>.
            return (keyCode << 25) | 1;
        }

        return 0;
    }
}
