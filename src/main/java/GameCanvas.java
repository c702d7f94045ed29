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

public final class GameCanvas extends Canvas implements Runnable
{
	private GameEngine engine;
	public static boolean cheatsEnabled = false;
	public static boolean modeFlag;
	public static boolean optionFlag;
	public static boolean displayFlag;
	private boolean started;
	public Localizer localizer;
	public AudioPlayer audioPlayer;
	public String[] suspendedMessage = new String[] { (("GAME IS SUSPENDED.")), (("PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME.")) };
	public static final char[] comTag = { '(', 'C', 'O', 'M', ')' };
	public SoundPlayer soundPlayer;
	public boolean active = true;
	public boolean ready;
	public int counter;
	public String message;
	public boolean pending;
	private Command okCommand;

	private Command backCommand;
	private Command selectCommand;
	private Command exitCommand;
	private Command menuCommand;
	private Command blankCommand = new Command(" ", 1, 2);
	private Command pauseCommand;
	private Command resumeCommand;
	private Command yesCommand;
	private Command noCommand;
	private Command helpCommand;
	private Command aboutCommand;
	public static final byte[] keyBuffer = new byte[12];
	public static final short[] pathBuffer = new short[400];
	public static int mapWidth;
	public static int mapHeight;
	public static int mapPixelWidth;
	public static int bossNumber1;
	public static int dotCount;
	public static final short[][] levelParams = new short[11][];
	public int offsetX;
	public int offsetY;
	public int offsetStep;
	public static final short[] mapClipRects = new short[8];
	/**
	 * Groups of four: x, y, width, height in the sprite sheet.
	 */
	public static final short[] spriteRects = new short[] { 64, 33, 8, 7, 72, 33, 8, 7, 80, 33, 8, 7, 88, 34, 8, 7, 96, 34, 8, 7, 104, 34, 7, 7, 103, 20, 14, 14, 117, 20, 14, 14, 51, 20, 13, 13, 64, 20, 13, 13, 77, 20, 13, 13, 111, 0, 20, 20, 51, 20, 13, 13, 64, 20, 13, 13, 77, 20, 13, 13, 0, 0, 51, 30, 103, 20, 14, 14, 0, 31, 8, 8, 8, 31, 8, 8, 16, 31, 8, 8, 24, 31, 8, 8, 32, 31, 8, 8, 40, 31, 8, 8, 48, 33, 8, 8, 56, 33, 8, 8, 105, 34, 6, 7, 112, 34, 6, 7, 4, 41, 100, 104, 0, 145, 112, 112, 114, 41, 17, 11, 119, 34, 12, 7 };
	public static final int[] speeds = { 12500, 12000, 12000 };
	public int[][][][] pathTables = new int[4][4][][];
	public int[][][][] altPathTables = new int[4][4][][];
	public int[][] startPositions = new int[4][2];
	public int[] counters = new int[13];
	public static int frameCount = 0;
	public static int tickCount = 0;
	public int stageCount = 6;
	public int[] levelThresholds = { 0, 3, 5, 9, 13, 17 };
	public byte[][] pairTable = new byte[2][2];
	public byte selection = 0;
	/**
	 * One entry per level 0..20, matching the 21 rows of levelTable.
	 */
	public int[] levelGroups = { 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5 };
	public int[] levelVariants = { 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3 };
	public Image overlayImage = null;
	public static int mode = 0;
	public static final int[][] animFrames = { { 0, 1, 2, 1 }, { 3, 4, 5, 4 }, { 6, 7, 8, 7 }, { 9, 10, 11, 10 } };
	public static byte[] saveData = new byte[50];
	public static byte[] mapCells;
	public byte[][] bossMid;
	public byte[][] levelTable = new byte[21][8];
	public byte[][] levelRows = new byte[21][];
	public byte[][] bonusTable = new byte[11][4];
	public byte[][] ghostTable = new byte[7][8];
	public byte[] inputBuffer;
	public byte[] outputBuffer;
	public static int[] vars = new int[101];
	public int[][] ghostState = new int[4][16];
	public int step;
	public long lastTime;
	public int elapsed;
	public int delay;
	public Pacman midlet;
	public int[] cellFlags;
	public String title;
	public String subtitle;
	public Graphics initialPerks;
	public Graphics bufferGraphics;
	public Image backgroundImage;
	public Image spritesImage;
	public Image pacMid;
	public Image fontImage;
	public Image hudImage;
	public Image timeLabel;
	public int scrollOffset = 0;
	public int scrollTarget = 0;
	public Image bufferImage;
	public int splashTime;
	public final String[] logoNames = { "BNG_logo.png" };
	public final int[] fadeTimes = { 800, 800, 800 };
	public final int[] holdTimes = { 1000, 1000, 1000 };
	public final int[] initialSector = { 16777215, 16777215, 16777215 };
	public final int[] prepareForExit = { 0, 0, 5, 0, 0, 0 };
	public final boolean[] initialGravity = { true, true, true };
	public Image[] shutdownOnBack;
	private int timerMode;
	private int bossScale;
	private int fileNames;
	private int phaseTime;
	private int skipTime;
	public Image[] ghostImages = new Image[4];
	public int tick = 0;
	public int screenWidth;
	public int screenHeight;
	public Font font;
	public Random random;
	public byte[] bestNumber;
	public int[] bitmasks;
	public int[] maxSpeedLevel;
	public boolean[] height1;
	public int selectedIndex;
	public String inputText;
	public String statusText;
	public int savedLevelCount;
	public int bestScaleStart;
	public int menuIndex;
	public int menuCount;
	public int menuTop;
	public int menuBottom;
	public byte[] keyMap;
	public byte[] keyCodes;
	public char[] nameChars;
	public int[] highScores;
	public int level;
	public int loadedLevel;
	public int loadedTheme;
	public byte[][] savedLevels;
	public boolean needsRedraw;
	private boolean soundEnabled;
	private boolean width3;
	private byte keyState;
	private static boolean hasSavedGame;
	private static boolean loading = false;
	private static int savedProgress;
	public boolean gameOver;
	public int bonus;
	public long startTime;
	public boolean isShown;
	public int[] ghostX;
	public int[] ghostY;
	public static int animIndex = 0;
	public static int[] animSequence = { 0, 1, 2, 3, 2, 1 };
	public static long lastTick = 0L;
	public long frameStart;
	public long frameEnd;
	public int mCursorX;
	public int mCursorY;
	public Vector messages;
	public String typedText;
	public int textOffset;
	public int mIdleTimer;
	public int idleLimit;
	public boolean menuOpen;
	public boolean touchEnabled;
	public boolean keysLocked;
	public Vector pendingEvents;
	public String[] menuItems;
	public final String[] languages;
	public int lowestValue;
	public int highestValue;
	public String[] textLines;
	private String playerName;
	private byte languageIndex;
	private boolean saving;
	/**
	 * Each entry is x, y, width, height; null entries are indexes with no image.
	 */
	public static final int[][] hudRects = { { 0, 0, 19, 12 }, { 19, 0, 21, 10 }, { 40, 0, 21, 10 }, { 64, 0, 29, 5 }, { 61, 0, 3, 5 }, { 39, 12, 9, 8 }, { 64, 5, 30, 5 }, { 61, 5, 3, 5 }, { 64, 10, 21, 5 }, { 61, 10, 3, 5 }, { 0, 12, 17, 12 }, { 17, 12, 17, 12 }, { 34, 12, 5, 6 }, { 34, 18, 5, 5 }, { 48, 15, 9, 9 }, { 57, 15, 9, 9 }, { 66, 15, 9, 9 }, { 75, 15, 9, 9 }, { 84, 15, 9, 9 }, { 93, 15, 9, 9 }, { 102, 15, 9, 9 }, { 0, 24, 10, 10 }, { 10, 24, 10, 10 }, { 20, 24, 10, 10 }, { 30, 24, 10, 10 }, { 40, 24, 10, 10 }, { 50, 24, 10, 10 }, { 60, 24, 10, 10 }, { 70, 24, 10, 10 }, { 80, 24, 10, 10 }, null, null, null, null, { 0, 34, 10, 10 }, { 10, 34, 10, 10 }, null, null, { 20, 34, 10, 10 }, { 30, 34, 10, 10 }, { 40, 34, 10, 10 }, { 50, 34, 10, 10 }, null, null, { 60, 34, 10, 10 }, { 70, 34, 10, 10 } };

	static {
		final String[] loadingBars = { "%C%*-----", "%C%-*----", "%C%--*---", "%C%---*--", "%C%----*-", "%C%-----*" };
		final int[] paletteColors = { 16561812, 4506308, 14984772, 2368196, 14993092, 16562836 };
	}

	private void loadLogo() {
		try
		{
			final int n;
			if ((n = this.logoNames.length) == 0) return;
			this.shutdownOnBack = new Image[n];
			// Only the first logo loads here; updateSplash loads the others when their turn comes.
			this.shutdownOnBack[0] = Image.createImage("/" + this.logoNames[0]);
		}
		catch (Exception ex) {}
	}

	// Each logo fades in, holds, then fades out; works out the current logo, phase and alpha for time n.
	private boolean updateSplash(final int n) {
		int n2 = -this.skipTime;
		final int length;
		if ((length = this.logoNames.length) == 0) return false;
		for (int i = 0; i < length; ++i) {
			this.timerMode = i;
			if (n2 + this.fadeTimes[i] > n) {
				this.bossScale = 0;
				break;
			}
			if ((n2 += this.fadeTimes[i]) + this.holdTimes[i] > n) {
				this.bossScale = 1;
				break;
			}
			if ((n2 += this.holdTimes[i]) + this.fadeTimes[i] > n) {
				this.bossScale = 2;
				break;
			}
			// Only logos before the last step over their fade-out; the last one ends the splash
			// once its fade-out is over.
			if (i != length - 1) {
				n2 += this.fadeTimes[i];
			}
			else if (n2 + this.fadeTimes[i] * 2 + this.holdTimes[i] < n) {
				return false;
			}
		}
		this.phaseTime = n - n2;
		if (this.timerMode == length - 1 && this.bossScale == 2 && this.phaseTime > this.fadeTimes[this.timerMode]) {
			return false;
		}
		if (this.shutdownOnBack[this.timerMode] == null) {
			if (this.timerMode != 0) {
				this.shutdownOnBack[this.timerMode] = null;
				System.gc();
			}
			try {
				this.shutdownOnBack[this.timerMode] = Image.createImage("/" + this.logoNames[this.timerMode]);
			}
			catch (Exception ex2) {}
		}
		if (this.bossScale == 0) {
			// Alpha grows linearly: 400 ms into an 800 ms fade gives 127.
			this.fileNames = (n - n2) * 255 / this.fadeTimes[this.timerMode];
		}
		if (this.bossScale == 1) {
			this.fileNames = 255;
		}
		if (this.bossScale == 2) {
			this.fileNames = 255 - (n - n2) * 255 / this.fadeTimes[this.timerMode];
		}
		return true;
	}

	private boolean drawSplash(final Graphics graphics) {
		final int length;
		if ((length = this.logoNames.length) == 0) return false;
		if (this.timerMode == length - 1 && this.bossScale == 2 && this.phaseTime > this.fadeTimes[this.timerMode]) {
			return false;
		}
		final int n = this.initialSector[this.timerMode];
		// Draws for a fixed 128 x 160 screen; prepareForExit holds an x,y offset pair per logo.
		graphics.setClip(0, 0, 128, 160);
		graphics.setColor(n);
		graphics.fillRect(0, 0, 128, 160);
		final Image image = this.shutdownOnBack[this.timerMode];
		graphics.drawImage(image, (128 - image.getWidth() >> 1) + this.prepareForExit[this.timerMode * 2 + 0], (160 - image.getHeight() >> 1) + this.prepareForExit[this.timerMode * 2 + 1], 0);
		return true;
	}

	// Skips the splash ahead to the end of the current logo.
	private void advanceSplash() {
		if (this.bossScale == 0 && this.initialGravity[this.timerMode] && this.fileNames > 15) {
			this.skipTime += this.holdTimes[this.timerMode] + (2 * this.fadeTimes[this.timerMode] - this.phaseTime);
		}
		if (this.bossScale == 1) {
			this.skipTime += this.holdTimes[this.timerMode] - this.phaseTime + this.fadeTimes[this.timerMode];
		}
		if (this.bossScale == 2) {
			this.skipTime += this.fadeTimes[this.timerMode] - this.phaseTime;
		}
	}

	private void loadLevel(final int n, final int imageIndex) {
		try {
			if (n != this.loadedLevel) {
				// Row 10 is allocated last, so a non-null row 10 means every row already exists.
				if (GameCanvas.levelParams[10] == null) {
					GameCanvas.levelParams[0] = new short[1];
					GameCanvas.levelParams[1] = new short[2];
					GameCanvas.levelParams[2] = new short[2];
					GameCanvas.levelParams[3] = new short[2];
					GameCanvas.levelParams[4] = new short[2];
					GameCanvas.levelParams[5] = new short[2];
					GameCanvas.levelParams[6] = new short[4];
					GameCanvas.levelParams[7] = new short[4];
					GameCanvas.levelParams[8] = new short[4];
					GameCanvas.levelParams[9] = new short[4];
					GameCanvas.levelParams[10] = new short[4];
				}
				// Layout: width byte, height byte, 16-bit big-endian dot count, 31 parameter bytes
				// filling levelParams row by row, then the packed map.
				final InputStream resourceAsStream = this.getClass().getResourceAsStream("/m" + n + ".dat");
				GameCanvas.mapWidth = resourceAsStream.read();
				GameCanvas.mapHeight = resourceAsStream.read();
				GameCanvas.dotCount = (resourceAsStream.read() << 8 | resourceAsStream.read());
				for (int i = 0; i <= 10; ++i) {
					for (int j = 0; j < GameCanvas.levelParams[i].length; ++j) {
						GameCanvas.levelParams[i][j] = (short)resourceAsStream.read();
						// row 8 holds signed bytes
						if (i == 8 && (GameCanvas.levelParams[i][j] & 0x80) != 0x0) {
							GameCanvas.levelParams[i][j] = (short)(GameCanvas.levelParams[i][j] | 0xFFFFFF00);
						}
					}
				}
				// two map cells per byte, one nibble each
				final int n2 = (GameCanvas.mapWidth + 2 >> 1) * GameCanvas.mapHeight;
				// The arrays are reused when big enough, so they may be longer than the current
				// map.
				if (GameCanvas.mapCells == null || GameCanvas.mapCells.length < n2) {
					GameCanvas.mapCells = new byte[n2];
					this.cellFlags = new int[n2 << 1];
				}
				resourceAsStream.read(GameCanvas.mapCells, 0, n2);
				try {
					if (resourceAsStream != null) {
						resourceAsStream.close();
					}
				}
				catch (IOException ex2) {}
			}
			// Three pixels per cell: a 28-cell width gives 84 pixels.
			GameCanvas.mapPixelWidth = GameCanvas.mapWidth * 3;
			GameCanvas.bossNumber1 = GameCanvas.mapHeight * 3;
			if (n != this.loadedLevel || 3 != this.loadedTheme) {
				this.pacMid = null;
				this.pacMid = GameCanvas.loadImage("/m" + imageIndex + ".png");
				GameCanvas.mapClipRects[6] = GameCanvas.mapClipRects[4] = GameCanvas.mapClipRects[2] = (short)GameCanvas.mapPixelWidth;
				GameCanvas.mapClipRects[3] = (GameCanvas.mapClipRects[7] = (short)GameCanvas.bossNumber1);
			}
			// Set even when loading failed above, since exceptions are swallowed; a later call
			// with the same level then skips the file.
			this.loadedLevel = n;
			if (this.timeLabel == null || this.timeLabel.getWidth() != GameCanvas.mapPixelWidth || this.timeLabel.getHeight() != GameCanvas.bossNumber1) {
				this.timeLabel = Image.createImage(GameCanvas.mapPixelWidth, GameCanvas.bossNumber1);
				this.initialPerks = this.timeLabel.getGraphics();
				// Centres the map across vars[59], set to 128 in loadData: (128 - 84) / 2 = 22.
				GameCanvas.vars[70] = (GameCanvas.vars[59] - GameCanvas.mapPixelWidth >> 1) + 0;
			}
		}
		catch (Exception ex) { }
		System.gc();
	}

	// Packs the level variables and one bit per dot cell into the given buffer.
	private void saveLevelState(final byte[] array) {
		array[0] = (byte)GameCanvas.vars[1];
		writeInt(GameCanvas.vars[4], array, 1, 2);
		writeInt(GameCanvas.vars[5], array, 3, 2);
		array[5] = (byte)GameCanvas.vars[15];
		writeInt(GameCanvas.vars[11], array, 6, 3);
		array[9] = (byte)GameCanvas.vars[23];
		array[9] |= GameCanvas.vars[28] << 2;
		array[9] |= GameCanvas.vars[37] << 4;
		array[9] |= (GameCanvas.vars[38] & 0x3) << 5;
		array[10] = (byte)GameCanvas.vars[25];
		writeInt(GameCanvas.vars[85], array, 11, 2);
		array[13] = (byte)GameCanvas.vars[72];
		array[13] |= GameCanvas.vars[73] << 1;
		array[13] |= GameCanvas.vars[75] << 2;
		writeInt(GameCanvas.vars[35], array, 14, 4);
		int n6 = 18;
		int i = 0;
		int n7 = 0;
		int n8 = 0;
		// Each dot enters at bit 7 and shifts right, so after eight dots the first one sits in bit
		// 0, which is where restoreLevelState reads it first.
		for (int current = 0; current < GameCanvas.dotCount; ++current) {
			int n9;
			// Scans map nibbles until the next cell of type 1, 2 or 7. The map must hold exactly
			// dotCount such cells, or the scan reads past mapCells.
			do {
				// An even cell index is the high nibble, an odd one the low nibble.
				n7 = (GameCanvas.mapCells[n8 >> 1] & 0xFF);
				if ((n8 & 0x1) == 0x0) {
					n7 >>>= 4;
				}
				n9 = (n7 & 0xF);
				++n8;
			} while (n9 != 1 && n9 != 2 && n9 != 7);
			// Only the low two flag bits count: a cell with 1 or 2 there is saved as a set bit.
			if ((this.cellFlags[n8 - 1] & 0xF) == 0x1 || (this.cellFlags[n8 - 1] & 0xF) == 0x2) {
				i |= 0x80;
			}
			// A last partial byte gets the missing shifts here. With dotCount 10 it holds dots 8
			// and 9; shifting by 6 moves dot 8 to bit 0 and dot 9 to bit 1.
			if (current == GameCanvas.dotCount - 1 && (GameCanvas.dotCount - 1 & 0x7) != 0x7) {
				int n10 = 7 - (GameCanvas.dotCount - 1 & 0x7);
				while (n10 > 0) {
					i >>>= 1;
					--n10;
				}
			}
			if ((current & 0x7) == 0x7 || current == GameCanvas.dotCount - 1) {
				array[n6++] = (byte)(0xFF & i);
				i = 0;
			}
			else {
				i >>>= 1;
			}
		}
	}

	// Unpacks a buffer written by saveLevelState.
	private void restoreLevelState(final byte[] array) {
		// Bytes 0 and 5 come back sign-extended, so a stored 200 reads back as -56; byte 10 is
		// masked to 0..255.
		GameCanvas.vars[1] = array[0];
		GameCanvas.vars[4] = readInt(array, 1, 2);
		GameCanvas.vars[5] = readInt(array, 3, 2);
		GameCanvas.vars[15] = array[5];
		GameCanvas.vars[11] = readInt(array, 6, 3);
		// The field widths here must match the shifts in saveLevelState; vars[23] is stored
		// unmasked there, so it has to stay within 0..3.
		GameCanvas.vars[23] = (array[9] & 0x3);
		GameCanvas.vars[28] = (array[9] >> 2 & 0x3);
		GameCanvas.vars[37] = (array[9] >> 4 & 0x1);
		GameCanvas.vars[38] = (array[9] >> 5 & 0x3);
		GameCanvas.vars[25] = (array[10] & 0xFF);
		GameCanvas.vars[85] = readInt(array, 11, 2);
		GameCanvas.vars[72] = (array[13] & 0x1);
		GameCanvas.vars[73] = (array[13] >> 1 & 0x1);
		GameCanvas.vars[75] = (array[13] >> 2 & 0x1);
		GameCanvas.vars[35] = readInt(array, 14, 4);
		int n = 18;
		int n2 = 0;
		int n3 = 0;
		int n4 = 0;
		int n5 = 0;
		for (int current = 0; current < GameCanvas.dotCount; ++current) {
			if ((current & 0x7) == 0x0) {
				n2 = (array[n++] & 0xFF);
			}
			else {
				n2 >>>= 1;
			}
			int n8;
			do {
				int packed = GameCanvas.mapCells[n3 >> 1];
				if ((n3 & 0x1) == 0x0) {
					packed >>= 4;
				}
				n8 = (packed & 0xF);
				++n3;
			} while (n8 != 1 && n8 != 2 && n8 != 7);
			n4 = (this.cellFlags[n3 - 1] & 0xF);
			// A set bit gives flag 2 on type-2 cells and 1 on the rest; a clear bit zeroes the low
			// two bits. Only the low nibble is replaced.
			if ((n2 & 0x1) != 0x0) {
				if (n8 == 2) {
					n5 = (n4 | 0x2);
				}
				else {
					n5 = (n4 | 0x1);
				}
			}
			else {
				n5 = (n4 & 0xFFFFFFFC);
			}
			this.cellFlags[n3 - 1] = this.cellFlags[n3 - 1] & 0xFFFFFFF0 | n5;
		}
		GameCanvas.vars[34] = GameCanvas.vars[25];
		// Capped at 20 because bossMid is indexed with it; 21 level rows match levelGroups and
		// levelTable.
		if (GameCanvas.vars[34] > 20) {
			GameCanvas.vars[34] = 20;
		}
		this.bestNumber = this.bossMid[GameCanvas.vars[34]];
		GameCanvas.vars[0] = 2;
		Menu.overlayFrames = 1;
	}

	private void cycleSavedLevels() {
		this.saveLevelState(this.savedLevels[this.bestScaleStart]);
		// Saves the current slot, then steps through the others and keeps the first whose vars[1]
		// is not 26. Each step restores, so a skipped slot still overwrites vars; after
		// savedLevelCount steps the loop stops on the slot it reached.
		for (int i = this.savedLevelCount - 1; i >= 0; --i) {
			++this.bestScaleStart;
			if (this.bestScaleStart >= this.savedLevelCount) {
				this.bestScaleStart = 0;
			}
			this.restoreLevelState(this.savedLevels[this.bestScaleStart]);
			if (GameCanvas.vars[1] != 26) {
				break;
			}
		}
		this.updateFocus();
	}

	// Reads count bytes big-endian from offset.
	private static int readInt(final byte[] array, int offset, int count) {
		int value = 0;
		for (; count > 0; --count) {
			value = (value << 8) | 0xFF & array[offset++];
		}
		return value;
	}

	// Writes the low count bytes of value big-endian at offset.
	private static void writeInt(int value, final byte[] array, final int offset, int count) {
		int end = offset + count;
		for (; count > 0; --count) {
			--end;
			array[end] = (byte)value;
			value >>>= 8;
		}
	}

	public final void showNotify() {
		// If the clock has gone backwards while hidden, lastTime is reset so elapsed time cannot
		// go negative.
		if (System.currentTimeMillis() < this.lastTime) {
			this.lastTime = System.currentTimeMillis();
		}
		this.needsRedraw = true;
		Menu.overlayFrames = 3;
		this.isShown = true;
		// Every return to the screen pauses the game.
		this.pause();
	}

	public final void hideNotify() {
		this.needsRedraw = true;
		this.isShown = false;
	}

	private void saveRecords() {
		RecordStore recordStore = null;
		DataOutputStream dataOutputStream = null;
		try {
			// Overwrites record 1, so that record must already exist; any failure is swallowed and
			// nothing is saved.
			recordStore = RecordStore.openRecordStore("vs_pacman", true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			// Record layout: the 50 bytes of saveData, then the player name as modified UTF-8.
			dataOutputStream.write(GameCanvas.saveData, 0, 50);
			dataOutputStream.writeUTF(this.playerName);
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			recordStore.setRecord(1, byteArray, 0, byteArray.length);
			recordStore.closeRecordStore();
		}
		catch (Exception ex) { }
		finally {
			try {
				if (dataOutputStream != null) {
					dataOutputStream.close();
				}
			}
			catch (Exception ex2) {}
		}
	}

	private void loadData() {
		InputStream resourceAsStream = null;
		try {
			resourceAsStream = this.getClass().getResourceAsStream("/data1.dat");
			// Layout: 4 start positions as x,y, 16 path table lengths, 16 alt table lengths, then
			// 3 signed bytes per table entry. All of it must fit in 751 bytes.
			final byte[] array = new byte[751];
			resourceAsStream.read(array);
			int n = 0;
			for (int i = 0; i < 4; ++i) {
				this.startPositions[i][0] = array[n++];
				this.startPositions[i][1] = array[n++];
			}
			for (int j = 0; j < 4; ++j) {
				for (int k = 0; k < 4; ++k) {
					this.pathTables[j][k] = new int[array[n++]][3];
				}
			}
			for (int l = 0; l < 4; ++l) {
				for (int n2 = 0; n2 < 4; ++n2) {
					this.altPathTables[l][n2] = new int[array[n++]][3];
				}
			}
			for (int n3 = 0; n3 < 4; ++n3) {
				for (int n4 = 0; n4 < 4; ++n4) {
					for (int n5 = 0; n5 < this.pathTables[n3][n4].length; ++n5) {
						for (int n6 = 0; n6 < 3; ++n6) {
							this.pathTables[n3][n4][n5][n6] = array[n++];
						}
					}
				}
			}
			for (int n7 = 0; n7 < 4; ++n7) {
				for (int n8 = 0; n8 < 4; ++n8) {
					for (int n9 = 0; n9 < this.altPathTables[n7][n8].length; ++n9) {
						for (int n10 = 0; n10 < 3; ++n10) {
							this.altPathTables[n7][n8][n9][n10] = array[n++];
						}
					}
				}
			}
		}
		catch (IOException ex) { }
		// vars[59] and vars[60] give the play area size on the 128 x 160 screen.
		GameCanvas.vars[60] = 160 - GameCanvas.vars[92];
		GameCanvas.vars[59] = 128;
		this.soundEnabled = Storage.settings.isFlagSet(1);
		this.width3 = false;
		GameCanvas.hasSavedGame = Storage.settings.isFlagSet(3);
		if (GameCanvas.hasSavedGame) {
			GameCanvas.savedProgress = (int)Storage.settings.readNumber(3, 0);
		}
		// Cheats turn on only when the application property is exactly "true".
		if ("true".equals(Pacman.canvas.midlet.getAppProperty("X-Game-Cheats-Enable"))) {
			GameCanvas.cheatsEnabled = true;
		}
	}

	public GameCanvas(final Pacman pacman) {
		Font.getFont(64, 1, 0);
		this.font = Font.getFont(64, 0, 8);
		this.bitmasks = new int[10];
		this.maxSpeedLevel = new int[] { -65536, -18210, -16711714, -18361, -16712192 };
		final int[] teamColors = { -16776968, -3663618, -124728, -2090984 };
		this.height1 = new boolean[4];
		// -1 matches no level or theme, so the first loadLevel always reads the files.
		this.loadedLevel = -1;
		this.loadedTheme = -1;
		this.savedLevels = new byte[5][];
		this.needsRedraw = false;
		this.keyState = 0;
		this.gameOver = false;
		this.startTime = 0L;
		this.isShown = true;
		final int[][] cornerPositions = { { 12, 212 }, { 12, 12 }, { 212, 12 }, { 212, 212 } };
		this.ghostX = new int[4];
		this.ghostY = new int[4];
		this.messages = new Vector(10, 1);
		this.typedText = "";
		this.textOffset = 0;
		this.mIdleTimer = 9999;
		this.touchEnabled = false;
		this.keysLocked = false;
		this.pendingEvents = new Vector(5, 1);
		this.languages = new String[] {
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
		this.lowestValue = 9999;
		this.highestValue = -999;
		this.textLines = null;
		this.playerName = "";
		this.languageIndex = 0;
		this.saving = false;
		setFullScreenMode(true);
		GameCanvas.vars[3] = -2;
		this.midlet = pacman;
	}

}
