import java.io.DataInputStream;
import java.io.IOException;

public final class BoxConfig extends MapObject {

    private int width2;

    private boolean useAltSprites;

    private int height2;

    private short primaryId;

    private byte primaryCount;

    private short secondaryId;

    private byte secondaryCount;

    private short tertiaryId;

    private byte tertiaryCount;

    private short firstBranchId;

    private short secondBranchId;

    private short thirdBranchId;

    /**
     * Fields are read in the order of the resource file. Changing the order or a type misreads
     * everything after it.
     */
    public BoxConfig(int boxId) {
        try {
            DataInputStream dis = new DataInputStream(new Object().getClass().getResourceAsStream(new StringBuffer().append("/co/Box_").append(boxId).append(".co").toString()));
            width2 = dis.readShort();
            useAltSprites = dis.readBoolean();
            height2 = dis.readInt();
            primaryId = dis.readShort();
            primaryCount = dis.readByte();
            secondaryId = dis.readShort();
            secondaryCount = dis.readByte();
            tertiaryId = dis.readShort();
            tertiaryCount = dis.readByte();
            firstBranchId = dis.readShort();
            secondBranchId = dis.readShort();
            thirdBranchId = dis.readShort();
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

    public final int getWidth() {
        return width2;
    }

    public final int getHeight() {
        return height2;
    }

    /**
     * An id of -1 or a count of 0 means this slot is empty and yields null.
     */
    public final Item createPrimaryNode() {
        if (primaryId == -1 || primaryCount == 0) {
            return null;
        }
        Item item = new Item(primaryId);
        item.setCount(primaryCount);
        return item;
    }

    public final Item createSecondaryNode() {
        if (secondaryId == -1 || secondaryCount == 0) {
            return null;
        }
        Item item = new Item(secondaryId);
        item.setCount(secondaryCount);
        return item;
    }

    public final Item createTertiaryNode() {
        if (tertiaryId == -1 || tertiaryCount == 0) {
            return null;
        }
        Item item = new Item(tertiaryId);
        item.setCount(tertiaryCount);
        return item;
    }

    /**
     * Only an id of -1 means empty. Branch equipment always has a count of 1.
     */
    public final Equipment createFirstBranch() {
        if (firstBranchId == -1) {
            return null;
        }
        Equipment equipment = new Equipment(firstBranchId);
        equipment.setCount(1);
        return equipment;
    }

    public final Equipment createSecondBranch() {
        if (secondBranchId == -1) {
            return null;
        }
        Equipment equipment = new Equipment(secondBranchId);
        equipment.setCount(1);
        return equipment;
    }

    public final Equipment createThirdBranch() {
        if (thirdBranchId == -1) {
            return null;
        }
        Equipment equipment = new Equipment(thirdBranchId);
        equipment.setCount(1);
        return equipment;
    }
}
