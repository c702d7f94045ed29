import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas implements Runnable {

    private Renderer renderer; 


    /* Simple String messages to show to the user if the orientation is landscape. */
    public String[] suspendMessages =
    {
        "GAME IS SUSPENDED.",
        "PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME."
    };

    /* Game state booleans. */

    public static boolean paused = false;
    public static boolean keyConsumed;
    public static boolean musicOn;
    private boolean debugFlag;
    private static boolean debugMode;

    public LanguagePack assets;
    public SoundPlayer actors;
    public boolean initialized;
    public int screenMode;
    public boolean suspended;

    private Command backCommand;
    private Command startCommand;
    private Command optionsCommand;
    private Command helpCommand;
    private Command helpCommand2;
    private Command blankCommand = new Command(" ", 1, 2);
    private Command pendingCommand;
    private Command exitCommand;
    private Command exitCommand2;
    private Command cancelCommand;
    private Command backCommand2;

    public static final byte[] cursorData;
    public static final short[] levelWords;
    public static int mapWidth;
    public static int mapHeight;
    public static int pixelWidth;
    public static int lineOffset;
    public static final short[][] cellPositions;
    public static final short[] shortTable;
    public static final short[] charWidths;
    public static int currentLevel;
    public int[] columnMap = {0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
    public Image offscreenBuffer = null;
    public static int frameState;
    public static final int[][] layoutTable;
    public static byte[] saveData;
    public byte[][] activeBlocks;
    public static int[] gameVars;
    public int[] cellFlags;
    public Graphics canvasGraphics;
    public Image backgroundImage;
    public Image dotImage;
    public Image backgroundSheet;
    public Image bonusImage;
    public Image checkboxEnabledImage;
    public Image dotImage2;
    public int dotFrameWidth;
    public int inputMask;
    public int lastIndex;
    public Font font;
    public int[] desiredDirs;
    public int[] colors;
    public int playerCount;
    public int playerIndex;
    public int inputIndex;
    public int bonusTimer;
    public int tickCount;
    public byte[] altState;
    public byte[] bitBuffer;
    public char[] textBuffer;
    public int stateTimer;
    public int stateCounter;
    public int stateValue;
    public byte[][] frameQueue;
    public int gameTick;
    public Vector pendingEvents;
    public String languageCode;
    public int maxLabelWidth;
    public int idleLimit;
    public int keyMask;
    public boolean finished;
    public boolean keyLatched;
    public boolean helpVisible;
    public Vector commands;
    public String[] languageCodes;
    public final String[] languageTable;
    public static final int[][] imageRegions;



    /**
     * Helper method to StringTokenize given strings.
     *
     * @param text The String to tokenize.
     * @param split the character to split the String with.
     * @return the String as a Vector.
     */
    private static Vector splitTokens(String text, char split)
    {
        // Empty pieces between adjacent separators are kept, but no empty piece is added after a
        // trailing separator. For example, "a,,b," gives "a", "", "b". Null or empty text gives an
        // empty vector.
        Vector result = new Vector();

        if(text == null || text == "")
        {
            return result;
        }

        int i;
        int lastIndex = 0;
        while((i = text.indexOf(split, lastIndex)) >= 0)
        {
            result.addElement(text.substring(lastIndex, i));
            lastIndex = i+1;
        }

        if(lastIndex < text.length())
        {
            result.addElement(text.substring(lastIndex));
        }

        return result;
    }

    /**
     * The config has the form: default code, count, then count triples. For example,
     * "c,2,a,b,c,d,e,f" gives rows[23] = {"a,b,c", "d,e,f"}. Too few elements throw from
     * elementAt, and a count that is not a number throws NumberFormatException.
     */
    private void parseConfig(String config)
    {
        // create an array of the language information
        pendingEvents = splitTokens(config, ',');

        // remove default settings string
        if(TextPages.rows[23] != null)
        {
            TextPages.rows[23] = null;
        }

        // set default language
        languageCode = (String)pendingEvents.elementAt(0);

        // get number of languages available
        int numLanguages = Integer.parseInt((String)pendingEvents.elementAt(1));

        // get length of longest language name
        for(int i=0; i<numLanguages; ++i)
        {
            // The first element of each triple is measured with ". " appended. maxLabelWidth only
            // grows and is never reset here.
            String language = ((String)pendingEvents.elementAt(2+(i*3)+0)) + ". ";
            int length;
            if((length = TextRenderer.current.stringWidth(language, (byte)1)) > maxLabelWidth)
            {
                maxLabelWidth = length;
            }
        }

        // place language name in languages array
        TextPages.rows[23] = new String[numLanguages];

        // varaibles no longer needed are removed
        pendingEvents.removeElementAt(0);
        pendingEvents.removeElementAt(0);

        // The two leading elements were removed above, so the triples now start at index 0.
        for(int i=0; i<numLanguages; ++i)
        {
            // place the language name in the menu array
            TextPages.rows[23][i] = ((String)pendingEvents.elementAt((i*3)+0)) + ',' +
                             (String)pendingEvents.elementAt((i*3)+1) + ',' +
                             (String)pendingEvents.elementAt((i*3)+2);
        }

        // force questions menu to be redrawn
        TextPages.currentIndex = 23;
        Menu.overlayFrames = 1;
        TextPages.scrollOffset = 0;
    }

    

 

    /**
     * Draws only when gameVars[52] is 1 and clears it afterwards. Set it to 1 to request a redraw.
     */
    private void drawScoreHud()
    {
        // check if update is nessessary
        if(gameVars[52] == 1)
        {
            // determine draw position
            int y = 2 + TextRenderer.current.getHeight((byte)1);

            // set font color
            canvasGraphics.setColor(colors[playerIndex]);

            // display singleplayer or multiplayer HUD
            if(playerCount > 1)
            {
                // display player score
                drawNumber(canvasGraphics, gameVars[11] * 10, (gameVars[70] + pixelWidth) - 7, y);
            }
            else
            {
                // display player score
                canvasGraphics.setColor(0x00FFFFFF);
                // Scores are stored in tens, so a stored 25 is shown as 250. The single-player
                // score shows 0 outside state 10.
                int score = ((gameVars[3] != 10) ? 0 : (gameVars[11] * 10));
                String playerLabel = LanguagePack.stringTable[144];
                String scoreStr = LanguagePack.stringTable[143];
                int playerLabelWidth = TextRenderer.current.stringWidth(playerLabel, (byte)1);
                int scoreStrWidth = TextRenderer.current.stringWidth(scoreStr, (byte)1);
                // Pads the score field to 8 digit widths. For example, a 5-character label adds 3
                // widths of '0'.
                int scoreBackground = ((scoreStr.length() <= 8) ? ((8 - scoreStr.length()) * TextRenderer.current.charWidth('0', (byte)1)) : 0);
                int zOffset = 2 * TextRenderer.current.charWidth('0', (byte)1);
                // Centres the whole label-and-score row within gameVars[59] by halving the space
                // left over.
                int xOffset = (gameVars[59] - playerLabelWidth - scoreStrWidth - zOffset - scoreBackground) >> 1;

                // draw player score
                drawNumber(canvasGraphics, score, xOffset + playerLabelWidth - 6, y + 1);

                // draw high score
                int highScore = gameVars[47] * 10;
                // The high score shown is never lower than the current score, and a high score of
                // 0 is not drawn.
                if(highScore < score)
                {
                    highScore = score;
                }
                if(highScore > 0)
                {
                    drawNumber(canvasGraphics, highScore, xOffset + playerLabelWidth + zOffset + scoreStrWidth + scoreBackground - 6, y + 1);
                }
            }

            // score is up to date
            gameVars[52] = 0;
        }
    }


    public final void drawSprite(Graphics graPhrase, int id, int x, int y)
    {
        // Each id owns 4 consecutive entries (x, y, width, height of the source region). For
        // example, id 3 reads entries 12 to 15. Anchor 20 is TOP | LEFT.
        int index = id << 2;
        graPhrase.drawRegion(backgroundImage, levelWords[index++], levelWords[index++], levelWords[index++],
        levelWords[index],
        Sprite.TRANS_NONE, x, y, 20);
    }




    /**
     * draws a tile
     */
    private void drawTile(Graphics graPhrase, int tile, int x, int y)
    {
        // Centres a frame inside a 3 px cell. A width of 1 gives offset 1, and a width of 3 gives
        // 0. columnMap has 21 entries, so currentLevel must stay between 0 and 20.
        int offset = (3 - dotFrameWidth) >> 1;
        graPhrase.drawRegion(dotImage2, tile * dotFrameWidth, columnMap[currentLevel] * dotFrameWidth, dotFrameWidth, dotFrameWidth, Sprite.TRANS_NONE, x + offset, y + offset, 20);
    }

    private void drawPellet(Graphics graPhrase, int animStep, int x, int y)
    {
        // frameState is used as the frame size. Frames lie side by side in one row and are centred
        // on (x, y). For example, size 6 at step 2 reads x = 12 and draws at x - 3.
        graPhrase.drawRegion(offscreenBuffer, animStep * frameState, 0, frameState, frameState, Sprite.TRANS_NONE, x - (frameState >> 1), y - (frameState >> 1), 20);
    }

    public final void drawFontGlyph(Graphics graPhrase, int index, int x, int y)
    {
        final int[] entry = imageRegions[index];

        if("en".equals(getAppInfo())) graPhrase.drawRegion(checkboxEnabledImage, entry[0], entry[1], entry[2], entry[3], Sprite.TRANS_NONE, x, y, 20);
        else graPhrase.drawRegion(bonusImage, entry[0], entry[1], entry[2], entry[3], Sprite.TRANS_NONE, x, y, 20);
    }

    public static int getGlyphWidth(int index)
    {
        return imageRegions[index][2];
    }

    private void drawIcon(Graphics graPhrase, int index, int x, int y)
    {
        index = index << 2;
        // Any clip set by the caller, such as the one in drawLives, is replaced here by the full
        // 128x160 screen.
        graPhrase.setClip(0, 0, 128, 160);
        graPhrase.drawRegion(dotImage, charWidths[index++], charWidths[index++], charWidths[index++], charWidths[index], Sprite.TRANS_NONE, x, y, 20);
    }

    private void drawBackground(Graphics graPhrase, int index, int x, int y)
    {
        index = index << 2;
        graPhrase.drawRegion(backgroundSheet, shortTable[index++], shortTable[index++], shortTable[index++], shortTable[index], Sprite.TRANS_NONE, x, y, 20);
    }

    /**
     * x is the position of the last digit, and digits are drawn right to left, 6 px apart. The
     * do-while draws a single "0" for zero.
     */
    private static void drawNumber(Graphics gra, int number, int x, int y)
    {
        do
        {
            int digit = number % 10;
            number /= 10;
            TextRenderer.current.drawGlyph(gra, x, y, digit);
            x -= 6;
        }
        while(number != 0);
    }

    private void drawMaze(Graphics graPhrase, int state)
    {
        graPhrase.setClip(0, 0, 128, 160);
        graPhrase.setColor(0x000000);
        graPhrase.fillRect(0, 0, 128, 160);

        // Bit 0 selects background 0 or 1, and bit 1 enables the tile layer.
        if((state & 1) == 0)
            drawBackground(graPhrase, 0, 0, 0);
        else
            drawBackground(graPhrase, 1, 0, 0);
        if((state & 2) == 2)
        {
            int index = 0;
            for(int y = 0; y < mapHeight; y++)
            {
                for(int x = 0; x < mapWidth; x++)
                {
                    // determine if the cell tile is used
                    if((cellFlags[index] & 0xF) < 3)
                    {
                        drawTile(graPhrase, cellFlags[index] & 0xF, x * 3, y * 3);
                    }

                    ++index;
                }
                // Rows in cellFlags are mapWidth + 2 entries wide. The two extra entries per row
                // are skipped here, and drawCellWalls uses the same stride.
                index += 2;
            }

            graPhrase.setColor(-82434);
            graPhrase.fillRect(cellPositions[2][0] * 3 + cursorData[7], cellPositions[2][1] * 3 + cursorData[8], cursorData[9], cursorData[10]);
        }
    }

    private void drawPlayers(Graphics graPhrase)
    {
        graPhrase.setClip(0, 0, 128, 160);
        graPhrase.setColor(0x000000);
        graPhrase.fillRect(0, 0, 128, 160); // clear screen

        drawCommands(graPhrase); // draw back/menu commands at the bottom of the screen

        // Multiplayer draws rows 4 down to 0, and single player draws only row 0.
        int i = playerCount == 1 ? 0 : 4;
        while(i >= 0)
        {
            // determine player state offset
            int offset = gameVars[71] - 8 - 1;
            int color = colors[i];

            // set color to player color
            graPhrase.setColor(color);

            // draw player score and lives
            if(i < playerCount)
            {
                if(playerCount > 1)
                    drawNumber(graPhrase, readBits(frameQueue[i], 6, 3) * 10, (gameVars[70] + pixelWidth) - 7, offset);
                drawLives(graPhrase,  i); // display player lives
            }
            else
            {
                // Rows beyond playerCount show glyph 52 instead of a score.
                TextRenderer.current.drawGlyph(graPhrase, (gameVars[70] + pixelWidth) - 7, offset, 52);
            }

            int x = charWidths[(30 << 2) + 2] + 1;
            if(x < gameVars[70]) x = gameVars[70];

            if(playerCount == 1)
            {
                final String playerLabel = LanguagePack.stringTable[144];
                final String scoreStr = LanguagePack.stringTable[143];
                final int playerLabelWidth = TextRenderer.current.stringWidth(playerLabel, (byte)1);
                final int scoreStrWidth = TextRenderer.current.stringWidth(scoreStr, (byte)1);
                final int scoreBackground = ((scoreStr.length() <= 8) ? ((8 - scoreStr.length()) * TextRenderer.current.charWidth('0', (byte)1)) : 0);
                final int zOffset = 2 * TextRenderer.current.charWidth('0', (byte)1);
                final int xOffset = (gameVars[59] - playerLabelWidth - scoreStrWidth - zOffset - scoreBackground) >> 1;

                graPhrase.setColor(0x00FFFFFF);
                TextRenderer.current.drawString(graPhrase, scoreStr, xOffset + playerLabelWidth + zOffset + scoreBackground, 2, 20);
                TextRenderer.current.drawString(graPhrase, playerLabel, xOffset, 2, 20);
            }
            else
            {
                // draw character description to the screen
                final char[] charTablePointer = textBuffer;
                // textBuffer holds 7 characters per player. For example, player 2 reads characters
                // 14 to 20.
                int txtOff = i * 7;
                final int strLen = 7;
                // The current player uses icon 5 instead of its own index.
                drawIcon(graPhrase, ((i == playerIndex) ? 5 : i), x, offset + 1);
                x += 8;

                graPhrase.setColor(color); // set text color
                TextRenderer.current.drawChars(graPhrase, charTablePointer, txtOff, strLen, x + 2, offset, 20);
            }
            i--;
        }
    }


    private void drawTitle(Graphics g)
    {
        g.setColor(playerCount < 2? 0xFFFF00 : colors[playerIndex]);
        // Anchor 17 is TOP | HCENTER, which centres the title on pixelWidth / 2.
        TextRenderer.current.drawString(g, LanguagePack.stringTable[120], pixelWidth >> 1, cellPositions[5][0] * 3 - 1, 17);
    }


    private void drawLives(Graphics graPhrase, int player)
    {
        if(player < playerCount)
        {
            int x = (gameVars[70] + 16) + 1;
            int i;

            if(player == playerIndex)
                i = gameVars[28];
            else
            {
                // Other players' lives come from bits 2 and 3 of frameQueue[player][9], plus one
                // when byte 0 is neither 0x1A nor 0. At most 3 icons are drawn.
                i = (frameQueue[player][9] >> 2) & 3;
                final byte deathState = frameQueue[player][0];
                if(deathState != 0x1A && deathState != 0) ++i;
            }
            if(i > 3) i = 3;
            int y = gameVars[71] + lineOffset + 1;

            // clear player lives
            graPhrase.setColor(0x000000);
            // Clears the 24x8 strip that holds up to 3 icons, drawn right to left 8 px apart from
            // x down to x - 16.
            graPhrase.setClip(x - 16, y, 24, 8);
            graPhrase.fillRect(x - 16, y, 24, 8);

            while(i > 0)
            {
                drawIcon(graPhrase, 25, x, y);
                x -= 8;
                i--;
            }
        }
    }

    private void drawHighScores(Graphics graPhrase)
    {
        // Draws up to 5 entries ending at gameVars[25], right to left. Entries past index 20 reuse
        // entry 20.
        int i = gameVars[25] - 4;
        if(i < 0) i = 0;
        int start = i;

        while(i <= gameVars[25])
        {
            int index = i;
            if(i > 20) index = 20; // clamp to the last table entry

            // draw the icon for this entry
            drawIcon(graPhrase, 17 + activeBlocks[index][0], (gameVars[70] + pixelWidth) - (1 + charWidths[(17 << 2) + 2]) * (1 + (i - start)), gameVars[71] + lineOffset + 1 + 0);

            ++i;
        }
    }

    private void drawCellWalls(Graphics graPhrase, int minX, int minY, int maxX, int maxY)
    {
        // alternate between tile 0 and tile 2 to make the tiles flash
        int id = (((int)System.currentTimeMillis()) & 256) != 0 && gameVars[27] >= 2 && gameVars[3] == 10 ? 0 : 2;
        // draw all 4 corners of the cell
        if((cellFlags[(minY * (mapWidth + 2)) + minX] & 0xF) == 2)
        {
            drawTile(graPhrase, id, minX * 3, minY * 3);
        }
        if((cellFlags[(minY * (mapWidth + 2)) + maxX] & 0xF) == 2)
        {
            drawTile(graPhrase, id, maxX * 3, minY * 3);
        }
        if((cellFlags[(maxY * (mapWidth + 2)) + minX] & 0xF) == 2)
        {
            drawTile(graPhrase, id, minX * 3, maxY * 3);
        }
        if((cellFlags[(maxY * (mapWidth + 2)) + maxX] & 0xF) == 2)
        {
            drawTile(graPhrase, id, maxX * 3, maxY * 3);
        }
    }


    // maps key codes to game actions
    public final int getGameAction(final int keycode)
    {
        // Unmapped keys return -28263, which matches none of the Canvas action constants. Keypad
        // 2, 4, 5, 6 and 8 override the arrow-code checks. This method never throws.
        int result = -28263;

        if(keycode == -1)
            result = Canvas.UP;
        else if(keycode == -4)
            result = Canvas.RIGHT;
        else if(keycode == -2)
            result = Canvas.DOWN;
        else if(keycode == -3)
            result = Canvas.LEFT;
        else if(keycode == -5)
            result = Canvas.FIRE;

        if(keycode == Canvas.KEY_NUM2)
            result = UP;
        else if(keycode == Canvas.KEY_NUM6)
            result = RIGHT;
        else if(keycode == Canvas.KEY_NUM8)
            result = DOWN;
        else if(keycode == Canvas.KEY_NUM4)
            result = LEFT;
        else if(keycode == Canvas.KEY_NUM5)
            result = FIRE;

        return result;
    }


    // called when a key is pressed while active

    public final void keyPressed(int keycode)
    {
        keyConsumed = false;
        idleLimit = keycode;
        keyLatched = false;
        helpVisible = false;
        // In states 11 and 0x12 with several players and musicOn clear, only the two soft keys
        // (-6, -7) are handled.
        if((gameVars[3] == 11 || gameVars[3] == 0x12) && playerCount > 1 && !musicOn && keycode != -7 && keycode != -6)
        {
            return;
        }
        // determine pressed command button
        Command command = null;
        try
        {
            // check if the user pressed the left command button
            if(keycode == -6)
            {
                // The left soft key maps to the first command. The right soft key maps to the last
                // one only when there are at least two, so a single command is never triggered
                // from the right.
                command = (Command)commands.firstElement();
            }
            // check if the user pressed the right command button
            else if(commands.size() > 1 && keycode == -7)
            {
                command = (Command)commands.lastElement();
            }

            // in states 34 and 38 the cancel command acts as the fire key
            if(command == cancelCommand && (gameVars[3] == 34 || gameVars[3] == 38))
            {
                command = null;
                keycode = -5;
            }

            // the user has pressed an assigned command key
            if(command != null && command != blankCommand && (playerCount < 2 || (gameVars[3] != 10 && gameVars[3] != 17)))
            {
                // check for more than one player with musicOn set
                if(playerCount > 1 && musicOn)
                {
                    if(gameVars[3] == 11)
                    {
                        if(command == backCommand || (command == cancelCommand && Menu.cursorIndex == Menu.indexOfKey(98)))
                        {
                            inputMask = 8;
                        }
                        else if(command == cancelCommand)
                        {
                            handleCommand(command);
                        }
                    }
                    else if(gameVars[3] == 52 && command == cancelCommand)
                    {
                        handleCommand(command);
                    }
                    else
                        handleCommand(command);
                }
                else
                    handleCommand(command);
                return;
            }
        }
        catch(Exception exc)
        {
        }

        // ignore key input in state 34 while the bonus timer runs
        if(gameVars[3] == 34 && bonusTimer != 0)
        {
            if(command != backCommand)
            {
                // 9999 acts as the "no key" value that readInput skips.
                idleLimit = 9999;
                return;
            }
        }

        int action = 0;
        // handle game action or key code passed to the MIDlet from the device
        try
        {
            action = getGameAction(keycode);
        }
        catch(IllegalArgumentException exc)
        {
        }

        // Keeps bits 1 to 24 of keyMask and clears bit 0 and everything above bit 24.
        keyMask &= 0x1fffffe;
        // set the current input mask bit if playing the game)
        if(gameVars[3] == 0x17)
        {
            keyMask |= KeyMap.maskFor(keycode, action);
        }

        // the star key toggles gameVars[40] between 1 and 2
        if(keycode == 42)
        {
            if(gameVars[40] == 1)
            {
                gameVars[40] = 2;
                Menu.items[15][0] = LanguagePack.stringTable[104];

                actors.resume();

                saveData[0] = (byte)gameVars[40];
                if(gameVars[3] == 52)
                {
                    actors.reset();
                    actors.play(2);
                }
            }
            else
            {
                gameVars[40] = 1;
                Menu.items[15][0] = LanguagePack.stringTable[105];

                actors.mute();

                if(gameVars[0] != 2 && gameVars[0] != 10) gameVars[0] = 6;
            }

            saveData[0] = (byte)gameVars[40];
        }

        // The order of these branches matters. Each one returns, and inputMask is set to 1 for UP,
        // 2 for DOWN, 4 for LEFT, 8 for RIGHT and 16 for FIRE.
        if(playerCount > 1 && gameVars[3] == 11 && (keycode == -6 || keycode == -5 || action == 8) && musicOn)
        {
            if(Menu.cursorIndex == Menu.indexOfKey(98))
            {
                inputMask = 8;
                idleLimit = 9999;
            }
            return;
        }
        else if(action == 2 && gameVars[3] != 11 && gameVars[3] != 52 && gameVars[3] != 55)
        {
            inputMask = 4;
            return;
        }
        else if(action == 5 && gameVars[3] != 11 && gameVars[3] != 0x34 && gameVars[3] != 0x37)
        {
            inputMask = 8;
            return;
        }
        else if(action == 1)
        {
            inputMask = 1;
            return;
        }
        else if(action == 6)
        {
            inputMask = 2;
            return;
        }
        else if(action == 8 && (playerCount < 2 || (gameVars[3] != 10 && gameVars[3] != 17)))
        {
            inputMask = 16;
            return;
        }
        else if(keycode == -6 && playerCount > 1 && (gameVars[3] == 10 || gameVars[3] == 17))
        {
            if(gameVars[3] == 10)
                lastIndex = inputMask;

            finished = true;
            inputMask = 16;
        }
    }

    // called when a key is repeated
    public final void keyRepeated(int keycode)
    {
    }

    public final void keyReleased(int keycode)
    {
        // If readInput already saw this press, clear it now. Otherwise leave it in place and let
        // the next readInput consume it once.
        if(keyLatched) idleLimit = 9999;
        else helpVisible = true;
        int index = 0;
        try
        {
            index = getGameAction(keycode);
        }
        catch(IllegalArgumentException exc)
        {
        }
        // reset the user input mask by clearing the current key status mask
        if(gameVars[3] == 0x17)
        {
            keyMask &= ~KeyMap.maskFor(keycode, index);
        }
    }

    /**
     * Queues the direction held in the input mask.
     */
    private void queueDirection()
    {
        // queue user direction
        int direction = -1;

        // determine which direction was pressed, and use it
        if(finished && (inputMask & 16) != 0)
        {
            direction = 4;
        }
        else if((inputMask & 8) != 0)
        {
            // right
            direction = 0;
        }
        else if((inputMask & 4) != 0)
        {
            // left
            direction = 2;
        }
        else if((inputMask & 2) != 0)
        {
            // down
            direction = 1;
        }
        else if((inputMask & 1) != 0)
        {
            // up
            direction = 3;
        }

        // check if the user has pressed a direction key
        if(direction != -1)
        {
            // Bit 3 marks a direction taken after finished was set. Only in that case is the input
            // mask consumed.
            if(finished)
            {
                direction |= 8;
                inputMask = 0;
            }

            // Multiplayer directions are stored 5 slots further on than single-player ones.
            desiredDirs[inputIndex + (playerCount > 1 ? 5 : 0)] = direction;
        }
    }

    private int readInput()
    {
        int flags = 0;

        // handle game action or key code passed to the MIDlet from the device
        try
        {
            if(idleLimit != 9999)
            {
                switch(getGameAction(idleLimit))
                {
                    case Canvas.UP:
                        // Each flag is 1 shifted left by the Canvas action constant: UP 1 gives 2,
                        // LEFT 2 gives 4, RIGHT 5 gives 32, DOWN 6 gives 64, FIRE 8 gives 256.
                        // currentInputMask and the menu code use the same bits.
                        flags = 2;
                        break;
                    case Canvas.RIGHT:
                        flags = 32;
                        break;
                    case Canvas.LEFT:
                        flags = 4;
                        break;
                    case Canvas.DOWN:
                        flags = 64;
                        break;
                    case Canvas.FIRE:
                        flags = 256;
                        break;

                }
            }
        }
        catch(Exception exc)
        {
        }

        // Raw key codes are checked after the game-action lookup and override it, so arrow and
        // keypad keys map to fixed flags whatever getGameAction returns.
        switch(idleLimit)
        {
            // up
            case -1:
            case KEY_NUM2:
                flags = 2;
                break;
            // right
            case -4:
            case KEY_NUM6:
                flags = 32;
                break;
            // left
            case -3:
            case KEY_NUM4:
                flags = 4;
                break;
            // down
            case -2:
            case KEY_NUM8:
                flags = 64;
                break;
            // fire
            case -5:
            case KEY_NUM5:
                flags = 256;
                break;
        }

        // A key released before this poll sets helpVisible, so it is still read once here and then
        // cleared to the 9999 "no key" value. A very short tap therefore still registers for one
        // poll.
        if(helpVisible)
        {
            idleLimit = 9999;
        }

        // Tells keyReleased that this press has been read, so the release can clear idleLimit
        // right away.
        keyLatched = true;

        return flags;
    }

    /**
     * Returns the input mask for the first player, counting down from the last, that has a queued direction.
     *
     * @return The input mask, or 0.
     */
    private int currentInputMask()
    {
        // cycle through each player to check if the user is still holding a direction
        for(int i=playerCount-1; i>=0; --i)
        {
            // read players cell state
            switch(getCellState(i))
            {
                // right
                case 0:
                    return 32;
                // down
                case 1:
                    return 64;
                // left
                case 2:
                    return 4;
                // up
                case 3:
                    return 2;
                // fire
                case 4:
                    return 256;
            }
        }

        return 0;
    }

    /**
     * Check if the player is currently pressing a direction key
     *
     * @return a byte representing the current key press
     *
     * 0 for right, 1 for down, 2 for left, 3 for up, 4 for fire and -1 for no key press
     */
    private int getCellState(int playerNumber)
    {
        int index = -1;

        // While bonusTimer is non-zero, the alternate state buffer is read instead of bitBuffer.
        final byte[] state = bonusTimer == 0 ? bitBuffer : altState;
        int player = mapSelection(playerNumber);
        // Bit (2 + player) of state[0] means that player has input. Bit 7 then selects fire over
        // the queued direction.
        if((state[0] & (4 << player)) != 0)
        {
            if((state[0] & 128) != 0)
            {
                // fire
                index = 4;
            }
            else
            {
                // reuse the queued direction of this player
                index = desiredDirs[player];
            }
        }

        return index;
    }


    /**
     * Stores the chosen command; the options command calls stopRunning() unless the state is 3.
     *
     * @param command The chosen command.
     */
    private void handleCommand(Command command)
    {
        // pendingCommand is set before the options check, so it holds the options command even
        // when stopRunning is called.
        pendingCommand = command;

        if(command != blankCommand)
        {
            if(command == optionsCommand)
            {
                // verify that the options menu is not already being shown
                if(gameVars[3] != 3) // options
                {
                    stopRunning();
                    return;
                }
            }

            // handle more specific menu functions
            pendingCommand = command;
        }
    }

    /**
     * This method removes all commands from the class.
     */
    private void clearCommands()
    {
        // clear previously added commands
        removeCommand(backCommand);
        removeCommand(startCommand);
        removeCommand(optionsCommand);
        removeCommand(helpCommand);
        removeCommand(blankCommand);
        removeCommand(helpCommand2);
        removeCommand(exitCommand2);
        removeCommand(exitCommand);
        removeCommand(cancelCommand);
        removeCommand(backCommand2);
        commands.removeAllElements();
    }

    /**
     * Commands are kept only in this class's own vector. keyPressed reads them for the soft keys
     * and drawCommands draws them.
     */
    public final void addCommand(Command command)
    {
        try
        {
            commands.addElement(command);
        }
        catch(Exception exc)
        {
        }
    }

    public final void removeCommand(Command command)
    {
        try
        {
            commands.removeElement(command);
        }
        catch(Exception exc)
        {
        }
    }

    /**
     * Simple method to display the commands at the bottom of the screen.
     *
     * @param graphics The Graphics object surface.
     */
    private void drawCommands(Graphics graphics)
    {
        // check if nessessary
        if(commands.size() == 0)
        {
            return;
        }
        // make sure the Graphics object is valid
        if(graphics == null)
        {
            return;
        }

        Command leftCmd = null;
        // determine draw position
        int y = gameVars[60] + 1;
        // set the game font
        graphics.setFont(font);
        // set draw color
        graphics.setColor(65535);
        // get command labels
        String leftLabel = ((Command)commands.firstElement()).getLabel();
        // With only one command, first and last are the same, so its label is drawn on both sides.
        String rightLabel = ((Command)commands.lastElement()).getLabel();
        // draw back menu command
        String label;
        // A label of a single space, as used by blankCommand, is left undrawn.
        if(!leftLabel.equals(" "))
        {
            label = leftLabel;
            TextRenderer.current.drawString(graphics, label, 1, y, 0);
        }
        // draw next menu command

        if(!rightLabel.equals(" "))
        {
            label = rightLabel;
            // Right-aligned with a 1 px margin on the 128 px wide screen.
            TextRenderer.current.drawString(graphics, label, 128 - (TextRenderer.current.stringWidth(label, (byte)1) + 1), y, 0);
        }
    }

    /**
     * Loads the supported languages from a line of text contained within the attributes set from the app descriptor
     */
    private void loadLanguages()
    {
        // read language codes from descriptor attributes
        String languages = readAppProperty("NAMCO-AVAILABLE-LANGUAGES");

        // create the language code array
        languageCodes = new String[(languages.length() / 3)+1];
        Menu.items[0] = new String[languageCodes.length];

        // extract each language code and store in the language code array
        for(int i=0; i<languageCodes.length; ++i)
        {
            languageCodes[i] = languages.substring((i*3), (i*3)+2);

            // parse language properties string
            int langPos = 0;
            // find language in language table
            while(languageTable[langPos].equals(languageCodes[i]) == false)
            {
                // increase language table search position
                langPos += 3;
            }

            // store available language strings in the language code array
            Menu.items[0][i] = languageTable[langPos+1];
            // The description label is replaced on every pass, so after the loop it holds the
            // description of the last language.
            Menu.labels[0] = new String[1];
            Menu.labels[0][0] = languageTable[langPos+2];
        }
    }

    /**
     * This method allows the user to choose a game language, stored within saved state.
     */
    private void runGameLoop()
    {
        // check if a language has already been chosen for the user
        if(assets == null)
        {
            String availableLanguages;
            // check for available languages stored in the .jad, if none are present use the default language
            if((availableLanguages = readAppProperty("NAMCO-AVAILABLE-LANGUAGES")) == null)
            {
                // load the default language
                assets = new LanguagePack("en", ResourceStore.shared.getEntry(0), debugFlag, debugMode);
                return;
            }
            // read cursor location from save array
            if(saveData[35] >= languageCodes.length || saveData[35] == -1)
            {
                // move question cursor to the 2nd item in the language select menu
                Menu.cursorIndex = 1;
            }
            else
            {
                // move question cursor to the last saved position
                Menu.cursorIndex = saveData[35];
            }

            boolean first = true;
            // Runs one poll before the loop so that a key still held from earlier is not treated
            // as a fresh press.
            readInput();
            // run current state
            while(assets == null)
            {
                Thread.yield();
                // Edge detection: gameVars[9] keeps only the bits that are set now but were clear
                // on the previous poll. For example, previous 2 and now 34 gives (34 ^ 2) & 34 =
                // 32, so only the newly pressed right key counts.
                gameVars[8] = gameVars[7];
                gameVars[7] = readInput() | keyMask;

                gameVars[9] = (gameVars[7] ^ gameVars[8]) & gameVars[7];
                // check the selected back cancel or accept menu command
                int key = gameVars[9];
                // Choosing this command acts the same as pressing fire (256).
                if(pendingCommand == backCommand2)
                {
                    key = 256;
                }
                // handleKey returns true once an item is chosen. The choice is saved before the
                // language is loaded, and a non-null assets ends the loop.
                if(Menu.handleKey(key)) // move menu question cursor
                {
                    // check if the cursor has moved from the last saved position
                    if(saveData[35] != Menu.cursorIndex)
                    {
                        // update cursor position
                        saveData[35] = (byte)Menu.cursorIndex;
                    }
                    // update game save data with new language
                    saveRecord();
                    gameVars[42] = 0; // language has been selected
                    // load the language
                    assets = new LanguagePack(languageCodes[Menu.cursorIndex], ResourceStore.shared.getEntry(0), debugFlag, debugMode);
                }

                // check if the game should overlay the language description
                if(first || ((key & 2) != 0) || ((key & 64) != 0))
                {
                    int position = 0;
                    // parse language properties string
                    while(languageTable[(position * 3) + 1].equals(Menu.items[0][Menu.cursorIndex]) == false)
                    {
                        ++position;
                    }
                    Menu.labels[0][0] = languageTable[(position*3)+2];

                    // update current state overlay messages
                    Menu.overlayFrames = 1;
                }
                first = false;

                // update game display
                repaint();
                // wait for the repaint to finish
                serviceRepaints();
            }
        }
    }

    private void setCommands(Command left, Command right)
    {
        // clear previously added commands
        clearCommands();
        // update back menu with the selected command
        addCommand(left);
        // update next menu command
        addCommand(right);
    }
}
