/*
 * Loads the localized string tables from a resource chosen by locale and fills the static arrays
 * of Menu and ListScreen with labels, page text and titles. The constructor first parses the
 * locale into language and country and picks the wrapping mode. It then tries resources from the
 * most to the least specific, reads two counts followed by UTF strings, and copies fixed table
 * indices into menu and page slots. splitLines cuts newline-separated text into lines. wrapLines
 * breaks lines to a pixel width with the bitmap font; ListScreen calls it when a page is first
 * drawn. Menu.lines and Menu.list must already exist before construction.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class Localizer
{
  public String newVersionName1 = "STR_NEW_VERSION_1";
  public String newVersionName2 = "STR_NEW_VERSION_2";
  public String[] menuLabels = new String[6];
  public String[][] helpTexts = new String[25][];
  /**
   * Filled in file order and read afterwards only by fixed index; stringArrays entries are stored
   * already split into lines.
   */
  public static String[] stringTable;
  public static String[][] stringArrays;
  /**
   * Lowercased only when the locale contains a dash. A locale without a dash is stored as given,
   * so isLanguage matches it only if it is already lower case.
   */
  public static String language;
  public static String country;
  // 0 wraps at spaces and separators, 2 (Japanese/Chinese) wraps at any character
  public static int langMode;

  public static String getLanguage()
  {
    return language;
  }

  /**
   * False while no language has been set.
   */
  private static boolean isLanguage(String name)
  {
    return name.toLowerCase().equals(language);
  }

  // Splits the text at newline characters
  public static String[] splitLines(String text)
  {
    // Empty text gives one empty line.
    if (text == null)
      return null;
    // i starts at -1 so the first search begins at index 0. Each newline found adds a line, so
    // "a\nb\n" gives a count of 3.
    int i = -1;
    int count = 1;
    while (true)
    {
      i++;
      if ((i = text.indexOf(10, i)) == -1)
        break;
      count++;
    }
    String[] lines = new String[count];
    int start = 0;
    // Copies the pieces before each newline; the last piece after the final newline may be empty,
    // so "a\nb\n" yields "a", "b" and "".
    for (i = 0; i < count - 1; i++)
    {
      int lineStart = start;
      start = text.indexOf(10, start);
      lines[i] = text.substring(lineStart, start);
      start++;
    }
    lines[(count - 1)] = text.substring(start);
    return lines;
  }

  // Wraps lines to the given width; "%C%" marks a centered line, each leading "%I%" indents by one space
  public static String[] wrapLines(String[] lines, int width)
  {
    if (lines == null)
    {
      // A null input still yields one drawable line containing the text "null".
      return new String[]{"null"};
    }
    String centerMark = "%C%";
    Vector wrapped = new Vector(0, 1);
    // Leaves a 4-pixel margin; ListScreen's width of 111 gives 107.
    int maxWidth = width - 4;
    String atSign = "@";
    for (int j = 0; j < lines.length; j++)
    {
      boolean done = false;
      // The center mark is stripped before measuring and added back to every output piece, so each
      // wrapped piece of a centered line stays centered.
      String line = lines[j].indexOf(centerMark) != 0 ? lines[j] : lines[j].substring(centerMark.length());
      String rest = line.trim();
      String indent = "";
      // Each leading "%I%" becomes one space. The same indent is also put in front of every
      // continuation piece.
      while (rest.indexOf("%I%") == 0)
      {
        rest = rest.substring("%I%".length());
        indent = indent + " ";
      }
      rest = indent + rest;
      while (!done)
      {
        int breakAt = -1;
        boolean keepBreakChar = false;
        if (langMode == 0)
        {
          // Mode 0 searches for a break when the line is too wide and contains a separator, and
          // also whenever it contains "@", even if it fits.
          if (((GameDisplay.bitmapFont.stringWidth(rest, (byte)1) > maxWidth) && ((rest.indexOf(" ", 0) != -1) || (rest.indexOf("/", 0) != -1) || (rest.indexOf("-", 0) != -1) || (rest.indexOf("\u00ad", 0) != -1))) || (rest.indexOf(atSign, 0) != -1))
          {
            boolean found = false;
            // The indent's spaces are no break points: a break there would only re-add the indent.
            int pos = indent.length();
            // Scans the spaces from left to right; lastSpace is the previous space found, because
            // pos was moved one past it. For example, with "one two three" too wide but "one two"
            // fitting, the spaces at 3 and 7 both fit, and the search ends with breakAt = 7.
            while (!found)
            {
              int lastSpace = pos > indent.length() ? pos - 1 : -1;
              if ((pos = rest.indexOf(" ", pos)) == -1)
              {
                found = true;
                // With no space after the indent, breakAt stays -1 unless the line is too wide. In
                // that case it breaks just after the first occurrence of a separator. Later checks
                // override earlier ones, so "/" wins over "@", then the soft hyphen, then "-".
                breakAt = lastSpace != -1 ? lastSpace : pos;
                if (breakAt == -1 && GameDisplay.bitmapFont.stringWidth(rest.substring(0, rest.length()), (byte)1) > maxWidth)
                {
                  found = true;
                  breakAt = lastSpace != -1 ? lastSpace : pos;
                  if (rest.indexOf(45) != -1)
                    breakAt = rest.indexOf(45) + 1;
                  if (rest.indexOf(173) != -1)
                    breakAt = rest.indexOf(173) + 1;
                  if (rest.indexOf(64) != -1)
                    breakAt = rest.indexOf(64) + 1;
                  if (rest.indexOf(47) != -1)
                    breakAt = rest.indexOf(47) + 1;
                  // keepBreakChar leaves the separator at the end of the first piece and starts
                  // the continuation right after it. Without it, the breaking space is dropped.
                  keepBreakChar = true;
                }
              }
              else if (GameDisplay.bitmapFont.stringWidth(rest.substring(0, pos), (byte)1) > maxWidth)
              {
                found = true;
                breakAt = lastSpace != -1 ? lastSpace : pos;
                // On an indented line, a first word too wide alone is broken at a separator inside
                // it instead.
                if (lastSpace == -1 && indent.length() > 0)
                {
                  if (rest.indexOf(45) != -1)
                    breakAt = rest.indexOf(45) + 1;
                  if (rest.indexOf(173) != -1)
                    breakAt = rest.indexOf(173) + 1;
                  if (rest.indexOf(64) != -1)
                    breakAt = rest.indexOf(64) + 1;
                  if (rest.indexOf(47) != -1)
                    breakAt = rest.indexOf(47) + 1;
                  keepBreakChar = true;
                }
              }
              else
                pos++;
            }
          }
        }
        else if (GameDisplay.bitmapFont.stringWidth(rest, (byte)1) > maxWidth)
        {
          // Modes other than 0 break between any two characters. pos grows until the prefix
          // overflows, and breakAt = pos - 1 is the longest prefix that fits.
          boolean found = false;
          int pos = 0;
          while (!found)
          {
            pos++;
            if ((pos <= rest.length()) && (GameDisplay.bitmapFont.stringWidth(rest.substring(0, pos), (byte)1) <= maxWidth))
              continue;
            found = true;
            breakAt = pos > rest.length() ? -1 : pos - 1;
          }
        }
        // breakAt -1 means the rest fits or cannot be broken, so it is emitted whole and the line
        // is finished.
        if (breakAt == -1)
        {
          done = true;
          String prefix = "";
          if (lines[j].indexOf(centerMark) == 0)
            prefix = centerMark;
          wrapped.addElement(prefix + rest);
        }
        else
        {
          String prefix = "";
          if (lines[j].indexOf(centerMark) == 0)
            prefix = centerMark;
          wrapped.addElement(prefix + rest.substring(0, breakAt));
          if (langMode == 0)
          {
            if (keepBreakChar)
              rest = rest.substring(breakAt);
            else
              rest = rest.substring(breakAt + 1);
            rest = indent + rest;
          }
          else
          {
            // No character is dropped at a break in this mode, because there is no separator to
            // remove.
            rest = rest.substring(breakAt);
            rest = indent + rest;
          }
        }
      }
    }
    String[] result = new String[wrapped.size()];
    for (int l = 0; l < wrapped.size(); l++)
      result[l] = ((String)wrapped.elementAt(l));
    // Asks the VM to collect the temporary strings made during wrapping.
    System.gc();
    return result;
  }

  /**
   * Parses locales such as "en-US" into "en" and "us". A three-part locale keeps only its last
   * part as country, so "zh-Hans-CN" gives "cn". With a null or dash-free locale, country keeps
   * any value left from before, since it is static.
   */
  public Localizer(String locale, boolean withOptionEntry, boolean withExtraPages, boolean withExtraEntry)
  {
    try
    {
      if (locale != null)
      {
        int dash;
        if ((dash = locale.indexOf('-')) != -1)
        {
          language = locale.substring(0, dash).toLowerCase();
          String rest = locale.substring(dash + 1);
          int secondDash;
          if ((secondDash = rest.indexOf('-')) == -1)
            country = rest.toLowerCase();
          else
            country = rest.substring(secondDash + 1).toLowerCase();
        }
        else
        {
          language = locale;
        }
      }
      if ((isLanguage("ja")) || (isLanguage("zh")))
        langMode = 2;
      else
        langMode = 0;
      InputStream inputStream = null;
      DataInputStream dataStream = null;
      // Tries "/local_<lang>_<country>.dat", then "/local_<lang>.dat", then "/local.dat". The last
      // name has no leading slash, which Class.getResourceAsStream resolves relative to this
      // class's package.
      if (country != null)
      {
        inputStream = getClass().getResourceAsStream(new StringBuffer().append("/local_").append(language).append("_").append(country).append(".dat").toString());
      }
      if ((inputStream == null) && (language != null))
      {
        inputStream = getClass().getResourceAsStream(new StringBuffer().append("/local_").append(language).append(".dat").toString());
      }
      if (inputStream == null)
        inputStream = getClass().getResourceAsStream("/local.dat");
      if (inputStream == null)
        inputStream = getClass().getResourceAsStream("local_en.dat");
      try
      {
        // The resource holds two shorts (the string count and the array count), then that many UTF
        // strings, then one UTF string per array, split at newlines. A read error is printed and
        // leaves the tables partly filled.
        dataStream = new DataInputStream(inputStream);
        stringTable = new String[dataStream.readShort()];
        stringArrays = new String[dataStream.readShort()][];
        for (int j = 0; j < stringTable.length; j++)
          stringTable[j] = dataStream.readUTF();
        for (int j = 0; j < stringArrays.length; j++)
          stringArrays[j] = splitLines(dataStream.readUTF());
      }
      catch (Exception readError)
      {
        System.err.println(new StringBuffer().append("### Localize:").append(readError.toString()).toString());
        readError.printStackTrace();
      }
      finally
      {
        // Close errors are ignored so that a failed close does not stop the menus being filled.
        try
        {
          if (dataStream != null)
            dataStream.close();
          if (inputStream != null)
            inputStream.close();
        }
        catch (Exception closeError)
        {
        }
      }

      newVersionName1 = "NewVersion1";
      newVersionName2 = "NewVersion2";
      menuLabels[0] = stringTable[41];
      menuLabels[1] = stringTable[42];
      menuLabels[2] = stringTable[43];
      menuLabels[3] = stringTable[44];
      menuLabels[4] = stringTable[45];
      menuLabels[5] = stringTable[46];
      // Slots 1 and 2 share one array.
      Menu.lines[1] = Menu.lines[2] = new String[]{Resources.strings.getString(3, 4)};
      Menu.lines[18] = new String[]{stringTable[126]};
      Menu.lines[3] = new String[]{stringTable[97]};
      Menu.lines[4] = splitLines(stringTable[93]);
      if (withExtraPages)
      {
        Menu.lines[22] = splitLines(stringTable[121]);
        Menu.lines[23] = splitLines(stringTable[145]);
        Menu.lines[24] = splitLines(stringTable[146]);
        Menu.lines[25] = splitLines(stringTable[148]);
      }
      Menu.lines[5] = new String[]{stringTable[19]};
      Menu.lines[6] = stringArrays[2];
      Menu.lines[7] = stringArrays[3];
      Menu.lines[8] = splitLines(stringTable[25]);
      Menu.lines[9] = splitLines(stringTable[26]);
      Menu.lines[10] = new String[]{stringTable[28]};
      Menu.lines[11] = splitLines(stringTable[33]);
      Menu.lines[12] = splitLines(stringTable[16]);
      Menu.lines[13] = splitLines(stringTable[94]);
      Menu.lines[14] = splitLines(stringTable[95]);
      Menu.lines[15] = splitLines(stringTable[101]);
      Menu.lines[17] = splitLines(stringTable[119]);
      Menu.lines[16] = splitLines(stringTable[96]);
      Menu.list[18] = new String[]{stringTable[91]};
      // The three flags build Menu.list[1] in a fixed order: the first Resources string,
      // stringTable[101], 117 if withOptionEntry, 60 if withExtraPages, 119, and the second
      // Resources string if withExtraEntry.
      if (withOptionEntry && withExtraPages)
      {
        if (withExtraEntry)
          Menu.list[1] = new String[]{Resources.strings.getString(3, 5), stringTable[101], stringTable[117], stringTable[60], stringTable[119], Resources.strings.getString(3, 6)};
        else
          Menu.list[1] = new String[]{Resources.strings.getString(3, 5), stringTable[101], stringTable[117], stringTable[60], stringTable[119]};
      }
      else if (withExtraPages && !withOptionEntry)
      {
        if (withExtraEntry)
          Menu.list[1] = new String[]{Resources.strings.getString(3, 5), stringTable[101], stringTable[60], stringTable[119], Resources.strings.getString(3, 6)};
        else
          Menu.list[1] = new String[]{Resources.strings.getString(3, 5), stringTable[101], stringTable[60], stringTable[119]};
      }
      else if (!withExtraPages && withOptionEntry)
      {
        if (withExtraEntry)
          Menu.list[1] = new String[]{Resources.strings.getString(3, 5), stringTable[101], stringTable[117], stringTable[119], Resources.strings.getString(3, 6)};
        else
          Menu.list[1] = new String[]{Resources.strings.getString(3, 5), stringTable[101], stringTable[117], stringTable[119]};
      }
      else if (withExtraEntry)
      {
        Menu.list[1] = new String[]{Resources.strings.getString(3, 5), stringTable[101], stringTable[119], Resources.strings.getString(3, 6)};
      }
      else
      {
        Menu.list[1] = new String[]{Resources.strings.getString(3, 5), stringTable[101], stringTable[119]};
      }
      Menu.list[2] = new Object[]{stringTable[98], stringTable[101], stringTable[119], stringTable[91]};
      Menu.list[3] = new String[]{stringTable[98], stringTable[38]};
      // One array shared by five list slots, so changing an element changes all of them.
      String[] backItems = {stringTable[66], stringTable[56]};
      Menu.list[4] = backItems;
      Menu.list[11] = backItems;
      Menu.list[13] = backItems;
      Menu.list[14] = backItems;
      Menu.list[16] = backItems;
      // With withExtraEntry set, list 5 keeps only its first entry.
      if (withExtraEntry)
        Menu.list[5] = new String[]{stringTable[20]};
      else
        Menu.list[5] = new String[]{stringTable[20], stringTable[21]};
      Menu.list[6] = new Object[0];
      Menu.list[7] = new String[]{stringTable[23], stringTable[24]};
      Menu.list[8] = new String[]{stringTable[27]};
      Menu.list[9] = new String[]{stringTable[27]};
      Menu.list[15] = new String[]{stringTable[104], stringTable[59], stringTable[103], stringTable[102]};
      Menu.list[17] = new String[]{stringTable[87], stringTable[88], stringTable[89], stringTable[90], stringTable[85]};
      if (withExtraPages)
      {
        Menu.list[25] = new String[]{stringTable[29]};
        Menu.list[22] = new String[]{stringTable[29]};
        Menu.list[23] = new String[]{stringTable[149], stringTable[150], stringTable[151]};
        Menu.list[24] = new String[]{stringTable[152], stringTable[153]};
      }
      helpTexts[0] = splitLines(stringTable[0]);
      helpTexts[1] = splitLines(stringTable[1]);
      helpTexts[2] = stringArrays[0];
      helpTexts[3] = splitLines(stringTable[2]);
      // Replace the MIDlet placeholders with the application properties
      String text = stringTable[3];
      int nameIndex;
      // Only the first occurrence of each placeholder is replaced, with the value getAppProperty
      // returns for the matching property.
      if ((nameIndex = text.indexOf("<MIDLET-NAME>")) != -1)
      {
        text = new StringBuffer().append(text.substring(0, nameIndex)).append(Pacman.canvas.midlet.getAppProperty("MIDlet-Name")).append(text.substring(nameIndex + "<MIDLET-NAME>".length())).toString();
      }
      int vendorIndex;
      if ((vendorIndex = text.indexOf("<MIDLET-VENDOR>")) != -1)
      {
        text = new StringBuffer().append(text.substring(0, vendorIndex)).append(Pacman.canvas.midlet.getAppProperty("MIDlet-Vendor")).append(text.substring(vendorIndex + "<MIDLET-VENDOR>".length())).toString();
      }
      int versionIndex;
      if ((versionIndex = text.indexOf("<MIDLET-VERSION>")) != -1)
      {
        text = new StringBuffer().append(text.substring(0, versionIndex)).append(Pacman.canvas.midlet.getAppProperty("MIDlet-Version")).append(text.substring(versionIndex + "<MIDLET-VERSION>".length())).toString();
      }
      // Written back so that later reads of stringTable[3] see the substituted text.
      stringTable[3] = text;
      helpTexts[4] = splitLines(stringTable[3]);
      helpTexts[5] = splitLines(stringTable[4]);
      helpTexts[6] = splitLines(stringTable[5]);
      helpTexts[7] = splitLines(stringTable[6]);
      helpTexts[8] = splitLines(stringTable[7]);
      helpTexts[9] = splitLines(stringTable[8]);
      helpTexts[10] = splitLines(stringTable[9]);
      helpTexts[11] = stringArrays[1];
      helpTexts[12] = splitLines(stringTable[10]);
      helpTexts[13] = splitLines(stringTable[11]);
      helpTexts[14] = splitLines(stringTable[4]);
      // Null pages are skipped by ListScreen.applyFont when they are wrapped.
      helpTexts[15] = null;
      helpTexts[16] = null;
      helpTexts[17] = splitLines(Resources.strings.getString(3, 2));
      if (withExtraPages)
      {
        helpTexts[18] = splitLines(stringTable[124]);
        helpTexts[19] = splitLines(stringTable[123]);
        helpTexts[20] = splitLines(stringTable[125]);
        helpTexts[21] = splitLines(stringTable[122]);
        helpTexts[22] = splitLines(stringTable[127]);
        helpTexts[23] = null;
        helpTexts[24] = splitLines(stringTable[155]);
      }
      ListScreen.rowLoaded = new boolean[25];
      // Pages padded with empty lines: page index, then (offset, total length) pairs
      int[] paddedPages = {5, 14, 6, 10};
      // Pages 5 and 14 get 6 empty lines after their text. Page 6 gets 3 empty lines before it and
      // 2 after. Page 10 gets 3 empty lines before it. For example, a 4-line page 6 becomes 9
      // entries, with its text at indices 3 to 6.
      int[] padLayout = {0, 0 + helpTexts[5].length + 1 + 5, 0, 0 + helpTexts[14].length + 1 + 5, 3, 3 + helpTexts[6].length + 2, 3,
          3 + helpTexts[10].length};
      // All lengths were taken from the unpadded pages before this loop, so the reverse order does
      // not affect the result.
      for (int i = paddedPages.length - 1; i >= 0; i--)
      {
        String[] padded = new String[padLayout[(i << 1) + 1]];
        for (int j = padded.length - 1; j >= 0; j--)
          padded[j] = "";
        System.arraycopy(helpTexts[paddedPages[i]], 0, padded, padLayout[i << 1], helpTexts[paddedPages[i]].length);
        helpTexts[paddedPages[i]] = padded;
      }
      String[] emptyPage = {""};
      // Pages 8 and 9 show a single blank line and share one array.
      helpTexts[9] = emptyPage;
      helpTexts[8] = emptyPage;
      // ListScreen now owns the page arrays; clearing helpTexts drops this object's reference to
      // them.
      ListScreen.rows = helpTexts;
      helpTexts = null;
      // Title slots that are not assigned stay null.
      ListScreen.titles = new String[25];
      ListScreen.titles[0] = stringTable[87];
      ListScreen.titles[1] = stringTable[88];
      ListScreen.titles[2] = stringTable[89];
      ListScreen.titles[3] = stringTable[90];
      ListScreen.titles[4] = stringTable[85];
      ListScreen.titles[11] = stringTable[17];
      ListScreen.titles[13] = stringTable[74];
      if (withExtraPages)
      {
        ListScreen.titles[18] = stringTable[82];
        ListScreen.titles[19] = stringTable[83];
        ListScreen.titles[20] = stringTable[83];
        ListScreen.titles[21] = stringTable[83];
        ListScreen.titles[22] = stringTable[82];
        ListScreen.titles[23] = stringTable[82];
        ListScreen.titles[24] = null;
      }
      ListScreen.titles[15] = Resources.strings.getString(3, 6);
      ListScreen.titles[16] = Resources.strings.getString(3, 5);
    }
    catch (Exception error)
    {
      // Any failure stops the filling at that point, leaving the remaining slots unset, and only
      // prints the stack trace.
      error.printStackTrace();
    }
  }
}
