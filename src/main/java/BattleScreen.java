/*
 * Runs a turn-based battle between up to three allies and up to three enemies. handleInput, update
 * and render are called every frame and share the phase and subPhase fields. In phase 0 the player
 * picks a command for each living ally. Each choice is stored as bytes in that unit's command
 * list, and the unit joins a queue sorted by wisdom. Enemies then choose random targets, and the
 * queue is played out unit by unit as walk, strike, skill or item animations whose frames deal
 * damage. Victory leads through loot, experience and level-up panels, while defeat heads back to
 * the menu through the load screen.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Phase values: 0 is command input, 1 is enemy choices, 2 pops the next queued actor or ends the
 * battle, and 3 waits for that actor's animations to set phase back to 2. Phase 4 resets for a new
 * round, 5 runs the victory screens, 6 waits on defeat, and 7 plays a banner before certain ally
 * skills. subPhase refines phases 0 and 5 and means nothing in the others.
 */
public final class BattleScreen extends GameState {
    /**
     * Holds the units that chose a command this round, in acting order. Phase 2 removes units from
     * the front one per turn, so the list drains as the round plays out.
     */
    private ObjectList queue;
    /**
     * Only update advances most phases on its own. handleInput moves phase 0 sub-steps, the
     * victory panels and the defeat exit, and render moves victory subPhase 2 to 3.
     */
    private int phase;
    private int subPhase;
    /**
     * Slots 0 to 2 for each side, where null means the slot is empty. The slot index fixes a
     * unit's home position through computeX and computeY, and command bytes refer to units by this
     * index.
     */
    private BattleUnit[] allies = null;
    private BattleUnit[] enemies = null;
    /**
     * enemyCount is read by computeY to centre a lone enemy. This is why enemies are placed only
     * after every enemy has been polled.
     */
    private byte enemyCount;
    /**
     * allyCount rises once per polled hero, even if no slot was free for it.
     */
    private byte allyCount;
    /**
     * A quarter of the screen height, reserved at the bottom for the party status strip. The
     * constructor sets it. Because it is static, each new battle screen overwrites the shared
     * value.
     */
    private static int bottomBarHeight = 0;
    /**
     * Slot of the ally whose command is being chosen in phase 0. Once it reaches 3, every ally has
     * chosen and phase 1 follows.
     */
    private byte activeIndex = 0;
    /**
     * Main menu choice from 0 to 4, set through toggleMenuOption. 0 opens enemy targeting for a
     * plain strike, 1 opens the skill list, 2 opens the item list, and 3 and 4 only show a toast.
     * While the menu is settled, the cursor shows animation menuIndex + 1.
     */
    private int menuIndex = 0;
    /**
     * Values 0 to 2 pick an enemy slot in subPhases 1 and 3. Values 3 to 5 pick ally slot
     * targetIndex - 3 in subPhases 5 and 6. Queued enemy targets are stored as targetIndex + 3,
     * and queued ally targets as targetIndex - 3.
     */
    private int targetIndex = 0;
    /**
     * Selected row counted from the top of the whole skill or item list, not from the visible
     * window. scrollOffset is subtracted only when drawing.
     */
    private int itemIndex = 0;
    /**
     * Short-lived sprites such as hit sparks, cast flashes, glows and moving projectiles. render
     * draws them and updateEffectSprites advances and drops them. Most skill casts in
     * updateAllyAction end only once this list is empty.
     */
    private ObjectList effects;
    private NumberRenderer numberRenderer;
    /**
     * Floating damage and heal numbers, created by changeHp and changeMp and removed by
     * updateScorePopups when they expire.
     */
    private ObjectList scorePopups;
    /**
     * The unit popped from the queue in phase 2 that is acting now. Every action step reads its
     * command list until phase 2 pops the next unit.
     */
    private BattleUnit currentUnit;
    /**
     * Main menu cursor. Its animation number encodes the menu state: 0 while switching to another
     * choice, and menuIndex + 1 once settled.
     */
    private MapObject cursor;
    /**
     * Ticker offset in 1/256 pixel steps. It grows by 640 each drawn frame, which is 2.5 pixels,
     * and is reset to 0 whenever the ticker text changes.
     */
    private int textScroll = 0;
    private String tickerText = null;
    /**
     * Index of the first list row shown in the skill or item window. It is kept so that itemIndex
     * - scrollOffset stays within the visible rows.
     */
    private int scrollOffset;
    private MapObject targetCursor;
    /**
     * True while an enemy acts, so allies are drawn first and enemies land on top. False while an
     * ally acts, which puts allies on top.
     */
    private boolean drawAlliesFirst = false;
    /**
     * Banner shown in phase 7. Its rows are reloaded from a resource file each time one of the
     * banner skills starts.
     */
    private LatticeBoard latticeAnim;
    /**
     * Stage of the phase 7 banner: 0 opens the black band, 1 slides the portrait in, 2 holds it, 3
     * slides it out, and 4 closes the band.
     */
    private int animState;
    /**
     * Height in pixels of the black band. It grows and shrinks in steps of 10, between 0 and 50.
     */
    private int animHeight;
    /**
     * Horizontal centre of the banner portrait. It starts half a screen off the left edge and
     * moves 18 pixels per frame.
     */
    private int animX;
    private int animTick;
    private ObjectList rewardItems;
    private ObjectList rewardEquips;
    /**
     * expGained holds the experience earned this battle per ally slot.
     */
    private int[] expGained;
    /**
     * expAdded holds how much of expGained has been added so far.
     */
    private int[] expAdded;
    /**
     * Rank-ups per ally slot whose stat gains have not yet been applied. Experience in victory
     * subPhase 3 adds to it, and subPhase 5 clears it one slot at a time.
     */
    private int[] growthPending;

    // Turn queue is kept ordered by descending wisdom.
    private void addSorted(BattleUnit unit) {
        if (this.queue.isEmpty()) {
            this.queue.add(unit);
            return;
        }

        // Inserts before the first unit with strictly lower wisdom, so ties keep arrival order.
        // For example, with wisdoms 9, 5, 5, adding 5 gives 9, 5, 5, 5, and adding 7 gives 9, 7,
        // 5, 5.
        for (int i = 0; i < this.queue.size(); ++i) {
            BattleUnit unit1 = (BattleUnit) this.queue.get(i);
            if (unit.stats.getWisdom() > unit1.stats.getWisdom()) {
                this.queue.insert(unit, i);
                return;
            }
        }

        // Reached when no queued unit has lower wisdom, including when all tie, so the unit acts
        // last among its equals.
        this.queue.add(unit);
    }

    /**
     * Maps a direction (0 up, 1 down, 2 left, 3 right) to its menu choice, and pressing the same
     * direction again returns to choice 0. For example, flag 4 with direction 0 gives 0, while any
     * other flag with direction 0 gives 4. An unknown direction gives 0.
     */
    private static int toggleMenuOption(int flag, int direction) {
        switch (direction) {
            case 0:
                return flag == 4 ? 0 : 4;
            case 1:
                return flag == 2 ? 0 : 2;
            case 2:
                return flag == 1 ? 0 : 1;
            case 3:
                return flag == 3 ? 0 : 3;
            default:
                return 0;
        }
    }

    public BattleScreen(SpriteManager sprites, TouchLayer env) {
        super(sprites, env);
        // For example, screenHeight 320 gives a strip of 80 pixels. Everything computed later with
        // bottomBarHeight assumes this value is set before placement and drawing.
        bottomBarHeight = GameConfig.screenHeight >> 2;
        this.allies = new BattleUnit[3];
        this.enemies = new BattleUnit[3];
        this.queue = new ObjectList();
        this.effects = new ObjectList();
        // The menu cursor sits centred over the battle area above the status strip, and starts on
        // animation 1, which is the settled frame for menuIndex 0.
        this.cursor = new MapObject((byte) 16);
        this.cursor.setScreenX(GameConfig.screenWidth >> 1);
        this.cursor.setScreenY(GameConfig.screenHeight - bottomBarHeight >> 1);
        this.cursor.setAnimationFrame(1);
        // Digit images used for stat bars, slot numbers and level-up gains.
        this.numberRenderer = new NumberRenderer(super.game.getImage(93));
        new NumberRenderer(super.game.getImage(92));
        this.targetCursor = new MapObject((byte) 17);
        this.scorePopups = new ObjectList();
        this.latticeAnim = new LatticeBoard();
        this.rewardItems = new ObjectList();
        this.rewardEquips = new ObjectList();
        this.expGained = new int[3];
        this.expAdded = new int[3];
        this.growthPending = new int[3];
        // The battle opens in command input. loadUnits then takes the queued heroes and enemies
        // from GameCanvas and places them.
        this.phase = 0;
        this.loadUnits();
    }

    /**
     * Allies come from pollHero and enemies from pollEnemy. Each fills the first free slot until
     * its source returns null.
     */
    private void loadUnits() {
        // Heroes are polled until pollHero returns null. Each hero is placed as soon as it gets a
        // slot, because ally height does not depend on how many allies there are.
        for (BattleUnit unit = GameCanvas.instance.pollHero(); unit != null; unit = GameCanvas.instance.pollHero()) {
            // isEnemy == false marks the ally side. Placement, targeting and damage all branch on
            // it.
            unit.isEnemy = false;
            // Chooses the starting pose from current HP, so a hero who enters wounded or knocked
            // out shows it at once.
            refreshStatus(unit);

            // Takes the first empty slot. With all three slots filled, a further hero gets no slot
            // but allyCount still grows.
            for (int i = 0; i < this.allies.length; ++i) {
                if (this.allies[i] == null) {
                    this.allies[i] = unit;
                    this.placeUnit(unit, i);
                    break;
                }
            }

            ++this.allyCount;
        }

        for (BattleUnit unit = GameCanvas.instance.pollEnemy(); unit != null; unit = GameCanvas.instance.pollEnemy()) {
            try {
                // Loads the enemy's character data using the id from pollBugabooId. An IOException
                // is only printed, and the enemy still joins the battle.
                unit.loadCharacter(GameCanvas.instance.pollBugabooId());
            } catch (IOException e) {
                e.printStackTrace();
            }

            unit.isEnemy = true;
            // Pose 0 is the idle frame that later enemy logic returns to.
            unit.setAnimationFrame(0);

            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i] == null) {
                    this.enemies[i] = unit;
                    break;
                }
            }

            ++this.enemyCount;
        }

        // Placement waits until this point because computeY reads enemyCount. For example, a
        // single enemy in slot 0 is centred only if the count is already final at 1.
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null) {
                this.placeUnit(this.enemies[i], i);
            }
        }

    }

    /**
     * Drops every unit reference and zeroes both counts. Afterwards allies and enemies are null,
     * so this screen can no longer be updated or drawn.
     */
    public final void dispose() {
        for (int i = 0; i < this.allies.length; ++i) {
            this.allies[i] = null;
        }

        this.allies = null;

        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i] = null;
        }

        this.enemies = null;
        this.allyCount = 0;
        this.enemyCount = 0;
    }

    // Sets the walk target and the per-frame velocity towards it.
    private static void setWalkTarget(BattleUnit unit, int x, int y) {
        // Reaching the target is tested later by exact equality with walkTargetX and walkTargetY,
        // in updateAllyAction and updateEnemyAction.
        unit.walkTargetX = x;
        unit.walkTargetY = y;
        // velocityX and velocityY are the per-frame velocity in 8.8 fixed point, where
        // (dx << 8) >> 3 is dx / 8 pixels. For example dx = -80 gives -2560, i.e. -10 px.
        unit.velocityX = x - unit.getScreenX() << 8 >> 3;
        unit.velocityY = y - unit.getScreenY() << 8 >> 3;
    }

    /**
     * Snaps the unit straight to its home spot for the slot. Walking home instead uses
     * setWalkTarget with the same computeX and computeY values.
     */
    private final void placeUnit(BattleUnit unit, int slot) {
        unit.setScreenX(computeX(unit, slot));
        unit.setScreenY(computeY(unit, slot));
    }

    private static int computeX(BattleUnit unit, int slot) {
        if (unit.stats != null) {
            // The two hero names always take the middle slot 1, and the two named companions move
            // from slot 1 to slot 0. So whichever array slot the hero occupies, it stands in the
            // centre column. Units with null stats keep the slot they were given.
            if (!unit.stats.getName().equals(GameMenu.heroNames[0]) && !unit.stats.getName().equals(GameMenu.heroNames[1])) {
                if (unit.stats.getName().equals("岳灵珊") || unit.stats.getName().equals("月星奴")) {
                    if (slot == 1) {
                        slot = 0;
                    }
                }
            } else {
                slot = 1;
            }
        }

        // Enemies stand on the left side. The middle slot sits further out at x 20, and slots 0
        // and 2 at x 40.
        if (unit.isEnemy) {
            switch (slot) {
                case 0:
                case 2:
                    return 40;
                case 1:
                    return 20;
            }
        }

        // Allies stand on the right side. For example, width 240 puts slots 0 and 2 at 220 and the
        // middle slot at 200. An unknown slot gives 0.
        switch (slot) {
            case 0:
            case 2:
                return GameConfig.screenWidth - 20;
            case 1:
                return GameConfig.screenWidth - 40;
            default:
                return 0;
        }
    }

    /**
     * Shares the slot overrides of computeX, so the hero's y matches the middle row as well.
     */
    private final int computeY(BattleUnit unit, int slot) {
        if (unit.stats != null) {
            if (!unit.stats.getName().equals(GameMenu.heroNames[0]) && !unit.stats.getName().equals(GameMenu.heroNames[1])) {
                if (unit.stats.getName().equals("岳灵珊") || unit.stats.getName().equals("月星奴")) {
                    if (slot == 1) {
                        slot = 0;
                    }
                }
            } else {
                slot = 1;
            }
        }

        if (unit.isEnemy) {
            // Splits the area above the status strip into thirds, keeping a 10 pixel margin. For
            // example, height 320 with a strip of 80 gives spacing (320 - 10 - 80) / 3 = 76, which
            // puts the rows at 76, 152 and 228.
            int spacing = (GameConfig.screenHeight - 10 - bottomBarHeight) / 3;
            // A lone enemy is centred at twice the spacing whatever its slot, which is 152 at the
            // numbers above. Otherwise each slot takes its own row.
            return this.enemyCount == 1 ? spacing << 1 : spacing * (slot + 1);
        } else {
            int spacing = (GameConfig.screenHeight - 10 - bottomBarHeight) / 3;
            return spacing * (slot + 1);
        }
    }

    /**
     * Draws each enemy and then advances its animation. So unit animations step here in render,
     * not in update.
     */
    private void drawEnemies(Graphics graphics) {
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null) {
                this.enemies[i].draw(graphics, GameWorld.instance.map.getViewX(), GameWorld.instance.map.getViewY());
                this.enemies[i].update();
            }
        }

    }

    /**
     * Same as drawEnemies for the ally side. Which of the two runs first decides which side
     * overlaps the other.
     */
    private void drawAllies(Graphics graphics) {
        for (int i = 0; i < this.allies.length; ++i) {
            if (this.allies[i] != null) {
                this.allies[i].draw(graphics, GameWorld.instance.map.getViewX(), GameWorld.instance.map.getViewY());
                this.allies[i].update();
            }
        }

    }

    /**
     * Only phases 0, 5 and 6 react to buttons. Every other phase plays out on its own in update.
     */
    public final void handleInput() {
        switch (this.phase) {
            case 0:
                switch (this.subPhase) {
                    case 0:
                        // Buttons are ignored while the cursor plays animation 0, the switching
                        // motion. update ends that motion by showing animation menuIndex + 1.
                        if (this.cursor.animator.getAnimation() != 0) {
                            if (GameConfig.consumeUpPressed()) {
                                this.menuIndex = toggleMenuOption(this.menuIndex, 0);
                                this.cursor.setAnimationFrame(0);
                            } else if (GameConfig.consumeDownPressed()) {
                                this.menuIndex = toggleMenuOption(this.menuIndex, 1);
                                this.cursor.setAnimationFrame(0);
                            } else if (GameConfig.consumeLeftPressed()) {
                                this.menuIndex = toggleMenuOption(this.menuIndex, 2);
                                this.cursor.setAnimationFrame(0);
                            } else if (GameConfig.consumeRightPressed()) {
                                this.menuIndex = toggleMenuOption(this.menuIndex, 3);
                                this.cursor.setAnimationFrame(0);
                            } else if (GameConfig.consumeFirePressed()) {
                                // Fire acts on the settled choice. The cursor stays on its settled
                                // animation until the command is confirmed.
                                switch (this.menuIndex) {
                                    case 0:
                                        this.subPhase = 1;
                                        // Preselects the first living enemy in slot order. If none
                                        // qualifies, targetIndex keeps its previous value.
                                        if (this.enemies[0] != null && this.enemies[0].stats.getEnergy() > 0) {
                                            this.targetIndex = 0;
                                        } else if (this.enemies[1] != null && this.enemies[1].stats.getEnergy() > 0) {
                                            this.targetIndex = 1;
                                        } else if (this.enemies[2] != null && this.enemies[2].stats.getEnergy() > 0) {
                                            this.targetIndex = 2;
                                        }

                                        this.targetCursor.setAnimationFrame(0);
                                        break;
                                    case 1:
                                        // Opens the skill list at the top with no scroll. The
                                        // ticker starts on the first skill's name only if the ally
                                        // knows any skill.
                                        this.subPhase = 2;
                                        this.itemIndex = 0;
                                        this.scrollOffset = 0;
                                        if (this.allies[this.activeIndex].stats.getSkillCount() > 0) {
                                            this.tickerText = this.allies[this.activeIndex].stats.getSkill(0).getName();
                                            this.textScroll = 0;
                                        }
                                        break;
                                    case 2:
                                        // Opens the item list, which is inventory slot 0, at the
                                        // top. The ticker starts on the first item's description.
                                        this.subPhase = 4;
                                        this.itemIndex = 0;
                                        this.scrollOffset = 0;
                                        if (Inventory.instance.getSlot(0).size() > 0) {
                                            this.tickerText = ((Item) Inventory.instance.getSlot(0).get(0)).describe();
                                            this.textScroll = 0;
                                        }
                                        break;
                                    case 3:
                                        // Choices 3 and 4 only show a fixed toast. The menu stays
                                        // where it is and nothing is queued.
                                        MessageOverlay.showToast("该战斗不能逃跑");
                                        break;
                                    case 4:
                                        MessageOverlay.showToast("该战斗不能使用");
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        break;
                    case 1:
                        if (GameConfig.consumeDownPressed()) {
                            // Down steps to the next enemy slot, wrapping from 2 to 0, and if that
                            // slot is empty or knocked out, tries one slot further. With three
                            // slots this reaches both other slots, so with a single living enemy
                            // the cursor stays put. For example, from 0 with slot 1 down, it lands
                            // on 2.
                            int index = this.targetIndex + 1;
                            if (index > this.enemies.length - 1) {
                                index = 0;
                            }

                            if (this.enemies[index] != null && this.enemies[index].stats.getEnergy() > 0) {
                                this.targetIndex = index;
                            } else {
                                ++index;
                                if (index > this.enemies.length - 1) {
                                    index = 0;
                                }

                                if (this.enemies[index] != null && this.enemies[index].stats.getEnergy() > 0) {
                                    this.targetIndex = index;
                                }
                            }
                        } else if (GameConfig.consumeUpPressed()) {
                            // Up mirrors the down search, stepping back and wrapping from 0 to 2,
                            // again trying at most two slots.
                            int index = this.targetIndex - 1;
                            if (index < 0) {
                                index = this.enemies.length - 1;
                            }

                            if (this.enemies[index] != null && this.enemies[index].stats.getEnergy() > 0) {
                                this.targetIndex = index;
                            } else {
                                --index;
                                if (index < 0) {
                                    index = this.enemies.length - 1;
                                }

                                if (this.enemies[index] != null && this.enemies[index].stats.getEnergy() > 0) {
                                    this.targetIndex = index;
                                }
                            }
                        } else if (GameConfig.consumeCancelMask()) {
                            // Cancel goes back to the main menu without queueing anything for this
                            // ally.
                            this.subPhase = 0;
                        } else if (GameConfig.consumeFirePressed()) {
                            // Queues [0, enemy slot + 3]. dealDamage and phase 2 subtract the 3
                            // again to find the target.
                            this.allies[this.activeIndex].getCommands().add((byte) 0);
                            this.allies[this.activeIndex].getCommands().add((byte) (this.targetIndex + 3));
                            // The ally now has its command and joins the turn order by wisdom.
                            this.addSorted(this.allies[this.activeIndex]);
                            // Resets the cursor to the settled frame for choice 0, ready for the
                            // next ally.
                            this.cursor.setAnimationFrame(1);
                            this.menuIndex = 0;
                            this.subPhase = 0;
                            // Moves to the next ally, skipping at most two empty or knocked-out
                            // slots. Once activeIndex reaches 3, every ally has chosen and phase 1
                            // lets the enemies choose.
                            ++this.activeIndex;
                            if (this.activeIndex >= this.allies.length) {
                                this.phase = 1;
                            } else {
                                if (this.allies[this.activeIndex] == null || this.allies[this.activeIndex].stats.getEnergy() <= 0) {
                                    ++this.activeIndex;
                                    if (this.activeIndex >= this.allies.length) {
                                        this.phase = 1;
                                    } else if (this.allies[this.activeIndex] == null || this.allies[this.activeIndex].stats.getEnergy() <= 0) {
                                        ++this.activeIndex;
                                    }
                                }

                                if (this.activeIndex >= this.allies.length) {
                                    this.phase = 1;
                                }
                            }
                        }
                        break;
                    case 2:
                        if (GameConfig.consumeUpPressed()) {
                            if (this.itemIndex > 0) {
                                // Scrolls up when the selection sits on the top visible row. For
                                // example, scrollOffset 2 with itemIndex 2 becomes offset 1 and
                                // index 1.
                                if (this.itemIndex <= this.scrollOffset && this.scrollOffset > 0) {
                                    --this.scrollOffset;
                                }

                                --this.itemIndex;
                                this.tickerText = this.allies[this.activeIndex].stats.getSkill(this.itemIndex).getName();
                                this.textScroll = 0;
                            }
                        } else if (GameConfig.consumeDownPressed()) {
                            // Scrolls when the selection is already on the seventh visible row.
                            // For example, offset 0 with index 6 becomes offset 1 and index 7,
                            // which is still the seventh visible row.
                            if (this.itemIndex < this.allies[this.activeIndex].stats.getSkillCount() - 1) {
                                if (this.itemIndex >= 6 + this.scrollOffset) {
                                    ++this.scrollOffset;
                                }

                                ++this.itemIndex;
                                this.tickerText = this.allies[this.activeIndex].stats.getSkill(this.itemIndex).getName();
                                this.textScroll = 0;
                            }
                        } else if (!GameConfig.consumeLeftPressed() && !GameConfig.consumeRightPressed()) {
                            if (GameConfig.consumeFirePressed()) {
                                // With an empty skill list, fire does nothing.
                                if (this.allies[this.activeIndex].stats.getSkillCount() > 0) {
                                    Skill skill = this.allies[this.activeIndex].stats.getSkill(this.itemIndex);
                                    // Current MP, held in defense, must cover the skill cost. For
                                    // example, 12 MP against a cost of 15 shows the toast and
                                    // keeps the list open.
                                    if (this.allies[this.activeIndex].stats.getDefense() < skill.getCost()) {
                                        MessageOverlay.showToast("元气不足");
                                        // Returns from handleInput at once, so the list stays open
                                        // after the message.
                                        return;
                                    }

                                    // Skills aimed at enemies go to enemy targeting in subPhase 3,
                                    // with the first living enemy preselected.
                                    if (skill.targetsEnemy()) {
                                        if (this.enemies[0] != null && this.enemies[0].stats.getEnergy() > 0) {
                                            this.targetIndex = 0;
                                        } else if (this.enemies[1] != null && this.enemies[1].stats.getEnergy() > 0) {
                                            this.targetIndex = 1;
                                        } else if (this.enemies[2] != null && this.enemies[2].stats.getEnergy() > 0) {
                                            this.targetIndex = 2;
                                        }

                                        this.subPhase = 3;
                                        this.targetCursor.setAnimationFrame(0);
                                        break;
                                    }

                                    // Friendly skills go to ally targeting in subPhase 6. The
                                    // cursor starts on targetIndex 3, which is ally slot 0.
                                    this.targetCursor.setAnimationFrame(1);
                                    this.subPhase = 6;
                                    this.targetIndex = 3;
                                }
                            } else if (GameConfig.consumeCancelMask()) {
                                this.subPhase = 0;
                            }
                        }
                        break;
                    case 3:
                        // Same two-step wrapping search as subPhase 1. Up and down only swap which
                        // neighbour is tried first.
                        if (GameConfig.consumeUpPressed()) {
                            int index = this.targetIndex - 1;
                            if (index < 0) {
                                index = this.enemies.length - 1;
                            }

                            if (this.enemies[index] != null && this.enemies[index].stats.getEnergy() > 0) {
                                this.targetIndex = index;
                            } else {
                                --index;
                                if (index < 0) {
                                    index = this.enemies.length - 1;
                                }

                                if (this.enemies[index] != null && this.enemies[index].stats.getEnergy() > 0) {
                                    this.targetIndex = index;
                                }
                            }
                        } else if (GameConfig.consumeDownPressed()) {
                            int index = this.targetIndex + 1;
                            if (index > this.enemies.length - 1) {
                                index = 0;
                            }

                            if (this.enemies[index] != null && this.enemies[index].stats.getEnergy() > 0) {
                                this.targetIndex = index;
                            } else {
                                ++index;
                                if (index > this.enemies.length - 1) {
                                    index = 0;
                                }

                                if (this.enemies[index] != null && this.enemies[index].stats.getEnergy() > 0) {
                                    this.targetIndex = index;
                                }
                            }
                        } else if (!GameConfig.consumeLeftPressed() && !GameConfig.consumeRightPressed()) {
                            if (GameConfig.consumeFirePressed()) {
                                // Queues [1, skill id, enemy slot + 3]. Phase 2 reads the id at
                                // index 1, and castAllySkill and applySkillDamage read the target
                                // at index 2.
                                this.allies[this.activeIndex].getCommands().add((byte) 1);
                                Skill skill = this.allies[this.activeIndex].stats.getSkill(this.itemIndex);
                                this.allies[this.activeIndex].getCommands().add(skill.getId());
                                this.allies[this.activeIndex].getCommands().add((byte) (this.targetIndex + 3));
                                this.addSorted(this.allies[this.activeIndex]);
                                this.cursor.setAnimationFrame(1);
                                this.menuIndex = 0;
                                this.subPhase = 0;
                                ++this.activeIndex;
                                if (this.activeIndex >= this.allies.length) {
                                    this.phase = 1;
                                } else {
                                    if (this.allies[this.activeIndex] == null || this.allies[this.activeIndex].stats.getEnergy() <= 0) {
                                        ++this.activeIndex;
                                        if (this.activeIndex >= this.allies.length) {
                                            this.phase = 1;
                                        } else if (this.allies[this.activeIndex] == null || this.allies[this.activeIndex].stats.getEnergy() <= 0) {
                                            ++this.activeIndex;
                                        }
                                    }

                                    if (this.activeIndex >= this.allies.length) {
                                        this.phase = 1;
                                    }
                                }
                            } else if (GameConfig.consumeCancelMask()) {
                                // Cancel returns to the skill list with the same selection.
                                this.subPhase = 2;
                            }
                        }
                        break;
                    case 4:
                        if (GameConfig.consumeUpPressed()) {
                            if (this.itemIndex > 0) {
                                // Same window rule as the skill list: stepping above the top
                                // visible row scrolls up by one.
                                if (this.itemIndex <= this.scrollOffset && this.scrollOffset > 0) {
                                    --this.scrollOffset;
                                }

                                --this.itemIndex;
                                this.tickerText = ((Item) Inventory.instance.getSlot(0).get(this.itemIndex)).describe();
                                this.textScroll = 0;
                            }
                        } else if (GameConfig.consumeDownPressed()) {
                            if (this.itemIndex < Inventory.instance.getSlot(0).size() - 1) {
                                // The window size follows the font. With fontHeight 12, rows are
                                // 17 pixels apart and maxVisible is 130 / 17 = 7, the same value
                                // render uses.
                                int maxVisible = 130 / (GameConfig.fontHeight + 5);
                                if (this.itemIndex >= maxVisible + this.scrollOffset) {
                                    ++this.scrollOffset;
                                }

                                ++this.itemIndex;
                                this.tickerText = ((Item) Inventory.instance.getSlot(0).get(this.itemIndex)).describe();
                                this.textScroll = 0;
                            }
                        } else if (!GameConfig.consumeLeftPressed() && !GameConfig.consumeRightPressed()) {
                            if (GameConfig.consumeFirePressed()) {
                                // With an empty inventory list, fire does nothing.
                                if (Inventory.instance.getSlot(0).size() > 0) {
                                    // Items are always aimed at allies, so targeting starts on
                                    // targetIndex 3, which is slot 0.
                                    this.subPhase = 5;
                                    this.targetIndex = 3;
                                    this.targetCursor.setAnimationFrame(1);
                                }
                            } else if (GameConfig.consumeCancelMask()) {
                                this.subPhase = 0;
                            }
                        }
                        break;
                    case 5:
                        // Up moves to the next ally slot and down to the previous one, within the
                        // range 3 to 5 and wrapping at the ends. Only null slots are skipped, so
                        // knocked-out allies can be chosen, which revive items act on.
                        if (GameConfig.consumeUpPressed()) {
                            int index = this.targetIndex + 1;
                            if (index > 5) {
                                index = 3;
                            }

                            if (this.allies[index - 3] != null) {
                                this.targetIndex = index;
                            } else {
                                ++index;
                                if (index > 5) {
                                    index = 3;
                                }

                                if (this.allies[index - 3] != null) {
                                    this.targetIndex = index;
                                }
                            }
                        } else if (GameConfig.consumeDownPressed()) {
                            int index = this.targetIndex - 1;
                            if (index < 3) {
                                index = 5;
                            }

                            if (this.allies[index - 3] != null) {
                                this.targetIndex = index;
                            } else {
                                --index;
                                if (index < 3) {
                                    index = 5;
                                }

                                if (this.allies[index - 3] != null) {
                                    this.targetIndex = index;
                                }
                            }
                        } else if (!GameConfig.consumeLeftPressed() && !GameConfig.consumeRightPressed()) {
                            if (GameConfig.consumeFirePressed()) {
                                // Queues [2, item level, ally slot]. At action time the item is
                                // found again by matching getLevel, so this byte picks the item
                                // kind rather than a list position.
                                this.allies[this.activeIndex].getCommands().add((byte) 2);
                                CharacterStats item = (Item) Inventory.instance.getSlot(0).get(this.itemIndex);
                                this.allies[this.activeIndex].getCommands().add((byte) item.getLevel());
                                // Stores the plain ally slot, 0 to 2, which command 2 in update
                                // uses as an index directly.
                                this.allies[this.activeIndex].getCommands().add((byte) (this.targetIndex - 3));
                                this.addSorted(this.allies[this.activeIndex]);
                                this.cursor.setAnimationFrame(1);
                                this.menuIndex = 0;
                                this.subPhase = 0;
                                ++this.activeIndex;
                                if (this.activeIndex >= this.allies.length) {
                                    this.phase = 1;
                                } else {
                                    if (this.allies[this.activeIndex] == null || this.allies[this.activeIndex].stats.getEnergy() <= 0) {
                                        ++this.activeIndex;
                                        if (this.activeIndex >= this.allies.length) {
                                            this.phase = 1;
                                        } else if (this.allies[this.activeIndex] == null || this.allies[this.activeIndex].stats.getEnergy() <= 0) {
                                            ++this.activeIndex;
                                        }
                                    }

                                    if (this.activeIndex >= this.allies.length) {
                                        this.phase = 1;
                                    }
                                }
                            } else if (GameConfig.consumeCancelMask()) {
                                // Cancel returns to the item list with the same selection.
                                this.subPhase = 4;
                            }
                        }
                        break;
                    case 6:
                        // Same ally slot search as subPhase 5, again letting knocked-out allies be
                        // chosen.
                        if (GameConfig.consumeUpPressed()) {
                            int index = this.targetIndex + 1;
                            if (index > 5) {
                                index = 3;
                            }

                            if (this.allies[index - 3] != null) {
                                this.targetIndex = index;
                            } else {
                                ++index;
                                if (index > 5) {
                                    index = 3;
                                }

                                if (this.allies[index - 3] != null) {
                                    this.targetIndex = index;
                                }
                            }
                        } else if (GameConfig.consumeDownPressed()) {
                            int index = this.targetIndex - 1;
                            if (index < 3) {
                                index = 5;
                            }

                            if (this.allies[index - 3] != null) {
                                this.targetIndex = index;
                            } else {
                                --index;
                                if (index < 3) {
                                    index = 5;
                                }

                                if (this.allies[index - 3] != null) {
                                    this.targetIndex = index;
                                }
                            }
                        } else if (!GameConfig.consumeLeftPressed() && !GameConfig.consumeRightPressed()) {
                            if (GameConfig.consumeFirePressed()) {
                                // Queues [5, skill id, ally slot] for a friendly skill, which
                                // update's command 5 applies at once with no walk.
                                this.allies[this.activeIndex].getCommands().add((byte) 5);
                                Skill skill = this.allies[this.activeIndex].stats.getSkill(this.itemIndex);
                                this.allies[this.activeIndex].getCommands().add(skill.getId());
                                this.allies[this.activeIndex].getCommands().add((byte) (this.targetIndex - 3));
                                this.addSorted(this.allies[this.activeIndex]);
                                this.cursor.setAnimationFrame(1);
                                this.menuIndex = 0;
                                this.subPhase = 0;
                                ++this.activeIndex;
                                if (this.activeIndex >= this.allies.length) {
                                    this.phase = 1;
                                } else {
                                    if (this.allies[this.activeIndex] == null || this.allies[this.activeIndex].stats.getEnergy() <= 0) {
                                        ++this.activeIndex;
                                        if (this.activeIndex >= this.allies.length) {
                                            this.phase = 1;
                                        } else if (this.allies[this.activeIndex] == null || this.allies[this.activeIndex].stats.getEnergy() <= 0) {
                                            ++this.activeIndex;
                                        }
                                    }

                                    if (this.activeIndex >= this.allies.length) {
                                        this.phase = 1;
                                    }
                                }
                            } else if (GameConfig.consumeCancelMask()) {
                                // Cancel returns to the skill list.
                                this.subPhase = 2;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (this.subPhase) {
                    case 1:
                        // Confirms the loot panel. Items go to inventory slot 0, equipment to slot
                        // 1, and the gold total is added before the experience panel opens.
                        if (GameConfig.consumeFirePressed()) {
                            for (int i = 0; i < this.rewardItems.size(); ++i) {
                                Item item = (Item) this.rewardItems.get(i);
                                Inventory.instance.addItem(0, item);
                            }

                            for (int i = 0; i < this.rewardEquips.size(); ++i) {
                                Equipment equip = (Equipment) this.rewardEquips.get(i);
                                Inventory.instance.addItem(1, equip);
                            }

                            // Gold is counted again here from the enemies, so it matches the
                            // figure render showed on the panel.
                            Inventory.instance.setGold(Inventory.instance.getGold() + this.totalRewardGold());
                            this.subPhase = 2;
                        }
                        break;
                    case 2:
                        if (GameConfig.consumeFirePressed()) {
                            this.subPhase = 3;
                        }
                        break;
                    case 3:
                        if (GameConfig.consumeFirePressed()) {
                            // Adds each ally's remaining experience one point at a time, so every
                            // threshold is crossed in order. For example, strength 95 of a needed
                            // 100 with 8 points gained ranks up after 5 points, resets to 0, and
                            // ends at 3.
                            for (int i = 0; i < this.allies.length; ++i) {
                                if (this.allies[i] != null) {
                                    while (this.expAdded[i] != this.expGained[i]) {
                                        ++this.expAdded[i];
                                        this.allies[i].stats.setStrength(this.allies[i].stats.getStrength() + 1);
                                        // Strength holds current experience and speed holds the
                                        // amount needed. The == test means a rank-up happens only
                                        // on the exact point that meets the need.
                                        if (this.allies[i].stats.getStrength() == this.allies[i].stats.getSpeed()) {
                                            this.allies[i].stats.setStrength(0);
                                            this.allies[i].stats.setRank(this.allies[i].stats.getRank() + 1);
                                            int variant = 0;
                                            // The variant picks the growth curve: 0 for the heroes
                                            // and for unnamed units, 1 and 2 for the two named
                                            // companions.
                                            if (!this.allies[i].stats.getName().equals(GameMenu.heroNames[0]) && !this.allies[i].stats.getName().equals(GameMenu.heroNames[1])) {
                                                if (this.allies[i].stats.getName().equals("岳灵珊")) {
                                                    variant = 1;
                                                } else if (this.allies[i].stats.getName().equals("月星奴")) {
                                                    variant = 2;
                                                }
                                            } else {
                                                variant = 0;
                                                // The main hero learns new skills at fixed ranks.
                                                switch (this.allies[i].stats.getRank()) {
                                                    case 3:
                                                        this.allies[i].stats.addSkill(new Skill((short) 1));
                                                        MessageOverlay.appendToast("林平之领悟：");
                                                        MessageOverlay.appendToast("独孤九剑");
                                                        break;
                                                    case 6:
                                                        this.allies[i].stats.addSkill(new Skill((short) 14));
                                                        MessageOverlay.appendToast("林平之领悟：");
                                                        MessageOverlay.appendToast("真辟邪剑法");
                                                        break;
                                                    case 7:
                                                        this.allies[i].stats.addSkill(new Skill((short) 2));
                                                        MessageOverlay.appendToast("林平之领悟：");
                                                        MessageOverlay.appendToast("夺命连环三仙剑");
                                                        break;
                                                    case 13:
                                                        this.allies[i].stats.addSkill(new Skill((short) 15));
                                                        MessageOverlay.appendToast("林平之领悟：");
                                                        MessageOverlay.appendToast("至葵花宝典");
                                                        break;
                                                    case 14:
                                                        this.allies[i].stats.addSkill(new Skill((short) 4));
                                                        MessageOverlay.appendToast("林平之领悟：");
                                                        MessageOverlay.appendToast("剑魅鬼影");
                                                        break;
                                                    case 19:
                                                        this.allies[i].stats.addSkill(new Skill((short) 18));
                                                        MessageOverlay.appendToast("林平之领悟：");
                                                        MessageOverlay.appendToast("大日如来咒");
                                                        break;
                                                    case 20:
                                                        this.allies[i].stats.addSkill(new Skill((short) 17));
                                                        MessageOverlay.appendToast("林平之领悟：");
                                                        MessageOverlay.appendToast("紫薇闪耀破北斗");
                                                        break;
                                                    case 25:
                                                        this.allies[i].stats.addSkill(new Skill((short) 6));
                                                        MessageOverlay.appendToast("林平之领悟：");
                                                        MessageOverlay.appendToast("天葬葵花");
                                                        break;
                                                    case 26:
                                                        this.allies[i].stats.addSkill(new Skill((short) 5));
                                                        MessageOverlay.appendToast("林平之领悟：");
                                                        MessageOverlay.appendToast("明日枫起卷残云");
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }

                                            // After each rank-up the experience needed is
                                            // recomputed for the new rank, and one more rank-up is
                                            // recorded for subPhase 5.
                                            this.allies[i].stats.setSpeed(CharacterStats.calcExpNeeded(this.allies[i].stats.getRank(), (byte) variant));
                                            ++this.growthPending[i];
                                        }
                                    }
                                }
                            }

                            // subPhase 4 lets update decide between the level-up panel and leaving
                            // the battle.
                            this.subPhase = 4;
                        }
                        break;
                    case 5:
                        if (GameConfig.consumeFirePressed()) {
                            // Applies only the first ally with pending rank-ups, then returns to
                            // subPhase 4. update then reopens this panel for the next pending
                            // ally, or leaves the battle when none remain.
                            int i = 0;
                            while (i < this.growthPending.length) {
                                if (this.growthPending[i] == 0) {
                                    ++i;
                                    continue;
                                }

                                int variant = 0;
                                if (!this.allies[i].stats.getName().equals(GameMenu.heroNames[0]) && !this.allies[i].stats.getName().equals(GameMenu.heroNames[1])) {
                                    if (this.allies[i].stats.getName().equals("岳灵珊")) {
                                        variant = 1;
                                    } else if (this.allies[i].stats.getName().equals("月星奴")) {
                                        variant = 2;
                                    }
                                } else {
                                    variant = 0;
                                }

                                // Each stat gains curve(rank) - curve(rank - pending), so several
                                // rank-ups apply at once. For example, rank 5 with 2 pending adds
                                // calcLife(5) - calcLife(3) to max HP. render's subPhase 5 shows
                                // the same differences.
                                this.allies[i].stats.setLife(this.allies[i].stats.getLife() + CharacterStats.calcLife(this.allies[i].stats.getRank(), (byte) variant)
                                        - CharacterStats.calcLife(this.allies[i].stats.getRank() - this.growthPending[i], (byte) variant));
                                this.allies[i].stats.setAttack(this.allies[i].stats.getAttack() + CharacterStats.calcEnergy(this.allies[i].stats.getRank(), (byte) variant)
                                        - CharacterStats.calcEnergy(this.allies[i].stats.getRank() - this.growthPending[i], (byte) variant));
                                this.allies[i].stats.setAgility(this.allies[i].stats.getAgility() + CharacterStats.calcAttack(this.allies[i].stats.getRank(), (byte) variant)
                                        - CharacterStats.calcAttack(this.allies[i].stats.getRank() - this.growthPending[i], (byte) variant));
                                this.allies[i].stats.setVitality(this.allies[i].stats.getVitality() + CharacterStats.calcDefense(this.allies[i].stats.getRank(), (byte) variant)
                                        - CharacterStats.calcDefense(this.allies[i].stats.getRank() - this.growthPending[i], (byte) variant));
                                this.allies[i].stats.setWisdom(this.allies[i].stats.getWisdom() + CharacterStats.calcSpeed(this.allies[i].stats.getRank(), (byte) variant)
                                        - CharacterStats.calcSpeed(this.allies[i].stats.getRank() - this.growthPending[i], (byte) variant));
                                this.growthPending[i] = 0;
                                // A rank-up refills current HP and MP to the new maxima.
                                this.allies[i].stats.setEnergy(this.allies[i].stats.getLife());
                                this.allies[i].stats.setDefense(this.allies[i].stats.getAttack());
                                break;
                            }

                            this.subPhase = 4;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                // On defeat, fire loads scene 0, queues the menu screen in the preloader, switches
                // music, and shows the load screen.
                if (GameConfig.consumeFirePressed()) {
                    GameCanvas.instance.loadScene(0);
                    GameCanvas.instance.preloader.start(GameCanvas.SCREEN_MENU);
                    GameCanvas.instance.playMusicTrack((byte) 0);
                    GameCanvas.instance.changeScreen(GameCanvas.SCREEN_LOAD);
                }
                break;
            default:
                break;
        }
    }

    public final void render(Graphics graphics) {
        // Stacks the two background images for the current battleBackground, the second starting
        // at the height of the first. Anchor 20 is TOP|LEFT.
        graphics.drawImage(super.game.getImage(MapTable.battleBackgroundIds[GameCanvas.instance.battleBackground][0]), 0, 0, 20);
        graphics.drawImage(super.game.getImage(MapTable.battleBackgroundIds[GameCanvas.instance.battleBackground][1]), 0, super.game.getImage(MapTable.battleBackgroundIds[GameCanvas.instance.battleBackground][0]).getHeight(), 20);
        // The acting side is drawn last, so it overlaps the other side while it walks in and
        // strikes.
        if (this.drawAlliesFirst) {
            this.drawAllies(graphics);
            this.drawEnemies(graphics);
        } else {
            this.drawEnemies(graphics);
            this.drawAllies(graphics);
        }

        // Effects are drawn over both sides, in the order they were added.
        for (int i = 0; i < this.effects.size(); ++i) {
            MapObject effect = (MapObject) this.effects.get(i);
            effect.draw(graphics, GameWorld.instance.map.getViewX(), GameWorld.instance.map.getViewY());
        }

        switch (this.phase) {
            case 0:
                switch (this.subPhase) {
                    case 0:
                        this.cursor.draw(graphics, GameWorld.instance.map.getViewX(), GameWorld.instance.map.getViewY());
                        break;
                    case 1:
                        // The enemy target marker floats 30 pixels right of and 40 pixels above
                        // the chosen enemy.
                        if (this.enemies[this.targetIndex] != null) {
                            this.targetCursor.setScreenX(this.enemies[this.targetIndex].getScreenX() + 30);
                            this.targetCursor.setScreenY(this.enemies[this.targetIndex].getScreenY() - 40);
                            this.targetCursor.update();
                            this.targetCursor.draw(graphics, GameWorld.instance.map.getViewX(), GameWorld.instance.map.getViewY());
                        }
                        break;
                    case 2: {
                        // Centres a 150 by 180 window above the status strip. For example, 240 by
                        // 320 with a strip of 80 gives px 45 and py 30. Small screens clamp py to
                        // 0.
                        int px = GameConfig.screenWidth - 150 >> 1;
                        int py = GameConfig.screenHeight - 180 - bottomBarHeight >> 1;
                        if (py < 0) {
                            py = 0;
                        }

                        drawFrame(graphics, px, py, 150, 180, 2306890);

                        // Draws up to seven row backgrounds, 19 pixels apart, matching the seven
                        // visible rows that handleInput scrolls by.
                        for (int row = 0; row < this.allies[this.activeIndex].stats.getSkillCount() && row <= 6; ++row) {
                            graphics.setColor(7443121);
                            graphics.fillRoundRect(px + 2, py + 3 + row * 19, 140, 18, 5, 5);
                            graphics.setColor(5009295);
                            graphics.fillRoundRect(px + 3, py + 4 + row * 19, 138, 16, 5, 5);
                        }

                        if (this.allies[this.activeIndex].stats.getSkillCount() > 0) {
                            graphics.setColor(7115958);
                            // The highlight is drawn at the selection's visible row, itemIndex -
                            // scrollOffset.
                            graphics.fillRoundRect(px + 4, py + 4 + 19 * (this.itemIndex - this.scrollOffset) + 1, 136, 14, 5, 5);
                            if (this.tickerText != null) {
                                graphics.setColor(16777215);
                                graphics.drawLine(px, py + 180 - 32, px + 150, py + 180 - 32);
                                graphics.setColor(7443121);
                                graphics.drawLine(px, py + 180 - 32 + 1, px + 150, py + 180 - 32 + 1);
                                graphics.setColor(5009295);
                                graphics.drawLine(px, py + 180 - 32 + 2, px + 150, py + 180 - 32 + 2);
                                graphics.setColor(16777215);
                                graphics.setClip(px + 4, py + 180 - 40, 142, 40);
                                // The ticker scrolls in from the right edge inside a 142 by 40
                                // clip at the bottom of the window. Anchor 36 is BOTTOM|LEFT, and
                                // the clip is reset to the full screen afterwards.
                                graphics.drawString(this.tickerText, px + 150 - (this.textScroll >> 8), py + 180 - 1, 36);
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                // Moves 2.5 pixels per frame and restarts once the text has passed
                                // the window width plus its estimated length. For example,
                                // fontWidth 12 with 10 characters restarts after 270 pixels, which
                                // is 108 frames.
                                this.textScroll += 640;
                                if (this.textScroll >> 8 > 150 + GameConfig.fontWidth * this.tickerText.length()) {
                                    this.textScroll = 0;
                                }
                            }
                        }

                        // Icons are taken from a two-band sheet, the top band (y 0) for the
                        // selected row and the band at y 14 for the others, each 13 pixels tall.
                        for (int row = this.scrollOffset; row < this.allies[this.activeIndex].stats.getSkillCount() && row - this.scrollOffset <= 6; ++row) {
                            Image image = super.game.getImage(this.allies[this.activeIndex].stats.getSkill(row).getIcon());
                            if (this.itemIndex == row) {
                                MessageOverlay.drawImageClipped(graphics, image, px + 5, py + 6 + 19 * (row - this.scrollOffset), 0, 0, image.getWidth(), 13);
                            } else {
                                MessageOverlay.drawImageClipped(graphics, image, px + 5, py + 6 + 19 * (row - this.scrollOffset), 0, 14, image.getWidth(), 13);
                            }
                        }

                        // The scroll bar appears only with eight or more skills, when some rows
                        // lie outside the seven visible ones.
                        if (this.allies[this.activeIndex].stats.getSkillCount() - 1 > 6) {
                            drawScrollBar(graphics, px + 150 - 5, py, 147, this.allies[this.activeIndex].stats.getSkillCount() - 1, this.itemIndex);
                        }
                        break;
                    }
                    case 3:
                        // A whole-team skill marks every enemy slot that is filled, including
                        // knocked-out ones. A single-target skill marks only the chosen enemy.
                        this.targetCursor.update();
                        if (this.allies[this.activeIndex].stats.getSkill(this.itemIndex).isWholeTeam()) {
                            for (int i = 0; i < this.enemies.length; ++i) {
                                if (this.enemies[i] != null) {
                                    this.targetCursor.setScreenX(this.enemies[i].getScreenX() + 30);
                                    this.targetCursor.setScreenY(this.enemies[i].getScreenY() - 40);
                                    this.targetCursor.draw(graphics, GameWorld.instance.map.getViewX(), GameWorld.instance.map.getViewY());
                                }
                            }
                        } else if (this.enemies[this.targetIndex] != null) {
                            this.targetCursor.setScreenX(this.enemies[this.targetIndex].getScreenX() + 30);
                            this.targetCursor.setScreenY(this.enemies[this.targetIndex].getScreenY() - 40);
                            this.targetCursor.draw(graphics, GameWorld.instance.map.getViewX(), GameWorld.instance.map.getViewY());
                        }
                        break;
                    case 4: {
                        int px = GameConfig.screenWidth - 150 >> 1;
                        int py = GameConfig.screenHeight - 180 - bottomBarHeight >> 1;
                        // The row pitch is font height plus 5, the same value handleInput used to
                        // compute maxVisible.
                        int s = GameConfig.fontHeight + 5;
                        int maxVisible = 130 / s;
                        if (py < 0) {
                            py = 0;
                        }

                        drawFrame(graphics, px, py, 150, 180, 2306890);

                        // Shows maxVisible + 1 rows. With fontHeight 12 that is eight rows, and
                        // handleInput scrolls only past the eighth.
                        for (int row = 0; row <= maxVisible && row < Inventory.instance.getSlot(0).size(); ++row) {
                            graphics.setColor(7443121);
                            graphics.fillRoundRect(px + 2, py + 3 + s * row, 138, GameConfig.fontHeight + 4, 5, 5);
                            graphics.setColor(5009295);
                            graphics.fillRoundRect(px + 3, py + 4 + s * row, 136, GameConfig.fontHeight + 2, 5, 5);
                        }

                        if (Inventory.instance.getSlot(0).size() > 0) {
                            graphics.setColor(7115958);
                            graphics.fillRoundRect(px + 4, py + 5 + s * (this.itemIndex - this.scrollOffset), 134, GameConfig.fontHeight, 5, 5);
                            if (this.tickerText != null) {
                                graphics.setColor(16777215);
                                graphics.drawLine(px, py + 180 - 32, px + 150, py + 180 - 32);
                                graphics.setColor(7443121);
                                graphics.drawLine(px, py + 180 - 32 + 1, px + 150, py + 180 - 32 + 1);
                                graphics.setColor(5009295);
                                graphics.drawLine(px, py + 180 - 32 + 2, px + 150, py + 180 - 32 + 2);
                                graphics.setColor(16777215);
                                graphics.setClip(px + 4, py + 180 - 40, 142, 40);
                                graphics.drawString(this.tickerText, px + 150 - (this.textScroll >> 8), py + 180 - 1, 36);
                                graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                                this.textScroll += 640;
                                if (this.textScroll >> 8 > 150 + GameConfig.fontWidth * this.tickerText.length()) {
                                    this.textScroll = 0;
                                }
                            }
                        }

                        for (int row = this.scrollOffset; row < Inventory.instance.getSlot(0).size() && row - this.scrollOffset <= maxVisible; ++row) {
                            CharacterStats entry = (Item) Inventory.instance.getSlot(0).get(row);
                            // The selected entry is drawn twice, one pixel apart in two colours,
                            // to give a shadowed look. Names are anchored TOP|LEFT and counts
                            // TOP|RIGHT.
                            if (this.itemIndex == row) {
                                graphics.setColor(1391709);
                                graphics.drawString(entry.getName(), px + 6, py + 5 + s * (row - this.scrollOffset), 20);
                                graphics.drawString(entry.getNumberText(), px + 150 - 5 - 7, py + 5 + s * (row - this.scrollOffset), 24);
                                graphics.setColor(16777215);
                                graphics.drawString(entry.getName(), px + 5, py + 5 + s * (row - this.scrollOffset), 20);
                                graphics.drawString(entry.getNumberText(), px + 150 - 5 - 8, py + 5 + s * (row - this.scrollOffset), 24);
                            } else {
                                graphics.setColor(1985422);
                                graphics.drawString(entry.getName(), px + 5, py + 5 + s * (row - this.scrollOffset), 20);
                                graphics.drawString(entry.getNumberText(), px + 150 - 5 - 8, py + 5 + s * (row - this.scrollOffset), 24);
                            }
                        }

                        // The scroll bar appears only when the list holds more rows than fit in
                        // the window.
                        if (Inventory.instance.getSlot(0).size() - 1 > maxVisible) {
                            drawScrollBar(graphics, px + 150 - 5, py, 147, Inventory.instance.getSlot(0).size() - 1, this.itemIndex);
                        }
                        break;
                    }
                    case 5:
                        this.targetCursor.update();
                        // Ally markers sit 40 pixels above each ally with no side offset. A
                        // whole-team item marks every filled ally slot.
                        if (((Item) Inventory.instance.getSlot(0).get(this.itemIndex)).isWholeTeam()) {
                            for (int i = 0; i < this.allies.length; ++i) {
                                if (this.allies[i] != null) {
                                    this.targetCursor.setScreenX(this.allies[i].getScreenX());
                                    this.targetCursor.setScreenY(this.allies[i].getScreenY() - 40);
                                    this.targetCursor.draw(graphics, GameWorld.instance.map.getViewX(), GameWorld.instance.map.getViewY());
                                }
                            }
                        } else if (this.allies[this.targetIndex - 3] != null) {
                            this.targetCursor.setScreenX(this.allies[this.targetIndex - 3].getScreenX());
                            this.targetCursor.setScreenY(this.allies[this.targetIndex - 3].getScreenY() - 40);
                            this.targetCursor.draw(graphics, GameWorld.instance.map.getViewX(), GameWorld.instance.map.getViewY());
                        }
                        break;
                    case 6:
                        this.targetCursor.update();
                        // Same marking for friendly skills, using the skill's whole-team flag.
                        if (this.allies[this.activeIndex].stats.getSkill(this.itemIndex).isWholeTeam()) {
                            for (int i = 0; i < this.allies.length; ++i) {
                                if (this.allies[i] != null) {
                                    this.targetCursor.setScreenX(this.allies[i].getScreenX());
                                    this.targetCursor.setScreenY(this.allies[i].getScreenY() - 40);
                                    this.targetCursor.draw(graphics, GameWorld.instance.map.getViewX(), GameWorld.instance.map.getViewY());
                                }
                            }
                        } else if (this.allies[this.targetIndex - 3] != null) {
                            this.targetCursor.setScreenX(this.allies[this.targetIndex - 3].getScreenX());
                            this.targetCursor.setScreenY(this.allies[this.targetIndex - 3].getScreenY() - 40);
                            this.targetCursor.draw(graphics, GameWorld.instance.map.getViewX(), GameWorld.instance.map.getViewY());
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (this.subPhase) {
                    // Loot panel: the gold line, then the item list if any, then the equipment
                    // list if any, with one line of spacing per entry.
                    case 1: {
                        int px = GameConfig.screenWidth - 150 >> 1;
                        int py = GameConfig.screenHeight - 180 - bottomBarHeight >> 1;
                        if (py < 0) {
                            py = 0;
                        }

                        drawPanel(graphics, px, py, 150, 180, 5009296);
                        graphics.drawImage(super.game.getImage(164), px + 75, py + 3, 17);
                        graphics.setColor(16777215);
                        int lineStep = GameConfig.fontHeight + 1;
                        graphics.drawString("获得金钱:" + this.totalRewardGold(), px + 5 + 15, py + 3 + 26, 20);
                        int lineY = py + 3 + 26 + lineStep;
                        if (this.rewardItems.size() != 0) {
                            graphics.drawString("获得道具:", px + 5 + 15, lineY, 20);
                            int listY = lineY + lineStep;

                            for (int i = 0; i < this.rewardItems.size(); ++i) {
                                CharacterStats entry = (Item) this.rewardItems.get(i);
                                graphics.drawString(entry.getName(), px + 5 + 15, listY + 1 + i * lineStep, 20);
                                graphics.drawString(entry.getNumberText(), px + 150 - 10, listY + 1 + i * lineStep, 24);
                            }

                            // Starting the next header at listY + (size + 1) * lineStep leaves one
                            // blank line after the last item.
                            lineY = listY + (this.rewardItems.size() + 1) * lineStep;
                        }

                        if (this.rewardEquips.size() != 0) {
                            graphics.drawString("获得装备:", px + 5 + 15, lineY, 20);
                            int listY = lineY + lineStep;

                            for (int i = 0; i < this.rewardEquips.size(); ++i) {
                                CharacterStats entry = (Equipment) this.rewardEquips.get(i);
                                graphics.drawString(entry.getName(), px + 5 + 15, listY + 1 + i * lineStep, 20);
                                graphics.drawString(entry.getNumberText(), px + 150 - 10, listY + 1 + i * lineStep, 24);
                            }
                        }
                        break;
                    }
                    // Experience panel. Once it has been drawn, render itself moves on to subPhase
                    // 3, which draws the same panel and waits for fire.
                    case 2: {
                        int px = GameConfig.screenWidth - 150 >> 1;
                        int py = GameConfig.screenHeight - 180 - bottomBarHeight >> 1;
                        if (py < 0) {
                            py = 0;
                        }

                        drawPanel(graphics, px, py, 150, 180, 5009296);
                        graphics.drawImage(super.game.getImage(165), px + 75, py + 3, 17);
                        graphics.setColor(16777215);

                        for (int i = 0; i < this.allies.length; ++i) {
                            if (this.allies[i] != null) {
                                // One line per filled ally slot, 50 pixels apart. drawUnitName
                                // shows the name and the experience gained.
                                this.drawUnitName(graphics, this.allies[i], px + 5 + 20, py + 26 + i * 50, i);
                            }
                        }

                        this.subPhase = 3;
                        this.subPhase = 3;
                        break;
                    }
                    case 3: {
                        int px = GameConfig.screenWidth - 150 >> 1;
                        int py = GameConfig.screenHeight - 180 - bottomBarHeight >> 1;
                        if (py < 0) {
                            py = 0;
                        }

                        drawPanel(graphics, px, py, 150, 180, 5009296);
                        graphics.drawImage(super.game.getImage(165), px + 75, py + 3, 17);
                        graphics.setColor(16777215);

                        for (int i = 0; i < this.allies.length; ++i) {
                            if (this.allies[i] != null) {
                                this.drawUnitName(graphics, this.allies[i], px + 5 + 20, py + 26 + i * 50, i);
                            }
                        }
                        break;
                    }
                    case 5: {
                        int px = GameConfig.screenWidth - 150 >> 1;
                        int py = GameConfig.screenHeight - 180 - bottomBarHeight >> 1;
                        if (py < 0) {
                            py = 0;
                        }

                        // Level-up panel. A column of five stat icons, 22 pixels apart, with the
                        // gain for each drawn 50 pixels to their right.
                        int step = GameConfig.fontHeight + 1;
                        drawPanel(graphics, px, py, 150, 180, 5009296);
                        graphics.setColor(16777215);
                        int pending = 0;

                        // Shows the same first pending ally and the same curve differences that
                        // handleInput adds on confirm, so the panel matches the gains applied.
                        while (pending < this.growthPending.length) {
                            if (this.growthPending[pending] != 0) {
                                px += 20;
                                BattleUnit unit = this.allies[pending];
                                graphics.drawString(unit.stats.getName(), px + 5, py + 5, 20);
                                // Shows the rank jump, for example 4->6 for rank 6 with 2 pending
                                // rank-ups.
                                graphics.drawString("升级 " + (unit.stats.getRank() - this.growthPending[pending]) + "->" + unit.stats.getRank(), px + 5, py + 5 + step, 20);
                                int rowY = py + 10 + (step << 1);
                                graphics.drawImage(super.game.getImage(46), px + 5, rowY, 20);
                                rowY += 22;
                                graphics.drawImage(super.game.getImage(63), px + 5, rowY, 20);
                                rowY += 22;
                                MessageOverlay.drawImageClipped(graphics, super.game.getImage(32), px + 5, rowY, 0, 0, 25, 13);
                                rowY += 22;
                                MessageOverlay.drawImageClipped(graphics, super.game.getImage(30), px + 5, rowY, 0, 0, 25, 13);
                                rowY += 22;
                                MessageOverlay.drawImageClipped(graphics, super.game.getImage(47), px + 5, rowY, 0, 0, 25, 13);
                                // Moves to the numbers column and steps rowY back up by 4 × 22 =
                                // 88, to the top icon row.
                                px += 50;
                                rowY -= 88;
                                MessageOverlay.drawImageClipped(graphics, super.game.getImage(83), px, rowY + 2, 6, 0, 5, 7);
                                int variant = 0;
                                if (!this.allies[pending].stats.getName().equals(GameMenu.heroNames[0]) && !this.allies[pending].stats.getName().equals(GameMenu.heroNames[1])) {
                                    if (this.allies[pending].stats.getName().equals("岳灵珊")) {
                                        variant = 1;
                                    } else if (this.allies[pending].stats.getName().equals("月星奴")) {
                                        variant = 2;
                                    }
                                } else {
                                    variant = 0;
                                }

                                this.numberRenderer.drawNumber(graphics, CharacterStats.calcLife(unit.stats.getRank(), (byte) variant) - CharacterStats.calcLife(unit.stats.getRank() - this.growthPending[pending], (byte) variant), px + 8, rowY + 2, 0);
                                rowY += 22;
                                MessageOverlay.drawImageClipped(graphics, super.game.getImage(83), px, rowY + 2, 6, 0, 5, 7);
                                this.numberRenderer.drawNumber(graphics, CharacterStats.calcEnergy(unit.stats.getRank(), (byte) variant) - CharacterStats.calcEnergy(unit.stats.getRank() - this.growthPending[pending], (byte) variant), px + 8, rowY + 2, 0);
                                rowY += 22;
                                MessageOverlay.drawImageClipped(graphics, super.game.getImage(83), px, rowY + 2, 6, 0, 5, 7);
                                this.numberRenderer.drawNumber(graphics, CharacterStats.calcAttack(unit.stats.getRank(), (byte) variant) - CharacterStats.calcAttack(unit.stats.getRank() - this.growthPending[pending], (byte) variant), px + 8, rowY + 2, 0);
                                rowY += 22;
                                MessageOverlay.drawImageClipped(graphics, super.game.getImage(83), px, rowY + 2, 6, 0, 5, 7);
                                this.numberRenderer.drawNumber(graphics, CharacterStats.calcDefense(unit.stats.getRank(), (byte) variant) - CharacterStats.calcDefense(unit.stats.getRank() - this.growthPending[pending], (byte) variant), px + 8, rowY + 2, 0);
                                rowY += 22;
                                MessageOverlay.drawImageClipped(graphics, super.game.getImage(83), px, rowY + 2, 6, 0, 5, 7);
                                this.numberRenderer.drawNumber(graphics, CharacterStats.calcSpeed(unit.stats.getRank(), (byte) variant) - CharacterStats.calcSpeed(unit.stats.getRank() - this.growthPending[pending], (byte) variant), px + 8, rowY + 2, 0);
                                break;
                            }

                            ++pending;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            case 7:
                graphics.setColor(0);
                // The black band is centred in the battle area above the strip, growing and
                // shrinking with animHeight.
                graphics.fillRect(0, GameConfig.screenHeight - this.animHeight - bottomBarHeight >> 1, GameConfig.screenWidth, this.animHeight);
                switch (this.animState) {
                    case 1:
                    case 2:
                    case 3:
                        // The portrait is chosen by name: the heroes and the two named companions
                        // each have their own image. Any other name draws only the lattice.
                        if (!this.currentUnit.stats.getName().equals(GameMenu.heroNames[0]) && !this.currentUnit.stats.getName().equals(GameMenu.heroNames[1])) {
                            if (this.currentUnit.stats.getName().equals("岳灵珊")) {
                                graphics.drawImage(super.game.getImage(153), this.animX, (GameConfig.screenHeight - this.animHeight - bottomBarHeight >> 1) + 4, 17);
                            } else if (this.currentUnit.stats.getName().equals("月星奴")) {
                                graphics.drawImage(super.game.getImage(158), this.animX, (GameConfig.screenHeight - this.animHeight - bottomBarHeight >> 1) + 4, 17);
                            }
                        } else {
                            graphics.drawImage(super.game.getImage(76), this.animX, (GameConfig.screenHeight - this.animHeight - bottomBarHeight >> 1) + 4, 17);
                        }

                        // The lattice is shifted left by half of rows.size() * cellSize, so it
                        // sits centred on the sliding animX.
                        this.latticeAnim.draw(graphics, this.animX - (this.latticeAnim.rows.size() * this.latticeAnim.cellSize >> 1), (GameConfig.screenHeight - bottomBarHeight >> 1) + 4, 0, 14940925);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // The status strip and popups are drawn last, so they stay above every battle sprite.
        this.drawUnitList(graphics);
        this.drawScorePopups(graphics);
    }

    /**
     * Draws "name + gained experience" for the four known names only. Other names draw nothing.
     */
    private boolean drawUnitName(Graphics graphics, BattleUnit unit, int x, int y, int slot) {
        if (!unit.stats.getName().equals(GameMenu.heroNames[0]) && !unit.stats.getName().equals(GameMenu.heroNames[1])) {
            if (unit.stats.getName().equals("月星奴")) {
                graphics.setColor(16777215);
                graphics.drawString(unit.stats.getName() + " + " + this.expGained[slot], x, y, 20);
            } else if (unit.stats.getName().equals("岳灵珊")) {
                graphics.setColor(16777215);
                graphics.drawString(unit.stats.getName() + " + " + this.expGained[slot], x, y, 20);
            }
        } else {
            graphics.setColor(16777215);
            graphics.drawString(unit.stats.getName() + " + " + this.expGained[slot], x, y, 20);
        }

        return true;
    }

    /**
     * Draws a 150 by 180 panel: a translucent copy offset 12 pixels as a shadow, the translucent
     * main fill in the given colour, then white corner marks and border lines. The width and
     * height arguments do not change the size.
     */
    private static void drawPanel(Graphics graphics, int x, int y, int width, int height, int color) {
        x += 12;
        y += 12;
        MessageOverlay.fillTranslucentRect(graphics, 2306890, x, y, 150, 180, 54);
        x -= 12;
        y -= 12;
        MessageOverlay.fillTranslucentRect(graphics, color, x - 1, y - 1, 152, 182, 96);
        graphics.setColor(16777215);
        graphics.drawRect(x - 2, y - 2, 5, 5);
        graphics.drawRect(x + 150 + 1 - 5, y + 180 + 1 - 5, 5, 5);
        graphics.drawRect(x - 2, y - 2, 153, 183);
        graphics.drawLine(x - 2, y - 2, x + 150 + 6, y - 2);
        graphics.drawLine(x - 8, y + 180 + 1, x + 150 + 1, y + 180 + 1);
        graphics.drawLine(x - 2, y + 180 + 1, x - 2, y + 180 + 12 + 1);
        graphics.drawLine(x + 150 + 1, y - 14, x + 150 + 1, y);
    }

    /**
     * The track is twelve 12-pixel tiles plus a 3-pixel cap, 147 pixels in all, with a thumb image
     * drawn over it.
     */
    private static void drawScrollBar(Graphics graphics, int x, int y, int height, int total, int index) {
        for (int row = 0; row < 12; ++row) {
            graphics.drawImage(SpriteManager.instance.getImage(97), x, y + row * 12, 20);
        }

        MessageOverlay.drawImageClipped(graphics, SpriteManager.instance.getImage(97), x, y + 144, 0, 0, 6, 3);
        // Places the thumb proportionally over 139 pixels. For example, total 9 with index 9 gives
        // 139, and index 3 gives 46. Callers pass total as count - 1, which is at least 7 here, so
        // it is never zero.
        int thumbY = index * 139 / total;
        graphics.drawImage(SpriteManager.instance.getImage(96), x, y + thumbY, 20);
    }

    /**
     * Bottom status strip with three equal columns, one per ally slot: name, portrait, HP bar and
     * MP bar.
     */
    private void drawUnitList(Graphics graphics) {
        // The strip image is anchored BOTTOM|LEFT at the screen's bottom edge.
        graphics.drawImage(super.game.getImage(10), 0, GameConfig.screenHeight, 36);
        int panelW = GameConfig.screenWidth / 3;
        int baseY = GameConfig.screenHeight - bottomBarHeight + 4 + 27;

        for (int slot = 0; slot < this.allies.length; ++slot) {
            int x = panelW * slot + 4 + 17;
            if (this.allies[slot] != null) {
                // The ally choosing a command in phase 0 gets coloured backing boxes behind its
                // column.
                if (this.activeIndex == slot && this.phase == 0) {
                    graphics.setColor(7115958);
                    graphics.fillRect(x - 20, baseY - 27, panelW - 2, 24);
                    graphics.setColor(9488120);
                    graphics.fillRect(x - 20, baseY - 2, panelW - 2, 47);
                    if (this.allies[slot].stats.getName().equals(GameMenu.heroNames[0])) {
                        // Name images hold two bands: the top band (y 0) for the active ally and
                        // the band at y 14 for the others. The second hero name is drawn as text
                        // instead.
                        MessageOverlay.drawImageClipped(graphics, super.game.getImage(37), x, baseY, 0, 0, super.game.getImage(37).getWidth(), 13);
                    } else if (this.allies[slot].stats.getName().equals(GameMenu.heroNames[1])) {
                        graphics.setColor(65535);
                        graphics.drawString(this.allies[slot].stats.getName(), x, baseY - 4, 0);
                    } else if (this.allies[slot].stats.getName().equals("岳灵珊")) {
                        MessageOverlay.drawImageClipped(graphics, super.game.getImage(64), x, baseY, 0, 0, super.game.getImage(64).getWidth(), 13);
                    } else if (this.allies[slot].stats.getName().equals("月星奴")) {
                        MessageOverlay.drawImageClipped(graphics, super.game.getImage(65), x, baseY, 0, 0, super.game.getImage(65).getWidth(), 13);
                    }
                } else if (this.allies[slot].stats.getName().equals(GameMenu.heroNames[0])) {
                    MessageOverlay.drawImageClipped(graphics, super.game.getImage(37), x, baseY, 0, 14, super.game.getImage(37).getWidth(), 13);
                } else if (this.allies[slot].stats.getName().equals(GameMenu.heroNames[1])) {
                    graphics.setColor(65535);
                    graphics.drawString(this.allies[slot].stats.getName(), x, baseY - 4, 0);
                } else if (this.allies[slot].stats.getName().equals("岳灵珊")) {
                    MessageOverlay.drawImageClipped(graphics, super.game.getImage(64), x, baseY, 0, 14, super.game.getImage(64).getWidth(), 13);
                } else if (this.allies[slot].stats.getName().equals("月星奴")) {
                    MessageOverlay.drawImageClipped(graphics, super.game.getImage(65), x, baseY, 0, 14, super.game.getImage(65).getWidth(), 13);
                }
            }
        }

        // Second pass: each ally's portrait is drawn centred near the top of its column, then the
        // HP and MP bars.
        for (int slot = 0; slot < this.allies.length; ++slot) {
            int x = panelW * slot + 4 + 17;
            if (this.allies[slot] != null) {
                if (!this.allies[slot].stats.getName().equals(GameMenu.heroNames[0]) && !this.allies[slot].stats.getName().equals(GameMenu.heroNames[1])) {
                    if (this.allies[slot].stats.getName().equals("岳灵珊")) {
                        graphics.drawImage(super.game.getImage(153), x - 22 + (panelW >> 1), baseY - 27, 17);
                    } else if (this.allies[slot].stats.getName().equals("月星奴")) {
                        graphics.drawImage(super.game.getImage(158), x - 22 + (panelW >> 1), baseY - 27, 17);
                    }
                } else {
                    graphics.drawImage(super.game.getImage(76), x - 22 + (panelW >> 1), baseY - 27, 17);
                }

                // HP is current energy over max life. MP is current defense over max attack.
                this.drawStatBar(graphics, x - 17, baseY + 15, this.allies[slot].stats.getLife(), this.allies[slot].stats.getEnergy(), true);
                this.drawStatBar(graphics, x - 17, baseY + 30, this.allies[slot].stats.getAttack(), this.allies[slot].stats.getDefense(), false);
            }
        }

    }

    private void drawStatBar(Graphics graphics, int x, int y, int max, int current, boolean hp) {
        // Draws "current / max" as numerals. The width of the current value, returned by
        // drawNumber, places the slash and the max.
        int digitW = this.numberRenderer.drawNumber(graphics, current, x + 16, y, 20);
        MessageOverlay.drawImageClipped(graphics, SpriteManager.instance.getImage(83), x + digitW + 1 + 16, y, 0, 0, 3, 7);
        this.numberRenderer.drawNumber(graphics, max, x + digitW + 5 + 16, y, 20);
        if (hp) {
            MessageOverlay.drawImageClipped(graphics, super.game.getImage(12), x, y + this.numberRenderer.getDigitHeight(), 0, 0, super.game.getImage(12).getWidth(), 7);
            // The fill width scales with current over max. For example, a 40-pixel image with 75
            // of 300 gives 10 pixels. It needs max above 0.
            MessageOverlay.drawImageClipped(graphics, super.game.getImage(11), x + 3, y + this.numberRenderer.getDigitHeight() + 2, 0, 0, super.game.getImage(11).getWidth() * current / max, 2);
            return;
        }

        // The MP bar takes its frame and fill from lower bands of the same two images.
        MessageOverlay.drawImageClipped(graphics, super.game.getImage(12), x, y + this.numberRenderer.getDigitHeight(), 0, 8, super.game.getImage(12).getWidth(), 7);
        MessageOverlay.drawImageClipped(graphics, super.game.getImage(11), x + 3, y + this.numberRenderer.getDigitHeight() + 2, 0, 3, super.game.getImage(11).getWidth() * current / max, 2);
    }

    public final void update() {
        switch (this.phase) {
            case 0:
                this.cursor.update();
                // Once the switching motion finishes, the cursor shows animation menuIndex + 1,
                // which unlocks menu input again.
                if (this.cursor.animator.getAnimation() == 0 && this.cursor.isLastFrame()) {
                    switch (this.menuIndex) {
                        case 0:
                            this.cursor.setAnimationFrame(1);
                            break;
                        case 1:
                            this.cursor.setAnimationFrame(2);
                            break;
                        case 2:
                            this.cursor.setAnimationFrame(3);
                            break;
                        case 3:
                            this.cursor.setAnimationFrame(4);
                            break;
                        case 4:
                            this.cursor.setAnimationFrame(5);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 1:
                // Enemies pick a random living ally to attack.
                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i] != null && this.enemies[i].stats.getEnergy() > 0) {
                        int target;
                        switch (this.enemies[i].spriteType) {
                            case 19:
                                // Each loop keeps drawing random slots from randomRange(0, 2)
                                // until it finds a filled, living ally, so it needs at least one
                                // to exist.
                                for (target = GameUtil.randomRange(0, 2); this.allies[target] == null || this.allies[target].stats.getEnergy() <= 0; target = GameUtil.randomRange(0, 2)) {
                                }

                                // Enemies queue [0, ally slot], with no +3 offset, because their
                                // targets are allies.
                                this.enemies[i].getCommands().add((byte) 0);
                                this.enemies[i].getCommands().add((byte) target);
                                this.addSorted(this.enemies[i]);
                                break;
                            default:
                                for (target = GameUtil.randomRange(0, 2); this.allies[target] == null || this.allies[target].stats.getEnergy() <= 0; target = GameUtil.randomRange(0, 2)) {
                                }

                                this.enemies[i].getCommands().add((byte) 0);
                                this.enemies[i].getCommands().add((byte) target);
                                this.addSorted(this.enemies[i]);
                                break;
                        }
                    }
                }

                // Enemies are queued among the allies by wisdom, and phase 2 starts acting out the
                // round.
                this.phase = 2;
                break;
            case 2:
                // The end checks run before every pop, so a battle won or lost mid-round stops at
                // once.
                if (this.isEnemyDefeated()) {
                    this.phase = 5;

                    // Living allies play animation 7. Victory subPhase 0 waits until
                    // updateAllyAction returns them to idle.
                    for (int i = 0; i < this.allies.length; ++i) {
                        if (this.allies[i] != null && this.allies[i].stats.getEnergy() > 0) {
                            this.allies[i].setAnimationFrame(7);
                        }
                    }

                    this.subPhase = 0;
                    break;
                }

                if (this.isAllyDefeated()) {
                    MessageOverlay.appendToast("全军覆没");
                    MessageOverlay.appendToast("胜败乃兵家常事");
                    MessageOverlay.appendToast("大侠请从新来过");
                    this.phase = 6;
                    break;
                }

                // If get(0) gives null, no actors remain this round, and the checks after this
                // block end the battle or start phase 4.
                this.currentUnit = (BattleUnit) this.queue.get(0);
                if (this.currentUnit != null) {
                    this.queue.removeAt(0);
                    // A unit knocked out before its turn is dropped, and the next one is popped on
                    // the following frame.
                    if (this.currentUnit.stats.getEnergy() <= 0) {
                        this.phase = 2;
                        break;
                    }

                    // Phase 3 has no update step of its own. It lasts until an animation handler
                    // in updateUnits sets phase back to 2.
                    this.phase = 3;
                    switch (this.currentUnit.getCommands().get(0)) {
                        case 0:
                            if (this.currentUnit.isEnemy) {
                                boolean found = false;
                                switch (this.currentUnit.spriteType) {
                                    case 19: {
                                        // Type 19 enemies do not walk. updateUnits moves them
                                        // beside the target when their animation 8 ends.
                                        BattleUnit target = this.allies[this.currentUnit.getCommands().get(1)];
                                        if (target.stats.getEnergy() > 0) {
                                            this.currentUnit.setAnimationFrame(8);
                                            break;
                                        }

                                        for (int i = 0; i < this.allies.length; ++i) {
                                            if (this.allies[i] != null && this.allies[i].stats.getEnergy() > 0) {
                                                // set(value, index) rewrites the target byte at
                                                // index 1 to the first living ally, so later damage
                                                // lands on a living unit.
                                                this.currentUnit.getCommands().set((byte) i, 1);
                                                this.currentUnit.setAnimationFrame(8);
                                                found = true;
                                                break;
                                            }
                                        }

                                        if (!found) {
                                            MessageOverlay.appendToast("全军覆没");
                                            MessageOverlay.appendToast("胜败乃兵家常事");
                                            MessageOverlay.appendToast("大侠请从新来过");
                                            this.phase = 6;
                                        }
                                        break;
                                    }
                                    default: {
                                        BattleUnit target = this.allies[this.currentUnit.getCommands().get(1)];
                                        if (target.stats.getEnergy() > 0) {
                                            this.currentUnit.setAnimationFrame(8);
                                            // Other enemies walk to a spot left of the target, and
                                            // updateEnemyAction starts the strike on arrival.
                                            setWalkTarget(this.currentUnit, target.getScreenX() - 25, target.getScreenY());
                                            break;
                                        }

                                        for (int i = 0; i < this.allies.length; ++i) {
                                            if (this.allies[i] != null && this.allies[i].stats.getEnergy() > 0) {
                                                BattleUnit other = this.allies[i];
                                                this.currentUnit.getCommands().set((byte) i, 1);
                                                this.currentUnit.setAnimationFrame(8);
                                                setWalkTarget(this.currentUnit, other.getScreenX() - 40, other.getScreenY());
                                                found = true;
                                                break;
                                            }
                                        }

                                        if (!found) {
                                            MessageOverlay.appendToast("全军覆没");
                                            MessageOverlay.appendToast("胜败乃兵家常事");
                                            MessageOverlay.appendToast("大侠请从新来过");
                                            this.phase = 6;
                                        }
                                        break;
                                    }
                                }

                                this.drawAlliesFirst = true;
                            } else {
                                boolean found = false;
                                // Ally attacks store the enemy slot plus 3, so 3 is subtracted
                                // here to index enemies.
                                BattleUnit target = this.enemies[this.currentUnit.getCommands().get(1) - 3];
                                if (target.stats.getEnergy() <= 0) {
                                    for (int i = 0; i < this.enemies.length; ++i) {
                                        if (this.enemies[i] != null && this.enemies[i].stats.getEnergy() > 0) {
                                            BattleUnit other = this.enemies[i];
                                            this.currentUnit.getCommands().set((byte) (i + 3), 1);
                                            this.currentUnit.setAnimationFrame(8);
                                            // Allies stop 34 pixels right of the enemy, on the
                                            // side facing the ally column.
                                            setWalkTarget(this.currentUnit, other.getScreenX() + 34, other.getScreenY());
                                            found = true;
                                            break;
                                        }
                                    }

                                    if (!found) {
                                        // No living enemy to retarget means the battle is won, and
                                        // the same victory setup as at the top of phase 2 runs.
                                        this.phase = 5;

                                        for (int i = 0; i < this.allies.length; ++i) {
                                            if (this.allies[i] != null && this.allies[i].stats.getEnergy() > 0) {
                                                this.allies[i].setAnimationFrame(7);
                                            }
                                        }

                                        this.subPhase = 0;
                                    }
                                } else {
                                    this.currentUnit.setAnimationFrame(8);
                                    setWalkTarget(this.currentUnit, target.getScreenX() + 34, target.getScreenY());
                                }

                                this.drawAlliesFirst = false;
                            }
                            break;
                        case 1: {
                            byte skillId = this.currentUnit.getCommands().get(1);
                            if (!this.currentUnit.isEnemy) {
                                // Ally skill ids 1, 3, 5 and 6 first play the phase 7 banner.
                                // Other ids cast at once.
                                switch (skillId) {
                                    case 1:
                                    case 3:
                                    case 5:
                                    case 6: {
                                        // These skills first show a lattice banner loaded from a resource file.
                                        if (this.latticeAnim.rows != null) {
                                            this.latticeAnim.rows.clear();
                                        }

                                        this.latticeAnim.rows = null;
                                        // The banner file name comes from BANNER_NAMES, indexed by
                                        // skill id.
                                        String name = Skill.BANNER_NAMES[this.currentUnit.getCommands().get(1)];
                                        if (this.latticeAnim.rows == null) {
                                            this.latticeAnim.rows = new ObjectList();
                                        } else if (!this.latticeAnim.rows.isEmpty()) {
                                            this.latticeAnim.rows.clear();
                                        }

                                        try {
                                            // Reads /lattice/<name>.dat. The format is one int for
                                            // cellSize, then rows, each an int marker followed by
                                            // cellSize ints. A marker of -1 ends the file. An
                                            // IOException is only printed and the banner still
                                            // plays.
                                            InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/lattice/" + name + ".dat");
                                            DataInputStream stream = new DataInputStream(resourceAsStream);
                                            this.latticeAnim.cellSize = stream.readInt();
                                            // The row marker is read and dropped. For example,
                                            // cellSize 4 followed by 7,a,b,c,d,7,e,f,g,h,-1 gives
                                            // two rows of four values.
                                            for (int marker = stream.readInt(); marker != -1; marker = stream.readInt()) {
                                                int[] row = new int[this.latticeAnim.cellSize];
                                                for (int i = 0; i < row.length; ++i) {
                                                    row[i] = stream.readInt();
                                                }

                                                this.latticeAnim.rows.add(row);
                                            }

                                            stream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }

                                        // Starts the banner from a closed band with the portrait
                                        // half a screen off the left edge. update's phase 7 casts
                                        // the skill when the banner ends.
                                        this.phase = 7;
                                        this.animState = 0;
                                        this.animHeight = 0;
                                        this.animX = -(GameConfig.screenWidth >> 1);
                                        this.animTick = 0;
                                        break;
                                    }
                                    default:
                                        if (this.currentUnit.isEnemy) {
                                            this.prepareEnemySkill(this.currentUnit);
                                            this.drawAlliesFirst = true;
                                            break;
                                        }

                                        this.castAllySkill(this.currentUnit);
                                        this.drawAlliesFirst = false;
                                        break;
                                }
                                break;
                            }

                            // Enemy skill commands only check their target here. The ally path
                            // deducts the cost and spawns effects.
                            if (this.currentUnit.isEnemy) {
                                this.prepareEnemySkill(this.currentUnit);
                                this.drawAlliesFirst = true;
                                break;
                            }

                            this.castAllySkill(this.currentUnit);
                            this.drawAlliesFirst = false;
                            break;
                        }
                        case 2: {
                            byte itemId = this.currentUnit.getCommands().get(1);
                            Item consumable = null;

                            // Finds the first inventory item whose level matches the stored byte.
                            for (int i = 0; i < Inventory.instance.getSlot(0).size(); ++i) {
                                Item entry = (Item) Inventory.instance.getSlot(0).get(i);
                                if (itemId == entry.getLevel()) {
                                    consumable = entry;
                                    break;
                                }
                            }

                            // If no item with that level remains, nothing happens and the turn
                            // still ends.
                            if (consumable != null) {
                                if (consumable.isWholeTeam()) {
                                    for (int i = 0; i < this.allies.length; ++i) {
                                        if (this.allies[i] != null) {
                                            // A revive item lifts a knocked-out ally to 1 HP
                                            // first, so the heal below applies to it.
                                            if (consumable.isRevive() && this.allies[i].stats.getEnergy() == 0) {
                                                this.allies[i].stats.setEnergy(1);
                                            }

                                            MapObject glow = new MapObject((byte) 30);
                                            glow.setScreenX(this.allies[i].getScreenX());
                                            glow.setScreenY(this.allies[i].getScreenY());
                                            glow.setAnimationFrame(0);
                                            this.effects.add(glow);
                                            // Heal is the flat amount plus a percentage of max,
                                            // capped at max. For example, 50 flat plus 20% of 300
                                            // life gives 110. MP is computed the same way from the
                                            // max in attack.
                                            int hp = consumable.getEnergy() + consumable.getHpPercent() * this.allies[i].stats.getLife() / 100;
                                            int mp = consumable.getDefense() + consumable.getMpPercent() * this.allies[i].stats.getAttack() / 100;
                                            if (hp > this.allies[i].stats.getLife()) {
                                                hp = this.allies[i].stats.getLife();
                                            }

                                            if (mp > this.allies[i].stats.getAttack()) {
                                                mp = this.allies[i].stats.getAttack();
                                            }

                                            // A knocked-out ally without a revive gets only the
                                            // glow, no heal.
                                            if (this.allies[i].stats.getEnergy() != 0) {
                                                if (hp != 0 && this.allies[i].stats.getEnergy() > 0) {
                                                    this.changeHp(this.allies[i], hp, true);
                                                }

                                                if (mp != 0 && this.allies[i].stats.getEnergy() > 0) {
                                                    this.changeMp(this.allies[i], mp, true);
                                                }
                                            }

                                            // Refreshes the pose from the new HP, for example
                                            // lifting a revived ally out of the knocked-out pose.
                                            refreshStatus(this.allies[i]);
                                        }
                                    }
                                } else if (this.allies[this.currentUnit.getCommands().get(2)] != null) {
                                    if (consumable.isRevive() && this.allies[this.currentUnit.getCommands().get(2)].stats.getEnergy() == 0) {
                                        this.allies[this.currentUnit.getCommands().get(2)].stats.setEnergy(1);
                                    }

                                    MapObject glow = new MapObject((byte) 30);
                                    glow.setScreenX(this.allies[this.currentUnit.getCommands().get(2)].getScreenX());
                                    glow.setScreenY(this.allies[this.currentUnit.getCommands().get(2)].getScreenY());
                                    glow.setAnimationFrame(0);
                                    this.effects.add(glow);
                                    int hp = consumable.getEnergy() + consumable.getHpPercent() * this.allies[this.currentUnit.getCommands().get(2)].stats.getLife() / 100;
                                    int mp = consumable.getDefense() + consumable.getMpPercent() * this.allies[this.currentUnit.getCommands().get(2)].stats.getAttack() / 100;
                                    if (hp > this.allies[this.currentUnit.getCommands().get(2)].stats.getLife()) {
                                        hp = this.allies[this.currentUnit.getCommands().get(2)].stats.getLife();
                                    }

                                    if (mp > this.allies[this.currentUnit.getCommands().get(2)].stats.getAttack()) {
                                        mp = this.allies[this.currentUnit.getCommands().get(2)].stats.getAttack();
                                    }

                                    if (this.allies[this.currentUnit.getCommands().get(2)].stats.getEnergy() != 0) {
                                        if (hp != 0 && this.allies[this.currentUnit.getCommands().get(2)].stats.getEnergy() > 0) {
                                            this.changeHp(this.allies[this.currentUnit.getCommands().get(2)], hp, true);
                                        }

                                        if (mp != 0 && this.allies[this.currentUnit.getCommands().get(2)].stats.getEnergy() > 0) {
                                            this.changeMp(this.allies[this.currentUnit.getCommands().get(2)], mp, true);
                                        }
                                    }

                                    refreshStatus(this.allies[this.currentUnit.getCommands().get(2)]);
                                }

                                // One item is used per command, even for whole-team items. The
                                // entry is removed from slot 0 when its count reaches 0.
                                consumable.setCount(consumable.getCount() - 1);
                                if (consumable.getCount() == 0) {
                                    Inventory.instance.removeItem(0, consumable);
                                }
                            }

                            // Items act in the same frame, so the next actor is popped right away
                            // without waiting for the glow.
                            this.phase = 2;
                            break;
                        }
                        case 5: {
                            byte skillId = this.currentUnit.getCommands().get(1);
                            Skill skill = this.currentUnit.stats.getSkillById(skillId);
                            this.spawnCastFlash(this.currentUnit);
                            // The cost comes out of current MP before any effect. The caster plays
                            // animation 6, which updateAllyAction ends through the effects list.
                            this.currentUnit.stats.setDefense(this.currentUnit.stats.getDefense() - skill.getCost());
                            this.currentUnit.setAnimationFrame(6);
                            if (skill.isWholeTeam()) {
                                for (int i = 0; i < this.allies.length; ++i) {
                                    if (this.allies[i] != null) {
                                        if (skill.isRevive() && this.allies[i].stats.getEnergy() == 0) {
                                            this.allies[i].stats.setEnergy(1);
                                        }

                                        // The heal is capped at max HP before changeHp, which then
                                        // caps the resulting HP again.
                                        int heal = skill.getAmount();
                                        if (heal > this.allies[i].stats.getLife()) {
                                            heal = this.allies[i].stats.getLife();
                                        }

                                        MapObject glow = new MapObject((byte) 36);
                                        glow.setScreenX(this.allies[i].getScreenX());
                                        glow.setScreenY(this.allies[i].getScreenY() - 5);
                                        glow.setAnimationFrame(0);
                                        this.effects.add(glow);
                                        if (heal != 0 && this.allies[i].stats.getEnergy() > 0) {
                                            this.changeHp(this.allies[i], heal, true);
                                        }

                                        // The caster keeps its skill pose. updateAllyAction
                                        // refreshes it when the cast ends.
                                        if (!this.allies[i].equals(this.currentUnit)) {
                                            refreshStatus(this.allies[i]);
                                        }
                                    }
                                }
                                break;
                            }

                            // A single-target friendly skill uses the plain ally slot stored at
                            // index 2.
                            if (this.allies[this.currentUnit.getCommands().get(2)] != null) {
                                if (skill.isRevive() && this.allies[this.currentUnit.getCommands().get(2)].stats.getEnergy() == 0) {
                                    this.allies[this.currentUnit.getCommands().get(2)].stats.setEnergy(1);
                                }

                                int heal = skill.getAmount();
                                if (heal > this.allies[this.currentUnit.getCommands().get(2)].stats.getLife()) {
                                    heal = this.allies[this.currentUnit.getCommands().get(2)].stats.getLife();
                                }

                                MapObject glow = new MapObject((byte) 36);
                                glow.setScreenX(this.allies[this.currentUnit.getCommands().get(2)].getScreenX());
                                glow.setScreenY(this.allies[this.currentUnit.getCommands().get(2)].getScreenY() - 5);
                                glow.setAnimationFrame(0);
                                this.effects.add(glow);
                                if (heal != 0 && this.allies[this.currentUnit.getCommands().get(2)].stats.getEnergy() > 0) {
                                    this.changeHp(this.allies[this.currentUnit.getCommands().get(2)], heal, true);
                                }

                                if (!this.allies[this.currentUnit.getCommands().get(2)].equals(this.currentUnit)) {
                                    refreshStatus(this.allies[this.currentUnit.getCommands().get(2)]);
                                }
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }

                // Reached when the queue gave null. If neither side has lost, phase 4 starts a new
                // round.
                if (this.isEnemyDefeated()) {
                    this.phase = 5;

                    for (int i = 0; i < this.allies.length; ++i) {
                        if (this.allies[i] != null && this.allies[i].stats.getEnergy() > 0) {
                            this.allies[i].setAnimationFrame(7);
                        }
                    }

                    this.subPhase = 0;
                    break;
                }

                if (this.isAllyDefeated()) {
                    MessageOverlay.appendToast("全军覆没");
                    MessageOverlay.appendToast("胜败乃兵家常事");
                    MessageOverlay.appendToast("大侠请从新来过");
                    this.phase = 6;
                    break;
                }

                this.phase = 4;
                break;
            case 4:
                // New round: every command list is cleared, so the queue can be rebuilt from fresh
                // choices.
                this.drawAlliesFirst = false;

                for (int i = 0; i < this.allies.length; ++i) {
                    if (this.allies[i] != null) {
                        this.allies[i].clearCommands();
                    }
                }

                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i] != null) {
                        this.enemies[i].clearCommands();
                    }
                }

                this.activeIndex = 0;
                // Picks the first filled, living ally, but checks only slots 0 and 1. If both
                // fail, activeIndex lands on 2 without a check.
                if (this.allies[this.activeIndex] == null || this.allies[this.activeIndex].stats.getEnergy() <= 0) {
                    ++this.activeIndex;
                    if (this.allies[this.activeIndex] == null || this.allies[this.activeIndex].stats.getEnergy() <= 0) {
                        ++this.activeIndex;
                    }
                }

                this.menuIndex = 0;
                this.phase = 0;
                break;
            case 5:
                switch (this.subPhase) {
                    case 0:
                        // Rewards wait for the victory poses. Once all are idle, loot is gathered
                        // and experience is set per slot.
                        this.subPhase = 1;

                        for (int i = 0; i < this.allies.length; ++i) {
                            // Rewards wait until every living ally has finished the victory pose,
                            // which ends in state 0 through updateAllyAction case 7.
                            if (this.allies[i] != null && this.allies[i].stats.getEnergy() > 0 && this.allies[i].animator.getAnimation() != 0) {
                                this.subPhase = 0;
                            }
                        }

                        if (this.subPhase == 1) {
                            // Loot is gathered from every enemy slot, defeated or not.
                            this.collectRewardItems();
                            this.collectRewardEquips();

                            for (int i = 0; i < this.allies.length; ++i) {
                                if (this.allies[i] != null) {
                                    if (this.allies[i].stats.getEnergy() > 0) {
                                        // Fallen allies earn no experience, while living ones earn
                                        // the sum from calcExpReward.
                                        this.expGained[i] = this.calcExpReward(this.allies[i]);
                                    } else {
                                        this.expGained[i] = 0;
                                    }
                                }
                            }
                        }
                        break;
                    case 4:
                        // Any slot with pending rank-ups opens the level-up panel. Otherwise the
                        // battle ends.
                        for (int i = 0; i < this.growthPending.length; ++i) {
                            if (this.growthPending[i] != 0) {
                                this.subPhase = 5;
                            }
                        }

                        if (this.subPhase == 4) {
                            // Leaves the battle by entering the level from
                            // StoryScreen.readSavedLevel.
                            GameWorld.instance.enterMap(StoryScreen.readSavedLevel(), -1, -1, -1);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (this.animState) {
                    case 0:
                        // The band opens by 10 pixels a frame and reaches 50 in five frames.
                        this.animHeight += 10;
                        if (this.animHeight >= 50) {
                            this.animState = 1;
                        }
                        break;
                    case 1:
                        this.animX += 18;
                        // For example, with width 240 animX starts at -120 and stops at or past
                        // 102, which takes 13 frames to reach 114.
                        if (this.animX >= (GameConfig.screenWidth >> 1) - 18) {
                            this.animState = 2;
                        }
                        break;
                    case 2:
                        ++this.animTick;
                        // Holds for nine frames, until animTick passes 8.
                        if (this.animTick > 8) {
                            this.animState = 3;
                        }
                        break;
                    case 3:
                        this.animX += 18;
                        // Slides out until 1.5 screen widths, 360 for width 240, which is off the
                        // right edge.
                        if (this.animX >= GameConfig.screenWidth / 2 * 3) {
                            this.animState = 4;
                        }
                        break;
                    case 4:
                        this.animHeight -= 10;
                        if (this.animHeight <= 0) {
                            this.animState = 0;
                            this.phase = 3;
                            // Once the band has closed, phase 3 resumes and the skill is actually
                            // cast.
                            if (this.currentUnit.isEnemy) {
                                this.prepareEnemySkill(this.currentUnit);
                                this.drawAlliesFirst = true;
                            } else {
                                this.castAllySkill(this.currentUnit);
                                this.drawAlliesFirst = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // These run in every phase, so animations, effects and popups keep moving during menus and
        // panels.
        this.updateUnits();
        this.updateEffectSprites();
        this.updateScorePopups();
    }

    /**
     * Adds a floating number at the given spot. altStyle is true for MP changes from changeMp, and
     * positive is true for heals. The large argument is not passed on.
     */
    private void spawnScorePopup(int value, int x, int y, boolean altStyle, boolean positive, boolean large) {
        this.scorePopups.add(new ScorePopup(value, x, y, altStyle, positive));
    }

    private void drawScorePopups(Graphics graphics) {
        for (int i = 0; i < this.scorePopups.size(); ++i) {
            ScorePopup popup = (ScorePopup) this.scorePopups.get(i);
            popup.drawDigits(graphics);
        }

    }

    /**
     * Advances every popup and removes expired ones. The --i keeps the loop from skipping the
     * entry that moves into the removed index.
     */
    private void updateScorePopups() {
        for (int i = 0; i < this.scorePopups.size(); ++i) {
            ScorePopup popup = (ScorePopup) this.scorePopups.get(i);
            popup.update();
            if (popup.isExpired()) {
                popup.releaseArrays();
                this.scorePopups.removeAt(i);
                --i;
            }
        }

    }

    /**
     * Runs the per-frame action logic for every unit. This is where phase 3 turns end.
     */
    private void updateUnits() {
        for (int i = 0; i < this.allies.length; ++i) {
            if (this.allies[i] != null) {
                // Only allies with one of the four known names run their action logic. A unit with
                // any other name would never finish its turn.
                if (!this.allies[i].stats.getName().equals(GameMenu.heroNames[0]) && !this.allies[i].stats.getName().equals(GameMenu.heroNames[1])) {
                    if (this.allies[i].stats.getName().equals("岳灵珊")) {
                        this.updateAllyAction(this.allies[i], i);
                    } else if (this.allies[i].stats.getName().equals("月星奴")) {
                        this.updateAllyAction(this.allies[i], i);
                    }
                } else {
                    this.updateAllyAction(this.allies[i], i);
                }
            }
        }

        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null) {
                // Type 19 enemies have their own strike sequence: teleport beside the target, hit
                // twice, then return.
                switch (this.enemies[i].spriteType) {
                    case 19: {
                        BattleUnit unit = this.enemies[i];
                        switch (unit.animator.getAnimation()) {
                            case 1:
                                if (unit.isLastFrame()) {
                                    unit.setAnimationFrame(0);
                                }
                                // Each type 19 branch ends with continue, so it never falls
                                // through into case 58.
                                continue;
                            case 5:
                                switch (unit.animator.getPartIndex()) {
                                    case 1:
                                    case 8:
                                        // Deals a hit on parts 1 and 8 of the strike. Damage is
                                        // attack power (agility) minus the target's vitality, with
                                        // changeHp setting any negative result to 1.
                                        this.dealDamage(unit, unit.stats.getAgility() - this.allies[unit.getCommands().get(1)].stats.getVitality());
                                        break;
                                    default:
                                        break;
                                }

                                if (unit.isLastFrame()) {
                                    // After the strike, the enemy snaps back to its home slot and
                                    // plays animation 10.
                                    unit.setAnimationFrame(10);
                                    this.placeUnit(unit, i);
                                }
                                continue;
                            case 8:
                                if (unit.isLastFrame()) {
                                    // At the end of animation 8, the enemy appears 25 pixels left
                                    // of its target ally and starts the strike.
                                    unit.setScreenX(this.allies[this.currentUnit.getCommands().get(1)].getScreenX() - 25);
                                    unit.setScreenY(this.allies[this.currentUnit.getCommands().get(1)].getScreenY());
                                    unit.setAnimationFrame(5);
                                }
                                continue;
                            case 10:
                                if (unit.isLastFrame()) {
                                    unit.setAnimationFrame(0);
                                    // The return animation ending closes the turn, and phase 2
                                    // pops the next actor.
                                    this.phase = 2;
                                }
                                continue;
                            default:
                                continue;
                        }
                    }
                    case 58:
                        // Types 58 and all others share updateEnemyAction.
                        this.updateEnemyAction(this.enemies[i], i);
                        break;
                    default:
                        this.updateEnemyAction(this.enemies[i], i);
                        break;
                }
            }
        }

    }

    private void prepareEnemySkill(BattleUnit unit) {
        boolean found = false;
        // The target byte at index 2 is used as the ally slot directly, with no offset.
        BattleUnit target = this.allies[this.currentUnit.getCommands().get(2)];
        switch (unit.spriteType) {
            case 19:
                return;
            default:
                // A knocked-out target is swapped for the first living ally. If none is left, the
                // battle is lost.
                if (target.stats.getEnergy() <= 0) {
                    for (int i = 0; i < this.allies.length; ++i) {
                        if (this.allies[i] != null && this.allies[i].stats.getEnergy() > 0) {
                            this.currentUnit.getCommands().set((byte) i, 2);
                            found = true;
                            break;
                        }
                    }

                    if (!found) {
                        MessageOverlay.appendToast("全军覆没");
                        MessageOverlay.appendToast("胜败乃兵家常事");
                        MessageOverlay.appendToast("大侠请从新来过");
                        this.phase = 6;
                    }
                }
                return;
        }
    }

    /**
     * Starts an ally's enemy-aimed skill: pose 6, effects, and the MP cost. The target comes from
     * index 2 minus 3, retargeted to the first living enemy if needed.
     */
    private void castAllySkill(BattleUnit unit) {
        boolean found = false;
        BattleUnit target = this.enemies[this.currentUnit.getCommands().get(2) - 3];
        if (target.stats.getEnergy() > 0) {
            this.currentUnit.setAnimationFrame(6);
            this.spawnSkillEffect(this.currentUnit, this.currentUnit.getCommands().get(1));
            // The cost is looked up by the skill id stored at index 1, so the deduction matches
            // the skill that was queued.
            unit.stats.setDefense(unit.stats.getDefense() - unit.stats.getSkillById(this.currentUnit.getCommands().get(1)).getCost());
            return;
        }

        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null && this.enemies[i].stats.getEnergy() > 0) {
                this.currentUnit.getCommands().set((byte) (i + 3), 2);
                this.currentUnit.setAnimationFrame(6);
                this.spawnSkillEffect(this.currentUnit, this.currentUnit.getCommands().get(1));
                unit.stats.setDefense(unit.stats.getDefense() - unit.stats.getSkillById(this.currentUnit.getCommands().get(1)).getCost());
                found = true;
                break;
            }
        }

        // With no living enemy, the cast is abandoned and victory starts, with no MP spent.
        if (!found) {
            this.phase = 5;

            for (int i = 0; i < this.allies.length; ++i) {
                if (this.allies[i] != null && this.allies[i].stats.getEnergy() > 0) {
                    this.allies[i].setAnimationFrame(7);
                }
            }

            this.subPhase = 0;
        }

    }

    /**
     * Both branches play hurt animation 1. updateEnemyAction and the type 19 logic return the unit
     * to idle when it ends.
     */
    private static void setHurtPose(BattleUnit unit) {
        switch (unit.spriteType) {
            case 19:
                unit.setAnimationFrame(1);
                return;
            default:
                unit.setAnimationFrame(1);
                return;
        }
    }

    /**
     * Enemy action states: 1 is hurt, 4 strikes, 8 walks in, and 9 walks home. Reaching home in
     * state 9 ends the turn.
     */
    private void updateEnemyAction(BattleUnit unit, int slot) {
        switch (unit.animator.getAnimation()) {
            case 1:
                if (unit.isLastFrame()) {
                    unit.setAnimationFrame(0);
                }
                break;
            case 4: {
                // Frame of the attack animation on which the hit lands.
                int attackSubState = 0;
                switch (unit.spriteType) {
                    case 53:
                        attackSubState = 7;
                        break;
                    case 58:
                        attackSubState = 3;
                        break;
                    case 60:
                    case 71:
                    case 72:
                        attackSubState = 2;
                        break;
                    case 75:
                    case 76:
                        attackSubState = 1;
                        break;
                    default:
                        break;
                }

                // A hit lands on every frame whose part index equals attackSubState. Types without
                // an entry use part 0.
                if (unit.animator.getPartIndex() == attackSubState) {
                    this.dealDamage(unit, unit.stats.getAgility() - this.allies[unit.getCommands().get(1)].stats.getVitality());
                }

                // After the strike, the enemy walks back to its home spot. Arrival in state 9 sets
                // phase 2.
                if (unit.isLastFrame()) {
                    unit.setAnimationFrame(9);
                    setWalkTarget(unit, computeX(unit, slot), this.computeY(unit, slot));
                }
                break;
            }
            case 8:
                // Arrival needs an exact match with the walk target. Velocity is then cleared so
                // the unit stops.
                if (unit.getScreenX() == unit.walkTargetX && unit.getScreenY() == unit.walkTargetY) {
                    unit.setAnimationFrame(4);
                    unit.velocityX = 0;
                    unit.velocityY = 0;
                }
                break;
            case 9:
                if (unit.getScreenX() == unit.walkTargetX && unit.getScreenY() == unit.walkTargetY) {
                    unit.setAnimationFrame(0);
                    unit.velocityX = 0;
                    unit.velocityY = 0;
                    this.phase = 2;
                }
                break;
            default:
                break;
        }

    }

    private static void refreshStatus(BattleUnit unit) {
        // For example, with life 200, energy 49 gives pose 2 because 49 < 50, energy 50 gives idle
        // pose 0, and energy 0 gives the knocked-out pose 3.
        if (unit.stats.getEnergy() == 0) {
            unit.setAnimationFrame(3);
        } else if (unit.stats.getEnergy() < unit.stats.getLife() >> 2) {
            unit.setAnimationFrame(2);
        } else {
            unit.setAnimationFrame(0);
        }

    }

    /**
     * Ally action states: 1 hurt, 4 single strike, 5 multi-hit, 6 skill, 7 victory, 8 walk in, 9
     * walk home. Casts and arriving home in state 9 set phase 2.
     */
    private void updateAllyAction(BattleUnit unit, int slot) {
        switch (unit.animator.getAnimation()) {
            case 1:
                if (unit.isLastFrame()) {
                    refreshStatus(unit);
                }
                break;
            case 4:
                // The single strike deals its one hit on the last frame, and the walk home starts
                // in the same frame.
                if (unit.isLastFrame()) {
                    unit.setAnimationFrame(9);
                    setWalkTarget(unit, computeX(unit, slot), this.computeY(unit, slot));
                    this.dealDamage(unit, unit.stats.getAgility() - this.enemies[unit.getCommands().get(1) - 3].stats.getVitality());
                }
                break;
            case 5:
                switch (unit.animator.getPartIndex()) {
                    case 1:
                    case 3:
                    case 5:
                        // The multi-hit deals full attack-power damage on parts 1, 3 and 5, so up
                        // to three hits land.
                        this.dealDamage(unit, unit.stats.getAgility() - this.enemies[unit.getCommands().get(1) - 3].stats.getVitality());
                        break;
                    default:
                        break;
                }

                if (unit.isLastFrame()) {
                    unit.setAnimationFrame(9);
                    setWalkTarget(unit, computeX(unit, slot), this.computeY(unit, slot));
                }
                break;
            case 6: {
                // Skill animation: damage lands on specific frames of each skill.
                byte spellId = unit.getCommands().get(1);
                switch (spellId) {
                    // Ids 0, 7 and 16 deal no damage here. The cast ends when effects empty or
                    // after the counter passes 6, whichever comes first.
                    case 0:
                    case 7:
                    case 16:
                        if (this.effects.isEmpty()) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            this.phase = 2;
                            break;
                        }

                        unit.tick();
                        if (unit.getFrameCounter() > 6) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            this.phase = 2;
                        }
                        break;
                    case 1:
                        // Each id below ends the same way: once effects is empty, the counter
                        // resets, the pose is refreshed, movement stops and phase 2 pops the next
                        // unit.
                        if (this.effects.isEmpty()) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            unit.velocityX = 0;
                            unit.velocityY = 0;
                            this.phase = 2;
                            break;
                        }

                        unit.tick();
                        // Three hits at frames 2, 9 and 18, each dividing the damage by 3. For
                        // example, amount 60 plus agility 30 gives 30 per hit and 90 in all.
                        if (unit.getFrameCounter() == 2 || unit.getFrameCounter() == 9 || unit.getFrameCounter() == 18) {
                            this.applySkillDamage(unit, spellId, 3);
                        }
                        break;
                    case 2: {
                        // The cast also waits for the counter to pass 12, the last hit frame, so
                        // an effects list that empties between hits cannot end it early.
                        if (this.effects.isEmpty() && unit.getFrameCounter() > 12) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            unit.velocityX = 0;
                            unit.velocityY = 0;
                            this.phase = 2;
                            break;
                        }

                        unit.tick();
                        if (unit.getFrameCounter() == 4 || unit.getFrameCounter() == 8 || unit.getFrameCounter() == 12) {
                            this.applySkillDamage(unit, spellId, 3);
                            // Each of the three hits also launches a type 11 projectile beside the
                            // target, which updateEffectSprites moves sideways.
                            MapObject pillar = new MapObject((byte) 11);
                            pillar.setAnimationFrame(0);
                            if (unit.isEnemy) {
                                pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() + 15);
                                pillar.setFlag((byte) 1);
                            } else {
                                pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() - 15);
                                pillar.setFlag((byte) 2);
                            }

                            pillar.setScreenY(this.enemies[unit.getCommands().get(2) - 3].getScreenY() - 16);
                            this.effects.add(pillar);
                        }
                        break;
                    }
                    case 3:
                        if (this.effects.isEmpty()) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            unit.velocityX = 0;
                            unit.velocityY = 0;
                            this.phase = 2;
                            break;
                        }

                        unit.tick();
                        // A single hit at frame 10 deals the full (amount + agility).
                        if (unit.getFrameCounter() == 10) {
                            this.applySkillDamage(unit, spellId, 1);
                        }
                        break;
                    case 4:
                        if (this.effects.isEmpty()) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            unit.velocityX = 0;
                            unit.velocityY = 0;
                            this.phase = 2;
                            break;
                        }

                        unit.tick();
                        // Five hits, each one fifth of the damage. For example, 100 total gives 20
                        // per hit.
                        if (unit.getFrameCounter() == 2 || unit.getFrameCounter() == 5 || unit.getFrameCounter() == 8 || unit.getFrameCounter() == 11 || unit.getFrameCounter() == 16) {
                            this.applySkillDamage(unit, spellId, 5);
                        }
                        break;
                    case 5:
                        if (this.effects.isEmpty()) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            unit.velocityX = 0;
                            unit.velocityY = 0;
                            this.phase = 2;
                            break;
                        }

                        unit.tick();
                        // Six hits at set frames, each dividing the damage by 6.
                        if (unit.getFrameCounter() == 8 || unit.getFrameCounter() == 18 || unit.getFrameCounter() == 25 || unit.getFrameCounter() == 33 || unit.getFrameCounter() == 38 || unit.getFrameCounter() == 45) {
                            this.applySkillDamage(unit, spellId, 6);
                        }
                        break;
                    case 6: {
                        if (this.effects.isEmpty()) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            unit.velocityX = 0;
                            unit.velocityY = 0;
                            this.phase = 2;
                            break;
                        }

                        MapObject spell = null;
                        // Id 6 times its hits by the centre-screen type 15 effect from
                        // spawnSkillEffect, not by the unit's counter.
                        for (int i = 0; i < this.effects.size(); ++i) {
                            MapObject effect = (MapObject) this.effects.get(i);
                            if (effect.spriteType == 15) {
                                spell = effect;
                                break;
                            }
                        }

                        if (spell != null) {
                            // Hits land while that effect shows parts 13, 16, 22, 30 and 33, each
                            // dividing the damage by 5.
                            switch (spell.animator.getPartIndex()) {
                                case 13:
                                case 16:
                                case 22:
                                case 30:
                                case 33:
                                    this.applySkillDamage(unit, spellId, 5);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 8:
                        if (this.effects.isEmpty()) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            unit.velocityX = 0;
                            unit.velocityY = 0;
                            this.phase = 2;
                            break;
                        }

                        unit.tick();
                        if (unit.getFrameCounter() == 3) {
                            this.applySkillDamage(unit, spellId, 1);
                        }
                        break;
                    case 9:
                        if (this.effects.isEmpty()) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            unit.velocityX = 0;
                            unit.velocityY = 0;
                            this.phase = 2;
                            break;
                        }

                        unit.tick();
                        if (unit.getFrameCounter() == 3 || unit.getFrameCounter() == 10 || unit.getFrameCounter() == 18) {
                            this.applySkillDamage(unit, spellId, 3);
                        }
                        break;
                    case 10:
                        if (this.effects.isEmpty()) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            unit.velocityX = 0;
                            unit.velocityY = 0;
                            this.phase = 2;
                            break;
                        }

                        unit.tick();
                        if (unit.getFrameCounter() == 1 || unit.getFrameCounter() == 11) {
                            this.applySkillDamage(unit, spellId, 2);
                        }
                        break;
                    case 11:
                        if (this.effects.isEmpty()) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            unit.velocityX = 0;
                            unit.velocityY = 0;
                            this.phase = 2;
                            break;
                        }

                        unit.tick();
                        if (unit.getFrameCounter() == 2) {
                            this.applySkillDamage(unit, spellId, 1);
                        }
                        break;
                    case 12:
                        if (this.effects.isEmpty()) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            unit.velocityX = 0;
                            unit.velocityY = 0;
                            this.phase = 2;
                            break;
                        }

                        unit.tick();
                        if (unit.getFrameCounter() == 2) {
                            this.applySkillDamage(unit, spellId, 1);
                        }
                        break;
                    case 13:
                        if (this.effects.isEmpty()) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            unit.velocityX = 0;
                            unit.velocityY = 0;
                            this.phase = 2;
                            break;
                        }

                        unit.tick();
                        if (unit.getFrameCounter() == 10) {
                            this.applySkillDamage(unit, spellId, 1);
                        }
                        break;
                    case 14:
                        if (this.effects.isEmpty()) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            unit.velocityX = 0;
                            unit.velocityY = 0;
                            this.phase = 2;
                            break;
                        }

                        unit.tick();
                        if (unit.getFrameCounter() == 6) {
                            this.applySkillDamage(unit, spellId, 1);
                        }
                        break;
                    case 15:
                        if (this.effects.isEmpty()) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            unit.velocityX = 0;
                            unit.velocityY = 0;
                            this.phase = 2;
                            break;
                        }

                        unit.tick();
                        if (unit.getFrameCounter() == 1 || unit.getFrameCounter() == 12) {
                            this.applySkillDamage(unit, spellId, 2);
                        }
                        break;
                    case 17: {
                        // Like id 2, the cast waits for the counter to pass 7, its last hit frame,
                        // as well as for empty effects.
                        if (this.effects.isEmpty() && unit.getFrameCounter() > 7) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            unit.velocityX = 0;
                            unit.velocityY = 0;
                            this.phase = 2;
                            break;
                        }

                        unit.tick();
                        if (unit.getFrameCounter() == 3 || unit.getFrameCounter() == 7) {
                            this.applySkillDamage(unit, spellId, 2);
                            // Each hit also launches a type 14 projectile, which moves twice as
                            // fast as type 11 in updateEffectSprites.
                            MapObject pillar = new MapObject((byte) 14);
                            pillar.setAnimationFrame(0);
                            if (unit.isEnemy) {
                                pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() + 15);
                                pillar.setFlag((byte) 1);
                            } else {
                                pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() - 15);
                                pillar.setFlag((byte) 2);
                            }

                            pillar.setScreenY(this.enemies[unit.getCommands().get(2) - 3].getScreenY() - 16);
                            this.effects.add(pillar);
                        }
                        break;
                    }
                    case 18:
                        if (this.effects.isEmpty()) {
                            unit.resetFrameCounter(0);
                            refreshStatus(unit);
                            unit.velocityX = 0;
                            unit.velocityY = 0;
                            this.phase = 2;
                            break;
                        }

                        unit.tick();
                        if (unit.getFrameCounter() == 3) {
                            this.applySkillDamage(unit, spellId, 1);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 7:
                // The victory pose returns to idle. Victory subPhase 0 waits for this before
                // showing rewards.
                if (unit.isLastFrame()) {
                    unit.setAnimationFrame(0);
                }
                break;
            case 8:
                if (unit.getScreenX() == unit.walkTargetX && unit.getScreenY() == unit.walkTargetY) {
                    // Arrival beside the target switches to the single strike, animation 4.
                    unit.setAnimationFrame(4);
                    unit.velocityX = 0;
                    unit.velocityY = 0;
                }
                break;
            case 9:
                if (unit.getScreenX() == unit.walkTargetX && unit.getScreenY() == unit.walkTargetY) {
                    // Back home, the pose is refreshed from HP and the turn ends.
                    refreshStatus(unit);
                    unit.velocityX = 0;
                    unit.velocityY = 0;
                    this.phase = 2;
                }
                break;
            default:
                break;
        }

    }

    /**
     * An enemy attacker strikes the ally slot in index 1; otherwise an ally strikes the enemy at
     * index 1 minus 3.
     */
    private void dealDamage(BattleUnit attacker, int amount) {
        if (attacker.isEnemy) {
            // Puts the hurt pose on the ally, applies the damage, and adds a hit spark 16 pixels
            // above it.
            MapObject hit = new MapObject((byte) 20);
            this.allies[attacker.getCommands().get(1)].setAnimationFrame(1);
            hit.setScreenX(this.allies[attacker.getCommands().get(1)].getScreenX());
            hit.setScreenY(this.allies[attacker.getCommands().get(1)].getScreenY() - 16);
            this.changeHp(this.allies[attacker.getCommands().get(1)], amount, false);
            hit.setAnimationFrame(0);
            this.effects.add(hit);
            return;
        }

        MapObject hit = new MapObject((byte) 20);
        // The enemy target comes from index 1 minus 3, the offset allies store for enemy slots.
        setHurtPose(this.enemies[attacker.getCommands().get(1) - 3]);
        hit.setScreenX(this.enemies[attacker.getCommands().get(1) - 3].getScreenX());
        hit.setScreenY(this.enemies[attacker.getCommands().get(1) - 3].getScreenY() - 16);
        this.changeHp(this.enemies[attacker.getCommands().get(1) - 3], amount, false);
        hit.setAnimationFrame(0);
        this.effects.add(hit);
    }

    /**
     * Each hit deals (skill amount + agility) / divisor, where divisor matches the number of hit
     * frames. For example, amount 45, agility 30 and divisor 3 give 25 per hit. Enemy casters deal
     * nothing here.
     */
    private void applySkillDamage(BattleUnit unit, int skillId, int divisor) {
        if (!unit.isEnemy) {
            // A whole-team skill hits every living enemy, each with its own spark and popup.
            // Otherwise only the target at index 2 minus 3 is hit.
            if (unit.stats.getSkillById(skillId).isWholeTeam()) {
                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i] != null && this.enemies[i].stats.getEnergy() > 0) {
                        MapObject hit = new MapObject((byte) 13);
                        setHurtPose(this.enemies[i]);
                        hit.setScreenX(this.enemies[i].getScreenX());
                        hit.setScreenY(this.enemies[i].getScreenY() - 16);
                        this.changeHp(this.enemies[i], (unit.stats.getSkillById(skillId).getAmount() + unit.stats.getAgility()) / divisor, false);
                        hit.setAnimationFrame(0);
                        this.effects.add(hit);
                    }
                }
            } else {
                MapObject hit = new MapObject((byte) 13);
                setHurtPose(this.enemies[unit.getCommands().get(2) - 3]);
                hit.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX());
                hit.setScreenY(this.enemies[unit.getCommands().get(2) - 3].getScreenY() - 16);
                this.changeHp(this.enemies[unit.getCommands().get(2) - 3], (unit.stats.getSkillById(skillId).getAmount() + unit.stats.getAgility()) / divisor, false);
                hit.setAnimationFrame(0);
                this.effects.add(hit);
            }
        }
    }

    /**
     * Adds the cast flash, then the effect for the skill id. Single-target skills place one effect
     * beside the target at index 2 minus 3. Skills 3, 8, 10, 12, 14, 15 and 18 cast by allies
     * place one effect on each living enemy.
     */
    private void spawnSkillEffect(BattleUnit unit, int skillId) {
        this.spawnCastFlash(unit);
        switch (skillId) {
            case 1: {
                MapObject pillar = new MapObject((byte) 33);
                pillar.setAnimationFrame(0);
                // In the enemy branches the effect is placed at enemy x + 15 with flag 1, and only
                // x is set.
                if (unit.isEnemy) {
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() + 15);
                    pillar.setFlag((byte) 1);
                } else {
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() - 10);
                    pillar.setFlag((byte) 2);
                    pillar.setScreenY(this.enemies[unit.getCommands().get(2) - 3].getScreenY() - 16);
                }

                this.effects.add(pillar);
                return;
            }
            case 2: {
                MapObject pillar = new MapObject((byte) 11);
                pillar.setAnimationFrame(0);
                if (unit.isEnemy) {
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() + 15);
                    pillar.setFlag((byte) 1);
                } else {
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() - 15);
                    pillar.setFlag((byte) 2);
                    pillar.setScreenY(this.enemies[unit.getCommands().get(2) - 3].getScreenY() - 16);
                }

                this.effects.add(pillar);
                return;
            }
            case 3:
                if (unit.isEnemy) {
                    MapObject pillar = new MapObject((byte) 40);
                    pillar.setAnimationFrame(0);
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() + 15);
                    pillar.setFlag((byte) 1);
                    this.effects.add(pillar);
                    return;
                }

                // Spreads the effect across every living enemy, 6 pixels left and 12 pixels above
                // each.
                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i] != null && this.enemies[i].stats.getEnergy() > 0) {
                        MapObject source = new MapObject((byte) 40);
                        source.setAnimationFrame(0);
                        source.setScreenX(this.enemies[i].getScreenX() - 6);
                        source.setFlag((byte) 2);
                        source.setScreenY(this.enemies[i].getScreenY() - 12);
                        this.effects.add(source);
                    }
                }
                break;
            case 4: {
                MapObject pillar = new MapObject((byte) 34);
                pillar.setAnimationFrame(0);
                if (unit.isEnemy) {
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() + 15);
                    pillar.setFlag((byte) 1);
                } else {
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() - 10);
                    pillar.setFlag((byte) 2);
                    pillar.setScreenY(this.enemies[unit.getCommands().get(2) - 3].getScreenY() - 16);
                }

                this.effects.add(pillar);
                return;
            }
            case 5: {
                MapObject pillar = new MapObject((byte) 35);
                pillar.setAnimationFrame(0);
                if (unit.isEnemy) {
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() + 15);
                    pillar.setFlag((byte) 1);
                } else {
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() - 4);
                    pillar.setFlag((byte) 2);
                    pillar.setScreenY(this.enemies[unit.getCommands().get(2) - 3].getScreenY() - 6);
                }

                this.effects.add(pillar);
                return;
            }
            case 6: {
                MapObject pillar = new MapObject((byte) 15);
                pillar.setAnimationFrame(0);
                // Skill 6 uses a single effect at screen centre. updateAllyAction times its hits
                // from this effect's parts.
                pillar.setScreenX(GameConfig.screenWidth >> 1);
                pillar.setScreenY(GameConfig.screenHeight >> 1);
                this.effects.add(pillar);
                break;
            }
            case 8:
                if (unit.isEnemy) {
                    MapObject pillar = new MapObject((byte) 11);
                    pillar.setAnimationFrame(0);
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() + 15);
                    pillar.setFlag((byte) 1);
                    this.effects.add(pillar);
                    return;
                }

                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i] != null && this.enemies[i].stats.getEnergy() > 0) {
                        MapObject source = new MapObject((byte) 11);
                        source.setAnimationFrame(0);
                        source.setScreenX(this.enemies[i].getScreenX() - 15);
                        source.setFlag((byte) 2);
                        source.setScreenY(this.enemies[i].getScreenY() - 16);
                        this.effects.add(source);
                    }
                }
                break;
            case 9: {
                MapObject pillar = new MapObject((byte) 38);
                pillar.setAnimationFrame(0);
                if (unit.isEnemy) {
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() + 15);
                    pillar.setFlag((byte) 1);
                } else {
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX());
                    pillar.setFlag((byte) 2);
                    pillar.setScreenY(this.enemies[unit.getCommands().get(2) - 3].getScreenY() - 12);
                }

                this.effects.add(pillar);
                return;
            }
            case 10:
                if (unit.isEnemy) {
                    MapObject pillar = new MapObject((byte) 37);
                    pillar.setAnimationFrame(0);
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() + 15);
                    pillar.setFlag((byte) 1);
                    return;
                }

                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i] != null && this.enemies[i].stats.getEnergy() > 0) {
                        MapObject source = new MapObject((byte) 37);
                        source.setAnimationFrame(0);
                        source.setScreenX(this.enemies[i].getScreenX() - 15);
                        source.setFlag((byte) 2);
                        source.setScreenY(this.enemies[i].getScreenY() - 16);
                        this.effects.add(source);
                    }
                }
                break;
            case 11: {
                MapObject pillar = new MapObject((byte) 39);
                pillar.setAnimationFrame(0);
                if (unit.isEnemy) {
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() + 15);
                    pillar.setFlag((byte) 1);
                } else {
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() - 8);
                    pillar.setFlag((byte) 2);
                    pillar.setScreenY(this.enemies[unit.getCommands().get(2) - 3].getScreenY() - 12);
                }

                this.effects.add(pillar);
                return;
            }
            case 12: {
                MapObject pillar = new MapObject((byte) 39);
                pillar.setAnimationFrame(0);
                if (unit.isEnemy) {
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() + 15);
                    pillar.setFlag((byte) 1);
                    return;
                }

                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i] != null && this.enemies[i].stats.getEnergy() > 0) {
                        MapObject source = new MapObject((byte) 39);
                        source.setAnimationFrame(0);
                        source.setScreenX(this.enemies[i].getScreenX() - 8);
                        source.setFlag((byte) 2);
                        source.setScreenY(this.enemies[i].getScreenY() - 12);
                        this.effects.add(source);
                    }
                }
                break;
            }
            case 13: {
                MapObject pillar = new MapObject((byte) 40);
                pillar.setAnimationFrame(0);
                if (unit.isEnemy) {
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() + 15);
                    pillar.setFlag((byte) 1);
                } else {
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() - 6);
                    pillar.setFlag((byte) 2);
                    pillar.setScreenY(this.enemies[unit.getCommands().get(2) - 3].getScreenY() - 12);
                }

                this.effects.add(pillar);
                return;
            }
            case 14:
                if (unit.isEnemy) {
                    MapObject pillar = new MapObject((byte) 31);
                    pillar.setAnimationFrame(0);
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() + 15);
                    pillar.setFlag((byte) 1);
                    return;
                }

                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i] != null && this.enemies[i].stats.getEnergy() > 0) {
                        MapObject source = new MapObject((byte) 31);
                        source.setAnimationFrame(0);
                        source.setScreenX(this.enemies[i].getScreenX() - 15);
                        source.setFlag((byte) 2);
                        source.setScreenY(this.enemies[i].getScreenY() - 16);
                        this.effects.add(source);
                    }
                }
                break;
            case 15:
                if (unit.isEnemy) {
                    MapObject pillar = new MapObject((byte) 32);
                    pillar.setAnimationFrame(0);
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() + 15);
                    pillar.setFlag((byte) 1);
                    return;
                }

                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i] != null && this.enemies[i].stats.getEnergy() > 0) {
                        MapObject source = new MapObject((byte) 32);
                        source.setAnimationFrame(0);
                        source.setScreenX(this.enemies[i].getScreenX() - 15);
                        source.setFlag((byte) 2);
                        source.setScreenY(this.enemies[i].getScreenY() - 16);
                        this.effects.add(source);
                    }
                }
                break;
            case 17: {
                MapObject pillar = new MapObject((byte) 14);
                pillar.setAnimationFrame(0);
                if (unit.isEnemy) {
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() + 25);
                    pillar.setFlag((byte) 1);
                } else {
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() - 25);
                    pillar.setFlag((byte) 2);
                    pillar.setScreenY(this.enemies[unit.getCommands().get(2) - 3].getScreenY() - 16);
                }

                this.effects.add(pillar);
                return;
            }
            case 18:
                if (unit.isEnemy) {
                    MapObject pillar = new MapObject((byte) 41);
                    pillar.setAnimationFrame(0);
                    pillar.setScreenX(this.enemies[unit.getCommands().get(2) - 3].getScreenX() + 15);
                    pillar.setFlag((byte) 1);
                    this.effects.add(pillar);
                    return;
                }

                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i] != null && this.enemies[i].stats.getEnergy() > 0) {
                        MapObject source = new MapObject((byte) 41);
                        source.setAnimationFrame(0);
                        source.setScreenX(this.enemies[i].getScreenX());
                        source.setFlag((byte) 2);
                        source.setScreenY(this.enemies[i].getScreenY());
                        this.effects.add(source);
                    }
                }
                break;
            default:
                break;
        }

    }

    private void spawnCastFlash(BattleUnit unit) {
        // The cast flash is sprite type 12, drawn 24 pixels above the caster.
        MapObject cast = new MapObject((byte) 12);
        cast.setAnimationFrame(0);
        cast.setScreenX(unit.getScreenX());
        cast.setScreenY(unit.getScreenY() - 24);
        this.effects.add(cast);
    }

    /**
     * Advances effects and drops each one on its last frame. The --i keeps the loop from skipping
     * the entry that moves into the removed index.
     */
    private void updateEffectSprites() {
        for (int i = 0; i < this.effects.size(); ++i) {
            MapObject effect = (MapObject) this.effects.get(i);
            if (effect.isLastFrame()) {
                this.effects.removeAt(i);
                --i;
            } else {
                switch (effect.spriteType) {
                    case 11:
                        switch (effect.getFlag()) {
                            case 1:
                                // Type 11 effects move sideways by 512 per frame and type 14
                                // effects by 1024, positive for flag 1 and negative for flag 2.
                                // Other flags stay in place.
                                effect.moveX(512);
                                break;
                            case 2:
                                effect.moveX(-512);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 14:
                        switch (effect.getFlag()) {
                            case 1:
                                effect.moveX(1024);
                                break;
                            case 2:
                                effect.moveX(-1024);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                effect.update();
            }
        }

    }

    /**
     * Heals add to current HP and cap it at max life. Damage subtracts from current HP, floors it
     * at 0, and switches the unit to the knocked-out pose.
     */
    private void changeHp(BattleUnit unit, int amount, boolean heal) {
        // Damage below zero becomes 1, so every hit takes at least 1 HP. For example, attack 30
        // against vitality 45 gives -15, which becomes 1. Zero stays zero.
        if (amount < 0 && !heal) {
            amount = 1;
        }

        if (heal) {
            unit.stats.setEnergy(unit.stats.getEnergy() + amount);
            // The popup shows the amount as passed in, before the cap is applied.
            this.spawnScorePopup(amount, unit.getScreenX() + (unit.isEnemy ? 10 : -16), unit.getScreenY() - 20, false, true, !unit.isEnemy);
            if (unit.stats.getEnergy() > unit.stats.getLife()) {
                unit.stats.setEnergy(unit.stats.getLife());
            }
        } else {
            unit.stats.setEnergy(unit.stats.getEnergy() - amount);
            this.spawnScorePopup(amount, unit.getScreenX() + (unit.isEnemy ? 10 : -16), unit.getScreenY() - 20, false, false, !unit.isEnemy);
            // Reaching 0 HP plays pose 3, the same pose refreshStatus uses for zero energy.
            if (unit.stats.getEnergy() <= 0) {
                unit.stats.setEnergy(0);
                if (unit.isEnemy) {
                    switch (unit.spriteType) {
                        case 19:
                            unit.setAnimationFrame(3);
                            break;
                        default:
                            unit.setAnimationFrame(3);
                            break;
                    }
                } else {
                    unit.setAnimationFrame(3);
                }
            }
        }

    }

    /**
     * Adds to current MP, held in defense, and caps it at the max held in attack. The popup uses
     * the alternate style and sits further left than HP popups.
     */
    private void changeMp(BattleUnit unit, int amount, boolean heal) {
        unit.stats.setDefense(unit.stats.getDefense() + amount);
        this.spawnScorePopup(amount, unit.getScreenX() + (unit.isEnemy ? 10 : -24), unit.getScreenY() - 10, true, true, !unit.isEnemy);
        if (unit.stats.getDefense() > unit.stats.getAttack()) {
            unit.stats.setDefense(unit.stats.getAttack());
        }

    }

    /**
     * Also true when every enemy slot is empty.
     */
    private boolean isEnemyDefeated() {
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null && this.enemies[i].stats.getEnergy() > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Also true when every ally slot is empty.
     */
    private boolean isAllyDefeated() {
        for (int i = 0; i < this.allies.length; ++i) {
            if (this.allies[i] != null && this.allies[i].stats.getEnergy() > 0) {
                return false;
            }
        }

        return true;
    }

    /**
     * Draws a 150 by 180 window: an outline and fill in a fixed colour offset 8 pixels as a
     * shadow, then a white outline and the main fill in the given colour. The width and height
     * arguments do not change the size.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height, int color) {
        x += 8;
        y += 8;
        graphics.setColor(2306890);
        graphics.drawRect(x - 2, y - 2, 153, 183);
        graphics.drawLine(x - 2, y - 2, x + 150 + 6, y - 2);
        graphics.drawLine(x - 8, y + 180 + 1, x + 150 + 1, y + 180 + 1);
        graphics.drawLine(x - 2, y + 180 + 1, x - 2, y + 180 + 12 + 1);
        graphics.drawLine(x + 150 + 1, y - 14, x + 150 + 1, y);
        graphics.drawRect(x - 1, y - 1, 151, 181);
        graphics.fillRect(x, y, 150, 180);
        x -= 8;
        y -= 8;
        graphics.setColor(16777215);
        graphics.drawRect(x - 2, y - 2, 153, 183);
        graphics.drawLine(x - 2, y - 2, x + 150 + 6, y - 2);
        graphics.drawLine(x - 8, y + 180 + 1, x + 150 + 1, y + 180 + 1);
        graphics.drawLine(x - 2, y + 180 + 1, x - 2, y + 180 + 12 + 1);
        graphics.drawLine(x + 150 + 1, y - 14, x + 150 + 1, y);
        graphics.setColor(2306890);
        graphics.drawRect(x - 1, y - 1, 151, 181);
        graphics.setColor(color);
        graphics.fillRect(x, y, 150, 180);
    }

    /**
     * Sums the speed field of every enemy slot, whether the enemy is defeated or not. For example,
     * enemies with 20, 35 and 15 give 70 gold.
     */
    private int totalRewardGold() {
        int total = 0;

        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null) {
                total += this.enemies[i].stats.getSpeed();
            }
        }

        return total;
    }

    // Experience shrinks for enemies more than zero ranks below the unit and is zero at five or more.
    private int calcExpReward(BattleUnit unit) {
        int total = 0;

        for (int i = 0; i < this.enemies.length; ++i) {
            int diff;
            // For example, with unit rank 7 and enemy rank 4, diff is 3, so an enemy strength of
            // 52 gives 52 / 5 * 2 = 20. Integer division happens first, which drops remainders.
            // diff 0 or below gives the full 52.
            if (this.enemies[i] != null && (diff = unit.stats.getRank() - this.enemies[i].stats.getRank()) < 5) {
                if (diff <= 0) {
                    total += this.enemies[i].stats.getStrength();
                } else {
                    total += this.enemies[i].stats.getStrength() / 5 * (5 - diff);
                }
            }
        }

        return total;
    }

    /**
     * Rebuilds the loot list from every enemy's item drops, merging drops that share a level into
     * one entry.
     */
    private void collectRewardItems() {
        this.rewardItems.clear();

        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null) {
                for (int j = 0; j < this.enemies[i].getItems().size(); ++j) {
                    CharacterStats stats = (Item) this.enemies[i].getItems().get(j);

                    int k;
                    // Searches for an entry with the same level. For example, drops at levels 3, 3
                    // and 7 give two entries: the first level 3 item with its count raised by one,
                    // and the level 7 item.
                    for (k = 0; k < this.rewardItems.size(); ++k) {
                        CharacterStats existing;
                        if ((existing = (Item) this.rewardItems.get(k)).getLevel() == stats.getLevel()) {
                            existing.setCount(existing.getCount() + 1);
                            break;
                        }
                    }

                    // k reaching the list size means no match was found, so the drop is added as a
                    // new entry.
                    if (k >= this.rewardItems.size()) {
                        this.rewardItems.add(stats);
                    }
                }
            }
        }

    }

    /**
     * Same merging as collectRewardItems, applied to equipment drops, which handleInput later puts
     * in inventory slot 1.
     */
    private void collectRewardEquips() {
        this.rewardEquips.clear();

        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i] != null) {
                for (int j = 0; j < this.enemies[i].getEquips().size(); ++j) {
                    CharacterStats stats = (Equipment) this.enemies[i].getEquips().get(j);

                    int k;
                    for (k = 0; k < this.rewardEquips.size(); ++k) {
                        CharacterStats existing;
                        if ((existing = (Equipment) this.rewardEquips.get(k)).getLevel() == stats.getLevel()) {
                            existing.setCount(existing.getCount() + 1);
                            break;
                        }
                    }

                    if (k >= this.rewardEquips.size()) {
                        this.rewardEquips.add(stats);
                    }
                }
            }
        }

    }
}
