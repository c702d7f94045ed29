import java.util.Vector;

/**
 * Stand-in for the phone platform's services library. It reports modules 0 (more games),
 * 1 (online ranking) and 3 (trial and purchase) as present, keeps the ranking in memory, and
 * answers every purchase request as not completed. Replies go to GameCanvas.handleMenuResult
 * on the caller's thread, before dispatch returns.
 */
public class Resources
{
    /** The one instance. */
    public static Resources strings = new Resources();

    /** Set only by a test: the copy counts as bought and the trial module is gone. */
    public static boolean paid = false;

    /** Receives the replies; the canvas sets this in initGame. */
    public GameCanvas canvas;

    /** Texts (3, n); keys 3 and 7 are never asked for. */
    private static final String[] TEXTS = {
        "TRIAL LIMIT REACHED.\nBUY THE FULL GAME TO PLAY ON.",
        "THE FULL GAME HAS NOT BEEN BOUGHT.\nCHOOSE BUY TO GET IT.",
        "THE FULL GAME HAS EVERY LEVEL.\nPRESS OK TO BUY IT.",
        null,
        "MENU",
        "START GAME",
        "BUY FULL GAME",
        null,
        "BUY"
    };

    /** Reply to a purchase request. */
    private static final String NOT_BOUGHT = "THE PURCHASE WAS NOT COMPLETED.\nTHIS IS STILL THE TRIAL.";

    /** Ranking rows, best first: names and their scores (Integer). */
    private Vector names = new Vector();
    private Vector scores = new Vector();

    /** True when the module is present. */
    public boolean applyLayer(int module)
    {
        if (module == 3) {
            return !paid;
        }
        return module == 0 || module == 1;
    }

    /** (3, 0) is the level cap of the trial: level indexes 0..5 can be played. */
    public long readNumber(int module, int key)
    {
        if (module == 3 && key == 0) {
            return 6;
        }
        return 0;
    }

    public String getString(int module, int key)
    {
        if (module == 3) {
            return TEXTS[key];
        }
        return null;
    }

    /**
     * Kind 0: more games, nothing to show. Kind 1: ranking, {mode, name, score, rows[, 0]}, mode 0
     * registers and uploads, 1 uploads and fetches, 2 only fetches. Kind 3: {2} purchase request.
     */
    public void dispatch(int kind, Object[] args)
    {
        if (kind == 1) {
            rank(((Integer) args[0]).intValue(), (String) args[1], ((Integer) args[2]).intValue(),
                ((Integer) args[3]).intValue());
        } else if (kind == 3) {
            canvas.handleMenuResult(3, 0, NOT_BOUGHT);
        }
    }

    /** Stores an upload and answers "ownRank,count,rank,name,score,...", or 4 for a bad name, 2 for a failure. */
    private void rank(int mode, String name, int score, int rows)
    {
        if (mode != 2) {
            if (name == null || name.length() < 3) {
                canvas.handleMenuResult(1, 4, null);
                return;
            }
            if (score <= 0) {
                canvas.handleMenuResult(1, 2, null);
                return;
            }
            // One row a name, holding its best score.
            int i = names.indexOf(name);
            if (i == -1 || ((Integer) scores.elementAt(i)).intValue() < score) {
                if (i != -1) {
                    names.removeElementAt(i);
                    scores.removeElementAt(i);
                }
                int at = 0;
                while (at < scores.size() && ((Integer) scores.elementAt(at)).intValue() >= score) {
                    at++;
                }
                names.insertElementAt(name, at);
                scores.insertElementAt(new Integer(score), at);
            }
        }
        int count = Math.min(rows, names.size());
        StringBuffer text = new StringBuffer();
        // 0 when the name has no row.
        text.append(names.indexOf(name) + 1).append(',').append(count);
        for (int j = 0; j < count; j++) {
            text.append(',').append(j + 1).append(',').append(names.elementAt(j)).append(',').append(scores.elementAt(j));
        }
        canvas.handleMenuResult(1, 1, text.toString());
    }

    /** True while the screen is wider than tall: the phone is turned away from its default orientation. */
    public boolean isSuspended()
    {
        return canvas.getWidth() > canvas.getHeight();
    }
}
