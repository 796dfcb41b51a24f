/*
 * Carries the frame ids for one sprite load and resolves an image id to a two-slot array, checking
 * a static cache before asking SpriteManager.
 */
import javax.microedition.lcdui.Image;

public final class FrameImageSet {

    private static KeyedObjectMap imageCache = new KeyedObjectMap();
    public int[] frameIds;

    public FrameImageSet(int[] frameIds_) {
        frameIds = frameIds_;
    }

    /**
     * Only slot 0 is filled; slot 1 stays null.
     */
    public static Image[] loadImagePair(int id, int dirIndex) {
        Image images[] = new Image[2];
        Image image = (Image) imageCache.get(id);
        if (image != null) {
            images[0] = image;
        } else {
            images[0] = SpriteManager.instance.getImage(id);
        }
        return images;
    }
}
