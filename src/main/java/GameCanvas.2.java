import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Runs its own thread: loading, splash, language, network status and sound choice, then the frame
 * loop until running is cleared. Most shared state lives in the static gameVars.
 */
public final class GameCanvas extends Canvas implements Runnable
{
  private GameEngine renderer;
  public static boolean gameStarted;
  public static boolean keyFlag;
  public Localizer assets;
  public AudioPlayer activeScreen;
  public String[] suspendMessages = { "GAME IS SUSPENDED.", "PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME." };
  public SoundPlayer actors;
  public boolean running = true;
  public boolean authEnabled;
  public int bonusThreshold;
  public String message;
  public boolean bonusEnabled;
  private Command pendingCommand;
  private Command exitCommand;
  private Command exitCommand2;
  private Command cancelCommand;
  private Command okCommand;
  private Command okCommand2;
  public static final byte[] cursorData;
  public static final short[] levelWords;
  public static final short[] shortTable;
  public int[] counters = new int[13];
  public Image offscreenBuffer = null;
  public static int animStep;
  public static final int[][] levelGrid;
  public static byte[] saveData;
  public byte[][] blockShapes = new byte[21][8];
  public byte[][] spriteFrames = new byte[21][];
  public byte[][] ghostTiles = new byte[11][4];
  public byte[][] fontGlyphs = new byte[7][8];
  public byte[] dirX;
  public byte[] dirY;
  public static int[] gameVars;
  public int[][] ghostState = new int[4][16];
  public int countdown2;
  public long lastFrameTime;
  public int cursor;
  public int hiScoreMask;
  public Pacman midlet;
  public String levelName;
  public String playerName;
  public Image backgroundImage;
  public Image dotImage;
  public Image bonusImage;
  public Image checkboxEnabledImage;
  public int boxHeight = 0;
  public Image spriteSheets2;
  public int spriteSize;
  public Image[] frameImages = new Image[4];
  public int animIndex = 0;
  public Font font;
  public Random random;
  public int cursorY;
  public int bonusTimer;
  public int countdown;
  public int[] collisionMap;
  public int playerImageIndex;
  public byte[][] frameQueue;
  public boolean needsRedraw;
  private boolean debugFlag;
  private static boolean debugMode;
  private static boolean soundLoaded;
  public boolean pausedFlag;
  public int lastAction;
  public boolean visible;
  public static int frame;
  public int cursorX2;
  public int idleLimit;
  public int keyMask;
  public String[] languageCodes;
  private String nameBuffer;
  private byte menuSelection;

  /**
   * A true return from platformRequest means the MIDlet must exit before the request can be
   * handled, so the game quits. If the request fails, the game keeps running.
   */
  public final void openUrl(String paramString)
  {
    try
    {
      if (midlet.platformRequest(paramString)) {
        quit();
      }
    } catch (ConnectionNotFoundException localConnectionNotFoundException) {
    }
    catch (SecurityException localSecurityException)
    {
    }
  }

  /**
   * Runs the request on its own thread so the caller is not blocked. The URL is copied into a
   * final local because the anonymous class can only capture finals.
   */
  private void openUrlInBackground(String paramString) throws Throwable
  {
    final String str = paramString;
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
    // Menu 3, choice 1 only records that the result arrived.
    if ((paramInt1 == 3) && (paramInt2 == 1)) {
      soundLoaded = true;
      return;
    }
    // Menu 3, choice 0 replaces list row 15 with the lines of the text, resets scrolling and
    // switches to state 74.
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
    // Only choice 1 stores the text; every choice is kept as the selection.
    if (paramInt1 == 1) {
      if (paramInt2 == 1) {
        nameBuffer = paramString;
      }
      menuSelection = (byte)paramInt2;
    }
  }

  private void initGame()
  {
    DisplayManager.instance.canvas = this;
    DisplayManager.instance.applyLayer(0);
    DisplayManager.instance.applyLayer(1);

    this.actors = new SoundPlayer();

    Loader.instance.setStep(1);

    repaint();
    serviceRepaints();
    Loader.instance.setStep(2);

    repaint();
    serviceRepaints();
    Loader.instance.setStep(3);

    repaint();
    serviceRepaints();
    gameVars[92] = Loader.instance.readStep((byte)1);

    this.cursor = Integer.parseInt(readAppProperty("NAMCO-DDSS"));
    // One bit per cursor value. For example, 3 gives a mask of 8.
    this.hiScoreMask = (1 << this.cursor);
    this.lastAction = Integer.parseInt(readAppProperty("NAMCO-PRECISION-LACK-LOOP-COUNT"));
    this.message = readAppProperty("NAMCO-UPSCORE-HTML");
    if (this.message != null) {
      char first = this.message.charAt(0);
      // any value not starting with 'n'/'N' enables the score upload
      this.bonusEnabled = ((first != 'n') && (first != 'N'));
    }
    this.authEnabled = readAppProperty("NAMCO-AUTHON").equals("Y");
    this.activeScreen = new AudioPlayer(readAppProperty("NAMCO-AUTHON"), readAppProperty("NAMCO-URL"),
        new StringBuffer().append(readAppProperty("NAMCO-AUTH-HTML")).append("&v=").append(readAppProperty("MIDlet-Version")).toString(),
        readAppProperty("NAMCO-AUTH-CMAX"), readAppProperty("NAMCO-AUTH-TMAX"));
    // For example, a property value of 5000 gives a threshold of 500.
    this.bonusThreshold = (Integer.parseInt(readAppProperty("NAMCO-HISCORE")) / 10);
    // Rows 0 to 4 of frameQueue each get a 98-byte buffer.
    for (int i = 4; i >= 0; i--) {
      this.frameQueue[i] = new byte[98];
    }

    // These alias ghostTiles rows 7 and 8 rather than copying them. The data.dat loop later writes
    // into those same rows in place, so dirX and dirY see the loaded values.
    this.dirX = this.ghostTiles[7];
    this.dirY = this.ghostTiles[8];

    this.lastFrameTime = System.currentTimeMillis();
    this.random = new Random();
    this.playerName = ""; this.levelName = "";
    this.okCommand = new Command("OK", 4, 2); }

  private void buildSaveData() {
    // -1 in byte 35 means no language has been saved, and the language check in run() treats it
    // that way.
    saveData[35] = -1;
    char[] arrayOfChar = new char[7];
    arrayOfChar[6] = ' '; arrayOfChar[5] = ' '; arrayOfChar[4] = ' '; arrayOfChar[3] = ' '; arrayOfChar[2] = ' '; arrayOfChar[1] = ' '; arrayOfChar[0] = ' ';

    // Zeroes the four 4-byte fields at offsets 1, 5, 9 and 13. This must come first, or the
    // threshold written next would be cleared.
    for (int j = 0; j < 4; j++) {
      writeBits(0, saveData, 1 + (j << 2), 4);
    }
    if (this.bonusEnabled)
      writeBits(this.bonusThreshold, saveData, 1, 4);
    saveData[33] = 0;
    saveData[34] = 0;

    packChars(arrayOfChar, 0, saveData, 36);
  }

  private void syncSaveRecord(){
    RecordStore localRecordStore = null;
    int i = 0;
    try {
      localRecordStore = RecordStore.openRecordStore("vs_pacman", true);
      i = localRecordStore.getNumRecords();
      localRecordStore.closeRecordStore();
    }
    catch (Exception localException3) {
    }
    // No records, or a failure opening the store, counts as a first run: defaults are written,
    // starting with sound on (2).
    if (i == 0) {
      saveData[0] = 2;
      gameVars[40] = 2;
      buildSaveData();
      DataOutputStream localObject1 = null;
      try {
        ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
        localObject1 = new DataOutputStream(localByteArrayOutputStream);

        // Record layout is 50 bytes of saveData followed by nameBuffer as modified UTF-8. The read
        // branch must match this layout.
        localObject1.write(saveData, 0, 50);

        localObject1.writeUTF(this.nameBuffer);
        byte[] localObject2 = localByteArrayOutputStream.toByteArray();

        localRecordStore = RecordStore.openRecordStore("vs_pacman", true);

        localRecordStore.addRecord(localObject2, 0, localObject2.length);
        localRecordStore.closeRecordStore();
      }
      catch (Exception localException2)
      {
      }
      finally
      {
        try
        {
          if (localObject1 != null)
            localObject1.close();
        }
        catch (Exception localException4)
        {
        }
      }
    }
    else {
      DataInputStream localObject1 = null;
      try {
        RecordStore localRecordStore1 = RecordStore.openRecordStore("vs_pacman", true);
        Object localObject2 = null;
        // The first record added to a new store gets ID 1, which is the one written above.
        byte[] localObject3 = localRecordStore1.getRecord(1);
        localRecordStore1.closeRecordStore();
        if (localObject3 != null) {
          ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(localObject3);
          localObject1 = new DataInputStream(localByteArrayInputStream);
          localObject1.read(saveData, 0, 50);

          this.nameBuffer = localObject1.readUTF();
        }
      }
      catch (Exception localException2)
      {
      }
      finally
      {
        try
        {
          if (localObject1 != null)
            localObject1.close();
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
    // The state is saved here and restored after the splash loop.
    int i1 = gameVars[3];
    gameVars[3] = 2;
    readInput();
    gameVars[9] = (gameVars[8] = (gameVars[7] = 0));
    int i = (int)System.currentTimeMillis();
    while ((this.running) && (updateSplash((int)System.currentTimeMillis() - i))) {
      repaint();
      serviceRepaints();
      Thread.yield();
      // keys newly pressed since the previous poll
      gameVars[8] = gameVars[7];
      gameVars[7] = (readInput() | this.keyMask);
      gameVars[9] = ((gameVars[7] ^ gameVars[8]) & gameVars[7]);
      // Only a fresh press of bit 0x100, or gameStarted being set, advances the splash.
      if (((gameVars[9] & 0x100) == 0) && (!gameStarted))
        continue;
      gameStarted = false;
      advanceSplash();
    }

    gameVars[3] = i1;
    gameVars[9] = (gameVars[8] = (gameVars[7] = 0));
    this.keyMask = 0;
    gameVars[42] = 0;
    gameVars[3] = 50;
    try {
      String[] localObject2 = new String[3];
      localObject2[0] = "/s1.png";
      localObject2[1] = "/s3.png";
      localObject2[2] = "/s2.png";
      for (int l = 0; l < localObject2.length; l++) {
        this.frameImages[l] = loadImage(localObject2[l]);
        gameVars[42] += 10;
        this.animIndex = l;
        repaint();
        serviceRepaints();
      }
      // Slot 3 reuses the image in slot 1; there is no fourth file.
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
            Menu.spareImageH = loadImage("/tilte_screen.png");
            repaint();
            serviceRepaints();
            Menu.spareImageI = loadImage("/NAMCO_logo.png");
          }
          catch (Exception localException1) {
          }
          gameVars[42] += 10;
          repaint();
          serviceRepaints();
        }
        if (this.running) {
          this.dotImage = loadImage("/mp.png");
          gameVars[42] += 10;
          repaint();
          serviceRepaints();
        }
        if (this.running) {
          this.bonusImage = loadImage("/cb.png");
          this.checkboxEnabledImage = loadImage("/cb_en.png");
          gameVars[42] += 5;
          repaint();
          serviceRepaints();
        }
        if (this.running) {
          InputStream paths = null;
          try {
            // Two bytes per level word. g.dat holds cursorData first, then the words.
            byte[] localData = new byte[levelWords.length << 1];
            paths = getClass().getResourceAsStream("/g.dat");
            paths.read(cursorData);
            paths.read(localData);
            try {
              if (paths != null)
                paths.close();
            }
            catch (IOException localIOException) {
            }
            for (int index = 0; index < levelWords.length; index++) {
              // Word n starts at byte 2n; for example, word 3 starts at byte 6.
              levelWords[index] = (short) readBits(localData, index << 1, 2);
            }

            this.backgroundImage = loadImage("/g.png");
            this.offscreenBuffer = loadImage("/ms.png");
            // ms.png is laid out as 12 equal frames across.
            animStep = (this.offscreenBuffer.getWidth() / 12);
            this.spriteSheets2 = loadImage("/dot.png");
            // dot.png is laid out as 3 equal cells across.
            this.spriteSize = (this.spriteSheets2.getWidth() / 3);
            this.playerImageIndex = 3;
          } catch (Exception localException3) {
          }
        }
        gameVars[42] += 10;
        repaint();
        serviceRepaints();
        if (this.running) {
          // 268 bytes is 11*4 ghostTiles (44) plus 7*8 fontGlyphs (56) plus 8*21 blockShapes
          // (168). The reads must stay in this order.
          byte[] localData = new byte[268];
          InputStream localObject4 = getClass().getResourceAsStream("/data.dat");
          localObject4.read(localData);
          localObject4.close();

          int i2 = 0;
          for (int i3 = 0; i3 < 11; i3++) {
            for (int i5 = 0; i5 < 4; i5++) {
              this.ghostTiles[i3][i5] = localData[(i2++)];
            }
          }
          for (int i3 = 0; i3 < 7; i3++) {
            for (int i5 = 0; i5 < 8; i5++) {
              this.fontGlyphs[i3][i5] = localData[(i2++)];
            }
          }
          // blockShapes is stored column by column in the file: eight passes, each covering all 21
          // rows.
          for (int i3 = 0; i3 < 8; i3++) {
            for (int i5 = 0; i5 < 21; i5++) {
              this.blockShapes[i5][i3] = localData[(i2++)];
            }
          }
          // This copies row references, so spriteFrames rows 1 to 20 are the same arrays as
          // blockShapes rows 1 to 20.
          System.arraycopy(this.blockShapes, 1, this.spriteFrames, 1, 20);

          // Row 0 gets its own copy so that setting element 6 does not change blockShapes[0].
          this.spriteFrames[0] = new byte[8];
          System.arraycopy(this.blockShapes[0], 0, this.spriteFrames[0], 0, 8);
          this.spriteFrames[0][6] = 1;
          gameVars[42] += 10;
          repaint();
          serviceRepaints();
          String[] tracks = { ".mid", ".mid", ".mid", ".mid", ".mid", ".mid", ".mid", ".mid" };
          int loop1[] = {3, 2, 3, 4, 4, 4, 4, 4};
          int loop3[] = {1, 1, 1, 1, 1, 1, 1, 1};
          int loop2[] = {0, 0, 0, 0, 0, 0, 0, 0};
          String[] soundNames = new String[loop1.length];
          repaint();
          serviceRepaints();
          for (int i4 = 0; i4 < loop1.length; i4++) {
            // Builds the names snd/p0.mid through snd/p7.mid.
            soundNames[i4] = new StringBuffer().append("snd/p").append(i4).append(tracks[i4]).toString();
          }
          repaint();
          serviceRepaints();
          this.actors.load(soundNames, loop2, loop1, loop3);
          repaint();
          serviceRepaints();
          int k = 1;
          // Polls until the loader reports nothing left to load. An exception leaves k unchanged,
          // so polling continues.
          while ((this.running) && (k > 0)) {
            try {
              k = this.actors.claimLoadCount();
            }
            catch (Exception localException4) {
            }
            // Progress creeps up but stops below 100 until loading ends.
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
        // Holds the loading screen for 2 seconds from startTime unless gameStarted cuts it short.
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
        String str3;
        String localizeFlag = readAppProperty("NAMCO-RUNTIME-LOCALIZE");
        if ((localizeFlag != null) && (localizeFlag.charAt(0) == 'Y'))
          str3 = System.getProperty("microedition.locale");
        else
          str3 = null;

        // For example, a locale of "fr-FR" becomes "fr". The code must appear in
        // NAMCO-AVAILABLE-LANGUAGES, or the default is used.
        if (str3 != null)
          str3 = str3.substring(0, 2);

        if ((str3 == null) || (readAppProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(str3) == -1)) {
          str3 = readAppProperty("NAMCO-DEFAULT-LANGUAGE");
        }

        if (str3 != null) {
          this.assets = new Localizer(str3, DisplayManager.instance.applyLayer(0), this.debugFlag, debugMode);
        } else if ((saveData[35] < this.languageCodes.length) && (saveData[35] != -1)) {
          this.assets = new Localizer(this.languageCodes[saveData[35]], DisplayManager.instance.applyLayer(0), this.debugFlag, debugMode);
        } else {
          gameVars[3] = 0;

          runGameLoop();
        }

        if (this.renderer != null) {
          this.renderer = null;
        }

        this.renderer = new GameEngine(this, 70, gameVars[59], gameVars[60], this.actors);
        createCommands();
        if (this.debugFlag) {
          int savedPage = Menu.currentPage; Menu.currentPage = 1;
          Menu.indexOfKey(60);
          Menu.currentPage = savedPage;
          Menu.items[1] = new boolean[8];
          int savedPage2 = Menu.currentPage; Menu.currentPage = 1;

          int keyIndex = Menu.indexOfKey(128);
          if (keyIndex == -1)
            keyIndex = Menu.indexOfKey(60);
          Menu.labels[1][keyIndex] = Localizer.stringTable[60];
          Menu.currentPage = savedPage2;
          Menu.clearCounters();
        }
        if (this.running) {
          if (this.authEnabled) {
            this.levelName = Localizer.stringTable[62];
            this.playerName = Localizer.stringTable[63];

            repaint();
          }
          // Status -3 means the check is still pending, so this polls until it resolves.
          while (this.activeScreen.status == -3) {
            this.activeScreen.poll();
          }
          // For status 0 or below, a message is shown and the thread then only idles until running
          // is cleared, so startup does not continue.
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
            this.levelName = this.assets.newVersionName1;
            this.playerName = this.assets.newVersionName2;
            repaint();
            serviceRepaints();

            try { Thread.sleep(4000L);
            } catch (InterruptedException localInterruptedException1)
            {
            }
          }

          int screenWidth = gameVars[59];
          int screenHeight = gameVars[60];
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
        }
        Menu.currentPage = 14;
        Menu.cursorIndex = 0;
        gameVars[3] = 51;
        Menu.overlayFrames = 3;
        Thread.yield();
        System.currentTimeMillis();

        int i6 = 0;
        this.idleLimit = 9999;
        readInput();
        while (this.running) {
          repaint();
          serviceRepaints();

          Thread.yield();
          gameVars[8] = (i6 = gameVars[7]);
          gameVars[7] = (readInput() | this.keyMask);
          gameVars[9] = ((gameVars[7] ^ i6) & gameVars[7]);
          int pressed = gameVars[9];
          // The cancel command is fed to the menu as a press of 256.
          if (this.pendingCommand == this.cancelCommand) {
            pressed = 256;
          }
          if (Menu.handleKey(pressed)) {
            this.pendingCommand = null;

            // Choice 1 turns sound on (2) and any other choice mutes it (1). saveData[0] holds the
            // result so it can be stored with the save record.
            if (Menu.cursorIndex == 1) {
              gameVars[40] = 2;
              Menu.labels[15][0] = Localizer.stringTable[104];

              this.actors.resume();
              saveData[0] = (byte)gameVars[40];
            } else {
              gameVars[40] = 1;
              Menu.labels[15][0] = Localizer.stringTable[105];

              this.actors.mute();
              saveData[0] = (byte)gameVars[40];
            }

            break;
          }

        }

        this.idleLimit = 9999;
        gameVars[9] = (gameVars[8] = (gameVars[7] = 0));

        keyFlag = true;
        gameVars[6] = 0;
        startGame();
        if (this.frameImages != null) {
          for (int l = 0; l < this.frameImages.length; l++) {
            this.frameImages[l] = null;
          }
        }
        this.frameImages = null;
        System.gc();
      } }
    while (this.running) {
      // While suspended, the loop sleeps and keeps reading input, but the game does not step and
      // the menu overlay is reset.
      if (DisplayManager.instance.isSuspended()) {
        try {
          Thread.sleep(10L);
        } catch (Exception localException2) {
        }
        readInput();
        Menu.scrollPixels = 0;
        Menu.overlayFrames = 2;
        continue;
      }
      this.visible = isShown();
      // Losing visibility, or needsRedraw being set, pauses the game.
      if (((!DisplayManager.instance.isSuspended()) && (!this.visible)) || (this.needsRedraw)) {
        pauseGame();
      }
      if (this.visible) {
        if (this.pausedFlag) {
          gameVars[0] = 2;

          Menu.overlayFrames = 1;
          this.pausedFlag = false;
        }
        stepGame();
        updateFrame();

        repaint();
        serviceRepaints();

        // Sleeps in 10 ms steps until gameVars[86] ms have passed since lastFrameTime. A nonzero
        // bonusTimer ends the wait after a single sleep.
        do try { Thread.sleep(10L); } catch (InterruptedException localInterruptedException2) {
          }while ((this.bonusTimer == 0) && (System.currentTimeMillis() - this.lastFrameTime < gameVars[86]));

        // Timers only advance when countdown is Integer.MAX_VALUE. countdown2 is the previous
        // frame's length in ms, and it is skipped at 3000 or more so one long stall does not drain
        // every timer at once.
        if (this.countdown == Integer.MAX_VALUE) {
          gameVars[98] = 0;
          gameVars[49] = 0;
          if (this.countdown2 < 3000) {
            // count the elapsed frame time down from the running timers
            switch (gameVars[3]) {
            case 10:
              if (gameVars[13] == 0) {
                for (int i2 = 0; i2 < 4; i2++) {
                  int[] i3 = this.ghostState[i2];
                  if (i3[12] > 0)
                    i3[12] -= this.countdown2;
                  // Timers are clamped at zero. For example, 50 ms left minus a 70 ms frame gives
                  // -20, which is stored as 0.
                  if (i3[12] < 0) {
                    i3[12] = 0;
                  }
                }
                if (gameVars[24] > 0)
                  gameVars[24] -= this.countdown2;
                if (gameVars[24] < 0)
                  gameVars[24] = 0;
                if (gameVars[12] < 3)
                  gameVars[29] += this.countdown2;
                if (gameVars[31] < 7)
                  gameVars[32] += this.countdown2;
                if ((gameVars[1] == 24) && (gameVars[97] > 0)) {
                  gameVars[97] -= this.countdown2;
                }
                for (int i2 = 3; i2 >= 0; i2--) {
                  this.ghostState[i2][15] -= this.countdown2;
                  if (this.ghostState[i2][15] < 0)
                    this.ghostState[i2][15] = 0;
                }
              }
              if (gameVars[85] > 0)
                gameVars[85] -= this.countdown2;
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
                gameVars[85] -= this.countdown2;
              if (gameVars[85] < 0) {
                gameVars[85] = 0;
              }
              break;
            default:
              break;
            }
          }
          // While bonusTimer is nonzero and collisionMap is set, countdown2 is not refreshed, so
          // the next frame reuses the old duration.
          if ((this.bonusTimer == 0) || (this.collisionMap == null)) {
            this.countdown2 = ((int)(System.currentTimeMillis() - this.lastFrameTime));
          }
          this.lastFrameTime = System.currentTimeMillis();
          // Frame counter, reset to 0 just before startGame().
          gameVars[6] += 1;
        }
      }
    }

    this.midlet.notifyDestroyed(); }
}
