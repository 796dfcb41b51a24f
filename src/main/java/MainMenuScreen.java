/*
 * Runs the title menu and the few screens it opens: help, about, a music setting and an exit
 * prompt, plus starting a new game or loading a save. The integer screenId selects which screen
 * render and handleInput draw and react to, and switchScreen is the only place that changes it.
 * Each change first tears down what the old screen used and then sets up the new one. Starting or
 * loading a game fills shared singletons (inventory, flags, hero templates) before entering a map.
 * The list textPanel holds the lines of the help or about text and is filled and cleared around
 * those screens.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A GameState whose update does nothing; all work happens in render, handleInput and the
 * transitions inside switchScreen.
 */
public final class MainMenuScreen extends GameState {
    /**
     * Screen ids: 0 menu, 1 new game, 2 load, 3 help text, 4 music setting, 5 about text, 6 exit
     * prompt. Set only through switchScreen so that its teardown and setup always run.
     */
    private int screenId;
    /**
     * Maps menu position to menu action. render and handleInput switch on the value, not the position,
     * so reordering this array reorders the menu without touching either.
     */
    private static final int[] menuOrder = {
        0,
        1,
        2,
        3,
        4,
        5,
    };
    /**
     * Position in menuOrder. handleInput wraps it within 0 to menuOrder.length - 1. render still
     * checks the range before indexing.
     */
    private int selectedIndex;
    /**
     * Lines of the help or about text, loaded on entering screen 3 or 5 and cleared on leaving
     * them. It is null after dispose, so switchScreen must not reach those screens once the state
     * is disposed.
     */
    private ObjectList textPanel;

    /**
     * Starts on the menu (screen 0) with the first entry selected.
     */
    public MainMenuScreen(SpriteManager spriteManager, TouchLayer environment) {
        super(spriteManager, environment);
        screenId = 0;
        selectedIndex = 0;
        textPanel = new ObjectList();
        // Sets the particle spawn interval used while the menu is drawn; dispose resets the shared
        // particle system.
        ParticleSystem.instance.setSpawnInterval(16);
    }

    /**
     * Releases the shared particle state and the text list. The screen is unusable afterwards
     * because textPanel is null.
     */
    public final void dispose() {
        ParticleSystem.instance.reset();
        textPanel.clear();
        textPanel = null;
    }

    // 1: unlicensed copy, 2: not running on a handset, 0: allowed to play
    private static byte getPlatformType() {
        if (Platform.isUnlicensed()) {
            return 1;
        }
        if (Platform.isEmulator()) {
            return 2;
        }
        return 0;
    }

    /**
     * Draws the current screen only. Screens 1 and 2 draw nothing here, since their work happens
     * inside switchScreen.
     */
    public final void render(Graphics g) {
        switch (screenId) {
            case 0:
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the background is placed by its
                // top-left corner at the origin.
                g.drawImage(game.getImage(3), 0, 0, 20);
                // Placed 54 pixels left of centre and 106 pixels below the vertical centre, just
                // behind the menu label drawn next.
                g.drawImage(game.getImage(171),
                    (GameConfig.screenWidth >> 1) - 54,
                    (GameConfig.screenHeight >> 1) + 106, 20);
                int x;
                int y;
                // The label is 60 pixels wide, so x at centre minus 30 centres it. For a
                // 240-pixel-wide screen, x is 90 and the label spans 90 to 150.
                x = (GameConfig.screenWidth >> 1) - 30;
                y = (GameConfig.screenHeight >> 1) + 110;
                // Guards the array access so a bad index draws no label rather than throwing.
                if (selectedIndex < menuOrder.length && selectedIndex >= 0) {
                    // Each action picks a 60 by 15 strip from two images, at a vertical offset
                    // that is a multiple of 15. The second image is drawn one pixel up and to the
                    // left of the first. The offset depends on the action value, not on the menu
                    // position.
                    switch (menuOrder[selectedIndex]) {
                        case 0:
                            MessageOverlay.drawImageClipped(g, game.getImage(166), x, y, 0, 0, 60, 15);
                            MessageOverlay.drawImageClipped(g, game.getImage(170), x - 1, y - 1, 0, 0, 60, 15);
                            break;
                        case 1:
                            MessageOverlay.drawImageClipped(g, game.getImage(166), x, y, 0, 15, 60, 15);
                            MessageOverlay.drawImageClipped(g, game.getImage(170), x - 1, y - 1, 0, 15, 60, 15);
                            break;
                        case 2:
                            MessageOverlay.drawImageClipped(g, game.getImage(166), x, y, 0, 30, 60, 15);
                            MessageOverlay.drawImageClipped(g, game.getImage(170), x - 1, y - 1, 0, 30, 60, 15);
                            break;
                        case 3:
                            MessageOverlay.drawImageClipped(g, game.getImage(166), x, y, 0, 60, 60, 15);
                            MessageOverlay.drawImageClipped(g, game.getImage(170), x - 1, y - 1, 0, 60, 60, 15);
                            break;
                        case 4:
                            MessageOverlay.drawImageClipped(g, game.getImage(166), x, y, 0, 45, 60, 15);
                            MessageOverlay.drawImageClipped(g, game.getImage(170), x - 1, y - 1, 0, 45, 60, 15);
                            break;
                        case 5:
                            MessageOverlay.drawImageClipped(g, game.getImage(166), x, y, 0, 90, 60, 15);
                            MessageOverlay.drawImageClipped(g, game.getImage(170), x - 1, y - 1, 0, 90, 60, 15);
                            break;
                    }
                }
                // Particles are advanced and drawn only while the menu is shown, on top of the
                // label.
                ParticleSystem.instance.updateAndDraw(g);
                break;
            // Screens 1 and 2 are transient and leave nothing to draw.
            case 1:
                break;
            case 2:
                break;
            // Help text screen. Because the subtraction binds tighter than the shift, panelX is (W
            // - (W - 50)) >> 1, which is always 25, and panelY is always 80 >> 1, which is 40,
            // whatever the screen size.
            case 3: {
                int panelHeight;
                int panelWidth;
                panelWidth = GameConfig.screenWidth - 50;
                panelHeight = GameConfig.screenHeight - 80;
                int panelX;
                int panelY;
                panelX = GameConfig.screenWidth - panelWidth >> 1;
                panelY = GameConfig.screenHeight - panelHeight >> 1;
                g.setColor(0x23334a);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                // The panel frame is drawn before the text so the text lands on top of the fill.
                drawPanel(g, panelX, panelY, panelWidth, panelHeight, 0x4c6f90);
                // Text starts 8 pixels inside the panel and is given panelHeight - 16 of height,
                // leaving 8 pixels top and bottom.
                MessageOverlay.drawScrollableText(g, 0xffffff, panelX + 8, panelY + 8, panelWidth - 8, panelHeight - 16);
                // The back button is drawn last so nothing covers it.
                MessageOverlay.drawBackButton(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 0xffff);
                break;
            }
            // Music setting screen. It uses the same centred panel as screens 3 and 5, with a
            // fixed-position on/off pair and a volume bar.
            case 4: {
                int panelWidth;
                int panelHeight;
                panelWidth = GameConfig.screenWidth - 50;
                panelHeight = GameConfig.screenHeight - 80;
                int panelX;
                int panelY;
                panelX = GameConfig.screenWidth - panelWidth >> 1;
                panelY = GameConfig.screenHeight - panelHeight >> 1;
                g.setColor(0x23334a);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                drawPanel(g, panelX, panelY, panelWidth, panelHeight, 0x4c6f90);
                g.setColor(0xffffff);
                g.drawString("\u97f3\u4e50", GameConfig.screenWidth >> 1, 40, 17);
                // The current state is drawn in one colour and the other option in grey. Anchor 20
                // is top-left, while the title above uses 17, top and horizontal centre.
                if (GameCanvas.instance.musicOn) {
                    g.setColor(0xffff);
                    g.drawString("\u5f00", 30, 80, 20);
                    g.setColor(0xcfcfcf);
                    g.drawString("\u5173", 30, 120, 20);
                } else {
                    g.setColor(0xcfcfcf);
                    g.drawString("\u5f00", 30, 80, 20);
                    g.setColor(0xffff);
                    g.drawString("\u5173", 30, 120, 20);
                }
                // The bar track runs from x 80 to 180, 100 pixels, framed one pixel outside on
                // each side. The volume value is used directly as a pixel length, so a volume of
                // 50 fills from 80 to 130.
                if (GameCanvas.instance.musicOn) {
                    g.setColor(0xffffff);
                    g.drawLine(79, 88, 181, 88);
                    g.drawLine(79, 89, 181, 89);
                    g.drawLine(80, 87, 180, 87);
                    g.drawLine(80, 90, 180, 90);
                    g.setColor(0xffff);
                    int volume = GameCanvas.instance.musicPlayer.getVolume();
                    g.drawLine(80, 88, volume + 80, 88);
                    g.drawLine(80, 89, volume + 80, 89);
                } else {
                    // With music off, only a grey track is drawn and the volume is not read.
                    g.setColor(0xcfcfcf);
                    g.drawLine(80, 88, 180, 88);
                    g.drawLine(80, 89, 180, 89);
                }
                MessageOverlay.drawBackButton(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 0xffff);
                break;
            }
            // About screen. It is laid out exactly like screen 3 and draws whatever textPanel
            // holds.
            case 5: {
                int panelWidth;
                int panelHeight;
                panelWidth = GameConfig.screenWidth - 50;
                panelHeight = GameConfig.screenHeight - 80;
                int panelX;
                int panelY;
                panelX = GameConfig.screenWidth - panelWidth >> 1;
                panelY = GameConfig.screenHeight - panelHeight >> 1;
                g.setColor(0x23334a);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                drawPanel(g, panelX, panelY, panelWidth, panelHeight, 0x4c6f90);
                MessageOverlay.drawScrollableText(g, 0xffffff, panelX + 8, panelY + 8, panelWidth - 8, panelHeight - 16);
                MessageOverlay.drawBackButton(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 0xffff);
                break;
            }
            // Exit prompt on a black screen, with the string anchored by its top centre at the
            // middle of the screen.
            case 6:
                g.setColor(0);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                g.setColor(0xffff);
                g.drawString("\u786e\u5b9a\u9000\u51fa\uff1f", GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1, 17);
                MessageOverlay.drawOkButton(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 0xffff);
                MessageOverlay.drawBackButton(g, 0, 0, GameConfig.screenWidth, GameConfig.screenHeight, 0xffff);
                break;
        }
    }

    /**
     * Nothing advances per frame here; input and drawing drive every change.
     */
    public final void update() {
    }

    /**
     * Reacts to input for the current screen and requests at most one screen change per branch.
     * Screens 1 and 2 take no input.
     */
    public final void handleInput() {
        switch (screenId) {
            case 0:
                // Down and up wrap around. With six entries, down from index 5 gives 6, which
                // wraps to 0, and up from 0 gives -1, which wraps to 5. Only the first matching
                // key in the else-if chain is handled per call.
                if (GameConfig.consumeDownPressed()) {
                    selectedIndex++;
                    if (selectedIndex > menuOrder.length - 1) {
                        selectedIndex = 0;
                    }
                } else if (GameConfig.consumeUpPressed()) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = menuOrder.length - 1;
                    }
                } else if (GameConfig.consumeFirePressed()) {
                    // Dispatch is on the action value from menuOrder, so it matches what render
                    // drew for the same index.
                    switch (menuOrder[selectedIndex]) {
                        case 0:
                            // New game and load are both gated on the platform check. A non-zero
                            // result shows a message and stays on the menu.
                            switch (getPlatformType()) {
                                case 1:
                                    MessageOverlay.showToast("\u8bf7\u4f7f\u7528\u6b63\u7248\u6e38\u620f");
                                    break;
                                case 2:
                                    MessageOverlay.showToast("\u8bf7\u7528\u624b\u673a\u8fdb\u884c\u6e38\u620f");
                                    break;
                                case 0:
                                    switchScreen(1);
                                    break;
                            }
                            break;
                        case 1:
                            switch (getPlatformType()) {
                                case 1:
                                    MessageOverlay.showToast("\u8bf7\u4f7f\u7528\u6b63\u7248\u6e38\u620f");
                                    break;
                                case 2:
                                    MessageOverlay.showToast("\u8bf7\u7528\u624b\u673a\u8fdb\u884c\u6e38\u620f");
                                    break;
                                case 0:
                                    switchScreen(2);
                                    break;
                            }
                            break;
                        // Action 2 opens the music screen (4) and action 3 opens help (3), so
                        // action values and screen ids do not line up one to one.
                        case 2:
                            switchScreen(4);
                            break;
                        case 3:
                            switchScreen(3);
                            break;
                        case 4:
                            switchScreen(5);
                            break;
                        case 5:
                            switchScreen(6);
                            break;
                    }
                }
                break;
            case 1:
                break;
            case 2:
                break;
            case 3:
                // Cancel is the only way out of the help text.
                if (GameConfig.consumeCancelMask()) {
                    switchScreen(0);
                }
                break;
            case 4:
                // Up or down toggles music. Cancel is checked only when neither was pressed, so
                // one call never toggles and leaves together.
                if (GameConfig.consumeUpPressed() ||
                    GameConfig.consumeDownPressed()) {
                    if (GameCanvas.instance.musicOn) {
                        GameCanvas.instance.stopMusic();
                    } else {
                        GameCanvas.instance.resumeMusic();
                    }
                } else if (GameConfig.consumeCancelMask()) {
                    switchScreen(0);
                }
                // Read after a possible toggle, so volume keys in the same call apply to the new
                // state. Volume cannot change while music is off.
                if (GameCanvas.instance.musicOn) {
                    if (GameConfig.consumeRightPressed()) {
                        GameCanvas.instance.musicPlayer.adjustVolume(true);
                    } else if (GameConfig.consumeLeftPressed()) {
                        GameCanvas.instance.musicPlayer.adjustVolume(false);
                    }
                }
                break;
            case 5:
                if (GameConfig.consumeCancelMask()) {
                    switchScreen(0);
                }
                break;
            case 6:
                // Cancel wins over OK, and the break skips the OK check in the same call.
                if (GameConfig.consumeCancelMask()) {
                    switchScreen(0);
                    break;
                }
                // OK stops the game thread instead of changing screens.
                if (GameConfig.consumeOkMask()) {
                    GameCanvas.instance.stopGameThread();
                }
                break;
        }
    }

    /**
     * The single place screenId changes: teardown for the old screen, the assignment, then setup
     * for the new one.
     */
    private void switchScreen(int screen) {
        // Re-entering the current screen is ignored, so its setup (such as reloading text) never
        // runs twice in a row.
        if (screenId == screen) {
            return;
        }
        // Leaving a text screen empties the list so the next one loaded does not sit on top of old
        // lines.
        switch (screenId) {
            case 3:
                textPanel.clear();
                break;
            case 5:
                textPanel.clear();
                break;
        }
        // The assignment comes after teardown, which must see the old id, and before setup, which
        // switches on the new one.
        screenId = screen;
        // Screens 0 and 6 take the default branch and need no setup.
        switch (screenId) {
            default:
                return;
            // New game: clears world and tri-state flags before rebuilding the inventory, so
            // nothing from an earlier session leaks in.
            case 1:
                GameWorld.instance.clearFlags();
                TriStateSet.instance.clearStates();
                TriStateSet.instance.clearFlags();
                // Starting gold is 200, and all three inventory slots are emptied before the
                // starting items are added.
                Inventory.instance.setGold(200);
                Inventory.instance.getSlot(0).clear();
                Inventory.instance.getSlot(1).clear();
                Inventory.instance.getSlot(2).clear();
                // Slot 0 gets stacks built from item ids with counts. Slot 2 below gets two items
                // made with the full constructor instead of an id.
                Inventory.instance.addItem(0, new Item((short) 0), 6);
                Inventory.instance.addItem(0, new Item((short) 9), 3);
                Inventory.instance.addItem(0, new Item((short) 10), 2);
                Inventory.instance.addItem(0, new Item((short) 8), 1);
                Inventory.instance.addItem(0, new Item((short) 4), 6);
                Inventory.instance.addItem(0, new Item((short) 5), 3);
                Inventory.instance.addItem(2, new Item(
                    0,
                    "\u8ff7\u4e4b\u7535\u98ce\u6247",
                    0,
                    0,
                    0,
                    0,
                    false,
                    false,
                    "\u795e\u79d8\u7684\u7535\u98ce\u6247\uff0c\u4f1a\u81ea\u52a8\u542f\u52a8\u81ea\u52a8\u5173\u95ed\u2026\u2026\u636e\u8bf4\u88ab\u6076\u9b54\u8bc5\u5492\u4e86",
                    0), 1);
                Inventory.instance.addItem(2, new Item(
                    1,
                    "\u7834\u889c\u5b50",
                    0,
                    0,
                    0,
                    0,
                    false,
                    false,
                    "\u571f\u8c46\u6700\u559c\u6b22\u7684\u81ed\u889c\u5b50",
                    0), 1);
                // Only the first hero template is created for a new game, and entries 1 and 2 stay
                // null. The calc functions are called with rank 1 and hero index 0.
                GameCanvas.heroTemplates = new CharacterStats[3];
                GameCanvas.heroTemplates[0] = new CharacterStats();
                GameCanvas.heroTemplates[0].setName("\u6797\u5e73\u4e4b");
                GameCanvas.heroTemplates[0].setRank(1);
                // The setter-to-calc pairings here match the load path below, so a loaded hero and
                // a new hero of the same rank get the same base values.
                GameCanvas.heroTemplates[0].setLife(
                    CharacterStats.calcLife(GameCanvas.heroTemplates[0]
                        .getRank(), (byte) 0));
                GameCanvas.heroTemplates[0].setAttack(
                    CharacterStats.calcEnergy(GameCanvas.heroTemplates[0]
                        .getRank(), (byte) 0));
                GameCanvas.heroTemplates[0].setStrength(0);
                GameCanvas.heroTemplates[0].setAgility(
                    CharacterStats.calcAttack(GameCanvas.heroTemplates[0]
                        .getRank(), (byte) 0));
                GameCanvas.heroTemplates[0].setVitality(
                    CharacterStats.calcDefense(GameCanvas.heroTemplates[0]
                        .getRank(), (byte) 0));
                GameCanvas.heroTemplates[0].setWisdom(
                    CharacterStats.calcSpeed(GameCanvas.heroTemplates[0]
                        .getRank(), (byte) 0));
                GameCanvas.heroTemplates[0].setSpirit(44);
                GameCanvas.heroTemplates[0].setLuck(21);
                GameCanvas.heroTemplates[0].setArmor(24);
                GameCanvas.heroTemplates[0].setSpeed(
                    CharacterStats.calcExpNeeded(GameCanvas.heroTemplates[0]
                        .getRank(), (byte) 0));
                // Starting equipment is added after the base stats are set.
                GameCanvas.heroTemplates[0].equip(new Equipment((short) 0));
                GameCanvas.heroTemplates[0].equip(new Equipment((short) 7));
                // Energy copies getLife and defense copies getAttack, read after equipping, so
                // they take whatever those return at that point.
                GameCanvas.heroTemplates[0].setEnergy(
                    GameCanvas.heroTemplates[0]
                    .getLife());
                GameCanvas.heroTemplates[0].setDefense(
                    GameCanvas.heroTemplates[0]
                    .getAttack());
                GameCanvas.heroTemplates[0].addSkill(new Skill((short) 8));
                // Both story flags are set before the map is entered.
                StoryScreen.inCutscene = true;
                StoryScreen.scriptActive = false;
                // The preloader is reset with the same argument in the new-game and load paths
                // before enterMap.
                GameCanvas.instance.preloader.reset(19);
                // Map 1 is entered with -1 for x, y and facing, where the load path passes saved
                // values.
                GameWorld.instance.enterMap(1, -1, -1, -1);
                // Set after enterMap, so it is not in place while the map is being entered.
                TriStateSet.instance.setOne(TriStateSet.CODE_0);
                return;
            // Load: on success, the inventory and hero templates are rebuilt from the records and
            // the saved map is entered. On failure, the store is released, a message is shown and
            // the menu is restored.
            case 2:
                GameUtil.log("read data!~");
                GameWorld.instance.loadProgress();
                // The second argument is false, and the store is closed on both branches below.
                SaveStore.open("GAME_OPM", false);
                // A false result takes the fall-through failure path after this block.
                if (SaveStore.readRecords()) {
                    SaveStore.close();
                    // Record layout: 0 states, 1 gold, 2 to 7 item ids and counts
                    // for slots 0 to 2, 8 to 11 hero x, y, facing and map, 12 hero count, 13 to 22
                    // per-hero arrays indexed by hero slot, then one skill array per hero from
                    // record 23.
                    int[] states = SaveStore.getIntArray(0);
                    int gold = SaveStore.getInt(1);
                    short items1[] = SaveStore.getShortArray(2);
                    short items1cnt[] = SaveStore.getShortArray(3);
                    short items2[] = SaveStore.getShortArray(4);
                    short items2cnt[] = SaveStore.getShortArray(5);
                    short items3[] = SaveStore.getShortArray(6);
                    short items3cnt[] = SaveStore.getShortArray(7);
                    int heroX = SaveStore.getInt(8);
                    int heroY = SaveStore.getInt(9);
                    byte heroFacing = SaveStore.getByte(10);
                    int mapId = SaveStore.getInt(11);
                    byte heroCount = SaveStore.getByte(12);
                    byte heroRanks[] = SaveStore.getByteArray(13);
                    int heroEnergys[] = SaveStore.getIntArray(14);
                    int heroDefenses[] = SaveStore.getIntArray(15);
                    short weapons[] = SaveStore.getShortArray(16);
                    short armors[] = SaveStore.getShortArray(17);
                    short wristGuards[] = SaveStore.getShortArray(18);
                    short shoes[] = SaveStore.getShortArray(19);
                    short leftAccessories[] = SaveStore.getShortArray(20);
                    short rightAccessories[] = SaveStore.getShortArray(21);
                    int strengths[] = SaveStore.getIntArray(22);
                    // One skill record per saved hero, read from record 23 onward. With heroCount
                    // 3, skills come from records 23, 24 and 25.
                    byte skills[][] = new byte[heroCount][];
                    for (int i = 0; i < heroCount; i++) {
                        skills[i] = SaveStore.getByteArray(i + 23);
                    }
                    // The saved states replace the tri-state set wholesale, where a new game
                    // clears it instead.
                    TriStateSet.instance.setStates(states);
                    Inventory.instance.setGold(gold);
                    Inventory.instance.getSlot(0).clear();
                    // The loop length comes from the id array, so each count array must be at
                    // least as long as its id array. Slot 1 is rebuilt with Equipment, slots 0
                    // and 2 with Item.
                    for (int i = 0; i < items1.length; i++) {
                        Inventory.instance.addItem(0, new Item(items1[i]), items1cnt[i]);
                    }
                    Inventory.instance.getSlot(1).clear();
                    for (int i = 0; i < items2.length; i++) {
                        Inventory.instance.addItem(1, new Equipment(items2[i]), items2cnt[i]);
                    }
                    Inventory.instance.getSlot(2).clear();
                    for (int i = 0; i < items3.length; i++) {
                        Inventory.instance.addItem(2, new Item(items3[i]), items3cnt[i]);
                    }
                    // Only slots below heroCount are filled; the rest of the three-entry array
                    // stays null, and so does slot 1 when it was saved empty, with rank 0.
                    GameCanvas.heroTemplates = new CharacterStats[3];
                    GameCanvas.heroTemplates[0] = new CharacterStats();
                    GameCanvas.heroTemplates[0].setName("\u6797\u5e73\u4e4b");
                    GameCanvas.heroTemplates[0].setRank(heroRanks[0]);
                    GameCanvas.heroTemplates[0].setLife(
                        CharacterStats.calcLife(GameCanvas.heroTemplates[0].getRank(),
                        (byte) 0));
                    GameCanvas.heroTemplates[0].setEnergy(
                        CharacterStats.calcLife(GameCanvas.heroTemplates[0]
                            .getRank(), (byte) 0));
                    GameCanvas.heroTemplates[0].setAttack(
                        CharacterStats.calcEnergy(GameCanvas.heroTemplates[0]
                            .getRank(), (byte) 0));
                    GameCanvas.heroTemplates[0].setDefense(
                        CharacterStats.calcEnergy(GameCanvas.heroTemplates[0]
                            .getRank(), (byte) 0));
                    GameCanvas.heroTemplates[0].setStrength(strengths[0]);
                    GameCanvas.heroTemplates[0].setAgility(
                        CharacterStats.calcAttack(GameCanvas.heroTemplates[0]
                            .getRank(), (byte) 0));
                    GameCanvas.heroTemplates[0].setVitality(
                        CharacterStats.calcDefense(GameCanvas.heroTemplates[0]
                            .getRank(), (byte) 0));
                    GameCanvas.heroTemplates[0].setWisdom(
                        CharacterStats.calcSpeed(GameCanvas.heroTemplates[0]
                            .getRank(), (byte) 0));
                    GameCanvas.heroTemplates[0].setSpirit(44);
                    GameCanvas.heroTemplates[0].setLuck(21);
                    GameCanvas.heroTemplates[0].setArmor(24);
                    GameCanvas.heroTemplates[0].setSpeed(
                        CharacterStats.calcExpNeeded(GameCanvas.heroTemplates[0]
                            .getRank(), (byte) 0));
                    // An equipment id of -1 marks an empty slot and is skipped. Any other id is
                    // equipped.
                    if (weapons[0] != -1) {
                        GameCanvas.heroTemplates[0].equip(new Equipment(weapons[0]));
                    }
                    if (armors[0] != -1) {
                        GameCanvas.heroTemplates[0].equip(new Equipment(armors[0]));
                    }
                    if (wristGuards[0] != -1) {
                        GameCanvas.heroTemplates[0].equip(new Equipment(wristGuards[0]));
                    }
                    if (shoes[0] != -1) {
                        GameCanvas.heroTemplates[0].equip(new Equipment(shoes[0]));
                    }
                    if (leftAccessories[0] != -1) {
                        GameCanvas.heroTemplates[0].equip(new Equipment(leftAccessories[0]));
                    }
                    if (rightAccessories[0] != -1) {
                        GameCanvas.heroTemplates[0].equip(new Equipment(rightAccessories[0]));
                    }
                    // The saved energy and defense are applied after equipping, so they replace
                    // the rank-derived values set earlier.
                    GameCanvas.heroTemplates[0].setEnergy(heroEnergys[0]);
                    GameCanvas.heroTemplates[0].setDefense(heroDefenses[0]);
                    // Each saved skill byte becomes a Skill. An empty array adds no skills.
                    for (int i = 0; i < skills[0].length; i++) {
                        GameCanvas.heroTemplates[0].addSkill(new Skill(skills[0][i]));
                    }
                    // The hero in slot 1 is rebuilt only when saved with a non-zero rank.
                    if (heroCount > 1 && heroRanks[1] != 0) {
                        GameCanvas.heroTemplates[1] = new CharacterStats();
                        GameCanvas.heroTemplates[1].setName("\u5cb3\u7075\u73ca");
                        GameCanvas.heroTemplates[1].setRank(heroRanks[1]);
                        GameCanvas.heroTemplates[1].setLife(
                            CharacterStats.calcLife(GameCanvas.heroTemplates[1]
                                .getRank(), (byte) 1));
                        GameCanvas.heroTemplates[1].setEnergy(
                            CharacterStats.calcLife(GameCanvas.heroTemplates[1]
                                .getRank(), (byte) 1));
                        GameCanvas.heroTemplates[1].setAttack(
                            CharacterStats.calcEnergy(GameCanvas.heroTemplates[1]
                                .getRank(), (byte) 1));
                        GameCanvas.heroTemplates[1].setDefense(
                            CharacterStats.calcEnergy(GameCanvas.heroTemplates[1]
                                .getRank(), (byte) 1));
                        GameCanvas.heroTemplates[1].setStrength(strengths[1]);
                        GameCanvas.heroTemplates[1].setAgility(
                            CharacterStats.calcAttack(GameCanvas.heroTemplates[1]
                                .getRank(), (byte) 1));
                        GameCanvas.heroTemplates[1].setVitality(
                            CharacterStats.calcDefense(GameCanvas.heroTemplates[1]
                                .getRank(), (byte) 1));
                        GameCanvas.heroTemplates[1].setWisdom(
                            CharacterStats.calcSpeed(GameCanvas.heroTemplates[1]
                                .getRank(), (byte) 1));
                        GameCanvas.heroTemplates[1].setSpirit(44);
                        GameCanvas.heroTemplates[1].setLuck(21);
                        GameCanvas.heroTemplates[1].setArmor(24);
                        GameCanvas.heroTemplates[1].setSpeed(
                            CharacterStats.calcExpNeeded(GameCanvas.heroTemplates[1]
                                .getRank(), (byte) 1));
                        if (weapons[1] != -1) {
                            GameCanvas.heroTemplates[1].equip(new Equipment(weapons[1]));
                        }
                        if (armors[1] != -1) {
                            GameCanvas.heroTemplates[1].equip(new Equipment(armors[1]));
                        }
                        if (wristGuards[1] != -1) {
                            GameCanvas.heroTemplates[1].equip(new Equipment(wristGuards[1]));
                        }
                        if (shoes[1] != -1) {
                            GameCanvas.heroTemplates[1].equip(new Equipment(shoes[1]));
                        }
                        if (leftAccessories[1] != -1) {
                            GameCanvas.heroTemplates[1].equip(new Equipment(leftAccessories[1]));
                        }
                        if (rightAccessories[1] != -1) {
                            GameCanvas.heroTemplates[1].equip(new Equipment(rightAccessories[1]));
                        }
                        GameCanvas.heroTemplates[1].setEnergy(heroEnergys[1]);
                        GameCanvas.heroTemplates[1].setDefense(heroDefenses[1]);
                        for (int i = 0; i < skills[1].length; i++) {
                            GameCanvas.heroTemplates[1].addSkill(new Skill(skills[1][i]));
                        }
                    }
                    // Unlike slot 1, slot 2 is rebuilt whenever heroCount exceeds 2, whatever its
                    // saved rank.
                    if (heroCount > 2) {
                        GameCanvas.heroTemplates[2] = new CharacterStats();
                        GameCanvas.heroTemplates[2].setName("\u6708\u661f\u5974");
                        GameCanvas.heroTemplates[2].setRank(heroRanks[2]);
                        GameCanvas.heroTemplates[2].setLife(
                            CharacterStats.calcLife(GameCanvas.heroTemplates[2]
                                .getRank(), (byte) 2));
                        GameCanvas.heroTemplates[2].setEnergy(
                            CharacterStats.calcLife(GameCanvas.heroTemplates[2]
                                .getRank(), (byte) 2));
                        GameCanvas.heroTemplates[2].setAttack(
                            CharacterStats.calcEnergy(GameCanvas.heroTemplates[2]
                                .getRank(), (byte) 2));
                        GameCanvas.heroTemplates[2].setDefense(
                            CharacterStats.calcEnergy(GameCanvas.heroTemplates[2]
                                .getRank(), (byte) 2));
                        GameCanvas.heroTemplates[2].setStrength(strengths[2]);
                        GameCanvas.heroTemplates[2].setAgility(
                            CharacterStats.calcAttack(GameCanvas.heroTemplates[2]
                                .getRank(), (byte) 2));
                        GameCanvas.heroTemplates[2].setVitality(
                            CharacterStats.calcDefense(GameCanvas.heroTemplates[2]
                                .getRank(), (byte) 2));
                        GameCanvas.heroTemplates[2].setWisdom(
                            CharacterStats.calcSpeed(GameCanvas.heroTemplates[2]
                                .getRank(), (byte) 2));
                        GameCanvas.heroTemplates[2].setSpirit(44);
                        GameCanvas.heroTemplates[2].setLuck(21);
                        GameCanvas.heroTemplates[2].setArmor(24);
                        GameCanvas.heroTemplates[2].setSpeed(
                            CharacterStats.calcExpNeeded(GameCanvas.heroTemplates[2]
                                .getRank(), (byte) 2));
                        if (weapons[2] != -1) {
                            GameCanvas.heroTemplates[2].equip(new Equipment(weapons[2]));
                        }
                        if (armors[2] != -1) {
                            GameCanvas.heroTemplates[2].equip(new Equipment(armors[2]));
                        }
                        if (wristGuards[2] != -1) {
                            GameCanvas.heroTemplates[2].equip(new Equipment(wristGuards[2]));
                        }
                        if (shoes[2] != -1) {
                            GameCanvas.heroTemplates[2].equip(new Equipment(shoes[2]));
                        }
                        if (leftAccessories[2] != -1) {
                            GameCanvas.heroTemplates[2].equip(new Equipment(leftAccessories[2]));
                        }
                        if (rightAccessories[2] != -1) {
                            GameCanvas.heroTemplates[2].equip(new Equipment(rightAccessories[2]));
                        }
                        GameCanvas.heroTemplates[2].setEnergy(heroEnergys[2]);
                        GameCanvas.heroTemplates[2].setDefense(heroDefenses[2]);
                        for (int i = 0; i < skills[2].length; i++) {
                            GameCanvas.heroTemplates[2].addSkill(new Skill(skills[2][i]));
                        }
                    }
                    // Preloader and map entry come last, after all saved state is in place.
                    GameCanvas.instance.preloader.reset(19);
                    GameWorld.instance.enterMap(mapId, heroX, heroY, heroFacing);
                    // The reset runs only after every record has been read.
                    SaveStore.reset();
                    break;
                }
                // Failure path: the store is closed and reset just as on success.
                SaveStore.close();
                SaveStore.reset();
                MessageOverlay.showToast("\u65e0\u5b58\u6863");
                // Recurses with screenId now 2. The guard passes, leaving 2 needs no teardown, and
                // 0 takes the default branch, so this ends back on the menu.
                switchScreen(0);
                return;
            case 3:
                ResourceLoader.readStringList("/sts/HELP", textPanel);
                // Wrap width is the panel width (screenWidth - 50), minus 8 pixels of inset on
                // each side, minus one glyph. For a 240-pixel screen with 12-pixel glyphs, that is
                // 240 - 50 - 16 - 12 = 162.
                MessageOverlay.layoutText(textPanel, GameConfig.screenWidth - 50 - 16 - GameConfig.fontWidth);
                break;
            case 4:
                break;
            case 5:
                // Same loading and layout as help, from a different resource into the same list.
                ResourceLoader.readStringList("/sts/ABOUT", textPanel);
                MessageOverlay.layoutText(textPanel, GameConfig.screenWidth - 50 - 16 - GameConfig.fontWidth);
                return;
        }
    }

    /**
     * Draws a framed panel in two passes: a darker copy shifted 8 pixels right and down, then the
     * main frame at (x, y) on top. The result covers from x - 8 to x + width + 14.
     */
    private static void drawPanel(Graphics g, int x, int y, int width, int height, int fillColor) {
        // The first pass is shifted so it shows as an offset shadow below and to the right of the
        // main frame.
        x += 8;
        y += 8;
        // Every outline and the fill of the shadow pass use this one colour, since it is set only
        // once for the whole pass.
        g.setColor(0x38516d);
        g.drawRect(x - 2, y - 2, width + 3, height + 3);
        g.drawLine(x - 2, y - 2, x + width + 6, y - 2);
        g.drawLine(x - 8, y + height + 1, x + width + 1, y + height + 1);
        g.drawLine(x - 2, y + height + 1, x - 2, y + height + 12 + 1);
        g.drawLine(x + width + 1, y - 14, x + width + 1, y);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        // The shadow fill hides anything under it before the main pass draws over the overlapping
        // area.
        g.fillRect(x, y, width, height);
        // Restores the caller's coordinates for the main pass.
        x -= 8;
        y -= 8;
        // The outer rectangle and the four strokes match the shadow pass exactly, now in white at
        // the unshifted position.
        g.setColor(0xffffff);
        g.drawRect(x - 2, y - 2, width + 3, height + 3);
        g.drawLine(x - 2, y - 2, x + width + 6, y - 2);
        g.drawLine(x - 8, y + height + 1, x + width + 1, y + height + 1);
        g.drawLine(x - 2, y + height + 1, x - 2, y + height + 12 + 1);
        g.drawLine(x + width + 1, y - 14, x + width + 1, y);
        // The inner rectangle uses the backdrop colour, which separates the white border from the
        // fill.
        g.setColor(0x23334a);
        g.drawRect(x - 1, y - 1, width + 1, height + 1);
        // The fill is drawn last and covers the interior inside both outlines.
        g.setColor(fillColor);
        g.fillRect(x, y, width, height);
    }
}
