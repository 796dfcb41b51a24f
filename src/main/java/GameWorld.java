/*
 * Keeps the state of the current field map and drives its life cycle. loadMap reads a map resource
 * into a header and raw tables for scenery, teleports, treasure boxes, bugaboos and NPCs. The
 * spawn methods turn those tables into live objects in the sprites and teleports lists,
 * createMapLayer builds the tile layer from the header size, and render draws map, sprites,
 * overlays and the name banner each frame. canMove tests tile moves against sprites, scenery
 * footprints, map bounds and blocked tiles. Opened boxes are kept as a 64-bit set that
 * loadProgress and saveProgress move through SaveStore, and killedIds filters bugaboos out when a
 * map is read.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameWorld {

    /**
     * Assigned by the constructor, so it refers to the most recently created world.
     */
    public static GameWorld instance;

    /**
     * Map number set by enterMap and handed to GameCanvas.loadScene.
     */
    public int level;

    // One bit per treasure box id, set once the box has been opened
    private int openedBoxBits[] = new int[2];

    /**
     * First UTF string of the map resource; enterMap copies it into the banner message.
     */
    private String mapName;
    /**
     * Second UTF string of the map resource, passed to TileMap as its grid source.
     */
    private String gridPath;

    /**
     * Map width and height in 16-pixel tiles, read as single bytes from the map header;
     * createMapLayer shifts them to pixels.
     */
    private byte mapCols;
    private byte mapRows;

    /**
     * Filled by readSprites with one byte per entry of the section's first count.
     */
    public byte[] spriteIds;
    /**
     * Rows of three bytes: icon index, tile x, tile y. spawnSprites turns each row into a scenery
     * sprite.
     */
    private byte[][] spriteData;
    /**
     * One short per teleport, each passed unchanged to a TeleportPoint.
     */
    private short[] teleportData;
    /**
     * Rows of {box id, tile x, tile y}; the id selects the bit tested in openedBoxBits.
     */
    private short[][] boxData;
    /**
     * Rows of {icon index, tile x, tile y}; a slot stays null when its index is listed in
     * killedIds.
     */
    private short[][] bugabooData;

    /**
     * Bugaboo slot indices that readBugaboos drops the next time a map is read.
     */
    public ByteArrayList killedIds;

    /**
     * Built on the first createMapLayer call and reset in place afterwards.
     */
    public TileMap map;
    /**
     * Holds scenery, boxes, bugaboos and actors; drawing, lookups and collision checks all walk
     * this list.
     */
    public RenderList sprites = new RenderList();
    public EntityList teleports = new EntityList();

    /**
     * Drawn after sprites, with the same view offset.
     */
    public ObjectList overlays = new ObjectList();

    /**
     * Filled by readNpcs from the map resource and cleared on each load.
     */
    public ObjectList npcs = new ObjectList();

    /**
     * Banner text and its remaining frame count; render shows the banner while the count is
     * positive.
     */
    private String message;
    private byte messageTimer;

    public GameWorld() {
        killedIds = new ByteArrayList();
        instance = this;
    }

    /**
     * Clears the live lists, loads the scene for the level, starts the field preloader and music,
     * saves the entry position when one is given, and switches to the loading screen.
     */
    public final void enterMap(int level, int tileX, int tileY, int facing) {
        this.level = level;
        // Each render call takes one off, so the map name shows for 40 frames.
        messageTimer = 40;
        sprites.clear();
        teleports.clear();
        overlays.clear();
        GameCanvas.instance.loadScene(level);
        // Copied after loadScene, so the banner uses mapName as it stands once the scene has been
        // loaded.
        message = mapName;
        GameCanvas.instance.preloader.start(GameCanvas.SCREEN_FIELD);
        GameCanvas.instance.playMusicTrack((byte) 1);
        // The save slot is written only when all three values are real; passing -1 for any of
        // them enters the map without saving.
        if (tileX != -1 && tileY != -1 && facing != -1) {
            StoryScreen.writeSaveSlot(tileX, tileY, (byte) facing);
        }
        GameCanvas.instance.changeScreen(GameCanvas.SCREEN_LOAD);
    }

    /**
     * Only the in-memory bits are cleared; the store keeps its old value until saveProgress runs.
     */
    public final void clearFlags() {
        for (int i = 0; i < openedBoxBits.length; i++) {
            openedBoxBits[i] = 0;
        }
    }

    /**
     * Restores openedBoxBits from value 0 of the GAME_OPJ store; when the store has no records the
     * current bits are kept.
     */
    public final void loadProgress() {
        SaveStore.open("GAME_OPJ", false);
        if (SaveStore.readRecords()) {
            // Closing before reading the value works because readRecords has already decoded every
            // value into the static list, which stays until reset.
            SaveStore.close();
            openedBoxBits = SaveStore.getIntArray(0);
            SaveStore.reset();
        } else {
            SaveStore.close();
            SaveStore.reset();
        }
    }

    /**
     * Writes openedBoxBits as the only value, index 0, which is where loadProgress reads it.
     */
    public final void saveProgress() {
        SaveStore.open("GAME_OPJ", true);
        try {
            SaveStore.writeIntArray(openedBoxBits);
        } catch (IOException e) {
            e.printStackTrace();
        }
        SaveStore.writeRecords();
        SaveStore.close();
        SaveStore.reset();
    }

    /**
     * Marks the box opened, credits its gold, and hands up to three items (addItem with 0, only
     * when the count is positive) and up to three equipment pieces (addItem with 1, whenever
     * non-null) to the inventory, showing a toast for each, then sets the box to state 2.
     */
    public final void collect(MapObject sprite) {
        // Box id 37 sets word 37 / 32 = 1, bit 37 % 32 = 5. With two words, ids must lie in
        // 0..63.
        TreasureBox box = (TreasureBox) sprite;
        int i = box.getBoxId() / 32;
        int j = box.getBoxId() % 32;
        openedBoxBits[i] |= 1 << j;
        if (box.getGold() > 0) {
            Inventory.instance.gold += box.getGold();
            MessageOverlay.appendToast("得到金钱:" + box.getGold());
        }
        CharacterStats item = null;
        if ((item = box.createItem1()) != null && item.getCount() > 0) {
            Inventory.instance.addItem(0, item);
            MessageOverlay.appendToast("得到" + item.getName() + "X" + item.getCount());
        }
        if ((item = box.createItem2()) != null && item.getCount() > 0) {
            Inventory.instance.addItem(0, item);
            MessageOverlay.appendToast("得到" + item.getName() + "X" + item.getCount());
        }
        if ((item = box.createItem3()) != null && item.getCount() > 0) {
            Inventory.instance.addItem(0, item);
            MessageOverlay.appendToast("得到" + item.getName() + "X" + item.getCount());
        }
        if ((item = box.createEquipment1()) != null) {
            Inventory.instance.addItem(1, item);
            MessageOverlay.appendToast("得到" + item.getName() + "X" + item.getCount());
        }
        if ((item = box.createEquipment2()) != null) {
            Inventory.instance.addItem(1, item);
            MessageOverlay.appendToast("得到" + item.getName() + "X" + item.getCount());
        }
        if ((item = box.createEquipment3()) != null) {
            Inventory.instance.addItem(1, item);
            MessageOverlay.appendToast("得到" + item.getName() + "X" + item.getCount());
        }
        // A box rebuilt by spawnBoxes after being opened starts in state 4, not 2.
        box.setType(2);
    }

    /**
     * Map scenery (showIcon) is never matched. With createIfMissing set, a missing type is created
     * and registered, so the result is never null in that case.
     */
    public final MapObject findActor(byte type, boolean createIfMissing) {
        // Scans in list order, so the first non-scenery sprite of the type wins when several share
        // it.
        for (int i = 0; i < sprites.getItemCount(); i++) {
            MapObject sprite = sprites.getItem(i);
            if (sprite.showIcon) {
                continue;
            }
            if (sprite.spriteType == type) {
                return sprite;
            }
        }
        if (createIfMissing) {
            // The new actor is appended to sprites, so a later lookup for the same type finds it.
            MapObject o = new MapObject(type);
            addActor(o);
            return o;
        }
        return null;
    }

    /**
     * Returns the first non-scenery sprite whose own tile equals the given one; scenery footprints
     * are not considered here, so scenery never matches.
     */
    public final MapObject findActorAt(int x, int y) {
        for (int i = 0; i < sprites.getItemCount(); i++) {
            MapObject sprite = sprites.getItem(i);
            if (sprite.showIcon) {
                continue;
            }
            if (sprite.getTileX() == x && sprite.getTileY() == y) {
                return sprite;
            }
        }
        return null;
    }

    public final void createMapLayer(int x, int y, int level) {
        // The viewport takes the full screen size from GameConfig.
        int screenWidth = GameConfig.screenWidth;
        int screenHeight = GameConfig.screenHeight;
        if (map == null) {
            // Tiles are 16 by 16 pixels, so the map size is shifted from tiles to pixels: mapCols
            // 3 gives 48. An existing TileMap is reset rather than rebuilt.
            map = new TileMap(x, y, screenWidth, screenHeight, gridPath, 16, 16, mapCols << 4, mapRows << 4, MapTable.tilesetIds[level]);
        } else {
            map.reset(x, y, screenWidth, screenHeight, gridPath, 16, 16, mapCols << 4, mapRows << 4, MapTable.tilesetIds[level]);
        }
    }

    public final void addActor(MapObject sprite) {
        sprites.addItem(sprite);
    }

    public final TileMap getMap() {
        return map;
    }

    public final RenderList getSprites() {
        return sprites;
    }

    public final void render(Graphics g) {
        // Draw order sets layering: the map first, then sprites, then overlays, with the banner on
        // top.
        map.draw(g);
        teleports.registerMissing();

        // Sprites are drawn relative to the map's current view origin.
        sprites.drawAll(g, map.getViewX(), map.getViewY());

        for (int k = 0; k < overlays.size(); k++) {
            MapObject entity = (MapObject) overlays.get(k);
            entity.draw(g, map.getViewX(), map.getViewY());
        }

        // The banner is centred horizontally at a quarter of the screen height: on a 240 by 320
        // screen the anchor is (120, 80).
        if (messageTimer > 0) {
            messageTimer--;
            MessageOverlay.drawOutlinedText(g, "《" + message + "》",
                    (GameConfig.screenWidth >> 1),
                    (GameConfig.screenHeight >> 2),
                    0x00ffffff, 0, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Computes the tile the sprite would enter from its direction flag, then rejects it if an
     * unfrozen sprite or any tile of a scenery footprint occupies it, if it lies outside the map,
     * or if the tile is flagged blocked.
     */
    public final boolean canMove(MapObject sprite) {
        int nextX = sprite.getTileX();
        int nextY = sprite.getTileY();
        // Direction bits: 1 = +x, 2 = -x, 4 = +y, 8 = -y
        switch (sprite.getFlag()) {
            // A flag other than these four leaves the target on the sprite's current tile.
            case 1:
                nextX++;
                break;
            case 2:
                nextX--;
                break;
            case 4:
                nextY++;
                break;
            case 8:
                nextY--;
                break;
        }
        // A frozen mover skips the sprite checks, and frozen sprites never block others; bugaboos
        // are spawned frozen, so they neither block nor are blocked by sprites.
        if (!sprite.frozen) {
            for (int i = 0; i < sprites.getItemCount(); i++) {
                MapObject sprite1 = sprites.getItem(i);
                if (sprite1.frozen) {
                    continue;
                }
                int other1X = sprite1.getTileX();
                int other1Y = sprite1.getTileY();
                if (sprite1.showIcon) {
                    // Map sprites may cover several tiles, given as offsets from their position
                    for (int i1 = 0; i1 < SceneryIcons.footprints[sprite1.iconIndex][0].length; i1++) {
                        // Example: a scenery sprite at (5, 7) with x offsets {0, 1} and y offsets
                        // {0, 0} covers (5, 7) and (6, 7).
                        int i2 = sprite1.getTileX();
                        int j2 = sprite1.getTileY();
                        int other2X = i2 + SceneryIcons.footprints[sprite1.iconIndex][0][i1];
                        int other2Y = j2 + SceneryIcons.footprints[sprite1.iconIndex][1][i1];
                        if (nextX == other2X && nextY == other2Y) {
                            return false;
                        }
                    }
                } else if (nextX == other1X && nextY == other1Y) {
                    return false;
                }
            }
        }
        // Map size is in pixels, so shifting by 4 gives tiles: a width of 48 gives 3, so x must be
        // 0 to 2.
        if (nextX >= 0 && nextX < (map.getWidth() >> 4)) {
            if (nextY >= 0 && nextY < (map.getHeight() >> 4)) {
                // Bit 1 of a tile's flags marks it as blocked
                if ((map.getTileFlags(nextX, nextY) & 1) != 0) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Turns each remaining bugaboo row into a type-6 actor. Null rows, the killed ones, are
     * skipped, and a null table means the map had none.
     */
    public final void spawnBugaboos() {
        if (bugabooData == null) {
            return;
        }
        for (int i = 0; i < bugabooData.length; i++) {
            if (bugabooData[i] != null) {
                MapObject sprite = new MapObject((byte) 6);
                sprite.interaction = 3;
                // The table slot index is stored in encounterSlot. readBugaboos matches killedIds
                // against this same index.
                sprite.encounterSlot = (byte) i;
                sprite.iconIndex = bugabooData[i][0];
                sprite.wandering = true;
                sprite.frozen = true;
                sprite.active = true;
                sprite.setTileX(bugabooData[i][1]);
                sprite.setTileY(bugabooData[i][2]);
                sprite.setAnimationFrame(0);
                sprite.setType(1);
                addActor(sprite);
            }
        }
    }

    /**
     * Adds one TeleportPoint per short from the map resource; a null table adds nothing.
     */
    public final void spawnTeleports() {
        if (teleportData == null) {
            return;
        }
        for (int i = 0; i < teleportData.length; i++) {
            TeleportPoint tp = new TeleportPoint(teleportData[i]);
            teleports.addEntity(tp);
        }
    }

    /**
     * Scenery gets showIcon set and spriteType -1; findActor, findActorAt and the footprint test
     * in canMove all key on showIcon.
     */
    public final void spawnSprites() {
        if (spriteData == null) {
            return;
        }
        for (int i = 0; i < spriteData.length; i++) {
            MapObject sprite = new MapObject();
            byte iconIdx = spriteData[i][0];
            byte x = spriteData[i][1];
            byte y = spriteData[i][2];
            sprite.iconIndex = iconIdx;
            sprite.showIcon = true;
            sprite.spriteType = -1;
            sprite.setTileX(x);
            sprite.setTileY(y);
            sprites.addItem(sprite);
        }
    }

    /**
     * Rebuilds each treasure box at its tile and picks its starting state from openedBoxBits, so
     * boxes opened on earlier visits stay opened.
     */
    public final void spawnBoxes() {
        if (boxData == null) {
            return;
        }
        for (int i = 0; i < boxData.length; i++) {
            short x = boxData[i][1];
            short y = boxData[i][2];
            short boxId = boxData[i][0];
            TreasureBox b = new TreasureBox(boxId);
            b.setTileX(x);
            b.setTileY(y);
            b.setAnimationFrame(0);
            // Example: box id 40 checks word 1, bit 8.
            int k = boxId / 32;
            int i1 = boxId % 32;
            // Boxes already opened in openedBoxBits start in state 4 instead of state 1.
            if ((openedBoxBits[k] & (1 << i1)) == 0) {
                b.setType(1);
            } else {
                b.setType(4);
            }
            addActor(b);
        }
    }

    /**
     * Reads the header (name, grid path, columns, rows) and then five sections in a fixed order.
     * Each section starts with a signed count byte and has no length marker, so the readers must
     * run in exactly this order for the stream to stay aligned.
     */
    public final void loadMap(String mapFile) throws IOException {
        InputStream in = getClass().getResourceAsStream(mapFile);
        DataInputStream inputStream = new DataInputStream(in);
        mapName = inputStream.readUTF();
        gridPath = inputStream.readUTF();
        mapCols = inputStream.readByte();
        mapRows = inputStream.readByte();
        readSprites(inputStream);
        readTeleports(inputStream);
        readBoxes(inputStream);
        readBugaboos(inputStream);
        readNpcs(inputStream);
        inputStream.close();
    }

    /**
     * Each NPC record is a UTF name, a short sprite kind, bytes for x, y and animation, a boolean
     * wandering flag, a byte interaction and a short talk script.
     */
    private void readNpcs(DataInputStream inputStream) throws IOException {
        NpcRecord npc = null;
        // Cleared before the count is read, so a map with no NPCs leaves the list empty.
        npcs.clear();
        int k = inputStream.readByte();
        if (k == 0) {
            GameUtil.log("npc count is zero, then, break");
            return;
        }
        for (int j = 0; j < k; j++) {
            String name = inputStream.readUTF();
            short spriteKind = inputStream.readShort();
            byte x = inputStream.readByte();
            byte y = inputStream.readByte();
            byte animation = inputStream.readByte();
            boolean wandering = inputStream.readBoolean();
            byte interaction = inputStream.readByte();
            short talkScript = inputStream.readShort();
            npc = new NpcRecord(this, name, spriteKind, x, y, animation, wandering, interaction, talkScript);
            npcs.add(npc);
        }
        GameUtil.log("read npc config successful");
    }

    /**
     * Each record is a short icon index followed by byte tile x and y. The old table is dropped
     * first, so a zero count leaves it null, which spawnBugaboos treats as none.
     */
    private void readBugaboos(DataInputStream inputStream) throws IOException {
        if (bugabooData != null) {
            bugabooData = null;
        }
        int k = inputStream.readByte();
        if (k == 0) {
            GameUtil.log("bugaboo count is zero, then, break");
            return;
        }
        bugabooData = new short[k][];
        for (int j = 0; j < bugabooData.length; j++) {
            short[] bugaboo = new short[3];
            // Every record is read even when it will be discarded, so the stream stays aligned for
            // the following section.
            bugaboo[0] = inputStream.readShort();
            bugaboo[1] = inputStream.readByte();
            bugaboo[2] = inputStream.readByte();
            boolean removed = false;
            // Example: with killedIds holding 1 and three records, slots 0 and 2 are kept and slot
            // 1 stays null.
            for (int killedIndex = 0; killedIndex < killedIds.getSize(); killedIndex++) {
                if (killedIds.get(killedIndex) == j) {
                    removed = true;
                    break;
                }
            }
            if (!removed) {
                bugabooData[j] = bugaboo;
            }
        }
        GameUtil.log("read mapBugaboo config successful");
    }

    /**
     * Each record is a short box id followed by byte tile x and y; a zero count leaves boxData
     * null.
     */
    private void readBoxes(DataInputStream inputStream) throws IOException {
        if (boxData != null) {
            boxData = null;
        }
        int k = inputStream.readByte();
        if (k == 0) {
            GameUtil.log("mapBox count is zero, then break");
            return;
        }
        boxData = new short[k][];
        for (int j = 0; j < boxData.length; j++) {
            short[] map = new short[3];
            map[0] = inputStream.readShort();
            map[1] = inputStream.readByte();
            map[2] = inputStream.readByte();
            boxData[j] = map;
        }
        GameUtil.log("read mapBox config successful");
    }

    /**
     * The section holds an id count, a separate row count, the ids, then rows of three bytes each;
     * a zero id count ends the section with both tables null.
     */
    private void readSprites(DataInputStream inputStream) throws IOException {
        if (spriteIds != null) {
            spriteIds = null;
        }
        if (spriteData != null) {
            spriteData = null;
        }
        int k = inputStream.readByte();
        if (k == 0) {
            GameUtil.log("mapSprite count is zero, then break");
            return;
        }
        int length = inputStream.readByte();
        spriteIds = new byte[k];
        // The row count comes from the second count byte, not from the id count.
        spriteData = new byte[length][3];
        for (int j = 0; j < spriteIds.length; j++) {
            spriteIds[j] = inputStream.readByte();
        }
        for (int j = 0; j < spriteData.length; j++) {
            for (int j2 = 0; j2 < spriteData[j].length; j2++) {
                spriteData[j][j2] = inputStream.readByte();
            }
        }
        GameUtil.log("read mapSprite config successful");
    }

    /**
     * Reads a count byte and then that many shorts; a zero count leaves teleportData null.
     */
    private void readTeleports(DataInputStream inputStream) throws IOException {
        if (teleportData != null) {
            teleportData = null;
        }
        int k = inputStream.readByte();
        if (k == 0) {
            GameUtil.log("mapTp count is zero, then break");
            return;
        }
        teleportData = new short[k];
        for (int j = 0; j < teleportData.length; j++) {
            teleportData[j] = inputStream.readShort();
        }
        GameUtil.log("read mapTp config successful");
    }
}
