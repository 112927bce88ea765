/*
 * Starts the game in a headless emulator and reuses that one MIDlet across tests, launching a new
 * one only when the emulator's current MIDlet is no longer MyMIDlet.instance. canvas is the state
 * every helper shares, so start must run before press, get, set or call touch it. get, set and
 * call reach MainCanvas's private fields and int-taking methods by reflection. until polls a
 * condition every 20 ms and fails the test after 15 s. play builds on pick, and pick builds on
 * menu, so each starts from the menu wheel at rest.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Display;
import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the game the way the emulator does, headless, and drives it through the canvas's own key
 * and pointer handlers, as a player would.
 */
class Game
{
    /**
     * Null until the first start; the reflective helpers read and write this instance.
     */
    static MainCanvas canvas;
    /** The addresses the game handed to the phone. */
    static final Vector requests = new Vector();

    /**
     * Returns the cached canvas while its MIDlet is still the emulator's current one; after a quit
     * it relaunches, and it registers the message listener only on the first launch so relaunches
     * add no second listener.
     */
    static MainCanvas start()
    {
        if(canvas != null && MIDletBridge.getCurrentMIDlet() == MyMIDlet.instance)
            return canvas;
        if(canvas == null)
            Message.addListener((level, title, text, throwable) -> requests.addElement(text));
        else
            set("exitConfirmed", false); // a quit phone process starts anew
        // Cleared first so the wait below sees the new MIDlet's startApp and not the old instance.
        MyMIDlet.instance = null;
        // A 360 x 640 screen; the system class loader makes the game's statics, which the tests
        // read directly, the same ones the test classes see.
        Headless.main(new String[] {"--resizableDevice", "360", "640", "--appclassloader", "system", "MyMIDlet"});
        until(() -> MyMIDlet.instance != null && Display.getDisplay(MyMIDlet.instance).getCurrent() instanceof MainCanvas);
        canvas = (MainCanvas)Display.getDisplay(MyMIDlet.instance).getCurrent();
        return canvas;
    }

    /**
     * True once the emulator has dropped this MIDlet and the canvas's running flag is false.
     */
    static boolean quit()
    {
        return MIDletBridge.getCurrentMIDlet() != MyMIDlet.instance && !(Boolean)get("running");
    }

    static void until(BooleanSupplier condition)
    {
        long end = System.currentTimeMillis() + 15000;
        while(!condition.getAsBoolean())
        {
            // Fails with "timed out" once the 15 s deadline passes without the condition holding.
            Assert.assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException e)
        {
            // Rethrown unchecked so callers and lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** A key held until the game takes it (or 400 ms), then released. */
    static void press(int keyCode)
    {
        // The game clears pressedKeys when it takes the key; the 400 ms cap covers keys it never
        // takes, and the 100 ms after release gives it time to act.
        canvas.keyPressed(keyCode);
        long end = System.currentTimeMillis() + 400;
        while((Integer)get("pressedKeys") != 0 && System.currentTimeMillis() < end)
            sleep(10);
        canvas.keyReleased(keyCode);
        sleep(100);
    }

    static Object get(String name)
    {
        try
        {
            // getDeclaredField with setAccessible reaches private fields; primitives come back
            // boxed, hence casts such as (Integer) at the callers.
            Field field = MainCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        }
        catch(ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    static int state(String name)
    {
        // For int fields only; any other type fails the cast.
        return (Integer)get(name);
    }

    static void set(String name, Object value)
    {
        try
        {
            Field field = MainCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            // value must match the field's type, e.g. Boolean false for a boolean field.
            field.set(canvas, value);
        }
        catch(ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    static void call(String name, int argument)
    {
        try
        {
            // Finds only methods with a single int parameter.
            Method method = MainCanvas.class.getDeclaredMethod(name, int.class);
            method.setAccessible(true);
            method.invoke(canvas, argument);
        }
        catch(ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    static boolean settled(int state)
    {
        // A state counts as reached only once fadeLevel is also back at 0, so a screen still
        // fading in is not settled.
        return state("state") == state && state("fadeLevel") == 0;
    }

    /** The menu wheel at rest, from wherever the game is. */
    static void menu()
    {
        start();
        // State 100 shows up mid-fade between screens, so each step waits it out first.
        until(() -> state("state") != 100);
        // On the sound question, the left soft key answers yes (mode 0) and moves on to the logo.
        if(state("state") == 0)
            press(-6);
        until(() -> state("state") != 100);
        if(state("state") == 2)
        {
            press(50);
            until(() -> state("state") != 100);
        }
        // Anywhere else, the wheel is forced back by reflection to subState 0, and to state 3 if
        // needed; the wait then also needs idleTicks above 5 before keys count.
        if(state("state") != 3 || state("subState") != 0 || state("cursor") != 0)
        {
            call("setSubState", 0);
            if(state("state") != 3)
                canvas.changeState(3);
        }
        until(() -> settled(3) && state("subState") == 0 && state("idleTicks") > 5);
    }

    /** Turns the wheel the short way to an entry and picks it. */
    static void pick(int entry)
    {
        menu();
        // Six entries: above 3, up (50) is pressed 6 - entry times, else down (56) entry times;
        // entry 5 takes one up press, entry 2 two down presses.
        int key = entry > 3 ? 50 : 56;
        for(int i = 0; i < (entry > 3 ? 6 - entry : entry); i++)
        {
            press(key);
            // Each turn must come to rest before the next press counts.
            until(() -> state("idleTicks") > 5 && !(Boolean)get("movingLeft") && !(Boolean)get("movingRight"));
        }
        Assert.assertEquals(entry, state("cursor"));
        press(-6);
    }

    /** Level n chosen in the level list, loaded and in play. */
    static Level play(int n)
    {
        // Entry 0 opens the level list; n down presses move to level n, and the left soft key
        // starts it.
        pick(0);
        for(int i = 0; i < n; i++)
            press(56);
        press(-6);
        until(() -> settled(4) && state("phase") == 0);
        return MainCanvas.level;
    }
}
