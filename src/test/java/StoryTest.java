/*
 * Each test sets up what its script needs through enter. enter marks earlier quests done, carries
 * a script over if asked, calls GameWorld.enterMap while paused and waits for a new StoryScreen.
 * The script is then started by arriving, by tapUntil moving the hero onto a trigger row, or by
 * talking with fire. play runs it to a Check: a map or battle (onMap), a quest state of 2 (quest),
 * the script flag (running) or the talk box (talking). markTwo gives the state 2 that quest waits
 * for.
 */
import org.junit.Assert;
import org.junit.Test;

/**
 * Each story script runs from its starter to its end state on the shipped data: a new game for script 0,
 * later ones from the quest states, party and map the game leaves before them. Talk boxes and text pages
 * are turned with fire, as a player does.
 */
public class StoryTest extends PhoneTest {
    /**
     * Names the party slots are expected to carry after a member joins.
     */
    static final String LINGSHAN = "\u5cb3\u7075\u73ca", YUEXINGNU = "\u6708\u661f\u5974";

    @Test
    public void script0OpeningEndsInTheFirstBattle() throws Exception {
        newGame();
        Assert.assertEquals(0, script());
        // onMap(-1) waits for screen state 4, a battle, which the opening script ends in.
        play(onMap(-1));
        Assert.assertEquals(1, script());
    }

    @Test
    public void script1AfterTheBattleEntersTheChamberWithScript2() throws Exception {
        newGame();
        // Quest 0 marks nothing done; script 1 is carried into map 1, and -1 is passed for x, y
        // and facing.
        enter(0, 1, -1, -1, -1, 1);
        // Actor 18 must be on the map before the script runs.
        Assert.assertNotNull(GameWorld.instance.findActor((byte) 18, false));
        play(onMap(4));
        Assert.assertEquals(2, script());
        Assert.assertTrue(StoryScreen.scriptActive);
    }

    @Test
    public void script2EndsAtPaymentGateA() throws Exception {
        newGame();
        enter(0, 4, -1, -1, -1, 2);
        // The script counts as ended once SmsBroadcast starts, and at that point neither the
        // script nor a cutscene is active.
        play(new Check() {
            public boolean ok() throws Exception {
                return SmsBroadcast.isBroadcasting();
            }
        });
        Assert.assertFalse(StoryScreen.scriptActive || StoryScreen.inCutscene);
        Assert.assertEquals(4, GameWorld.instance.level);
    }

    @Test
    public void script3OnRow33OfTheCityEndsInTheBattleWithYuRenyan() throws Exception {
        newGame();
        // No script is carried over (-1), so script 3 starts only when the hero steps down from
        // row 32 onto row 33.
        enter(1, 7, 10, 32, 4, -1);
        tapUntil(DOWN, running(true));
        play(onMap(-1));
        Assert.assertEquals(4, script());
        Assert.assertEquals(2, TriStateSet.instance.getState(TriStateSet.CODE_1));
    }

    @Test
    public void script4AfterTheBattleEndsTheRescueQuest() throws Exception {
        newGame();
        enter(2, 7, 12, 33, 2, 4);
        play(quest(TriStateSet.CODE_2));
        // Actor 7 is gone from the map once the rescue quest ends.
        Assert.assertNull(GameWorld.instance.findActor((byte) 7, false));
        Assert.assertFalse(StoryScreen.inCutscene);
    }

    @Test
    public void talkingToTheFatherMovesHisQuestOnAndOpensTheTeleportItHeld() throws Exception {
        newGame();
        enter(3, 9, 9, 19, 4, -1);
        final Object agency = canvas().currentScreen;
        // A toast shows on the way down; going back up to row 18 must keep the same screen object,
        // so the walk never left the map.
        tapUntil(DOWN, new Check() {
            public boolean ok() {
                return MessageOverlay.toastLines.size() > 0;
            }
        });
        tapUntil(UP, new Check() {
            public boolean ok() {
                return hero().getTileY() == 18;
            }
        });
        Assert.assertSame(agency, canvas().currentScreen);
        // talking(true) holds once the Hud is no longer ready, that is, once a talk box is up.
        tapUntil(FIRE, talking(true));
        play(quest(TriStateSet.CODE_3));
        // After the quest, walking down must reach map 2.
        tapUntil(DOWN, onMap(2));
    }

    @Test
    public void script5TakesTheHerbOnRow8() throws Exception {
        newGame();
        enter(4, 2, 9, 9, 8, -1);
        tapUntil(UP, running(true));
        play(quest(TriStateSet.CODE_4));
        Assert.assertNull(GameWorld.instance.findActor((byte) 74, false));
        Assert.assertEquals("\u5f97\u5230\u8349\u836f", MessageOverlay.toastLines.get(0));
    }

    @Test
    public void script6AtTheAgencyPassesPaidGateBToTheStormOfScript7() throws Exception {
        newGame();
        // Counters {0, 2} are stored before the map is entered, so gate B finds them already
        // written when script 6 reaches it.
        markPaid(new byte[] {0, 2});
        enter(5, 9, 9, 9, 8, -1);
        // Entering map 9 with quests 0 to 4 done starts script 6 on arrival, with no key pressed.
        Assert.assertEquals(6, script());
        play(onMap(12));
        Assert.assertEquals(7, script());
        Assert.assertEquals(2, TriStateSet.instance.getState(TriStateSet.CODE_5));
    }

    @Test
    public void script7LingshanJoinsAfterTheStorm() throws Exception {
        newGame();
        enter(6, 12, 5, 7, 1, 7);
        play(running(false));
        Assert.assertEquals(LINGSHAN, GameCanvas.heroTemplates[1].getName());
        // The slot-1 sprite must also be in the world's sprite list, not only reachable through
        // StoryScreen.
        Assert.assertTrue(GameWorld.instance.sprites.getItems().indexOf(StoryScreen.getSprite(1)) >= 0);
        Assert.assertFalse(StoryScreen.inCutscene);
    }

    /** No starter exists in the code (see the report); the scene is started as its own code expects it. */
    @Test
    public void script8LingshanLeavesThePartyAndWalksOff() throws Exception {
        newGame();
        // Slot 1 is filled before entering, so map 10 has a sprite for that member to remove.
        member(1, LINGSHAN);
        enter(7, 10, 10, 10, 1, -1);
        Assert.assertNotNull(StoryScreen.getSprite(1));
        whilePaused(new Action() {
            public void run() {
                // Script 8 has no trigger on the map, so it is set directly while paused.
                StoryScreen.setScriptMode((byte) 8);
            }
        });
        play(running(false));
        Assert.assertNull(GameCanvas.heroTemplates[1]);
        Assert.assertNull(GameWorld.instance.findActor((byte) 7, false));
    }

    @Test
    public void script9TalkingToLingshanInTheEastWing() throws Exception {
        newGame();
        enter(7, 18, 15, 7, 1, -1);
        tapUntil(FIRE, talking(true));
        play(quest(TriStateSet.CODE_7));
        Assert.assertNull(GameWorld.instance.findActor((byte) 7, false));
        // After the talk the hero stands at x 13.
        Assert.assertEquals(13, hero().getTileX());
    }

    @Test
    public void script10ShowsLinghuChongAndComesBackToTheHero() throws Exception {
        newGame();
        enter(9, 12, 20, 20, 2, -1);
        Assert.assertEquals(10, script());
        play(running(false));
        Assert.assertEquals(2, TriStateSet.instance.getState(TriStateSet.CODE_9));
        // The view must be centred back on the hero's screen position once the scene ends.
        Assert.assertTrue(GameWorld.instance.map.isCenteredOn(hero().getScreenX(), hero().getScreenY()));
    }

    @Test
    public void script11OnRow20YuexingnuJoins() throws Exception {
        newGame();
        enter(13, 2, 30, 19, 4, -1);
        tapUntil(DOWN, running(true));
        play(quest(TriStateSet.CODE_13));
        Assert.assertEquals(YUEXINGNU, GameCanvas.heroTemplates[2].getName());
        Assert.assertNull(GameWorld.instance.findActor((byte) 52, false));
        // slot 1 stays empty: 月星奴 follows the hero, and a save keeps her in slot 2
        final MapObject follower = StoryScreen.getSprite(2);
        final int x = follower.getTileX(), y = follower.getTileY();
        // Waiting until the follower has moved and then stopped shows that it follows the hero
        // before the save.
        tapUntil(UP, new Check() {
            public boolean ok() {
                return (follower.getTileX() != x || follower.getTileY() != y) && follower.isMoveFinished();
            }
        });
        SaveTest.saveAndContinue();
        // After the reload slot 1 is still empty and slot 2 holds the new member, so the save
        // keeps gaps in the party.
        Assert.assertNull(GameCanvas.heroTemplates[1]);
        Assert.assertEquals(YUEXINGNU, GameCanvas.heroTemplates[2].getName());
    }

    @Test
    public void script12InTheCityEndsItsQuest() throws Exception {
        newGame();
        enter(19, 7, 10, 10, 4, -1);
        play(quest(TriStateSet.CODE_19));
        Assert.assertNull(GameWorld.instance.findActor((byte) 56, false));
    }

    @Test
    public void script13AtTheAgencyEndsOnTheMoveToTheEastWing() throws Exception {
        newGame();
        // Slot 2 is filled as script 11 leaves it; script 13 takes the member out again, which the
        // last assertion checks.
        member(2, YUEXINGNU);
        enter(20, 9, 9, 10, 8, -1);
        Assert.assertEquals(13, script());
        play(onMap(18));
        Assert.assertEquals(1, TriStateSet.instance.getState(TriStateSet.CODE_21));
        Assert.assertNull(GameCanvas.heroTemplates[2]);
    }

    @Test
    public void script14IsTheTalkOnArrival() throws Exception {
        newGame();
        enter(21, 18, 14, 7, 4, 14);
        Assert.assertFalse(StoryScreen.scriptActive || StoryScreen.inCutscene);
        // On arrival the Hud's first talker is the hero, and after two frames talk 117 is shown;
        // play then turns its pages until the box closes.
        Assert.assertSame(hero(), get(Hud.getInstance(), "first"));
        frames(2);
        Assert.assertEquals(117, get(Hud.getInstance(), "talkId"));
        play(talking(false));
    }

    @Test
    public void script15TalkingToYueBuqunOnTheCliffEndsAtTheTitleScreen() throws Exception {
        newGame();
        enter(21, 12, 7, 5, 8, -1);
        tapUntil(FIRE, talking(true));
        // Talking starts script 15; this first play only turns pages until the script flag rises.
        play(running(true));
        Assert.assertEquals(15, script());
        // The script ends back at the title: screen 2 with a MainMenuScreen.
        play(new Check() {
            public boolean ok() throws Exception {
                return screen() == 2 && canvas().currentScreen instanceof MainMenuScreen;
            }
        });
    }

    private static int script() throws Exception {
        return ((Number) get(StoryScreen.class, "scriptId")).intValue();
    }

    private static Check quest(final int code) {
        return new Check() {
            public boolean ok() {
                // A quest counts as done only when its state is 2, no script runs and the Hud is
                // ready, so the last talk box has also closed.
                return TriStateSet.instance.getState(code) == 2 && !StoryScreen.scriptActive && Hud.getInstance().isReady();
            }
        };
    }

    /** A party member as the scene that brings it in leaves it. */
    private static void member(final int slot, final String name) throws Exception {
        whilePaused(new Action() {
            public void run() {
                // A bare CharacterStats with a name and rank 1; no skills or equipment are set.
                GameCanvas.heroTemplates[slot] = new CharacterStats();
                GameCanvas.heroTemplates[slot].setName(name);
                GameCanvas.heroTemplates[slot].setRank(1);
            }
        });
    }

    /**
     * Quests below `quest` done and `quest` open, then the map is entered as enterMap does it (with
     * script `script` carried over when >= 0); waits for the new field.
     */
    private static void enter(final int quest, final int level, final int x, final int y, final int facing,
            final int script) throws Exception {
        final Object old = canvas().currentScreen;
        whilePaused(new Action() {
            public void run() {
                // Quests 0 to quest - 1 are marked with state 2 and quest itself is left as it is;
                // for example, quest 3 marks 0, 1 and 2.
                for (int i = 0; i < quest; i++) {
                    TriStateSet.instance.markTwo(i);
                }
                // scriptActive is cleared so that no running script carries on; inCutscene is set
                // only when a script is carried over.
                StoryScreen.scriptActive = false;
                StoryScreen.inCutscene = script >= 0;
                if (script >= 0) {
                    StoryScreen.setScriptMode((byte) script);
                }
                GameWorld.instance.enterMap(level, x, y, facing);
            }
        });
        await("the map", new Check() {
            public boolean ok() throws Exception {
                // The screen must be a new object, since state 3 can still show the old field
                // while the map loads.
                return screen() == 3 && canvas().currentScreen instanceof StoryScreen && canvas().currentScreen != old;
            }
        });
    }

    private static Check running(final boolean on) {
        return new Check() {
            public boolean ok() {
                return StoryScreen.scriptActive == on;
            }
        };
    }

    /** The field of that level, or (level -1) a battle. */
    private static Check onMap(final int level) {
        return new Check() {
            public boolean ok() throws Exception {
                // A negative level means any battle; otherwise both the world's level and field
                // state 3 must hold.
                return level < 0 ? screen() == 4 : GameWorld.instance.level == level && screen() == 3;
            }
        };
    }

    private static Check talking(final boolean open) {
        return new Check() {
            public boolean ok() {
                // isReady is false while a talk box is open, so talking(true) waits for one to
                // open and talking(false) for it to close.
                return Hud.getInstance().isReady() != open;
            }
        };
    }

    /**
     * Taps the key until done: each tap is one frame's input step (taken while the frame thread waits),
     * then 6 frames, so that a step ends and the map's triggers see it before the next tap.
     */
    private static void tapUntil(final int key, final Check done) throws Exception {
        await("the tapped key's effect", new Check() {
            public boolean ok() throws Exception {
                if (done.ok()) {
                    return true;
                }
                // Off the field, for example on the loader or in a battle, no tap is sent and the
                // check is only polled again.
                if (screen() != 3) {
                    return false;
                }
                // Each tap sleeps 640 ms (160 in whilePaused and 480 after), so await's 20 s limit
                // allows about 31 taps.
                tap(key);
                return false;
            }
        });
    }

    /** Lets the scene run, turning talk and text pages with fire as a player does, until done (2 min at most). */
    private static void play(Check done) throws Exception {
        // Two minutes; on time-out the failure names the script and the step it stopped at.
        long end = System.currentTimeMillis() + 120000L;
        while (!done.ok()) {
            if (System.currentTimeMillis() > end) {
                Assert.fail("script " + script() + " stopped at step " + get(StoryScreen.class, "scriptStep"));
            }
            // Fire is pressed whenever a talk box is up or StoryScreen's showText is set;
            // otherwise one frame passes.
            if (!Hud.getInstance().isReady() || Boolean.TRUE.equals(get(StoryScreen.class, "showText"))) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
    }
}
