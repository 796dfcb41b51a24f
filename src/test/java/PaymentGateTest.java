/*
 * Drives the two SMS payment gates with real key presses. One helper puts the story at gate A by
 * entering map 4 under script 2 and then setting its step to 25. The other sets any script and
 * step directly. A test then either presses through the unpaid prompt, where SmsBroadcast keeps
 * broadcasting and its last line stays, or writes paid counters first and waits for the story to
 * reach the next map. Game state is changed only inside whilePaused, so the frame thread never
 * sees a half-made change.
 */
import org.junit.Assert;
import org.junit.Test;

/** The SMS payment gates at the end of script 2 (gate A) and of script 6 (gate B). */
public class PaymentGateTest extends PhoneTest {
    @Test
    public void gateAStaysClosedUnderTheHostAndCancelLeavesToTheMenu() throws Exception {
        reachGateA();
        press(FIRE);
        Assert.assertTrue(SmsBroadcast.isBroadcasting());
        Assert.assertTrue(text().endsWith("\u8fd8\u9700\u53d1\u90012\u6761\u4fe1\u606f\u3002"));
        // Soft-left tries to send; the checks below show that on the host nothing is counted and
        // the same last line of the message box is still shown.
        press(SOFT_LEFT);
        // No sms:// connection opens on the host: nothing is counted and the text stays.
        Assert.assertEquals(0, SmsBroadcast.sentCount);
        Assert.assertTrue(SmsBroadcast.isBroadcasting());
        Assert.assertTrue(text().endsWith("\u8fd8\u9700\u53d1\u90012\u6761\u4fe1\u606f\u3002"));
        // Soft-right cancels the broadcast, and the canvas falls back to screen state 2, the main
        // menu.
        press(SOFT_RIGHT);
        Assert.assertFalse(SmsBroadcast.isBroadcasting());
        awaitScreen(2);
    }

    @Test
    public void paidGateALetsTheStoryEnterMap4() throws Exception {
        reachGateA();
        // Counters {4, 2} are stored before fire is pressed, so the gate finds them already
        // written and no broadcast starts; the loader (state 99) comes before the field of map 4.
        markPaid(new byte[] {4, 2});
        press(FIRE);
        Assert.assertFalse(SmsBroadcast.isBroadcasting());
        awaitScreen(99);
        awaitField(4);
        // Sprite 0 is the hero; after the map change it is expected at tile (15, 6).
        MapObject hero = ((StoryScreen) canvas().currentScreen).getSprite(0);
        Assert.assertEquals(15, hero.getTileX());
        Assert.assertEquals(6, hero.getTileY());
    }

    @Test
    public void paidGateBRunsScript7OnMap12() throws Exception {
        // The paid counters are stored once step 23 of script 6 is set, and the script then goes
        // on by itself, so no key is pressed before waiting for map 12.
        reachScriptStep(6, 23);
        markPaid(new byte[] {4, 2});
        awaitField(12);
        Assert.assertEquals(7, ((Number) get(StoryScreen.class, "scriptId")).intValue());
        Assert.assertEquals(2, TriStateSet.instance.getState(TriStateSet.CODE_5));
    }

    /** Script 2 as script 1 leaves it (on map 4), at its last step, which asks gate A. */
    private static void reachGateA() throws Exception {
        newGame();
        whilePaused(new Action() {
            public void run() throws Exception {
                StoryScreen.setScriptMode((byte) 2);
                GameWorld.instance.enterMap(4, -1, -1, -1);
            }
        });
        // The step is written only after map 4's field is up, so the map entry happens first and
        // step 25 is set on top of it.
        awaitField(4);
        whilePaused(new Action() {
            public void run() throws Exception {
                set(StoryScreen.class, "scriptStep", Integer.valueOf(25));
            }
        });
    }

    /** A new game whose running script stands at the given step. */
    private static void reachScriptStep(final int script, final int step) throws Exception {
        newGame();
        whilePaused(new Action() {
            public void run() throws Exception {
                StoryScreen.setScriptMode((byte) script);
                set(StoryScreen.class, "scriptStep", Integer.valueOf(step));
            }
        });
    }

    private static void awaitField(final int level) throws Exception {
        await("the field of map " + level, new Check() {
            public boolean ok() throws Exception {
                // State 3 alone is not enough: the screen object must exist and the world must
                // already be on the wanted level.
                return screen() == 3 && canvas().currentScreen != null && GameWorld.instance.level == level;
            }
        });
    }

    private static String text() throws Exception {
        // The last entry of SmsBroadcast's private msgBox list is the text now shown; this assumes
        // the list is not empty.
        ObjectList box = (ObjectList) get(SmsBroadcast.class, "msgBox");
        return (String) box.get(box.size() - 1);
    }
}
