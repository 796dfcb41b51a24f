/*
 * Shared helpers for tests that run inside the emulated phone: key presses timed in frames,
 * polling waits with time limits, and reflective access to private fields and methods of game
 * objects. Changes to game state go through whilePaused, which sets the canvas's hidden flag so
 * the frame thread skips frames while the test thread works, and clears it even when the action
 * throws. Higher helpers chain these. toMainMenu walks the start screens, newGame calls the menu's
 * switchScreen(1) and waits for the field, and markPaid writes the GAME_OOOOPP record store.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Assert;
import org.junit.runner.RunWith;

/**
 * Base of the game tests: each test runs in a fresh phone (see Phone) and drives the running game as a
 * user would, with key presses, while the game's own frame thread runs.
 */
@RunWith(Phone.class)
public abstract class PhoneTest {
    /**
     * Negative key codes passed straight to the canvas's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** A condition polled while the game runs. */
    protected interface Check {
        boolean ok() throws Exception;
    }

    protected static GameCanvas canvas() {
        return GameCanvas.instance;
    }

    /** Presses and releases a key, holding it for a few frames so that the frame thread sees it. */
    protected static void press(int keyCode) {
        canvas().keyPressed(keyCode);
        // frames(2) sleeps 160 ms, long enough for at least one frame's input step to see the key
        // before it is released.
        frames(2);
        canvas().keyReleased(keyCode);
        frames(2);
    }

    protected static void frames(int n) {
        try {
            // A frame is taken as 80 ms of wall time, so frames(6) sleeps 480 ms; this is not tied
            // to the game's own frame counter.
            Thread.sleep(n * 80L);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to 20 s for the check to hold. */
    protected static void await(String what, Check check) throws Exception {
        await(what, 20, check);
    }

    protected static void await(String what, int seconds, Check check) throws Exception {
        // The deadline is tested only after a failed check, so a check that holds at once passes
        // even with a zero limit; polling is every 20 ms, and 20 seconds gives a deadline 20000 ms
        // from now.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Work done on the game's objects from the test thread. */
    protected interface Action {
        void run() throws Exception;
    }

    /** Runs the action while the frame thread skips its frames, as it does while the phone hides the game. */
    protected static void whilePaused(Action action) throws Exception {
        set(canvas(), "hidden", Boolean.TRUE);
        // Two frames after setting hidden give a frame already under way time to finish before the
        // action touches game objects.
        frames(2);
        try {
            action.run();
        } finally {
            set(canvas(), "hidden", Boolean.FALSE);
        }
    }

    /** Calls a method, private ones included, by name and argument count. */
    protected static Object call(Object owner, String name, Object... args) throws Exception {
        // A Class argument means a static call: the search starts in that class and invoke gets a
        // null target.
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Only name and argument count are matched, and the first match wins, with a class
                // searched before its superclasses; overloads with the same count are not told
                // apart, and primitive parameters take boxed arguments through invoke's unboxing.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(owner instanceof Class ? null : owner, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    protected static void set(Object owner, String name, Object value) throws Exception {
        // Same search as call: with a Class the field is static and set on null, and the nearest
        // declaring class wins, so a subclass field hides a superclass one of the same name.
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(owner instanceof Class ? null : owner, value);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Reads a field, private ones included, of an object or (with a Class) a class. */
    protected static Object get(Object owner, String name) throws Exception {
        // Walks up until some class declares the name; when no class up to Object has it, the
        // exception from that last lookup is thrown.
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    protected static int screen() throws Exception {
        // screenState is an int field of the canvas, so the reflective read comes back boxed as
        // Integer.
        return ((Integer) get(canvas(), "screenState")).intValue();
    }

    /**
     * Waits for the given screen state (0 music prompt, 1 splash, 2 menu, 3 field, 4 battle, 5 intro, 99 loader)
     * and, for a screen with its own object, for that object to be built.
     */
    protected static void awaitScreen(final int state) throws Exception {
        // Indexed by state; slot 0 is never read because states 0 and 99 are checked by number
        // only, and any other state above 5 would throw ArrayIndexOutOfBoundsException inside the
        // check.
        final Class<?>[] screens = {null, SplashScreen.class, MainMenuScreen.class, StoryScreen.class,
            BattleScreen.class, IntroScene.class};
        await("screen " + state, new Check() {
            public boolean ok() throws Exception {
                return screen() == state && (state == 0 || state == 99 || screens[state].isInstance(canvas().currentScreen));
            }
        });
    }

    /** From the start: music off at the prompt, splash, intro skipped with fire, loader, main menu. */
    protected static MainMenuScreen toMainMenu() throws Exception {
        awaitScreen(0);
        press(SOFT_RIGHT);
        awaitScreen(5);
        press(FIRE);
        awaitScreen(2);
        return (MainMenuScreen) canvas().currentScreen;
    }

    /**
     * Starts a new game behind the licence check: from the main menu, the call that entry 0 makes when the
     * check passes (MainMenuScreen.switchScreen(1)); then waits for the field.
     */
    protected static StoryScreen newGame() throws Exception {
        final MainMenuScreen menu = toMainMenu();
        whilePaused(new Action() {
            public void run() throws Exception {
                // switchScreen(1) is called on the menu directly, inside whilePaused, so the frame
                // thread does not run the menu at the same moment.
                call(menu, "switchScreen", Integer.valueOf(1));
            }
        });
        awaitScreen(3);
        return (StoryScreen) canvas().currentScreen;
    }

    protected static MapObject hero() {
        // Read through StoryScreen's static getSprite, so it always gives sprite 0 of the current
        // story screen.
        return StoryScreen.getSprite(0);
    }

    /** The key held for exactly one frame's input step (taken while the frame thread waits), then 6 frames. */
    protected static void tap(final int key) throws Exception {
        whilePaused(new Action() {
            public void run() {
                // With the frame thread paused, handleInput runs exactly once between press and
                // release, so the key counts for one input step only; the six frames after let
                // that step's move finish.
                canvas().keyPressed(key);
                canvas().currentScreen.handleInput();
                canvas().keyReleased(key);
            }
        });
        frames(6);
    }

    /** Paints the screen once on the test thread, so that a fault in drawing fails the test. */
    protected static void draw() throws Exception {
        whilePaused(new Action() {
            public void run() throws Exception {
                // paint gets the graphics of a fresh 240x320 image, the phone's screen size, and
                // runs on the test thread, so an exception in drawing reaches the test instead of
                // the frame thread.
                call(canvas(), "paint", javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
            }
        });
    }

    /** What a test alone may do: write the payment counters (GAME_OOOOPP) as if fees had been paid. */
    protected static void markPaid(final byte[] counters) throws Exception {
        whilePaused(new Action() {
            public void run() throws Exception {
                // Open, write, writeRecords and close run in this order within one pause, so the
                // game never reads the store half written.
                SaveStore.open("GAME_OOOOPP", true);
                SaveStore.writeByteArray(counters);
                SaveStore.writeRecords();
                SaveStore.close();
                SaveStore.reset();
            }
        });
    }
}
