/*
 * Wraps an image with a short id and a reference count that starts at one. release decrements the
 * count and reports whether references remain, and dispose drops the image reference.
 */
import javax.microedition.lcdui.Image;

public final class RefCountedImage {

    private Image image;
    private short refCount;
    private short id;

    public RefCountedImage(int id_, Image image_) {
        id = (short) id_;
        image = image_;
        refCount = 1;
    }

    public final void dispose() {
        image = null;
    }

    public final short getId() {
        return id;
    }

    public final Image getImage() {
        return image;
    }

    /**
     * Returns false once the count reaches zero or below; the image itself is not cleared here.
     */
    public final boolean release(boolean flag) {
        refCount--;
        if (refCount > 0) {
            return true;
        }
        return false;
    }

    public final boolean matchesId(int id_) {
        if (id == id_) {
            return true;
        }
        return false;
    }
}
