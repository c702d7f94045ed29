/*
 * Runs the whole game on one full-screen MIDP canvas. run() is the body of the game thread: setUp
 * loads resources behind a splash and a loading screen, a licence status is shown, then play asks
 * about sound and loops forever, calling stepStateMachine, applyState and paint once per frame.
 * gameVars[3] selects the current screen and gameVars[1] the round state during play. Key and
 * softkey events arrive on the platform thread and are left in pendingKey, keyMask, inputMask and
 * pendingCommand for readInput and the state handlers to pick up on the game thread. Level
 * progress is packed into savedLevels buffers, and the settings block saveData is kept as record 1
 * of a record store. Resource loading, the localizer and createCommands must all finish before the
 * main loop runs.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.Sprite;

/**
 * run() is the game thread's body, while paint, showNotify and the key callbacks run on the
 * platform event thread. The two threads share state through plain fields, and none of the shown
 * methods is synchronized.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * Built in setUp and rebuilt when the language changes. Round states 27 and 29 start it with
	 * renderer.start, poll renderer.isFinished, and screen 13 draws it.
	 */
	private GameEngine renderer;
    /* Game state booleans. */
	public static boolean paused = false;
	/**
	 * Read as a start request by the splash loop, the post-load wait, title state 3 and the level
	 * choice in state 12. Each of these clears it after acting on it.
	 */
	public static boolean gameStarted;
	/**
	 * keyPressed clears this. While it is set, stepStateMachine only drains readInput and does not
	 * compute key edges, so the key that opened a screen cannot also act on that screen.
	 */
	public static boolean keyConsumed;
	public static boolean musicOn;
	/**
	 * Holds the isBlank() result from the previous name-entry frame, so state 23 can see when
	 * blankness changes.
	 */
	private boolean initialized;
	public Localizer localizer;
	/**
	 * Built in initGame from descriptor properties. run() polls its status: -3 while the check is
	 * pending, 0 or below for the failure messages, and 2 for the new-version notice.
	 */
	public AudioPlayer activeScreen;
 
    /* Simple String messages to show to the user if the orientation is landscape. */
	public String[] suspendMessages = new String[] { "GAME IS SUSPENDED.", "PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME." };
	/**
	 * Label drawn over a ghost that no player slot drives, that is one whose disabledItems entry
	 * is true.
	 */
	public static final char[] computerLabel = { '(', 'C', 'O', 'M', ')' };
	public SoundPlayer soundPlayer;
	/**
	 * Every loading step in setUp and both loops in play test this flag. stopRunning clears it.
	 * Once play's last loop ends, the MIDlet is destroyed.
	 */
	public boolean running = true;
	/**
	 * True only when the auth descriptor property equals "Y". run() then shows the pending-check
	 * strings while it waits for the status.
	 */
	public boolean authEnabled;
	/**
	 * The high-score property divided by 10, because scores are held in tens and shown times ten.
	 * A property of 5000 gives 500.
	 */
	public int uploadThreshold;
	public String uploadSetting;
	/**
	 * Enabled unless the property's first character is 'n' or 'N'. When set, buildSaveData seeds
	 * score slot 0 with uploadThreshold, and a game-over score at or above it flags an upload.
	 */
	public boolean uploadEnabled;
    // MIDP on-screen softkey commands
	private Command backCommand;

	private Command startCommand;
	private Command optionsCommand;
	private Command helpCommand;
	private Command helpCommand2;
    /**
     * State 23 shows this single-space command in place of selectCommand while isBlank() holds.
     */
	private Command blankCommand = new Command(" ", Command.SCREEN, 2);
	/**
	 * Set by handleCommand on the key thread, then read and cleared to null by whichever state
	 * handler consumes it on the game thread.
	 */
	private Command pendingCommand;
	private Command exitCommand;
	private Command exitCommand2;
	private Command cancelCommand;
	private Command selectCommand;
	private Command cmdExit;
	/**
	 * The first 12 bytes of /g.dat. Entries 1, 2, 5 and 6 offset sprites on screen, and entries 7
	 * to 10 place the rectangle drawn by drawMaze.
	 */
	public static final byte[] cursorData = new byte[12];
	/**
	 * 100 records of four shorts (x, y, width, height) into spriteImage, read big-endian from
	 * /g.dat right after cursorData.
	 */
	public static final short[] spriteRegions = new short[400];
	/**
	 * Columns in the map header. Each stored row holds mapWidth + 2 cells, because two extra
	 * columns carry the horizontal wrap.
	 */
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Each cell takes 3 screen pixels, so mapWidth 28 gives a pixelWidth of 84.
	 */
	public static int pixelWidth;
	public static int pixelHeight;
	/**
	 * A 16-bit big-endian count from the map header. saveLevelState writes one bit for each of
	 * these cells.
	 */
	public static int dotCount;
	/**
	 * Rows of fixed length filled from each map file. Row 2 is the cell that ghost-house movement
	 * measures from, row 3 holds two eaten-dot counts, row 4 the player's start cell, row 5 text
	 * rows, row 6 the four energizer corners, and rows 9 and 10 the ghosts' start columns and
	 * rows.
	 */
	public static final short[][] cellPositions = new short[11][];
	/**
	 * backState, backPage and backCursor tell the shared tail of stepStateMachine where its back
	 * command returns to.
	 */
	public int backState;
	public int backPage;
	public int backCursor;
	/**
	 * Two x, y, width, height records into mazeImage. loadLevel sets record 0 to the left
	 * pixelWidth by pixelHeight block and record 1 to the block just right of it, and drawMaze
	 * picks between them to make the maze flash.
	 */
	public static final short[] mazeRegions = new short[8];
	public static final short[] iconRegions = new short[] { 64, 33, 8, 7, 72, 33, 8, 7, 80, 33, 8, 7, 88, 34, 8, 7, 96, 34, 8, 7, 104, 34, 7, 7, 103, 20, 14, 14, 117, 20, 14, 14, 51, 20, 13, 13, 64, 20, 13, 13, 77, 20, 13, 13, 111, 0, 20, 20, 51, 20, 13, 13, 64, 20, 13, 13, 77, 20, 13, 13, 0, 0, 51, 30, 103, 20, 14, 14, 0, 31, 8, 8, 8, 31, 8, 8, 16, 31, 8, 8, 24, 31, 8, 8, 32, 31, 8, 8, 40, 31, 8, 8, 48, 33, 8, 8, 56, 33, 8, 8, 105, 34, 6, 7, 112, 34, 6, 7, 4, 41, 100, 104, 0, 145, 112, 112, 114, 41, 17, 11, 119, 34, 12, 7 };
	/**
	 * Duration in ms of each intermission, indexed by gameVars[76] - 1 when round state 27 sets
	 * gameVars[85].
	 */
	public static final int[] speedTable = { 12500, 12000, 12000 };
	/**
	 * Indexed [map][path][waypoint][x, y, direction] and read from /data1.dat. A waypoint whose x
	 * is 0 marks the end of a path.
	 */
	public int[][][][] pathWaypoints = new int[4][4][][];
	public int[][][][] altPathWaypoints = new int[4][4][][];
	/**
	 * For each map, column 0 counts the entry paths and column 1 the exit paths. The chase target
	 * picks one of each at random.
	 */
	public int[][] entryCounts = new int[4][2];
	/**
	 * Chase-target state. 1 and 2 hold the position in pixels, 3 the direction, 4 the chosen path,
	 * 5 the next waypoint, 7 the phase (entry, loiter, exit), 8 the loiter steps left, and 9 and
	 * 10 the step timing.
	 */
	public int[] counters = new int[13];
	/**
	 * 0 none, 1 starting, 2 moving, 3 caught. updateChaser advances it and checkCatch, updateUnits
	 * and stepStateMachine move it to 3 or back to 0.
	 */
	public static int chaseMode = 0;
	public static int currentLevel = 0;
	public int levelChoiceCount = 6;
    /**
     * Level index for each of the levelChoiceCount choosable entries. Every value must stay below 21,
     * the length of levelMazes and levelImages.
     */
	public int[] levelChoices = { 0, 3, 5, 9, 13, 17 };
	/**
	 * Entry and exit path indices rolled ahead of time in decodeTileMap when playerCount is above
	 * 1, one pair for each of the two chase targets in a level.
	 */
	public byte[][] blockData = new byte[2][2];
 // 0 = inactive, no chase
				      // 1 = initialization
  // 2 = running
  // 3 = caught
	public byte currentBlock = 0;
    /**
     * levelMazes and levelImages have one entry per level index 0..20 and supply the first and second
     * arguments of initLevel.
     */
	public int[] levelImages = { 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5 };
	/**
	 * Values pick the map file /m<n>.dat. The same number becomes currentLevelIndex, which indexes
	 * entryCounts and the waypoint tables, so each value must stay below 4.
	 */
	public int[] levelMazes = { 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3 };
	public Image playerImage = null;
	/**
	 * playerImage width divided by 12, since the 12 square player frames lie side by side in one
	 * row.
	 */
	public static int playerFrameSize = 0;
	/**
	 * One row per direction, each a four-step animation of frame indices. Column 1 is used as the
	 * still frame.
	 */
	public static final int[][] playerFrames = { { 0, 1, 2, 1 }, { 3, 4, 5, 4 }, { 6, 7, 8, 7 }, { 9, 10, 11, 10 } };
	/**
	 * The 50-byte settings block. Byte 0 is the sound state (1 or 2), 1 to 24 are six 4-byte best
	 * scores, one per levelChoice, 25 and 26 the level reached, 33 and 34 flags, 35 the language
	 * index (-1 for none), and 36 to 49 seven 2-byte name characters.
	 */
	public static byte[] saveData = new byte[50];
	/**
	 * Two map cells per byte, the even cell in the high nibble. The array only grows between
	 * levels.
	 */
	public static byte[] mapCells;
	/**
	 * Points at levelTable once initStage or state 75 starts a game. levelParams is always one of
	 * its rows.
	 */
	public byte[][] activeLevelTable;
	/**
	 * 21 level rows of 8 parameters, filled column by column from /data.dat. Index 0 is the bonus
	 * type, 1 and 2 are dot margins, 3 is a mode-schedule row, 4 is frightened time in 600 ms
	 * units, 5 is bonus worth, 6 is a speed row, and 7 is a release row.
	 */
	public byte[][] levelTable = new byte[21][8];
	public byte[][] altLevelTable = new byte[21][];
	// [7] = horizontal step per direction, [8] = vertical step per direction
	public byte[][] ghostTiles = new byte[11][4];
	// speed table: accumulated per tick, one step is taken every 32
	public byte[][] timingTable = new byte[7][8];
	/**
	 * Alias of ghostTiles[7] (and dirY of ghostTiles[8]). setUp fills those rows in place later,
	 * so the alias still sees the loaded values.
	 */
	public byte[] dirX;
	public byte[] dirY;
	/**
	 * Shared integer registers. Among them: 0 redraw flags, 1 round state, 3 screen state, 6 frame
	 * counter, 7, 8 and 9 keys now, before and newly pressed, 11 score in tens, 15 next round
	 * state, 16 and 17 player pixel, 25 level, 28 lives, 47 best score, 59 and 60 screen size, 85
	 * ms timer, 86 ms per frame, 87 logic steps per frame.
	 */
	public static int[] gameVars = new int[101];
	/**
	 * One row per ghost. 0 and 1 are the position in 8-unit cells, 2 the wrapped x, 5 the
	 * direction, 6 the sprite, 7 the mode (1 normal, 2 frightened, 3 eyes), 8 the behaviour, 9 and
	 * 10 reverse requests, 12 frightened ms, 13 the step accumulator, 14 whether the ghost is in
	 * the house.
	 */
	public int[][] ghostState = new int[4][16];
	/**
	 * Length of the previous frame in ms, subtracted from the running timers by play.
	 */
	public int frameTime;
	public long lastFrameTime;
	/**
	 * Read from a descriptor property. Movement vectors are shifted left by it, so each unit step
	 * moves 1 << speedShift pixels.
	 */
	public int speedShift;
	public int stepSize;
	public Pacman midlet;
	/**
	 * One int per map cell. The low nibble is the tile type: 1 dot, 2 energizer, 3 or more
	 * blocked. Bits 16 and 32 come from decodeTileMap. It holds twice as many entries as mapCells
	 * has bytes.
	 */
	public int[] cellFlags;
	public String levelName;
	public String playerName;
 // per-cell flags
	public Graphics graphics;
	/**
	 * The Graphics passed to the current paint call, kept so the drawing helpers can reach it.
	 */
	public Graphics canvasGraphics;
	public Image spriteImage;
	public Image iconImage;
	public Image mazeImage;
	public Image glyphImage;
	public Image englishGlyphImage;
	public Image mazeBuffer;
	public int boxWidth = 0;
	public int boxHeight = 0;
	public Image dotImage;
	public int dotFrameWidth;
	/**
	 * Splash schedule. With fade 800 and hold 1000, each logo lasts 800 + 1000 + 800 = 2600 ms
	 * before the next logo or the end.
	 */
	public final String[] logoNames = { "BNG_logo.png" };
	public final int[] fadeTimes = { 800, 800, 800 };
	public final int[] holdTimes = { 1000, 1000, 1000 };
	public final int[] logoBackgrounds = { 16777215, 16777215, 16777215 };
	/**
	 * x, y offset pairs, one pair per logo, added to the centred position.
	 */
	public final int[] logoOffsets = { 0, 0, 5, 0, 0, 0 };
	public final boolean[] logoSkippable = { true, true, true };
	public Image[] logoImages;
	private int logoIndex;
	private int logoPhase;
	private int logoAlpha;
	private int phaseTime;
	/**
	 * ms skipped with the fire key. updateSplash starts its timeline this far back.
	 */
	private int skipTime;
	/**
	 * Loading-animation frames. Slot 3 reuses slot 1, so the cycle 0, 1, 2, 3 shows s1, s3, s2,
	 * s3.
	 */
	public Image[] frameImages = new Image[4];
	public int animIndex = 0;
	/**
	 * Single direction bit from the latest press (1 up, 2 down, 4 left, 8 right, 16 fire).
	 * keyPressed sets it and queueDirection turns it into a wish.
	 */
	public int inputMask;
	public int lastIndex;
	public Font font;
	public Random random;
	public byte[] levelParams;
	/**
	 * Direction wishes 0 to 3 (right, down, left, up). Slots 0 to 3 belong to the ghosts, 4 to the
	 * player, and 5 to 9 are the multiplayer copies.
	 */
	public int[] desiredDirs;
	public int[] colors;
	/**
	 * True for each ghost that no player slot drives. updateFocus recomputes it from
	 * findSelectable.
	 */
	public boolean[] disabledItems;
	public int focusIndex;
	public String hintLine1;
	public String hintLine2;
	public int playerCount;
	public int playerIndex;
	/**
	 * The wish slot the local keys write to. mapSelection turns it into 4, the player's own slot,
	 * in single player.
	 */
	public int inputIndex;
	public int energizerTimer;
	public int bonusTimer;
	/**
	 * Integer.MAX_VALUE means the game's timers and logic run, and every other value holds them.
	 */
	public int countdown;
	public byte[] altState;
	public byte[] bitBuffer;
	public char[] textBuffer;
	public int[] collisionMap;
	/**
	 * Index into levelChoices and into the six score slots of saveData, stepped in state 12.
	 */
	public int levelChoice;
	/**
	 * Map number currently loaded. It starts at -1 so the first loadLevel always reads a file.
	 */
	public int currentLevelIndex;
	/**
	 * Set to 3 once sprites are loaded. loadLevel reloads the maze picture when the level changes
	 * or this is not 3.
	 */
	public int loadedTheme;
	/**
	 * Five 98-byte buffers in saveLevelState's layout, one per player. The bytes from 18 on hold
	 * one bit per dot, so dotCount must stay at or below 640.
	 */
	public byte[][] savedLevels;
	public boolean pauseRequested;
	private boolean debugFlag;
	private boolean introShown;
	private byte gameMode;
	private static boolean debugMode;
	private static boolean soundLoaded = false;
	private static int extendedThreshold;
	public boolean pausedFlag;
	public int lastAction;
	public long animTime;
	public boolean visible;
	public int[] ghostScreenX;
	public int[] ghostScreenY;
	public static int frame = 0;
	/**
	 * Offsets 0, 1, 2, 3, 2, 1 make the moving chase target bob up and down.
	 */
	public static int[] animationSequence = { 0, 1, 2, 3, 2, 1 };
	public static long lastAnimationTime = 0L;
	public long lastPaintTime;
	public long frameStart;
	public int returnState;
	public int returnPage;
	public Vector configTokens;
	public String languageCode;
	public int maxLabelWidth;
	/**
	 * 9999 means no key. keyPressed stores the raw key code here and readInput translates it.
	 */
	public int pendingKey;
	public int keyMask;
	public boolean finished;
	/**
	 * keyLatched and releasedBeforeRead make sure a press is read by readInput at least once, even
	 * when the release comes first.
	 */
	public boolean keyLatched;
	public boolean releasedBeforeRead;
	/**
	 * The two softkey commands, left first and right last. addCommand and removeCommand below
	 * override Displayable's, so they only change this Vector and drawCommands draws the labels.
	 */
	public Vector commands;
	public String[] languageCodes;
	/**
	 * Flat triples of code, native name and the word for "language". loadLanguages searches it in
	 * steps of 3.
	 */
	public final String[] languageTable;
	/**
	 * The screen state whose commands were set last. The 9999 start makes the first updateCommands
	 * apply.
	 */
	public int commandState;
	public int lastState;
	public String[] messageLines;
	private String nameBuffer;
	/**
	 * Result code stored by handleMenuResult and polled by states 56 and 72. 0 means no answer
	 * yet.
	 */
	private byte menuSelection;
	private boolean saving;
	/**
	 * x, y, width, height glyph regions in glyphImage or englishGlyphImage. A null entry has no
	 * glyph.
	 */
	public static final int[][] imageRegions = { { 0, 0, 19, 12 }, { 19, 0, 21, 10 }, { 40, 0, 21, 10 }, { 64, 0, 29, 5 }, { 61, 0, 3, 5 }, { 39, 12, 9, 8 }, { 64, 5, 30, 5 }, { 61, 5, 3, 5 }, { 64, 10, 21, 5 }, { 61, 10, 3, 5 }, { 0, 12, 17, 12 }, { 17, 12, 17, 12 }, { 34, 12, 5, 6 }, { 34, 18, 5, 5 }, { 48, 15, 9, 9 }, { 57, 15, 9, 9 }, { 66, 15, 9, 9 }, { 75, 15, 9, 9 }, { 84, 15, 9, 9 }, { 93, 15, 9, 9 }, { 102, 15, 9, 9 }, { 0, 24, 10, 10 }, { 10, 24, 10, 10 }, { 20, 24, 10, 10 }, { 30, 24, 10, 10 }, { 40, 24, 10, 10 }, { 50, 24, 10, 10 }, { 60, 24, 10, 10 }, { 70, 24, 10, 10 }, { 80, 24, 10, 10 }, null, null, null, null, { 0, 34, 10, 10 }, { 10, 34, 10, 10 }, null, null, { 20, 34, 10, 10 }, { 30, 34, 10, 10 }, { 40, 34, 10, 10 }, { 50, 34, 10, 10 }, null, null, { 60, 34, 10, 10 }, { 70, 34, 10, 10 } };

	static {
		final String[] loadingBars = { "%C%*-----", "%C%-*----", "%C%--*---", "%C%---*--", "%C%----*-", "%C%-----*" };
		final int[] paletteColors = { 16561812, 4506308, 14984772, 2368196, 14993092, 16562836 };
	}

	/**
	 * Loads only the first logo up front. Failures are ignored and leave the slot null, and
	 * updateSplash retries loading while the splash runs.
	 */
	private void loadLogo() {
		try
		{
			final int n;
			if ((n = this.logoNames.length) == 0) return;
			this.logoImages = new Image[n];
			this.logoImages[0] = Image.createImage("/" + this.logoNames[0]);
		}
		catch (Exception ex) {}
	}

	// Each logo fades in, holds, then fades out; works out the current logo, phase and alpha for the given time.
	private boolean updateSplash(final int time) {
		// Starting at -skipTime moves the whole timeline forward by the ms skipped so far.
		int phaseStart = -this.skipTime;
		final int length;
		if ((length = this.logoNames.length) == 0) return false;
		// Walks the logos, pushing phaseStart forward by each phase. With one logo, fade 800 and
		// hold 1000: time 500 is phase 0, 1200 is phase 1, 2000 is phase 2 from 1800, and 2700
		// ends with phaseTime 900 beyond the fade, so the method returns false.
		for (int i = 0; i < length; ++i) {
			this.logoIndex = i;
			if (phaseStart + this.fadeTimes[i] > time) {
				this.logoPhase = 0;
				break;
			}
			if ((phaseStart += this.fadeTimes[i]) + this.holdTimes[i] > time) {
				this.logoPhase = 1;
				break;
			}
			if ((phaseStart += this.holdTimes[i]) + this.fadeTimes[i] > time) {
				this.logoPhase = 2;
				break;
			}
			if (i != length - 1) {
				phaseStart += this.fadeTimes[i];
			}
			else {
				// Past its fade-out: the check below ends the splash.
				this.logoPhase = 2;
			}
		}
		this.phaseTime = time - phaseStart;
		if (this.logoIndex == length - 1 && this.logoPhase == 2 && this.phaseTime > this.fadeTimes[this.logoIndex]) {
			return false;
		}
		// Loads the current logo on demand when loadLogo or an earlier try left it null.
		if (this.logoImages[this.logoIndex] == null) {
			if (this.logoIndex != 0) {
				this.logoImages[this.logoIndex] = null;
				System.gc();
			}
			try {
				this.logoImages[this.logoIndex] = Image.createImage("/" + this.logoNames[this.logoIndex]);
			}
			catch (Exception ex2) {}
		}
		if (this.logoPhase == 0) {
			// Rises linearly from 0 to 255 over the fade. At 500 ms of an 800 ms fade it is 500 *
			// 255 / 800 = 159.
			this.logoAlpha = (time - phaseStart) * 255 / this.fadeTimes[this.logoIndex];
		}
		if (this.logoPhase == 1) {
			this.logoAlpha = 255;
		}
		if (this.logoPhase == 2) {
			// Falls from 255. At 200 ms into the fade-out it is 255 - 63 = 192.
			this.logoAlpha = 255 - (time - phaseStart) * 255 / this.fadeTimes[this.logoIndex];
		}
		return true;
	}

	private boolean drawSplash(final Graphics graphics) {
		final int length;
		if ((length = this.logoNames.length) == 0) return false;
		// Stops drawing once the last logo's fade-out is over, the same end test that updateSplash
		// uses.
		if (this.logoIndex == length - 1 && this.logoPhase == 2 && this.phaseTime > this.fadeTimes[this.logoIndex]) {
			return false;
		}
		final int background = this.logoBackgrounds[this.logoIndex];
		// Draws for a fixed 128 x 160 screen; logoOffsets holds an x,y offset pair per logo.
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(background);
		graphics.fillRect(0, 0, 128, 160);
		final Image image = this.logoImages[this.logoIndex];
		// Subtraction binds tighter than the shift, so this is (128 - width) / 2. A 100-pixel logo
		// starts at x 14 plus its offset.
		graphics.drawImage(image, (128 - image.getWidth() >> 1) + this.logoOffsets[this.logoIndex * 2 + 0], (160 - image.getHeight() >> 1) + this.logoOffsets[this.logoIndex * 2 + 1], 0);
		return true;
	}

	// Skips the splash ahead to the end of the current logo.
	private void advanceSplash() {
		// A fade-in can only be skipped when the logo allows it and the fade is past alpha 15,
		// about 47 ms into 800. At phaseTime 300, the remaining 500 of fade-in plus 1000 of hold
		// plus 800 of fade-out adds 2300.
		if (this.logoPhase == 0 && this.logoSkippable[this.logoIndex] && this.logoAlpha > 15) {
			this.skipTime += this.holdTimes[this.logoIndex] + (2 * this.fadeTimes[this.logoIndex] - this.phaseTime);
		}
		if (this.logoPhase == 1) {
			this.skipTime += this.holdTimes[this.logoIndex] - this.phaseTime + this.fadeTimes[this.logoIndex];
		}
		if (this.logoPhase == 2) {
			this.skipTime += this.fadeTimes[this.logoIndex] - this.phaseTime;
		}
	}

	/**
	 * Reads the map file only when the map number changes. Its header is width, height and a
	 * 2-byte dotCount, then the fixed-size cellPositions rows, then the packed map.
	 */
	private void loadLevel(final int level, final int imageIndex) {
		try {
			if (level != this.currentLevelIndex) {
				// The cellPositions rows are allocated once. Row 10 being null shows that no map
				// has been read yet.
				if (GameCanvas.cellPositions[10] == null) {
					GameCanvas.cellPositions[0] = new short[1];
					GameCanvas.cellPositions[1] = new short[2];
					GameCanvas.cellPositions[2] = new short[2];
					GameCanvas.cellPositions[3] = new short[2];
					GameCanvas.cellPositions[4] = new short[2];
					GameCanvas.cellPositions[5] = new short[2];
					GameCanvas.cellPositions[6] = new short[4];
					GameCanvas.cellPositions[7] = new short[4];
					GameCanvas.cellPositions[8] = new short[4];
					GameCanvas.cellPositions[9] = new short[4];
					GameCanvas.cellPositions[10] = new short[4];
				}
				final InputStream resourceAsStream = this.getClass().getResourceAsStream("/m" + level + ".dat");
				GameCanvas.mapWidth = resourceAsStream.read();
				GameCanvas.mapHeight = resourceAsStream.read();
				// Big-endian: header bytes 1 and 44 give a dotCount of 300.
				GameCanvas.dotCount = (resourceAsStream.read() << 8 | resourceAsStream.read());
				for (int i = 0; i <= 10; ++i) {
					for (int j = 0; j < GameCanvas.cellPositions[i].length; ++j) {
						GameCanvas.cellPositions[i][j] = (short)resourceAsStream.read();
						// row 8 holds signed bytes
						if (i == 8 && (GameCanvas.cellPositions[i][j] & 0x80) != 0x0) {
							GameCanvas.cellPositions[i][j] = (short)(GameCanvas.cellPositions[i][j] | 0xFFFFFF00);
						}
					}
				}
				// two map cells per byte, one nibble each
				final int mapBytes = (GameCanvas.mapWidth + 2 >> 1) * GameCanvas.mapHeight;
				// Reallocates only when a bigger map arrives. A mapWidth of 28 needs 15 bytes per
				// row, and cellFlags gets two ints per byte.
				if (GameCanvas.mapCells == null || GameCanvas.mapCells.length < mapBytes) {
					GameCanvas.mapCells = new byte[mapBytes];
					this.cellFlags = new int[mapBytes << 1];
				}
				resourceAsStream.read(GameCanvas.mapCells, 0, mapBytes);
				try {
					if (resourceAsStream != null) {
						resourceAsStream.close();
					}
				}
				catch (IOException ex2) {}
			}
			GameCanvas.pixelWidth = GameCanvas.mapWidth * 3;
			GameCanvas.pixelHeight = GameCanvas.mapHeight * 3;
			// The maze picture is reloaded for a new map or when the sprite set is not the one
			// marked 3.
			if (level != this.currentLevelIndex || 3 != this.loadedTheme) {
				this.mazeImage = null;
				this.mazeImage = GameCanvas.loadImage("/m" + imageIndex + ".png");
				// Record 0 covers x 0 to pixelWidth and record 1 starts at x pixelWidth, so the
				// picture holds two versions of the maze side by side.
				GameCanvas.mazeRegions[6] = GameCanvas.mazeRegions[4] = GameCanvas.mazeRegions[2] = (short)GameCanvas.pixelWidth;
				GameCanvas.mazeRegions[3] = (GameCanvas.mazeRegions[7] = (short)GameCanvas.pixelHeight);
			}
			this.currentLevelIndex = level;
			// A new off-screen buffer is made only when the maze size changes. gameVars[70] then
			// centres it horizontally: a 128-wide screen and an 84-wide maze give 22.
			if (this.mazeBuffer == null || this.mazeBuffer.getWidth() != GameCanvas.pixelWidth || this.mazeBuffer.getHeight() != GameCanvas.pixelHeight) {
				this.mazeBuffer = Image.createImage(GameCanvas.pixelWidth, GameCanvas.pixelHeight);
				this.graphics = this.mazeBuffer.getGraphics();
				// gameVars[59] is the screen width set in loadData, so this must run after
				// loadData.
				GameCanvas.gameVars[70] = (GameCanvas.gameVars[59] - GameCanvas.pixelWidth >> 1) + 0;
			}
		}
		catch (Exception ex) { }
		// Any failure while reading is swallowed and leaves the previous map data in place.
		System.gc();
	}

	// Packs the level variables and one bit per dot cell into the given buffer.
	private void saveLevelState(final byte[] array) {
		// Layout: 0 round state, 1 and 2 dots eaten, 3 and 4 dots since the last life, 5 next
		// round state, 6 to 8 score, 9 packed lives and flags, 10 level, 11 and 12 the ms timer,
		// 13 text flags, 14 to 17 the speed accumulator.
		array[0] = (byte)GameCanvas.gameVars[1];
		writeInt(GameCanvas.gameVars[4], array, 1, 2);
		writeInt(GameCanvas.gameVars[5], array, 3, 2);
		array[5] = (byte)GameCanvas.gameVars[15];
		writeInt(GameCanvas.gameVars[11], array, 6, 3);
		array[9] = (byte)GameCanvas.gameVars[23];
		// Byte 9 holds gameVars[23] in bits 0 and 1, lives from bit 2, gameVars[37] in bit 4 and
		// gameVars[38] in bits 5 and 6. restoreLevelState and drawLives read it back with the same
		// shifts.
		array[9] |= GameCanvas.gameVars[28] << 2;
		array[9] |= GameCanvas.gameVars[37] << 4;
		array[9] |= (GameCanvas.gameVars[38] & 0x3) << 5;
		array[10] = (byte)GameCanvas.gameVars[25];
		writeInt(GameCanvas.gameVars[85], array, 11, 2);
		array[13] = (byte)GameCanvas.gameVars[72];
		array[13] |= GameCanvas.gameVars[73] << 1;
		array[13] |= GameCanvas.gameVars[75] << 2;
		writeInt(GameCanvas.gameVars[35], array, 14, 4);
		int offset = 18;
		int bits = 0;
		int packed = 0;
		int cell = 0;
		// Walks mapCells from the start, skipping cells whose original type is not 1, 2 or 7, so
		// the nth bit always belongs to the nth eatable cell of the unplayed map, whatever has
		// since been eaten.
		for (int current = 0; current < GameCanvas.dotCount; ++current) {
			int type;
			do {
				packed = (GameCanvas.mapCells[cell >> 1] & 0xFF);
				if ((cell & 0x1) == 0x0) {
					packed >>>= 4;
				}
				type = (packed & 0xF);
				++cell;
			} while (type != 1 && type != 2 && type != 7);
			// A bit is set while the cell still holds a dot (1) or an energizer (2) in cellFlags,
			// so eaten cells save as 0.
			if ((this.cellFlags[cell - 1] & 0xF) == 0x1 || (this.cellFlags[cell - 1] & 0xF) == 0x2) {
				bits |= 0x80;
			}
			// The newest cell enters at bit 7 and shifts down, so in a full byte the first cell
			// ends in bit 0. For dotCount 10, cells 8 and 9 sit in bits 6 and 7 at the end, and 6
			// more shifts move them to bits 0 and 1 before the last byte is written.
			if (current == GameCanvas.dotCount - 1 && (GameCanvas.dotCount - 1 & 0x7) != 0x7) {
				int shifts = 7 - (GameCanvas.dotCount - 1 & 0x7);
				while (shifts > 0) {
					bits >>>= 1;
					--shifts;
				}
			}
			if ((current & 0x7) == 0x7 || current == GameCanvas.dotCount - 1) {
				array[offset++] = (byte)(0xFF & bits);
				bits = 0;
			}
			else {
				bits >>>= 1;
			}
		}
	}

	// Unpacks a buffer written by saveLevelState.
	private void restoreLevelState(final byte[] array) {
		// Byte 0 is read signed, which is harmless for round states under 128. The packed fields
		// come back with the masks matching the shifts in saveLevelState.
		GameCanvas.gameVars[1] = array[0];
		GameCanvas.gameVars[4] = readInt(array, 1, 2);
		GameCanvas.gameVars[5] = readInt(array, 3, 2);
		GameCanvas.gameVars[15] = array[5];
		GameCanvas.gameVars[11] = readInt(array, 6, 3);
		GameCanvas.gameVars[23] = (array[9] & 0x3);
		GameCanvas.gameVars[28] = (array[9] >> 2 & 0x3);
		GameCanvas.gameVars[37] = (array[9] >> 4 & 0x1);
		GameCanvas.gameVars[38] = (array[9] >> 5 & 0x3);
		GameCanvas.gameVars[25] = (array[10] & 0xFF);
		GameCanvas.gameVars[85] = readInt(array, 11, 2);
		GameCanvas.gameVars[72] = (array[13] & 0x1);
		GameCanvas.gameVars[73] = (array[13] >> 1 & 0x1);
		GameCanvas.gameVars[75] = (array[13] >> 2 & 0x1);
		GameCanvas.gameVars[35] = readInt(array, 14, 4);
		int offset = 18;
		int bits = 0;
		int cell = 0;
		int flags = 0;
		int newFlags = 0;
		// A new byte is loaded every 8 cells and shifted right once per cell, so bit 0 always
		// belongs to the current cell.
		for (int current = 0; current < GameCanvas.dotCount; ++current) {
			if ((current & 0x7) == 0x0) {
				bits = (array[offset++] & 0xFF);
			}
			else {
				bits >>>= 1;
			}
			int type;
			do {
				int packed = GameCanvas.mapCells[cell >> 1];
				if ((cell & 0x1) == 0x0) {
					packed >>= 4;
				}
				type = (packed & 0xF);
				++cell;
			} while (type != 1 && type != 2 && type != 7);
			flags = (this.cellFlags[cell - 1] & 0xF);
			// A surviving cell gets its dot bit back: bit 1 for an energizer and bit 0 otherwise,
			// which includes type 7. An eaten cell loses both bits. The upper flag bits are kept
			// in every case.
			if ((bits & 0x1) != 0x0) {
				if (type == 2) {
					newFlags = (flags | 0x2);
				}
				else {
					newFlags = (flags | 0x1);
				}
			}
			else {
				newFlags = (flags & 0xFFFFFFFC);
			}
			this.cellFlags[cell - 1] = this.cellFlags[cell - 1] & 0xFFFFFFF0 | newFlags;
		}
		GameCanvas.gameVars[34] = GameCanvas.gameVars[25];
		// Capped at 20 because activeLevelTable is indexed with it; 21 level rows match levelImages and
		// levelTable.
		if (GameCanvas.gameVars[34] > 20) {
			GameCanvas.gameVars[34] = 20;
		}
		// Restoring needs mapCells and cellFlags to hold the same map that was saved, because the
		// bits are matched to cells by position.
		this.levelParams = this.activeLevelTable[GameCanvas.gameVars[34]];
		// gameVars[0] = 2 asks the next paint for a full redraw with the restored dots.
		GameCanvas.gameVars[0] = 2;
		Menu.SHOW_MENU_FRAMES = 1;
	}

	private void cycleSavedLevels() {
		this.saveLevelState(this.savedLevels[this.playerIndex]);
		// Saves the current slot, then steps through the others and keeps the first whose vars[1]
		// is not 26. Each step restores, so a skipped slot still overwrites vars; after
		// playerCount steps the loop stops on the slot it reached.
		for (int i = this.playerCount - 1; i >= 0; --i) {
			++this.playerIndex;
			if (this.playerIndex >= this.playerCount) {
				this.playerIndex = 0;
			}
			this.restoreLevelState(this.savedLevels[this.playerIndex]);
			if (GameCanvas.gameVars[1] != 26) {
				break;
			}
		}
		// updateFocus recomputes inputIndex and disabledItems for the playerIndex the loop stopped
		// on.
		this.updateFocus();
	}

	// Reads count bytes big-endian from offset.
	private static int readInt(final byte[] array, int offset, int count) {
		// Bytes are read high first. {0x01, 0x02} gives 258, and each byte is masked so it adds as
		// 0 to 255.
		int value = 0;
		for (; count > 0; --count) {
			value = (value << 8) | 0xFF & array[offset++];
		}
		return value;
	}

	// Writes the low count bytes of value big-endian at offset.
	private static void writeInt(int value, final byte[] array, final int offset, int count) {
		// Fills from the last byte backwards. writeInt(258, a, 6, 3) stores 00 01 02 at offsets 6
		// to 8. Bits beyond count bytes are dropped.
		int end = offset + count;
		for (; count > 0; --count) {
			--end;
			array[end] = (byte)value;
			value >>>= 8;
		}
	}

	public final void showNotify() {
		// If the clock has gone backwards while hidden, lastFrameTime is reset so elapsed time cannot
		// go negative.
		if (System.currentTimeMillis() < this.lastFrameTime) {
			this.lastFrameTime = System.currentTimeMillis();
		}
		// Only sets flags. The game thread calls pauseGame on its next loop, so state changes stay
		// on that thread.
		this.pauseRequested = true;
		Menu.SHOW_MENU_FRAMES = 3;
		this.visible = true;
		// pause() marks states 10, 11 and 13 as paused and asks for a full redraw.
		this.pause();
	}

	public final void hideNotify() {
		// The pause itself happens later, when play's loop sees pauseRequested or a canvas that is
		// no longer shown.
		this.pauseRequested = true;
		this.visible = false;
	}

	private void saveRecord() {
		RecordStore recordStore = null;
		DataOutputStream dataOutputStream = null;
		try {
			// Record 1 holds the 50 saveData bytes followed by nameBuffer in modified UTF-8.
			// setRecord needs that record to exist already, which syncSaveRecord ensures at
			// start-up, and any failure is ignored.
			recordStore = RecordStore.openRecordStore("vs_pacman", true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			dataOutputStream.write(GameCanvas.saveData, 0, 50);
			dataOutputStream.writeUTF(this.nameBuffer);
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			recordStore.setRecord(1, byteArray, 0, byteArray.length);
		}
		catch (Exception ex) { }
		finally {
			try {
				if (dataOutputStream != null) {
					dataOutputStream.close();
				}
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			}
			catch (Exception ex2) {}
		}
	}

	private void loadData() {
		InputStream resourceAsStream = null;
		try {
			resourceAsStream = this.getClass().getResourceAsStream("/data1.dat");
			// 8 count bytes, then 16 entry-path lengths, then 16 exit-path lengths, then x, y,
			// direction triples in the same order. All bytes are read signed.
			final byte[] array = new byte[751];
			resourceAsStream.read(array);
			int offset = 0;
			for (int i = 0; i < 4; ++i) {
				this.entryCounts[i][0] = array[offset++];
				this.entryCounts[i][1] = array[offset++];
			}
			for (int j = 0; j < 4; ++j) {
				for (int k = 0; k < 4; ++k) {
					this.pathWaypoints[j][k] = new int[array[offset++]][3];
				}
			}
			for (int i = 0; i < 4; ++i) {
				for (int j = 0; j < 4; ++j) {
					this.altPathWaypoints[i][j] = new int[array[offset++]][3];
				}
			}
			for (int i = 0; i < 4; ++i) {
				for (int j = 0; j < 4; ++j) {
					for (int k = 0; k < this.pathWaypoints[i][j].length; ++k) {
						for (int m = 0; m < 3; ++m) {
							this.pathWaypoints[i][j][k][m] = array[offset++];
						}
					}
				}
			}
			for (int i = 0; i < 4; ++i) {
				for (int j = 0; j < 4; ++j) {
					for (int k = 0; k < this.altPathWaypoints[i][j].length; ++k) {
						for (int m = 0; m < 3; ++m) {
							this.altPathWaypoints[i][j][k][m] = array[offset++];
						}
					}
				}
			}
		}
		catch (IOException ex) { }
		finally {
			try {
				resourceAsStream.close();
			}
			catch (Exception ex2) {}
		}
		// The playing area leaves one text line at the bottom for the softkey labels. A line
		// height of 9 gives a height of 151.
		GameCanvas.gameVars[60] = 160 - GameCanvas.gameVars[92];
		GameCanvas.gameVars[59] = 128;
		this.debugFlag = Resources.strings.applyLayer(1);
		this.introShown = false;
		GameCanvas.debugMode = Resources.strings.applyLayer(3);
		if (GameCanvas.debugMode) {
			GameCanvas.extendedThreshold = (int)Resources.strings.readNumber(3, 0);
		}
		// Reads the MIDlet property through Pacman.canvas rather than this canvas, so that static
		// reference must already point at a canvas with its midlet set.
		if ("true".equals(Pacman.canvas.midlet.getAppProperty("X-Game-Cheats-Enable"))) {
			GameCanvas.paused = true;
		}
	}

	public GameCanvas(final Pacman pacman) {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.desiredDirs = new int[10];
		this.colors = new int[] { -65536, -18210, -16711714, -18361, -16712192 };
		final int[] teamColors = { -16776968, -3663618, -124728, -2090984 };
		this.disabledItems = new boolean[4];
		// -1 never matches a map number, so the first loadLevel reads its file and picture.
		this.currentLevelIndex = -1;
		this.loadedTheme = -1;
		this.savedLevels = new byte[5][];
		this.pauseRequested = false;
		this.gameMode = 0;
		this.pausedFlag = false;
		this.animTime = 0L;
		this.visible = true;
		final int[][] cornerPositions = { { 12, 212 }, { 12, 12 }, { 212, 12 }, { 212, 212 } };
		this.ghostScreenX = new int[4];
		this.ghostScreenY = new int[4];
		this.configTokens = new Vector(10, 1);
		this.languageCode = "";
		this.maxLabelWidth = 0;
		// 9999 is the "no key" value that readInput ignores.
		this.pendingKey = 9999;
		this.keyLatched = false;
		this.releasedBeforeRead = false;
		this.commands = new Vector(5, 1);
		this.languageTable = new String[] {
			"en", "ENGLISH", "LANGUAGE",
			"de", "DEUTSCH", "SPRACHE",
			"es", "ESPA\u00D1OL", "IDIOMA",
			"fr", "FRAN\u00C7AIS", "LANGUE",
			"it", "ITALIANO", "LINGUA",
			"nl", "NEDERLANDS", "TAAL",
			"da", "DANSK", "?!?!",
			"pt", "PORTUGU\u00CAS", "IDIOMA",
			"ru", "\u0420\u0423\u0421\u0421\u041A\u0418\u0419", "\u042F\u0417\u042B\u041A",
			"cz", "\u010CE\u0160TINA", "JAZYK",
			"tr", "T\u00DCRK\u00C7E", "D\u0130L",
			"gr", "\u0395\u039B\u039B\u0397\u039D\u0399\u039A\u0391", "\u0393\u039B\u03A9\u03A3\u03A3\u0391",
			"pl", "POLSKI", "J\u0118ZYK",
			"cr", "CROATIAN", "JEZIK"
		};
		// commandState and lastState start at values no state uses, so the first updateCommands
		// and applyState both act.
		this.commandState = 9999;
		this.lastState = -999;
		this.messageLines = null;
		this.nameBuffer = "";
		this.menuSelection = 0;
		this.saving = false;
		setFullScreenMode(true);
		// paint returns without drawing while gameVars[3] is -2, until setUp moves to the splash.
		GameCanvas.gameVars[3] = -2;
		this.midlet = pacman;
	}


  public final void openUrl(String url)
  {
    try
    {
      // Under MIDP, platformRequest returns true when the MIDlet must exit before the request can
      // be served, so quit runs only in that case. Connection and security failures are ignored.
      if (midlet.platformRequest(url)) {
        quit();
      }
    } catch (ConnectionNotFoundException localConnectionNotFoundException) {
    }
    catch (SecurityException localSecurityException)
    {
    }
  }

  /**
   * Runs openUrl on its own thread so the game thread is not held inside platformRequest. The
   * anonymous Runnable copies the URL in its instance initializer.
   */
  private void openUrlInBackground(String url) throws Throwable
  {
    final String str = url;
    System.gc();
    Thread localThread = new Thread(new Runnable() {
      public String url;

      {
        url = str;
      }

      public final void run() {
        try { GameCanvas.this.openUrl(this.url); } catch (Throwable localThrowable) {
        }
      }
    }
    );
    localThread.start();
  }

  public final void handleMenuResult(int paramInt1, int paramInt2, String paramString)
  {
    // Kind 3 with result 1 only marks soundLoaded. Once set, initStage shows text row 15 instead
    // of starting a level.
    if ((paramInt1 == 3) && (paramInt2 == 1)) {
      soundLoaded = true;
      return;
    }
    // Kind 3 with result 0 also loads the returned text into ListScreen row 15 and switches to
    // text screen 74.
    if ((paramInt1 == 3) && (paramInt2 == 0)) {
      soundLoaded = true;
      if (ListScreen.rows[15] != null) {
        ListScreen.rows[15] = null;
      }
      ListScreen.rows[15] = Localizer.splitLines(paramString);
      ListScreen.rowLoaded[15] = false;
      ListScreen.currentIndex = 15;
      gameVars[3] = 74;
      ListScreen.scrollOffset = 0;
      return;
    }
    // Kind 1 stores the result for states 56 and 72 to poll, and result 1 also delivers the name
    // string.
    if (paramInt1 == 1) {
      if (paramInt2 == 1) {
        nameBuffer = paramString;
      }
      menuSelection = (byte)paramInt2;
    }
  }

  private void initGame()
  {
    Resources.strings.canvas = this;
    Resources.strings.applyLayer(0);
    Resources.strings.applyLayer(1);

    this.soundPlayer = new SoundPlayer();

    // Each setStep is followed by a forced repaint before the next one.
    GameDisplay.bitmapFont.setStep(1);

    repaint();
    serviceRepaints();
    GameDisplay.bitmapFont.setStep(2);

    repaint();
    serviceRepaints();
    GameDisplay.bitmapFont.setStep(3);

    repaint();
    serviceRepaints();
    // gameVars[92] becomes the bitmap font's line height, which loadData later uses for the
    // playing-area height.
    gameVars[92] = GameDisplay.bitmapFont.lineHeight((byte)1);

    this.speedShift = Integer.parseInt(readAppProperty("NAMCO-DDSS"));
    // The step is one pixel shifted left by speedShift. For example, 3 gives a step of 8.
    this.stepSize = (1 << this.speedShift);
    this.lastAction = Integer.parseInt(readAppProperty("NAMCO-PRECISION-LACK-LOOP-COUNT"));
    this.uploadSetting = readAppProperty("NAMCO-UPSCORE-HTML");
    if (this.uploadSetting != null) {
      char first = this.uploadSetting.charAt(0);
      // any value not starting with 'n'/'N' enables the score upload
      this.uploadEnabled = ((first != 'n') && (first != 'N'));
    }
    this.authEnabled = readAppProperty("NAMCO-AUTHON").equals("Y");
    this.activeScreen = new AudioPlayer(readAppProperty("NAMCO-AUTHON"), readAppProperty("NAMCO-URL"),
        new StringBuffer().append(readAppProperty("NAMCO-AUTH-HTML")).append("&v=").append(readAppProperty("MIDlet-Version")).toString(),
        readAppProperty("NAMCO-AUTH-CMAX"), readAppProperty("NAMCO-AUTH-TMAX"));
    // Parsed as an int and divided by 10 to match scores held in tens.
    this.uploadThreshold = (Integer.parseInt(readAppProperty("NAMCO-HISCORE")) / 10);
    // Rows 0 to 4 of savedLevels each get a 98-byte buffer.
    for (int i = 4; i >= 0; i--) {
      this.savedLevels[i] = new byte[98];
    }

    // dirX and dirY alias rows 7 and 8, which setUp fills from /data.dat later.
    this.dirX = this.ghostTiles[7];
    this.dirY = this.ghostTiles[8];

    this.lastFrameTime = System.currentTimeMillis();
    this.random = new Random();
    this.playerName = ""; this.levelName = "";
    this.selectCommand = new Command("OK", Command.OK, 2); }

  private void buildSaveData() {
    // Language index -1 means no saved choice, so the language menu or locale rules decide.
    saveData[35] = -1;
    char[] nameChars = new char[7];
    nameChars[6] = ' '; nameChars[5] = ' '; nameChars[4] = ' '; nameChars[3] = ' '; nameChars[2] = ' '; nameChars[1] = ' '; nameChars[0] = ' ';

    // Zeroes the four-byte slots at offsets 1 to 16, the first four of the six levelChoice score
    // slots.
    for (int j = 0; j < 4; j++) {
      writeInt(0, saveData, 1 + (j << 2), 4);
    }
    // Seeds slot 0, the best score shown on the title screen, with the upload threshold.
    if (this.uploadEnabled)
      writeInt(this.uploadThreshold, saveData, 1, 4);
    saveData[33] = 0;
    saveData[34] = 0;

    // Seven spaces, two bytes each, from offset 36.
    packChars(nameChars, 0, saveData, 36);
  }

  private void syncSaveRecord(){
    RecordStore localRecordStore = null;
    int i = 0;
    try {
      localRecordStore = RecordStore.openRecordStore("vs_pacman", true);
      // An empty store means a first launch. Defaults are then written with sound on (2) and added
      // as the store's first record, which is the record id 1 that the other reads expect.
      i = localRecordStore.getNumRecords();
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException3) {
    }
    if (i == 0) {
      saveData[0] = 2;
      gameVars[40] = 2;
      buildSaveData();
      DataOutputStream output = null;
      try {
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        output = new DataOutputStream(localByteArrayOutputStream);

        output.write(saveData, 0, 50);

        output.writeUTF(this.nameBuffer);
        byte[] record = localByteArrayOutputStream.toByteArray();

        localRecordStore = RecordStore.openRecordStore("vs_pacman", true);

        localRecordStore.addRecord(record, 0, record.length);
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException2)
      {
      }
      finally
      {
        try
        {
          if (output != null)
            output.close();
        }
        catch (Exception localException4)
        {
        }
      }
    }
    else {
      DataInputStream input = null;
      try {
        RecordStore localRecordStore1 = RecordStore.openRecordStore("vs_pacman", true);
        // Reads record 1 back into saveData and the UTF name, then mirrors the sound byte into
        // gameVars[40]. Read errors leave the static defaults.
        byte[] record = localRecordStore1.getRecord(1);
        localRecordStore1.closeRecordStore();
        if (record != null) {
          ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(record);
          input = new DataInputStream(localByteArrayInputStream);
          input.read(saveData, 0, 50);

          this.nameBuffer = input.readUTF();
        }
      }
      catch (Exception localException2)
      {
      }
      finally
      {
        try
        {
          if (input != null)
            input.close();
        }
        catch (Exception localException1)
        {
        }
      }
      gameVars[40] = saveData[0];
    }
  }

  public final void run()
  {
    // setUp loads everything and runs the splash, so by the time it returns the language and
    // commands are ready.
    setUp();
    if (this.running) {
      // Screen 19 shows levelName and playerName, the licence check's status lines.
      gameVars[3] = 19;
      if (this.authEnabled) {
        this.levelName = Localizer.stringTable[62];
        this.playerName = Localizer.stringTable[63];

        repaint();
      }
      // Busy-waits, calling poll, until the check leaves its pending value -3.
      while (this.activeScreen.status == -3) {
        this.activeScreen.poll();
      }
      // A status of 0 or below is a failed check. Its two message lines stay on screen, and the
      // thread yields until running is cleared, after which play skips the game.
      if (this.activeScreen.status <= 0) {
        switch (this.activeScreen.status) {
        case -2:
          this.levelName = Localizer.stringTable[68];
          this.playerName = Localizer.stringTable[69];

          break;
        case -1:
          this.levelName = Localizer.stringTable[70];
          this.playerName = Localizer.stringTable[71];

          break;
        case 0:
          this.levelName = Localizer.stringTable[64];
          this.playerName = Localizer.stringTable[67];
          break;
        default:
          break;
        }

        repaint();
        serviceRepaints();
        while (this.running) {
          Thread.yield();
        }
      } else if (this.activeScreen.status == 2) {
        this.levelName = this.localizer.newVersionName1;
        this.playerName = this.localizer.newVersionName2;
        repaint();
        serviceRepaints();

        try { Thread.sleep(4000L);
        } catch (InterruptedException localInterruptedException1)
        {
        }
      }
    }
    // play then runs until running is false, and then destroys the MIDlet.
    play();
  }

  /**
   * Everything run() does before the licence check: loading, splash, language and commands.
   */
  private void setUp()
  {
    repaint();
    serviceRepaints();
    initGame();
    repaint();
    serviceRepaints();
    loadData();
    repaint();
    serviceRepaints();
    syncSaveRecord();
    repaint();
    serviceRepaints();
    loadLogo();
    repaint();
    serviceRepaints();
    // Switches to splash state 2 for the duration of the splash and clears the three key slots.
    // The saved state is restored afterwards.
    int i1 = gameVars[3];
    gameVars[3] = 2;
    readInput();
    gameVars[9] = (gameVars[8] = (gameVars[7] = 0));
    // Truncated to int, but the subtraction below still gives correct elapsed ms for any span
    // shorter than about 24 days.
    int i = (int)System.currentTimeMillis();
    while ((this.running) && (updateSplash((int)System.currentTimeMillis() - i))) {
      repaint();
      serviceRepaints();
      Thread.yield();
      // keys newly pressed since the previous poll
      gameVars[8] = gameVars[7];
      gameVars[7] = (readInput() | this.keyMask);
      // Keys down now but not at the previous poll. With 0 before and 256 now the result is 256,
      // and holding the key gives 0 on the next poll.
      gameVars[9] = ((gameVars[7] ^ gameVars[8]) & gameVars[7]);
      // Only a fresh fire press (256) or gameStarted calls advanceSplash. Other keys let the
      // splash run on.
      if (((gameVars[9] & 0x100) == 0) && (!gameStarted))
        continue;
      gameStarted = false;
      advanceSplash();
    }

    gameVars[3] = i1;
    gameVars[9] = (gameVars[8] = (gameVars[7] = 0));
    this.keyMask = 0;
    gameVars[42] = 0;
    // State 50 shows the loading animation while the resources below load. gameVars[42] tracks
    // progress as a percentage.
    gameVars[3] = 50;
    try {
      String[] paths = new String[3];
      paths[0] = "/s1.png";
      paths[1] = "/s3.png";
      paths[2] = "/s2.png";
      for (int l = 0; l < paths.length; l++) {
        this.frameImages[l] = loadImage(paths[l]);
        gameVars[42] += 10;
        this.animIndex = l;
        repaint();
        serviceRepaints();
      }
      this.frameImages[3] = this.frameImages[1];
    }
    catch (Exception localException0)
    {
    }
    long startTime = System.currentTimeMillis();
    gameVars[9] = (gameVars[8] = (gameVars[7] = 0));
    repaint();
    serviceRepaints();
    if (this.running) {
      try
      {
        if (this.running) {
          try {
            this.suspendMessages = Localizer.wrapLines(this.suspendMessages, 160);
            Menu.highlightImage = loadImage("/menu_buttons.png");
            Menu.borderImage = loadImage("/menu_header.png");

            repaint();
            serviceRepaints();
            Menu.leftEdgeImage = loadImage("/menu_left_border.png");
            Menu.rightEdgeImage = loadImage("/menu_right_border.png");
            repaint();
            serviceRepaints();

            Menu.bottomBarImage = loadImage("/menu_softkeys.png");
            Menu.topBarImage = loadImage("/menu_top.png");

            repaint();
            serviceRepaints();

            Menu.scrollThumbImage = loadImage("/scroll_arrows.png");
            Menu.titleImage = loadImage("/tilte_screen.png");
            repaint();
            serviceRepaints();
            Menu.titleLogoImage = loadImage("/NAMCO_logo.png");
          }
          catch (Exception localException1) {
          }
          gameVars[42] += 10;
          repaint();
          serviceRepaints();
        }
        if (this.running) {
          this.iconImage = loadImage("/mp.png");
          gameVars[42] += 10;
          repaint();
          serviceRepaints();
        }
        if (this.running) {
          this.glyphImage = loadImage("/cb.png");
          this.englishGlyphImage = loadImage("/cb_en.png");
          gameVars[42] += 5;
          repaint();
          serviceRepaints();
        }
        if (this.running) {
          InputStream stream = null;
          try {
            // Two bytes per sprite region value. g.dat holds cursorData first, then the regions.
            byte[] localData = new byte[spriteRegions.length << 1];
            stream = getClass().getResourceAsStream("/g.dat");
            stream.read(cursorData);
            stream.read(localData);
            try {
              if (stream != null)
                stream.close();
            }
            catch (IOException localIOException) {
            }
            for (int index = 0; index < spriteRegions.length; index++) {
              spriteRegions[index] = (short) readInt(localData, index << 1, 2);
            }

            this.spriteImage = loadImage("/g.png");
            this.playerImage = loadImage("/ms.png");
            // 12 frames (4 directions by 3 poses) in one row, so a 72-pixel-wide strip gives
            // 6-pixel frames.
            playerFrameSize = (this.playerImage.getWidth() / 12);
            this.dotImage = loadImage("/dot.png");
            // Three dot tiles side by side per row, one row per level picture index, as drawTile
            // reads them.
            this.dotFrameWidth = (this.dotImage.getWidth() / 3);
            this.loadedTheme = 3;
          } catch (Exception localException3) {
          }
        }
        gameVars[42] += 10;
        repaint();
        serviceRepaints();
        if (this.running) {
          // 268 bytes is 11*4 ghostTiles (44) plus 7*8 timingTable (56) plus 8*21 levelTable
          // (168). The reads must stay in this order.
          byte[] localData = new byte[268];
          InputStream stream = getClass().getResourceAsStream("/data.dat");
          stream.read(localData);
          // The ghostTiles, timingTable and levelTable loops below take 44, 56 and 168 bytes in
          // turn.
          stream.close();

          int offset = 0;
          for (int i3 = 0; i3 < 11; i3++) {
            for (int i5 = 0; i5 < 4; i5++) {
              this.ghostTiles[i3][i5] = localData[(offset++)];
            }
          }
          for (int i3 = 0; i3 < 7; i3++) {
            for (int i5 = 0; i5 < 8; i5++) {
              this.timingTable[i3][i5] = localData[(offset++)];
            }
          }
          // levelTable is stored column by column in the file: eight passes, each covering all 21
          // rows.
          for (int i3 = 0; i3 < 8; i3++) {
            for (int i5 = 0; i5 < 21; i5++) {
              this.levelTable[i5][i3] = localData[(offset++)];
            }
          }
          // This copies row references, so altLevelTable rows 1 to 20 are the same arrays as
          // levelTable rows 1 to 20.
          System.arraycopy(this.levelTable, 1, this.altLevelTable, 1, 20);

          // Row 0 gets its own copy so that setting element 6 does not change levelTable[0].
          this.altLevelTable[0] = new byte[8];
          System.arraycopy(this.levelTable[0], 0, this.altLevelTable[0], 0, 8);
          this.altLevelTable[0][6] = 1;
          gameVars[42] += 10;
          repaint();
          serviceRepaints();
          // Builds the names snd/p0.mid to snd/p7.mid and hands them to the sound player with
          // three parallel arrays of per-track settings.
          String[] tracks = { ".mid", ".mid", ".mid", ".mid", ".mid", ".mid", ".mid", ".mid" };
          int loop1[] = {3, 2, 3, 4, 4, 4, 4, 4};
          int loop3[] = {1, 1, 1, 1, 1, 1, 1, 1};
          int loop2[] = {0, 0, 0, 0, 0, 0, 0, 0};
          String[] soundNames = new String[loop1.length];
          repaint();
          serviceRepaints();
          for (int i4 = 0; i4 < loop1.length; i4++) {
            soundNames[i4] = new StringBuffer().append("snd/p").append(i4).append(tracks[i4]).toString();
          }
          repaint();
          serviceRepaints();
          this.soundPlayer.load(soundNames, loop2, loop1, loop3);
          repaint();
          serviceRepaints();
          int k = 1;
          // Polls until the sound player reports nothing left to load, adding 3 to the progress
          // each pass while it is under 100.
          while ((this.running) && (k > 0)) {
            try {
              k = this.soundPlayer.claimLoadCount();
            }
            catch (Exception localException4) {
            }
            if (gameVars[42] < 100) {
              gameVars[42] += 3;
            }
            repaint();
            serviceRepaints();
          }
          repaint();
          serviceRepaints();
        }
      }
      catch (Exception localException5)
      {
      }
      if (this.running) {
        gameVars[42] = 100;
        // Keeps the finished loading screen for at least 2000 ms after startTime, unless
        // gameStarted cuts it short.
        while (System.currentTimeMillis() - startTime < 2000L) {
          repaint();
          serviceRepaints();
          if (gameStarted) {
            gameStarted = false;
            break;
          }
        }
        CursorPosition.select(26);
        CursorPosition.selected[6] = true;

        loadLanguages();
        String locale;
        // The device locale is used only when this property starts with 'Y'. Only its first two
        // letters are kept, and it must appear in the available-language list, or the
        // default-language property replaces it.
        String localizeFlag = readAppProperty("NAMCO-RUNTIME-LOCALIZE");
        if ((localizeFlag != null) && (localizeFlag.charAt(0) == 'Y'))
          locale = System.getProperty("microedition.locale");
        else
          locale = null;

        if (locale != null)
          locale = locale.substring(0, 2);

        if ((locale == null) || (readAppProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(locale) == -1)) {
          locale = readAppProperty("NAMCO-DEFAULT-LANGUAGE");
        }

        // A locale wins. Without one, a saved language index below the number of codes is used,
        // and otherwise runGameLoop shows the language menu and blocks until a choice is made.
        if (locale != null) {
          this.localizer = new Localizer(locale, Resources.strings.applyLayer(0), this.debugFlag, debugMode);
        } else if ((saveData[35] < this.languageCodes.length) && (saveData[35] != -1)) {
          this.localizer = new Localizer(this.languageCodes[saveData[35]], Resources.strings.applyLayer(0), this.debugFlag, debugMode);
        } else {
          gameVars[3] = 0;

          runGameLoop();
        }

        if (this.renderer != null) {
          this.renderer = null;
        }

        // Built only after the localizer exists, and with the screen size from loadData.
        this.renderer = new GameEngine(this, 70, gameVars[59], gameVars[60], this.soundPlayer);
        // Command labels come from the string table, so this must follow the localizer.
        createCommands();
        if (this.debugFlag) {
          int savedPage = Menu.listCount; Menu.listCount = 1;
          Menu.indexOfKey(60);
          Menu.listCount = savedPage;
          // A fresh all-false filter for page 1 shows every entry, and key 128 or 60 is relabelled
          // with string 60.
          Menu.filtered[1] = new boolean[8];
          int savedPage2 = Menu.listCount; Menu.listCount = 1;

          int keyIndex = Menu.indexOfKey(128);
          if (keyIndex == -1)
            keyIndex = Menu.indexOfKey(60);
          Menu.list[1][keyIndex] = Localizer.stringTable[60];
          Menu.listCount = savedPage2;
          Menu.clearCounters();
        }
      }
    }
  }

  /**
   * Everything run() does after the licence check: the sound question, then the game until
   * running is cleared.
   */
  private void play()
  {
        if (this.running) {
          int screenWidth = gameVars[59];
          int screenHeight = gameVars[60];
          // Rewraps all menu text and the two long text arrays to the screen width, less margins
          // of 2 and 14.
          Menu.wrapAll(this.font, screenWidth - 2, screenHeight);
          Localizer.stringArrays[4] = Localizer.wrapLines(Localizer.stringArrays[4], screenWidth - 14);
          Localizer.stringArrays[5] = Localizer.wrapLines(Localizer.stringArrays[5], screenWidth - 14);
          this.levelName = Localizer.stringTable[76];
          this.playerName = readAppProperty("NAMCO-AUTHON");
          if ((this.playerName != null) && (this.playerName.charAt(0) == 'Y'))
            this.playerName = Localizer.stringTable[53];
          else {
            this.playerName = "";
          }
        // Page 14 in state 51 asks about sound before the title. Its right softkey is
        // optionsCommand, which stops the game from this screen.
        Menu.listCount = 14;
        Menu.cursor = 0;
        gameVars[3] = 51;
        Menu.SHOW_MENU_FRAMES = 3;
        Thread.yield();
        System.currentTimeMillis();

        int i6 = 0;
        this.pendingKey = 9999;
        readInput();
        while (this.running) {
          repaint();
          serviceRepaints();

          Thread.yield();
          // The same edge detection as the splash loop, giving keys pressed since the last poll.
          gameVars[8] = (i6 = gameVars[7]);
          gameVars[7] = (readInput() | this.keyMask);
          gameVars[9] = ((gameVars[7] ^ i6) & gameVars[7]);
          int pressed = gameVars[9];
          if (this.pendingCommand == this.cancelCommand) {
            pressed = 256;
          }
          if (Menu.handleKey(pressed)) {
            this.pendingCommand = null;

            // Cursor 1 turns sound on (gameVars[40] = 2) and any other answer mutes. Either way
            // the choice goes into saveData[0].
            if (Menu.cursor == 1) {
              gameVars[40] = 2;
              Menu.list[15][0] = Localizer.stringTable[104];

              this.soundPlayer.resume();
              saveData[0] = (byte)gameVars[40];
            } else {
              gameVars[40] = 1;
              Menu.list[15][0] = Localizer.stringTable[105];

              this.soundPlayer.mute();
              saveData[0] = (byte)gameVars[40];
            }

            break;
          }

        }

        this.pendingKey = 9999;
        gameVars[9] = (gameVars[8] = (gameVars[7] = 0));

        // keyConsumed keeps the answering key from also acting on the title screen that startGame
        // opens.
        keyConsumed = true;
        gameVars[6] = 0;
        startGame();
        // The loading frames are never shown again, so they are released before the game loop.
        if (this.frameImages != null) {
          for (int l = 0; l < this.frameImages.length; l++) {
            this.frameImages[l] = null;
          }
        }
        this.frameImages = null;
        System.gc();
      }
    while (this.running) {
      // While suspended, only sleeps in 10 ms steps and drains input. Logic and painting wait, and
      // the menu is set for a full redraw on return.
      if (Resources.strings.isSuspended()) {
        try {
          Thread.sleep(10L);
        } catch (Exception localException2) {
        }
        readInput();
        Menu.scrollY = 0;
        Menu.SHOW_MENU_FRAMES = 2;
        continue;
      }
      this.visible = isShown();
      // Losing visibility, or pauseRequested being set, pauses the game.
      if (((!Resources.strings.isSuspended()) && (!this.visible)) || (this.pauseRequested)) {
        pauseGame();
      }
      if (this.visible) {
        // pausedFlag from pause() asks once for a full game redraw.
        if (this.pausedFlag) {
          gameVars[0] = 2;

          Menu.SHOW_MENU_FRAMES = 1;
          this.pausedFlag = false;
        }
        // Logic first, then per-state resets in applyState, then the repaint, so paint always sees
        // the state that the logic just chose.
        stepStateMachine();
        applyState();

        repaint();
        serviceRepaints();

        // Sleeps in 10 ms steps until gameVars[86] ms have passed since lastFrameTime. With 60 ms
        // per frame and 25 ms of work, that is about four sleeps. A nonzero bonusTimer ends the
        // wait after one sleep.
        do try { Thread.sleep(10L); } catch (InterruptedException localInterruptedException2) {
          }while ((this.bonusTimer == 0) && (System.currentTimeMillis() - this.lastFrameTime < gameVars[86]));

        // Timers only advance when countdown is Integer.MAX_VALUE. frameTime is the previous
        // frame's length in ms, and it is skipped at 3000 or more so one long stall does not drain
        // every timer at once.
        if (this.countdown == Integer.MAX_VALUE) {
          gameVars[98] = 0;
          gameVars[49] = 0;
          if (this.frameTime < 3000) {
            // count the elapsed frame time down from the running timers
            switch (gameVars[3]) {
            // During play the ghosts' frightened time, the catch-display time gameVars[24] and the
            // late-dot drain gameVars[97] count down. The idle clock gameVars[29] and mode clock
            // gameVars[32] count up. The eat pause (gameVars[13]) holds all of these.
            case 10:
              if (gameVars[13] == 0) {
                for (int i2 = 0; i2 < 4; i2++) {
                  int[] i3 = this.ghostState[i2];
                  if (i3[12] > 0)
                    i3[12] -= this.frameTime;
                  if (i3[12] < 0) {
                    i3[12] = 0;
                  }
                }
                if (gameVars[24] > 0)
                  gameVars[24] -= this.frameTime;
                if (gameVars[24] < 0)
                  gameVars[24] = 0;
                // The idle clock runs only while fewer than three ghosts are out, since it only
                // serves to release ghosts.
                if (gameVars[12] < 3)
                  gameVars[29] += this.frameTime;
                if (gameVars[31] < 7)
                  gameVars[32] += this.frameTime;
                if ((gameVars[1] == 24) && (gameVars[97] > 0)) {
                  gameVars[97] -= this.frameTime;
                }
                for (int i2 = 3; i2 >= 0; i2--) {
                  this.ghostState[i2][15] -= this.frameTime;
                  if (this.ghostState[i2][15] < 0)
                    this.ghostState[i2][15] = 0;
                }
              }
              // gameVars[85] is the wait timer behind round state 23, and it runs even during the
              // eat pause so the pause can end.
              if (gameVars[85] > 0)
                gameVars[85] -= this.frameTime;
              if (gameVars[85] < 0)
                gameVars[85] = 0;
              break;
            case 12:
            case 13:
            case 25:
            case 26:
            case 29:
            case 33:
            case 34:
            case 35:
            case 36:
              if (gameVars[85] > 0)
                gameVars[85] -= this.frameTime;
              if (gameVars[85] < 0) {
                gameVars[85] = 0;
              }
              break;
            default:
              break;
            }
          }
          // While bonusTimer is nonzero and collisionMap is set, frameTime is not refreshed, so
          // the next frame reuses the old duration.
          if ((this.bonusTimer == 0) || (this.collisionMap == null)) {
            // Measured after the timers used the old value, so each frame subtracts the duration
            // of the frame before it.
            this.frameTime = ((int)(System.currentTimeMillis() - this.lastFrameTime));
          }
          this.lastFrameTime = System.currentTimeMillis();
          gameVars[6] += 1;
        }
      }
    }

    this.midlet.notifyDestroyed(); }

    /**
     * level is a map number (0 to 3) and param the picture index, as initStage passes
     * levelMazes[0] and levelImages[0]. The same number also becomes gameVars[25] and selects the
     * levelParams row.
     */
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
        // levelParams aliases activeLevelTable[level], so writes through it change that row.
        this.levelParams = this.activeLevelTable[level];
        gameVars[34] = level;
        gameVars[25] = level;
        currentLevel = level;
        // loadLevel must come first, because it sets the map size and cellPositions that
        // resetLevel, resetSprites and decodeTileMap read.
        this.loadLevel(level, param);
        this.updateFocus();
        this.resetLevel();
        this.resetSprites(0);
        this.decodeTileMap();
        // Three lives. Round state 1 takes one off when play begins.
        gameVars[28] = 3;
        gameVars[21] = 0;
        gameVars[3] = 10;
        gameVars[0] = 2;
        Menu.drawLists = true;
        // Each player's savedLevels entry is packed only after the level state above is fully set.
        for (int player = this.playerCount - 1; player >= 0; player--) {
            this.saveLevelState(this.savedLevels[player]);
        }
        // The height of the maze, the icon strip below it and 2 pixels. Icon record 17 is 8 high,
        // so a 93-pixel maze gives 103.
        final int labelWidth = GameCanvas.pixelHeight + GameCanvas.iconRegions[71] + 2;
        int padding;
        if (this.playerCount == 1) {
            padding = 8;
        } else {
            padding = 40;
        }
        // Centres that block plus padding in the playing area, then moves down 11. With
        // gameVars[60] at 151 and one player: (151 - 111) >> 1 = 20, then 23, then 31.
        gameVars[71] = (gameVars[60] - (labelWidth + padding) >> 1) + 3;
        gameVars[71] += 8;
    }

    // Advances the round state machine kept in gameVars[1].
    private void updateGameState() {
        // No round logic runs during the pause after a ghost is eaten.
        if (this.gameVars[13] != 0) {
            return;
        }
        switch (this.gameVars[1]) {
            // Round start: sets both start texts, plays sound 0 and waits 3500 ms before state 1.
            case 0: {
                this.gameVars[73] = 1;
                this.gameVars[72] = 1;
                this.soundPlayer.play(0);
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
                // gameVars[38] records how the round ended: 2 after a lost life, 1 after a cleared
                // level, 0 at a new game. After a lost life only positions reset and the dots
                // stay.
                if (this.gameVars[38] == 2) {
                    this.gameVars[12] = 0;
                    this.gameVars[0] = 2;
                } else {
                    this.gameVars[4] = 0;
                    this.gameVars[14] = 0;
                    this.gameVars[23] = 0;
                    this.gameVars[0] = 16;
                    this.setActiveGhosts();
                    // At a new game a life is spent on the one now in play, so the starting 3
                    // shows as 2 spare.
                    if (this.gameVars[38] == 0) {
                        this.gameVars[28]--;
                        this.gameVars[0] = 16;
                    } else {
                        this.gameVars[0] = 2;
                        if (this.playerCount == 1) {
                            this.gameVars[25]++;
                            this.gameVars[34] = this.gameVars[25];
                            // In debug mode, reaching the configured level shows text screen 74
                            // instead of the next level.
                            if (debugMode && this.gameVars[25] >= extendedThreshold) {
                                if (ListScreen.rows[15] != null) {
                                    ListScreen.rows[15] = null;
                                }
                                ListScreen.rows[15] = Localizer.splitLines(Resources.strings.getString(3, 0));
                                ListScreen.rowLoaded[15] = false;
                                ListScreen.currentIndex = 15;
                                this.gameVars[3] = 74;
                                ListScreen.scrollOffset = 0;
                                return;
                            }
                            this.currentLevel = this.gameVars[25];
                        }
                        if (this.currentLevel > 20) {
                            // Levels past 20 wrap into 5..20 with a period of 16, which keeps the
                            // index inside levelImages and levelMazes (21 entries each). & binds
                            // looser than -, so 21 gives 5, 36 gives 20 and 37 gives 5 again.
                            this.currentLevel = (this.currentLevel - 21 & 0xF) + 5;
                        }
                        this.loadLevel(this.levelMazes[this.currentLevel], this.levelImages[this.currentLevel]);
                        this.decodeTileMap();
                        // gameVars[34] keeps counting up in single player, so it is capped at 20
                        // before indexing activeLevelTable.
                        if (this.gameVars[34] > 20) {
                            this.gameVars[34] = 20;
                        }
                        // levelParams refers to the activeLevelTable row itself, so the writes below
                        // also change that row for later rounds.
                        this.levelParams = this.activeLevelTable[this.gameVars[34]];
                        // Levels 0 to 6 take their own bonus type, and later levels roll one of 0
                        // to 6. The type fixes the bonus worth: type 3 gives 7, so a catch adds 70
                        // to the score in tens, shown as 700.
                        if (this.playerCount == 1) {
                            if (this.currentLevel < 7) {
                                this.levelParams[0] = (byte) this.currentLevel;
                            } else {
                                this.levelParams[0] = (byte) (Math.abs(this.random.nextInt()) % 7);
                            }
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
                        this.soundPlayer.clearLoops();
                    }
                }
                this.inputMask = 0;
                // Ghost 2 starts wishing for right (0) and the others for left (2), in both wish
                // slots.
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
                // Waits 2500 ms, then round state 2 starts play.
                this.gameVars[85] = 2500;
                this.gameVars[15] = 2;
                this.gameVars[1] = 23;
                this.gameVars[3] = 10;
                Menu.drawLists = true;
                this.gameVars[0] = 2;
                return;
            }
            case 2: {
                // Play begins. Ghost 0 gets behaviour 1, ghost 1 gets 7 and ghosts 2 and 3 get 5,
                // which are the in-house routines of updateUnits. Round state 24 is the running
                // state.
                this.gameVars[72] = 0;
                this.gameVars[27] = 2;
                this.ghostState[0][8] = 1;
                this.ghostState[0][14] = 0;
                this.ghostState[1][8] = 7;
                this.ghostState[2][8] = 5;
                this.ghostState[3][8] = 5;
                // In multiplayer with 16 or fewer dots left, the late-dot drain timer restarts at
                // 1800 ms.
                if (this.playerCount > 1 && this.gameVars[4] > GameCanvas.dotCount - 16) {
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
                // All dots eaten: the chase target goes, the ghosts stop, and after 2000 ms the
                // maze starts flashing.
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
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11: {
                // States 4 to 11 each wait 500 ms and move to the next. The odd and even states
                // give redraw codes 5 and 4, so drawMaze alternates its two pictures eight times
                // before state 12.
                this.gameVars[0] = 4 + (this.gameVars[1] & 0x1);
                this.gameVars[85] = 500;
                this.gameVars[15] = this.gameVars[1] + 1;
                this.gameVars[1] = 23;
                return;
            }
            case 12: {
                // In single player, levels 1, 4, 8, 12 and 16 are followed by an intermission. The
                // fallthrough gives gameVars[76] 1 for level 1, 2 for level 4 and 3 for the
                // others, which picks the renderer scene and speedTable entry.
                if (this.playerCount == 1) {
                    this.gameVars[76] = 0;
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
                // Player caught: a one-second freeze before the death animation.
                this.gameVars[85] = 1000;
                this.gameVars[15] = 14;
                this.gameVars[1] = 23;
                return;
            }
            case 14: {
                this.chaseMode = 0;
                this.gameVars[88] = 0;
                this.gameVars[99] = 0;
                // Starts the death animation on the still frame of direction 1 and clears every
                // ghost's mode so none is drawn.
                this.gameVars[21] = GameCanvas.playerFrames[1][1];
                this.ghostState[0][7] = 0;
                this.ghostState[1][7] = 0;
                this.ghostState[2][7] = 0;
                this.ghostState[3][7] = 0;
                this.gameVars[24] = 0;
                this.gameVars[85] = 200;
                this.gameVars[15] = 15;
                this.gameVars[1] = 23;
                this.gameVars[0] = 2;
                this.soundPlayer.play(3);
                return;
            }
            case 15:
            case 16:
            case 17:
            case 18: {
                // Ten steps of 100 ms each, then 200 ms more before state 19.
                this.gameVars[99]++;
                // Each step cycles gameVars[21] through playerFrames rows 2, 3, 0, 1, ... in turn.
                // After ten steps the state waits 200 and goes to 19; before that it re-enters the
                // same state after 100.
                this.gameVars[21] = GameCanvas.playerFrames[(1 + this.gameVars[99]) % 4][1];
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
                // Spends a life. Below zero the game is over. Otherwise the same level restarts
                // (gameVars[38] = 2) with the next saved player slot.
                this.gameVars[28]--;
                if (this.gameVars[28] < 0) {
                    this.gameVars[27] = 0;
                    this.resetSprites(0);
                    this.gameVars[1] = 20;
                    this.gameVars[28] = 0;
                    return;
                }
                this.gameVars[38] = 2;
                this.gameVars[1] = 1;
                this.cycleSavedLevels();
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
                // A new best only counts in single player. The score also needs to reach
                // uploadThreshold, with levelChoice 0 and upload enabled, before saveData[33]
                // flags it for upload.
                if (this.gameVars[47] < score && this.playerCount <= 1) {
                    this.gameVars[47] = score;
                    if (this.uploadEnabled && score >= this.uploadThreshold && this.levelChoice == 0) {
                        GameCanvas.saveData[33] = 1;
                        GameCanvas.saveData[34] = 0;
                        if (this.debugFlag) {
                            int currentPage = Menu.listCount;
                            Menu.listCount = 1;
                            int keyIndex;
                            if ((keyIndex = Menu.indexOfKey(128)) == -1) {
                                keyIndex = Menu.indexOfKey(60);
                            }
                            Menu.list[1][keyIndex] = Localizer.stringTable[60];
                            Menu.listCount = currentPage;
                        }
                        Menu.clearCounters();
                        // Stores the level reached at offset 25 next to the upload flag.
                        writeInt(this.gameVars[25], GameCanvas.saveData, 25, 2);
                    }
                    // Each record slot is four bytes starting at 1 + levelChoice * 4. Slot 0, at
                    // offset 1, is the one startGame reads back into gameVars[47]. The bytes are
                    // written before saveRecord so the stored record includes them.
                    writeInt(score, GameCanvas.saveData, 1 + (this.levelChoice << 2), 4);
                    this.saveRecord();
                    // gameVars[100] shows the blinking new-best message for 3249 ms. State 31 then
                    // hides it and waits 2000 ms more before state 26.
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
                // A countdown in frames through gameVars[2], then the state stored in
                // gameVars[15].
                this.gameVars[2]--;
                if (this.gameVars[2] == 0) {
                    this.gameVars[1] = this.gameVars[15];
                    return;
                }
                return;
            }
            case 23: {
                // The generic wait: gameVars[85] counts down in play's timer switch, and at 0 the
                // round moves to gameVars[15].
                if (this.gameVars[85] == 0) {
                    this.gameVars[1] = this.gameVars[15];
                    return;
                }
                return;
            }
            case 26: {
                this.cycleSavedLevels();
                // cycleSavedLevels can move gameVars[1] off 26, so the result is handled only when the
                // state is still 26.
                if (this.gameVars[1] == 26) {
                    if (this.playerCount <= 1) {
                        this.startGame();
                        return;
                    }
                    this.gameVars[10] = 0;
                    final int[] values = new int[this.playerCount];
                    int lowestIndex = 0;
                    for (int player = this.playerCount - 1; player >= 0; player--) {
                        // Bytes 6 to 8 of each saved buffer hold that player's score in tens.
                        values[player] = readInt(this.savedLevels[player], 6, 3);
                    }
                    // Packs player indices, three bits each, ordered by ascending value.
                    for (int slot = this.playerCount - 1; slot >= 0; slot--) {
                        // Three bits per player, the lowest score first. After all passes the
                        // highest scorer sits in the low 3 bits. Scores 5, 9 and 2 for players 0,
                        // 1 and 2 give (2 << 6) | (0 << 3) | 1.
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
                // Keeps the normal frame wait in gameVars[46] while the intermission uses its own
                // descriptor value. State 29 restores it.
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
                // Round state 29 waits for the renderer, then goes back to state 1 for the next
                // level.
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

    private static void setIdleTimer() {
        // A 4000 ms wait shown on screen 35.
        gameVars[85] = 4000;
        gameVars[3] = 35;
    }

    private void startGame() {
        this.playerCount = 1;
        this.lastIndex = -1;
        this.finished = false;
        this.countdown = Integer.MAX_VALUE;
        // The number of logic steps per frame and the ms per frame both come from descriptor
        // properties, parsed again at each return to the title.
        gameVars[87] = Integer.parseInt(readAppProperty("NAMCO-LOOP"));
        gameVars[86] = Integer.parseInt(readAppProperty("NAMCO-WAIT"));
        ListScreen.scrollStep = 2048;
        gameVars[1] = 0;
        gameVars[3] = 3;
        this.soundPlayer.reset();
        gameVars[27] = 0;
        gameVars[0] = 1;
        Menu.SHOW_MENU_FRAMES = 1;
        gameVars[35] = 0;
        this.pendingCommand = null;
        Menu.drawLists = true;
        Menu.listRunning = true;
        // The title shows slot 0 of the saved best scores.
        gameVars[47] = readInt(saveData, 1, 4);
    }

    private void resetSession() {
        this.resetRound();
    }

    private void resetRound() {
        this.countdown = Integer.MAX_VALUE;
        this.finished = false;
        this.soundPlayer.reset();
        ListScreen.currentIndex = 10;
        gameVars[3] = 31;
    }

    private void decodeTileMap() {
        // Counts every stored cell including the two wrap columns, so it matches the cellFlags
        // layout.
        int cellCount = (mapWidth + 2) * mapHeight;
        for (int cell = 0; cell < cellCount; cell++) {
            int packed = GameCanvas.mapCells[cell >> 1];
            // Two cells per byte, even cells in the high nibble.
            if ((cell & 0x1) == 0x0) {
                packed >>= 4;
            }
            int tile;
            // Types 5, 6 and 7 become 16, 32 and 33. 16 and 32 are walkable (low nibble 0) with a
            // flag bit, and 33 is a dot with bit 32, the bit that findNearestDirection reads to
            // forbid turning up.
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
        // In multiplayer the random path choices are rolled here so that every device can use the
        // same ones.
        if (this.playerCount > 1 && this.bonusTimer == 0) {
            this.blockData[0][0] = (byte) (Math.abs(this.random.nextInt()) % this.entryCounts[this.currentLevelIndex][0]);
            this.blockData[0][1] = (byte) (Math.abs(this.random.nextInt()) % this.entryCounts[this.currentLevelIndex][1]);
            this.blockData[1][0] = (byte) (Math.abs(this.random.nextInt()) % this.entryCounts[this.currentLevelIndex][0]);
            this.blockData[1][1] = (byte) (Math.abs(this.random.nextInt()) % this.entryCounts[this.currentLevelIndex][1]);
        }
    }

    private void setActiveGhosts() {
        // Ghosts already out at the start: gameVars[25] + 1, capped at 3. Level 0 frees one, level
        // 2 or later all three. The loop marks ghosts 1 to that count as released.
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
            // Ghost start cells come from cellPositions rows 9 and 10. Column 13 gives x 112,
            // which is four units past a cell centre, and row 11 gives y 92, a centre.
            ghost[0] = this.cellPositions[9][index] * 8 + 4 + 4;
            ghost[1] = this.cellPositions[10][index] * 8 + 4;
            ghost[2] = ghost[0];
            ghost[3] = ghost[2];
            ghost[4] = ghost[1];
            ghost[5] = this.ghostTiles[9][index];
            // Sprite base is index * 8, or 32 for the ghost the local player drives in
            // multiplayer, plus two frames per direction.
            ghost[6] = 0 + (this.playerCount != 1 && index == this.playerIndex ? 32 : index * 8) + (ghost[5] << 1);
            ghost[7] = i;
            ghost[8] = 0;
            ghost[11] = 0;
            ghost[10] = 0;
            ghost[9] = 0;
            ghost[12] = 0;
            ghost[13] = 0;
            // Every ghost starts inside the house. The in-house routines clear this when a ghost
            // steps out.
            ghost[14] = 1;
            ghost[15] = 0;
        }
        gameVars[90] = 21;
        gameVars[89] = 21;
    }

	private void updateUnits() {
		for (int i = 0; i < 4; i++) {
			boolean d = false;
			boolean dead = disabledItems[i];
			int[] e = ghostState[i];
			// Ghosts move only outside the eat pause, except eyes (mode 3), which keep travelling
			// home during it.
			if (gameVars[13] == 0 || e[7] == 3) {
				// Behaviour 11 is set on the frame a ghost is eaten. It becomes eyes (mode 3)
				// heading home (behaviour 4).
				if (e[8] == 11) {
					e[8] = 4;
					e[7] = 3;
				} else {
					int cell = tileAtPixel(e[0], e[1]);

					// Eyes add the full 32 each call and so step every time.
					if (e[7] == 3) {
						e[13] += 32;
					} else {
						int speed;
						// The speedTable column is picked here: ghost 0 gets 1 + gameVars[14] when
						// not frightened, ghosts with gameVars[15] > 0 get 3, and the rest get 3 +
						// mode. A normal ghost uses column 4.
						if(i == 0 && gameVars[14] != 0 && e[7] != 2)
							speed = 1 + gameVars[14];
						else if (e[15] > 0 && e[7] != 2)
							speed = 3;
						else speed = 3 + e[7];

						// The row comes from levelParams[6]. A ghost a player drives (not
						// disabled) uses the next row up, capped at 3.
						int frame = levelParams[6];
						if(!dead && (++frame > 3)) frame = 3;
						// Steps are taken each time the accumulator reaches 32. An increment of 24
						// gives 24, 48 → 16, 40 → 8, 32 → 0, so three steps in four calls.
						e[13] += timingTable[frame][speed];

						if(e[15] > 0 && e[7] == 2)
							e[13] += 2;

					}

					if (e[13] >= 32) {
						e[13] -= 32;

						// A reverse request from an energizer frightens the ghost for 600 *
						// levelParams[4] ms, so 10 gives 6000 ms. A value of 0 leaves it normal.
						if (e[9] == 1) {
							e[9] = 0;
							e[10] = 0;
							if (e[7] != 3) {
								e[12] = 600 * levelParams[4];
								if ((e[8] <= 3) && (e[8] >= 1)) {
									if(e[12] != 0) e[8] = 3;
									// XOR with 2 reverses a direction (0 and 2, 1 and 3). Only
									// computer ghosts outside the house are turned.
									if(e[14] == 0 && e[7] != 3 && dead) e[5] ^= 2;
								}
								if (e[12] != 0) e[7] = 2;
							}
							
						} else if (e[10] == 1) {
							// A mode switch from markSlotState reverses computer ghosts in
							// behaviours 1 and 2.
							e[10] = 0;
							if (((e[8] == 1) || (e[8] == 2)) && e[14] == 0 && e[7] != 3) {
								if(dead) e[5] ^= 2;
							}
						}
						if (e[8] != 0) {
							// In-house routines 5 to 10 steer by the cell in cellPositions[2],
							// converted to units with << 3. Routine 5 bobs up and down until
							// released, 6 moves to that cell's column, and 7 rises out and hands
							// the ghost to markSlotState.
							if (e[14] == 1) {
								switch (e[8]) {
								case 5:
									if ((e[11] == 1) && ((cellPositions[2][1] + 2 << 3) + 4 == e[1])) {
										e[11] = 2;
										e[8] = 6;
										if (i == 2)
											e[5] = 0;
										if (i == 3)
											e[5] = 2;
									} else if (e[1] < (cellPositions[2][1] + 2 << 3)) {
										e[5] = 1;
									} else if (e[1] > (cellPositions[2][1] + 3 << 3)) {
										e[5] = 3;
									}
									break;
								case 6:
									if ((cellPositions[2][0] << 3) + 4 + 2 == e[0]) {
										e[8] = 7;
										e[5] = 3;
									}
									break;
								case 7:
									if (e[11] != 0) {
										if (e[11] < 3)
											e[5] = 3;
										e[11] = 3;
										if (e[1] > ((cellPositions[2][1] - 1 << 3) + 4)) {
											break;
										}
										// On leaving the house the ghost snaps to the row above
										// the house cell, gets a normal behaviour from
										// markSlotState and shifts 2 units left. A player's ghost
										// then follows its wish via isCornered.
										e[1] = (cellPositions[2][1] - 1 << 3) + 4;
										e[11] = 0;
										e[14] = 0;
										markSlotState(i, false);
										e[0] -= 2;
										if(dead || (desiredDirs[i] & 1) == 1) e[5] = 2;
										else isCornered(i);
									} else {
										if (e[1] < (cellPositions[2][1] + 1 << 3) + 4 + 2) {
											e[5] = 1;
										} else if (e[1] > (cellPositions[2][1] + 3 << 3) + 4 - 2) {
											e[5] = 3;
										}
									}
									break;
								case 8:
									// Returning eyes reach the middle row. Ghosts 0 and 1 revive
									// straight into the exit routine, while ghosts 2 and 3 go left
									// (9) or right (10) to their side places first.
									if (e[1] == (cellPositions[2][1] + 2 << 3) + 4) {
										switch (i) {
										case 0:
										case 1:
											e[8] = 7;
											e[7] = 1;
											e[11] = 1;
											break;
										case 2:
											e[5] = 2;
											e[8] = 9;
											break;
										case 3:
											e[5] = 0;
											e[8] = 10;
										}
									}
									break;
								case 9:
									// At the side place, 2 cells from the house cell column, the
									// ghost revives and bobs (routine 5) until released again.
									if (e[0] == (cellPositions[2][0] - 2 << 3) + 4 + 2) {
										e[8] = 5;
										e[7] = 1;
										e[5] = 0;
										e[11] = 1;
									}
									break;
								case 10:
									if (e[0] == (cellPositions[2][0] + 2 << 3) + 4 + 2) {
										e[8] = 5;
										e[7] = 1;
										e[5] = 2;
										e[11] = 1;
									}
								}
							} else if (!dead && e[8] > 0 && e[8] < 4) {
								// A player's ghost in behaviours 1 to 3 takes the player's wish.
								// When blocked it neither moves nor animates.
								d = isCornered(i);
							} else if ((e[0] & 7) == 4 && (e[1] & 7) == 4) {
								// directions are only chosen at the centre of a cell
								switch (e[8]) {
									case 4:
										// Eyes head for the cell above the house cell. Once there
										// they enter (routine 8), shifting 2 units to line up with
										// the house column.
										if(e[0] == (cellPositions[2][0] << 3) + 4
										&& e[1] == (cellPositions[2][1] - 1 << 3) + 4 ) {
											e[8] = 8;
											e[5] = 1;
											e[14] = 1;
											e[0] += 2;
										} else 
											e[5] = findNearestDirection(e[0], e[1] , cellPositions[2][0] << 3, cellPositions[2][1] - 1 << 3 , e[5] , cell);			
										break;
									case 3:
										// Behaviours 1 and 3 take the random wish from
										// desiredDirs, adjusted by chooseDirection so the ghost
										// never reverses or enters a wall.
										e[5] = chooseDirection(i, 0);
										break;
									case 1:
										e[5] = chooseDirection(i, 0);
										break;
									case 2: // Pfad
										switch (i) {
											case 0: // chases the player
												// Aims at the player's own position.
												e[5] = findNearestDirection(e[0], e[1], gameVars[16], gameVars[17], e[5], cell);
												break;
											case 1: // ambusher
												// Aims 3 cells ahead of the player's facing. Facing
												// right (vector +1, 0) from (100, 60), the target is
												// (124, 60).
												e[5] = findNearestDirection(e[0], e[1], gameVars[16] + (dirX[gameVars[20]] * 3 << 3), gameVars[17] + (dirY[gameVars[20]] * 3 << 3), e[5], cell);
												break;
											case 2:
												// Doubles the vector from ghost 0 to the player.
												// Player (100, 60) and ghost 0 at (80, 40) give the
												// target (120, 80).
												e[5] =findNearestDirection(e[0], e[1], (gameVars[16] << 1) - ghostState[0][0], (gameVars[17] << 1) - ghostState[0][1], e[5], cell);
												break;
											case 3:
												// Within 64 units (8 cells) of the player on both
												// axes this ghost wanders, and cells flagged 32 keep
												// it from turning up. Further away it chases.
												if (e[0] - gameVars[16] > -64 && e[0] - gameVars[16] < 64 && e[1] - gameVars[17] > -64 && e[1] - gameVars[17] < 64)
													e[5] = chooseDirection(i, cell & 32);
												else
													e[5] = findNearestDirection(e[0], e[1], gameVars[16], gameVars[17], e[5], cell);
												break;
										}
								}
							}
						}
						
						
						switch (e[7]) {
						case 1: // alive
							// A normal ghost's sprite is its colour base plus two frames per
							// direction.
							int color = 0 + ((playerCount == 1 || i != playerIndex) ? (i << 3) : 32);
							e[6] = color + (e[5] << 1);
							break;
						case 2:
							// A frightened ghost flashes in its last 3000 ms, switching between
							// sprites 50 and 48 every 512 ms of the clock, but only during play.
							if ((e[12] < 3000) && ((int)System.currentTimeMillis() & 512) == 0 && gameVars[1] == 24)
								e[6] = 50;
							else
								e[6] = 48;
							
							// Frightened time over: back to normal. A ghost in behaviour 3 also
							// gets a fresh behaviour from markSlotState.
							if(e[12] == 0){
								e[7] = 1;
								if(e[8] == 3)
									markSlotState(i, false);
							}
							break;
						case 3: // dead
							e[6] = 40 + (e[5] << 1);
							break;
						}
						
						
						// alternate the animation frame
						if ((!d && gameVars[1] == 24) || (gameVars[1] == 23 && gameVars[15] == 14))
							e[6] += gameVars[6] & 1;
						
						// One step is the direction vector shifted by speedShift, so with shift 3
						// it is a whole cell.
						if (e[8] != 0 && !d) {
							// update position
							e[0] += ghostTiles[7][e[5]] << speedShift;
							e[1] += ghostTiles[8][e[5]] << speedShift;
							// A player's ghost outside the house is pulled straight onto the lane
							// centre (4 within each 8-unit cell) on the cross axis. y & 7 = 6
							// gives y - 2.
							if (!dead && e[14] == 0) {
								if ((e[5] & 1) == 0) {
									e[1] -= (e[1] & 7) - 4;
								} else {
									e[0] -= (e[0] & 7) - 4;
								}
							}
						}
						
						// The map is (mapWidth + 2) * 8 units wide, 240 for mapWidth 28, with x
						// offset by 8. e[2] is the drawn x: a ghost in the last column is drawn
						// shifted a full width left, at the left edge.
						if (e[0] - 8 >= mapWidth + 2 << 3)
							e[0] -= mapWidth + 2 << 3;
						if (e[0] - 8 < 0) {
							e[0] += mapWidth + 2 << 3;
						}
						if (e[0] - 8 > mapWidth << 3)
							e[2] = e[0] - (mapWidth + 2 << 3);
						else
							e[2] = e[0];
						
						// Only a ghost a player drives can take the chase target. For such a ghost
						// findSelectable is never -1, since disabledItems is defined as
						// findSelectable == -1.
						if (!dead && (chaseMode == 1 || chaseMode == 2)) {
							
							if (Math.abs(e[0] - counters[1]) < 3 && 
							    Math.abs(e[1] - counters[2]) < 3 && e[7] != 3) {
								chaseMode = 3; // chaser touches ghost -->
								// Catches it
								gameVars[24] = 3000;
								gameVars[88] = 1;
								int slotIndex = findSelectable(i);
								// The bonus worth times 10 is added to that player's saved score
								// in tens.
								int bits = levelParams[5] * 10;
								bits += readInt(savedLevels[slotIndex], 6, 3);
								writeInt(bits, savedLevels[slotIndex], 6, 3);
								gameVars[0] = 2;
								e[15] = 12000;
								soundPlayer.play(1);
							}
						}
					}
				}
			}
		}
	}

	private void resetLevel() {
		System.gc();

		gameVars[24] = 0;
		gameVars[88] = 0;

		chaseMode = 0;
		counters[1] = 0;
		counters[2] = 0;
		gameVars[33] = 0;
		// The player starts 4 units right of the centre of the cellPositions[4] cell, facing left
		// (2).
		gameVars[16] = (cellPositions[4][0] << 3) + 4 + 4;
		gameVars[17] = (cellPositions[4][1] << 3) + 4;
		gameVars[22] = gameVars[16];
		gameVars[18] = gameVars[22];
		gameVars[19] = gameVars[17];
		gameVars[20] = 2;
		gameVars[21] = 0;
		gameVars[43] = 0;
		gameVars[29] = 0;
		gameVars[36] = 0;
		gameVars[63] = 0;
		// gameVars[30] is the ghost-eating chain. It restarts at 1 here and at 0 after each
		// energizer.
		gameVars[30] = 1;
	}

	// returns true when the ghost cannot move on in its direction
	private boolean isCornered(int i) {
		boolean gh_colided = false;
		int[] e = ghostState[i];
		int cell;
		int dir = desiredDirs[i];
		if (dir >= 0) {
			// Low nibble 3 or more is a wall. The wish is taken when its neighbour is open, and
			// otherwise the current direction is kept and tested.
			cell = tileAt(e[0], e[1], dir) & 0xf;
			if (cell < 3) {
				e[5] = dir;
			}
			if (dir != e[5]) {
				cell = tileAt(e[0], e[1], e[5]) & 0xf;
			}
			if (cell >= 3)
				return true;
		} 
		return gh_colided;
	}
	private int findLastRoad() {
		int cell;
		// Searches backwards from the last cell for a cell that still holds a dot or energizer,
		// and returns -1 when none is left.
		int idx = (mapWidth + 2) * mapHeight - 1;
		while (idx >= 0) {
			cell = cellFlags[idx] & 0xf;
			if ((cell == 1) || (cell == 2))
				break;
			idx--;
		}
		return idx;
	}

	private void updateChaser() {
		// Moves the player. Speed comes from the same 32-step accumulator as the ghosts, using row
		// levelParams[6] and column gameVars[33] (1 while any ghost is frightened).
		gameVars[35] += timingTable[levelParams[6]][gameVars[33]];
		if (gameVars[35] < 32)
			return;
		gameVars[35] -= 32;

		// During the eat pause the player shows frame 0 and does not move.
		if (gameVars[13] != 0) {
			gameVars[21] = 0;
			return;
		}

		if (gameVars[27] == 2) {

			int dir;
			int maze;
			
			// The player's wish is taken only when the neighbouring cell in that direction is
			// open.
			if ((dir = desiredDirs[4]) >= 0) {
				if ((tileAt(gameVars[16], gameVars[17], dir) & 0xf) < 3)
					gameVars[20] = dir;
			}
			
			maze = tileAt(gameVars[16], gameVars[17], gameVars[20]) & 0xf;
			
			if ((gameVars[20] & 1) != 0)
			{
				// Moves on unless a wall is ahead and the player is already on the cell centre, so
				// the player stops exactly at the centre before a wall.
				if (maze < 3 || (gameVars[17] & 7) != 4) {
					gameVars[17] += ghostTiles[8][gameVars[20]] << speedShift;
				}
			
				// Moving vertically, x is pulled towards the cell centre by stepSize per step.
				if ((gameVars[16] & 7) != 4) {
					if ( (gameVars[16] & 7) < 4) {
				
						gameVars[16] += stepSize;
					}else {
						gameVars[16] -= stepSize;
					}
				}
				
			}else {
				if (maze < 3 || (gameVars[16] & 7) != 4) {
					gameVars[16] += ghostTiles[7][gameVars[20]] << speedShift;
				}

				if ((gameVars[17] & 7) != 4) {
					if ((gameVars[17] & 7) < 4) {
						gameVars[17] += stepSize;
					}else {
						gameVars[17] -= stepSize;
					}
				}
			}
			
			// The same horizontal wrap as the ghosts, with gameVars[22] as the drawn x.
			if (gameVars[16] - 8 >= mapWidth + 2 << 3)
				gameVars[16] -= mapWidth + 2 << 3;
			if (gameVars[16] - 8 < 0) {
				gameVars[16] += mapWidth + 2 << 3;
			}
			if (gameVars[16] - 8 > mapWidth << 3)
				gameVars[22] = gameVars[16] - (mapWidth + 2 << 3);
			else
				gameVars[22] = gameVars[16];

			int cell;
			int tile;
			cell = (tile = tileAtPixel(gameVars[16], gameVars[17])) & 0xf; //Checks the maze 

			if (cell == 1 || cell == 2)
			{	
				// gameVars[4] counts dots eaten this level and gameVars[5] since the last life.
				// gameVars[29] restarts the idle clock that releases ghosts.
				gameVars[4]++;
				if ((playerCount > 1)
			       && (gameVars[4] > dotCount - 16))
					gameVars[97] = 1800;

				gameVars[5]++;
				gameVars[29] = 0;
				gameVars[52] = 1;
				int col = gameVars[16] >> 3;
				int row = gameVars[17] >> 3;
				if (col >= mapWidth + 2)
					col = 0;
				if (col < 0) {
					col = mapWidth + 1;
				}

				// the cell is eaten: keep only its upper bits
				cellFlags[row * (mapWidth + 2) + col] = tile & 0xf0;
				// Only the low nibble is cleared, and the cell is painted over in mazeBuffer with
				// dot tile 0.
				drawTile(graphics, 0, col * 3, row * 3);
			
				// A dot scores 1 (shown 10) and an energizer 5 (shown 50). An energizer also
				// resets the eat chain and asks every ghost to reverse and turn frightened.
				if (cell == 1) {
					gameVars[11]++; //player score
					gameVars[36] = 2; 
				} else if (cell == 2) {
					gameVars[11] += 5;
					gameVars[43] = 0;
					gameVars[30] = 0;
					gameVars[33] = 1;
					gameVars[36] = 7;
					for (int d = 0; d < 4; d++)
						ghostState[d][9] = 1;
				}
			}
			
			int i = currentLevelIndex;
			
			// The first target appears when the eaten count equals cellPositions[3][0], the second
			// at cellPositions[3][1]. gameVars[23] counts how many have appeared.
			if (((gameVars[23] == 0) && (cellPositions[3][0] == gameVars[4]))
				|| ((gameVars[23] == 1) && (cellPositions[3][1] == gameVars[4]))) {
				if ((chaseMode == 3) || (chaseMode == 0))
					chaseMode = 1; // own state + initialization
				currentBlock = (cellPositions[3][0] == gameVars[4]) ? ((byte) 0) : ((byte) 1);
			}
			
			
			if (chaseMode != 0) {
				
				if (chaseMode == 1) {
					// counters[0] rolls 0 to 6. In multiplayer the path comes from blockData, and
					// in single player it is rolled now.
					counters[0] = (Math.abs(random.nextInt()) % 7);
					if (playerCount > 1) {
						counters[4] = blockData[currentBlock][0];
					} else
						counters[4] = Math.abs(random.nextInt())
							      % entryCounts[i][0];
					// Starts at the first waypoint of the entry path, with cell coordinates turned
					// into units.
					counters[1] = (pathWaypoints[i][counters[4]][0][0] << 3);
					counters[2] = (pathWaypoints[i][counters[4]][0][1] << 3);
					counters[3] = (pathWaypoints[i][counters[4]][0][2]);
					counters[5] = 1;
					counters[6] = 0;
					counters[7] = 0;
					counters[8] = 40;
					counters[9] = 0;
					// The target lives 10000 ms (gameVars[24]) and is drawn moving (gameVars[88] =
					// 2).
					gameVars[24] = 10000;
					gameVars[88] = 2;
					gameVars[23]++;
					chaseMode += 1;
				} else if (chaseMode == 2) {
					counters[10] = 0;
					counters[9]++;
					// counters[9] goes up once per call, so the target steps once every 8 calls.
					// Each step moves 2 units along counters[3].
					while (counters[9] >= 8) {
						counters[9] -= 8;
						counters[10] += 1;
						counters[1] += ghostTiles[7][counters[3]] << 1;
						counters[2] += ghostTiles[8][counters[3]] << 1;
						// Wraps at a fixed 240 units, the width of a 28-column map.
						if (counters[1] - 8 >= 240)
							counters[1] -= 240;
						if (counters[1] - 8 < 0) {
							counters[1] += 240;
						}
						if (counters[10] != 0) {
							if (counters[7] == 0) {
								// Entry phase: within 1 unit of the next waypoint, the target
								// takes that waypoint's direction. A following waypoint with x 0
								// ends the phase.
								if ((Math.abs( counters[1] - (pathWaypoints[i][counters[4]][counters[5]][0] << 3) ) <= 1) && (Math.abs( counters[2] - (pathWaypoints[i][counters[4]][counters[5]][1] << 3) ) <= 1)) {
									counters[3] = pathWaypoints[i][counters[4]][counters[5]][2];
									counters[5] += 1;
									if(pathWaypoints[i][counters[4]][counters[5] + 0][0] == 0)
										counters[7] += 1;
								}			
							} else if (counters[7] == 1) {
								// Loiter phase: the four fixed corners (72, 88), (144, 88), (72,
								// 136) and (144, 136) turn the target around a loop.
								if(Math.abs(counters[1] - 72) <= 1){
								  if(Math.abs(counters[2] - 88) <= 1){
								    counters[3] = 0;
								  }
								  if(Math.abs(counters[2] - 136) <= 1){
								    counters[3] = 3;
								  	}
								}
								if(Math.abs(counters[1] - 144) <= 1){
								  if(Math.abs(counters[2] - 88) <= 1){
								    counters[3] = 1;
								  }
								  if(Math.abs(counters[2] - 136) <= 1){
								    counters[3] = 2;
								  }
								}
								// After 40 loiter steps an exit path is picked. The target then
								// waits to reach that path's first waypoint before the exit phase.
								if (counters[8] != 0) {
									counters[8] -= 1;
									if (counters[8] == 0)
										if (playerCount > 1) {
											counters[4] = blockData[currentBlock][1];
										} else
											counters[4] = Math.abs(random.nextInt()) % entryCounts[i][1];
								     
								} else if ((Math.abs(counters[1] - (altPathWaypoints[i][counters[4]][0][0] << 3) ) <= 1) && (Math.abs(counters[2] - (altPathWaypoints[i][counters[4]][0][1] << 3) ) <= 1)) {
									
									counters[3] = altPathWaypoints[i][counters[4]][0][2];
									counters[5] = 1;
									counters[7] += 1;
								}
							} else if ((Math.abs(counters[1] - (altPathWaypoints[i][counters[4]][counters[5]][0] << 3) ) <= 1) && (Math.abs(counters[2] - (altPathWaypoints[i][counters[4]][counters[5]][1] << 3) ) <= 1)) {
								// Exit phase: waypoints are followed the same way, and an x of 0
								// removes the target.
								counters[3] = altPathWaypoints[i][counters[4]][counters[5]][2];
								counters[5] += 1;
								if(altPathWaypoints[i][counters[4]][counters[5]][0] == 0){
									chaseMode = 0;
									gameVars[88] = 0;
								}
							}
						}
						// The catch is tested after every step and once more below, so a target
						// passing the player between frames is still caught.
						checkCatch(counters[1], counters[2]);
					}
				}
				checkCatch(counters[1], counters[2]);
			}
			// gameVars[63] keeps the tile ahead, and the player's mouth animation holds when it is
			// a wall.
			gameVars[63] = maze;
		}
	}

	// checks whether the player touches the chase target at (xp, yp)
	private void checkCatch(int xp, int yp) {
		if ((chaseMode != 0) && (chaseMode != 3)) {
			int cx = Math.abs(xp - gameVars[16]);
			int cy = Math.abs(yp - gameVars[17]);
			int state = 0;
			// Within 8 units on both axes, or in the same 16-unit block, counts as a catch.
			if ((cx >= 0) && (cx < 7 + 2) && (cy >= 0) && (cy < 7 + 2))
				state = 1;
			if ((xp >> 4 == gameVars[16] >> 4) && (yp >> 4 == gameVars[17] >> 4))
				state = 1;
			if (state == 1) {
				chaseMode = 3;
				gameVars[24] = 3000;
				gameVars[88] = 1;
				gameVars[52] = 1;
				// The catch adds 10 times the bonus worth to the score and shows the points for
				// 3000 ms.
				gameVars[11] += 10 * levelParams[5];
				soundPlayer.play(1);
			} 
		}
	}

	// collisions between the player and the ghosts
	private void updateEnemies() {
		if (gameVars[13] != 0) {
			return;
		}
		int i;
		for (i = 0; i < 4; ++i) {
			int[] e = ghostState[i];
			// Within 8 units on both axes, or in the same cell, counts as a touch. Ghosts inside
			// the house are ignored.
			int dx = Math.abs(e[0] - gameVars[16]);
			int dy = Math.abs(e[1] - gameVars[17]);
			int state = 0;
			if (dx >= 0 && dx < 7 + 2 && dy >= 0 && dy <  7 + 2 )
				state = 1;
			if (e[0] >> 3 == gameVars[16] >> 3 && e[1] >> 3 == gameVars[17] >> 3) {
				state = 1;
			}
			if (state == 1 && e[14] == 0) {
				// A frightened ghost is eaten, and so is a normal one with a reverse pending or
				// while the cheat flag is set.
				if (e[7] == 2 || (e[7] == 1 && (e[9] == 1 || paused == true))) {
					// the ghost is eaten
					gameVars[85] = 1000;
					gameVars[13] = 1;
					// The chain wraps to 1 after 7. Single player gives 200, 400, 800 and 1600 on
					// screen for four ghosts after one energizer. A ghost a player drives moves
					// the chain one extra step.
					if (gameVars[30] > 7)
						gameVars[30] = 1;
					else
						gameVars[30] += 1;
					
					if (!disabledItems[i]) gameVars[30]++;
					
					gameVars[11] += (20 << (gameVars[30] - 1));
					gameVars[52] = 1;
					// The ghost becomes eyes next update, and the game freezes for 1000 ms.
					e[8] = 11;
					e[12] = 0;
					e[7] = 0;
					soundPlayer.play(2);
				} else if (e[7] == 1 && gameVars[43] == 0) {
					// Touching a normal ghost kills the player, recorded once through
					// gameVars[43].
					gameVars[43] = 1;
					focusIndex = findSelectable(i);
					if (focusIndex != -1) {
						// In multiplayer the ghost's player earns half the dots left plus 10 times
						// the bonus worth. 40 dots left and worth 7 give 90, and the hint appends
						// "0!" to show 900.
						int bonus = (GameCanvas.dotCount - gameVars[4]) * 5 / 10;
						bonus += 10 * levelParams[5];
						int playerLives = readInt(savedLevels[focusIndex], 6, 3);
						playerLives += bonus;
						writeInt(playerLives, savedLevels[focusIndex], 6, 3); 
						hintLine1 = Localizer.stringTable[39];
						hintLine2 = new StringBuffer()
						            .append(Integer.toString(bonus))
							    .append("0!").toString();
						gameVars[0] = 2;
					} else {
						hintLine1 = Localizer.stringTable[65];
						hintLine2 = Localizer.stringTable[18];
					}
					// focusIndex picks the ghost whose label and hint lines drawGameScreen shows.
					focusIndex = i;
				}
				
			}
			if (gameVars[13] != 0)
				break;
		}
		// gameVars[43] keeps counting, so the death state begins on the frame after contact.
		if (gameVars[43] > 0)
			gameVars[43]++;
		if (gameVars[43] > 1) {
			if (gameVars[1] == 24) {
				gameVars[1] = 13;
			
				gameVars[27] = 3;
			
				ghostState[0][8] = 0;
			        ghostState[1][8] = 0;
			        ghostState[2][8] = 0;
			        ghostState[3][8] = 0;
			        
			}  
		}

	}
	private int tileAt(int px, int py, int dir) {
		// Neighbouring cell in direction dir, wrapping horizontally. At px 20 (column 2),
		// direction 2 looks at column 1. Rows do not wrap, so callers keep y inside the map.
		int x = (px >> 3) + dirX[dir];
		if (x >= mapWidth + 2)
			x = 0;
		if (x < 0) {
			x = mapWidth + 1;
		}
		return cellFlags[((py >> 3) + dirY[dir]) * (mapWidth + 2) + x];
	}

	private int tileAtPixel(int px, int py) {
		int x = px >> 3;
		if (x >= mapWidth + 2)
			x = 0;
		if (x < 0) {
			x = mapWidth + 1;
		}
		return cellFlags[((py >> 3)) * (mapWidth + 2) + x];
	}
	// first free direction from the desired one on, never reversing
	private int chooseDirection(int i, int seen) {
		// Tries the wish, then turns clockwise through 0 to 3. The cell needs one open direction
		// besides the reverse, or the loop cannot end.
		int dir = desiredDirs[i];
		int[] e = ghostState[i];
		int currentDir = e[5];
		int px = e[0];
		int py = e[1];
		while (dir == (currentDir ^ 2) || (tileAt(px, py, dir) & 0xf) >= 3 || (seen != 0 && dir == 3))
			dir = dir + 1 & 3;
		return dir;
	}

/**
 * Canvas that holds the game state and advances it in stepStateMachine. gameVars[3] selects the
 * screen state, and most transitions set Menu.listCount and Menu.cursor along with it.
 */

    private int findNearestDirection(int x, int y, int targetX, int targetY, int currentDir, int flags) {
        // Scores each allowed neighbour by squared cell distance to the target. Ties go to the
        // later direction because of >=. With nothing allowed it returns 0.
        int bestDistance = 100000;
        int bestDir = 0;
        int restricted = flags & 0x20;
        for (int dir = 0; dir < 4; dir++) {
            // never reverse, skip blocked tiles, and skip direction 3 when restricted
            if ((currentDir ^ 2) != dir && (tileAt(x, y, dir) & 0xf) < 3 && (restricted == 0 || dir != 3)) {
                int dx = (x >> 3) + dirX[dir] - (targetX >> 3);
                int dy = (y >> 3) + dirY[dir] - (targetY >> 3);
                // At cell (5, 5) with the target at (8, 5), right scores 4 and left 36, so right
                // wins.
                int distance = dx * dx + dy * dy;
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
        // A boosted ghost 0, or an odd mode phase gameVars[31], chases (behaviour 2). An even
        // phase wanders (1).
        if (gameVars[14] != 0 && slot == 0) {
            state[8] = 2;
        } else if ((gameVars[31] & 1) == 1) {
            state[8] = 2;
        } else {
            state[8] = 1;
        }

        // Only normal ghosts are asked to reverse on a mode switch.
        if (flag && state[7] == 1) {
            state[10] = 1;
        }
    }

    private boolean tickTimer() {
        int previous = countdown;
        // resetSession runs whenever isDisabled() holds. Otherwise the timers must be running, and
        // a return from a hold requests a full redraw.
        if (isDisabled()) {
            resetSession();
            return false;
        }
        if (countdown != Integer.MAX_VALUE) {
            return false;
        }
        if (previous != Integer.MAX_VALUE) {
            gameVars[0] = 2;
        }
        return true;
    }

    /**
     * True when a multiplayer session can no longer go on. Only multiplayer paths ask, and this
     * program has no multiplayer session, so it never is.
     */
    private boolean isDisabled() {
        return false;
    }

    private void stepStateMachine() {
        if (!keyConsumed) {
            gameVars[8] = gameVars[7];
            // Key reads first. Play reads input an extra time before the edge read.
            if (gameVars[3] == 10) {
                readInput();
            }

            // Name entry (state 23) takes keys from keyMask, the bitmask KeyMap builds for that
            // screen. Bits 1 to 24 report on press. Bits 0 and 25 to 31 report whenever they
            // change.
            if (gameVars[3] != 23) {
                gameVars[7] = readInput() | keyMask;
                gameVars[9] = (gameVars[7] ^ gameVars[8]) & gameVars[7];
            } else {
                gameVars[7] = keyMask;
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
                // Title: options opens the quit question (page 13, state 14), help opens the main
                // menu (page 1, state 4), and fire, cancel or gameStarted starts the game.
                if (pendingCommand == optionsCommand) {
                    Menu.listCount = 13;
                    Menu.cursor = 0;
                    gameVars[3] = 14;
                    pendingCommand = null;
                    return;
                }
                if (pendingCommand == helpCommand) {
                    Menu.listCount = 1;
                    Menu.cursor = 0;
                    gameVars[3] = 4;
                    pendingCommand = null;
                    Menu.drawLists = true;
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
                        // Entries are matched by their current localized label, so two entries
                        // with the same text would take the first matching branch.
                        if ((item = (String) Menu.list[Menu.listCount][Menu.cursor]).equals(Localizer.stringTable[91])) {
                            startGame();
                            return;
                        }
                        if (item.equals(Resources.strings.getString(3, 5))) {
                            initStage();
                            return;
                        }
                        if (item.equals(Localizer.stringTable[101])) {
                            // The settings page hides the language entry when only one language is
                            // available.
                            gameVars[3] = 52;
                            Menu.listCount = 15;
                            if (languageCodes.length == 1) {
                                Menu.filtered[15] = new boolean[5];
                                Menu.filtered[15][Menu.indexOfKey(103)] = true;
                            } else {
                                Menu.filtered[15] = null;
                            }

                            Menu.listRunning = true;
                            Menu.cursor = 0;
                            return;
                        }
                        if (item.equals(Localizer.stringTable[119])) {
                            gameVars[3] = 54;
                            Menu.listCount = 17;
                            Menu.cursor = 0;
                            return;
                        }
                        if (item.equals(Localizer.stringTable[60])) {
                            gameVars[3] = 69;
                            Menu.listCount = 23;
                            Menu.cursor = 0;
                            // Until introShown is set, entry 151 of page 23 is hidden.
                            if (!introShown) {
                                Menu.filtered[23] = new boolean[3];
                                Menu.filtered[23][Menu.indexOfKey(151)] = true;
                                return;
                            }
                        } else {
                            if (item.equals(Localizer.stringTable[117])) {
                                Resources.strings.dispatch(0, null);
                                return;
                            }
                            if (debugMode && item.equals(Resources.strings.getString(3, 6))) {
                                pendingCommand = null;
                                if (ListScreen.rows[15] != null) {
                                    ListScreen.rows[15] = null;
                                }

                                ListScreen.rows[15] = Localizer.splitLines(Resources.strings.getString(3, 1));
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
                if (pendingCommand == selectCommand) {
                    pendingCommand = null;
                    // A flagged new best first goes through name entry with saving set. Otherwise
                    // this opens text screen 57.
                    if (saveData[33] != 0) {
                        saving = true;
                        gameVars[15] = 4;
                        Menu.listCount = 6;
                        Menu.cursor = 0;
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
                    Menu.listCount = 23;
                    return;
                }
                ListScreen.scroll(gameVars[7]);
                return;
            case 10:
                // The start softkey pauses single player into page 2 of the pause menu, state 11.
                if (playerCount == 1 && pendingCommand == startCommand) {
                    soundPlayer.pause();
                    Menu.listCount = 2;
                    Menu.cursor = 0;
                    gameVars[3] = 11;
                    Menu.drawLists = false;
                    pendingCommand = null;
                    readInput();
                    // Pausing in single player clears the key slots and sets keyConsumed so the
                    // pausing key does not act in the menu. pendingKey is cleared to 9999 (no key).
                    pendingKey = 9999;
                    gameVars[9] = 0;
                    gameVars[7] = 0;
                    gameVars[8] = 0;
                    keyConsumed = true;
                    return;
                }
                if (countdown == Integer.MAX_VALUE) {
                    updateGameState();
                }

                // Fresh random wishes for the computer ghosts every frame: slots 0 to 3 in single
                // player, and higher slots in multiplayer.
                if (bonusTimer == 0) {
                    int first = playerCount - 1;
                    int last = 3;
                    if (playerCount > 1) {
                        first += 5;
                        last += 5;
                    }
                    while (first <= last) {
                        desiredDirs[first++] = Math.abs(random.nextInt()) & 3;
                    }
                }

                if (countdown == Integer.MAX_VALUE) {
                    // gameVars[87] logic steps per frame. Each step moves the player, the ghosts
                    // and tests collisions.
                    for (int step = 0; step < gameVars[87]; step++) {
                        if (playerCount <= 1) {
                            queueDirection();
                        }

                        // An exception inside a step skips the rest of that mover for this step
                        // and is ignored.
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

                    // Once per game, 1000 in tens (10000 on screen) gives an extra life.
                    if (playerCount == 1 && gameVars[37] == 0 && gameVars[11] >= 1000) {
                        gameVars[28]++;
                        gameVars[0] = 2;
                        gameVars[37]++;
                        soundPlayer.play(4);
                    }

                    // The catch display ends when its timer runs out, and the eat pause ends when
                    // gameVars[85] reaches 0.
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
                    // In multiplayer with 16 or fewer dots left, the last remaining dot is removed
                    // every 1800 ms. Until then it blinks between tiles 1 and 0 every two frames.
                    if (playerCount > 1 && gameVars[1] == 24 && gameVars[4] > dotCount - 16 && (roadCell = findLastRoad()) > 0) {
                        if (gameVars[97] <= 0) {
                            cellFlags[roadCell] &= ~3;
                            drawTile(graphics, 0, roadCell % (mapWidth + 2) * 3, roadCell / (mapWidth + 2) * 3);
                            gameVars[4]++;
                            gameVars[5]++;
                            gameVars[52] = 1;
                            gameVars[97] = 1800;
                        } else if ((cellFlags[roadCell] & 3) != 2) {
                            if ((gameVars[6] & 3) == 0) {
                                drawTile(graphics, 1, roadCell % (mapWidth + 2) * 3, roadCell / (mapWidth + 2) * 3);
                            } else if ((gameVars[6] & 3) == 2) {
                                drawTile(graphics, 0, roadCell % (mapWidth + 2) * 3, roadCell / (mapWidth + 2) * 3);
                            }
                        }
                    }

                    // All dots eaten during play or after the death contact moves the round to
                    // state 3.
                    if ((gameVars[1] == 13 || gameVars[1] == 24) && gameVars[4] >= dotCount) {
                        gameVars[43] = 0;
                        gameVars[1] = 3;
                    }

                    // The next ghost leaves when dots since the last life reach its threshold, or
                    // when the idle clock passes the limit: 200 ms in multiplayer, 4000 on levels
                    // 0 and 1, 3000 after that.
                    if (gameVars[12] < 3) {
                        int releaseThreshold;
                        if (gameVars[12] < playerCount - 1) {
                            releaseThreshold = 200;
                        } else if (gameVars[25] < 2) {
                            releaseThreshold = 4000;
                        } else {
                            releaseThreshold = 3000;
                        }
                        // After a lost life the thresholds come from ghostTiles row 10, and
                        // otherwise from the row in levelParams[7].
                        if (gameVars[38] == 2) {
                            if (gameVars[5] >= ghostTiles[10][gameVars[12]] || gameVars[29] >= releaseThreshold) {
                                ghostState[1 + gameVars[12]++][11] = 1;
                                gameVars[29] = 0;
                            }
                        } else if (gameVars[5] >= ghostTiles[levelParams[7]][gameVars[12]] || gameVars[29] >= releaseThreshold) {
                            ghostState[1 + gameVars[12]++][11] = 1;
                            gameVars[29] = 0;
                        }
                    }

                    // The mode schedule is in seconds. An entry of 7 switches at 7000 ms on
                    // gameVars[32]. At most seven switches happen, after which the last mode
                    // stays.
                    if (gameVars[31] < 7 && gameVars[32] >= timingTable[levelParams[3] + 4][gameVars[31]] * 1000) {
                        gameVars[31]++;
                        for (int slot = 0; slot < 4; slot++) {
                            if (ghostState[slot][8] == 1 || ghostState[slot][8] == 2) {
                                markSlotState(slot, true);
                            }
                        }
                    }

                    // gameVars[33] selects the player's speed column for the next frame.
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

                    gameVars[14] = 0;
                    if (playerCount > 1 && total == 0) {
                        // The loop runs upward and overwrites, so the highest level whose limit is
                        // met wins. With dotCount 100 and levelParams[1..2] of 10 and 5,
                        // gameVars[4] = 96 gives 2, 92 gives 1 and 89 gives 0.
                        for (int level = 1; level < 3; level++) {
                            if (gameVars[4] >= dotCount - levelParams[level]) {
                                gameVars[14] = level;
                            }
                        }
                    }

                    // When the local player drives a ghost, gameVars[89] moves one step per frame
                    // toward 33 (that ghost's gameVars[15] running) or 21. From 21 to 33 takes 12
                    // frames.
                    if (inputIndex != 4) {
                        int target;
                        if (ghostState[inputIndex][15] > 0) {
                            target = 33;
                        } else {
                            target = 21;
                        }

                        int value;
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
                    // In multiplayer, a direction bit stands in for each softkey: 32 resumes and 4
                    // selects.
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
                        if ((mask = currentInputMask()) == 32) {
                            pendingCommand = backCommand;
                        } else if (mask == 4) {
                            pendingCommand = cancelCommand;
                        }
                    }

                    if (pendingCommand == backCommand) {
                        pendingCommand = null;
                        finished = false;
                        frameTime = 0;
                        if (playerCount > 1) {
                            inputMask = lastIndex;
                            lastIndex = -1;
                        }

                        gameVars[3] = 10;
                        gameVars[0] = 2;
                        soundPlayer.restartLoops();
                        pendingCommand = null;
                        Menu.drawLists = true;
                        return;
                    }
                    int keys = gameVars[9];
                    if (pendingCommand == cancelCommand) {
                        keys = 256;
                    }

                    if (Menu.handleKey(keys)) {
                        pendingCommand = null;
                        String item;
                        if ((item = (String) Menu.list[Menu.listCount][Menu.cursor]).equals(Localizer.stringTable[98])) {
                            finished = false;
                            frameTime = 0;
                            if (playerCount > 1) {
                                inputMask = lastIndex;
                                lastIndex = -1;
                            } else {
                                // Resuming from the menu clears the single-player direction, so no
                                // stale key moves the player.
                                inputMask = 0;
                            }

                            gameVars[3] = 10;
                            gameVars[0] = 2;
                            soundPlayer.restartLoops();
                            pendingCommand = null;
                            Menu.drawLists = true;
                            return;
                        }
                        if (item.equals(Localizer.stringTable[101])) {
                            gameVars[3] = 52;
                            Menu.listCount = 15;
                            Menu.listRunning = true;
                            Menu.cursor = 0;
                            return;
                        }
                        if (item.equals(Localizer.stringTable[119])) {
                            gameVars[3] = 54;
                            Menu.listCount = 17;
                            Menu.cursor = 0;
                            return;
                        }
                        // Quit opens the quit confirmation on page 4, state 18.
                        if (item.equals(Localizer.stringTable[91])) {
                            Menu.listCount = 4;
                            Menu.cursor = 0;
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
                // Above 2000 the choice is open. Confirming sets the timer to 2000, and play's
                // timer switch counts it down while paint blinks the frame.
                if (gameVars[85] > 2000) {
                    int keys = gameVars[9];
                    // Keys 4 and 32 step levelChoice down and up within 0..levelChoiceCount-1. Key 256 or
                    // gameStarted ends the choice by setting gameVars[85] to 2000.
                    int previousLevel = levelChoice;
                    if ((keys & 256) == 0 && !gameStarted) {
                        if ((keys & 4) != 0) {
                            if (levelChoice > 0) {
                                --levelChoice;
                            }
                        } else if ((keys & 32) != 0 && levelChoice < levelChoiceCount - 1) {
                            ++levelChoice;
                        }
                    } else {
                        gameStarted = false;
                        gameVars[85] = 2000;
                    }

                    // Moving the choice shows that slot's best. The offset is 1 + levelChoice * 4.
                    if (previousLevel != levelChoice) {
                        // The offset is 1 + levelChoice * 4, so 9 for levelChoice 2.
                        gameVars[47] = readInt(saveData, 1 + (levelChoice << 2), 4);
                        return;
                    }
                    return;
                }
                // When the countdown ends the chosen level starts.
                if (gameVars[85] == 0) {
                    // levelChoice picks a level index from levelChoices, which then indexes
                    // levelMazes and levelImages. levelChoice 4 gives level 13 and initLevel(2, 4).
                    initLevel(levelMazes[levelChoices[levelChoice]], levelImages[levelChoices[levelChoice]]);
                    currentLevel = levelChoices[levelChoice];
                    if (playerCount > 1) {
                        finished = false;
                        setIdleTimer();
                    }

                    System.gc();
                }
                return;
            case 13:
                // The intermission runs round states 27 and 29 through updateGameState.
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

                    if (pendingCommand == backCommand) {
                        pendingCommand = null;
                        gameVars[3] = 3;
                    }

                    if (Menu.handleKey(keys)) {
                        pendingCommand = null;
                        // Cursor 1 on the quit question ends the program, and any other answer
                        // returns to the title.
                        if (Menu.cursor == 1) {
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
                        frameTime = 0;
                        if (playerCount > 1) {
                            inputMask = lastIndex;
                            lastIndex = -1;
                        }

                        gameVars[3] = 10;
                        gameVars[0] = 2;
                        soundPlayer.restartLoops();
                        pendingCommand = null;
                        Menu.drawLists = true;
                        return;
                    }
                    if (Menu.handleKey(keys)) {
                        pendingCommand = null;
                        String item;
                        if ((item = (String) Menu.list[Menu.listCount][Menu.cursor]).equals(Localizer.stringTable[98])) {
                            finished = false;
                            frameTime = 0;
                            if (playerCount > 1) {
                                inputMask = lastIndex;
                                lastIndex = -1;
                            }

                            gameVars[3] = 10;
                            gameVars[0] = 2;
                            soundPlayer.restartLoops();
                            pendingCommand = null;
                            Menu.drawLists = true;
                            return;
                        }
                        if (item.equals(Localizer.stringTable[101])) {
                            gameVars[3] = 52;
                            Menu.listCount = 15;
                            Menu.listRunning = true;
                            Menu.cursor = 0;
                            return;
                        }
                        if (item.equals(Localizer.stringTable[119])) {
                            gameVars[3] = 54;
                            Menu.listCount = 17;
                            Menu.cursor = 0;
                            return;
                        }
                        if (item.equals(Localizer.stringTable[91])) {
                            Menu.listCount = 4;
                            Menu.cursor = 0;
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

                    // In multiplayer a fire key acts as back here, and the shared tail below
                    // handles it.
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
                        if (!musicOn && (mask & 32) != 0) {
                            finished = false;
                            frameTime = 0;
                            if (playerCount > 1) {
                                inputMask = lastIndex;
                                lastIndex = -1;
                            }

                            gameVars[3] = 10;
                            gameVars[0] = 2;
                            soundPlayer.restartLoops();
                            pendingCommand = null;
                            Menu.drawLists = true;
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
                            Menu.listCount = 18;
                        } else {
                            Menu.listCount = 2;
                        }

                        Menu.cursor = Menu.indexOfKey(91);
                        gameVars[3] = 11;
                    }

                    if (Menu.handleKey(keys)) {
                        pendingCommand = null;
                        // Cursor 1 confirms and returns to the title. Otherwise the pause menu
                        // comes back with the cursor on the quit entry.
                        if (Menu.cursor == 1) {
                            startGame();
                            return;
                        }
                        if (!musicOn && playerCount != 1) {
                            Menu.listCount = 18;
                        } else {
                            Menu.listCount = 2;
                        }

                        Menu.cursor = Menu.indexOfKey(91);
                        gameVars[3] = 11;
                        Menu.drawLists = false;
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
                        // Back leaves name entry to wherever it was opened from: the settings
                        // page, the main menu after a new best, or page 5 in state 22.
                        if (gameVars[15] == 52) {
                            Menu.listCount = 15;
                            Menu.listRunning = true;
                            Menu.cursor = Menu.indexOfKey(59);
                            gameVars[3] = 52;
                        } else if (saving) {
                            saving = false;
                            Menu.listCount = 1;
                            Menu.cursor = Menu.indexOfKey(60);
                            gameVars[3] = 4;
                        } else {
                            Menu.listCount = 5;
                            Menu.cursor = 1;
                            gameVars[3] = 22;
                        }

                        pendingCommand = null;
                        return;
                    }

                    boolean blank;
                    // A change in isBlank() since the last frame sets Menu.SHOW_MENU_FRAMES to 1. The
                    // left softkey shows blankCommand while blank and selectCommand otherwise.
                    if ((blank = isBlank()) != initialized) {
                        Menu.SHOW_MENU_FRAMES = 1;
                    }

                    initialized = blank;
                    if (blank && commands.firstElement() != blankCommand) {
                        setCommands(blankCommand, backCommand);
                    } else if (!blank && commands.firstElement() == blankCommand) {
                        setCommands(selectCommand, backCommand);
                    }

                    int keys = gameVars[9];
                    if (pendingCommand == selectCommand) {
                        keys = 256;
                    }

                    // && binds tighter than ||. Editing goes on while neither selectCommand nor key
                    // 256 arrived and Menu.shouldReleaseLists is clear, and always while isBlank() holds, so
                    // the name is never committed while blank.
                    if (pendingCommand != selectCommand && (gameVars[9] & 256) == 0 && !Menu.shouldReleaseLists || blank) {
                        CursorPosition.handleKey(keys);
                        pendingCommand = null;
                    } else {
                        pendingCommand = null;
                        gameVars[9] = 0;
                        gameVars[7] = 0;
                        gameVars[8] = 0;
                        keyConsumed = true;
                        // Commits the name: trims it, left-aligns it in the 7-character buffer
                        // padded with spaces, packs it from saveData offset 36 and saves. "  AB
                        // " becomes "AB     ".
                        char[] nameChars = CursorPosition.nameChars;
                        String name = new String(nameChars).trim();

                        for (int pos = 6; pos >= 0; pos--) {
                            nameChars[pos] = ' ';
                        }

                        name.getChars(0, name.length(), nameChars, 0);
                        keyMask = 0;
                        packChars(nameChars, 0, saveData, 36);
                        saveRecord();
                        // After a new best in debug mode, the score times 10 is sent with the name
                        // and the screen waits in state 56.
                        if (saving && debugFlag) {
                            Menu.listRunning = false;
                            Menu.listCount = 22;
                            Menu.cursor = 0;
                            gameVars[3] = 56;
                            Menu.SHOW_MENU_FRAMES = 2;
                            repaint();
                            serviceRepaints();
                            int score = readInt(saveData, 1, 4) * 10;
                            menuSelection = 0;
                            Resources.strings.dispatch(1, new Object[]{new Integer(0), name, new Integer(score), new Integer(10)});
                        } else {
                            if (gameVars[15] != 52) {
                                Menu.listCount = 7;
                                Menu.cursor = 0;
                                gameVars[3] = 24;
                                return;
                            }

                            Menu.listCount = 15;
                            Menu.listRunning = true;
                            Menu.cursor = Menu.indexOfKey(59);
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
                    // The multiplayer timer gate applies only when Menu.drawLists is false.
                    if (!Menu.drawLists && playerCount > 1 && !tickTimer()) {
                        return;
                    }

                    int keys = gameVars[9];
                    if (pendingCommand == cancelCommand) {
                        keys = 256;
                        pendingCommand = null;
                    }

                    if (pendingCommand == backCommand) {
                        // Menu.drawLists tells where this page was opened from: true returns
                        // to page 1 in state 4, false to page 2 in state 11.
                        Menu.listCount = Menu.drawLists ? 1 : 2;
                        Menu.cursor = Menu.indexOfKey(101);
                        gameVars[3] = Menu.drawLists ? 4 : 11;
                        pendingCommand = null;
                        return;
                    }
                    if (Menu.handleKey(keys)) {
                        String item;
                        // The label shows the current sound state, so choosing "on" (104) mutes
                        // and switches the label to 105, and choosing 105 turns sound on and plays
                        // sound 2 as a sample.
                        if ((item = (String) Menu.list[Menu.listCount][Menu.cursor]).equals(Localizer.stringTable[104])) {
                            Menu.list[15][Menu.cursor] = Localizer.stringTable[105];
                            Menu.clearCounters();
                            gameVars[40] = 1;
                            soundPlayer.mute();
                            saveData[0] = (byte) gameVars[40];
                            return;
                        }
                        if (item.equals(Localizer.stringTable[105])) {
                            Menu.list[15][Menu.cursor] = Localizer.stringTable[104];
                            Menu.clearCounters();
                            gameVars[40] = 2;
                            soundPlayer.resume();
                            saveData[0] = (byte) gameVars[40];
                            soundPlayer.reset();
                            soundPlayer.play(2);
                            return;
                        }
                        // Opens name entry on the saved name, returning here afterwards.
                        if (item.equals(Localizer.stringTable[59])) {
                            gameVars[15] = 52;
                            if (debugFlag) {
                                saving = false;
                            }

                            openScoreAttack();
                            return;
                        }
                        if (item.equals(Localizer.stringTable[103])) {
                            gameVars[3] = 55;
                            Menu.lines[0] = new String[]{Localizer.stringTable[103]};
                            Menu.listCount = 0;
                            // The language list starts on the saved choice, or on entry 1 when
                            // none is saved.
                            if (saveData[35] != -1 && saveData[35] < languageCodes.length) {
                                Menu.cursor = saveData[35];
                                return;
                            }
                            Menu.cursor = 1;
                            return;
                        }
                        if (item.equals(Localizer.stringTable[102])) {
                            gameVars[3] = 53;
                            Menu.listCount = 16;
                            Menu.cursor = 0;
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
                        Menu.listCount = 15;
                        Menu.listRunning = true;
                        Menu.cursor = Menu.indexOfKey(102);
                        gameVars[3] = 52;
                        pendingCommand = null;
                        return;
                    }
                    if (Menu.handleKey(keys)) {
                        String item;
                        // Reset: saveData is rebuilt, saved, and the game goes back to the title.
                        // In debug mode the stored name and the relabelled menu entry are cleared
                        // too.
                        if ((item = (String) Menu.list[Menu.listCount][Menu.cursor]).equals(Localizer.stringTable[56])) {
                            if (debugFlag) {
                                nameBuffer = "";

                                for (int index = 0; index < Menu.list[1].length; index++) {
                                    if (Menu.list[1][index].equals(Localizer.stringTable[128])) {
                                        Menu.list[1][index] = Localizer.stringTable[60];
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
                            Menu.listCount = 15;
                            Menu.listRunning = true;
                            Menu.cursor = Menu.indexOfKey(102);
                            gameVars[3] = 52;
                        }
                    }
                    return;
                }
            case 54:
                {
                    if (!Menu.drawLists && playerCount > 1 && !tickTimer()) {
                        return;
                    }

                    int keys = gameVars[9];
                    if (pendingCommand == cancelCommand) {
                        keys = 256;
                    }

                    if (pendingCommand == backCommand) {
                        Menu.listCount = Menu.drawLists ? 1 : 2;
                        Menu.cursor = Menu.indexOfKey(119);
                        gameVars[3] = Menu.drawLists ? 4 : 11;
                        pendingCommand = null;
                        return;
                    }
                    if (Menu.handleKey(keys)) {
                        // The chosen entry becomes the text screen index. backState, backPage and
                        // backCursor store state 54, page 17 and -2 (keep the cursor) for the shared
                        // back handling at the end.
                        ListScreen.currentIndex = Menu.cursor;
                        backPage = 17;
                        backCursor = -2;
                        backState = 54;
                        gameVars[3] = 5;
                    }
                    return;
                }
            case 55:
                {
                    if (!Menu.drawLists && playerCount > 1 && !tickTimer()) {
                        return;
                    }

                    int keys = gameVars[9];
                    if (pendingCommand == cancelCommand) {
                        keys = 256;
                    }

                    if (pendingCommand == backCommand) {
                        Menu.listCount = 15;
                        Menu.listRunning = true;
                        Menu.cursor = Menu.indexOfKey(103);
                        gameVars[3] = 52;
                        pendingCommand = null;
                        return;
                    }
                    if (Menu.handleKey(keys)) {
                        gameVars[42] = 0;
                        repaint();
                        serviceRepaints();
                        // Only an actual change rebuilds the localizer, the commands, the wrapped
                        // text, the sound label and the renderer, since all of them hold localized
                        // strings.
                        if (saveData[35] != Menu.cursor) {
                            saveData[35] = (byte) Menu.cursor;
                            saveRecord();
                            repaint();
                            serviceRepaints();
                            this.localizer = new Localizer(languageCodes[Menu.cursor], Resources.strings.applyLayer(0), debugFlag, debugMode);
                            repaint();
                            serviceRepaints();
                            createCommands();
                            repaint();
                            serviceRepaints();
                            int width = gameVars[59];
                            int height = gameVars[60];
                            Menu.wrapAll(font, width - 2, height);
                            Localizer.stringArrays[4] = Localizer.wrapLines(Localizer.stringArrays[4], width - 14);
                            Localizer.stringArrays[5] = Localizer.wrapLines(Localizer.stringArrays[5], width - 14);
                            if (gameVars[40] == 2) {
                                Menu.list[15][0] = Localizer.stringTable[104];
                            } else {
                                Menu.list[15][0] = Localizer.stringTable[105];
                            }

                            if (debugFlag) {
                                int savedPage = Menu.listCount;
                                Menu.listCount = 1;
                                int index;
                                // With debugFlag, page 1 may show key 128 where key 60 belongs,
                                // and whichever is present is reset to 60. indexOfKey looks at
                                // Menu.listCount, hence the brief switch to page 1.
                                if ((index = Menu.indexOfKey(128)) == -1) {
                                    index = Menu.indexOfKey(60);
                                }

                                Menu.list[1][index] = Localizer.stringTable[60];
                                Menu.listCount = savedPage;
                            }

                            Menu.clearCounters();
                            if (this.renderer != null) {
                                this.renderer = null;
                            }

                            this.renderer = new GameEngine(this, 70, gameVars[59], gameVars[60], soundPlayer);
                        }

                        Menu.listCount = 15;
                        Menu.listRunning = true;
                        Menu.cursor = Menu.indexOfKey(103);
                        gameVars[3] = 52;
                        pendingCommand = null;
                        Menu.SHOW_MENU_FRAMES = 1;
                    }
                    return;
                }
            case 56:
                if (pendingCommand == backCommand) {
                    Menu.listRunning = true;
                    pendingCommand = null;
                    Menu.listCount = 1;
                    Menu.cursor = Menu.indexOfKey(60);
                    gameVars[3] = 4;
                }

                // Waits for handleMenuResult. Result 1 with a name longer than 2 characters parses
                // it as the list config for screen 58, and any other value shows the matching text
                // screen.
                if (menuSelection != 0) {
                    Menu.listRunning = true;
                    if (menuSelection == 1) {
                        if (nameBuffer != null && nameBuffer.length() > 2) {
                            saveData[33] = 0;
                            saveData[34] = 1;
                            parseConfig(nameBuffer);
                            gameMode = 1;
                            gameVars[3] = 58;
                        } else {
                            gameVars[3] = 69;
                            Menu.listCount = 23;
                        }
                    } else {
                        backState = 4;
                        backCursor = 60;
                        backPage = 1;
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
                    Menu.listCount = 23;
                    pendingCommand = null;
                    return;
                }
                return;
            case 58:
                if (pendingCommand == backCommand) {
                    gameVars[3] = 69;
                    Menu.listCount = 23;
                    Menu.cursor = gameMode;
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
                    // Without a selection, only backCommand does something: it returns to the main
                    // menu.
                    if (!(selected = Menu.handleKey(keys)) && pendingCommand != cancelCommand) {
                        if (selected || pendingCommand == backCommand) {
                            pendingCommand = null;
                            gameVars[3] = 4;
                            Menu.listCount = 1;
                            Menu.cursor = Menu.indexOfKey(60);
                        }
                    } else {
                        pendingCommand = null;
                        switch (Menu.cursor) {
                            case 0:
                                // Entry 1 of page 24 is hidden until saveData[34] is set.
                                if (saveData[34] == 0) {
                                    Menu.filtered[24] = new boolean[2];
                                    Menu.filtered[24][1] = true;
                                } else {
                                    Menu.filtered[24] = null;
                                }

                                gameVars[3] = 70;
                                Menu.listCount = 24;
                                Menu.cursor = 0;
                                break;
                            case 1:
                                gameVars[3] = 6;
                                pendingCommand = null;
                                saving = true;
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
                            Menu.listCount = 23;
                            Menu.cursor = 0;
                        }
                    } else {
                        pendingCommand = null;
                        switch (Menu.cursor) {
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
                if (pendingCommand == selectCommand) {
                    pendingCommand = null;
                    Menu.listRunning = false;
                    gameVars[3] = 72;
                    Menu.listCount = 25;
                    Menu.cursor = 0;
                    Menu.SHOW_MENU_FRAMES = 2;
                    repaint();
                    serviceRepaints();
                    // Sends kind 1 with code 1 when a score and name are stored, and code 2
                    // otherwise.
                    int score = readInt(saveData, 1, 4) * 10;
                    char[] nameChars = new char[7];
                    unpackChars(saveData, 36, nameChars, 0);
                    String name = new String(nameChars).trim();
                    menuSelection = 0;
                    if (score != 0 && !name.equals("")) {
                        Resources.strings.dispatch(1, new Object[]{new Integer(1), name, new Integer(score), new Integer(10)});
                        return;
                    }
                    Resources.strings.dispatch(1, new Object[]{new Integer(2), name, new Integer(score), new Integer(10), new Integer(0)});
                    return;
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    gameVars[3] = 70;
                    Menu.listCount = 24;
                    return;
                }
                ListScreen.scroll(gameVars[7]);
                return;
            case 72:
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    Menu.listRunning = true;
                    Menu.cursor = 0;
                    gameVars[3] = 69;
                    Menu.listCount = 23;
                }

                if (menuSelection != 0) {
                    Menu.listRunning = true;
                    if (menuSelection == 1) {
                        saveData[34] = 1;
                        parseConfig(nameBuffer);
                        gameMode = 0;
                        gameVars[3] = 58;
                    } else {
                        backState = 4;
                        backCursor = 60;
                        backPage = 1;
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
                if (pendingCommand == selectCommand) {
                    pendingCommand = null;
                    String link = readAppProperty("NAMCO-WAP-LINK");
                    // An empty link does nothing. Otherwise the link opens on a background thread.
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
                    Menu.listCount = 23;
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
                    Menu.listCount = 1;
                    Menu.cursor = Menu.list[Menu.listCount].length - 1;
                    return;
                }
                ListScreen.scroll(gameVars[7]);
                return;
            case 75:
                if (pendingCommand == selectCommand) {
                    pendingCommand = null;
                    // Starts level 0 for one player with levelTable as the active level table.
                    activeLevelTable = levelTable;
                    playerCount = 1;
                    bonusTimer = 0;
                    frameTime = 50;
                    currentLevel = 0;
                    initLevel(levelMazes[currentLevel], levelImages[currentLevel]);
                    return;
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    gameVars[3] = 4;
                    Menu.listCount = 1;
                    return;
                }
                ListScreen.scroll(gameVars[7]);
                return;
            case 76:
                if (pendingCommand == selectCommand) {
                    pendingCommand = null;
                    Resources.strings.dispatch(3, new Object[]{new Integer(2)});
                    return;
                }
                if (pendingCommand == backCommand) {
                    pendingCommand = null;
                    Menu.listCount = 1;
                    Menu.cursor = Menu.list[Menu.listCount].length - 1;
                    gameVars[3] = 4;
                    return;
                }
                ListScreen.scroll(gameVars[7]);
                return;
            default:
                return;
        }

        // shared handling for the scrolling text screens
        if (!Menu.drawLists && playerCount > 1) {
            tickTimer();
        }
        if (pendingCommand == backCommand) {
            // backPage is the page and backState the state to return to. backCursor -1 puts the cursor at
            // 0, -2 leaves it where it is, and any other value is a key passed to indexOfKey.
            Menu.listCount = backPage;
            if (backCursor == -1) {
                Menu.cursor = 0;
            } else if (backCursor != -2) {
                Menu.cursor = Menu.indexOfKey(backCursor);
            }
            gameVars[3] = backState;
            ListScreen.scrollOffset = 0;
            pendingCommand = null;
            return;
        }
        ListScreen.scroll(gameVars[7]);
    }

	private void initStage()
	{
		// Starting a game clears the cheat flag.
		paused = false;
		pendingCommand = null;
		// Until handleMenuResult has set soundLoaded, the start goes straight to level 0.
		// Afterwards it shows text row 15 on screen 74.
		if (!soundLoaded)
		{
			activeLevelTable = levelTable;
			playerCount = 1;
			bonusTimer = 0;
			frameTime = 50;
			currentLevel = 0;
			initLevel(levelMazes[currentLevel], levelImages[currentLevel]);
		}
		else
		{
			if (ListScreen.rows[15] != null)
			{
				ListScreen.rows[15] = null;
			}
			ListScreen.rows[15] = Localizer.splitLines(Resources.strings.getString(3, 1));
			ListScreen.rowLoaded[15] = false;
			ListScreen.currentIndex = 15;
			gameVars[3] = 74;
			ListScreen.scrollOffset = 0;
		}
	}

	/** True if the first seven name characters are all blank or NUL. */
	private static boolean isBlank()
	{
		boolean blank = true;
		char[] chars = CursorPosition.nameChars;
		for (int i = 6; i >= 0; i--)
			if (chars[i] != ' ' && chars[i] != '\0')
			{
				blank = false;
				break;
			}
		return blank;
	}

	private void openScoreAttack()
	{
		// Loads the saved name into the editor. Cursor -1 and CursorPosition.init reset the
		// editing position.
		unpackChars(saveData, 36, CursorPosition.nameChars, 0);
		Menu.listCount = 6;
		Menu.cursor = -1;
		CursorPosition.init();
		gameVars[3] = 23;
	}

	/** Reads seven characters, two bytes each, from the data. */
	private void unpackChars(byte[] data, int offset, char[] chars,
			int charOffset)
	{
		// Each character is a big-endian 16-bit value, so 'A' at offset 36 is stored as bytes 0
		// and 65.
		for (int index = 6; index >= 0; index--)
			chars[charOffset + index] = (char) readInt(data,
				offset + (index << 1), 2);
	}

	/** Writes seven characters, two bytes each, into the data. */
	private void packChars(char[] chars, int offset, byte[] data,
			int dataOffset)
	{
		for (int index = 6; index >= 0; index--)
			writeInt(chars[offset + index], data,
				dataOffset + (index << 1), 2);
	}

	private static void drawProgressBar(Graphics graphics)
	{
		// A progress of 100 gives 101 pixels, inside the 104-wide frame that starts at x 12.
		int barWidth = gameVars[42] * 101 / 100;
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(-16777216);
		graphics.fillRect(0, 0, 128, 160);
		graphics.setColor(-1);
		graphics.drawRect(12, 74, 104, 11);
		graphics.fillRect(14, 76, barWidth, 8);
	}

	/** Swaps the player's own slot with slot 4; slots above 4 map to the player. */
	private int mapSelection(int index)
	{
		if (index == playerIndex)
			index = 4;
		else if (index >= 4)
			index = playerIndex;
		return index;
	}

	/** Returns the slot shown for the given index, or -1 if it has none. */
	private int findSelectable(int index)
	{
		// In single player every ghost index returns -1, since index 0 equals playerIndex and
		// playerCount is not above 4, so all four ghosts count as computer ghosts.
		int result = -1;
		if (index == 4)
			result = playerIndex;
		else if (index == playerIndex)
		{
			if (playerCount > 4)
				result = 4;
		}
		else if (index < playerCount)
			result = index;
		return result;
	}

	private void updateFocus()
	{
		// energizerTimer holds the local slot number. In single player it is 0, so inputIndex
		// becomes 4, the player's own wish slot.
		inputIndex = mapSelection(energizerTimer);
		for (int index = 3; index >= 0; index--)
			disabledItems[index] = findSelectable(index) == -1;
	}

	private void drawGameScreen(Graphics graphics)
	{
		// Redraw codes: 2 and 10 redraw the frame, HUD and maze. Bit 16 redraws only the HUD. 4
		// and 5 redraw the maze with one of its two pictures for the flash.
		if (gameVars[0] == 2)
		{
			drawPlayers(canvasGraphics);
			drawMaze(this.graphics, 2);
			drawHighScores(canvasGraphics);
			drawLives(canvasGraphics, playerIndex);
			gameVars[52] = 1;
		}
		if ((gameVars[0] & 16) != 0)
		{
			drawPlayers(canvasGraphics);
			drawLives(canvasGraphics, playerIndex);
			drawHighScores(canvasGraphics);
			gameVars[52] = 1;
		}
		if (gameVars[0] == 10)
		{
			drawPlayers(canvasGraphics);
			drawHighScores(canvasGraphics);
			drawMaze(this.graphics, 2);
			drawLives(canvasGraphics, playerIndex);
			gameVars[52] = 1;
		}
		if (gameVars[0] == 4)
			drawMaze(this.graphics, 1);
		if (gameVars[0] == 5)
			drawMaze(this.graphics, 0);
		// Moves the origin to the maze's screen position. Game units are then turned into pixels
		// with * 3 >> 3, so x 120 lands at 45.
		canvasGraphics.translate(gameVars[70] - canvasGraphics.getTranslateX(),
				gameVars[71] - canvasGraphics.getTranslateY());
		canvasGraphics.setClip(0, 0, pixelWidth, pixelHeight);
		canvasGraphics.drawImage(mazeBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		if (gameVars[73] == 1)
		{
			Object text;
			int start;
			int end;
			if (playerCount <= 1)
			{
				text = Localizer.stringTable[129];
				start = 0;
				end = Localizer.stringTable[129].length();
				graphics.setColor(playerCount <= 1 ? -16711681 : colors[playerIndex]);
				GameDisplay.bitmapFont.drawText(graphics, text, 0, end - 0,
					pixelWidth >> 1, cellPositions[5][0] * 3 - 1, Graphics.HCENTER | Graphics.TOP);
			}
			else
			{
				// In multiplayer each player's name is 7 characters in textBuffer, with trailing
				// spaces trimmed.
				text = textBuffer;
				start = end = playerIndex * 7;
				end += 7;
				while (textBuffer[--end] == ' ')
				{
				}
				end++;
			}
			graphics.setColor(playerCount <= 1 ? -16711681 : colors[playerIndex]);
			GameDisplay.bitmapFont.drawText(graphics, text, start, end - start,
				pixelWidth >> 1, cellPositions[5][0] * 3 - 1, Graphics.HCENTER | Graphics.TOP);
		}
		if (gameVars[72] == 1)
		{
			graphics.setColor(playerCount <= 1 ? -256 : colors[playerIndex]);
			GameDisplay.bitmapFont.drawString(graphics, Localizer.stringTable[130], pixelWidth >> 1,
				cellPositions[5][1] * 3 - 1, Graphics.HCENTER | Graphics.TOP);
		}
		drawCellWalls(canvasGraphics, cellPositions[6][0],
			cellPositions[6][2], cellPositions[6][1], cellPositions[6][3]);
		if (gameVars[75] == 1)
		{
			drawTitle(canvasGraphics);
		}
		// A caught target shows its points sprite, 83 plus the bonus type. A moving target shows
		// sprite 75 plus the type, bobbing by animationSequence.
		if (gameVars[88] == 1)
		{
			int spriteX = 83 + levelParams[0];
			int spriteOffset = levelParams[0] > 4 ? -4 : -2;
			drawSprite(canvasGraphics, spriteX, (counters[1] * 3 + 1 >> 3) + spriteOffset + cursorData[2],
					(counters[2] * 3 >> 3) + cursorData[2]);
		}
		else if (gameVars[88] == 2)
		{
			int offset = animationSequence[frame] * 3 / 8;
			drawSprite(canvasGraphics, 75 + levelParams[0], (counters[1] * 3 >> 3) + cursorData[1],
					(counters[2] * 3 >> 3) + cursorData[1] - offset);
			long elapsed;
			// The frame advances at most once per 50 ms, and only while gameVars[13] is 0 and
			// gameVars[1] is 24. Adding elapsed moves lastAnimationTime to the current time.
			if ((elapsed = System.currentTimeMillis() - lastAnimationTime) > 50L
					&& gameVars[13] == 0 && gameVars[1] == 24)
			{
				lastAnimationTime += elapsed;
				frame = (frame + 1) % animationSequence.length;
			}
		}
		// Frightened and eye ghosts (mode above 1) are drawn under the player and normal ghosts
		// over it.
		if (gameVars[27] != 0)
		{
			int i;
			for (i = 0; i < 4; i++)
			{
				int[] ghost;
				(ghost = ghostState[i])[3] = ghost[2];
				ghost[4] = ghost[1];
				ghostScreenX[i] = (ghost[3] * 3 >> 3) + cursorData[5];
				ghostScreenY[i] = (ghost[4] * 3 >> 3) + cursorData[6];
				if (ghostState[i][7] > 1)
					drawSprite(canvasGraphics, 23 + ghost[6], ghostScreenX[i], ghostScreenY[i]);
			}
			if (gameVars[13] != 0)
			{
				// The points sprite for the last ghost eaten, chain 1 being sprite 91, centred on
				// the player.
				int spriteIndex = gameVars[30] + 91 - 1;
				// Entries 2 and 3 of the four-short spriteRegions record are halved and subtracted,
				// centring the sprite on the point.
				drawSprite(canvasGraphics, spriteIndex, (gameVars[18] * 3 >> 3) - (spriteRegions[(spriteIndex << 2) + 2] >> 1),
						(gameVars[19] * 3 >> 3) - (spriteRegions[(spriteIndex << 2) + 3] >> 1));
			}
			else
			{
				if (gameVars[27] == 1)
				{
					gameVars[21] = playerFrames[gameVars[20]][1];
				}
				else if (gameVars[1] == 24 && gameVars[3] == 10)
				{
					// The mouth holds open against a wall, and otherwise advances every frame, or
					// every second frame when there are three or fewer steps per frame.
					if (gameVars[63] >= 3)
					{
						if (gameVars[61] == 0)
							gameVars[61] = 2;
					}
					else if (gameVars[6] % (gameVars[87] > 3 ? 1 : 2) == 0)
						gameVars[61] = gameVars[61] + 1 & 3;
					gameVars[21] = playerFrames[gameVars[20]][gameVars[61]];
				}
				gameVars[18] = gameVars[22];
				gameVars[19] = gameVars[17];
				drawPlayerFrame(canvasGraphics, gameVars[21], gameVars[18] * 3 >> 3, gameVars[19] * 3 >> 3);
			}
			for (i = 0; i < 4; i++)
			{
				int[] ghost;
				if ((ghost = ghostState[i])[7] == 1)
					drawSprite(canvasGraphics, 23 + ghost[6], ghostScreenX[i], ghostScreenY[i]);
			}
		}
		canvasGraphics.translate(-canvasGraphics.getTranslateX(),
				-canvasGraphics.getTranslateY());
		canvasGraphics.setClip(0, 0, gameVars[59], gameVars[60]);
		int state;
		if ((state = gameVars[1]) == 23)
			state = gameVars[15];
		// In multiplayer, during play or the death sequence, names float above the ghosts. They
		// are pushed inside the maze edges unless focused, and the focused one gets the hint
		// lines.
		if (playerCount > 1
				&& (state == 24 || state >= 13 && state <= 19))
			for (int ghostIndex = 3; ghostIndex >= 0; ghostIndex--)
			{
				int[] ghost = ghostState[ghostIndex];
				int st;
				if ((st = gameVars[1]) == 23)
					st = gameVars[15];
				int notInGame = st != 24 ? 1 : 0;
				int visible = 0;
				if (ghost[7] == 2 ? notInGame == 0
						: ghost[7] == 1
								&& (disabledItems[ghostIndex] ? notInGame != 0
										&& focusIndex == ghostIndex
										: notInGame == 0 || focusIndex == ghostIndex))
					visible = 1;
				if (visible != 0)
				{
					canvasGraphics.setColor(colors[playerCount != 1
							&& ghostIndex == playerIndex ? 4 : ghostIndex]);
					int focused = notInGame & (focusIndex == ghostIndex ? 1 : 0);
					char[] labelChars;
					int labelStart;
					int labelLength;
					if (disabledItems[ghostIndex])
					{
						labelChars = computerLabel;
						labelStart = 0;
						labelLength = computerLabel.length;
					}
					else
					{
						labelChars = textBuffer;
						labelStart = ghostIndex * 7;
						for (labelLength = 6; textBuffer[labelStart + labelLength] == ' '; labelLength--)
						{
						}
						labelLength++;
					}
					int halfWidth = labelLength * GameDisplay.bitmapFont.lineHeight((byte) 1) >> 1;
					int textX = ghostScreenX[ghostIndex] + 3;
					int align = Graphics.HCENTER;
					if (focused == 0)
					{
						if (textX + halfWidth >= pixelWidth)
						{
							textX = pixelWidth;
							align = Graphics.RIGHT;
						}
						else if (textX - halfWidth < 0)
						{
							textX = 0;
							align = Graphics.LEFT;
						}
					}
					int textY = ghostScreenY[ghostIndex] - 1;
					if (focused == 0 && textY < GameDisplay.bitmapFont.lineHeight((byte) 1))
						textY += 7 + GameDisplay.bitmapFont.lineHeight((byte) 1);
					int drawX = textX + gameVars[70];
					int drawY = textY + gameVars[71];
					GameDisplay.bitmapFont.drawText(canvasGraphics, labelChars, labelStart,
						labelLength, drawX, drawY, align | Graphics.BOTTOM);
					if (focused != 0)
					{
						int lineY = drawY + (6 + GameDisplay.bitmapFont.lineHeight((byte) 1));
						GameDisplay.bitmapFont.drawString(canvasGraphics, hintLine1, drawX, lineY, Graphics.HCENTER | Graphics.BOTTOM);
						lineY++;
						GameDisplay.bitmapFont.drawString(canvasGraphics, hintLine2, drawX, lineY, Graphics.HCENTER | Graphics.TOP);
					}
				}
			}
		drawScoreHud();
		// The new-best box sits at mid-maze. The text shows for 250 ms out of every 500 of
		// gameVars[85].
		if (gameVars[100] == 1)
		{
			int textWidth = GameDisplay.bitmapFont.stringWidth(Localizer.stringTable[84], (byte) 1);
			int textHeight = GameDisplay.bitmapFont.lineHeight((byte) 1);
			int boxY = pixelHeight / 2 + gameVars[71] - textHeight;
			canvasGraphics.setColor(0);
			canvasGraphics.fillRect((128 - textWidth) / 2 - textHeight / 2, boxY - textHeight,
					textWidth + textHeight, textHeight * 2);
			canvasGraphics.setColor(16776960);
			canvasGraphics.drawRect((128 - textWidth) / 2 - textHeight / 2, boxY - textHeight,
					textWidth + textHeight, textHeight * 2);
			if (gameVars[85] % 500 < 250)
				GameDisplay.bitmapFont.drawString(canvasGraphics, Localizer.stringTable[84], 64, boxY, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	private void drawTitleScreen(Graphics graphics)
	{
		Menu.SHOW_MENU_FRAMES = 1;
		if (Menu.SHOW_MENU_FRAMES != 0)
		{
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
		}
		Menu.drawY = 0;
		Menu.drawTopBar(graphics);
		Menu.drawSideBorders(graphics);
		Menu.drawSoftKeys(graphics);
		// The space between the two bars is split so that equal gaps of top sit above the title
		// picture and between it and the logo.
		int available = 160 - Menu.bottomBarImage.getHeight() - Menu.topBarImage.getHeight();
		int count = Localizer.stringArrays[4].length;
		int top = (available - (count * GameDisplay.bitmapFont.lineHeight((byte) 1) + (count - 1) * 3) - 14
			- Menu.titleImage.getHeight() - Menu.titleLogoImage.getHeight()) / 2;
		int titleX = 128 - Menu.titleImage.getWidth() >> 1;
		int y = Menu.topBarImage.getHeight() + top;
		y += 6;
		graphics.setClip(0, 0, 128, 160);
		graphics.drawImage(Menu.titleImage, titleX, y, 0);
		int baseY;
		int nextY = (baseY = y + Menu.titleImage.getHeight()) + top;
		graphics.drawImage(Menu.titleLogoImage, 128 - Menu.titleLogoImage.getWidth() >> 1, nextY, 0);
		int textY = nextY + Menu.titleLogoImage.getHeight();
		textY += 7;
		if (gameVars[3] == 3)
		{
			// Frame bits blink the prompt lines for 65 of every 128 frames. The rest of the time
			// the best score times 10 shows.
			if ((gameVars[6] & 127) < 65)
			{
				canvasGraphics.setColor(-65536);
				for (int line = 0; line < Localizer.stringArrays[4].length; line++)
				{
					GameDisplay.bitmapFont.drawString(canvasGraphics, Localizer.stringArrays[4][line],
							gameVars[59] >> 1,
							textY + line * (GameDisplay.bitmapFont.lineHeight((byte) 1) + 3), Graphics.HCENTER | Graphics.TOP);
				}
			}
			else
			{
				canvasGraphics.setColor(-1);
				String label = Localizer.stringTable[81];
				GameDisplay.bitmapFont.drawString(canvasGraphics, new StringBuffer().append(label)
					.append(" ").append(gameVars[47] * 10).toString(), gameVars[59] >> 1, textY, Graphics.HCENTER | Graphics.TOP);
			}
		}
		canvasGraphics.setColor(-65536);
		canvasGraphics.setColor(-1);
	}

	/** Draws the lines centred in a framed box in the middle of the screen. */
	private static void drawMessageBox(Graphics graphics, String[] lines)
	{
		graphics.setClip(0, 0, 128, 160);
		int lineHeight = GameDisplay.bitmapFont.lineHeight((byte) 1);
		// Two lines of height 9 give 8 + 24 - 3 = 29, so the box starts at (160 - 29) >> 1 = 65.
		int height = 8 + (lineHeight + 3) * lines.length - 3;
		int boxY = 160 - height >> 1;
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(0);
		graphics.fillRect(6, boxY, 116, height);
		graphics.setColor(16777215);
		graphics.drawRect(6, boxY, 115, height - 1);
		graphics.setColor(16777215);
		boxY += 4;
		for (int line = 0; line < lines.length; line++)
		{
			GameDisplay.bitmapFont.drawString(graphics, lines[line], gameVars[59] >> 1, boxY, Graphics.HCENTER | Graphics.TOP);
			boxY += lineHeight + 3;
		}
	}

	/**
	 * Repaints for 550 ms while the cursor state alternates every 125 ms. The key state is then
	 * cleared so the selecting press does not carry into the next screen.
	 */
	public final void runIntroDelay()
	{
		long start;
		long now = start = System.currentTimeMillis();
		Menu.cursorState = 1;
		while (now - start < 550L)
		{
			if (Menu.scroll)
				Menu.SHOW_MENU_FRAMES = 1;
			this.repaint();
			this.serviceRepaints();
			if (((now = System.currentTimeMillis()) - start) % 250L > 125L)
				Menu.cursorState = 2;
			else
				Menu.cursorState = 1;
		}
		Menu.cursorState = 0;
		readInput();
		Menu.SHOW_MENU_FRAMES = 2;
		pendingKey = 9999;
		int[] first = gameVars;
		int[] second = gameVars;
		gameVars[9] = 0;
		second[7] = 0;
		first[8] = 0;
		keyConsumed = true;
		pendingCommand = null;
	}

	public final void paint(Graphics graphics)
	{
		// A gap of over a second since the last paint, once more than three seconds have passed
		// since frameStart, is treated as the canvas having been hidden while in state 10. The
		// frame is not drawn. lastPaintTime is left unchanged here, so every later paint takes
		// this path until gameVars[3] leaves 10.
		if (lastPaintTime != 0L
				&& System.currentTimeMillis() - lastPaintTime > 1000L
				&& System.currentTimeMillis() - frameStart > 3000L
				&& gameVars[3] == 10)
		{
			this.hideNotify();
			return;
		}
		lastPaintTime = System.currentTimeMillis();
		if (gameVars[3] == -2)
			return;
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		graphics.setFont(font);
		canvasGraphics = graphics;
		// Commands change only when the state differs from the last applied one.
		updateCommands(gameVars[3]);
		switch (gameVars[3])
		{
		case -1:
		{
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, gameVars[59], gameVars[60]);
			graphics.setColor(-1);
			int textY = gameVars[60] - ((gameVars[92] << 1) + 6) >> 1;
			graphics.drawString(levelName, gameVars[59] >> 1, textY, Graphics.HCENTER | Graphics.TOP);
			return;
		}
		case 0:
		{
			Menu.paint(graphics, font);
			return;
		}
		case 1:
		{
			drawProgressBar(canvasGraphics);
			break;
		}
		case 2:
		{
			drawSplash(canvasGraphics);
			break;
		}
		case 3:
		{
			drawTitleScreen(canvasGraphics);
			if (gameVars[3] != 3)
			{
			}
			break;
		}
		case 4:
		case 11:
		case 14:
		case 16:
		case 18:
		case 22:
		case 24:
		case 27:
		case 28:
		case 30:
		case 38:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
		case 69:
		case 70:
		case 72:
		{
			// On the settings page: one language hides the language entry, opening from the pause
			// menu hides the name and reset entries, and without debugFlag entry 1 is hidden.
			if (gameVars[3] == 52)
			{
				if (Menu.filtered[15] == null)
					Menu.filtered[15] = new boolean[5];
				if (languageCodes.length == 1)
					Menu.filtered[15][Menu.indexOfKey(103)] = true;
				if (Menu.drawLists)
				{
					Menu.filtered[15][Menu.indexOfKey(59)] = false;
					Menu.filtered[15][Menu.indexOfKey(102)] = false;
				}
				else
				{
					Menu.filtered[15][Menu.indexOfKey(59)] = true;
					Menu.filtered[15][Menu.indexOfKey(102)] = true;
				}
				if (!debugFlag)
					Menu.filtered[15][1] = true;
			}
			Menu.paint(canvasGraphics, font);
			break;
		}
		case 5:
		case 7:
		case 17:
		case 25:
		case 26:
		case 29:
		case 31:
		case 32:
		case 57:
		{
			ListScreen.drawPage(canvasGraphics);
			break;
		}
		case 6:
		{
			ListScreen.drawPage(canvasGraphics);
			break;
		}
		case 10:
		{
			drawGameScreen(canvasGraphics);
			if (gameVars[3] == 11)
			{
			}
			break;
		}
		case 12:
		case 34:
		{
			canvasGraphics.setColor(ListScreen.barColor);
			canvasGraphics.fillRect(0, 0, gameVars[59], this.getHeight());
			canvasGraphics.setColor(ListScreen.itemColor);
			Menu.drawY = 0;
			Menu.drawTopBar(graphics);
			Menu.drawSideBorders(graphics);
			Menu.drawSoftKeys(graphics);
			// The choice frame blinks red, 4 frames in every 8, once the choice is confirmed.
			if (gameVars[85] <= 2000 && (gameVars[6] & 7) < 4)
			{
				graphics.setColor(16711680);
				graphics.fillRect((128 - boxWidth >> 1) - 2, (160 - boxHeight >> 1) - 2,
						boxWidth + 4, 2);
				graphics.fillRect((128 - boxWidth >> 1) - 2, (160 - boxHeight >> 1) + boxHeight,
						boxWidth + 4, 2);
				graphics.fillRect((128 - boxWidth >> 1) - 2, (160 - boxHeight >> 1) - 2,
						2, boxHeight + 4);
				graphics.fillRect((128 - boxWidth >> 1) + boxWidth,
						(160 - boxHeight >> 1) - 2, 2, boxHeight + 4);
			}
			if (bonusTimer == 0)
				break;
			drawMessageBox(canvasGraphics, Localizer.stringArrays[5]);
			break;
		}
		case 13:
		{
			if (gameVars[0] == 2)
			{
				drawPlayers(canvasGraphics);
				this.graphics.setColor(-16777216);
				this.graphics.fillRect(0, 0, pixelWidth, pixelHeight);
				drawHighScores(canvasGraphics);
				gameVars[52] = 1;
				gameVars[0] = 0;
			}
			renderer.paint(canvasGraphics);
			drawScoreHud();
			break;
		}
		case 19:
		{
			canvasGraphics.setColor(-16777216);
			canvasGraphics.fillRect(0, 0, gameVars[59], gameVars[60]);
			canvasGraphics.setColor(-1);
			int textY = gameVars[60] - ((gameVars[92] << 1) + 6) >> 1;
			GameDisplay.bitmapFont.drawString(canvasGraphics, levelName, gameVars[59] >> 1, textY, Graphics.HCENTER | Graphics.TOP);
			int nextY = textY + (gameVars[92] + 6);
			GameDisplay.bitmapFont.drawString(canvasGraphics, playerName, gameVars[59] >> 1, nextY, Graphics.HCENTER | Graphics.TOP);
			break;
		}
		case 23:
		{
			CursorPosition.paint(canvasGraphics, font);
			break;
		}
		case 50:
		{
			int index = 0;
			canvasGraphics.setColor(-16777216);
			canvasGraphics.setClip(0, 0, 128, 160);
			canvasGraphics.fillRect(0, 0, 128, 160);
			if (frameImages[animIndex] == null)
				break;
			int imageX = 128 - frameImages[animIndex].getWidth() >> 1;
			int imageY = 160 - (frameImages[animIndex].getHeight() + 24) >> 1;
			canvasGraphics.setColor(-1);
			canvasGraphics.fillRect(0, imageY + 41, gameVars[59], 11);
			canvasGraphics.drawImage(frameImages[animIndex], imageX, imageY, Graphics.TOP | Graphics.LEFT);
			// Advances the loading frame at most every 90 ms, cycling 0 to 3.
			if (System.currentTimeMillis() - animTime <= 90L && animTime != 0L)
				break;
			animIndex = (animIndex + 1) % 4;
			animTime = System.currentTimeMillis();
			break;
		}
		case 51:
		{
			Menu.paint(graphics, font);
			return;
		}
		case 58:
		{
			ListScreen.drawHighlightedPage(canvasGraphics, languageCode, maxLabelWidth);
			break;
		}
		case 59:
		{
			Menu.paint(canvasGraphics, font);
			if (isDisabled())
			{
				resetSession();
				break;
			}
			// When the timers run again, the held screen returns to the state and page saved in
			// returnState and returnPage. A return to play restarts the sound loops and asks for a
			// full redraw.
			if (countdown == Integer.MAX_VALUE)
			{
				gameVars[3] = returnState;
				Menu.listCount = returnPage;
				if (gameVars[3] == 10)
				{
					soundPlayer.restartLoops();
					gameVars[0] = 2;
				}
				return;
			}
			break;
		}
		case 71:
		{
			ListScreen.drawPage(canvasGraphics);
			break;
		}
		case 73:
		{
			ListScreen.drawPage(canvasGraphics);
			break;
		}
		case 74:
		{
			ListScreen.drawPage(canvasGraphics);
			break;
		}
		case 75:
		{
			ListScreen.drawPage(canvasGraphics);
			break;
		}
		case 76:
		{
			ListScreen.drawPage(canvasGraphics);
			break;
		}
		}
		if (gameVars[3] == 10)
		{
			// Centres the icon within one text line. iconRegions[122] and [123] give the area
			// cleared when the icon is absent.
			int iconY = (GameDisplay.bitmapFont.lineHeight((byte) 1) - iconRegions[123]) / 2 + 1;
			// The sound-on icon, record 30 (12 by 7), is drawn in single player only. With a line
			// height of 9, iconY is 2.
			if (gameVars[40] == 2)
			{
				if (playerCount == 1)
					drawIcon(canvasGraphics, 30, 1, iconY);
			}
			else if (gameVars[0] == 6 && playerCount == 1)
			{
				canvasGraphics.setColor(-16777216);
				canvasGraphics.fillRect(1, iconY, iconRegions[122], iconRegions[123]);
			}
			gameVars[0] = 0;
		}
		// In multiplayer, any screen other than 7, 31 or 59 is diverted to state 59, menu page 12.
		// The state and page it came from are saved in returnState and returnPage.
		if (playerCount > 1 && countdown != Integer.MAX_VALUE
				&& gameVars[3] != 7 && gameVars[3] != 31 && gameVars[3] != 59)
		{
			clearCommands();
			returnState = gameVars[3];
			returnPage = Menu.listCount;
			gameVars[3] = 59;
			Menu.listCount = 12;
			this.repaint();
		}
		// A text screen that did not paint this frame has its scroll reset.
		if (!ListScreen.painted)
			ListScreen.scrollOffset = 0;
		ListScreen.painted = false;
		drawMessages(canvasGraphics);
	}



    /**
     * Helper method to StringTokenize given strings.
     *
     * @param text The String to tokenize.
     * @param split the character to split the String with.
     * @return the String as a Vector.
     */
    private static Vector splitTokens(String text, char split)
    {
        Vector result = new Vector();

        // Empty fields are kept and a trailing separator adds nothing, so "a,,b," gives "a", "",
        // "b".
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
     * The config is the default code, a count n, then n triples. "en,2,a,b,c,d,e,f" gives rows
     * "a,b,c" and "d,e,f". maxLabelWidth only grows across calls.
     */
    private void parseConfig(String config)
    {
        // create an array of the language information
        configTokens = splitTokens(config, ',');

        // remove default settings string
        if(ListScreen.rows[23] != null)
        {
            ListScreen.rows[23] = null;
        }

        // set default language
        languageCode = (String)configTokens.elementAt(0);

        // get number of languages available
        int numLanguages = Integer.parseInt((String)configTokens.elementAt(1));

        // get length of longest language name
        for(int i=0; i<numLanguages; ++i)
        {
            String language = configTokens.elementAt(2+(i*3)+0) + ". ";
            int length;
            if((length = GameDisplay.bitmapFont.stringWidth(language, (byte)1)) > maxLabelWidth)
            {
                maxLabelWidth = length;
            }
        }

        // place language name in languages array
        ListScreen.rows[23] = new String[numLanguages];

        // varaibles no longer needed are removed
        configTokens.removeElementAt(0);
        configTokens.removeElementAt(0);

        for(int i=0; i<numLanguages; ++i)
        {
            // place the language name in the menu array
            ListScreen.rows[23][i] = ((String)configTokens.elementAt((i*3)+0)) + ',' +
                             configTokens.elementAt((i*3)+1) + ',' +
                             configTokens.elementAt((i*3)+2);
        }

        // force questions menu to be redrawn
        ListScreen.currentIndex = 23;
        Menu.SHOW_MENU_FRAMES = 1;
        ListScreen.scrollOffset = 0;
    }

    

 

    private void drawScoreHud()
    {
        // check if update is nessessary
        if(gameVars[52] == 1)
        {
            // determine draw position
            int y = 2 + GameDisplay.bitmapFont.lineHeight((byte)1);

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
                // Scores are held in tens and shown times ten. The score shows as 0 outside play.
                int score = ((gameVars[3] != 10) ? 0 : (gameVars[11] * 10));
                String playerLabel = Localizer.stringTable[144];
                String scoreStr = Localizer.stringTable[143];
                int playerLabelWidth = GameDisplay.bitmapFont.stringWidth(playerLabel, (byte)1);
                int scoreStrWidth = GameDisplay.bitmapFont.stringWidth(scoreStr, (byte)1);
                int scoreBackground = ((scoreStr.length() <= 8) ? ((8 - scoreStr.length()) * GameDisplay.bitmapFont.charWidth('0', (byte)1)) : 0);
                int zOffset = 2 * GameDisplay.bitmapFont.charWidth('0', (byte)1);
                int xOffset = (gameVars[59] - playerLabelWidth - scoreStrWidth - zOffset - scoreBackground) >> 1;

                // draw player score
                drawNumber(canvasGraphics, score, xOffset + playerLabelWidth - 6, y + 1);

                // draw high score
                int highScore = gameVars[47] * 10;
                // The best shown is never below the current score.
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


    public final void drawSprite(Graphics g, int id, int x, int y)
    {
        // Each id owns 4 consecutive entries (x, y, width, height of the source region). For
        // example, id 3 reads entries 12 to 15.
        int index = id << 2;
        g.drawRegion(spriteImage, spriteRegions[index++], spriteRegions[index++], spriteRegions[index++],
        spriteRegions[index],
        Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }




    /**
     * draws a tile
     */
    private void drawTile(Graphics g, int tile, int x, int y)
    {
        // Centres a frame inside a 3 px cell. A width of 1 gives offset 1, and a width of 3 gives
        // 0. levelImages has 21 entries, so currentLevel must stay between 0 and 20.
        int offset = (3 - dotFrameWidth) >> 1;
        // The column is the tile number and the row the level's picture index.
        g.drawRegion(dotImage, tile * dotFrameWidth, levelImages[currentLevel] * dotFrameWidth, dotFrameWidth, dotFrameWidth, Sprite.TRANS_NONE, x + offset, y + offset, Graphics.TOP | Graphics.LEFT);
    }

    private void drawPlayerFrame(Graphics g, int animStep, int x, int y)
    {
        // Frames are playerFrameSize square, lie side by side in one row and are centred
        // on (x, y). For example, size 6 at step 2 reads x = 12 and draws at x - 3.
        g.drawRegion(playerImage, animStep * playerFrameSize, 0, playerFrameSize, playerFrameSize, Sprite.TRANS_NONE, x - (playerFrameSize >> 1), y - (playerFrameSize >> 1), Graphics.TOP | Graphics.LEFT);
    }

    public final void drawFontGlyph(Graphics g, int index, int x, int y)
    {
        final int[] entry = imageRegions[index];

        // The English glyph sheet is used when the language code is "en".
        if("en".equals(getAppInfo())) g.drawRegion(englishGlyphImage, entry[0], entry[1], entry[2], entry[3], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        else g.drawRegion(glyphImage, entry[0], entry[1], entry[2], entry[3], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static int getGlyphWidth(int index)
    {
        return imageRegions[index][2];
    }

    private void drawIcon(Graphics g, int index, int x, int y)
    {
        index = index << 2;
        // Resets the clip to the whole screen, so the icon shows whatever clip the caller set.
        g.setClip(0, 0, 128, 160);
        g.drawRegion(iconImage, iconRegions[index++], iconRegions[index++], iconRegions[index++], iconRegions[index], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawBackground(Graphics g, int index, int x, int y)
    {
        index = index << 2;
        g.drawRegion(mazeImage, mazeRegions[index++], mazeRegions[index++], mazeRegions[index++], mazeRegions[index], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawNumber(Graphics gra, int number, int x, int y)
    {
        do
        {
            // Draws digits right to left 6 pixels apart. 305 puts 5 at x, 0 at x - 6 and 3 at x -
            // 12, and 0 draws a single digit.
            int digit = number % 10;
            number /= 10;
            GameDisplay.bitmapFont.drawGlyph(gra, x, y, digit);
            x -= 6;
        }
        while(number != 0);
    }

    private void drawMaze(Graphics g, int state)
    {
        g.setClip(0, 0, 128, 160);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160);

        // Bit 0 picks the maze picture (record 0 or 1) and bit 1 adds the remaining dots.
        if((state & 1) == 0)
            drawBackground(g, 0, 0, 0);
        else
            drawBackground(g, 1, 0, 0);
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
                        drawTile(g, cellFlags[index] & 0xF, x * 3, y * 3);
                    }

                    ++index;
                }
                // Skips the two wrap columns at the end of each stored row.
                index += 2;
            }

            g.setColor(-82434);
            g.fillRect(cellPositions[2][0] * 3 + cursorData[7], cellPositions[2][1] * 3 + cursorData[8], cursorData[9], cursorData[10]);
        }
    }

    private void drawPlayers(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 160); // clear screen

        drawCommands(g); // draw back/menu commands at the bottom of the screen

        // Single player draws only slot 0. Multiplayer draws slots 4 down to 0, with a placeholder
        // glyph where no player is.
        int i = playerCount == 1 ? 0 : 4;
        while(i >= 0)
        {
            // determine player state offset
            int offset = gameVars[71] - 8 - 1;
            int color = colors[i];

            // set color to player color
            g.setColor(color);

            // draw player score and lives
            if(i < playerCount)
            {
                if(playerCount > 1)
                    drawNumber(g, readInt(savedLevels[i], 6, 3) * 10, (gameVars[70] + pixelWidth) - 7, offset);
                drawLives(g,  i); // display player lives
            }
            else
            {
                GameDisplay.bitmapFont.drawGlyph(g, (gameVars[70] + pixelWidth) - 7, offset, 52);
            }

            // Name icons start just right of icon 30's width, and never left of the maze.
            int x = iconRegions[(30 << 2) + 2] + 1;
            if(x < gameVars[70]) x = gameVars[70];

            if(playerCount == 1)
            {
                final String playerLabel = Localizer.stringTable[144];
                final String scoreStr = Localizer.stringTable[143];
                final int playerLabelWidth = GameDisplay.bitmapFont.stringWidth(playerLabel, (byte)1);
                final int scoreStrWidth = GameDisplay.bitmapFont.stringWidth(scoreStr, (byte)1);
                final int scoreBackground = ((scoreStr.length() <= 8) ? ((8 - scoreStr.length()) * GameDisplay.bitmapFont.charWidth('0', (byte)1)) : 0);
                final int zOffset = 2 * GameDisplay.bitmapFont.charWidth('0', (byte)1);
                final int xOffset = (gameVars[59] - playerLabelWidth - scoreStrWidth - zOffset - scoreBackground) >> 1;

                g.setColor(0x00FFFFFF);
                GameDisplay.bitmapFont.drawString(g, scoreStr, xOffset + playerLabelWidth + zOffset + scoreBackground, 2, Graphics.TOP | Graphics.LEFT);
                GameDisplay.bitmapFont.drawString(g, playerLabel, xOffset, 2, Graphics.TOP | Graphics.LEFT);
            }
            else
            {
                // draw character description to the screen
                final char[] charTablePointer = textBuffer;
                int txtOff = i * 7;
                final int strLen = 7;
                drawIcon(g, ((i == playerIndex) ? 5 : i), x, offset + 1);
                x += 8;

                g.setColor(color); // set text color
                GameDisplay.bitmapFont.drawText(g, charTablePointer, txtOff, strLen, x + 2, offset, Graphics.TOP | Graphics.LEFT);
            }
            i--;
        }
    }


    private void drawTitle(Graphics g)
    {
        g.setColor(playerCount < 2? 0xFFFF00 : colors[playerIndex]);
        GameDisplay.bitmapFont.drawString(g, Localizer.stringTable[120], pixelWidth >> 1, cellPositions[5][0] * 3 - 1, Graphics.HCENTER | Graphics.TOP);
    }


    private void drawLives(Graphics g, int player)
    {
        if(player < playerCount)
        {
            // Icons go leftward from here, 8 pixels apart. Two lives draw at x and x - 8.
            int x = (gameVars[70] + 16) + 1;
            int i;

            if(player == playerIndex)
                i = gameVars[28];
            else
            {
                // Other players' lives come from bits 2 and 3 of savedLevels[player][9], plus one
                // when byte 0 is neither 0x1A nor 0. At most 3 icons are drawn.
                i = (savedLevels[player][9] >> 2) & 3;
                final byte deathState = savedLevels[player][0];
                if(deathState != 0x1A && deathState != 0) ++i;
            }
            if(i > 3) i = 3;
            int y = gameVars[71] + pixelHeight + 1;

            // clear player lives
            g.setColor(0x000000);
            g.setClip(x - 16, y, 24, 8);
            g.fillRect(x - 16, y, 24, 8);

            while(i > 0)
            {
                drawIcon(g, 25, x, y);
                x -= 8;
                i--;
            }
            // drawIcon lifts the strip's clip; with no life left nothing does, and the HUD labels
            // drawn next would be clipped away.
            g.setClip(0, 0, 128, 160);
        }
    }

    private void drawHighScores(Graphics g)
    {
        // Shows up to five level icons, levels gameVars[25] - 4 up to gameVars[25], right to left
        // from the maze's right edge. Level 6 shows levels 2 to 6.
        int i = gameVars[25] - 4;
        if(i < 0) i = 0;
        int start = i;

        while(i <= gameVars[25])
        {
            int index = i;
            if(i > 20) index = 20; // clamp to the last table entry

            // draw the icon for this entry
            drawIcon(g, 17 + activeLevelTable[index][0], (gameVars[70] + pixelWidth) - (1 + iconRegions[(17 << 2) + 2]) * (1 + (i - start)), gameVars[71] + pixelHeight + 1 + 0);

            ++i;
        }
    }

    private void drawCellWalls(Graphics g, int minX, int minY, int maxX, int maxY)
    {
        // alternate between tile 0 and tile 2 to make the tiles flash
        int id = (((int)System.currentTimeMillis()) & 256) != 0 && gameVars[27] >= 2 && gameVars[3] == 10 ? 0 : 2;
        // draw all 4 corners of the cell
        if((cellFlags[(minY * (mapWidth + 2)) + minX] & 0xF) == 2)
        {
            drawTile(g, id, minX * 3, minY * 3);
        }
        if((cellFlags[(minY * (mapWidth + 2)) + maxX] & 0xF) == 2)
        {
            drawTile(g, id, maxX * 3, minY * 3);
        }
        if((cellFlags[(maxY * (mapWidth + 2)) + minX] & 0xF) == 2)
        {
            drawTile(g, id, minX * 3, maxY * 3);
        }
        if((cellFlags[(maxY * (mapWidth + 2)) + maxX] & 0xF) == 2)
        {
            drawTile(g, id, maxX * 3, maxY * 3);
        }
    }


    // maps key codes to game actions
    public final int getGameAction(final int keycode)
    {
        // The directional codes -1 to -5 and the number keys 2, 4, 5, 6 and 8 map to UP, RIGHT,
        // DOWN, LEFT and FIRE. Any other code returns -28263, which no caller matches.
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
        // Runs on the event thread. It only stores the key and flags, and the game thread acts on
        // them.
        keyConsumed = false;
        pendingKey = keycode;
        keyLatched = false;
        releasedBeforeRead = false;
        // In a multiplayer pause menu with musicOn clear, only the softkeys count.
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
                        if(command == backCommand || (command == cancelCommand && Menu.cursor == Menu.indexOfKey(98)))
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
                pendingKey = 9999;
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

        // Clears bit 0 and bits 25 to 31, keeping bits 1 to 24 as they were.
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
                Menu.list[15][0] = Localizer.stringTable[104];

                soundPlayer.resume();

                saveData[0] = (byte)gameVars[40];
                if(gameVars[3] == 52)
                {
                    soundPlayer.reset();
                    soundPlayer.play(2);
                }
            }
            else
            {
                gameVars[40] = 1;
                Menu.list[15][0] = Localizer.stringTable[105];

                soundPlayer.mute();

                if(gameVars[0] != 2 && gameVars[0] != 10) gameVars[0] = 6;
            }

            saveData[0] = (byte)gameVars[40];
        }

        if(playerCount > 1 && gameVars[3] == 11 && (keycode == -6 || keycode == -5 || action == 8) && musicOn)
        {
            if(Menu.cursor == Menu.indexOfKey(98))
            {
                inputMask = 8;
                pendingKey = 9999;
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
        // If readInput already saw the press, the key is cleared now. Otherwise readInput reads it
        // once and then clears it.
        if(keyLatched) pendingKey = 9999;
        else releasedBeforeRead = true;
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
            // In name entry, releasing a key clears its keyMask bits.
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
            // finished marks the direction with 8 and clears the mask. Otherwise inputMask stays,
            // so the player keeps turning into the last direction when it can.
            if(finished)
            {
                direction |= 8;
                inputMask = 0;
            }

            // In single player inputIndex is 4, so this sets the player's wish that updateChaser
            // reads.
            desiredDirs[inputIndex + (playerCount > 1 ? 5 : 0)] = direction;
        }
    }

    private int readInput()
    {
        int flags = 0;

        // handle game action or key code passed to the MIDlet from the device
        try
        {
            // Translates through getGameAction first. The raw codes below then override it, giving
            // 2 up, 32 right, 4 left, 64 down and 256 fire.
            if(pendingKey != 9999)
            {
                switch(getGameAction(pendingKey))
                {
                    case Canvas.UP:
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

        switch(pendingKey)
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

        // A key released before this poll sets releasedBeforeRead, so it is still read once here and then
        // cleared to the 9999 "no key" value. A very short tap therefore still registers for one
        // poll.
        if(releasedBeforeRead)
        {
            pendingKey = 9999;
        }

        // Tells keyReleased that this press has been read, so the release can clear pendingKey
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

        // bitBuffer, or altState while bonusTimer runs. Bit 2 + player marks that player active,
        // and bit 7 means fire.
        final byte[] state = bonusTimer == 0 ? bitBuffer : altState;
        int player = mapSelection(playerNumber);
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
        removeCommand(selectCommand);
        // Empties the Vector as well, so setCommands always leaves exactly its two commands.
        commands.removeAllElements();
    }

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
            // A command not in the Vector is left alone.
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
        String rightLabel = ((Command)commands.lastElement()).getLabel();
        // draw back menu command
        String label;
        // The single-space label of blankCommand counts as empty and is not drawn.
        if(!leftLabel.equals(" "))
        {
            label = leftLabel;
            GameDisplay.bitmapFont.drawString(graphics, label, 1, y, 0);
        }
        // draw next menu command

        if(!rightLabel.equals(" "))
        {
            label = rightLabel;
            GameDisplay.bitmapFont.drawString(graphics, label, 128 - (GameDisplay.bitmapFont.stringWidth(label, (byte)1) + 1), y, 0);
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
        Menu.list[0] = new String[languageCodes.length];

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
            Menu.list[0][i] = languageTable[langPos+1];
            // Overwritten on each pass, so it ends holding the last language's "language" word.
            // runGameLoop replaces it when the cursor moves.
            Menu.lines[0] = new String[1];
            Menu.lines[0][0] = languageTable[langPos+2];
        }
    }

    /**
     * This method allows the user to choose a game language, stored within saved state.
     */
    private void runGameLoop()
    {
        // check if a language has already been chosen for the user
        if(localizer == null)
        {
            String availableLanguages;
            // check for available languages stored in the .jad, if none are present use the default language
            if((availableLanguages = readAppProperty("NAMCO-AVAILABLE-LANGUAGES")) == null)
            {
                // load the default language
                localizer = new Localizer("en", Resources.strings.applyLayer(0), debugFlag, debugMode);
                return;
            }
            // read cursor location from save array
            if(saveData[35] >= languageCodes.length || saveData[35] == -1)
            {
                // move question cursor to the 2nd item in the language select menu
                Menu.cursor = 1;
            }
            else
            {
                // move question cursor to the last saved position
                Menu.cursor = saveData[35];
            }

            boolean first = true;
            readInput();
            // run current state
            while(localizer == null)
            {
                Thread.yield();
                gameVars[8] = gameVars[7];
                gameVars[7] = readInput() | keyMask;

                gameVars[9] = (gameVars[7] ^ gameVars[8]) & gameVars[7];
                // check the selected back cancel or accept menu command
                int key = gameVars[9];
                if(pendingCommand == selectCommand)
                {
                    key = 256;
                }
                // handleKey returns true once an item is chosen. The choice is saved before the
                // language is loaded, and a non-null localizer ends the loop.
                if(Menu.handleKey(key)) // move menu question cursor
                {
                    // check if the cursor has moved from the last saved position
                    if(saveData[35] != Menu.cursor)
                    {
                        // update cursor position
                        saveData[35] = (byte)Menu.cursor;
                    }
                    // update game save data with new language
                    saveRecord();
                    gameVars[42] = 0; // language has been selected
                    // load the language
                    localizer = new Localizer(languageCodes[Menu.cursor], Resources.strings.applyLayer(0), debugFlag, debugMode);
                }

                // check if the game should overlay the language description
                if(first || ((key & 2) != 0) || ((key & 64) != 0))
                {
                    int position = 0;
                    // parse language properties string
                    while(languageTable[(position * 3) + 1].equals(Menu.list[0][Menu.cursor]) == false)
                    {
                        ++position;
                    }
                    Menu.lines[0][0] = languageTable[(position*3)+2];

                    // update current state overlay messages
                    Menu.SHOW_MENU_FRAMES = 1;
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


    /**
     * Commands are re-set only when the state differs from commandState, the state last applied.
     * It starts at 9999, so the first call always applies its state.
     */
    private void updateCommands(int level) 
    {
        if(level != commandState) 
        {
            commandState = level;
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
                    // The current blankness picks the commands on entry. stepStateMachine switches
                    // them later while the name is edited.
                    if(isBlank()) 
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
                    // As with state 11, bonusTimer is read once on entry to state 34.
                    if(bonusTimer == 0) {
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
                    setCommands(cmdExit, backCommand);
                    return;

                case 75:
                    setCommands(selectCommand, backCommand);
                    return;

                case 76:
                    setCommands(selectCommand, backCommand);
                    return;

                // Unlisted states, such as 20, 21 or 60, leave the current commands as they are,
                // but commandState has already taken the new value, so repeating that state won't
                // retry.
                default:
                    return;
            }
        }
    }

    private void applyState() 
    {
        readInput();

        // The resets below run once per transition, not every frame. lastState starts at -999, so
        // the first call runs the reset of the state it starts in.
        if(lastState != gameVars[3]) {
            // Menu states reset the menu scroll, text states reset the text scroll, and both ask
            // for two full menu frames.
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
                    Menu.scrollY = 0;
                    Menu.SHOW_MENU_FRAMES = 2;
                    break;

                case 3:
                    System.currentTimeMillis();
                    break;
                    
                case 12:
                case 34:
                case 59:
                    Menu.scrollY = 0;
                    Menu.SHOW_MENU_FRAMES = 2;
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
                    ListScreen.scrollOffset = 0;
                    Menu.SHOW_MENU_FRAMES = 2;
                    break;
            }
        }
        lastState = gameVars[3];
    }

    private void drawMessages(Graphics graphics) {
        if (messageLines == null) {
            return;
        }
        
        int currentY = 1;
        // Draws with the system font, one line per entry from the top, showing "<null>" for null
        // entries.
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int lineHeight = font.getHeight();
        
        for (int i = 0; i < messageLines.length; i++) {
            String text = "<null>";

            if (messageLines[i] != null) {
                text = messageLines[i];
            }

            int textWidth = font.stringWidth(text);

            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(131584);
            graphics.fillRect(1, currentY + 1, textWidth + 150, lineHeight - 2);
            graphics.setColor(0xffffff);
            graphics.drawString(text, 1, currentY, 0);

            currentY += lineHeight - 1;
        }

    }

    /**
     * Labels come from Localizer.stringTable, so this must run after that table is filled. A lower
     * priority number ranks first.
     */
    private void createCommands() {
        optionsCommand = new Command(Localizer.stringTable[79], Command.SCREEN, 3);
        helpCommand = new Command(Localizer.stringTable[80], Command.SCREEN, 2);
        backCommand = new Command(Localizer.stringTable[78], Command.BACK, 3);
        startCommand = new Command(Localizer.stringTable[77], Command.SCREEN, 1);
        helpCommand2 = new Command(Localizer.stringTable[57], Command.SCREEN, 2);
        exitCommand2 = new Command(Localizer.stringTable[56], Command.SCREEN, 1);
        exitCommand = new Command(Localizer.stringTable[66], Command.SCREEN, 2);
        cancelCommand = new Command(Localizer.stringTable[58], Command.SCREEN, 1);

        if(debugMode) {
            // Only built in debug mode. It is the left command of text screen 74.
            cmdExit = new Command(Resources.strings.getString(3, 8), 1, 1);
        }
    }

    public final String getAppInfo() {
        // The localizer's language code, which drawFontGlyph compares with "en".
        return Localizer.getLanguage();
    }

    public final String getProperty(String key) {
        return readAppProperty(key);
    }

    public final Display getDisplay() {
        return Display.getDisplay(midlet);
    }

    public final void quit() 
    {
        // Clears running before destroying the MIDlet, so the game loop ends too.
        stopRunning();
        midlet.notifyDestroyed();
    }

    public final void pause() 
    {
        switch(gameVars[3]) 
        {
            // Falls through on purpose, so states 13, 10 and 11 all mark pausedFlag and request a
            // full redraw.
            case 13:
                soundPlayer.restartLoops();
                // fall through

            case 10:
            case 11:
                pausedFlag = true;
                gameVars[0] = 2;
                if(playerCount > 1 && gameVars[3] != 13) {
                    soundPlayer.restartLoops();
                }
                break;

            default:
                break;
        }
        Menu.SHOW_MENU_FRAMES = 3;
    }

    public final void pauseGame() 
    {
        switch(gameVars[3]) 
        {
            case 7:
            case 29:
                // The second write wins, leaving gameVars[85] at 3600000 ms, one hour.
                if(bonusTimer != 0) {
                    gameVars[85] = 500;
                    gameVars[85] = 3600000;
                }
                break;
                
            case 10:
                // Single player opens the pause menu (page 2, state 11). Multiplayer only pauses
                // the sound, and play goes on.
                if(playerCount == 1) {
                    Menu.listCount = 2;
                    Menu.cursor = 0;
                    gameVars[3] = 11;
                    Menu.drawLists = false;
                    pausedFlag = true;
                }

                gameVars[0] = 2;
                soundPlayer.pause();
                break;

            case 11:
                gameVars[0] = 2;
                pausedFlag = true;
                break;

            case 13:
                gameVars[0] = 2;
                soundPlayer.clearLoops();
                break;
        }

        // Clears the key slots and keyMask so no key held before the pause acts afterwards, then
        // clears pauseRequested so the pause runs once.
        gameVars[98] = 0;
        gameVars[8] = 0;
        gameVars[7] = 0;
        gameVars[9] = 0;
        keyMask = 0;
        Menu.SHOW_MENU_FRAMES = 3;
        pendingCommand = null;
        pauseRequested = false;

    }

    public final void stopRunning() {
        running = false;
    }

    private String readAppProperty(String key) {
        // Returns null for a property the descriptor lacks.
        return midlet.getAppProperty(key);
    }

    private static Image loadImage(String path) throws IOException {
        // Image.createImage throws IOException when the resource is missing.
        return Image.createImage(path);
    }
}
