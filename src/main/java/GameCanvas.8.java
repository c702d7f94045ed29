import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen state is gameVars[3]. Command sets, scroll resets, pause and resume all branch on it.
 */
public final class GameCanvas extends Canvas implements Runnable 
{
    private GameEngine renderer;
    public static boolean musicOn;
    public String[] suspendMessages = {"GAME IS SUSPENDED.", "PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME."};
    public SoundPlayer actors;
    public boolean running = true;
    public int currentLevel;
    public String message;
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
    private Command selectCommand;
    private Command cmdExit;
    public static final byte[] cursorData;
    public static int mapHeight;
    public static final short[] shortTable;
    /**
     * Only the outer two levels are allocated here. The innermost arrays stay null until assigned.
     */
    public int[][][][] altPathWaypoints = new int[4][4][][];
    public int[] counters = new int[13];
    public static final int[][] levelGrid;
    public static int[] gameVars;
    public Pacman midlet;
    public int pauseDelay;
    public int playerCount;
    public int bonusCounter;
    public boolean needsRedraw;
    private static boolean debugMode;
    public boolean pausedFlag;
    public static int frame;
    public int bonusThreshold;
    public int keyMask;
    public int bestScore;
    /**
     * Holds the gameVars[3] value seen on the previous applyState call.
     */
    public int lastState;
    public String[] levelData;

    /**
     * Commands are re-set only when the state differs from bestScore, which starts at 0, so a
     * first call with 0 changes nothing until some other state has been applied.
     */
    private void updateCommands(int level) 
    {
        if(level != bestScore) 
        {
            bestScore = level;
            switch(level) 
            {
                case -1:
                    setCommands(blankCommand, optionsCommand);
                    return;

                case 0:
                    setCommands(selectCommand, blankCommand);
                    return;

                case 1:
                    setCommands(blankCommand, blankCommand);
                    return;

                case 2:
                    setCommands(blankCommand, blankCommand);
                    return;

                case 3:
                    setCommands(helpCommand, optionsCommand);
                    return;

                case 4:
                    setCommands(cancelCommand, backCommand);
                    return;

                case 5:
                    setCommands(blankCommand, backCommand);
                    return;

                case 6:
                    setCommands(selectCommand, backCommand);
                    return;

                case 7:
                    setCommands(blankCommand, helpCommand2);
                    return;

                case 8:
                    setCommands(blankCommand, blankCommand);
                    return;

                case 9:
                    setCommands(blankCommand, blankCommand);
                    return;

                case 10:
                    setCommands(startCommand, blankCommand);
                    return;

                case 11:
                    // Evaluated only on entering state 11; later changes to playerCount or musicOn
                    // while in state 11 don't refresh the pair until the state changes and comes
                    // back.
                    if(playerCount > 1 && !musicOn) {
                        setCommands(cancelCommand, blankCommand);
                    } else {
                        setCommands(cancelCommand, backCommand);
                    }
                    return;

                case 12:
                    setCommands(cancelCommand, backCommand);
                    return;

                case 13:
                    setCommands(blankCommand, blankCommand);
                    return;

                case 14:
                    setCommands(cancelCommand, backCommand);
                    return;

                case 15:
                    setCommands(blankCommand, blankCommand);
                    return;

                case 16:
                    setCommands(cancelCommand, backCommand);
                    return;

                case 17:
                    setCommands(blankCommand, backCommand);
                    return;

                case 18:
                    setCommands(cancelCommand, backCommand);
                    return;

                case 19:
                    setCommands(blankCommand, blankCommand);
                    return;

                case 22:
                    setCommands(cancelCommand, backCommand);
                    return;

                case 23:
                    if(hidesSelectCommand()) 
                    {
                        setCommands(blankCommand, backCommand);
                        return;
                    } else 
                    {
                        setCommands(selectCommand, backCommand);
                        return;
                    }

                case 24:
                    setCommands(cancelCommand, backCommand);
                    return;

                case 25:
                    setCommands(blankCommand, backCommand);
                    return;

                case 26:
                    setCommands(blankCommand, backCommand);
                    return;

                case 27:
                    setCommands(cancelCommand, backCommand);
                    return;

                case 28:
                    setCommands(cancelCommand, backCommand);
                    return;

                case 29:
                    setCommands(blankCommand, backCommand);
                    return;

                case 30:
                    setCommands(cancelCommand, backCommand);
                    return;

                case 31:
                    setCommands(blankCommand, backCommand);
                    return;

                case 32:
                    setCommands(blankCommand, backCommand);
                    return;

                case 33:
                    setCommands(blankCommand, blankCommand);
                    return;

                case 34:
                    // As with state 11, bonusCounter is read once on entry to state 34.
                    if(bonusCounter == 0) {
                        setCommands(cancelCommand, backCommand);
                    } else {
                        setCommands(blankCommand, backCommand);
                    }
                    return;

                case 35:
                    setCommands(blankCommand, blankCommand);
                    return;

                case 36:
                    setCommands(blankCommand, blankCommand);
                    return;

                case 37:
                    setCommands(blankCommand, blankCommand);
                    return;

                case 38:
                    setCommands(cancelCommand, blankCommand);
                    return;

                case 50:
                    setCommands(blankCommand, blankCommand);
                    return;

                case 51:
                    setCommands(cancelCommand, optionsCommand);
                    return;

                case 52:
                    setCommands(cancelCommand, backCommand);
                    return;

                case 53:
                    setCommands(cancelCommand, backCommand);
                    return;

                case 54:
                    setCommands(cancelCommand, backCommand);
                    return;

                case 55:
                    setCommands(cancelCommand, backCommand);
                    return;

                case 56:
                    setCommands(blankCommand, backCommand);
                    return;

                case 57:
                    setCommands(blankCommand, backCommand);
                    return;

                case 58:
                    setCommands(blankCommand, backCommand);
                    return;

                case 59:
                    setCommands(blankCommand, backCommand);
                    return;

                case 69:
                    setCommands(cancelCommand, backCommand);
                    return;

                case 70:
                    setCommands(cancelCommand, backCommand);
                    return;

                case 71:
                    setCommands(selectCommand, backCommand);
                    return;

                case 72:
                    setCommands(blankCommand, backCommand);
                    return;

                case 73:
                    setCommands(selectCommand, backCommand);
                    return;

                case 74:
                    // cmdExit is assigned only in createCommands under debugMode, so otherwise
                    // this passes null as the first command.
                    setCommands(cmdExit, backCommand);
                    return;

                case 75:
                    setCommands(selectCommand, backCommand);
                    return;

                case 76:
                    setCommands(selectCommand, backCommand);
                    return;

                // Unlisted states, such as 20, 21 or 60, leave the current commands as they are,
                // but bestScore has already taken the new value, so repeating that state won't
                // retry.
                default:
                    return;
            }
        }
    }

    private void applyState() 
    {
        // Input is read before the state check, so a state change caused by this input is handled
        // in the same call.
        readInput();

        // The resets below run once per transition, not every frame. lastState starts at 0, so
        // starting in state 0 skips its reset.
        if(lastState != gameVars[3]) {
            switch(gameVars[3]) 
            {
                case 0:
                case 4:
                case 6:
                case 11:
                case 14:
                case 16:
                case 18:
                case 22:
                case 23:
                case 24:
                case 27:
                case 28:
                case 30:
                case 38:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                    Menu.scrollPixels = 0;
                    Menu.overlayFrames = 2;
                    break;

                case 3:
                    System.currentTimeMillis();
                    break;
                    
                case 12:
                case 34:
                case 59:
                    Menu.scrollPixels = 0;
                    Menu.overlayFrames = 2;
                    break;

                case 5:
                case 7:
                case 17:
                case 25:
                case 26:
                case 29:
                case 31:
                case 32:
                case 57:
                case 60:
                    // These list-style states reset ListScreen's offset rather than Menu's. States
                    // not listed in this switch keep whatever scroll offset they had.
                    ListScreen.scrollPosition = 0;
                    Menu.overlayFrames = 2;
                    break;
            }
        }
        // Updated on every call, so the next call compares against this state.
        lastState = gameVars[3];
    }

    private void drawMessages(Graphics graphics) {
        if (levelData == null) {
            return;
        }
        
        int currentY = 1;
        // In MIDP these arguments are system face, plain style and small size.
        Font font = Font.getFont(0, 0, 8);
        int lineHeight = font.getHeight();
        
        for (int i = 0; i < levelData.length; i++) {
            // A null entry is drawn as "<null>" rather than skipped. A null array draws nothing.
            String text = "<null>";

            if (levelData[i] != null) {
                text = levelData[i];
            }

            int textWidth = font.stringWidth(text);

            // The clip is reset to a fixed 128x160 area for each line, whatever clip the caller
            // set.
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(131584);
            // The backing strip starts one pixel below the row and is 2 pixels shorter than the
            // line, and it runs 150 pixels past the text.
            graphics.fillRect(1, currentY + 1, textWidth + 150, lineHeight - 2);
            graphics.setColor(0xffffff);
            graphics.drawString(text, 1, currentY, 0);

            // Rows overlap by one pixel. With a 13-pixel font, rows start at y = 1, 13, 25.
            currentY += lineHeight - 1;
        }

    }

    /**
     * Always false.
     */
    private static boolean isBlank() {
        return false;
    }

    /**
     * Labels come from Localizer.stringTable, so this must run after that table is filled. Type 1
     * is SCREEN and type 2 is BACK. A lower priority number ranks first.
     */
    private void createCommands() {
        optionsCommand = new Command(Localizer.stringTable[79], 1, 3);
        helpCommand = new Command(Localizer.stringTable[80], 1, 2);
        backCommand = new Command(Localizer.stringTable[78], 2, 3);
        startCommand = new Command(Localizer.stringTable[77], 1, 1);
        helpCommand2 = new Command(Localizer.stringTable[57], 1, 2);
        exitCommand2 = new Command(Localizer.stringTable[56], 1, 1);
        exitCommand = new Command(Localizer.stringTable[66], 1, 2);
        cancelCommand = new Command(Localizer.stringTable[58], 1, 1);

        if(debugMode) {
            cmdExit = new Command(TextResources.instance.getText(3, 8), 1, 1);
        }
    }

    public final String getAppInfo() {
        return Localizer.getInfoText();
    }

    public final String getProperty(String key) {
        // In MIDP, getAppProperty returns null for an absent key.
        return readAppProperty(key);
    }

    public final Display getDisplay() {
        return Display.getDisplay(midlet);
    }

    public final void quit() 
    {
        // running is cleared before notifyDestroyed, so the run loop sees it false. In MIDP,
        // notifyDestroyed does not call destroyApp.
        stopRunning();
        midlet.notifyDestroyed();
    }

    public final void pause() 
    {
        switch(gameVars[3]) 
        {
            // State 13 restarts loops here and then falls through. The playerCount check below
            // excludes 13, so it never restarts twice.
            case 13:
                actors.restartLoops();
                // fall through

            case 10:
            case 11:
                pausedFlag = true;
                gameVars[0] = 2;
                if(playerCount > 1 && gameVars[3] != 13) {
                    actors.restartLoops();
                }
                break;

            default:
                break;
        }
        // Set for every state, including those the switch ignores.
        Menu.overlayFrames = 3;
    }

    public final void resumeGame() 
    {
        switch(gameVars[3]) 
        {
            case 7:
            case 29:
                if(bonusCounter != 0) {
                    gameVars[85] = 500;
                    gameVars[85] = 3600000;
                }
                break;
                
            case 10:
                // With one player, pausing from state 10 jumps to state 11 on page 2 with the
                // cursor at the top. gameVars[0] is set for any player count.
                if(playerCount == 1) {
                    Menu.currentPage = 2;
                    Menu.cursorIndex = 0;
                    gameVars[3] = 11;
                    Menu.repaintNeeded = false;
                    pausedFlag = true;
                }

                gameVars[0] = 2;
                actors.pause();
                break;

            case 11:
                gameVars[0] = 2;
                pausedFlag = true;
                break;

            case 13:
                gameVars[0] = 2;
                actors.clearLoops();
                break;
        }

        // Held keys and a pending command are dropped, so nothing latched before this call is
        // acted on after it.
        gameVars[98] = 0;
        gameVars[8] = 0;
        gameVars[7] = 0;
        gameVars[9] = 0;
        keyMask = 0;
        // As in pause, set whatever the state.
        Menu.overlayFrames = 3;
        pendingCommand = null;
        needsRedraw = false;

    }

    public final void stopRunning() {
        running = false;
    }

    private String readAppProperty(String key) {
        return midlet.getAppProperty(key);
    }

    private static Image loadImage(String path) throws IOException {
        // Loads from the application's resources. A missing path throws IOException.
        return Image.createImage(path);
    }
}
