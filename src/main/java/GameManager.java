/**
 * Caches loaded sprite resources by file name and publishes the most recently constructed instance
 * through a static field. loadImageSet loads each file at most once through SpriteLoader. If
 * loading throws, nothing is stored, so a later call retries. reset empties both maps, and
 * getResource casts whatever was stored to MapData.
 */
public final class GameManager {

    private NamedObjectMap resources;
    private KeyedObjectMap sprites;
    public static GameManager instance = null;


    public GameManager() {
        resources = new NamedObjectMap();
        sprites = new KeyedObjectMap();
        instance = this;
    }

    public final void reset() {
        resources.keys.clear();
        resources.values.clear();
        sprites.clear();
    }

    public final void loadImageSet(String fileName, int[] frameIds) {
        if (resources.get(fileName) != null) {
            return;
        }
        try {
            FrameImageSet imageSet = new FrameImageSet(frameIds);
            Object data = SpriteLoader.load(fileName, false, imageSet);
            resources.put(fileName, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final MapData getResource(String key) {
        return (MapData) resources.get(key);
    }
}
