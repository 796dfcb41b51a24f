/*
 * Gives every test method its own emulated phone. For each child it starts MicroEmulator's
 * headless device on the game and test class folders and takes the class loader of the started
 * MIDlet. It loads the test class again through that loader and runs only that one method with a
 * plain runner. The phone's game loop is stopped afterwards, whether the test passed or not. The
 * loader is patched first so that JUnit and Hamcrest classes come from the outer runner's loader,
 * which the nested runner needs to see the same annotations and report to the same notifier.
 */
import java.io.File;
import java.util.HashSet;

import org.junit.runner.manipulation.Filter;
import org.junit.runner.manipulation.NoTestsRemainException;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs each test method in a fresh phone: MicroEmulator (headless, 240x320, memory RMS) starts the game
 * from target/classes through its MIDlet class loader, and the test class is loaded by that same loader,
 * so the test drives the real game classes and their resource look-ups work as on the host.
 */
public class Phone extends BlockJUnit4ClassRunner {
    public Phone(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void runChild(FrameworkMethod method, RunNotifier notifier) {
        // A new phone per method means the game's static state starts fresh each time; the finally
        // block always stops it again.
        ClassLoader game = start();
        try {
            // The test class is loaded anew by the game's loader, so its references to game
            // classes resolve to the classes of the running game.
            BlockJUnit4ClassRunner inPhone = new BlockJUnit4ClassRunner(game.loadClass(getTestClass().getName()));
            // The filter keeps only the method this child stands for; NoTestsRemainException would
            // mean the description did not match in the reloaded class.
            inPhone.filter(Filter.matchMethodDescription(describeChild(method)));
            inPhone.run(notifier);
        } catch (ClassNotFoundException | InitializationError | NoTestsRemainException e) {
            throw new IllegalStateException(e);
        } finally {
            stop(game);
        }
    }

    private static ClassLoader start() {
        // Both folders can be moved with the system properties game.classes and test.classes; the
        // defaults are the usual Maven output folders.
        String classes = new File(System.getProperty("game.classes", "target/classes")).getAbsolutePath();
        String tests = new File(System.getProperty("test.classes", "target/test-classes")).getAbsolutePath();
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", classes,
                "--appclasspath", tests, "Game_Midlet"});
        // The started MIDlet's loader is the one that loaded the game from the app class paths
        // given above.
        ClassLoader game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        try {
            // JUnit comes from the test runner's loader, so that the game's loader sees the same annotations.
            java.lang.reflect.Field byParent = game.getClass().getDeclaredField("noPreporcessingNames");
            byParent.setAccessible(true);
            // The replacement set reports every org.junit., junit. or org.hamcrest. name as
            // contained, on top of its own entries, so those classes are left to the parent
            // loader; it starts empty, so any names the field held before are dropped.
            byParent.set(game, new HashSet<Object>() {
                @Override
                public boolean contains(Object name) {
                    return ((String) name).startsWith("org.junit.") || ((String) name).startsWith("junit.")
                            || ((String) name).startsWith("org.hamcrest.") || super.contains(name);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return game;
    }

    /** Ends the game loop of this phone, so that the next test's phone runs alone. */
    private static void stop(ClassLoader game) {
        try {
            // Clearing GameCanvas's private running flag lets its frame loop end, and the 300 ms
            // sleep gives the thread time to see it before the next phone starts; if the sleep is
            // interrupted the flag is already cleared and the interrupt status is restored.
            Class<?> canvas = game.loadClass("GameCanvas");
            Object instance = canvas.getField("instance").get(null);
            java.lang.reflect.Field running = canvas.getDeclaredField("running");
            running.setAccessible(true);
            running.setBoolean(instance, false);
            Thread.sleep(300);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
