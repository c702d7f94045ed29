import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import org.junit.Test;

/** The animation between levels (GameEngine), played by the game's own round states 12, 27 and 29 in screen 13. */
public class AnimationTest {
    static final int[] vars = GameCanvas.gameVars;

    /** Waits for the condition; meanwhile the delays of round state 23 are cut to 0 through gameVars[85]. */
    static void skipWaitsUntil(String what, final Game.Condition condition) throws Exception {
        Game.waitFor(what, new Game.Condition() {
            public boolean holds() {
                // Reaching screen 13 while level index 0 is current fails the test at once.
                assertFalse("no animation after level index 0", vars[3] == 13 && vars[25] == 0);
                if (vars[1] == 23) {
                    // Round state 23 waits on this timer; zeroing it on every poll skips the wait.
                    vars[85] = 0;
                }
                return condition.holds();
            }
        });
    }

    /** Waits for level index LEVEL in play (round state 24), then eats its last dot. */
    static void clearLevel(final int level) throws Exception {
        skipWaitsUntil("level index " + level + " in play", new Game.Condition() {
            public boolean holds() {
                return vars[3] == 10 && vars[1] == 24 && vars[25] == level;
            }
        });
        // Counting every dot as eaten ends the level.
        vars[4] = GameCanvas.dotCount;
        skipWaitsUntil("level end", new Game.Condition() {
            public boolean holds() {
                return vars[1] != 24;
            }
        });
    }

    static void waitForAnimation() throws Exception {
        skipWaitsUntil("animation", new Game.Condition() {
            public boolean holds() {
                return vars[3] == 13;
            }
        });
    }

    /** Sets the game's timer gameVars[85], again if the frame loop's countdown wrote over it. */
    static void setTimer(int ms) throws Exception {
        do {
            // The frame loop may write back a larger value it read before. The loop repeats until
            // the value stays at ms or below.
            vars[85] = ms;
            Thread.sleep(5);
        } while (vars[85] > ms);
    }

    /** True when the lane band (rows 34 to 95) of the two screenshots differs. */
    static boolean laneDiffers(BufferedImage a, BufferedImage b) {
        // Rows 34 to 95 are the 62 row band GameEngine clears when the lane is at 70.
        for (int y = 34; y < 96; y++) {
            for (int x = 0; x < 128; x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void levelIndexes1And4PlayAnimations0And1() throws Exception {
        Game.start();
        Game.toTitle(false);
        Emulator.hold(-5);
        clearLevel(0);
        clearLevel(1);
        waitForAnimation();
        assertEquals(29, vars[1]);
        assertEquals("tune of animation 0", 5, Game.canvas.soundPlayer.currentSound);
        setTimer(7000); // 5.5 s into animation 0: the first run across the lane
        assertTrue(Emulator.waitForPaints(3));
        BufferedImage run = Emulator.screenshot("animation");
        assertTrue(Emulator.waitForPaints(4));
        assertTrue("the animation moves", laneDiffers(run, Emulator.screenshot("animation-later")));
        // With 300 ms left, the animation ends within a few frames.
        setTimer(300);
        skipWaitsUntil("level index 2 in play", new Game.Condition() {
            public boolean holds() {
                return vars[3] == 10 && vars[25] == 2;
            }
        });
        assertEquals("frame wait restored", 50, vars[86]);

        // Jumps to level index 4, whose clearing plays act 1.
        vars[25] = 4;
        clearLevel(4);
        waitForAnimation();
        assertEquals("tune of animation 1", 6, Game.canvas.soundPlayer.currentSound);
        setTimer(300);
        skipWaitsUntil("level index 5 in play", new Game.Condition() {
            public boolean holds() {
                return vars[3] == 10 && vars[25] == 5;
            }
        });
    }
}
