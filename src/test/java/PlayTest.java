import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** A single-player game as the phone plays it: keys in, the frames of play() out. */
public class PlayTest {
    static final int[] v = GameCanvas.gameVars;
    static StringBuffer rounds; // round states waited for (gameVars[15]), and 29: the animation

    /** A key pressed and released, then two frames: the next press is a new one. */
    static void key(int code) throws Exception {
        Emulator.hold(code);
        Emulator.waitForPaints(2);
    }

    /** Waits until gameVars[i] is below ('<'), equal to ('=') or above ('>') the value. */
    static void until(String what, final int i, final char op, final int value) throws Exception {
        Game.waitFor(what, new Game.Condition() {
            public boolean holds() {
                return op == '<' ? v[i] < value : op == '=' ? v[i] == value : v[i] > value;
            }
        });
    }

    /** Waits for play (round state 24) with gameVars[i] at the value (100: for that alone), waits cut short. */
    static void hurry(String what, final int i, final int value) throws Exception {
        Game.waitFor(what, new Game.Condition() {
            public boolean holds() {
                int state = v[1];
                // With i at 100 the value alone ends the wait; otherwise the game must also be in
                // state 10 with round state 24.
                boolean done = v[i] == value && (i == 100 || v[3] == 10 && state == 24);
                if (state == 23 || state == 29) {
                    // Round state 23 records the state it waits for (gameVars[15]); 29 records
                    // itself.
                    String next = " " + (state == 23 ? v[15] : state);
                    if (!rounds.toString().endsWith(next)) {
                        rounds.append(next);
                    }
                    if (!done) {
                        // The min leaves waits already shorter than two frames as they are.
                        v[85] = Math.min(v[85], 100); // two frames
                    }
                }
                return done;
            }
        });
    }

    /** Fire on the title, then the round in play with the ghosts held where they are. */
    static void play() throws Exception {
        rounds = new StringBuffer();
        key(-5);
        hurry("play", 1, 24);
        // Ghosts held right away, before they can reach the player.
        hold();
    }

    /** Ghosts held: no moves. */
    static void hold() {
        for (int i = 0; i < 4; i++) {
            Game.canvas.ghostState[i][8] = 0;
        }
    }

    /** Pixels of that colour (0xRRGGBB) in the rectangle. */
    static int pixels(BufferedImage image, int rgb, int x0, int y0, int w, int h) {
        int n = 0;
        for (int y = y0; y < y0 + h; y++) {
            for (int x = x0; x < x0 + w; x++) {
                // The alpha byte masked off, so only the colour is compared.
                n += (image.getRGB(x, y) & 0xFFFFFF) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    static int pixels(BufferedImage image, int rgb) {
        // The whole 128 by 160 screen.
        return pixels(image, rgb, 0, 0, 128, 160);
    }

    @Test
    public void soundQuestionYesTurnsSoundOnAndNoMutesIt() throws Exception {
        for (int yes = 1; yes >= 0; yes--) {
            // The second pass starts over in English and answers NO, as the first choice.
            GameCanvas canvas = yes == 1 ? Game.start() : Game.restart("en");
            if (yes == 1) {
                key(-2); // from NO to YES
            }
            key(-5);
            Game.waitForState(3);
            // gameVars[40] is 2 after YES, 1 after NO.
            assertEquals(1 + yes, v[40]);
            assertEquals(yes == 1, canvas.soundPlayer.soundEnabled);
            assertEquals(1 + yes, GameCanvas.saveData[0]); // saved with the record
            assertEquals(Localizer.stringTable[105 - yes], Menu.list[15][0]);
        }
    }

    @Test
    public void titleAlternatesPromptAndBestScoreAndFireStartsLevelZero() throws Exception {
        GameCanvas canvas = Game.start();
        Game.toTitle(true);
        // The frame count picks the line: the red prompt for 65 of every 128 frames, then the best score.
        v[6] = 0;
        Emulator.waitForPaints(2);
        BufferedImage prompt = Emulator.screenshot("title-prompt");
        // 70 lies past the first 65 frames of the cycle, so the best score shows.
        v[6] = 70;
        Emulator.waitForPaints(2);
        BufferedImage best = Emulator.screenshot("title-best");
        assertTrue(pixels(prompt, 0xFF0000) > pixels(best, 0xFF0000));
        assertTrue(pixels(best, 0xFFFFFF) > pixels(prompt, 0xFFFFFF));

        Emulator.hold(-5);
        until("the game", 3, '=', 10);
        until("the start texts", 1, '=', 23);
        Emulator.waitForPaints(2);
        assertEquals(0, GameCanvas.currentLevel);
        assertEquals(canvas.levelMazes[0], canvas.currentLevelIndex);
        assertEquals(1, v[73]); // PLAYER ONE
        assertEquals(1, v[72]); // READY!
        assertEquals(0, canvas.soundPlayer.currentSound);
        BufferedImage start = Emulator.screenshot("play-start");
        assertTrue(pixels(start, 0x2121DE) > 0); // m0.png's walls
        assertTrue(pixels(start, 0x00FFFF) > 0); // PLAYER ONE
    }

    @Test
    public void keysSteerThePlayerAlongCorridorsAndThroughTheTunnelButNotThroughWalls() throws Exception {
        Game.start();
        Game.toTitle(true);
        play();
        // Maze 0: the player comes in heading left on row 23; columns 7 to 11 are walled above, column 6 not.
        until("past column 12", 16, '<', 96);
        // Pressed ahead of the turn; the direction is kept until column 6 opens upward.
        key(50); // keypad 2: up
        until("past row 20, open to the left", 17, '<', 156);
        assertEquals(52, v[16]); // up column 6
        key(-3); // left: taken at row 14, the tunnel
        until("in on the right", 16, '>', 240);
        assertEquals(2, v[20]); // still heading left
        assertEquals(116, v[17]);
        assertTrue(v[22] < 16); // drawn at the left edge
        until("the wall of the house", 16, '=', 148);
        Emulator.waitForPaints(4);
        assertEquals(148, v[16]);
        assertEquals(17, v[11]); // 7 dots on row 23, 9 up column 6, 1 on row 14: 170 points
        BufferedImage screen = Emulator.screenshot("play-screen");
        int h = GameDisplay.bitmapFont.lineHeight(1);
        assertTrue(pixels(screen, 0xFFB897) > 0); // dots, in dot.png's row 0
        // Fewer than all-black pixels: something is drawn on the score line.
        assertTrue(pixels(screen, 0, 0, 3 + h, 128, h) < 128 * h); // the score
        v[0] = 2; // a fresh paint of the whole screen: the score drawn once, over black
        Emulator.waitForPaints(4);
        BufferedImage fresh = Emulator.screenshot("play-screen-fresh");
        for (int x = 0; x < 128; x++) {
            for (int y = 3 + h; y < 3 + 2 * h; y++) {
                // Partial paints must leave the score exactly as one fresh paint over black does.
                assertEquals("score at " + x + "," + y, fresh.getRGB(x, y), screen.getRGB(x, y));
            }
        }
        assertTrue(pixels(screen, 0, v[70] + 1, v[71] + GameCanvas.pixelHeight + 1, 24, 8) < 24 * 8); // lives
    }

    @Test
    public void caughtCostsALifeAndTheLastEndsTheGameWithANewBestScore() throws Exception {
        Game.start();
        key(-5); // sound NO
        Game.waitForState(3);
        play();
        int[] ghost = Game.canvas.ghostState[0];
        // One life left, so this catch leaves none and the game goes on to the next.
        v[28] = 1;
        // The ghost put on the player catches it on the next frame.
        ghost[0] = v[16];
        ghost[1] = v[17];
        hurry("the next life", 28, 0);
        assertTrue(rounds.toString(), rounds.toString().endsWith(" 14 15 19 2")); // the death sequence
        hold();
        v[11] = 123; // a best score, in tens
        ghost[0] = v[16];
        ghost[1] = v[17];
        hurry("NEW RECORD!", 100, 1);
        assertTrue(rounds.toString(), rounds.toString().endsWith(" 14 15 19 31"));
        // The wait cut short, as hurry does.
        v[85] = 100;
        until("GAME OVER", 75, '=', 1);
        Emulator.waitForPaints(2);
        BufferedImage over = Emulator.screenshot("game-over");
        assertTrue(pixels(over, 0xFFFFFF, 0, 2, 128, GameDisplay.bitmapFont.lineHeight(1)) > 0); // HUD labels
        Game.waitForState(3);
        assertEquals(123, v[47]); // on the title
        byte[] record = Game.record();
        assertEquals(1, record[0]); // sound off, as answered
        assertEquals(123, record[4]);
    }

    @Test
    public void clearingEveryDotFlashesTheMazeAndLoadsTheNextLevel() throws Exception {
        GameCanvas canvas = Game.start();
        Game.toTitle(true);
        play();
        // 999 tens plus the last dot's 1 makes 1000 tens, 10,000 points, which gives the extra
        // life checked below.
        v[11] = 999; // one dot from 10,000 points
        lastDot(canvas);
        hurry("level 1", 25, 1);
        assertTrue(rounds.toString(), rounds.toString().endsWith(" 4 5 6 7 8 9 10 11 12 2"));
        assertEquals(canvas.levelMazes[1], canvas.currentLevelIndex);
        // On the new level nearly every dot is eaten again, so the maze was full.
        assertTrue(lastDot(canvas) > GameCanvas.dotCount - 5); // a full maze again
        assertEquals(3, v[28]); // the extra life
        hurry("level 2, after the animation", 25, 2);
        assertTrue(rounds.toString(), rounds.toString().endsWith(" 4 5 6 7 8 9 10 11 12 29 2"));
        assertEquals(2, GameCanvas.currentLevel);
        assertEquals(canvas.levelMazes[2], canvas.currentLevelIndex);
        assertEquals(3, v[28]); // once only
        BufferedImage screen = Emulator.screenshot("level-2");
        assertTrue(pixels(screen, 0xDE2121) > 0); // m1.png's walls
        assertTrue(pixels(screen, 0xFFFFB0) > 0); // dot.png's row 1
    }

    /** Eats all dots but the one at (11, 23), in the player's way; returns how many it ate. */
    static int lastDot(GameCanvas canvas) {
        hold();
        int n = 0;
        // Every cell of every row, rows being 30 wide as the skipped index 23 * 30 + 11 takes
        // them.
        for (int i = (GameCanvas.mapWidth + 2) * GameCanvas.mapHeight - 1; i >= 0; i--) {
            // Cells whose low four bits are 1 or 2 are cleared here; the high four bits are kept.
            int cell = canvas.cellFlags[i] & 0xF;
            if ((cell == 1 || cell == 2) && i != 23 * 30 + 11) {
                canvas.cellFlags[i] &= 0xF0;
                n++;
            }
        }
        // All dots but one counted as eaten, so the last one ends the level.
        v[4] = GameCanvas.dotCount - 1;
        return n;
    }

    @Test
    public void leftSoftKeyPausesStarTogglesSoundAndHidingPauses() throws Exception {
        GameCanvas canvas = Game.start();
        Game.toTitle(true);
        play();
        key(-6);
        Game.waitForState(11); // resume, options, help, quit
        assertArrayEquals(new Object[] {Localizer.stringTable[98], Localizer.stringTable[101],
            Localizer.stringTable[119], Localizer.stringTable[91]}, Menu.list[Menu.listCount]);
        key(-5); // resume
        Game.waitForState(10);
        key(-6);
        Game.waitForState(11);
        int[] states = {52, 11, 54, 11, 18}; // options, back, help, back, quit
        for (int i = 0; i < states.length; i++) {
            // Even steps go down and fire to open an item; odd steps take the right soft key back
            // to the pause menu.
            key(i % 2 == 0 ? -2 : -7);
            if (i % 2 == 0) {
                key(-5);
            }
            Game.waitForState(states[i]);
        }
        key(-2);
        key(-5); // YES
        Game.waitForState(3);

        play();
        // The 7-pixel icon centred in the first text line, one pixel down.
        int iconY = (GameDisplay.bitmapFont.lineHeight(1) - 7) / 2 + 1;
        for (int on = 0; on < 2; on++) {
            key(42);
            assertEquals(1 + on, v[40]);
            assertEquals(on == 1, canvas.soundPlayer.soundEnabled);
            assertEquals(Localizer.stringTable[105 - on], Menu.list[15][0]);
            int black = pixels(Emulator.screenshot("star-" + on), 0, 1, iconY, 12, 7);
            // When muted, the icon's area is all black.
            assertEquals(on == 0, black == 12 * 7); // the sound icon
        }

        Display display = Display.getDisplay(Game.midlet);
        // Another screen made current hides the canvas, which pauses play into menu state 11.
        display.setCurrent(new Form(""));
        Game.waitForState(11);
        display.setCurrent(canvas);
        Emulator.waitForPaints(4);
        assertTrue(canvas.isShown());
        // Shown again, the game stays paused.
        assertEquals(11, v[3]);
    }
}
