/*
 * Loads a treasure chest from /co/Box_<id>.co: its gold, up to three item stacks, up to three
 * equipment pieces, and whether it uses the alternate look. After reading, it builds the map
 * sprite from a shared registry entry and sets the interaction code that tells the two kinds of
 * box apart. The createItem and createEquipment methods build new objects on every call, each
 * loading its own data file, so calling one twice yields two separate objects.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TreasureBox extends MapObject {

    private int boxId;

    private boolean useAltSprites;

    private int gold;

    private short itemId1;

    private byte itemCount1;

    private short itemId2;

    private byte itemCount2;

    private short itemId3;

    private byte itemCount3;

    private short equipmentId1;

    private short equipmentId2;

    private short equipmentId3;

    /**
     * Fields are read in the order of the resource file. Changing the order or a type misreads
     * everything after it.
     */
    public TreasureBox(int boxId) {
        try {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(new StringBuffer().append("/co/Box_").append(boxId).append(".co").toString()));
            // The stored id comes from the file, so getBoxId can differ from the constructor
            // argument, which only the log line uses.
            this.boxId = dis.readShort();
            useAltSprites = dis.readBoolean();
            gold = dis.readInt();
            itemId1 = dis.readShort();
            itemCount1 = dis.readByte();
            itemId2 = dis.readShort();
            itemCount2 = dis.readByte();
            itemId3 = dis.readShort();
            itemCount3 = dis.readByte();
            equipmentId1 = dis.readShort();
            equipmentId2 = dis.readShort();
            equipmentId3 = dis.readShort();
            dis.close();
            GameUtil.log(new StringBuffer().append("read box ").append(boxId).toString());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (useAltSprites) {
            ResourceEntry resource;
            // Resource entries 48 and 49 are loaded once and shared through ItemRegistry.
            if ((resource = ItemRegistry.find((byte) 49)) == null) {
                ItemRegistry.add(resource = new ResourceEntry((byte) 49));
            }
            animator = new BoxView(resource.image, this);
            spriteType = resource.resourceId;
            speech = new PlayerState();
            // With showIcon off, the box is drawn through its animator rather than as a scenery
            // icon.
            super.showIcon = false;
            // The alternate box uses interaction 2 and the plain box uses 1.
            interaction = 2;
        } else {
            ResourceEntry resource;
            if ((resource = ItemRegistry.find((byte) 48)) == null) {
                ItemRegistry.add(resource = new ResourceEntry((byte) 48));
            }
            animator = new BoxView(resource.image, this);
            spriteType = resource.resourceId;
            speech = new PlayerState();
            super.showIcon = false;
            interaction = 1;
        }
    }

    public final int getBoxId() {
        return boxId;
    }

    public final int getGold() {
        return gold;
    }

    /**
     * An id of -1 or a count of 0 means this slot is empty and yields null.
     */
    public final Item createItem1() {
        if (itemId1 == -1 || itemCount1 == 0) {
            return null;
        }
        // The count comes straight from the file byte; for example, id 3 with count 2 gives one
        // Item stack of 2.
        Item item = new Item(itemId1);
        item.setCount(itemCount1);
        return item;
    }

    public final Item createItem2() {
        if (itemId2 == -1 || itemCount2 == 0) {
            return null;
        }
        Item item = new Item(itemId2);
        item.setCount(itemCount2);
        return item;
    }

    public final Item createItem3() {
        if (itemId3 == -1 || itemCount3 == 0) {
            return null;
        }
        Item item = new Item(itemId3);
        item.setCount(itemCount3);
        return item;
    }

    /**
     * Only an id of -1 means empty. Equipment always has a count of 1.
     */
    public final Equipment createEquipment1() {
        if (equipmentId1 == -1) {
            return null;
        }
        // Each call loads /co/Equip_<id>.co again through the Equipment constructor.
        Equipment equipment = new Equipment(equipmentId1);
        equipment.setCount(1);
        return equipment;
    }

    public final Equipment createEquipment2() {
        if (equipmentId2 == -1) {
            return null;
        }
        Equipment equipment = new Equipment(equipmentId2);
        equipment.setCount(1);
        return equipment;
    }

    public final Equipment createEquipment3() {
        if (equipmentId3 == -1) {
            return null;
        }
        Equipment equipment = new Equipment(equipmentId3);
        equipment.setCount(1);
        return equipment;
    }
}
