/*
 * Draws scrollable text pages on a 128x160 screen, one page per index of rows with a title from
 * titles. The page currently shown is chosen by currentIndex. drawPage and drawHighlightedPage
 * paint a whole page in a fixed order, advancing Menu's shared drawY cursor through the top bar,
 * title, borders, list and soft keys. Each list step wraps the current page once through
 * Localizer.wrapLines. It then recomputes the page's hidden height, draws the visible lines
 * shifted by scrollOffset, covers the overflow with bars and draws a scroll thumb. scroll clamps
 * scrollOffset to the height stored by the last paint, so a page must be painted before it is
 * scrolled.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ListScreen
{
  public static String[] titles;
  public static String[][] rows;
  /**
   * Marks pages already passed through applyFont, so each page is wrapped once rather than on
   * every paint.
   */
  public static boolean[] rowLoaded;
  // Scrollable content heights, in 8-bit fixed point
  public static int[] rowHeights;
  public static int currentIndex;
  public static boolean painted;
  // Scroll position, in 8-bit fixed point
  public static int scrollOffset;
  /**
   * 4 pixels per key press, since 256 is one pixel in this fixed point.
   */
  public static int scrollStep = 256 << 2;
  public static int barColor;
  public static int textColor = 16777215;
  public static int itemColor = 16777215;
  public static Font font;
  public static int barWidth;
  public static int listHeight;
  public static int thumbHeight;

  /**
   * Bit 0x2 moves toward the top and takes priority if both bits are set; bit 0x40 moves down. For
   * example, an offset of 512 (2 px) minus 1024 gives -512, which is clamped to 0.
   */
  public static void scroll(int keyState)
  {
    if ((keyState & 0x2) != 0)
    {
      scrollOffset -= scrollStep;
      scrollOffset = (scrollOffset > 0 ? scrollOffset : 0);
    }
    else if ((keyState & 0x40) != 0)
    {
      scrollOffset += scrollStep;
      // The upper bound is the hidden height of the current page, stored in rowHeights during the
      // last paint.
      scrollOffset = (scrollOffset < rowHeights[currentIndex] ? scrollOffset : rowHeights[currentIndex]);
    }
  }

  /**
   * Computes how many pixels of the page lie below the visible area: total line heights plus a
   * 3-pixel gap between lines, minus the visible height. A 2-pixel margin is added only when
   * something overflows. For example, 10 lines of height 10 with 80 visible gives 100 + 27 - 80 =
   * 47, then 49, stored as 49 << 8 = 12544.
   */
  private static void computeRowHeight(int index, int visibleHeight)
  {
    int lineHeight = GameDisplay.bitmapFont.lineHeight((byte)1);
    if (rowHeights == null)
      rowHeights = new int[rows.length];
    int count = rows[index].length;
    rowHeights[index] = (count * lineHeight + (count - 1) * 3 - visibleHeight);
    if (rowHeights[index] < 0)
      rowHeights[index] = 0;
    if (rowHeights[index] != 0)
      rowHeights[index] += 2;
    rowHeights[index] <<= 8;
  }

  /**
   * Same calculation with 1-pixel gaps, matching the lineHeight + 1 step used by
   * drawHighlightedList.
   */
  private static void computeCompactRowHeight(int index, int visibleHeight)
  {
    int lineHeight = GameDisplay.bitmapFont.lineHeight((byte)1);
    if (rowHeights == null)
      rowHeights = new int[rows.length];
    int count = rows[index].length;
    rowHeights[index] = (count * lineHeight + (count - 1) * 1 - visibleHeight);
    if (rowHeights[index] < 0)
      rowHeights[index] = 0;
    if (rowHeights[index] != 0)
      rowHeights[index] += 2;
    rowHeights[index] <<= 8;
  }

  /**
   * A null page is left untouched. Otherwise the page's lines are replaced by their wrapped form;
   * width 111 becomes 107 usable pixels inside wrapLines.
   */
  private static void applyFont(int index, Font newFont)
  {
    if (rows[index] != null)
    {
      font = newFont;
      rows[index] = Localizer.wrapLines(rows[index], 111);
    }
  }

  // Draws rows of the form "number,name,value", the row whose number equals highlight in red
  private static void drawHighlightedList(Graphics graphics, String highlight, int indent)
  {
    if (!rowLoaded[currentIndex])
    {
      applyFont(currentIndex, font);
      rowLoaded[currentIndex] = true;
    }
    int lineHeight = GameDisplay.bitmapFont.lineHeight((byte)1);
    // drawY is shared with Menu and was set by the title and frame drawing; the list starts 10
    // pixels below it.
    Menu.drawY += 10;
    barWidth = 115;
    // The visible list runs from drawY down to the bottom bar image, leaving 6 pixels for the
    // lower cover strip drawn after the lines.
    listHeight = (160 - Menu.bottomBarImage.getHeight() - Menu.drawY - 6);
    graphics.setColor(0);
    graphics.setClip(0, 0, 128, 160);
    // Clears the list area to black, starting 2 pixels above the first line.
    graphics.fillRect(7, Menu.drawY - 2, barWidth, listHeight + 2);
    computeCompactRowHeight(currentIndex, listHeight);
    int top = Menu.drawY;
    int bottom = Menu.drawY + listHeight;
    // The first line starts above the list by the scroll offset in whole pixels. Lines above top
    // are skipped but still advance y; the loop stops once y passes bottom.
    int y = Menu.drawY - (scrollOffset >> 8);
    int j = 0;
    graphics.setColor(textColor);
    while (j < rows[currentIndex].length && y < bottom)
    {
      if (y + lineHeight >= top)
      {
        String row = rows[currentIndex][j];
        // Each row needs at least two commas, or substring throws. The value ends at a third comma
        // or at the end of the row. For example, "3,ABC,1200" gives number "3", name "ABC" and
        // value "1200".
        int firstComma = row.indexOf(44, 0);
        String number = rows[currentIndex][j].substring(0, firstComma);
        if (number.equals(highlight))
          graphics.setColor(16711680);
        else
          graphics.setColor(Menu.SECONDARY_COLOR);
        number = number + ". ";
        int secondComma = row.indexOf(44, firstComma + 1);
        String name = rows[currentIndex][j].substring(firstComma + 1, secondComma);
        int thirdComma = row.indexOf(44, secondComma + 1);
        if (thirdComma == -1)
          thirdComma = row.length();
        String value = rows[currentIndex][j].substring(secondComma + 1, thirdComma);
        // The number plus ". " is right-aligned to end where the name starts, at 10 + indent. The
        // value is right-aligned to end at x = 116.
        int numberX = 10 + indent - GameDisplay.bitmapFont.stringWidth(number, (byte)1);
        GameDisplay.bitmapFont.drawString(graphics, number, numberX, y, 0);
        GameDisplay.bitmapFont.drawString(graphics, name, 10 + indent, y, 0);
        int valueX = 116 - GameDisplay.bitmapFont.stringWidth(value, (byte)1);
        GameDisplay.bitmapFont.drawString(graphics, value, valueX, y, 0);
      }
      y += GameDisplay.bitmapFont.lineHeight((byte)1) + 1;
      j++;
    }

    // The clip is the whole screen, so lines partly outside the list are covered by an 8-pixel
    // strip above it and a 6-pixel strip below it.
    graphics.setColor(barColor);
    graphics.setClip(0, 0, 128, 160);
    graphics.fillRect(7, top - 10, barWidth, 8);
    graphics.fillRect(7, bottom, barWidth, 6);
    int contentHeight = rowHeights[currentIndex] >> 8;
    int scrollPos = scrollOffset >> 8;
    if (contentHeight > 0)
    {
      // The thumb shrinks as content grows, but stays between two line heights and two thirds of
      // the list. For example, listHeight 100 and contentHeight 49 give 102, clamped to 66. Its y
      // then runs from drawY at scroll 0 to drawY + 34 at scroll 49.
      thumbHeight = (50 * listHeight / contentHeight);
      if (thumbHeight < lineHeight * 2)
        thumbHeight = lineHeight * 2;
      if (thumbHeight > listHeight * 2 / 3)
        thumbHeight = (listHeight * 2 / 3);
      int barX = 7 + barWidth - 3;
      int thumbY = Menu.drawY + (listHeight - thumbHeight) * scrollPos / contentHeight;
      graphics.setColor(16777215);
      graphics.fillRect(barX, thumbY, 3, thumbHeight);
      // A 1-pixel track line through the middle of the 3-pixel thumb column.
      graphics.fillRect(barX + 1, Menu.drawY, 1, listHeight);
    }
  }

  /**
   * Draws a plain text page. Lines that begin with "%C%" are drawn without the mark, centered on x
   * = 64. Lines advance by lineHeight + 3, matching computeRowHeight.
   */
  private static void drawList(Graphics graphics)
  {
    if (!rowLoaded[currentIndex]) {
      applyFont(currentIndex, font);
      rowLoaded[currentIndex] = true;
    }
    int lineHeight = GameDisplay.bitmapFont.lineHeight((byte)1);
    Menu.drawY += 10;
    barWidth = 115;
    listHeight = (160 - Menu.bottomBarImage.getHeight() - Menu.drawY - 6);
    graphics.setColor(0);
    graphics.setClip(0, 0, 128, 160);
    graphics.fillRect(7, Menu.drawY - 2, barWidth, listHeight + 2);
    computeRowHeight(currentIndex, listHeight);

    int top = Menu.drawY;
    int bottom = Menu.drawY + listHeight;
    int y = Menu.drawY - (scrollOffset >> 8);
    int i = 0;
    graphics.setColor(textColor);

    while ((i < rows[currentIndex].length) && (y < bottom))
    {
      if (y + lineHeight >= top)
      {
        String row;
        if ((row = rows[currentIndex][i]).indexOf("%C%") != 0)
        {
          GameDisplay.bitmapFont.drawString(graphics, row, 7, y, Graphics.TOP | Graphics.LEFT);
        }
        else
        {
          row = row.substring("%C%".length());
          GameDisplay.bitmapFont.drawString(graphics, row, 64, y, Graphics.HCENTER | Graphics.TOP);
        }
      }
      y += lineHeight + 3;
      i++;
    }

    graphics.setColor(barColor);
    graphics.setClip(0, 0, 128, 160);
    graphics.fillRect(7, top - 10, barWidth, 8);
    graphics.fillRect(7, bottom, barWidth, 6);
    int contentHeight = rowHeights[currentIndex] >> 8;
    int scrollPos = scrollOffset >> 8;
    if (contentHeight > 0)
    {
      thumbHeight = (50 * listHeight / contentHeight);
      if (thumbHeight < lineHeight * 2)
        thumbHeight = lineHeight * 2;
      if (thumbHeight > listHeight * 2 / 3)
        thumbHeight = (listHeight * 2 / 3);
      int barX = 7 + barWidth - 3;
      int thumbY = Menu.drawY + (listHeight - thumbHeight) * scrollPos / contentHeight;
      graphics.setColor(16777215);
      graphics.fillRect(barX, thumbY, 3, thumbHeight);
      graphics.fillRect(barX + 1, Menu.drawY, 1, listHeight);
    }
  }

  /**
   * Paints the same sequence as drawPage, but with the comma-separated list layout and one row
   * drawn in the highlight color.
   */
  public static void drawHighlightedPage(Graphics graphics, String highlight, int indent)
  {
    // The full screen is cleared only while SHOW_MENU_FRAMES is nonzero, which counts down one per
    // paint.
    if (Menu.SHOW_MENU_FRAMES != 0)
    {
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);
    }
    // drawY is reset here because each drawing step below advances it.
    Menu.drawY = 0;
    Menu.drawTopBar(graphics);
    Menu.drawTextBlock(graphics, new String[]{titles[currentIndex]});
    Menu.drawSideBorders(graphics);
    drawHighlightedList(graphics, highlight, indent);
    Menu.drawSoftKeys(graphics);
    if (Menu.SHOW_MENU_FRAMES != 0)
      Menu.SHOW_MENU_FRAMES -= 1;
    // Records that a frame was painted; the flag is never cleared inside this class.
    painted = true;
    graphics.setClip(0, 0, 128, 160);
  }

  public static void drawPage(Graphics graphics)
  {
    if (Menu.SHOW_MENU_FRAMES != 0)
    {
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 128, 160);
    }
    Menu.drawY = 0;
    Menu.drawTopBar(graphics);
    Menu.drawTextBlock(graphics, new String[]{titles[currentIndex]});
    Menu.drawSideBorders(graphics);
    drawList(graphics);
    Menu.drawSoftKeys(graphics);
    if (Menu.SHOW_MENU_FRAMES != 0)
      Menu.SHOW_MENU_FRAMES -= 1;
    painted = true;
    graphics.setClip(0, 0, 128, 160);
  }
}
