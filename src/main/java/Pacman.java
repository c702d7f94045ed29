import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas, makes it current and starts its thread.
 */
public class Pacman extends MIDlet
{
    /** The game canvas, set before its thread starts. */
    public static GameCanvas canvas;

    protected void startApp()
    {
        // A canvas of this MIDlet already exists when the application resumes.
        if (canvas == null || canvas.midlet != this) {
            // Menu pages 0..25.
            Menu.initLists(26);
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            // canvas is assigned above, before its thread starts.
            new Thread(canvas).start();
        } else {
            // On resume the existing canvas is shown again and no second thread is started.
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp()
    {
        canvas.pause();
    }

    protected void destroyApp(boolean unconditional)
    {
        canvas.stopRunning();
    }
}
