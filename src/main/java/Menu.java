import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static state and drawing for the menu screens. All coordinates assume a 128 by 160 screen, and
 * drawY is the running layout position shared by the draw methods.
 */
public class Menu
{
    public static int PRIMARY_COLOR      = 0xffffff;
    public static int SECONDARY_COLOR    = 0xffdddd00;
    public static int TIERTIARY_COLOR    = 0xffff00;

    /** Highlight image, holding three frames stacked vertically */
    public static Image highlightImage;

    /** Frame image drawn around the menu text block */
    public static Image borderImage;

    /** Left, right, bottom, top images */
    public static Image leftEdgeImage, rightEdgeImage, bottomBarImage, topBarImage;

    /** Scroll bar image */
    public static Image scrollThumbImage;

    public static Image titleImage, titleLogoImage;

    /** Current menu scroll amount */
    public static int scrollY;

    /** Draw position for anything that needs to be drawn at the current list y level */
    public static int drawY;

    /** The menu frame images are drawn while this is non-zero; it counts down once per paint */
    public static int SHOW_MENU_FRAMES;

    /** The wrapped menu lines  */
    public static String[][] lines;

    /** The menu list lines */
    public static Object[][] list;

    /** Set to true if the list entry is to be grayed out */
    public static boolean[][] filtered;

    /** Menu list that is currently in use. 0 based count */
    public static int listCount;

    /** The currently highlighted option on the list */
    public static int cursor;

    /** Highlight state of the cursor; 1 selects the third highlight frame */
    public static int cursorState = 0;

    /** False while plain text lines are drawn instead of a list */
    public static boolean listRunning = true;

    public static int[] scrollAmount;

    public static int[] listAnims;

    public static boolean shouldReleaseLists;

    public static boolean drawLists = true;

    /** Width of the left end of the highlight bar */
    private static int CURSOR_LEFT_WIDTH = 8;

    /** Width of one middle tile of the highlight bar */
    private static int IMAGE_MENU_CURSOR_W = 16;

    /** Width of the right end of the highlight bar */
    private static int DRAW_MENU_CURSOR_OFFSET = 8;

    /**
     * Allocates one slot per menu in each parallel array. Only lines[0] gets an array, so count
     * must be at least 1. Every other slot stays null until it is filled.
     */
    public static void initLists (int count)
    {
        String[][] labels = new String[count][];
        lines = labels;

        Object[][] lists = new Object[count][];
        list = lists;

        boolean[][] post = new boolean[count][];
        filtered = post;

        int[] scrolls = new int[count];
        scrollAmount = scrolls;

        int[] grays = new int[count];
        listAnims = grays;

        lines[ 0 ] = new String[ 1 ];
    }

    /**
     * Returns true only when bit 0x100 is set. Cursor moves return false. Bit 0x100 wins over bits
     * 2 and 0x40 when several are set.
     */
    public static boolean handleKey (int keyCode)
    {
        boolean result = false;
        if (list [ listCount ] == null || list [ listCount ].length <= 0)
        {
            return result;
        }

        if ((keyCode & 0x100) != 0)
        {
            Pacman.canvas.runIntroDelay();
            result = true;
        }
        else if ((keyCode & 2) != 0)
        {
            // Steps past null and filtered entries, wrapping from the first entry to the last. The
            // current list needs at least one entry that is non-null and not filtered, or this
            // loop never ends.
            do
            {
                if (cursor > 0)
                {
                    cursor--;
                }
                else
                {
                    cursor = list[ listCount ].length - 1;
                }
            } while (list[ listCount ][ cursor ] == null || (filtered [ listCount ] != null && filtered [ listCount ][ cursor ]));

        }
        else if ((keyCode & 0x40) != 0)
        {
            // Same skipping as the upward case, wrapping from the last entry back to 0.
            do
            {
                if (cursor < (list[ listCount ].length - 1))
                {
                    cursor++;
                }
                else
                {
                    cursor = 0;
                }
            } while (list[ listCount ][ cursor ] == null || (filtered [ listCount ] != null && filtered [ listCount ][ cursor ]));
        }

        return result;
    }


    public static void clearCounters()
    {
        if (listAnims != null)
        {
            for (int i = 0; i < listAnims.length; i++)
            {
                listAnims[ i ] = 0;
            }
        }

        if (scrollAmount != null)
        {
            for (int i = 0; i < scrollAmount.length; i++)
            {
                scrollAmount[ i ] = 0;
            }
        }
    }


    /**
     * Rewraps the stored lines of menu ln to a width of 114.
     */
    public static void wrapLine (int ln, Font fnt, int width)
    {
        lines [ ln ] = Localizer.wrapLines(lines [ ln ], 114);
    }

    /** Wrap all lines of text in the menu(s) */
    public static void wrapAll (Font fnt, int ln, int width)
    {
        // Null menus are skipped. A repaint is forced after each menu so the screen keeps updating
        // while the wrapping runs.
        for (int i = lines.length - 1; i >= 0; i--)
        {
            if (lines [ i ] != null)
            {
                wrapLine (i, fnt, width);
                Pacman.canvas.repaint();
                Pacman.canvas.serviceRepaints();
            }
        }
    }

    /**
     * Returns the position in the current list whose entry equals Localizer.stringTable[key], or
     * -1 if there is none. Every entry must be non-null, since equals is called on each one. A
     * char[] entry never matches.
     */
    public static int indexOfKey(int key)
    {
        int lineCount = list[ listCount ].length;
        String string = Localizer.stringTable[ key ];

        int result = -1; // index of the option, ect

        for (int loop = 0; loop < lineCount; loop++)
        {
            if (list[ listCount ][ loop ].equals(string))
            {
                result = loop; // index of the option, etc
                break;
            }
        } // for loop

        return result;
    }

    public static void drawTopBar (Graphics g)
    {
        if (SHOW_MENU_FRAMES != 0)
        {
            g.setClip(0, 0, 128, 160);
            g.drawImage(topBarImage, 0, 0, 0);
        }
        // drawY advances even when the bar is not drawn, so the layout is the same with or without
        // frames.
        drawY += topBarImage.getHeight();
    }

    /** Full height of the last drawn text block, including its borders */
    public static int listHeight;

    public static void drawTextBlock (Graphics g, String[] lines)
    {
        // Subtraction binds before the shift, so this is (height - 8) / 2. The border image is a
        // top cap fh tall, an 8 pixel middle band, then a bottom cap fh tall. With a height of 40,
        // fh is 16.
        int fh = borderImage.getHeight() - 8 >> 1;
        int h  = (GameDisplay.bitmapFont.lineHeight((byte) 1)) + 1;

        int textCount;

        textCount = ((lines != null) ? lines.length : 0);
        if (textCount == 0) // there are no lines of text
        {
            return;
        }

        // Do not draw text with only the one empty string
        if (lines.length == 1 && (lines [ 0 ] == null || lines [ 0 ].length() == 0))
        {
            return;
        }

        int ht;
        int text_y;

        text_y = drawY + fh;

        // The height is the text's, rounded up to whole 8 pixel bands. With h = 12, three lines and
        // fh = 16, 43 becomes 40 and listHeight becomes 40 + 16 + 16 - 8 = 64.
        ht = (textCount * (h)) - 1 + 8;
        if (ht % 8 != 0)
        {
            ht = ht / 8 * 8;
        }

        // Center the text vertically inside the block
        text_y += (ht - ((h) * textCount)) >> 1;

        // Store the height of the text block master section, then add on the borders
        listHeight = ht + fh + fh - (fh >> 1);

        // Top images
        if (SHOW_MENU_FRAMES != 0)
        {
            g.setClip(0, drawY, 128, fh);
            g.drawImage(borderImage, 0, drawY, 0);
        }
        drawY += fh;

        // Main middle section images
        if (SHOW_MENU_FRAMES != 0)
        {
            int clip_h = 0;

            int m_h = 8;

            // The 8 pixel band is tiled, and the last tile is clipped to what remains. With ht =
            // 20, tiles start at 0, 8 and 16, and the last one is clipped to 4 pixels.
            for ( int i = 0; i < ht; i += m_h)
            {
                if (i > ht - m_h)
                {
                    clip_h = ht - i - m_h;
                }
                g.setClip(0, drawY + i, 128, m_h + clip_h);
                // Shifting up by fh puts the middle band of the image at the clip.
                g.drawImage(borderImage, 0, (drawY + i)-fh, 0);
            }
        }


        drawY += ht;

        // Bottom images
        if (SHOW_MENU_FRAMES != 0)
        {
            g.setClip(0, drawY, 128, fh);
            // Shifting up by 8 + fh shows the bottom cap.
            g.drawImage(borderImage, 0, drawY - 8 - fh, 0);
        }
        drawY += fh;

        // Text is drawn only while the frames are shown.
        if (SHOW_MENU_FRAMES != 0)
        {
            // The clip still holds the bottom cap, which would hide the text.
            g.setClip(0, 0, 128, 160);
            g.setColor(PRIMARY_COLOR);
            for (int i = 0; i < textCount; i++)
            {
                GameDisplay.bitmapFont.drawString(g, lines[ i ], 64, text_y, Graphics.TOP|Graphics.HCENTER);
                text_y += h;
            }
        }
    }

    /** Draws the menu cursor highlight bar and the item's sprite. */
    public static void drawHighlight (Graphics g, int y, int height, int index)
    {
        int fy;
        int ix = 0;

        // highlightImage holds three frames stacked vertically. The height argument (0, 1 or 2)
        // selects one by shifting the image up by height * fh.
        int fh = highlightImage.getHeight() / 3;

        // Left part
        g.setClip(7, y, CURSOR_LEFT_WIDTH, fh);
        g.drawImage(highlightImage,    7, y - height * fh, 0);

        /* Fill in the middle section */
        ix             = CURSOR_LEFT_WIDTH;
        int clip_w     = 0;
        // The bar is 8 + 99 + 8 = 115 pixels. From the source offsets, the image has its left end
        // in columns 0 to 8, a middle tile in 8 to 24 and its right end in 24 to 32.
        int bar_w      = 115 - CURSOR_LEFT_WIDTH - DRAW_MENU_CURSOR_OFFSET;

        // Middle tiles start at ix = 8, 24 up to 104. The tile at 104 is clipped to 16 + (91 -
        // 104) = 3 pixels, so the middle ends exactly at endX = 114.
        for (; ix < bar_w + DRAW_MENU_CURSOR_OFFSET; ix += IMAGE_MENU_CURSOR_W)
        {
            if (ix > bar_w - DRAW_MENU_CURSOR_OFFSET)
            {
                clip_w = bar_w - DRAW_MENU_CURSOR_OFFSET - ix;
            }

            g.setClip(7 + ix, y, IMAGE_MENU_CURSOR_W + clip_w, fh);
            g.drawImage(highlightImage,    7 + ix - DRAW_MENU_CURSOR_OFFSET, y - height * fh, 0);
        }

        // Right part
        int endX = 7 + (bar_w + DRAW_MENU_CURSOR_OFFSET);
        g.setClip(endX, y, DRAW_MENU_CURSOR_OFFSET, fh);
        g.drawImage(highlightImage, endX - IMAGE_MENU_CURSOR_W - DRAW_MENU_CURSOR_OFFSET, y - height * fh,0);

        // Draw the item's sprite, using its width and height
        int offset = index << 2;
        // spriteRegions holds four values per sprite, with width at +2 and height at +3.
        int s_w = GameCanvas.spriteRegions [ offset + 2 ];
        int s_h = GameCanvas.spriteRegions [ offset + 3 ];

        int fixX = 11 + (s_w)/2;
        fy = y + (fh - s_h) / 2;

        // The clip is reset so the sprite is not cut by the last highlight clip.
        g.setClip(0, 0, 128, 160);
        Pacman.canvas.drawSprite(g, index, fixX, fy);
    }

    public static boolean scroll;

    public static void drawItems (Graphics g, Object[] texts)
    {
        // Rows are fh + 2 apart. cursorY counts null and filtered entries even though the drawing
        // loop gives them no row.
        drawY = drawY + 1;
        int draw_y = drawY;
        int fh = highlightImage.getHeight() / 3;

        int h  = GameDisplay.bitmapFont.lineHeight((byte) 1);
        int index;
        int count = (texts != null) ? texts.length : 0;

        int myheight = 160 - bottomBarImage.getHeight() - draw_y;

        int adjust = fh + 2;
        int cursorY = draw_y + cursor*(fh + 2);

        // Keep the cursor inside the visible area
        while (cursorY + scrollY < draw_y)
        {
            scrollY += adjust;
        }

        while (cursorY + scrollY + fh > draw_y + myheight)
        {
            scrollY -= adjust;
        }

        drawY += scrollY;

        if (count == 0)
        {
            // With an empty list, this only records where a text row would sit.
            CursorPosition.y = drawY + ((fh - h) >> 1);

            return;
        }

        for (index = 0; index < count; index++)
        {
            boolean filter = filtered [ listCount ] != null && filtered [ listCount ][ index ];
            String s;
            char [] listChars;

            if (filter)
            {
                continue;
            }

            // Handles displaying string options to choose from
            if (texts [ index ] == null)
            {
                continue;
            }

            /* Skip to the next item in the list */
            if (drawY < draw_y)
            {
                drawY += fh + 2;
                continue;
            }

            /* Stop drawing once an item would go past the bottom */
            if (drawY + fh > draw_y + myheight)
            {
                return;
            }

            // Entries must be either char[] or String. Any other type throws ClassCastException.
            if (texts [ index ] instanceof char[])
            {
                listChars = (char[])texts [ index ];
                s = null;
            }
            else
            {
                listChars = null;
                s = (String)texts [ index ];
            }

            // Get the highlight index
            int hi = 75 + (index % 8);

            if (listRunning && s != null)
            {
                // The default sprite index cycles through 75 to 82 by position. These labels
                // replace it with a fixed index.
                if (s != null && Localizer.stringTable != null)
                {
                    // Set the highlight
                    if (s.equals(Localizer.stringTable[ 118 ]))
                    {
                        hi = 4;
                    }
                    else if (s.equals(Localizer.stringTable[ 101 ]))
                    {
                        hi = 82;
                    }
                    else if (s.equals(Localizer.stringTable[ 104 ]) || s.equals(Localizer.stringTable[ 105 ]))
                    {
                        hi = 99;
                    }
                    else if (s.equals(Localizer.stringTable[ 91 ]))
                    {
                        hi = 81;
                    }
                    else if (s.equals(Localizer.stringTable[ 99 ]))
                    {
                        hi = 73;
                    }
                    else if (s.equals(Localizer.stringTable[ 100 ]))
                    {
                        hi = 71;
                    }
                }

                // Show the blinking cursor
                int clity3 = 0;
                // Frame 0 is drawn for other rows. The cursor row uses frame 1, or frame 2 while
                // cursorState is 1.
                if (cursor == index)
                {
                    clity3 = 1;
                    if (cursorState == 1)
                    {
                        clity3 = 2;
                    }
                }
                drawHighlight(g, drawY, clity3, hi);
            }

            // Center the text in the item
            int tx = 15 + 6;
            int ty = drawY + ((fh - h) >> 1) + 1;

            if (s != null)
            {
                if (listRunning)
                {
                    g.setColor(TIERTIARY_COLOR);
                    if (Localizer.stringTable != null && s.equals(Localizer.stringTable[ 117 ]))
                    {
                        g.setColor(0xff0000);
                    }
                    // Anchor 20 is TOP|LEFT.
                    GameDisplay.bitmapFont.drawString(g,s,tx, ty, Graphics.TOP | Graphics.LEFT);
                }
                else     // Not a list of items, just return it horizantally aligned
                {
                    g.setColor(0xffffff);
                    // Anchor 17 is TOP|HCENTER. Plain text rows get no highlight bar.
                    GameDisplay.bitmapFont.drawString(g,s,64, ty,17);
                }
            }
            else if ((GameCanvas.gameVars[3] != 23) && listChars != null)
            {
                // char[] rows get the same highlight as String rows, but only when gameVars[3] is
                // not 23.
                int clity3 = 0;
                if (cursor == index)
                {
                    clity3 = 1;
                    if (cursorState == 1)
                    {
                        clity3 = 2;
                    }
                }
                drawHighlight(g, drawY, clity3, hi);

                g.setColor(TIERTIARY_COLOR);
                GameDisplay.bitmapFont.drawText(g,listChars, 0, listChars.length, tx, ty, Graphics.TOP | Graphics.LEFT);
            }

            // Move down to the next item in the list
            if (listRunning)
            {
                // List rows use the highlight height, while plain text rows use the font height.
                drawY += (fh + 2);
            }
            else
            {
                drawY += (h + 2);
            }
        }

    }

    /** Draw the scroll bars */
    public static void drawScrollBar (Graphics g)
    {
        // Filtered entries are not counted. filtered[listCount] must be at least as long as the
        // list.
        int count = ((list[ listCount ] != null) ? list[ listCount ].length : 0);
        // The cursor indexes the whole list, so the last entry is the last one not filtered.
        int last = count - 1;
        if (filtered[listCount] != null)
        {
            int filterCount = 0;
            // Check the filtered indexes; filtered entries won't be drawn.
            for (int i = 0; i < count; i++)
            {
                if (filtered[listCount][i] == true)
                {
                    filterCount++;
                }
                else
                {
                    last = i;
                }
            }
            count -= filterCount;
        }

        // The scrollbar ONLY draws if the menu list is active...
        scroll = (((160) - bottomBarImage.getHeight()) - drawY - 1 < count * (highlightImage.getHeight()/ 3 + 2)) && listRunning;
        // Runs before drawItems, so drawY is just below the text block. The bar shows when the
        // rows need more than the space left above the bottom bar. scroll is also read at the
        // start of the next paint.
        if (scroll)
        {
            int w  = scrollThumbImage.getWidth();
            int h  = scrollThumbImage.getHeight();

            int fh = borderImage.getHeight() - 8 >> 1;
            // This goes back to the top of the text block, then centers the thumb within
            // listHeight.
            int y  = drawY - (fh >> 1) - listHeight;

            int x = 118 - w;

            y += (listHeight - h) >> 1;     // Center the scroll thumb

            g.setClip(x, y, w, h);
            // The upper half is dimmed at the first entry and the lower half at the last.
            g.setColor((cursor == 0)?0x888800:0xffff00);

            g.fillRect(  x, y, w, h >>1);
            g.setColor((cursor == last)?0x888800:0xffff00);
            g.fillRect(  x,y + (h >>1)+1, w, h>>1);

            g.drawImage(scrollThumbImage, x, y, 0);

        }
    }

    /**
     * Draws left and right borders.
     * @param g
     */
    public static void drawSideBorders (Graphics g)
    {

        if (SHOW_MENU_FRAMES == 0)
        {
            return;
        }

        // Get the top and bottom of the menu image, and the side it should
        // be drawn on
        int top = drawY;
        int bot = (160) - bottomBarImage.getHeight();
        // Edges are tiled every 16 pixels from drawY. The last tile can overrun bot, but paint
        // draws the bottom bar afterwards and covers it.
        int x = 128 - rightEdgeImage.getWidth();
        int y = top;

        // Clear the clip so we can draw the menu edges
        g.setClip(0, 0, 128, 160);
        // while we havent reached the bottom of the screen
        while (y < bot)
        {
            g.drawImage(leftEdgeImage, 0, y, 0);
            g.drawImage(rightEdgeImage, x, y, 0);

            y += 16;
        }
    }

    /** Draws the soft keys on the bottom tray. */
    public static void drawSoftKeys(Graphics g)
    {
        int y1 = (160) - bottomBarImage.getHeight();

        if (SHOW_MENU_FRAMES != 0)
        {
            // clear the clip
            g.setClip(0, 0, 128, 160);
            g.drawImage(bottomBarImage, 0, y1, 0);
            g.setColor(0xffffff);

            // firstElement and lastElement throw NoSuchElementException if commands is empty.
            // Labels are centered at x 36 and 94.
            if (((Command) Pacman.canvas.commands.firstElement()).getLabel()!=" ")
            {
                String s = ((Command) Pacman.canvas.commands.firstElement()).getLabel();
                GameDisplay.bitmapFont.drawString(g,s,36,147,17);
            }
            if (((Command) Pacman.canvas.commands.lastElement()).getLabel()!=" ")
            {
                String s = ((Command) Pacman.canvas.commands.lastElement()).getLabel();
                GameDisplay.bitmapFont.drawString(g,s,94,147,17);
            }
        }
    }

    public static void paint(Graphics g, Font fnt)
    {

        // Reads scroll from the previous paint, so scrolling menus keep their frames drawn.
        if ((scroll || (GameCanvas.gameVars[3] == 59)))  // Any scrolling requires the menu images
        {
            SHOW_MENU_FRAMES = 1;
        }

        // Draw background for middle section
        if (SHOW_MENU_FRAMES != 0)
        {
            g.setClip(0, 0, 128, 160);
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);
        }

        // Draw the top image
        drawY = 0;
        // The order matters. drawScrollBar and drawSideBorders rely on drawY and listHeight as
        // left by the text block, and the soft key bar is drawn last so it covers the edge tiles.
        drawTopBar(g);

        // Draw the text screenblock
        if (list[ listCount ] != null && (list[ listCount ].length != 0 || (GameCanvas.gameVars[3] == 23)))
        {
            drawTextBlock(g, lines[ listCount ]);
        }

        // Draw the scrollbar
        drawScrollBar(g);

        // Draw the left and right borders!
        drawSideBorders(g);

        // Draws the menu items, if any
        if (list[ listCount ] != null && (list[ listCount ].length != 0 || (GameCanvas.gameVars[3] == 23)))
        {
            drawItems(g, list[ listCount ]);
        }
        else // Otherwise draws regular text lines
        {
            // Plain text mode turns the highlight off for this paint and resets scrollY and
            // cursor. As a result, the cursor returns to 0 whenever a text screen is painted.
            listRunning = false;
            scrollY = 0;
            cursor = 0;
            drawItems(g,(Object[]) lines[ listCount ]);
            listRunning = true;
        }

        // draw the text for the soft keys to the bottom tray
        drawSoftKeys(g);

        // Counts the number of frames the menu images should draw on-screen (during a transition for instance)
        if (SHOW_MENU_FRAMES != 0)
        {
            // Setting SHOW_MENU_FRAMES to n shows the frames for n paints.
            SHOW_MENU_FRAMES--;
        }
    }

}
