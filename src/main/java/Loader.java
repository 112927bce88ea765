/**
 * Loads what play needs on its own thread while the loading bar runs, then clears loading.
 */
public class Loader
    implements Runnable
{

    public static volatile boolean loading;
    public static int targetState;
    private MainCanvas canvas;

    public Loader(MainCanvas mainCanvas)
    {
        canvas = mainCanvas;
    }

    public void run()
    {
        try
        {
            canvas.loadUiImages();
            MainCanvas.level.load(canvas.selectedIndex);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        loading = false;
    }
}
