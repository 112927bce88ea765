import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it makes the one MainCanvas and shows it. MainCanvas reaches it
 * through instance to hand the site's address to the phone and to quit.
 */
public class MyMIDlet
    extends MIDlet
{

    public static MyMIDlet instance;
    private MainCanvas canvas;

    /**
     * A later startApp (after a pause) shows the same canvas again.
     */
    protected void startApp()
    {
        instance = this;
        if(canvas == null)
            canvas = new MainCanvas();
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public void quit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
