/*
 * Runs each page of the in-game menu as a player would, from a free-play field on level 6, and
 * checks the party's stats, the inventory and the menu's own fields after each key. `toField`
 * starts a new game and clears the opening's talk state, `join` adds the second party member
 * through the story's own script step, `openMenu` opens the menu with SOFT_LEFT, and `toast` reads
 * a toast and waits for it to clear. A toast takes the next key, so tests read it through `toast`
 * before pressing again.
 */
import org.junit.Assert;
import org.junit.Test;

/** The in-game menu (OK on the field), each page run as a user would. */
public class MenuTest extends PhoneTest {
    @Test
    public void statusPageSwitchesMember() throws Exception {
        join(toField(6, 10, 10));
        GameMenu menu = openMenu();
        press(FIRE);
        draw();
        press(RIGHT);
        // RIGHT on the status page moves to the next party member, index 0 to 1.
        Assert.assertEquals(1, ((Number) get(menu, "partyIndex")).intValue());
        draw();
        press(SOFT_RIGHT);
        // One SOFT_RIGHT leaves the status page and closes the menu.
        Assert.assertEquals(Boolean.FALSE, get(menu, "active"));
    }

    @Test
    public void equipmentPageEquipsAFittingPieceViewsAndUnequipsIt() throws Exception {
        toField(6, 10, 10);
        final CharacterStats hero = GameCanvas.heroTemplates[0];
        // Reads the values first, so each change in stats can be checked against them.
        final int attack = hero.getAgility(), maxMp = hero.getAttack();
        whilePaused(new Action() {
            public void run() {
                Inventory.instance.addItem(1, new Equipment((short) 16), 1); // slot 4, 岳灵珊 only
                Inventory.instance.addItem(1, new Equipment((short) 4), 1);  // slot 4, everyone
            }
        });
        GameMenu menu = openMenu();
        press(DOWN);
        // DOWN selects the second entry, and the two FIREs open it and pick the first member.
        press(FIRE);
        press(FIRE);
        // Four DOWNs move to equipment slot 4.
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(DOWN);
        press(FIRE); // 装备: the list holds only what this member can wear in this slot
        ObjectList offered = (ObjectList) get(menu, "equipCandidates");
        // Of the two slot-4 pieces, only the one the first member can wear is offered.
        Assert.assertEquals(1, offered.size());
        draw();
        press(FIRE);
        Assert.assertEquals("Equip4", hero.getEquip((byte) 4).getName());
        Assert.assertEquals("\u6797\u5e73\u4e4b\u88c5\u5907\u4e86Equip4", toast());
        Assert.assertEquals(attack + 3, hero.getAgility());
        Assert.assertEquals(maxMp + 5, hero.getAttack());
        // Slot 1 went from 0 to 2 with the additions, and equipping takes Equip4 out, leaving 1.
        Assert.assertEquals(1, Inventory.instance.getSlot(1).size());
        press(FIRE);
        press(FIRE); // 查看
        Assert.assertEquals(4, ((Number) get(menu, "actionMode")).intValue());
        Assert.assertEquals("Equip4", ((ObjectList) get(menu, "textBox")).get(0));
        draw();
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(FIRE); // 卸下
        Assert.assertNull(hero.getEquip((byte) 4));
        Assert.assertEquals(attack, hero.getAgility());
        // Unequipping gives Equip4 back to slot 1, so it holds 2 again.
        Assert.assertEquals(2, Inventory.instance.getSlot(1).size());
    }

    @Test
    public void itemsPageUsesOnAMemberAndOnTheTeamDiscardsAndEquipsWithConfirm() throws Exception {
        join(toField(6, 10, 10));
        final CharacterStats hero = GameCanvas.heroTemplates[0], second = GameCanvas.heroTemplates[1];
        whilePaused(new Action() {
            public void run() {
                // Energy is set to 1 on both members, so any healing shows as an exact gain of 10.
                hero.setEnergy(1);
                second.setEnergy(1);
                Inventory.instance.addItem(1, new Equipment((short) 16), 1);
                Inventory.instance.addItem(1, new Equipment((short) 10), 1);
            }
        });
        GameMenu menu = openMenu();
        ObjectList bag = Inventory.instance.getSlot(0);
        Assert.assertEquals("Item0", ((Item) bag.get(0)).getName());
        press(DOWN);
        press(DOWN);
        press(FIRE);
        draw();
        press(FIRE);
        press(FIRE); // 使用 Item0 (one member): the picker
        press(DOWN);
        press(FIRE);
        // Only the picked member gains: 1 + 10 = 11, and the stack goes down from 6 to 5.
        Assert.assertEquals(11, second.getEnergy());
        Assert.assertEquals(1, hero.getEnergy());
        Assert.assertEquals(5, ((Item) bag.get(0)).getCount());
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE); // 丢弃 the whole stack of Item9
        // Discarding takes a whole entry away, so slot 0 goes from 6 entries to 5.
        Assert.assertEquals(5, bag.size());
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        Assert.assertEquals("Item5", ((Item) bag.get(4)).getName());
        press(FIRE);
        press(FIRE); // 使用 Item5 (whole team)
        Assert.assertEquals(11, hero.getEnergy());
        // A team item heals everyone by 10: 1 to 11 and 11 to 21, and the stack count drops to 2.
        Assert.assertEquals(21, second.getEnergy());
        Assert.assertEquals(2, ((Item) bag.get(4)).getCount());
        Assert.assertEquals("\u5168\u5458\u751f\u547d+10", toast());
        press(RIGHT); // 装备 tab: Equip16 (岳灵珊 only), Equip10
        press(FIRE);
        press(FIRE);
        press(FIRE); // 林平之
        // The first member is refused Equip16; the two SOFT_RIGHTs then go back to the piece list.
        Assert.assertEquals("\u6797\u5e73\u4e4b\u4e0d\u80fd\u88c5\u5907", toast());
        press(SOFT_RIGHT);
        press(SOFT_RIGHT);
        press(DOWN);
        press(FIRE);
        press(FIRE);
        press(DOWN);
        press(FIRE); // 岳灵珊: the stat changes to confirm
        draw();
        ObjectList text = (ObjectList) get(menu, "textBox");
        int life = second.getLife();
        // The life-limit line is fifth from the end of the comparison, and shows the old and the
        // new limit, 10 higher.
        Assert.assertEquals("\u751f\u547d\u4e0a\u9650" + life + "->" + (life + 10), text.get(text.size() - 5));
        press(FIRE); // 确定
        Assert.assertEquals("\u5cb3\u7075\u73ca\u88c5\u5907\u4e86Equip10", toast());
        Assert.assertEquals(life + 10, second.getLife());
        Assert.assertEquals("Equip16", ((Equipment) Inventory.instance.getSlot(1).get(0)).getName());
        // Equip10 leaves slot 1, so only Equip16 is left in it.
        Assert.assertEquals(1, Inventory.instance.getSlot(1).size());
    }

    @Test
    public void skillsPageBrowsesAMembersSkills() throws Exception {
        join(toField(6, 10, 10));
        final GameMenu menu = openMenu();
        // Three DOWNs reach the skills page, and RIGHT switches to the second member.
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        ObjectList text = (ObjectList) get(menu, "textBox");
        Assert.assertEquals("No.16", text.get(0));
        draw();
        press(DOWN);
        await("the next skill", new Check() {
            public boolean ok() throws Exception {
                // Drawing on each check lets the page run its move to the next skill while the
                // wait goes on.
                draw();
                return ((Number) get(menu, "actionMode")).intValue() == 1;
            }
        });
        Assert.assertEquals(1, ((Number) get(menu, "slotIndex")).intValue());
        // The same `textBox` list now holds the second skill, so the menu refills that list and
        // does not replace it.
        Assert.assertEquals("No.10", text.get(0));
    }

    @Test
    public void questsPageListsQuestsAndShowsTheChosenOnesText() throws Exception {
        toField(6, 10, 10);
        whilePaused(new Action() {
            public void run() {
                // Marks quest 7, so it is listed last on the quests page.
                TriStateSet.instance.setOne(TriStateSet.CODE_7);
            }
        });
        GameMenu menu = openMenu();
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        IntList quests = TriStateSet.instance.getMarked();
        Assert.assertEquals(7, quests.get(quests.size() - 1));
        draw();
        // Steps down from the first quest to the last, which is quest 7.
        for (int i = 1; i < quests.size(); i++) {
            press(DOWN);
        }
        press(FIRE);
        ObjectList text = (ObjectList) get(menu, "textBox");
        // The text box may break the quest text into lines, so only a prefix of the first line is
        // compared.
        Assert.assertTrue(TriStateSet.ENTRY_ACTIONS[7].startsWith((String) text.get(0)));
        draw();
        press(FIRE);
        Assert.assertEquals(0, ((Number) get(menu, "actionMode")).intValue());
    }

    @Test
    public void systemPageSavesTogglesMusicAndReturnsToTheTitle() throws Exception {
        toField(6, 10, 10);
        openMenu();
        // Five DOWNs reach the system page; the second FIRE runs its first action, the save.
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        press(FIRE);
        press(FIRE);
        Assert.assertEquals("\u6e38\u620f\u4fdd\u5b58\u6210\u529f!", toast());
        // The save writes two records to each of the two record stores.
        Assert.assertEquals(2, javax.microedition.rms.RecordStore.openRecordStore("GAME_OPM", false).getNumRecords());
        Assert.assertEquals(2, javax.microedition.rms.RecordStore.openRecordStore("GAME_OPJ", false).getNumRecords());
        press(DOWN);
        press(FIRE);
        Assert.assertTrue(canvas().musicOn);
        press(FIRE);
        Assert.assertFalse(canvas().musicOn);
        press(DOWN);
        press(FIRE);
        awaitScreen(2);
    }

    /** New game, then free play on the map of the level at tile (x, y) facing up; returns the field. */
    static StoryScreen toField(final int level, final int x, final int y) throws Exception {
        // The screen the new game shows first, which the wait below must see replaced.
        final StoryScreen first = newGame();
        whilePaused(new Action() {
            public void run() throws Exception {
                StoryScreen.inCutscene = false;
                StoryScreen.scriptActive = false;
                ((ObjectList) get(Hud.getInstance(), "lines")).clear();
                ((IntList) get(Hud.getInstance(), "pendingTalks")).clear();
                // The opening's talk lines and pending talks are cleared with the flags, so
                // nothing from the opening opens a talk box on the new map.
                GameWorld.instance.enterMap(level, x, y, 8);
            }
        });
        await("the field again", new Check() {
            public boolean ok() throws Exception {
                return screen() == 3 && canvas().currentScreen != first && canvas().currentScreen != null;
            }
        });
        frames(3);
        return (StoryScreen) canvas().currentScreen;
    }

    /** 岳灵珊 joins the party as the story has her join (last step of script 7). */
    static void join(final StoryScreen field) throws Exception {
        whilePaused(new Action() {
            public void run() throws Exception {
                set(StoryScreen.class, "scriptStep", Integer.valueOf(28));
                // Runs script 7 at step 28, the step where the member joins.
                call(field, "runScript7");
            }
        });
        Assert.assertEquals("\u5cb3\u7075\u73ca\u52a0\u5165\u961f\u4f0d", toast());
    }

    /** The toast shown now; waits until it has gone, as it swallows the next key. */
    static String toast() throws Exception {
        // Read before waiting, since the line is gone once the toast clears.
        String shown = (String) MessageOverlay.toastLines.get(0);
        await("the toast to go", new Check() {
            public boolean ok() {
                return MessageOverlay.toastLines.isEmpty();
            }
        });
        return shown;
    }

    /** OK on the field opens the in-game menu. */
    static GameMenu openMenu() throws Exception {
        press(SOFT_LEFT);
        GameMenu menu = (GameMenu) get(canvas().currentScreen, "gameMenu");
        // SOFT_LEFT must leave the menu open, or the test fails here.
        Assert.assertFalse(menu.isClosed());
        return menu;
    }
}
