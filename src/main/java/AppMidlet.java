/*
 * Entry point of the game: the constructor publishes itself through the static instance field, and
 * startApp shows a single GameCanvas, created only once, on every start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: the MIDlet the phone runs. It shows one GameCanvas, which runs the whole game.
public final class AppMidlet extends MIDlet
{
    public static AppMidlet instance;
    private GameCanvas canvas;

    public AppMidlet()
    {
        instance = this;
    }

    protected void startApp()
    {
        if(canvas == null)
            canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }
}
