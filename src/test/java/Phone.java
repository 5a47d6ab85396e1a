/*
 * Runs one MicroEmulator phone headless and lets tests act on it as a player would: key presses on
 * the current canvas, the focused screen's id, and reflective get, set and call on GameMidlet's
 * private statics. Each reflective access holds the GameMidlet class lock, which tests also take
 * when several reads must agree. The emulator starts once per JVM, so all tests share one MIDlet
 * and must leave it at the title menu.
 */
import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import org.microemu.app.Headless;

/** Test helper: one emulated phone running the MIDlet, pressed and read as a player would. */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    /**
     * Read and written only inside synchronized startAtTitle, so the emulator is launched once.
     */
    private static boolean started;

    /** Starts the MIDlet as the emulator starts it (once per test run) and waits for the title menu. */
    static synchronized void startAtTitle() throws Exception {
        if (!started) {
            started = true;
            // --rms memory keeps the record stores in memory; loading the MIDlet through the
            // system class loader lets reflection here reach the same GameMidlet class the MIDlet
            // runs.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMidlet"});
            waitScreen(0);
            press(FIRE);
            waitScreen(1);
            press(RIGHT_SOFT);
        }
        // Later calls only wait, so a test left away from the title menu fails here after 20 s.
        waitScreen(2);
    }

    // title -> Play -> first cup -> first course -> first car -> points -> the race (screen 14)
    static void toRace() throws Exception {
        startAtTitle();
        press(FIRE);
        waitScreen(10);
        press(FIRE);
        waitScreen(20);
        press(LEFT_SOFT);
        waitScreen(21);
        press(LEFT_SOFT);
        waitScreen(22);
        press(LEFT_SOFT);
        waitScreen(14);
    }

    static Object get(String name) throws Exception {
        Field f = GameMidlet.class.getDeclaredField(name);
        f.setAccessible(true);
        synchronized (GameMidlet.class) {
            return f.get(null);
        }
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameMidlet.class.getDeclaredField(name);
        f.setAccessible(true);
        synchronized (GameMidlet.class) {
            f.set(null, value);
        }
    }

    /** Calls a (private) static method of the game by name; the argument types are taken from the method found. */
    static Object call(String name, Object... args) throws Exception {
        for (java.lang.reflect.Method m : GameMidlet.class.getDeclaredMethods()) {
            // Matches by name and argument count only, so the first method with that count wins;
            // boxed arguments are unboxed by invoke.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                synchronized (GameMidlet.class) {
                    try {
                        return m.invoke(null, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // Rethrows the game's own exception or error, so the test sees it instead
                        // of the reflection wrapper.
                        if (e.getCause() instanceof Exception) {
                            throw (Exception) e.getCause();
                        }
                        throw (Error) e.getCause();
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The id of the screen that has the focus, -1 when none. */
    static int screen() throws Exception {
        int focused = ((Integer) get("focusedItem")).intValue();
        // focusedItem indexes screenIds, and a negative value means no screen has focus.
        return focused < 0 ? -1 : ((int[]) get("screenIds"))[focused];
    }

    static boolean settled() throws Exception {
        // A screen can already have focus while its transition or load still runs, so waitScreen
        // needs this as well.
        return ((Integer) get("animRemaining")).intValue() <= 0 && ((Integer) get("loadState")).intValue() != 1;
    }

    /** Waits until the screen with this id has the focus and no transition or load runs. */
    static void waitScreen(int id) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!(screen() == id && settled())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + id + " not reached; focused screen is " + screen());
            }
            Thread.sleep(20);
        }
        // The extra 200 ms gives the game's thread time to run before the next key arrives.
        Thread.sleep(200);
    }

    /** Presses and releases a key on the phone's canvas. */
    static void press(int keyCode) throws Exception {
        // The cast needs the game canvas to be current; the 100 ms after the press and after the
        // release let the game see each one separately.
        Clock canvas = (Clock) Display.getDisplay(GameMidlet.instance).getCurrent();
        canvas.keyPressed(keyCode);
        Thread.sleep(100);
        canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    private Phone() {
    }
}
