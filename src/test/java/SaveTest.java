/*
 * Checks saving and loading end to end. A game is placed on map 6, and its gold, bag, equipment,
 * skills, a quest flag and opened-box bits are changed. The hero then steps once, and
 * saveAndContinue saves through the System menu, goes back to the title, wipes the in-memory state
 * and loads through Continue. The assertions compare the rebuilt objects with the values set
 * before. A second test loads with no save stored and expects a toast while the menu stays.
 */
import org.junit.Assert;
import org.junit.Test;

/** System → save writes the game; Continue (behind the licence check) brings it back. */
public class SaveTest extends PhoneTest {
    @Test
    public void continueRebuildsTheSavedGameOnItsMap() throws Exception {
        // After the one step right below, the hero is expected at tile (13, 14) of map 6.
        MenuTest.join(MenuTest.toField(6, 12, 14));
        final CharacterStats hero = GameCanvas.heroTemplates[0];
        whilePaused(new Action() {
            public void run() throws Exception {
                Inventory.instance.setGold(123);
                Inventory.instance.addItem(0, new Item((short) 12), 4);
                Inventory.instance.addItem(1, new Equipment((short) 3), 2);
                hero.equip(new Equipment((short) 4));
                hero.setEnergy(50);
                hero.addSkill(new Skill((short) 1));
                TriStateSet.instance.setOne(TriStateSet.CODE_7);
                set(GameWorld.instance, "openedBoxBits", new int[] {5, 0});
            }
        });
        // Read after the changes above, so the loaded hero must match the hero as changed, not as
        // first made.
        final int life = hero.getLife(), attack = hero.getAgility();
        press(RIGHT);
        await("a step right", new Check() {
            public boolean ok() {
                // The save runs only once the move has ended, so the stored tile is x 13 and not a
                // position between tiles.
                return StoryScreen.getSprite(0).getTileX() == 13 && StoryScreen.getSprite(0).isMoveFinished();
            }
        });
        saveAndContinue();
        CharacterStats loaded = GameCanvas.heroTemplates[0];
        // A different object shows that Continue built the hero from the store, since the old
        // templates were dropped before the load.
        Assert.assertNotSame(hero, loaded);
        Assert.assertEquals(123, Inventory.instance.getGold());
        ObjectList bag = Inventory.instance.getSlot(0);
        Assert.assertEquals("Item12", ((Item) bag.get(bag.size() - 1)).getName());
        Assert.assertEquals(4, ((Item) bag.get(bag.size() - 1)).getCount());
        Assert.assertEquals(2, ((Equipment) Inventory.instance.getSlot(1).get(0)).getCount());
        Assert.assertEquals("\u5cb3\u7075\u73ca", GameCanvas.heroTemplates[1].getName());
        Assert.assertEquals("Equip16", GameCanvas.heroTemplates[1].getEquip((byte) 4).getName());
        Assert.assertEquals("Equip4", loaded.getEquip((byte) 4).getName());
        Assert.assertEquals(life, loaded.getLife());
        Assert.assertEquals(attack, loaded.getAgility());
        Assert.assertEquals(50, loaded.getEnergy());
        // Two skills: the one the hero already had, and skill 1 added above, which sits at index
        // 1.
        Assert.assertEquals(2, loaded.getSkillCount());
        Assert.assertEquals(1, loaded.getSkill(1).getId());
        Assert.assertEquals(5, GameCanvas.heroTemplates[1].getSkillCount());
        Assert.assertTrue(TriStateSet.instance.isOne(TriStateSet.CODE_7));
        // Only the first word of openedBoxBits is checked; 5 was written there before the save.
        Assert.assertEquals(5, ((int[]) get(GameWorld.instance, "openedBoxBits"))[0]);
        Assert.assertEquals(6, GameWorld.instance.level);
        Assert.assertEquals(13, StoryScreen.getSprite(0).getTileX());
        Assert.assertEquals(14, StoryScreen.getSprite(0).getTileY());
        Assert.assertNotNull(StoryScreen.getSprite(1));
    }

    /** System → save, back to the title, and Continue after what a restart of the MIDlet would leave. */
    static void saveAndContinue() throws Exception {
        MenuTest.openMenu();
        // Five downs reach the sixth menu entry; fire opens it and the second fire picks save.
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE); // 保存
        MenuTest.toast();
        // Two downs from save reach the entry that returns to the title.
        press(DOWN);
        press(DOWN);
        press(FIRE); // back to the title
        awaitScreen(2);
        final MainMenuScreen title = (MainMenuScreen) canvas().currentScreen;
        whilePaused(new Action() {
            public void run() throws Exception {
                // what a restart of the MIDlet would leave: nothing but the record stores
                new Inventory();
                new TriStateSet();
                GameWorld.instance.clearFlags();
                GameWorld.instance.level = 1;
                // With heroTemplates null, every hero after the load must come from the store,
                // which the assertNotSame after the load relies on.
                GameCanvas.heroTemplates = null;
                // switchScreen(2) is the call behind Continue; it is made directly while paused,
                // as newGame does for entry 0.
                call(title, "switchScreen", Integer.valueOf(2));
            }
        });
        awaitScreen(3);
    }

    @Test
    public void continueWithoutASaveSaysSoAndStaysOnTheMenu() throws Exception {
        final MainMenuScreen menu = toMainMenu();
        whilePaused(new Action() {
            public void run() throws Exception {
                call(menu, "switchScreen", Integer.valueOf(2));
            }
        });
        // With no save stored, this line is the first toast line and the menu's screenId stays 0.
        Assert.assertEquals("\u65e0\u5b58\u6863", MessageOverlay.toastLines.get(0));
        Assert.assertEquals(0, get(menu, "screenId"));
        // Three frames later the canvas is still on state 2, so no screen change was queued.
        frames(3);
        Assert.assertEquals(2, screen());
    }
}
