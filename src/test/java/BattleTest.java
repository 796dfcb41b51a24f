/*
 * Drives whole battles the way a player would and checks their outcomes: skill banners and MP
 * costs, healing by support skills and items, turn order and damage, victory rewards and
 * level-ups, and defeat. Each test starts with newGame; battle then saves the map, calls
 * initBattle while the game loop is paused, and waits for the battle screen. Keys go through
 * press, conditions are polled with await, and state is changed only inside whilePaused.
 * BattleScreen's private fields are read by name through get.
 */
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.junit.Test;

/**
 * Battles begun behind the licence check (new game) and built as the game builds them, through
 * GameCanvas.initBattle, then fought with the keys a player presses.
 */
public class BattleTest extends PhoneTest {
    /** A wandering monster's kind (StoryScreen.startEncounterBattle): it strikes on part 3 of its attack. */
    private static final byte FOE = 58;
    private static final String YUAN_TU = "\u6797\u8fdc\u56fe", LING_SHAN = "\u5cb3\u7075\u73ca";

    @Test
    public void skillOnAnEnemyShowsItsBannerPaysMpAndTooLittleMpIsRefused() throws Exception {
        newGame();
        // The first story battle (StoryScreen script 0, step 32): 林远图 at rank 30 alone against kind 19,
        // here against an enemy that outlasts his skill (Bugaboo 28).
        final BattleScreen b = battle(new CharacterStats[] {member(YUAN_TU, 0, 30, new int[] {8, 2, 17, 14, 15, 1, 4, 6, 5}), null, null},
                (byte) 19, new int[] {28});
        final CharacterStats hero = ally(b, 0);
        // getDefense is the current MP here, so the cast below must lower it by exactly the
        // skill's cost.
        int mp = hero.getDefense();
        press(LEFT);
        press(FIRE);
        // Five DOWN presses move the menu from index 0 to index 5, the sixth skill added. In {8,
        // 2, 17, 14, 15, 1, ...} that is skill 1, which the assertion confirms.
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        Assert.assertEquals(1, hero.getSkill(((Integer) get(b, "itemIndex")).intValue()).getId());
        press(FIRE);
        press(FIRE);
        // Waits for phase 7 with animState 2, which this test takes as the banner at rest, so the
        // screenshot is not taken mid-animation.
        await("the banner holding still", new Check() {
            public boolean ok() throws Exception {
                return phase(b) == 7 && ((Integer) get(b, "animState")).intValue() == 2;
            }
        });
        // A one-element array lets the anonymous Action add to a count the test reads afterwards,
        // because the inner class can only capture final locals.
        final int[] dots = new int[1];
        whilePaused(new Action() {
            public void run() throws Exception {
                // Renders into an off-screen 240 x 320 image while paused and counts the pixels
                // that exactly match the banner colour 0xE3FAFD, ignoring alpha.
                Image shot = Image.createImage(240, 320);
                b.render(shot.getGraphics());
                int[] rgb = new int[240 * 320];
                shot.getRGB(rgb, 0, 240, 0, 0, 240, 320);
                for (int i = 0; i < rgb.length; i++) {
                    dots[0] += (rgb[i] & 0xFFFFFF) == 0xE3FAFD ? 1 : 0;
                }
            }
        });
        // /lattice/skill1.dat: two 8 x 8 glyphs of 28 dots each
        Assert.assertEquals(56, dots[0]);
        // Back in phase 0 the cast has resolved: MP has dropped by skill 1's cost, and the enemy's
        // energy is below 5000.
        awaitPhase(b, 0);
        Assert.assertEquals(mp - hero.getSkillById(1).getCost(), hero.getDefense());
        Assert.assertTrue(((BattleUnit[]) get(b, "enemies"))[0].stats.getEnergy() < 5000);

        whilePaused(new Action() {
            public void run() {
                // With current MP at zero, no skill can be paid for, so the next attempt must be
                // refused.
                hero.setDefense(0);
            }
        });
        press(LEFT);
        press(FIRE);
        press(FIRE);
        assertToast("\u5143\u6c14\u4e0d\u8db3");
        // After the toast the battle is still in subPhase 2, because the refused skill did not
        // complete the command.
        Assert.assertEquals(2, get(b, "subPhase"));
    }

    @Test
    public void supportSkillHealsItemIsUsedUpAndBlockedCommandsSaySo() throws Exception {
        newGame();
        final CharacterStats lin = GameCanvas.heroTemplates[0];
        BattleScreen b = battle(new CharacterStats[] {lin, member(LING_SHAN, 1, 1, new int[] {16, 10, 7, 9, 0}), null},
                (byte) 19, new int[] {8});
        final Item item = (Item) Inventory.instance.getSlot(0).get(0);
        whilePaused(new Action() {
            // These are set while paused so no frame runs between the changes. HP 50 and MP 0
            // leave room for both heals and for the MP refill to be measured.
            public void run() {
                lin.setEnergy(50);
                // with all MP spent, an item that also restores 20 MP
                lin.setDefense(0);
                item.setDefense(20);
            }
        });
        int count = item.getCount();
        CharacterStats ling = ally(b, 1);
        int mp = ling.getDefense();

        // Two commands that this battle forbids each answer with a toast, which assertToast checks
        // and dismisses before the next presses.
        press(RIGHT);
        press(FIRE);
        assertToast("\u8be5\u6218\u6597\u4e0d\u80fd\u9003\u8dd1");
        press(RIGHT);
        press(UP);
        press(FIRE);
        assertToast("\u8be5\u6218\u6597\u4e0d\u80fd\u4f7f\u7528");
        press(UP);
        // 林平之 uses the first item on himself; 岳灵珊 casts 16 (support) on him.
        press(DOWN);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(LEFT);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        // Both act before the slower enemy (speed 5), whose blow has not landed when its turn begins.
        final BattleUnit enemy = ((BattleUnit[]) get(b, "enemies"))[0];
        final BattleScreen battle = b;
        await("the enemy's turn", new Check() {
            public boolean ok() throws Exception {
                return get(battle, "currentUnit") == enemy;
            }
        });
        // The item was used once, so its stack is one smaller.
        Assert.assertEquals(count - 1, item.getCount());
        // Expected HP adds the item's flat energy, getHpPercent percent of max HP (with integer
        // division) and skill 16's amount. For example, max HP 120, a 30% item with no flat part
        // and an amount of 40 give 50 + 36 + 40 = 126.
        Assert.assertEquals(50 + item.getEnergy() + item.getHpPercent() * lin.getLife() / 100 + ling.getSkillById(16).getAmount(), lin.getEnergy());
        Assert.assertEquals(mp - ling.getSkillById(16).getCost(), ling.getDefense());
        // The item's 20 MP, capped by max MP (getAttack), is all the hero now has, because his MP
        // was 0.
        Assert.assertEquals(Math.min(20, lin.getAttack()), lin.getDefense());
    }

    @Test
    public void fasterUnitsActFirstAndEachBlowIsPowerLessDefenseAtLeastOne() throws Exception {
        newGame();
        final BattleScreen b = battle(GameCanvas.heroTemplates, FOE, new int[] {8, 29});
        BattleUnit[] enemies = (BattleUnit[]) get(b, "enemies");
        BattleUnit hero = ((BattleUnit[]) get(b, "allies"))[0];
        press(FIRE);
        press(FIRE);
        final List<Object> turns = new ArrayList<Object>();
        final List<String> popped = new ArrayList<String>();
        await("the round to end", new Check() {
            public boolean ok() throws Exception {
                // Records currentUnit each time it changes, which gives the turn order without
                // repeats from consecutive polls.
                Object unit = get(b, "currentUnit");
                if (unit != null && (turns.isEmpty() || turns.get(turns.size() - 1) != unit)) {
                    turns.add(unit);
                }
                ObjectList popups = (ObjectList) get(b, "scorePopups");
                for (int i = 0; i < popups.size(); i++) {
                    Object popup = popups.get(i);
                    byte[] digits = popup == null ? null : (byte[]) get(popup, "digits");
                    if (digits == null) {
                        continue; // expired meanwhile
                    }
                    // digits[0] is skipped and the rest are joined as decimal digits; for example,
                    // digits {d, 1, 2} give "12".
                    String number = "";
                    for (int j = 1; j < digits.length; j++) {
                        number += digits[j];
                    }
                    // Each number is kept once, in the order first seen, even while its popup
                    // stays on screen over several polls.
                    if (popped.indexOf(number) < 0) {
                        popped.add(number);
                    }
                }
                return phase(b) == 0;
            }
        });
        Assert.assertArrayEquals(new Object[] {enemies[1], hero, enemies[0]}, turns.toArray());
        // The hero's blow of 10 against a defense of 5 costs enemies[0] 5 of its 30 energy, which
        // is the "5" popup.
        Assert.assertEquals(30 - (10 - 5), enemies[0].stats.getEnergy());
        // 20 - 8 from Bugaboo 29, then 5 - 8 from Bugaboo 8 counts as 1
        Assert.assertEquals(100 - 12 - 1, hero.stats.getEnergy());
        Assert.assertEquals(java.util.Arrays.asList("12", "5", "1"), popped);
    }

    @Test
    public void victoryPaysDropsAndExperienceThenReturnsToTheSavedMap() throws Exception {
        newGame();
        int gold = Inventory.instance.getGold();
        int level = GameWorld.instance.level;
        final BattleScreen b = battle(GameCanvas.heroTemplates, FOE, new int[] {30});
        CharacterStats lin = GameCanvas.heroTemplates[0];
        press(FIRE);
        press(FIRE);
        // Phase 5 is reached once the enemy falls; the rewards panel is then awaited with an
        // explicit limit of 5.
        awaitPhase(b, 5);
        await("the rewards panel", 5, new Check() {
            public boolean ok() throws Exception {
                return ((Integer) get(b, "subPhase")).intValue() == 1;
            }
        });
        // The first FIRE takes the rewards: 50 gold, plus one entry each with level 3 in bag slot
        // 0 and level 5 in slot 1.
        press(FIRE);
        Assert.assertEquals(gold + 50, Inventory.instance.getGold());
        Assert.assertEquals(1, find(0, 3).getCount());
        Assert.assertEquals(1, find(1, 5).getCount());
        press(FIRE);
        // 300 exp: rank 1 -> 2 at 60, 2 -> 3 at 176 more; rank 3 teaches 独孤九剑 (skill 1)
        Assert.assertEquals(3, lin.getRank());
        // Leftover experience is kept in strength (300 - 60 - 176 = 64), and speed holds the
        // amount needed for the next rank.
        Assert.assertEquals(300 - 60 - 176, lin.getStrength());
        Assert.assertEquals(CharacterStats.calcExpNeeded(3, (byte) 0), lin.getSpeed());
        Assert.assertNotNull(lin.getSkillById(1));
        Assert.assertTrue(MessageOverlay.toastLines.indexOf("\u72ec\u5b64\u4e5d\u5251") >= 0);
        int life = lin.getLife(), attack = lin.getAgility();
        press(FIRE);
        // the first key only dismisses the toast; the second confirms the level-up panel
        press(FIRE);
        // Two ranks were gained, each adding roleData[0][9] to max HP and roleData[0][11] to
        // attack, and HP is refilled to the new maximum.
        Assert.assertEquals(life + 2 * GameCanvas.roleData[0][9], lin.getLife());
        Assert.assertEquals(attack + 2 * GameCanvas.roleData[0][11], lin.getAgility());
        Assert.assertEquals(lin.getLife(), lin.getEnergy());
        // Screen 3 follows, with the level that was saved before the battle restored.
        awaitScreen(3);
        Assert.assertEquals(level, GameWorld.instance.level);
    }

    @Test
    public void defeatToastsThenTheTitleScreen() throws Exception {
        newGame();
        BattleScreen b = battle(GameCanvas.heroTemplates, FOE, new int[] {31});
        press(FIRE);
        press(FIRE);
        awaitPhase(b, 6);
        Assert.assertEquals("\u5168\u519b\u8986\u6ca1", MessageOverlay.toastLines.get(0));
        Assert.assertEquals("\u5927\u4fa0\u8bf7\u4ece\u65b0\u6765\u8fc7", MessageOverlay.toastLines.get(2));
        press(FIRE); // dismisses the toasts
        press(FIRE);
        awaitScreen(2);
    }

    /** Starts a battle the way the scripts do: the map is saved, then initBattle; waits for the battle screen. */
    private static BattleScreen battle(final CharacterStats[] party, final byte kind, final int[] bugaboos) throws Exception {
        // writeSaveSlot(-1, -1, -1) saves the current map first so a won battle can return to it.
        // Every enemy gets the same sprite kind, with one enemy per Bugaboo file.
        whilePaused(new Action() {
            public void run() throws Exception {
                StoryScreen.writeSaveSlot(-1, -1, (byte) -1);
                byte[] kinds = new byte[bugaboos.length];
                java.util.Arrays.fill(kinds, kind);
                canvas().initBattle(0, party, kinds, bugaboos);
            }
        });
        awaitScreen(4);
        // Units stand at screen positions: the field's camera (50, 160 on the first map) must not shift them.
        Assert.assertEquals(0, GameWorld.instance.map.getScrollX());
        Assert.assertEquals(0, GameWorld.instance.map.getScrollY());
        return (BattleScreen) canvas().currentScreen;
    }

    /** A party member as the story scripts build one (StoryScreen, 林远图 and 岳灵珊). */
    private static CharacterStats member(String name, int role, int rank, int[] skills) {
        // The fields mirror how the battle uses them: life and energy are max and current HP;
        // attack and defense are max and current MP; agility, vitality and wisdom are the attack,
        // defense and speed stats; and speed is the experience needed.
        byte r = (byte) role;
        CharacterStats c = new CharacterStats();
        c.setName(name);
        c.setRank(rank);
        c.setLife(CharacterStats.calcLife(rank, r));
        c.setEnergy(c.getLife());
        c.setAttack(CharacterStats.calcEnergy(rank, r));
        c.setDefense(c.getAttack());
        c.setAgility(CharacterStats.calcAttack(rank, r));
        c.setVitality(CharacterStats.calcDefense(rank, r));
        c.setWisdom(CharacterStats.calcSpeed(rank, r));
        c.setSpeed(CharacterStats.calcExpNeeded(rank, r));
        for (int i = 0; i < skills.length; i++) {
            c.addSkill(new Skill((short) skills[i]));
        }
        return c;
    }

    private static CharacterStats ally(BattleScreen b, int slot) throws Exception {
        // Reads BattleScreen's private allies array by name and returns the stats in one slot.
        return ((BattleUnit[]) get(b, "allies"))[slot].stats;
    }

    private static int phase(BattleScreen b) throws Exception {
        return ((Integer) get(b, "phase")).intValue();
    }

    private static void awaitPhase(final BattleScreen b, final int phase) throws Exception {
        await("battle phase " + phase, new Check() {
            public boolean ok() throws Exception {
                return phase(b) == phase;
            }
        });
    }

    /** Checks the toast, then dismisses it with a key as a player would. */
    private static void assertToast(String text) {
        // The press(FIRE) must clear every toast line, not just this one.
        Assert.assertTrue(MessageOverlay.toastLines.indexOf(text) >= 0);
        press(FIRE);
        Assert.assertTrue(MessageOverlay.toastLines.isEmpty());
    }

    /**
     * Matches entries by getLevel; a missing entry fails the test with an AssertionError naming
     * the id and slot.
     */
    private static CharacterStats find(int slot, int id) {
        ObjectList list = Inventory.instance.getSlot(slot);
        for (int i = 0; i < list.size(); i++) {
            if (((CharacterStats) list.get(i)).getLevel() == id) {
                return (CharacterStats) list.get(i);
            }
        }
        throw new AssertionError("no " + id + " in bag slot " + slot);
    }
}
