import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The animation between levels (screen state 13). start(k) picks act k and plays its tune;
 * paint draws a clapperboard title card and then two runs across the lane at y = lane, placed
 * by the time elapsed from GameCanvas.gameVars[85], which the frame loop counts down from
 * speedTable[k] to 0.
 */
public class GameEngine
{
    /** Length of the title card in ms; the chase fills the rest. */
    private static final int CARD_TIME = 2500;
    /** Time in ms at which the clapper arm shuts. */
    private static final int CLAP_TIME = 1500;
    /** cb.png glyphs: board 0, open arm 1, shut arm 2, act titles and act numbers. */
    private static final int[] TITLES = {3, 6, 8};
    private static final int[] NUMBERS = {4, 7, 9};

    private final GameCanvas canvas;
    private final int lane;
    private final int width;
    private final int height;
    private final SoundPlayer sound;
    private int act;

    public GameEngine(GameCanvas canvas, int lane, int width, int height, SoundPlayer sound)
    {
        this.canvas = canvas;
        this.lane = lane;
        this.width = width;
        this.height = height;
        this.sound = sound;
    }

    public void start(int k)
    {
        act = k;
        // Tune 5 for act 0, 6 for act 1, 7 for act 2.
        sound.play(5 + k);
    }

    public boolean isFinished()
    {
        return GameCanvas.gameVars[85] <= 0;
    }

    public void paint(Graphics g)
    {
        int total = GameCanvas.speedTable[act];
        // With a total of 10000 and 4000 left, t is 6000. That is past the card, run is 3750, and
        // 6000 - 2500 = 3500 is still the first run.
        int t = total - GameCanvas.gameVars[85];

        // Only the band around the lane is redrawn; the HUD above and below stays.
        int top = lane - 36;
        // 62 rows, from lane - 36 to lane + 25.
        g.setClip(0, top, width, 62);
        g.setColor(0x000000);
        g.fillRect(0, top, width, 62);

        if (t < CARD_TIME)
        {
            drawCard(g, t);
        }
        else
        {
            // Two runs of equal length: the first to the right, the second back to the left.
            t -= CARD_TIME;
            // Each run gets half of the time left after the card.
            int run = (total - CARD_TIME) >> 1;
            boolean back = t >= run;
            if (back)
            {
                t -= run;
            }
            drawRun(g, t, run, back);
        }

        // drawScoreHud draws after this on the first frame, anywhere on the screen.
        g.setClip(0, 0, width, height);
    }

    private void drawCard(Graphics g, int t)
    {
        int boardWidth = GameCanvas.getGlyphWidth(0);
        int armWidth = GameCanvas.getGlyphWidth(1);
        // Centres the arm, a 4 pixel gap and the title across the width.
        int x = (width - (armWidth + 4 + GameCanvas.getGlyphWidth(TITLES[act]))) >> 1;
        int y = lane - 22;

        canvas.drawFontGlyph(g, t < CLAP_TIME ? 1 : 2, x, y);
        canvas.drawFontGlyph(g, 0, x + 1, y + 10);
        // Centres the act number on the board.
        canvas.drawFontGlyph(g, NUMBERS[act], x + 1 + ((boardWidth - GameCanvas.getGlyphWidth(NUMBERS[act])) >> 1), y + 14);
        canvas.drawFontGlyph(g, TITLES[act], x + armWidth + 4, y + 14);
    }

    /**
     * One run across the lane. The leader goes from 8 px before the first edge to 56 px past the
     * other in run ms; the others follow at a distance behind it.
     */
    private void drawRun(Graphics g, int t, int run, boolean back)
    {
        // 0 on the first run and 2 on the way back; it picks the player frame row and the ghost
        // sprite pair, 23 and 24 or 27 and 28.
        int dir = back ? 2 : 0;
        // Goes from -8 at t = 0 to width + 56 at t = run; with width 128 and t = run / 2, lead is
        // 88.
        int lead = -8 + t * (width + 64) / run;
        // step flips every 120 ms; phase cycles 0 to 3, one frame per 60 ms.
        int step = (t / 120) & 1;
        int phase = (t / 60) & 3;

        switch (act)
        {
            case 0:
                // A ghost chases the player and closes in.
                drawPlayer(g, lead, dir, phase, back);
                // The ghost starts 30 pixels behind and gains 16 over the run.
                drawCentred(g, 23 + dir * 2 + step, lead - 30 + t * 16 / run, 0, back);
                break;
            case 1:
                if (!back)
                {
                    // A ghost chases the player off the screen ...
                    drawPlayer(g, lead, dir, phase, back);
                    drawCentred(g, 23 + dir * 2 + step, lead - 22, 0, back);
                }
                else
                {
                    // ... and the player comes back chasing it, frightened.
                    drawCentred(g, 71 + step, lead, 0, back);
                    // The player starts 30 pixels behind the ghost and gains 20 over the run.
                    drawPlayer(g, lead - 30 + t * 20 / run, dir, phase, back);
                }
                break;
            default:
                // The bonus item hops ahead, the player after it and a ghost after the player.
                drawCentred(g, 75 + canvas.levelParams[0], lead, -2 * ((t / 150) & 1), back);
                drawPlayer(g, lead - 18, dir, phase, back);
                drawCentred(g, 23 + dir * 2 + step, lead - 36, 0, back);
                break;
        }
    }

    /** Screen x of a point at distance along from the run's starting edge. */
    private int screenX(int along, boolean back)
    {
        // On the way back, along is counted from the right edge.
        return back ? width - along : along;
    }

    /** A g.png sprite centred on the lane, moved down by dy. */
    private void drawCentred(Graphics g, int id, int along, int dy, boolean back)
    {
        // Four ints per sprite; the third and fourth are halved to centre it, as its width and
        // height.
        int i = (id << 2) + 2;
        canvas.drawSprite(g, id, screenX(along, back) - (GameCanvas.spriteRegions[i] >> 1),
                lane + dy - (GameCanvas.spriteRegions[i + 1] >> 1));
    }

    /** A player frame from ms.png, centred on the lane as drawPlayerFrame does. */
    private void drawPlayer(Graphics g, int along, int dir, int phase, boolean back)
    {
        int size = GameCanvas.playerFrameSize;
        // Anchor 20 is TOP|LEFT, so the centring is done by hand above.
        g.drawRegion(canvas.playerImage, GameCanvas.playerFrames[dir][phase] * size, 0, size, size,
                Sprite.TRANS_NONE, screenX(along, back) - (size >> 1), lane - (size >> 1), 20);
    }
}
