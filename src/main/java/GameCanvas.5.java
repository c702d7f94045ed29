import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that holds the game state and advances it in stepStateMachine. gameVars[3] selects the
 * screen state, and most transitions set Menu.currentPage and Menu.cursorIndex along with it.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private GameEngine renderer;
    public static boolean paused = false;
    public static boolean gameStarted;
    /**
     * When set, stepStateMachine reads input without updating the key slots in gameVars.
     */
    public static boolean keyConsumed;
    public static boolean musicOn;
    private boolean initialized;
    public Localizer assets;
    public GameController controller;
    public String[] suspendMessages = {"GAME IS SUSPENDED.", 
        "PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME."};
    public SoundPlayer actors;
    public boolean authEnabled;

    // MIDP on-screen softkey commands
    private Command backCommand;
    private Command startCommand;
    private Command optionsCommand;
    private Command helpCommand;
    /**
     * State 23 shows this single-space command in place of backCommand2 while isBlank() holds.
     */
    private Command blankCommand = new Command(" ", 1, 2);
    private Command pendingCommand;
    private Command exitCommand;
    private Command exitCommand2;
    private Command cancelCommand;
    private Command backCommand2;
    private Command cmdExit;

    public static int mapWidth;
    public static int boardHeight;
    public int cellX;
    public int cellY;
    public int cellSize;

    public static final short[] shortTable;
    public static int chaseMode;
    public static int currentLevel;

    public int frameCount = 6;
    /**
     * Level index for each of the frameCount choosable entries. Every value must stay below 21,
     * the length of colIndex and columnMap.
     */
    public int[] frameOffsets = {0, 3, 5, 9, 13, 17};
    /**
     * colIndex and columnMap have one entry per level index 0..20 and supply the first and second
     * arguments of initLevel.
     */
    public int[] columnMap = {0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
    public int[] colIndex = {0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3};
    public static int spareCounter;
    public static final int[][] levelGrid;

    public static byte[] saveData;
    public byte[][] activeBlocks;
    public byte[][] blockShapes = new byte[21][8];
    public byte[][] ghostTiles = new byte[11][4];
    public byte[][] fontGlyphs = new byte[7][8];
    public byte[] dirX;
    public byte[] dirY;
    /**
     * Index 3 is the screen state; 7, 8 and 9 are the current, previous and newly pressed keys.
     */
    public static int[] gameVars;
    public int[][] ghostState = new int[4][16];
    public int countdown2;
    public int cursor;
    public int[] cellFlags; // per-cell flags

    public Graphics graphics;
    public int dotFrameWidth;
    public int inputMask;
    public int lastIndex;
    public Font font;
    public Random random;
    public byte[] levelParams;
    public int[] desiredDirs;
    public int focusIndex;
    public int playerCount;
    public int playerIndex;
    public int inputIndex;
    public int energizerTimer;
    public int bonusTimer;
    public int countdown;
    public int bonusLevel;
    private boolean debugFlag;
    private boolean introShown;
    private byte gameMode;
    private static boolean debugMode;
    public int cursorX;
    public int idleLimit;

    public int keyMask;
    public boolean finished;
    public Vector commands;
    public String[] languageCodes;
    private String nameBuffer;
    private byte menuSelection;
    private boolean keyPressed;

    /**
     * Picks the next direction for a mover at x, y by the squared tile distance from each open
     * neighbouring tile to the target tile.
     */
    private int findNearestDirection(int x, int y, int targetX, int targetY, int currentDir, int flags) {
        int bestDistance = 100000;
        int bestDir = 0;
        int restricted = flags & 0x20;
        for (int dir = 0; dir < 4; dir++) {
            // never reverse, skip blocked tiles, and skip direction 3 when restricted
            if ((currentDir ^ 2) != dir && (tileAt(x, y, dir) & 0xf) < 3 && (restricted == 0 || dir != 3)) {
                // Distances are counted in tiles of 8 units. For x=40, y=16 against a target at
                // 80, 16, the tiles are 5,2 and 10,2; a step with dirX +1 gives dx = -4, dy = 0
                // and distance 16.
                int dx = (x >> 3) + dirX[dir] - (targetX >> 3);
                int dy = (y >> 3) + dirY[dir] - (targetY >> 3);
                int distance = dx * dx + dy * dy;
                // The test is >=, so on a tie the later direction wins. If no direction passes the
                // filter, 0 is returned.
                if (bestDistance >= distance) {
                    bestDistance = distance;
                    bestDir = dir;
                }
            }
        }
        return bestDir;
    }

    private void markSlotState(int slot, boolean flag) {
        int[] state = ghostState[slot];
        // Slot 0 gets 2 while gameVars[14] is set, any slot gets 2 while gameVars[31] is odd, and
        // otherwise the slot gets 1.
        if (gameVars[14] != 0 && slot == 0) {
            state[8] = 2;
        } else if ((gameVars[31] & 1) == 1) {
            state[8] = 2;
        } else {
            state[8] = 1;
        }

        // state[10] is raised only when flag is passed and the slot's state[7] is 1.
        if (flag && state[7] == 1) {
            state[10] = 1;
        }
    }

    /**
     * Multiplayer gate for the menu states. Returns false and resets the session when isDisabled()
     * holds, false while countdown is not Integer.MAX_VALUE, and true otherwise.
     */
    private boolean tickTimer() {
        // countdown is read before isDisabled(), so if it becomes Integer.MAX_VALUE during that
        // call, gameVars[0] is set to 2 on that frame.
        int previous = countdown;
        if (isDisabled()) {
            resetSession();
            return false;
        }
        // Integer.MAX_VALUE in countdown means no countdown is running.
        if (countdown != Integer.MAX_VALUE) {
            return false;
        }
        if (previous != Integer.MAX_VALUE) {
            gameVars[0] = 2;
        }
        return true;
    }

    private void stepStateMachine() {
        // While keyConsumed is set, input is still read but gameVars[7], [8] and [9] keep their
        // values. The zeros written when a choice is confirmed therefore stop that key press from
        // acting on the next screen.
        if (!keyConsumed) {
            gameVars[8] = gameVars[7];
            if (gameVars[3] == 10) {
                // In state 10, readInput() is called one extra time before the call whose value is
                // kept.
                readInput();
            }

            if (gameVars[3] != 23) {
                gameVars[7] = readInput() | keyMask;
                // gameVars[7] holds this frame's keys and gameVars[8] last frame's. gameVars[9]
                // keeps only bits that went from 0 to 1: previous 0x104 and current 0x120 give
                // 0x024 & 0x120 = 0x020.
                gameVars[9] = (gameVars[7] ^ gameVars[8]) & gameVars[7];
            } else {
                gameVars[7] = keyMask;
                // In name entry (state 23) keys come only from keyMask. Bits in 0x1fffffe are
                // edge-detected as usual. The group 0xfe000001 is reported whole whenever it
                // differs from last frame, so a held bit in that group is reported again each time
                // another bit of the group changes.
                int previousKeys = gameVars[8] & 0x1fffffe;
                int keys = keyMask & 0x1fffffe;
                gameVars[9] = (keys ^ previousKeys) & keys;
                int previousHigh = gameVars[8] & 0xfe000001;
                int high;
                if ((high = keyMask & 0xfe000001) != previousHigh) {
                    gameVars[9] |= high;
                }
            }
        } else {
            readInput();
        }

        switch (gameVars[3]) {
            case 3:
                if (pendingCommand == optionsCommand) {
                    Menu.currentPage = 13;
                    Menu.cursorIndex = 0;
                    gameVars[3] = 14;
                    pendingCommand = null;
                    return;
                }
                if (pendingCommand == helpCommand) {
                    Menu.currentPage = 1;
                    Menu.cursorIndex = 0;
                    gameVars[3] = 4;
                    pendingCommand = null;
                    Menu.repaintNeeded = true;
                    return;
                }
                if ((gameVars[9] & 256) == 0 && pendingCommand != cancelCommand && !gameStarted) {
                    return;
                }
                initStage();
                return;
            case 4:
                {
                    int keys = gameVars[9];
                    if (pendingCommand == cancelCommand) {
                        // cancelCommand is handled as a press of key 256, the same bit that starts
                        // play in state 3.
                        keys = 256;
                    }

                    if (pendingCommand == backCommand) {
                        pendingCommand = null;
                        startGame();
                        return;
                    }
                    if (Menu.handleKey(keys)) {
                        pendingCommand = null;
                        String item;
                        if ((item = (String) Menu.items[Menu.currentPage][Menu.cursorIndex]).equals(Localizer.stringTable[91])) {
                            startGame();
                            return;
                        }
                        if (item.equals(Resources.dispatcher.getText(3, 5))) {
                            initStage();
                            return;
                        }
                        if (item.equals(Localizer.stringTable[101])) {
                            gameVars[3] = 52;
                            Menu.currentPage = 15;
                            if (languageCodes.length == 1) {
                                Menu.disabledFlags[15] = new boolean[5];
                                Menu.disabledFlags[15][Menu.indexOfKey(103)] = true;
                            } else {
                                Menu.disabledFlags[15] = null;
                            }

                            Menu.itemMode = true;
                            Menu.cursorIndex = 0;
                            return;
                        }
                        if (item.equals(Localizer.stringTable[119])) {
                            gameVars[3] = 54;
                            Menu.currentPage = 17;
                            Menu.cursorIndex = 0;
                            return;
                        }
                        if (item.equals(Localizer.stringTable[60])) {
                            gameVars[3] = 69;
                            Menu.currentPage = 23;
                            Menu.cursorIndex = 0;
                            if (!introShown) {
                                Menu.disabledFlags[23] = new boolean[3];
                                Menu.disabledFlags[23][Menu.indexOfKey(151)] = true;
                                return;
                            }
                        } else {
                            if (item.equals(Localizer.stringTable[117])) {
                                Resources.dispatcher.dispatch(0, null);
                                return;
                            }
                            if (debugMode && item.equals(Resources.dispatcher.getText(3, 6))) {
                                pendingCommand = null;
                                if (ListScreen.rows[15] != null) {
                                    ListScreen.rows[15] = null;
                                }

                                ListScreen.rows[15] = Localizer.splitLines(Resources.dispatcher.getText(3, 1));
                                ListScreen.rowLoaded[15] = false;
                                ListScreen.currentIndex = 15;
                                gameVars[3] = 74;
                                ListScreen.scrollOffset = 0;
                            }
                        }
                    }
                    return;
                }
            case 5:
            case 32:
                break;
            case 6:
                if (pendingCommand == backCommand2) {
                    pendingCommand = null;
                    // A nonzero saveData[33] opens score attack with gameVars[15] = 4 as its
                    // return point; otherwise state 57 shows text screen 22.
                    if (saveData[33] != 0) {
                        keyPressed = true;
                        gameVars[15] = 4;
                        Menu.currentPage = 6;
                        Menu.cursorIndex = 0;
                        openScoreAttack();
                        return;
                    }
                    gameVars[3] = 57;
                    ListScreen.currentIndex = 22;
                    return;
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    gameVars[3] = 69;
                    Menu.currentPage = 23;
                    return;
                }
                ListScreen.scroll(gameVars[7]);
                return;
            case 10:
                if (playerCount == 1 && pendingCommand == startCommand) {
                    actors.pause();
                    Menu.currentPage = 2;
                    Menu.cursorIndex = 0;
                    gameVars[3] = 11;
                    Menu.repaintNeeded = false;
                    pendingCommand = null;
                    readInput();
                    // Pausing in single player clears the key slots and sets keyConsumed so the
                    // pausing key does not act in the menu. idleLimit is raised to 9999.
                    idleLimit = 9999;
                    gameVars[9] = 0;
                    gameVars[7] = 0;
                    gameVars[8] = 0;
                    keyConsumed = true;
                    return;
                }
                if (countdown == Integer.MAX_VALUE) {
                    updateGameState();
                }

                if (bonusTimer == 0) {
                    // The refilled slots are 0 to 3 for playerCount 1, and 6 to 8 for playerCount
                    // 2 (first = 1 + 5, last = 3 + 5).
                    int first = playerCount - 1;
                    int last = 3;
                    if (playerCount > 1) {
                        first += 5;
                        last += 5;
                    }
                    while (first <= last) {
                        // Math.abs(Integer.MIN_VALUE) stays negative, but & 3 still leaves 0 to 3,
                        // so every entry is a valid direction.
                        desiredDirs[first++] = Math.abs(random.nextInt()) & 3;
                    }
                }

                if (countdown == Integer.MAX_VALUE) {
                    // gameVars[87] sets how many logic steps run per frame; at 0 the board does
                    // not advance this frame.
                    for (int step = 0; step < gameVars[87]; step++) {
                        if (playerCount <= 1) {
                            queueDirection();
                        }

                        // An exception from updateChaser or updateUnits is dropped so the rest of
                        // the step still runs.
                        try {
                            updateChaser();
                        } catch (Exception ignored) {
                        }

                        try {
                            updateUnits();
                        } catch (Exception ignored) {
                        }

                        updateEnemies();
                    }

                    // Happens only once, because gameVars[37] is raised the first time
                    // gameVars[11] reaches 1000.
                    if (playerCount == 1 && gameVars[37] == 0 && gameVars[11] >= 1000) {
                        gameVars[28]++;
                        gameVars[0] = 2;
                        gameVars[37]++;
                        actors.play(4);
                    }

                    if (gameVars[13] == 0) {
                        if (chaseMode == 3 && gameVars[24] == 0) {
                            gameVars[88] = 0;
                            chaseMode = 0;
                        }
                    } else if (gameVars[85] == 0) {
                        gameVars[13] = 0;
                        gameVars[0] = 2;
                    }

                    int roadCell;
                    if (playerCount > 1 && gameVars[1] == 24 && gameVars[4] > boardHeight - 16 && (roadCell = findLastRoad()) > 0) {
                        if (gameVars[97] <= 0) {
                            cellFlags[roadCell] &= ~3;
                            // A cell index maps to column index % (mapWidth + 2) and row index /
                            // (mapWidth + 2), each times 3. With mapWidth 28, cell 95 is column 5,
                            // row 3, drawn at 15, 9.
                            drawTile(graphics, 0, roadCell % (mapWidth + 2) * 3, roadCell / (mapWidth + 2) * 3);
                            gameVars[4]++;
                            gameVars[5]++;
                            gameVars[52] = 1;
                            // gameVars[97] is set to 1800 after the cell is cleared; while it is
                            // above zero the cell only blinks.
                            gameVars[97] = 1800;
                        } else if ((cellFlags[roadCell] & 3) != 2) {
                            // Tile 1 is drawn when gameVars[6] & 3 is 0 and tile 0 when it is 2,
                            // so the cell alternates as gameVars[6] advances. Cells whose low flag
                            // bits are 2 are left alone.
                            if ((gameVars[6] & 3) == 0) {
                                drawTile(graphics, 1, roadCell % (mapWidth + 2) * 3, roadCell / (mapWidth + 2) * 3);
                            } else if ((gameVars[6] & 3) == 2) {
                                drawTile(graphics, 0, roadCell % (mapWidth + 2) * 3, roadCell / (mapWidth + 2) * 3);
                            }
                        }
                    }

                    if ((gameVars[1] == 13 || gameVars[1] == 24) && gameVars[4] >= boardHeight) {
                        gameVars[43] = 0;
                        gameVars[1] = 3;
                    }

                    if (gameVars[12] < 3) {
                        int releaseThreshold;
                        // gameVars[12] counts released slots, at most 3. The first playerCount - 1
                        // releases wait for 200; later ones wait for 4000 while gameVars[25] is
                        // below 2, otherwise 3000.
                        if (gameVars[12] < playerCount - 1) {
                            releaseThreshold = 200;
                        } else if (gameVars[25] < 2) {
                            releaseThreshold = 4000;
                        } else {
                            releaseThreshold = 3000;
                        }
                        if (gameVars[38] == 2) {
                            // A slot is released when gameVars[5] reaches the table entry for this
                            // release or gameVars[29] reaches the threshold. gameVars[29] restarts
                            // at 0 after each release, and only slots 1 to 3 are released here.
                            if (gameVars[5] >= ghostTiles[10][gameVars[12]] || gameVars[29] >= releaseThreshold) {
                                ghostState[1 + gameVars[12]++][11] = 1;
                                gameVars[29] = 0;
                            }
                        } else if (gameVars[5] >= ghostTiles[levelParams[7]][gameVars[12]] || gameVars[29] >= releaseThreshold) {
                            ghostState[1 + gameVars[12]++][11] = 1;
                            gameVars[29] = 0;
                        }
                    }

                    // There are at most 7 phases. Each threshold is a table entry times 1000, so
                    // an entry of 7 needs gameVars[32] >= 7000.
                    if (gameVars[31] < 7 && gameVars[32] >= fontGlyphs[levelParams[3] + 4][gameVars[31]] * 1000) {
                        gameVars[31]++;
                        // Slots in state 1 or 2 are marked again so they follow the new phase; an
                        // odd gameVars[31] gives state 2.
                        for (int slot = 0; slot < 4; slot++) {
                            if (ghostState[slot][8] == 1 || ghostState[slot][8] == 2) {
                                markSlotState(slot, true);
                            }
                        }
                    }

                    // gameVars[33] becomes 1 when any slot has entry 7 equal to 2, and 0
                    // otherwise.
                    int anyInState2 = 0;
                    for (int slot = 0; slot < 4; slot++) {
                        if (ghostState[slot][7] == 2) {
                            anyInState2 = 1;
                        }
                    }

                    gameVars[33] = anyInState2;
                    int total = 0;
                    for (int slot = 0; slot < 4; slot++) {
                        total += ghostState[slot][14];
                    }

                    // Cleared every frame; set again below only in multiplayer when no slot has a
                    // nonzero entry 14.
                    gameVars[14] = 0;
                    if (playerCount > 1 && total == 0) {
                        // The loop runs upward and overwrites, so the highest level whose limit is
                        // met wins. With boardHeight 100 and levelParams[1..2] of 10 and 5,
                        // gameVars[4] = 96 gives 2, 92 gives 1 and 89 gives 0.
                        for (int level = 1; level < 3; level++) {
                            if (gameVars[4] >= boardHeight - levelParams[level]) {
                                gameVars[14] = level;
                            }
                        }
                    }

                    if (inputIndex != 4) {
                        int target;
                        if (ghostState[inputIndex][15] > 0) {
                            target = 33;
                        } else {
                            target = 21;
                        }

                        int value;
                        // gameVars[89] moves one step per frame toward 33 when the slot's entry 15
                        // is positive, otherwise toward 21, and never jumps.
                        if ((value = gameVars[89]) < target) {
                            value++;
                        } else if (value > target) {
                            value--;
                        }
                        gameVars[89] = value;
                        return;
                    }
                }
                return;
            case 11:
                {
                    if (playerCount > 1) {
                        int previous = countdown;
                        if (isDisabled()) {
                            resetSession();
                            return;
                        }

                        if (countdown != Integer.MAX_VALUE) {
                            return;
                        }

                        if (previous != Integer.MAX_VALUE) {
                            gameVars[0] = 2;
                        }

                        int mask;
                        // In multiplayer the pause menu reads currentInputMask(): 32 acts as back
                        // (resume) and 4 as cancel.
                        if ((mask = currentInputMask()) == 32) {
                            pendingCommand = backCommand;
                        } else if (mask == 4) {
                            pendingCommand = cancelCommand;
                        }
                    }

                    if (pendingCommand == backCommand) {
                        pendingCommand = null;
                        finished = false;
                        countdown2 = 0;
                        if (playerCount > 1) {
                            // Resuming copies lastIndex back into inputMask and then sets
                            // lastIndex to -1.
                            inputMask = lastIndex;
                            lastIndex = -1;
                        }

                        gameVars[3] = 10;
                        gameVars[0] = 2;
                        actors.restartLoops();
                        pendingCommand = null;
                        Menu.repaintNeeded = true;
                        return;
                    }
                    int keys = gameVars[9];
                    if (pendingCommand == cancelCommand) {
                        keys = 256;
                    }

                    if (Menu.handleKey(keys)) {
                        pendingCommand = null;
                        String item;
                        if ((item = (String) Menu.items[Menu.currentPage][Menu.cursorIndex]).equals(Localizer.stringTable[98])) {
                            finished = false;
                            countdown2 = 0;
                            if (playerCount > 1) {
                                inputMask = lastIndex;
                                lastIndex = -1;
                            } else {
                                inputMask = 0;
                            }

                            gameVars[3] = 10;
                            gameVars[0] = 2;
                            actors.restartLoops();
                            pendingCommand = null;
                            Menu.repaintNeeded = true;
                            return;
                        }
                        if (item.equals(Localizer.stringTable[101])) {
                            gameVars[3] = 52;
                            Menu.currentPage = 15;
                            Menu.itemMode = true;
                            Menu.cursorIndex = 0;
                            return;
                        }
                        if (item.equals(Localizer.stringTable[119])) {
                            gameVars[3] = 54;
                            Menu.currentPage = 17;
                            Menu.cursorIndex = 0;
                            return;
                        }
                        if (item.equals(Localizer.stringTable[91])) {
                            Menu.currentPage = 4;
                            Menu.cursorIndex = 0;
                            gameVars[3] = 18;
                            gameVars[9] = 0;
                            gameVars[7] = 0;
                            gameVars[8] = 0;
                            keyConsumed = true;
                            readInput();
                        }
                    }
                    return;
                }
            case 12:
                if (playerCount > 1) {
                    if (isDisabled()) {
                        resetSession();
                        return;
                    }

                    if (countdown != Integer.MAX_VALUE) {
                        return;
                    }

                    gameVars[9] = currentInputMask();
                }

                if (pendingCommand == cancelCommand) {
                    gameVars[9] = 256;
                    pendingCommand = null;
                }

                if (pendingCommand == backCommand) {
                    System.gc();
                    startGame();
                    return;
                }
                // While gameVars[85] is above 2000 the entry is still being chosen; once it reads
                // 0 the chosen entry is loaded.
                if (gameVars[85] > 2000) {
                    int keys = gameVars[9];
                    // Keys 4 and 32 step bonusLevel down and up within 0..frameCount-1. Key 256 or
                    // gameStarted ends the choice by setting gameVars[85] to 2000.
                    int previousLevel = bonusLevel;
                    if ((keys & 256) == 0 && !gameStarted) {
                        if ((keys & 4) != 0) {
                            if (bonusLevel > 0) {
                                --bonusLevel;
                            }
                        } else if ((keys & 32) != 0 && bonusLevel < frameCount - 1) {
                            ++bonusLevel;
                        }
                    } else {
                        gameStarted = false;
                        gameVars[85] = 2000;
                    }

                    if (previousLevel != bonusLevel) {
                        // The offset is 1 + bonusLevel * 4, so 9 for bonusLevel 2.
                        gameVars[47] = readBits(saveData, 1 + (bonusLevel << 2), 4);
                        return;
                    }
                    return;
                }
                if (gameVars[85] == 0) {
                    // bonusLevel picks a level index from frameOffsets, which then indexes
                    // colIndex and columnMap. bonusLevel 4 gives level 13 and initLevel(2, 4).
                    initLevel(colIndex[frameOffsets[bonusLevel]], columnMap[frameOffsets[bonusLevel]]);
                    currentLevel = frameOffsets[bonusLevel];
                    if (playerCount > 1) {
                        finished = false;
                        setIdleTimer();
                    }

                    System.gc();
                }
                return;
            case 13:
                if (countdown == Integer.MAX_VALUE) {
                    updateGameState();
                }

                if (playerCount > 1) {
                    int previous = countdown;
                    if (isDisabled()) {
                        resetSession();
                        return;
                    }

                    if (countdown == Integer.MAX_VALUE && previous != Integer.MAX_VALUE) {
                        gameVars[0] = 2;
                        return;
                    }
                }
                return;
            case 14:
                {
                    int keys = gameVars[9];
                    if (pendingCommand == cancelCommand) {
                        keys = 256;
                    }

                    // Back only changes the state here; Menu.handleKey still runs on this frame.
                    if (pendingCommand == backCommand) {
                        pendingCommand = null;
                        gameVars[3] = 3;
                    }

                    if (Menu.handleKey(keys)) {
                        pendingCommand = null;
                        // Cursor 1 stops the application; any other choice calls startGame().
                        if (Menu.cursorIndex == 1) {
                            stopRunning();
                            return;
                        }
                        startGame();
                    }
                    return;
                }
            case 16:
                {
                    if (playerCount > 1) {
                        if (isDisabled()) {
                            resetSession();
                            return;
                        }

                        if (countdown != Integer.MAX_VALUE) {
                            return;
                        }

                        gameVars[9] = currentInputMask();
                    }

                    int keys = gameVars[9];
                    if (pendingCommand == cancelCommand) {
                        keys = 256;
                    }

                    if (pendingCommand == backCommand) {
                        pendingCommand = null;
                        finished = false;
                        countdown2 = 0;
                        if (playerCount > 1) {
                            inputMask = lastIndex;
                            lastIndex = -1;
                        }

                        gameVars[3] = 10;
                        gameVars[0] = 2;
                        actors.restartLoops();
                        pendingCommand = null;
                        Menu.repaintNeeded = true;
                        return;
                    }
                    if (Menu.handleKey(keys)) {
                        pendingCommand = null;
                        String item;
                        if ((item = (String) Menu.items[Menu.currentPage][Menu.cursorIndex]).equals(Localizer.stringTable[98])) {
                            finished = false;
                            countdown2 = 0;
                            if (playerCount > 1) {
                                inputMask = lastIndex;
                                lastIndex = -1;
                            }

                            gameVars[3] = 10;
                            gameVars[0] = 2;
                            actors.restartLoops();
                            pendingCommand = null;
                            Menu.repaintNeeded = true;
                            return;
                        }
                        if (item.equals(Localizer.stringTable[101])) {
                            gameVars[3] = 52;
                            Menu.currentPage = 15;
                            Menu.itemMode = true;
                            Menu.cursorIndex = 0;
                            return;
                        }
                        if (item.equals(Localizer.stringTable[119])) {
                            gameVars[3] = 54;
                            Menu.currentPage = 17;
                            Menu.cursorIndex = 0;
                            return;
                        }
                        if (item.equals(Localizer.stringTable[91])) {
                            Menu.currentPage = 4;
                            Menu.cursorIndex = 0;
                            gameVars[3] = 18;
                        }
                    }
                    return;
                }
            case 17:
                if (playerCount > 1) {
                    if (isDisabled()) {
                        resetSession();
                        return;
                    }

                    if (countdown != Integer.MAX_VALUE) {
                        return;
                    }

                    // In multiplayer, key 256 closes the text screen.
                    if (currentInputMask() == 256) {
                        pendingCommand = backCommand;
                    }
                }
                break;
            case 18:
                {
                    if (playerCount > 1) {
                        if (isDisabled()) {
                            resetSession();
                            return;
                        }

                        if (countdown != Integer.MAX_VALUE) {
                            return;
                        }

                        int mask = currentInputMask();
                        // In multiplayer with musicOn off, key 32 resumes play directly.
                        if (!musicOn && (mask & 32) != 0) {
                            finished = false;
                            countdown2 = 0;
                            if (playerCount > 1) {
                                inputMask = lastIndex;
                                lastIndex = -1;
                            }

                            gameVars[3] = 10;
                            gameVars[0] = 2;
                            actors.restartLoops();
                            pendingCommand = null;
                            Menu.repaintNeeded = true;
                            return;
                        }
                    }

                    int keys = gameVars[9];
                    if (pendingCommand == cancelCommand) {
                        keys = 256;
                    }

                    if (pendingCommand == backCommand) {
                        pendingCommand = null;
                        if (!musicOn && playerCount != 1) {
                            Menu.currentPage = 18;
                        } else {
                            Menu.currentPage = 2;
                        }

                        Menu.cursorIndex = Menu.indexOfKey(91);
                        gameVars[3] = 11;
                    }

                    if (Menu.handleKey(keys)) {
                        pendingCommand = null;
                        if (Menu.cursorIndex == 1) {
                            startGame();
                            return;
                        }
                        if (!musicOn && playerCount != 1) {
                            Menu.currentPage = 18;
                        } else {
                            Menu.currentPage = 2;
                        }

                        Menu.cursorIndex = Menu.indexOfKey(91);
                        gameVars[3] = 11;
                        Menu.repaintNeeded = false;
                    }
                    return;
                }
            case 23:
                {
                    if (pendingCommand == backCommand) {
                        gameVars[9] = 0;
                        gameVars[7] = 0;
                        gameVars[8] = 0;
                        keyConsumed = true;
                        // gameVars[15] records where name entry was opened from: 52 returns to the
                        // options page, otherwise keyPressed chooses page 1 or page 5.
                        if (gameVars[15] == 52) {
                            Menu.currentPage = 15;
                            Menu.itemMode = true;
                            Menu.cursorIndex = Menu.indexOfKey(59);
                            gameVars[3] = 52;
                        } else if (keyPressed) {
                            keyPressed = false;
                            Menu.currentPage = 1;
                            Menu.cursorIndex = Menu.indexOfKey(60);
                            gameVars[3] = 4;
                        } else {
                            Menu.currentPage = 5;
                            Menu.cursorIndex = 1;
                            gameVars[3] = 22;
                        }

                        pendingCommand = null;
                        return;
                    }

                    boolean blank;
                    // A change in isBlank() since the last frame sets Menu.overlayFrames to 1. The
                    // left softkey shows blankCommand while blank and backCommand2 otherwise.
                    if ((blank = isBlank()) != initialized) {
                        Menu.overlayFrames = 1;
                    }

                    initialized = blank;
                    if (blank && (Command) commands.firstElement() != blankCommand) {
                        setCommands(blankCommand, backCommand);
                    } else if (!blank && (Command) commands.firstElement() == blankCommand) {
                        setCommands(backCommand2, backCommand);
                    }

                    int keys = gameVars[9];
                    if (pendingCommand == backCommand2) {
                        keys = 256;
                    }

                    // && binds tighter than ||. Editing goes on while neither backCommand2 nor key
                    // 256 arrived and Menu.dirty is clear, and always while isBlank() holds, so
                    // the name is never committed while blank.
                    if (pendingCommand != backCommand2 && (gameVars[9] & 256) == 0 && !Menu.dirty || blank) {
                        CursorPosition.handleKey(keys);
                        pendingCommand = null;
                    } else {
                        pendingCommand = null;
                        gameVars[9] = 0;
                        gameVars[7] = 0;
                        gameVars[8] = 0;
                        keyConsumed = true;
                        char[] nameChars = CursorPosition.text;
                        String name = new String(nameChars).trim();

                        // The first 7 characters are blanked and the trimmed name is copied back
                        // from position 0, so "  AB   " is stored as "AB     ". These 7 characters
                        // at saveData offset 36 are the field state 71 unpacks.
                        for (int pos = 6; pos >= 0; pos--) {
                            nameChars[pos] = ' ';
                        }

                        name.getChars(0, name.length(), nameChars, 0);
                        keyMask = 0;
                        packChars(nameChars, 0, saveData, 36);
                        saveRecord();
                        if (keyPressed && debugFlag) {
                            Menu.itemMode = false;
                            Menu.currentPage = 22;
                            Menu.cursorIndex = 0;
                            gameVars[3] = 56;
                            Menu.overlayFrames = 2;
                            repaint();
                            serviceRepaints();
                            // The score sent is 10 times the value read at saveData position 1.
                            // menuSelection is cleared first, and state 56 acts once it becomes
                            // nonzero.
                            int score = readBits(saveData, 1, 4) * 10;
                            menuSelection = 0;
                            Resources.dispatcher.dispatch(1, new Object[]{new Integer(0), name, new Integer(score), new Integer(10)});
                        } else {
                            if (gameVars[15] != 52) {
                                Menu.currentPage = 7;
                                Menu.cursorIndex = 0;
                                gameVars[3] = 24;
                                return;
                            }

                            Menu.currentPage = 15;
                            Menu.itemMode = true;
                            Menu.cursorIndex = Menu.indexOfKey(59);
                            gameVars[3] = 52;
                            if (gameVars[1] != 23) {
                                return;
                            }

                            gameVars[15] = 2;
                        }
                    }
                    return;
                }
            case 52:
                {
                    // The multiplayer timer gate applies only when Menu.repaintNeeded is false.
                    if (!Menu.repaintNeeded && playerCount > 1 && !tickTimer()) {
                        return;
                    }

                    int keys = gameVars[9];
                    if (pendingCommand == cancelCommand) {
                        keys = 256;
                        pendingCommand = null;
                    }

                    if (pendingCommand == backCommand) {
                        // Menu.repaintNeeded tells where this page was opened from: true returns
                        // to page 1 in state 4, false to page 2 in state 11.
                        Menu.currentPage = Menu.repaintNeeded ? 1 : 2;
                        Menu.cursorIndex = Menu.indexOfKey(101);
                        gameVars[3] = Menu.repaintNeeded ? 4 : 11;
                        pendingCommand = null;
                        return;
                    }
                    if (Menu.handleKey(keys)) {
                        String item;
                        if ((item = (String) Menu.items[Menu.currentPage][Menu.cursorIndex]).equals(Localizer.stringTable[104])) {
                            Menu.items[15][Menu.cursorIndex] = Localizer.stringTable[105];
                            Menu.clearCounters();
                            // gameVars[40] is 1 with sound muted and 2 with sound on, and
                            // saveData[0] keeps the same value.
                            gameVars[40] = 1;
                            actors.mute();
                            saveData[0] = (byte) gameVars[40];
                            return;
                        }
                        if (item.equals(Localizer.stringTable[105])) {
                            Menu.items[15][Menu.cursorIndex] = Localizer.stringTable[104];
                            Menu.clearCounters();
                            gameVars[40] = 2;
                            actors.resume();
                            saveData[0] = (byte) gameVars[40];
                            actors.reset();
                            actors.play(2);
                            return;
                        }
                        if (item.equals(Localizer.stringTable[59])) {
                            gameVars[15] = 52;
                            if (debugFlag) {
                                keyPressed = false;
                            }

                            openScoreAttack();
                            return;
                        }
                        if (item.equals(Localizer.stringTable[103])) {
                            gameVars[3] = 55;
                            Menu.labels[0] = new String[]{Localizer.stringTable[103]};
                            Menu.currentPage = 0;
                            // saveData[35] holds the chosen language index. A value of -1, or an
                            // index past languageCodes, falls back to cursor 1.
                            if (saveData[35] != -1 && saveData[35] < languageCodes.length) {
                                Menu.cursorIndex = saveData[35];
                                return;
                            }
                            Menu.cursorIndex = 1;
                            return;
                        }
                        if (item.equals(Localizer.stringTable[102])) {
                            gameVars[3] = 53;
                            Menu.currentPage = 16;
                            Menu.cursorIndex = 0;
                        }
                    }
                    return;
                }
            case 53:
                {
                    int keys = gameVars[9];
                    if (pendingCommand == cancelCommand) {
                        keys = 256;
                    }

                    if (pendingCommand == backCommand) {
                        Menu.currentPage = 15;
                        Menu.itemMode = true;
                        Menu.cursorIndex = Menu.indexOfKey(102);
                        gameVars[3] = 52;
                        pendingCommand = null;
                        return;
                    }
                    if (Menu.handleKey(keys)) {
                        String item;
                        if ((item = (String) Menu.items[Menu.currentPage][Menu.cursorIndex]).equals(Localizer.stringTable[56])) {
                            if (debugFlag) {
                                nameBuffer = "";

                                for (int index = 0; index < Menu.items[1].length; index++) {
                                    // With debugFlag, clearing the save also puts key 60 back
                                    // wherever page 1 shows key 128.
                                    if (Menu.items[1][index].equals(Localizer.stringTable[128])) {
                                        Menu.items[1][index] = Localizer.stringTable[60];
                                        break;
                                    }
                                }
                            }

                            buildSaveData();
                            saveRecord();
                            startGame();
                            return;
                        }
                        if (item.equals(Localizer.stringTable[66])) {
                            Menu.currentPage = 15;
                            Menu.itemMode = true;
                            Menu.cursorIndex = Menu.indexOfKey(102);
                            gameVars[3] = 52;
                        }
                    }
                    return;
                }
            case 54:
                {
                    if (!Menu.repaintNeeded && playerCount > 1 && !tickTimer()) {
                        return;
                    }

                    int keys = gameVars[9];
                    if (pendingCommand == cancelCommand) {
                        keys = 256;
                    }

                    if (pendingCommand == backCommand) {
                        Menu.currentPage = Menu.repaintNeeded ? 1 : 2;
                        Menu.cursorIndex = Menu.indexOfKey(119);
                        gameVars[3] = Menu.repaintNeeded ? 4 : 11;
                        pendingCommand = null;
                        return;
                    }
                    if (Menu.handleKey(keys)) {
                        // The chosen entry becomes the text screen index. cellX, cellY and
                        // cellSize store state 54, page 17 and -2 (keep the cursor) for the shared
                        // back handling at the end.
                        ListScreen.currentIndex = Menu.cursorIndex;
                        cellY = 17;
                        cellSize = -2;
                        cellX = 54;
                        gameVars[3] = 5;
                    }
                    return;
                }
            case 55:
                {
                    if (!Menu.repaintNeeded && playerCount > 1 && !tickTimer()) {
                        return;
                    }

                    int keys = gameVars[9];
                    if (pendingCommand == cancelCommand) {
                        keys = 256;
                    }

                    if (pendingCommand == backCommand) {
                        Menu.currentPage = 15;
                        Menu.itemMode = true;
                        Menu.cursorIndex = Menu.indexOfKey(103);
                        gameVars[3] = 52;
                        pendingCommand = null;
                        return;
                    }
                    if (Menu.handleKey(keys)) {
                        gameVars[42] = 0;
                        repaint();
                        // serviceRepaints() waits until the queued paint has run, so each stage of
                        // the language switch is painted before the next step begins.
                        serviceRepaints();
                        if (saveData[35] != Menu.cursorIndex) {
                            saveData[35] = (byte) Menu.cursorIndex;
                            saveRecord();
                            repaint();
                            serviceRepaints();
                            // The new index is saved first, then the strings, commands, wrapped
                            // text, sound label and renderer are rebuilt in that order. The
                            // wrapping reads the Localizer arrays, so it must follow the new
                            // Localizer.
                            this.assets = new Localizer(languageCodes[Menu.cursorIndex], Resources.dispatcher.getBundle(0), debugFlag, debugMode);
                            repaint();
                            serviceRepaints();
                            createCommands();
                            repaint();
                            serviceRepaints();
                            int width = gameVars[59];
                            int height = gameVars[60];
                            Menu.wrapAll(font, width - 2, height);
                            // Text is rewrapped to the width in gameVars[59]: minus 2 for menus
                            // and minus 14 for the two string arrays.
                            Localizer.stringArrays[4] = Localizer.wrapLines(Localizer.stringArrays[4], width - 14);
                            Localizer.stringArrays[5] = Localizer.wrapLines(Localizer.stringArrays[5], width - 14);
                            if (gameVars[40] == 2) {
                                // The sound item at page 15 slot 0 is set again to match
                                // gameVars[40].
                                Menu.items[15][0] = Localizer.stringTable[104];
                            } else {
                                Menu.items[15][0] = Localizer.stringTable[105];
                            }

                            if (debugFlag) {
                                int savedPage = Menu.currentPage;
                                Menu.currentPage = 1;
                                int index;
                                // With debugFlag, page 1 may show key 128 where key 60 belongs,
                                // and whichever is present is reset to 60. indexOfKey looks at
                                // Menu.currentPage, hence the brief switch to page 1.
                                if ((index = Menu.indexOfKey(128)) == -1) {
                                    index = Menu.indexOfKey(60);
                                }

                                Menu.items[1][index] = Localizer.stringTable[60];
                                Menu.currentPage = savedPage;
                            }

                            Menu.clearCounters();
                            if (this.renderer != null) {
                                this.renderer = null;
                            }

                            this.renderer = new GameEngine(this, 70, gameVars[59], gameVars[60], actors);
                        }

                        Menu.currentPage = 15;
                        Menu.itemMode = true;
                        Menu.cursorIndex = Menu.indexOfKey(103);
                        gameVars[3] = 52;
                        pendingCommand = null;
                        Menu.overlayFrames = 1;
                    }
                    return;
                }
            case 56:
                if (pendingCommand == backCommand) {
                    Menu.itemMode = true;
                    pendingCommand = null;
                    Menu.currentPage = 1;
                    Menu.cursorIndex = Menu.indexOfKey(60);
                    gameVars[3] = 4;
                }

                // menuSelection 1 accepts, 3 and 4 open text screens 21 and 19, and any other
                // nonzero value opens text screen 20.
                if (menuSelection != 0) {
                    Menu.itemMode = true;
                    if (menuSelection == 1) {
                        // nameBuffer must be longer than 2 characters; otherwise the flow goes
                        // back to page 23.
                        if (nameBuffer != null && nameBuffer.length() > 2) {
                            saveData[33] = 0;
                            saveData[34] = 1;
                            parseConfig(nameBuffer);
                            gameMode = 1;
                            gameVars[3] = 58;
                        } else {
                            gameVars[3] = 69;
                            Menu.currentPage = 23;
                        }
                    } else {
                        // Closing the text screen returns to state 4, page 1, with the cursor on
                        // key 60.
                        cellX = 4;
                        cellSize = 60;
                        cellY = 1;
                        gameVars[3] = 5;
                        if (menuSelection != 2) {
                            if (menuSelection == 3) {
                                ListScreen.currentIndex = 21;
                            } else if (menuSelection == 4) {
                                ListScreen.currentIndex = 19;
                            } else if (menuSelection == 0) {
                                ListScreen.currentIndex = 18;
                            } else {
                                ListScreen.currentIndex = 20;
                            }
                        } else {
                            ListScreen.currentIndex = 20;
                        }
                    }

                    saveRecord();
                    return;
                }
                return;
            case 57:
                if (pendingCommand == backCommand) {
                    gameVars[3] = 69;
                    Menu.currentPage = 23;
                    pendingCommand = null;
                    return;
                }
                return;
            case 58:
                if (pendingCommand == backCommand) {
                    gameVars[3] = 69;
                    Menu.currentPage = 23;
                    Menu.cursorIndex = gameMode;
                    Menu.clearCounters();
                    pendingCommand = null;
                    return;
                }
                ListScreen.scroll(gameVars[7]);
                return;
            case 69:
                {
                    int keys = gameVars[9];
                    if (pendingCommand == cancelCommand) {
                        keys = 256;
                    }

                    boolean selected;
                    if (!(selected = Menu.handleKey(keys)) && pendingCommand != cancelCommand) {
                        if (selected || pendingCommand == backCommand) {
                            pendingCommand = null;
                            gameVars[3] = 4;
                            Menu.currentPage = 1;
                            Menu.cursorIndex = Menu.indexOfKey(60);
                        }
                    } else {
                        pendingCommand = null;
                        switch (Menu.cursorIndex) {
                            case 0:
                                // Item 1 of page 24 stays disabled until saveData[34] is set,
                                // which states 56 and 72 do.
                                if (saveData[34] == 0) {
                                    Menu.disabledFlags[24] = new boolean[2];
                                    Menu.disabledFlags[24][1] = true;
                                } else {
                                    Menu.disabledFlags[24] = null;
                                }

                                gameVars[3] = 70;
                                Menu.currentPage = 24;
                                Menu.cursorIndex = 0;
                                break;
                            case 1:
                                gameVars[3] = 6;
                                pendingCommand = null;
                                keyPressed = true;
                                ListScreen.currentIndex = 24;
                                ListScreen.rowLoaded[24] = false;
                                break;
                            case 2:
                                pendingCommand = null;
                                gameVars[3] = 73;
                                ListScreen.currentIndex = 24;
                                ListScreen.rowLoaded[24] = false;
                                return;
                            default:
                                return;
                        }
                    }
                    return;
                }
            case 70:
                {
                    int keys = gameVars[9];
                    if (pendingCommand == cancelCommand) {
                        keys = 256;
                    }

                    boolean selected;
                    if (!(selected = Menu.handleKey(keys)) && pendingCommand != cancelCommand) {
                        if (selected || pendingCommand == backCommand) {
                            pendingCommand = null;
                            gameVars[3] = 69;
                            Menu.currentPage = 23;
                            Menu.cursorIndex = 0;
                        }
                    } else {
                        pendingCommand = null;
                        switch (Menu.cursorIndex) {
                            case 0:
                                gameVars[3] = 71;
                                ListScreen.currentIndex = 24;
                                ListScreen.rowLoaded[24] = false;
                                return;
                            case 1:
                                parseConfig(nameBuffer);
                                gameMode = 0;
                                gameVars[3] = 58;
                                break;
                            default:
                                return;
                        }
                    }
                    return;
                }
            case 71:
                if (pendingCommand == backCommand2) {
                    pendingCommand = null;
                    Menu.itemMode = false;
                    gameVars[3] = 72;
                    Menu.currentPage = 25;
                    Menu.cursorIndex = 0;
                    Menu.overlayFrames = 2;
                    repaint();
                    serviceRepaints();
                    int score = readBits(saveData, 1, 4) * 10;
                    char[] nameChars = new char[7];
                    // Reads the 7-character name field at saveData offset 36 written in state 23.
                    unpackChars(saveData, 36, nameChars, 0);
                    String name = new String(nameChars).trim();
                    menuSelection = 0;
                    // A nonzero score with a non-empty name is sent with mode 1; otherwise mode 2
                    // is sent with an extra trailing 0.
                    if (score != 0 && !name.equals("")) {
                        Resources.dispatcher.dispatch(1, new Object[]{new Integer(1), name, new Integer(score), new Integer(10)});
                        return;
                    }
                    Resources.dispatcher.dispatch(1, new Object[]{new Integer(2), name, new Integer(score), new Integer(10), new Integer(0)});
                    return;
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    gameVars[3] = 70;
                    Menu.currentPage = 24;
                    return;
                }
                ListScreen.scroll(gameVars[7]);
                return;
            case 72:
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    Menu.itemMode = true;
                    Menu.cursorIndex = 0;
                    gameVars[3] = 69;
                    Menu.currentPage = 23;
                }

                if (menuSelection != 0) {
                    Menu.itemMode = true;
                    if (menuSelection == 1) {
                        saveData[34] = 1;
                        parseConfig(nameBuffer);
                        gameMode = 0;
                        gameVars[3] = 58;
                    } else {
                        cellX = 4;
                        cellSize = 60;
                        cellY = 1;
                        gameVars[3] = 5;
                        if (menuSelection != 2) {
                            if (menuSelection == 3) {
                                ListScreen.currentIndex = 21;
                            } else if (menuSelection == 4) {
                                ListScreen.currentIndex = 19;
                            } else if (menuSelection == 0) {
                                ListScreen.currentIndex = 18;
                            } else {
                                ListScreen.currentIndex = 20;
                            }
                        } else {
                            ListScreen.currentIndex = 20;
                        }
                    }

                    saveRecord();
                    return;
                }
                return;
            case 73:
                if (pendingCommand == backCommand2) {
                    pendingCommand = null;
                    String link = readAppProperty("NAMCO-WAP-LINK");
                    // Nothing is opened for an empty property; any Throwable from opening it is
                    // dropped and the screen stays.
                    if (!"".equals(link)) {
                        try {
                            openUrlInBackground(link);
                            return;
                        } catch (Throwable ignored) {
                        }
                    }
                    return;
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    gameVars[3] = 69;
                    Menu.currentPage = 23;
                    return;
                }
                ListScreen.scroll(gameVars[7]);
                return;
            case 74:
                if (pendingCommand == cmdExit) {
                    pendingCommand = null;
                    ListScreen.currentIndex = 17;
                    ListScreen.rowLoaded[17] = false;
                    ListScreen.scrollOffset = 0;
                    gameVars[3] = 76;
                    return;
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    gameVars[3] = 4;
                    Menu.currentPage = 1;
                    Menu.cursorIndex = Menu.items[Menu.currentPage].length - 1;
                    return;
                }
                ListScreen.scroll(gameVars[7]);
                return;
            case 75:
                if (pendingCommand == backCommand2) {
                    pendingCommand = null;
                    // Starts level 0 for one player with blockShapes as the active blocks.
                    activeBlocks = blockShapes;
                    playerCount = 1;
                    bonusTimer = 0;
                    countdown2 = 50;
                    currentLevel = 0;
                    initLevel(colIndex[currentLevel], columnMap[currentLevel]);
                    return;
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    gameVars[3] = 4;
                    Menu.currentPage = 1;
                    return;
                }
                ListScreen.scroll(gameVars[7]);
                return;
            case 76:
                if (pendingCommand == backCommand2) {
                    pendingCommand = null;
                    Resources.dispatcher.dispatch(3, new Object[]{new Integer(2)});
                    return;
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    Menu.currentPage = 1;
                    Menu.cursorIndex = Menu.items[Menu.currentPage].length - 1;
                    gameVars[3] = 4;
                    return;
                }
                ListScreen.scroll(gameVars[7]);
                return;
            default:
                return;
        }

        // shared handling for the scrolling text screens
        if (!Menu.repaintNeeded && playerCount > 1) {
            // The result is ignored: in multiplayer the countdown keeps running while a text
            // screen is open, but scrolling is not held back.
            tickTimer();
        }
        if (pendingCommand == backCommand) {
            // cellY is the page and cellX the state to return to. cellSize -1 puts the cursor at
            // 0, -2 leaves it where it is, and any other value is a key passed to indexOfKey.
            Menu.currentPage = cellY;
            if (cellSize == -1) {
                Menu.cursorIndex = 0;
            } else if (cellSize != -2) {
                Menu.cursorIndex = Menu.indexOfKey(cellSize);
            }
            gameVars[3] = cellX;
            ListScreen.scrollOffset = 0;
            pendingCommand = null;
            return;
        }
        ListScreen.scroll(gameVars[7]);
    }
}
