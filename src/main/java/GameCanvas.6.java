import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
	private GameEngine renderer;
	public static boolean paused;
	public static boolean keyConsumed;
	public String[] suspendMessages = {"GAME IS SUSPENDED.", "PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME."};
	public static final char[] cheatMarker;
	public SoundPlayer actors;
	public boolean authEnabled;
	private Command backCommand;
	private Command optionsCommand;
	private Command pendingCommand;
	private Command exitCommand2;
	private Command cmdExit;
	public static final byte[] cursorData;
	public static final short[] levelWords;

	public static int mapWidth;
	public static int pixelWidth;
	public static int lineOffset;
	public static final short[][] cellPositions;
	public static final short[] shortTable;
	public static final short[] charWidths;

	public int[][][][] altPathWaypoints = new int[4][4][][];

	public int[] counters = new int[13];

	public static int currentLevel;
	public int[] columnMap = {0,0,1,1,1,2,2,2,2,3,3,3,3,4,4,4,4,5,5,5,5};
	public int[] colIndex = {0,0,1,1,1,2,2,2,2,3,3,3,3,2,2,2,2,3,3,3,3};
	public static final int[][] levelGrid;
	public static byte[] saveData;

	public byte[][] activeBlocks;
	public byte[][] blockShapes = new byte[21][8];

	public static int[] gameVars;
	public int[][] ghostState = new int[4][16];
	public int countdown2, cursor;

	public String levelName;
	public String playerName;
	public Graphics graphics;
	public Graphics canvasGraphics;
	public Image backBuffer;
	public int boxWidth = 0, boxHeight = 0;
	public int dotFrameWidth;
	public Image[] frameImages = new Image[4];
	public int animIndex = 0;
	public Font font;
	public byte[] levelParams;
	public int[] colors;
	public boolean[] disabledItems;
	public int focusIndex;
	public String hintLine1, hintLine2;
	public int playerCount, playerIndex, inputIndex;
	public int energizerTimer, bonusTimer, countdown;
	public char[] textBuffer;
	public int currentLevelIndex;
	private boolean debugFlag;
	private static boolean audioLoaded;
	public long animTime;
	public int[] ghostTimers, ghostSpeeds;
	public static int frame;
	public static int[] animationSequence;
	public static long lastFrameTime2;
	public long lastFrameTime3, frameStart;
	public int cursorX, cursorY;
	public String languageCode;
	public int maxLabelWidth;
	public int idleLimit;
	public String[] languageCodes;

	private void initStage()
	{
		paused = false;
		pendingCommand = null;
		if (!audioLoaded)
		{
			// Without loaded audio a new game starts at level 0. Otherwise list page 15 is rebuilt
			// from text and state 74 is shown.
			activeBlocks = blockShapes;
			playerCount = 1;
			bonusTimer = 0;
			countdown2 = 50;
			currentLevel = 0;
			initLevel(colIndex[currentLevel], columnMap[currentLevel]);
		}
		else
		{
			if (ListScreen.rows[15] != null)
			{
				ListScreen.rows[15] = null;
			}
			ListScreen.rows[15] = Localizer.splitLines(Resources.texts.get(3, 1));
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

	private void initTitleData()
	{
		// The stored name occupies saveData[36..49], two bytes per character.
		unpackChars(saveData, 36, CursorPosition.nameChars, 0);
		Menu.currentPage = 6;
		Menu.cursorIndex = -1;
		CursorPosition.init();
		gameVars[3] = 23;
	}

	/** Reads seven characters, two bytes each, from the data. */
	private void unpackChars(byte[] data, int offset, char[] chars,
			int charOffset)
	{
		for (int index = 6; index >= 0; index--)
			chars[charOffset + index] = (char) readBits(data,
				offset + (index << 1), 2);
	}

	/** Writes seven characters, two bytes each, into the data. */
	private void packChars(char[] chars, int offset, byte[] data,
			int dataOffset)
	{
		for (int index = 6; index >= 0; index--)
			writeBits(chars[offset + index], data,
				dataOffset + (index << 1), 2);
	}

	private static void drawProgressBar(Graphics graphics)
	{
		// Scales 0..100 to 0..101 pixels, so 100 fills the frame's interior from x 14 to 115.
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
		// Marks slots 0 to 3 disabled when findSelectable reports no slot shown for them.
		inputIndex = mapSelection(energizerTimer);
		for (int index = 3; index >= 0; index--)
			disabledItems[index] = findSelectable(index) == -1;
	}

	private void drawGameScreen(Graphics graphics)
	{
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
		// Subtracting the current translation makes the play-area offset (gameVars[70],
		// gameVars[71]) absolute rather than cumulative.
		canvasGraphics.translate(gameVars[70] - canvasGraphics.getTranslateX(),
				gameVars[71] - canvasGraphics.getTranslateY());
		canvasGraphics.setClip(0, 0, pixelWidth, lineOffset);
		canvasGraphics.drawImage(backBuffer, 0, 0, 20);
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
				GameDisplay.bitmapFont.drawText(graphics, (String) text, 0, end - 0,
					pixelWidth >> 1, cellPositions[5][0] * 3 - 1, 17);
			}
			else
			{
				text = textBuffer;
				start = end = playerIndex * 7;
				end += 7;
				// Trims trailing spaces from the player's seven-character name slot. Player p uses
				// textBuffer[p*7 .. p*7+6], so player 2 uses 14..20.
				while (textBuffer[--end] == ' ')
				{
				}
				end++;
			}
			graphics.setColor(playerCount <= 1 ? -16711681 : colors[playerIndex]);
			GameDisplay.bitmapFont.drawText(graphics, text, start, end - start,
				pixelWidth >> 1, cellPositions[5][0] * 3 - 1, 17);
		}
		if (gameVars[72] == 1)
		{
			graphics.setColor(playerCount <= 1 ? -256 : colors[playerIndex]);
			GameDisplay.bitmapFont.drawString(graphics, Localizer.stringTable[130], pixelWidth >> 1,
				cellPositions[5][1] * 3 - 1, 17);
		}
		drawCellWalls(canvasGraphics, cellPositions[6][0],
			cellPositions[6][2], cellPositions[6][1], cellPositions[6][3]);
		if (gameVars[75] == 1)
		{
			drawTitle(canvasGraphics);
		}
		if (gameVars[88] == 1)
		{
			int spriteX = 83 + levelParams[0];
			int spriteOffset = levelParams[0] > 4 ? -4 : -2;
			// Game coordinates scale to pixels by 3/8, e.g. counters[1] = 40 gives 120 >> 3 = 15.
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
			// gameVars[1] is 24. Adding elapsed moves lastFrameTime2 to the current time.
			if ((elapsed = System.currentTimeMillis() - lastFrameTime2) > 50L
					&& gameVars[13] == 0 && gameVars[1] == 24)
			{
				lastFrameTime2 += elapsed;
				frame = (frame + 1) % animationSequence.length;
			}
		}
		if (gameVars[27] != 0)
		{
			int i;
			for (i = 0; i < 4; i++)
			{
				int[] ghost;
				(ghost = ghostState[i])[3] = ghost[2];
				ghost[4] = ghost[1];
				ghostTimers[i] = (ghost[3] * 3 >> 3) + cursorData[5];
				ghostSpeeds[i] = (ghost[4] * 3 >> 3) + cursorData[6];
				if (ghostState[i][7] > 1)
					drawSprite(canvasGraphics, 23 + ghost[6], ghostTimers[i], ghostSpeeds[i]);
			}
			if (gameVars[13] != 0)
			{
				int spriteIndex = gameVars[30] + 91 - 1;
				// Entries 2 and 3 of the four-short levelWords record are halved and subtracted,
				// centring the sprite on the point.
				drawSprite(canvasGraphics, spriteIndex, (gameVars[18] * 3 >> 3) - (levelWords[(spriteIndex << 2) + 2] >> 1),
						(gameVars[19] * 3 >> 3) - (levelWords[(spriteIndex << 2) + 3] >> 1));
			}
			else
			{
				if (gameVars[27] == 1)
				{
					gameVars[21] = levelGrid[gameVars[20]][1];
				}
				else if (gameVars[1] == 24 && gameVars[3] == 10)
				{
					// From gameVars[63] >= 3 the frame index stops cycling, and a 0 becomes 2.
					// Below that it steps through 0..3 every tick, or every even gameVars[6] when
					// gameVars[87] <= 3.
					if (gameVars[63] >= 3)
					{
						if (gameVars[61] == 0)
							gameVars[61] = 2;
					}
					else if (gameVars[6] % (gameVars[87] > 3 ? 1 : 2) == 0)
						gameVars[61] = gameVars[61] + 1 & 3;
					gameVars[21] = levelGrid[gameVars[20]][gameVars[61]];
				}
				gameVars[18] = gameVars[22];
				gameVars[19] = gameVars[17];
				drawPellet(canvasGraphics, gameVars[21], gameVars[18] * 3 >> 3, gameVars[19] * 3 >> 3);
			}
			// Slots with ghost[7] == 1 are drawn after the pellet, so they appear above it. Slots
			// with ghost[7] > 1 are drawn earlier, beneath it.
			for (i = 0; i < 4; i++)
			{
				int[] ghost;
				if ((ghost = ghostState[i])[7] == 1)
					drawSprite(canvasGraphics, 23 + ghost[6], ghostTimers[i], ghostSpeeds[i]);
			}
		}
		// Returns to the untranslated origin before drawing labels, which add the play-area offset
		// themselves.
		canvasGraphics.translate(-canvasGraphics.getTranslateX(),
				-canvasGraphics.getTranslateY());
		canvasGraphics.setClip(0, 0, gameVars[59], gameVars[60]);
		int state;
		if ((state = gameVars[1]) == 23)
			state = gameVars[15];
		// State 23 stands in for the state held in gameVars[15]. Labels appear only in multiplayer
		// during state 24 or states 13 to 19.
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
				// A ghost[7] value of 2 is labelled only in play (state 24). A value of 1 is
				// labelled in play or when focused. A disabled slot with value 1 is labelled only
				// when focused outside play.
				if (ghost[7] == 2 ? notInGame == 0
						: ghost[7] == 1
								&& (disabledItems[ghostIndex] ? notInGame != 0
										&& focusIndex == ghostIndex
										: notInGame == 0 || focusIndex == ghostIndex))
					visible = 1;
				if (visible != 0)
				{
					// The player's own slot is drawn in colors[4] rather than its index colour.
					canvasGraphics.setColor(colors[playerCount != 1
							&& ghostIndex == playerIndex ? 4 : ghostIndex]);
					int focused = notInGame & (focusIndex == ghostIndex ? 1 : 0);
					char[] labelChars;
					int labelStart;
					int labelLength;
					if (disabledItems[ghostIndex])
					{
						labelChars = cheatMarker;
						labelStart = 0;
						labelLength = cheatMarker.length;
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
					int textX = ghostTimers[ghostIndex] + 3;
					int align = 1;
					// Unfocused labels that would cross the right or left edge are pinned to that
					// edge instead of being centred.
					if (focused == 0)
					{
						if (textX + halfWidth >= pixelWidth)
						{
							textX = pixelWidth;
							align = 8;
						}
						else if (textX - halfWidth < 0)
						{
							textX = 0;
							align = 4;
						}
					}
					int textY = ghostSpeeds[ghostIndex] - 1;
					// A label that would start above the top of the screen moves down by 7 plus
					// one line height.
					if (focused == 0 && textY < GameDisplay.bitmapFont.lineHeight((byte) 1))
						textY += 7 + GameDisplay.bitmapFont.lineHeight((byte) 1);
					int drawX = textX + gameVars[70];
					int drawY = textY + gameVars[71];
					GameDisplay.bitmapFont.drawText(canvasGraphics, labelChars, labelStart,
						labelLength, drawX, drawY, align | 32);
					if (focused != 0)
					{
						int lineY = drawY + (6 + GameDisplay.bitmapFont.lineHeight((byte) 1));
						GameDisplay.bitmapFont.drawString(canvasGraphics, hintLine1, drawX, lineY, 33);
						lineY++;
						GameDisplay.bitmapFont.drawString(canvasGraphics, hintLine2, drawX, lineY, 17);
					}
				}
			}
		drawScoreHud();
		if (gameVars[100] == 1)
		{
			int textWidth = GameDisplay.bitmapFont.stringWidth(Localizer.stringTable[84], (byte) 1);
			int textHeight = GameDisplay.bitmapFont.lineHeight((byte) 1);
			int boxY = lineOffset / 2 + gameVars[71] - textHeight;
			canvasGraphics.setColor(0);
			canvasGraphics.fillRect((128 - textWidth) / 2 - textHeight / 2, boxY - textHeight,
					textWidth + textHeight, textHeight * 2);
			canvasGraphics.setColor(16776960);
			canvasGraphics.drawRect((128 - textWidth) / 2 - textHeight / 2, boxY - textHeight,
					textWidth + textHeight, textHeight * 2);
			// The message box stays up, but its text shows only in the first half of each 500-unit
			// cycle of gameVars[85].
			if (gameVars[85] % 500 < 250)
				GameDisplay.bitmapFont.drawString(canvasGraphics, Localizer.stringTable[84], 64, boxY, 3);
		}
	}

	private void drawTitleScreen(Graphics graphics)
	{
		Menu.overlayFrames = 1;
		if (Menu.overlayFrames != 0)
		{
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 160);
		}
		Menu.drawY = 0;
		Menu.drawTopBar(graphics);
		Menu.drawSideBorders(graphics);
		Menu.drawSoftKeys(graphics);
		int available = 160 - Menu.bottomBarImage.getHeight() - Menu.topBarImage.getHeight();
		int count = Localizer.stringArrays[4].length;
		// Centres the logo images and the prompt lines, with 3 pixels between lines, in the space
		// between the top and bottom bars.
		int top = (available - (count * GameDisplay.bitmapFont.lineHeight((byte) 1) + (count - 1) * 3) - 14
			- Menu.spareImageH.getHeight() - Menu.spareImageI.getHeight()) / 2;
		int spareX = 128 - Menu.spareImageH.getWidth() >> 1;
		int y = Menu.topBarImage.getHeight() + top;
		y += 6;
		graphics.setClip(0, 0, 128, 160);
		graphics.drawImage(Menu.spareImageH, spareX, y, 0);
		int baseY;
		int nextY = (baseY = y + Menu.spareImageH.getHeight()) + top;
		graphics.drawImage(Menu.spareImageI, 128 - Menu.spareImageI.getWidth() >> 1, nextY, 0);
		int textY = nextY + Menu.spareImageI.getHeight();
		textY += 7;
		if (gameVars[3] == 3)
		{
			// The prompt shows for 65 of every 128 ticks. The rest of the cycle shows the label
			// with gameVars[47] * 10.
			if ((gameVars[6] & 127) < 65)
			{
				canvasGraphics.setColor(-65536);
				for (int line = 0; line < Localizer.stringArrays[4].length; line++)
				{
					GameDisplay.bitmapFont.drawString(canvasGraphics, Localizer.stringArrays[4][line],
							gameVars[59] >> 1,
							textY + line * (GameDisplay.bitmapFont.lineHeight((byte) 1) + 3), 17);
				}
			}
			else
			{
				canvasGraphics.setColor(-1);
				String label = Localizer.stringTable[81];
				GameDisplay.bitmapFont.drawString(canvasGraphics, new StringBuffer().append(label)
					.append(" ").append(gameVars[47] * 10).toString(), gameVars[59] >> 1, textY, 17);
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
		// Two lines of height 8 give 8 + 22 - 3 = 27 pixels, so the box top is (160 - 27) >> 1 =
		// 66.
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
			GameDisplay.bitmapFont.drawString(graphics, lines[line], gameVars[59] >> 1, boxY, 17);
			boxY += lineHeight + 3;
		}
	}

	public final void runIntroDelay()
	{
		long start;
		long now = start = System.currentTimeMillis();
		Menu.cursorState = 1;
		// Busy-waits 550 ms, repainting each pass. The cursor state alternates every 125 ms.
		while (now - start < 550L)
		{
			if (Menu.scrollable)
				Menu.overlayFrames = 1;
			this.repaint();
			this.serviceRepaints();
			if (((now = System.currentTimeMillis()) - start) % 250L > 125L)
				Menu.cursorState = 2;
			else
				Menu.cursorState = 1;
		}
		Menu.cursorState = 0;
		// After the delay, input in gameVars[7], [8] and [9] is cleared and the key is marked
		// consumed.
		readInput();
		Menu.overlayFrames = 2;
		idleLimit = 9999;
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
		// frame is not drawn. lastFrameTime3 is left unchanged here, so every later paint takes
		// this path until gameVars[3] leaves 10.
		if (lastFrameTime3 != 0L
				&& System.currentTimeMillis() - lastFrameTime3 > 1000L
				&& System.currentTimeMillis() - frameStart > 3000L
				&& gameVars[3] == 10)
		{
			this.hideNotify();
			return;
		}
		lastFrameTime3 = System.currentTimeMillis();
		if (gameVars[3] == -2)
			return;
		// Resets any translation and clip left on the Graphics from the previous frame.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		graphics.setFont(font);
		canvasGraphics = graphics;
		updateCommands(gameVars[3]);
		switch (gameVars[3])
		{
		case -1:
		{
			graphics.setClip(0, 0, 128, 160);
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, gameVars[59], gameVars[60]);
			graphics.setColor(-1);
			// Vertically centres two lines of height gameVars[92] with 6 pixels between them.
			int textY = gameVars[60] - ((gameVars[92] << 1) + 6) >> 1;
			graphics.drawString(levelName, gameVars[59] >> 1, textY, 17);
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
			if (gameVars[3] == 52)
			{
				// The flag array for menu page 15 is created on first use with five entries. The
				// language item is disabled when only one language code exists.
				if (Menu.disabledFlags[15] == null)
					Menu.disabledFlags[15] = new boolean[5];
				if (languageCodes.length == 1)
					Menu.disabledFlags[15][Menu.indexOfKey(103)] = true;
				if (Menu.repaintNeeded)
				{
					Menu.disabledFlags[15][Menu.indexOfKey(59)] = false;
					Menu.disabledFlags[15][Menu.indexOfKey(102)] = false;
				}
				else
				{
					Menu.disabledFlags[15][Menu.indexOfKey(59)] = true;
					Menu.disabledFlags[15][Menu.indexOfKey(102)] = true;
				}
				if (!debugFlag)
					Menu.disabledFlags[15][1] = true;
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
			// The highlight frame blinks every four ticks, and only while gameVars[85] is at most
			// 2000.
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
				this.graphics.fillRect(0, 0, pixelWidth, lineOffset);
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
			GameDisplay.bitmapFont.drawString(canvasGraphics, levelName, gameVars[59] >> 1, textY, 17);
			int nextY = textY + (gameVars[92] + 6);
			GameDisplay.bitmapFont.drawString(canvasGraphics, playerName, gameVars[59] >> 1, nextY, 17);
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
			canvasGraphics.drawImage(frameImages[animIndex], imageX, imageY, 20);
			// Steps through the four frames, at most once per 90 ms. A missing frame image stops
			// the animation.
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
			// countdown equal to Integer.MAX_VALUE is the signal to leave state 59. It restores
			// the state and page saved when the game diverted there. Returning here skips the
			// end-of-frame work below.
			if (countdown == Integer.MAX_VALUE)
			{
				gameVars[3] = cursorX;
				Menu.currentPage = cursorY;
				if (gameVars[3] == 10)
				{
					actors.restartLoops();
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
		// Clears the redraw request in gameVars[0] once the game frame has been drawn.
		if (gameVars[3] == 10)
		{
			// Centres the icon within one text line. charWidths[122] and [123] give the area
			// cleared when the icon is absent.
			int iconY = (GameDisplay.bitmapFont.lineHeight((byte) 1) - charWidths[123]) / 2 + 1;
			if (gameVars[40] == 2)
			{
				if (playerCount == 1)
					drawIcon(canvasGraphics, 30, 1, iconY);
			}
			else if (gameVars[0] == 6 && playerCount == 1)
			{
				canvasGraphics.setColor(-16777216);
				canvasGraphics.fillRect(1, iconY, charWidths[122], charWidths[123]);
			}
			gameVars[0] = 0;
		}
		// In multiplayer, any screen other than 7, 31 or 59 is diverted to state 59, menu page 12.
		// The state and page it came from are saved in cursorX and cursorY.
		if (playerCount > 1 && countdown != Integer.MAX_VALUE
				&& gameVars[3] != 7 && gameVars[3] != 31 && gameVars[3] != 59)
		{
			clearCommands();
			cursorX = gameVars[3];
			cursorY = Menu.currentPage;
			gameVars[3] = 59;
			Menu.currentPage = 12;
			this.repaint();
		}
		// If no list page drew this frame, its scroll position resets. The flag is then cleared
		// for the next frame.
		if (!ListScreen.painted)
			ListScreen.scrollOffset = 0;
		ListScreen.painted = false;
		drawMessages(canvasGraphics);
	}
}
