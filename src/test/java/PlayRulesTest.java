import static org.junit.Assert.*;

import java.util.Random;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of play on maze 0, through the canvas's own frame methods, its thread stopped. */
public class PlayRulesTest {
    /**
     * The game's own static state: writes here change the running game.
     */
    static final int[] v = GameCanvas.gameVars;
    static GameCanvas c;

    @BeforeClass
    public static void levelZeroLoadedThenTheThreadStopped() throws Exception {
        c = Game.start();
        Game.toTitle(true);
        Emulator.hold(-5);
        Game.waitForState(10);
        // With the frame thread stopped, only the calls made by these tests move the game.
        c.stopRunning();
        Game.thread.join(10000);
    }

    /** Level 0 from the title, its round brought to play (round state 24) as the frames bring it. */
    static void newRound() {
        v[13] = 0; // as play() leaves it after an eaten ghost's pause
        Game.call("initStage");
        // Round states 0, 1 and 2 stepped once each, in the order the frames take them.
        for (int state = 0; state < 3; state++) {
            v[1] = state;
            Game.call("updateGameState");
        }
    }

    static void player(int x, int y, int dir) {
        v[16] = x;
        v[17] = y;
        // Current and desired direction equal, so no turn is waiting.
        v[20] = c.desiredDirs[4] = dir;
    }

    /** Ghost i at (x, y) heading dir in that mode (ghostState[8]), due a step; the others held. */
    static int[] ghost(int i, int x, int y, int dir, int mode) {
        // Every ghost first put in mode 0, so only ghost i moves.
        for (int j = 0; j < 4; j++) {
            c.ghostState[j][8] = 0;
        }
        int[] g = c.ghostState[i];
        g[0] = x;
        g[1] = y;
        g[5] = dir;
        g[8] = mode;
        g[7] = 1;
        g[14] = g[10] = 0;
        g[13] = 31; // 31 + 24 of speed: a step
        return g;
    }

    static void run(String method, int times) {
        for (int i = 0; i < times; i++) {
            Game.call(method);
        }
    }

    @Test
    public void moversTurnOnCellCentresStopAtWallsAndWrapThroughTheTunnel() {
        newRound();
        // Cell centres lie at 8 * cell + 4: column 6 is x 52, row 14 is y 116, row 23 is y 188.
        player(60, 188, 2); // row 23, heading for the wall at column 5
        run("updateChaser", 40);
        assertEquals(52, v[16]); // the centre of column 6
        c.desiredDirs[4] = 3;
        // The turn upward is taken only on a cell centre.
        run("updateChaser", 4);
        assertEquals(3, v[20]);
        assertTrue(v[17] < 188);
        v[16] = 54; // off the centre line, a vertical move pulls it back
        run("updateChaser", 4);
        assertEquals(52, v[16]);

        player(52, 132, 3); // ghost 0 chases the player from the junction of column 6 and row 14
        int[] g = ghost(0, 50, 116, 0, 2);
        Game.call("updateUnits");
        assertEquals(0, g[5]); // no turn off a centre
        // The step counter refilled, so the next call makes exactly one more step.
        g[13] = 31;
        Game.call("updateUnits");
        assertEquals(1, g[5]); // down, at the centre

        player(246, 116, 0); // row 14, x kept in [8, 8 + 30 * 8): out on the right, in on the left
        run("updateChaser", 4);
        assertTrue(v[16] < 16);
        g = ghost(0, 10, 116, 2, 1); // and the other way
        run("updateUnits", 2);
        assertTrue(g[0] > 240);
        assertEquals(g[0] - 240, g[2]);
    }

    @Test
    public void ghostsLeaveTheHouseByTheDoorAndEyesGoBackIn() {
        newRound();
        int[] g = c.ghostState[2]; // the left slot of the house
        for (int i = 0; i < 200; i++) {
            Game.call("updateUnits");
            assertEquals(5, g[8]); // up and down, until released
            assertTrue(g[1] >= 110 && g[1] <= 122);
        }
        // The release the dot counts give: ghostState[i][11] set to 1.
        g[11] = 1;
        assertEquals(" 5 6 7 1", house(g));
        assertEquals(92, g[1]); // out above the door at (13, 12), x 108, and a step on to the left
        assertEquals(106, g[0]);
        g[0] = 52; // eaten at (6, 23), as updateEnemies leaves it
        g[1] = 188;
        g[8] = 11;
        g[7] = 0;
        assertEquals(" 11 4 8 9 5 6 7 1", house(g));
    }

    /** Runs ghost g until it is out of the house and no eyes; returns the modes it went through. */
    static String house(int[] g) {
        StringBuffer modes = new StringBuffer(" " + g[8]);
        // At least one call, then on while g[14] is 1 or g[7] is 3; 3000 calls at most, so a ghost
        // that never gets out ends the test instead of hanging it.
        for (int i = 0; i < 3000 && (i == 0 || g[14] == 1 || g[7] == 3); i++) {
            Game.call("updateUnits");
            // A mode is added only when it changes, so repeats fold into one entry.
            if (!modes.toString().endsWith(" " + g[8])) {
                modes.append(" " + g[8]);
            }
        }
        return modes.toString();
    }

    @Test
    public void energizerFrightensForTheLevelTimeAndEatenGhostsScoreInAChain() {
        newRound();
        int score = v[11];
        player(16, 188, 2); // the energizer at (1, 23)
        run("updateChaser", 2);
        assertEquals(score + 5, v[11]);
        run("updateUnits", 3);
        int[] chain = {20, 40, 80, 160}; // 200, 400, 800, 1600
        for (int i = 0; i < 4; i++) {
            int[] g = c.ghostState[i];
            assertEquals(2, g[7]);
            // Fright time is 600 times the level's fourth parameter.
            assertEquals(600 * c.levelParams[4], g[12]);
            g[0] = v[16];
            g[1] = v[17];
            g[14] = 0;
            score = v[11];
            Game.call("updateEnemies");
            assertEquals(score + chain[i], v[11]);
            assertEquals(1, v[13]); // play stops while the score shows
            // Play restarted, so the next ghost can be eaten.
            v[13] = 0;
        }
        player(12, 36, 3); // the energizer at (1, 3) starts a new chain
        run("updateChaser", 4);
        assertEquals(0, v[30]);
    }

    @Test
    public void ghostsComeOutByDotCountsAndByTime() {
        newRound(); // level 0: ghost 1 at once, then at 30 and 60 dots (row 0); after a lost life 7, 17, 32 (row 10)
        v[87] = 0; // frames without board steps
        int[] counts = {30, 60, -1, 7, 17, 32};
        for (int i = 0; i < 6; i++) {
            // -1 marks the lost life; the counts after it are the ones used after a death.
            if (counts[i] < 0) { // a life lost
                v[1] = 1;
                v[38] = 2;
                Game.call("updateGameState");
                // Past the marker, so the count after it is tested in this same pass.
                i++;
            }
            int out = v[12];
            // One dot short of the count releases nothing; the count itself releases one more
            // ghost.
            v[5] = counts[i] - 1;
            Game.call("stepStateMachine");
            assertEquals(out, v[12]);
            v[5] = counts[i];
            Game.call("stepStateMachine");
            assertEquals(out + 1, v[12]);
            assertEquals(1, c.ghostState[out + 1][11]);
        }
        v[12] = v[5] = 0; // 4 s without a dot on levels 0 and 1, 3 s later on
        for (int level = 0; level < 3; level += 2) {
            v[25] = level;
            // One millisecond short of the limit: 4 s up to level 1, 3 s from level 2.
            v[29] = level < 2 ? 3999 : 2999;
            Game.call("stepStateMachine");
            // The release at level 0 carries over, so level / 2 ghosts are out before each pass.
            assertEquals(level / 2, v[12]);
            v[29]++;
            Game.call("stepStateMachine");
            assertEquals(level / 2 + 1, v[12]);
        }
        Game.call("setActiveGhosts"); // from level 2 on, all three are out from the start
        assertEquals(3, v[12]);
    }

    @Test
    public void ghostsSwitchScatterAndChaseByTheClockAndEachChasesByItsOwnRule() {
        newRound();
        v[87] = 0;
        v[32] = 6999; // level 0 chases from 7 s
        Game.call("stepStateMachine");
        assertEquals(1, c.ghostState[0][8]);
        v[32] = 7000;
        Game.call("stepStateMachine");
        assertEquals(2, c.ghostState[0][8]);
        assertEquals(1, c.ghostState[0][10]); // turns round

        // From the junction of column 6 and row 14, heading right; the player two cells below, heading up.
        player(52, 132, 3);
        assertEquals(1, chase(0, 0)); // to the player
        assertEquals(3, chase(1, 0)); // to three cells ahead of the player
        assertEquals(0, chase(2, 12)); // to the point opposite ghost 0, at (1, 16): (11, 16)
        c.desiredDirs[3] = 3;
        assertEquals(3, chase(3, 0)); // near the player it wanders
        player(52, 188, 3);
        assertEquals(1, chase(3, 0)); // far from it, to the player
    }

    static int chase(int i, int x0) {
        int[] g = ghost(i, 52, 116, 0, 2);
        // Ghost 0's place sets ghost 2's target; when i is 0 it is the moving ghost itself, kept
        // at the junction.
        c.ghostState[0][0] = i == 0 ? 52 : x0;
        c.ghostState[0][1] = i == 0 ? 116 : 132;
        Game.call("updateUnits");
        return g[5];
    }

    @Test
    public void theRecordIsSaveDataThenTheNameAndIsReadBackAtStart() throws Exception {
        byte[] record = Game.record();
        assertEquals(52, record.length); // first start: 50 bytes, then the empty name
        assertEquals(2, record[0]); // sound on
        assertEquals(0, record[35]); // English
        assertEquals(' ', record[49]); // the last of 7 blank name characters
        GameCanvas.saveData[0] = 1;
        GameCanvas.saveData[3] = 0x10; // best score 4321, in tens
        // High byte first: 0x10 * 256 + 0xE1 = 4321.
        GameCanvas.saveData[4] = (byte) 0xE1;
        Game.call("saveRecord");
        // Cleared, so only reading the record back can bring the values back.
        java.util.Arrays.fill(GameCanvas.saveData, (byte) 0);
        Game.call("syncSaveRecord");
        assertEquals(1, v[40]);
        Game.call("startGame");
        assertEquals(4321, v[47]);
    }

    @Test
    public void bonusItemComesInCirclesTheHouseLeavesAndScoresWhenCaught() {
        newRound();
        player(52, 188, 2); // held by the wall, far from the item's way
        c.random = new Random(0); // entry path 0, across the tunnel edge; exit path 0
        v[4] = GameCanvas.cellPositions[3][0] - 1; // the dot of column 6 makes the first count
        int[] k = c.counters;
        run("updateChaser", 2);
        // Waypoints are in cells; << 3 turns them into pixels (times 8).
        assertEquals(c.pathWaypoints[0][0][0][0] << 3, k[1]);
        boolean wrapped = false;
        int corners = 0;
        for (int i = 0; i < 20000 && GameCanvas.chaseMode == 2; i++) {
            int x = k[1];
            int phase = k[7];
            Game.call("updateChaser");
            // A jump from x 246 or more to below 16 is the pass through the tunnel.
            wrapped |= x >= 246 && k[1] < 16;
            if (k[7] == 1 && (k[1] == 72 || k[1] == 144) && (k[2] == 88 || k[2] == 136)) {
                // Corner to bit: x 72 or 144 gives 0 or 1, y 88 or 136 adds 0 or 2; (144, 136)
                // sets bit 3, so all four make 15.
                corners |= 1 << (k[1] / 144 + k[2] / 136 * 2);
            }
            // The item's phase never goes back.
            assertTrue(k[7] >= phase);
        }
        assertTrue(wrapped);
        assertEquals(15, corners); // it went round the house
        assertEquals(2, k[7]);
        assertEquals(c.altPathWaypoints[0][0][1][0] << 3, k[1]); // gone at the end of the exit path
        assertEquals(0, GameCanvas.chaseMode);

        v[4] = GameCanvas.cellPositions[3][1]; // the second count
        int score = v[11];
        run("updateChaser", 2);
        v[16] = k[1];
        v[17] = k[2];
        run("updateChaser", 2);
        assertEquals(3, GameCanvas.chaseMode); // caught
        // Scores are kept in tens: the item is worth 10 times the level's fifth parameter.
        assertEquals(score + 10 * c.levelParams[5], v[11]);
        assertEquals(1, v[88]); // its score shown
        assertEquals(1, c.soundPlayer.currentSound);
    }
}
