import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public final class GameCanvas extends Canvas implements Runnable {
    private GameEngine renderer;

    public static boolean paused = false;
    public static boolean gameStarted;
    public static boolean musicOn;
    private boolean initialized;

    public Localizer assets;
    public String[] suspendMessages = {"GAME IS SUSPENDED.", "PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME."};
    public SoundPlayer actors;

    public int bonusThreshold;
    public boolean bonusEnabled;

    private Command startCommand;
    private Command pendingCommand;
    private Command exitCommand;
    private Command exitCommand2;

    public static int mapWidth;
    public static int mapHeight;

    public static int lineOffset;
    public static int boardHeight;

    public static final short[][] cellPositions;

    public static final short[] charWidths;

    public static final int[] speedTable;
    public int[][] entryCounts = new int[4][2];

    public static int chaseMode;

    public static int currentLevel;

    public byte[][] blockData = new byte[2][2];

    public int[] columnMap = {
        0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5
    };
    public int[] colIndex = {
        0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3
    };

    public static final int[][] levelGrid;
    public static byte[] saveData;
    public static byte[] mapData;

    public byte[][] activeBlocks;
    public byte[][] ghostTiles = new byte[11][4];

    public static int[] gameVars;
    public int[][] ghostState = new int[4][16];

    public int cursor;
    public int[] cellFlags;
    public int boxHeight = 0;
    public int dotFrameWidth;
    public int animIndex = 0;
    public int inputMask;
    public int lastIndex;
    public Random random;
    public byte[] levelParams;
    public int[] desiredDirs;

    public int playerCount;

    public int playerIndex;

    public int bonusTimer;
    public int countdown;

    public int bonusLevel;
    public int currentLevelIndex;

    public byte[][] frameQueue;
    private boolean debugFlag;

    private static boolean debugMode;
    private static int extendedThreshold;

    public long frameStart;

    public boolean finished;

    private void initLevel(int level, int param) {
        this.frameStart = System.currentTimeMillis();
        gameVars[100] = 0;
        gameVars[1] = 0;
        gameVars[35] = 0;
        gameVars[75] = 0;
        gameVars[6] = 0;
        gameVars[4] = 0;
        gameVars[25] = 0;
        gameVars[34] = 0;
        gameVars[52] = 0;
        gameVars[11] = 0;
        gameVars[37] = 0;
        gameVars[23] = 0;
        this.playerIndex = 0;
        // levelParams aliases activeBlocks[level], so writes through it change that row.
        this.levelParams = this.activeBlocks[level];
        gameVars[34] = level;
        gameVars[25] = level;
        currentLevel = level;
        this.loadLevel(level, param);
        this.updateFocus();
        this.resetLevel();
        this.resetSprites(0);
        this.decodeTileMap();
        gameVars[28] = 3;
        gameVars[21] = 0;
        gameVars[3] = 10;
        gameVars[0] = 2;
        Menu.repaintNeeded = true;
        // Each player's frameQueue entry is packed only after the level state above is fully set.
        for (int player = this.playerCount - 1; player >= 0; player--) {
            this.packState(this.frameQueue[player]);
        }
        final int labelWidth = GameCanvas.lineOffset + GameCanvas.charWidths[71] + 2;
        int padding;
        if (this.playerCount == 1) {
            padding = 8;
        } else {
            padding = 40;
        }
        // >> binds looser than -, so the whole difference is halved. A gameVars[60] of 176, a
        // label of 40 and padding 8 give (176 - 48 >> 1) + 3 = 67, and the next line makes it 75.
        // The arithmetic shift keeps a negative difference negative.
        gameVars[71] = (gameVars[60] - (labelWidth + padding) >> 1) + 3;
        gameVars[71] += 8;
    }

    // Advances the round state machine kept in gameVars[1].
    private void updateGameState() {
        // While gameVars[13] is nonzero the state machine does not advance.
        if (this.gameVars[13] != 0) {
            return;
        }
        switch (this.gameVars[1]) {
            case 0: {
                this.gameVars[73] = 1;
                this.gameVars[72] = 1;
                this.actors.play(0);
                this.gameVars[38] = 0;
                this.gameVars[15] = 1;
                this.gameVars[85] = 3500;
                this.gameVars[1] = 23;
                return;
            }
            case 1: {
                this.gameVars[73] = 0;
                this.resetSprites(1);
                this.resetLevel();
                this.gameVars[27] = 1;
                this.gameVars[72] = 1;
                // gameVars[38] selects how state 1 restarts. 2 (from state 19) replays the same
                // level. 0 (from state 0) is the opening round and takes one from gameVars[28]. 1
                // (from state 12) moves to the next level.
                if (this.gameVars[38] == 2) {
                    this.gameVars[12] = 0;
                    this.gameVars[0] = 2;
                } else {
                    this.gameVars[4] = 0;
                    this.gameVars[14] = 0;
                    this.gameVars[23] = 0;
                    this.gameVars[0] = 16;
                    this.setActiveGhosts();
                    if (this.gameVars[38] == 0) {
                        this.gameVars[28]--;
                        this.gameVars[0] = 16;
                    } else {
                        this.gameVars[0] = 2;
                        if (this.playerCount == 1) {
                            this.gameVars[25]++;
                            this.gameVars[34] = this.gameVars[25];
                            // When debugMode is set and extendedThreshold is reached, text page 15
                            // is shown and screen 74 is set. The return skips the level load
                            // below.
                            if (debugMode && this.gameVars[25] >= extendedThreshold) {
                                if (ListScreen.rows[15] != null) {
                                    ListScreen.rows[15] = null;
                                }
                                ListScreen.rows[15] = Localizer.splitLines(Resources.textStore.getText(3, 0));
                                ListScreen.rowLoaded[15] = false;
                                ListScreen.currentIndex = 15;
                                this.gameVars[3] = 74;
                                ListScreen.scrollOffset = 0;
                                return;
                            }
                            // Only single-player games move currentLevel forward here; with more
                            // players it keeps its value.
                            this.currentLevel = this.gameVars[25];
                        }
                        if (this.currentLevel > 20) {
                            // Levels past 20 wrap into 5..20 with a period of 16, which keeps the
                            // index inside columnMap and colIndex (21 entries each). & binds
                            // looser than -, so 21 gives 5, 36 gives 20 and 37 gives 5 again.
                            this.currentLevel = (this.currentLevel - 21 & 0xF) + 5;
                        }
                        this.loadLevel(this.colIndex[this.currentLevel], this.columnMap[this.currentLevel]);
                        this.decodeTileMap();
                        // gameVars[34] keeps counting up in single player, so it is capped at 20
                        // before indexing activeBlocks.
                        if (this.gameVars[34] > 20) {
                            this.gameVars[34] = 20;
                        }
                        // levelParams refers to the activeBlocks row itself, so the writes below
                        // also change that row for later rounds.
                        this.levelParams = this.activeBlocks[this.gameVars[34]];
                        if (this.playerCount == 1) {
                            if (this.currentLevel < 7) {
                                this.levelParams[0] = (byte) this.currentLevel;
                            } else {
                                // From level 7 on, the parameter set is drawn at random from 0..6.
                                this.levelParams[0] = (byte) (Math.abs(this.random.nextInt()) % 7);
                            }
                            // levelParams[5] follows levelParams[0]: 0..6 map to 1, 2, 5, 7, 10,
                            // 20 and 50.
                            switch (this.levelParams[0]) {
                                case 0: {
                                    this.levelParams[5] = 1;
                                    break;
                                }
                                case 1: {
                                    this.levelParams[5] = 2;
                                    break;
                                }
                                case 2: {
                                    this.levelParams[5] = 5;
                                    break;
                                }
                                case 3: {
                                    this.levelParams[5] = 7;
                                    break;
                                }
                                case 4: {
                                    this.levelParams[5] = 10;
                                    break;
                                }
                                case 5: {
                                    this.levelParams[5] = 20;
                                    break;
                                }
                                case 6: {
                                    this.levelParams[5] = 50;
                                    break;
                                }
                            }
                        }
                        this.actors.clearLoops();
                    }
                }
                this.inputMask = 0;
                // In both five-entry halves of desiredDirs, index 2 (and 7) gets 0 and the others
                // get 2. Entries 4 and 9 are set to 2 after the loop.
                for (int dirIndex = 3; dirIndex >= 0; dirIndex--) {
                    int dir;
                    if (dirIndex == 2) {
                        dir = 0;
                    }
                    else {
                        dir = 2;
                    }
                    this.desiredDirs[5 + dirIndex] = dir;
                    this.desiredDirs[dirIndex] = dir;
                }
                this.desiredDirs[9] = 2;
                this.desiredDirs[4] = 2;
                this.gameVars[5] = 0;
                this.gameVars[13] = 0;
                this.gameVars[85] = 2500;
                this.gameVars[15] = 2;
                this.gameVars[1] = 23;
                this.gameVars[3] = 10;
                Menu.repaintNeeded = true;
                this.gameVars[0] = 2;
                return;
            }
            case 2: {
                this.gameVars[72] = 0;
                this.gameVars[27] = 2;
                this.ghostState[0][8] = 1;
                this.ghostState[0][14] = 0;
                this.ghostState[1][8] = 7;
                this.ghostState[2][8] = 5;
                this.ghostState[3][8] = 5;
                if (this.playerCount > 1 && this.gameVars[4] > GameCanvas.boardHeight - 16) {
                    this.gameVars[97] = 1800;
                }
                this.gameVars[1] = 24;
                this.gameVars[31] = 0;
                this.gameVars[32] = 0;
                this.gameVars[62] = 0;
                this.gameVars[29] = 0;
                return;
            }
            case 3: {
                this.chaseMode = 0;
                this.gameVars[88] = 0;
                this.gameVars[27] = 1;
                this.ghostState[0][8] = 0;
                this.ghostState[1][8] = 0;
                this.ghostState[2][8] = 0;
                this.ghostState[3][8] = 0;
                this.gameVars[85] = 2000;
                this.gameVars[15] = 4;
                this.gameVars[1] = 23;
                return;
            }
            case 4: {
                this.gameVars[21] = 0;
                this.resetSprites(0);
            }
            // Case 4 falls through. States 4 to 11 advance one at a time after 500 each, and
            // gameVars[0] alternates 4, 5, 4, ... with the state's low bit. State 11 hands on to
            // 12.
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                this.gameVars[0] = 4 + (this.gameVars[1] & 0x1);
                this.gameVars[85] = 500;
                this.gameVars[15] = this.gameVars[1] + 1;
                this.gameVars[1] = 23;
                return;
            }
            case 12: {
                if (this.playerCount == 1) {
                    this.gameVars[76] = 0;
                    // Through the fall-throughs, gameVars[76] ends as 1 when gameVars[25] is 1, 2
                    // when it is 4, and 3 when it is 8, 12 or 16. State 27 uses that value minus
                    // one as the speedTable index, and renderer.start gets the same argument. Any
                    // other value goes straight to state 1 with gameVars[38] = 1.
                    switch (this.gameVars[25]) {
                        case 1: {
                            this.gameVars[76]++;
                            this.gameVars[38] = 1;
                            this.gameVars[1] = 27;
                            this.renderer.start(this.gameVars[76] - 1);
                            return;
                        }
                        case 8:
                        case 12:
                        case 16: {
                            this.gameVars[76]++;
                        }
                        case 4: {
                            this.gameVars[76]++;
                            this.gameVars[76]++;
                            this.gameVars[38] = 1;
                            this.gameVars[1] = 27;
                            this.renderer.start(this.gameVars[76] - 1);
                            return;
                        }
                        default: {
                            this.gameVars[38] = 1;
                            this.gameVars[1] = 1;
                            this.gameVars[0] = 2;
                            return;
                        }
                    }
                } else {
                    this.gameVars[38] = 1;
                    this.gameVars[1] = 1;
                    this.gameVars[0] = 2;
                }
                return;
            }
            case 13: {
                this.gameVars[85] = 1000;
                this.gameVars[15] = 14;
                this.gameVars[1] = 23;
                return;
            }
            case 14: {
                this.chaseMode = 0;
                this.gameVars[88] = 0;
                this.gameVars[99] = 0;
                this.gameVars[21] = GameCanvas.levelGrid[1][1];
                this.ghostState[0][7] = 0;
                this.ghostState[1][7] = 0;
                this.ghostState[2][7] = 0;
                this.ghostState[3][7] = 0;
                this.gameVars[24] = 0;
                this.gameVars[85] = 200;
                this.gameVars[15] = 15;
                this.gameVars[1] = 23;
                this.gameVars[0] = 2;
                this.actors.play(3);
                return;
            }
            case 15:
            case 16:
            case 17:
            case 18: {
                this.gameVars[99]++;
                // Each step cycles gameVars[21] through levelGrid rows 2, 3, 0, 1, ... in turn.
                // After ten steps the state waits 200 and goes to 19; before that it re-enters the
                // same state after 100.
                this.gameVars[21] = GameCanvas.levelGrid[(1 + this.gameVars[99]) % 4][1];
                this.gameVars[85] = 100;
                if (this.gameVars[99] >= 10) {
                    this.gameVars[85] += 100;
                    this.gameVars[15] = 19;
                } else {
                    this.gameVars[15] = this.gameVars[1];
                }
                this.gameVars[1] = 23;
                return;
            }
            case 19: {
                this.gameVars[27] = 0;
                this.chaseMode = 0;
                this.gameVars[28]--;
                // Once gameVars[28] drops below zero, the game ends through state 20 and the
                // counter is clamped back to 0. Otherwise state 1 replays the level.
                if (this.gameVars[28] < 0) {
                    this.gameVars[27] = 0;
                    this.resetSprites(0);
                    this.gameVars[1] = 20;
                    this.gameVars[28] = 0;
                    return;
                }
                this.gameVars[38] = 2;
                this.gameVars[1] = 1;
                this.cycleFrames();
                if (this.playerCount > 1) {
                    setIdleTimer();
                    return;
                }
                return;
            }
            case 20: {
                this.gameVars[27] = 0;
                this.gameVars[0] = 9;
                final int score = this.gameVars[11];
                // A new best score is recorded only in single-player games. Otherwise the
                // non-record path below runs.
                if (this.gameVars[47] < score && this.playerCount <= 1) {
                    this.gameVars[47] = score;
                    if (this.bonusEnabled && score >= this.bonusThreshold && this.bonusLevel == 0) {
                        GameCanvas.saveData[33] = 1;
                        GameCanvas.saveData[34] = 0;
                        if (this.debugFlag) {
                            int currentPage = Menu.currentPage;
                            Menu.currentPage = 1;
                            int keyIndex;
                            if ((keyIndex = Menu.indexOfKey(128)) == -1) {
                                keyIndex = Menu.indexOfKey(60);
                            }
                            Menu.items[1][keyIndex] = Localizer.stringTable[60];
                            Menu.currentPage = currentPage;
                        }
                        Menu.clearCounters();
                        writeBits(this.gameVars[25], GameCanvas.saveData, 25, 2);
                    }
                    // Each record slot is four bytes starting at 1 + bonusLevel * 4. Slot 0, at
                    // offset 1, is the one startGame reads back into gameVars[47]. The bytes are
                    // written before saveRecord so the stored record includes them.
                    writeBits(score, GameCanvas.saveData, 1 + (this.bonusLevel << 2), 4);
                    this.saveRecord();
                    this.gameVars[100] = 1;
                    this.gameVars[85] = 3249;
                    this.gameVars[15] = 31;
                    this.gameVars[1] = 23;
                    return;
                }
                this.gameVars[75] = 1;
                this.gameVars[85] = 2000;
                this.gameVars[15] = 26;
                this.gameVars[1] = 23;
                return;
            }
            case 22: {
                this.gameVars[2]--;
                if (this.gameVars[2] == 0) {
                    this.gameVars[1] = this.gameVars[15];
                    return;
                }
                return;
            }
            // This is the shared delay state. Other states put a wait in gameVars[85] and the
            // follow-up state in gameVars[15], then park here until gameVars[85] is 0.
            case 23: {
                if (this.gameVars[85] == 0) {
                    this.gameVars[1] = this.gameVars[15];
                    return;
                }
                return;
            }
            case 26: {
                this.cycleFrames();
                // cycleFrames can move gameVars[1] off 26, so the result is handled only when the
                // state is still 26.
                if (this.gameVars[1] == 26) {
                    // A single-player game restarts at once; with more players a final ranking is
                    // built instead.
                    if (this.playerCount <= 1) {
                        this.startGame();
                        return;
                    }
                    this.gameVars[10] = 0;
                    final int[] values = new int[this.playerCount];
                    int lowestIndex = 0;
                    for (int player = this.playerCount - 1; player >= 0; player--) {
                        values[player] = readBits(this.frameQueue[player], 6, 3);
                    }
                    // Packs player indices, three bits each, ordered by ascending value.
                    for (int slot = this.playerCount - 1; slot >= 0; slot--) {
                        // With values {5, 2, 9} for players 0..2 the picks are 1, 0, 2, giving ((1
                        // << 3 | 0) << 3) | 2 = 66, so the first pick lands in the highest bits.
                        // Ties go to the higher player index because the scan runs downward and
                        // only a strictly smaller value replaces the current pick.
                        this.gameVars[10] <<= 3;
                        int lowest = Integer.MAX_VALUE;
                        for (int player = this.playerCount - 1; player >= 0; player--) {
                            if (values[player] < lowest) {
                                lowestIndex = player;
                                lowest = values[player];
                            }
                        }
                        this.gameVars[10] |= lowestIndex;
                        values[lowestIndex] = Integer.MAX_VALUE;
                    }
                    this.gameVars[3] = 37;
                    this.inputMask = 0;
                    this.finished = true;
                    return;
                }
                if (this.playerCount > 1) {
                    setIdleTimer();
                    return;
                }
                return;
            }
            case 27: {
                // gameVars[86] is saved in gameVars[46] and replaced by the NAMCO-CBWT value while
                // the renderer runs; state 29 restores it. A value that is not a decimal integer
                // makes parseInt throw NumberFormatException.
                this.gameVars[46] = this.gameVars[86];
                this.gameVars[86] = Integer.parseInt(readAppProperty("NAMCO-CBWT"));
                this.gameVars[85] = GameCanvas.speedTable[this.gameVars[76] - 1];
                this.gameVars[1] = 29;
                this.gameVars[77] = 0;
                this.gameVars[3] = 13;
                this.gameVars[0] = 2;
                return;
            }
            case 29: {
                if (this.renderer.isFinished()) {
                    this.gameVars[1] = 1;
                    this.gameVars[86] = this.gameVars[46];
                    return;
                }
                return;
            }
            case 31: {
                this.gameVars[75] = 1;
                this.gameVars[100] = 0;
                this.gameVars[85] = 2000;
                this.gameVars[15] = 26;
                this.gameVars[1] = 23;
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * This sets a 4000 wait and screen 35, and is used in multi-player after states 19 and 26.
     */
    private static void setIdleTimer() {
        gameVars[85] = 4000;
        gameVars[3] = 35;
    }

    private void startGame() {
        this.playerCount = 1;
        this.lastIndex = -1;
        this.finished = false;
        this.countdown = Integer.MAX_VALUE;
        // Both properties must parse as decimal integers, or parseInt throws
        // NumberFormatException.
        gameVars[87] = Integer.parseInt(readAppProperty("NAMCO-LOOP"));
        gameVars[86] = Integer.parseInt(readAppProperty("NAMCO-WAIT"));
        ListScreen.scrollStep = 2048;
        gameVars[1] = 0;
        gameVars[3] = 3;
        this.actors.reset();
        gameVars[27] = 0;
        gameVars[0] = 1;
        Menu.overlayFrames = 1;
        gameVars[35] = 0;
        this.pendingCommand = null;
        Menu.repaintNeeded = true;
        Menu.itemMode = true;
        // This loads slot 0's best score, the same four bytes that state 20 writes.
        gameVars[47] = readBits(saveData, 1, 4);
    }

    private void resetSession() {
        this.resetRound();
    }

    private void resetRound() {
        this.countdown = Integer.MAX_VALUE;
        this.finished = false;
        this.actors.reset();
        ListScreen.currentIndex = 10;
        gameVars[3] = 31;
    }

    private void decodeTileMap() {
        // Each row holds mapWidth + 2 cells. A width of 28 and a height of 31 give 930 cells
        // packed into 465 bytes.
        int cellCount = (mapWidth + 2) * mapHeight;
        for (int cell = 0; cell < cellCount; cell++) {
            int packed = GameCanvas.mapData[cell >> 1];
            // Two cells per byte, even cells in the high nibble.
            if ((cell & 0x1) == 0x0) {
                packed >>= 4;
            }
            int tile;
            // The byte is sign-extended, but & 0xF drops those bits, so nibbles come out as 0 to
            // 15. Codes 5, 6 and 7 become 16, 32 and 33, and the later checks never match a value
            // that has already been remapped.
            if ((tile = packed & 0xF) == 5) {
                tile = 16;
            }
            if (tile == 6) {
                tile = 32;
            }
            if (tile == 7) {
                tile = 33;
            }
            this.cellFlags[cell] = tile;
        }
        if (this.playerCount > 1 && this.bonusTimer == 0) {
            // Each roll lies in 0 to entryCounts - 1. Both counts for currentLevelIndex must be
            // nonzero, or % throws ArithmeticException.
            this.blockData[0][0] = (byte) (Math.abs(this.random.nextInt()) % this.entryCounts[this.currentLevelIndex][0]);
            this.blockData[0][1] = (byte) (Math.abs(this.random.nextInt()) % this.entryCounts[this.currentLevelIndex][1]);
            this.blockData[1][0] = (byte) (Math.abs(this.random.nextInt()) % this.entryCounts[this.currentLevelIndex][0]);
            this.blockData[1][1] = (byte) (Math.abs(this.random.nextInt()) % this.entryCounts[this.currentLevelIndex][1]);
        }
    }

    private void setActiveGhosts() {
        // There is one more flagged ghost per level, up to 3: level 0 gives 1, and level 2 or
        // later gives 3. Ghost 0 is never flagged here.
        this.gameVars[12] = this.gameVars[25] + 1;
        if (this.gameVars[12] > 3) {
            this.gameVars[12] = 3;
        }
        for (int ghost = 1; ghost <= this.gameVars[12]; ghost++) {
            this.ghostState[ghost][11] = 1;
        }
    }

    private void resetSprites(final int i) {
        for (int index = 0; index < 4; index++) {
            final int[] ghost = this.ghostState[index];
            // Pixel position from tile coordinates: column 13 gives 13 * 8 + 8 = 112 and row 14
            // gives 14 * 8 + 4 = 116. Only x carries the extra 4.
            ghost[0] = this.cellPositions[9][index] * 8 + 4 + 4;
            ghost[1] = this.cellPositions[10][index] * 8 + 4;
            ghost[2] = ghost[0];
            ghost[3] = ghost[2];
            ghost[4] = ghost[1];
            ghost[5] = this.ghostTiles[9][index];
            // In multi-player the local player's sprite uses frame base 32, and the others use
            // index * 8. Each then adds twice its ghostTiles direction.
            ghost[6] = 0 + (this.playerCount != 1 && index == this.playerIndex ? 32 : index * 8) + (ghost[5] << 1);
            // The argument becomes each sprite's ghostState[7]: 0 from initLevel, state 4 and game
            // over, and 1 from state 1.
            ghost[7] = i;
            ghost[8] = 0;
            ghost[11] = 0;
            ghost[10] = 0;
            ghost[9] = 0;
            ghost[12] = 0;
            ghost[13] = 0;
            ghost[14] = 1;
            ghost[15] = 0;
        }
        gameVars[90] = 21;
        gameVars[89] = 21;
    }
}
