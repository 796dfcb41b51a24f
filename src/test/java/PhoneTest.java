import java.lang.reflect.Field;

import org.junit.Assert;
import org.junit.runner.RunWith;

/**
 * Base of the game tests: each test runs in a fresh phone (see Phone) and drives the running game as a
 * user would, with key presses, while the game's own frame thread runs.
 */
@RunWith(Phone.class)
public abstract class PhoneTest {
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
        frames(2);
        canvas().keyReleased(keyCode);
        frames(2);
    }

    protected static void frames(int n) {
        try {
            Thread.sleep(n * 80L);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to 20 s for the check to hold. */
    protected static void await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Reads a field, private ones included, of an object or (with a Class) a class. */
    protected static Object get(Object owner, String name) throws Exception {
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
        return ((Integer) get(canvas(), "screenState")).intValue();
    }

    /** Waits for the given screen state (0 music prompt, 1 splash, 2 menu, 3 field, 4 battle, 5 intro). */
    protected static void awaitScreen(final int state) throws Exception {
        await("screen " + state, new Check() {
            public boolean ok() throws Exception {
                return screen() == state && (state == 0 || canvas().currentScreen != null);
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
}
