/*
 * Drives the game through the emulated phone and checks the field: the party a new game starts
 * with, the map camera and tile drawing, stepping and blocking, talks, teleports between maps,
 * chests and monster contact. Each test starts from `field`, which runs a new game and then
 * `enter`, which places the hero on a map in free play. Test state is changed only inside
 * `whilePaused`. Every map change makes a new StoryScreen, so `awaitStory` is given the previous
 * screen and waits for a different one.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.junit.Test;

/** New game and the field (map data of levels 1, 3 and 6): camera, walking, talks, teleports, chests, monsters. */
public class FieldTest extends PhoneTest {
    @Test
    public void newGameGivesThePartyAndTheOpeningWaitsOnItsTalkBox() throws Exception {
        newGame();
        // With a null old screen, the first StoryScreen shown in screen state 3 is enough.
        awaitStory(null);
        Assert.assertEquals(200, Inventory.instance.gold);
        Assert.assertEquals(6, Inventory.instance.getSlot(0).size());
        Assert.assertEquals("\u6797\u5e73\u4e4b", GameCanvas.heroTemplates[0].getName());
        Assert.assertEquals(1, GameWorld.instance.level);
        Assert.assertEquals(0, ((Number) get(StoryScreen.class, "scriptId")).intValue());
        // Uses the longer limit of 60 because the opening has to run nine script steps before its
        // first talk box fills.
        await("the opening's first talk", 60, new Check() {
            public boolean ok() throws Exception {
                return step() == 9 && !((ObjectList) get(Hud.getInstance(), "lines")).isEmpty();
            }
        });
        Assert.assertEquals(25, ((MapObject) get(Hud.getInstance(), "second")).spriteType);
        // FIRE on an open talk box moves the script past step 9.
        press(FIRE);
        await("the next step", new Check() {
            public boolean ok() throws Exception {
                return step() > 9;
            }
        });
    }

    @Test
    public void cameraFollowsThePlacedObjectWithinTheMapAndRestoresTheClip() throws Exception {
        field(1, 2, 38, 8);
        final TileMap map = GameWorld.instance.map;
        Assert.assertEquals(0, map.getScrollX());
        // Level 1 is 640 pixels tall and the screen 320, so with the hero on row 38 the camera is
        // clamped at the bottom, 640 - 320 = 320; column 2 clamps it at the left edge, 0.
        Assert.assertEquals(640 - 320, map.getScrollY());
        Assert.assertTrue(map.isCenteredOn(hero().getScreenX(), hero().getScreenY()));
        final MapObject npc = GameWorld.instance.findActorAt(20, 16);
        whilePaused(new Action() {
            public void run() {
                // Only retargets the camera, so right after this it is not yet centred on the
                // villager; it reaches the villager over the following frames.
                map.follow(npc);
            }
        });
        Assert.assertFalse(map.isCenteredOn(npc.getScreenX(), npc.getScreenY()));
        await("the camera on the villager", new Check() {
            public boolean ok() {
                return map.isCenteredOn(npc.getScreenX(), npc.getScreenY());
            }
        });
        // Centring puts the target at half the 240 x 320 screen, so the scroll is the target's
        // pixel position minus 120 and minus 160.
        Assert.assertEquals(npc.getScreenX() - 120, map.getScrollX());
        Assert.assertEquals(npc.getScreenY() - 160, map.getScrollY());
        Graphics g = Image.createImage(240, 320).getGraphics();
        map.draw(g);
        // The clip must be back to the full 240 x 320 screen after the map draws, or later drawing
        // would be cut.
        Assert.assertEquals(240 * 320, g.getClipWidth() * g.getClipHeight());
        // level 3 is 14 x 12 tiles, smaller than the screen
        enter(3, 13, 11, 1);
        // A map smaller than the screen never scrolls, so both offsets stay 0.
        Assert.assertEquals(0, map.getScrollX() + map.getScrollY());
        Assert.assertTrue(map.isCenteredOn(hero().getScreenX(), hero().getScreenY()));
        draw();
        // A tile word holds a tile per layer: 0x806 is tile 3 on layer 0 and tile 1 on layer 1, the top
        // bit tile 1 on layer 3; tile n is drawn from x (n - 1) * 16 of the tile sheet.
        final Object view = get(map, "view");
        final List<Integer> drawn = new ArrayList<Integer>();
        whilePaused(new Action() {
            public void run() throws Exception {
                ((int[][]) get(view, "tiles"))[0][0] = 0x806 | Integer.MIN_VALUE;
                set(view, "layerCount", Byte.valueOf((byte) 4));
                // The stub Graphics records only each tile's source x, so the list shows which
                // tiles were drawn and in what order.
                call(view, "fillTiles", new Graphics() {
                    public void drawRegion(Image sheet, int x, int y, int w, int h, int turn, int toX, int toY, int anchor) {
                        drawn.add(Integer.valueOf(x));
                    }
                }, 0, 0, 0, 0, Image.createImage(64, 16));
            }
        });
        // Layer 0 gives (3 - 1) * 16 = 32, and layers 1 and 3 each give 0; layer 2 has no tile, so
        // nothing is drawn for it.
        Assert.assertEquals(Arrays.asList(32, 0, 0), drawn);
    }

    @Test
    public void arrowKeysTurnThenStepAndBlockedTilesSpritesAndSceneryStopTheHero() throws Exception {
        field(1, 22, 30, 8);
        // Facing is 8 (up), so the first RIGHT only turns the hero to facing 1 without moving.
        tap(RIGHT);
        assertHero(22, 30, 1);
        tap(RIGHT);
        await("the step", new Check() {
            public boolean ok() {
                return hero().getTileX() == 23 && hero().isMoveFinished();
            }
        });
        // A finished step leaves the hero at the tile's centre, 23 * 16 + 8 = 376.
        Assert.assertEquals(23 * 16 + 8, hero().getScreenX());
        tap(RIGHT);
        // The tile right of (23, 30) blocks, so this third tap changes nothing.
        assertHero(23, 30, 1);
        moveHero(20, 17, 8);
        // The villager stands at (20, 16), so neither tap moves the hero up from (20, 17).
        tap(UP);
        tap(UP);
        assertHero(20, 17, 8);
        moveHero(32, 11, 2);
        // Facing 2 is left, so both taps try to step, and each is stopped.
        tap(LEFT);
        tap(LEFT);
        assertHero(32, 11, 2);
        draw();
    }

    @Test
    public void softKeyOnAFacedNpcOpensItsTalkAndPagesTheBoxShut() throws Exception {
        field(1, 20, 17, 8);
        final MapObject npc = GameWorld.instance.findActorAt(20, 16);
        // The hero faces up at the villager from the start, but `facedObject` is set on a later
        // frame, so the test waits for it.
        await("the villager faced", new Check() {
            public boolean ok() {
                return hero().facedObject == npc;
            }
        });
        press(FIRE);
        final Hud hud = Hud.getInstance();
        Assert.assertSame(hero(), get(hud, "first"));
        Assert.assertSame(npc, get(hud, "second"));
        // Talk_65's second text, "Talk 65, line 2\n\nTalk 65, line 4\n", breaks at each newline
        ObjectList lines = (ObjectList) get(hud, "lines");
        Object[] shown = new Object[lines.size()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = lines.get(i);
        }
        Assert.assertArrayEquals(new Object[] {"Talk 65", "Talk 65, line 2", "", "Talk 65, line 4"}, shown);
        // The talking NPC stays inactive while the box is open.
        Assert.assertFalse(npc.active);
        // four lines, two to a page
        press(FIRE);
        // The box shows two lines per page, so the first FIRE moves the page start from 0 to 2.
        Assert.assertEquals(2, get(hud, "pageStart"));
        Assert.assertFalse(hud.isReady());
        press(FIRE);
        Assert.assertTrue(hud.isReady());
        frames(2);
        // The NPC is active again two frames after the box closes.
        Assert.assertTrue(npc.active);
    }

    @Test
    public void teleportsLinkTheMapsBothWays() throws Exception {
        StoryScreen s = field(1, 40, 19, 4);
        // The first DOWN turns the hero, and the second steps onto the teleport below.
        tap(DOWN);
        tap(DOWN);
        // Each arrival is a new StoryScreen, so the one returned is passed to the next wait.
        s = awaitStory(s);
        Assert.assertEquals(3, GameWorld.instance.level);
        assertHero(2, 10, 2);
        tap(LEFT);
        tap(LEFT);
        s = awaitStory(s);
        Assert.assertEquals(1, GameWorld.instance.level);
        assertHero(40, 18, 8);
        // level 1 and level 6, where the keepers with their stock stand
        moveHero(44, 23, 4);
        tap(DOWN);
        tap(DOWN);
        s = awaitStory(s);
        Assert.assertEquals(6, GameWorld.instance.level);
        assertHero(29, 20, 2);
        // These two checks show that level 6 has loaded its actors' interaction and speech data.
        Assert.assertEquals(5, GameWorld.instance.findActorAt(14, 5).interaction);
        Assert.assertEquals(17, GameWorld.instance.findActorAt(30, 16).speech.getScript());
        tap(LEFT);
        tap(LEFT);
        awaitStory(s);
        Assert.assertEquals(1, GameWorld.instance.level);
        assertHero(44, 23, 8);
    }

    @Test
    public void aTeleportHeldByAnOpenQuestPushesTheHeroBackWithItsToast() throws Exception {
        StoryScreen s = field(1, 36, 29, 4);
        tap(DOWN);
        tap(DOWN);
        // The quest keeps the map from changing: the hero is moved back to row 29 and a toast is
        // shown, so both are waited for.
        await("the push back", new Check() {
            public boolean ok() {
                return MessageOverlay.toastLines.size() > 0 && hero().getTileY() == 29 && hero().isMoveFinished();
            }
        });
        Assert.assertEquals("\u8fd8\u6709\u4e8b\u6ca1\u505a\u4e0d\u8981\u4e71\u8d70", MessageOverlay.toastLines.get(0));
        // No map change took place, so the StoryScreen is still the same instance.
        Assert.assertSame(s, canvas().currentScreen);
    }

    @Test
    public void aChestGivesItsMoneyItemsAndEquipmentOnceAndStaysOpen() throws Exception {
        field(1, 20, 25, 8);
        final MapObject box = GameWorld.instance.findActorAt(20, 24);
        await("the chest faced", new Check() {
            public boolean ok() {
                return hero().facedObject == box;
            }
        });
        press(FIRE);
        // The chest adds 50 to the 200 starting gold, two entries to the 6 in slot 0 and one
        // equipment to slot 1.
        Assert.assertEquals(250, Inventory.instance.gold);
        Assert.assertEquals(8, Inventory.instance.getSlot(0).size());
        Assert.assertEquals(1, Inventory.instance.getSlot(1).size());
        Assert.assertEquals(4, MessageOverlay.toastLines.size());
        await("the open chest", new Check() {
            public boolean ok() {
                return box.getType() == 4;
            }
        });
        // Pressing FIRE again on the opened chest must not add gold a second time.
        press(FIRE);
        press(FIRE);
        Assert.assertEquals(250, Inventory.instance.gold);
        // Saves, clears the flags and loads again, to show that the opened state is kept in saved
        // progress and not only in live flags.
        whilePaused(new Action() {
            public void run() {
                GameWorld.instance.saveProgress();
                GameWorld.instance.clearFlags();
                GameWorld.instance.loadProgress();
            }
        });
        enter(1, 20, 25, 8);
        // After re-entering the map the chest is still type 4, the open state.
        Assert.assertEquals(4, GameWorld.instance.findActorAt(20, 24).getType());
    }

    @Test
    public void walkingIntoAWanderingMonsterStartsABattle() throws Exception {
        field(1, 30, 31, 8);
        press(UP);
        press(UP);
        awaitScreen(4);
        // The monster touched is recorded as killed id 0.
        Assert.assertEquals(0, GameWorld.instance.killedIds.get(0));
    }

    /** After a new game, enters a map in free play as Continue does (no cutscene, no script). */
    private static StoryScreen field(int level, int x, int y, int facing) throws Exception {
        newGame();
        awaitStory(null);
        // Returns the new field screen, so teleport tests can pass it on to `awaitStory`.
        return enter(level, x, y, facing);
    }

    private static StoryScreen enter(final int level, final int x, final int y, final int facing) throws Exception {
        StoryScreen old = (StoryScreen) canvas().currentScreen;
        whilePaused(new Action() {
            public void run() {
                // Both flags are cleared before `enterMap`, so the new map starts in free play
                // with no script running.
                StoryScreen.inCutscene = false;
                StoryScreen.scriptActive = false;
                GameWorld.instance.enterMap(level, x, y, facing);
            }
        });
        return awaitStory(old);
    }

    /** Waits for a field screen other than the given one (the screen state changes before the screen does). */
    private static StoryScreen awaitStory(final Object old) throws Exception {
        await("the field", new Check() {
            public boolean ok() throws Exception {
                // Checking the instance as well as the state keeps the wait from ending on the old
                // field, since the state changes first.
                return screen() == 3 && canvas().currentScreen instanceof StoryScreen && canvas().currentScreen != old;
            }
        });
        return (StoryScreen) canvas().currentScreen;
    }

    private static int step() throws Exception {
        return ((Number) get(StoryScreen.class, "scriptStep")).intValue();
    }

    private static void moveHero(final int x, final int y, final int facing) throws Exception {
        whilePaused(new Action() {
            public void run() {
                hero().setTileX(x);
                hero().setTileY(y);
                // Sets the tile and the facing flag directly, with no step animation and no
                // collision check.
                hero().setFlag((byte) facing);
            }
        });
    }

    private static void assertHero(int x, int y, int facing) {
        // Compares one joined string, so a failure shows x, y and facing together.
        Assert.assertEquals(x + "," + y + "," + facing, hero().getTileX() + "," + hero().getTileY() + "," + hero().getFlag());
    }
}
