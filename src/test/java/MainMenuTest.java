/*
 * Walks the title prompt, the intro and each main-menu entry by key presses and pointer taps,
 * checking the menu's selected index, screen id, music setting and toasts. The helper `choose`
 * reaches the menu through `toMainMenu`, presses DOWN from entry 0 as many times as the entry's
 * index, then presses FIRE. Tests that need the menu all begin with it.
 */
import org.junit.Assert;
import org.junit.Test;

/** The start of the game and every entry of the main menu, as a user runs them. */
public class MainMenuTest extends PhoneTest {
    @Test
    public void leftSoftKeyAtThePromptTurnsMusicOn() throws Exception {
        awaitScreen(0);
        press(SOFT_LEFT);
        Assert.assertTrue(canvas().musicOn);
        // After either answer at the prompt the game moves on to screen state 5.
        awaitScreen(5);
    }

    @Test
    public void tapOnTheBottomRightButtonTurnsMusicOff() throws Exception {
        awaitScreen(0);
        // (220, 310) lies in the bottom-right corner of the 240 x 320 screen.
        canvas().pointerPressed(220, 310);
        awaitScreen(5);
        Assert.assertFalse(canvas().musicOn);
    }

    @Test
    public void introRunsThroughItsStagesToTheLoaderAndTheMenu() throws Exception {
        awaitScreen(0);
        press(SOFT_RIGHT);
        awaitScreen(5);
        IntroScene intro = (IntroScene) canvas().currentScreen;
        // Each stage takes a while, so both waits allow the longer limit of 180.
        await("the intro's last stage", 180, new Check() {
            public boolean ok() throws Exception {
                return ((Number) get(canvas().currentScreen, "stage")).intValue() == 2;
            }
        });
        await("the loader", 180, new Check() {
            public boolean ok() throws Exception {
                return screen() == 99;
            }
        });
        awaitScreen(2);
        // The menu is a new screen and not the intro instance.
        Assert.assertNotSame(intro, canvas().currentScreen);
    }

    @Test
    public void upAndDownMoveTheSelectionAndWrap() throws Exception {
        MainMenuScreen menu = toMainMenu();
        press(UP);
        // Selection starts at 0, and UP wraps to 5, the last of six entries; two DOWNs then go 5
        // to 0 to 1.
        Assert.assertEquals(5, get(menu, "selectedIndex"));
        press(DOWN);
        press(DOWN);
        Assert.assertEquals(1, get(menu, "selectedIndex"));
    }

    @Test
    public void musicSettingsToggleMusicAndGoBack() throws Exception {
        MainMenuScreen menu = choose(2);
        Assert.assertEquals(4, get(menu, "screenId"));
        press(UP);
        Assert.assertTrue(canvas().musicOn);
        press(DOWN);
        Assert.assertFalse(canvas().musicOn);
        press(SOFT_RIGHT);
        Assert.assertEquals(0, get(menu, "screenId"));
    }

    @Test
    public void helpAndAboutShowTheirTextsAndGoBack() throws Exception {
        MainMenuScreen menu = choose(3);
        Assert.assertEquals(3, get(menu, "screenId"));
        Assert.assertTrue(((ObjectList) get(MessageOverlay.class, "textLines")).size() > 0);
        press(SOFT_RIGHT);
        Assert.assertEquals(0, get(menu, "screenId"));
        press(DOWN);
        press(FIRE);
        Assert.assertEquals(5, get(menu, "screenId"));
        Assert.assertTrue(((ObjectList) get(menu, "textPanel")).size() > 0);
        press(SOFT_RIGHT);
        Assert.assertEquals(0, get(menu, "screenId"));
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        MainMenuScreen menu = choose(5);
        Assert.assertEquals(6, get(menu, "screenId"));
        press(SOFT_RIGHT);
        Assert.assertEquals(0, get(menu, "screenId"));
        // The selection is still on Exit, so FIRE opens the confirmation again and SOFT_LEFT
        // accepts it.
        press(FIRE);
        press(SOFT_LEFT);
        Assert.assertFalse(((Boolean) get(canvas(), "running")).booleanValue());
        // The MIDlet ends after the game loop stops, so its context is waited on and not asserted
        // at once.
        await("the MIDlet to end", new Check() {
            public boolean ok() {
                return org.microemu.MIDletBridge.getMIDletContext(canvas().midlet) == null;
            }
        });
    }

    @Test
    public void newGameAndContinueAreRefusedByTheLicenceCheck() throws Exception {
        MainMenuScreen menu = choose(0);
        Assert.assertEquals("\u8bf7\u4f7f\u7528\u6b63\u7248\u6e38\u620f", MessageOverlay.toastLines.get(0));
        Assert.assertEquals(0, get(menu, "screenId"));
        // The toast takes the first DOWN, so only the second one moves the selection, from 0 to 1.
        press(DOWN);
        press(DOWN);
        Assert.assertEquals(1, get(menu, "selectedIndex"));
        press(FIRE);
        Assert.assertEquals("\u8bf7\u4f7f\u7528\u6b63\u7248\u6e38\u620f", MessageOverlay.toastLines.get(0));
        Assert.assertEquals(0, get(menu, "screenId"));
        // Neither refusal leaves the menu, so the state is still 2.
        Assert.assertEquals(2, screen());
    }

    /** Goes to the main menu, moves down to the entry and selects it. */
    private static MainMenuScreen choose(int entry) throws Exception {
        MainMenuScreen menu = toMainMenu();
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
        return menu;
    }
}
