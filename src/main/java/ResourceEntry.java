/**
 * Loads the image set for a resource id using the key and parameters stored under that id in
 * Groups, then keeps the loaded resource and the id; on a load failure it prints the trace and
 * image stays null.
 */
public final class ResourceEntry extends Actor {

    public byte resourceId;

    public MapData image;

    public ResourceEntry(byte resourceId) {
        try {
            GameManager.instance.loadImageSet(Groups.resourceKeys[resourceId], Groups.resourceParams[resourceId]);
            this.image = GameManager.instance.getResource(Groups.resourceKeys[resourceId]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.resourceId = resourceId;
    }
}
