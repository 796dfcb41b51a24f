/**
 * Draws a sprite that follows a map object in view coordinates and is never flipped.
 */
public final class BoxView extends Sprite {

    private MapObject target;

    public BoxView(MapData mapData, MapObject target) {
        super(mapData);
        this.target = target;
    }

    public final void onAnimationEnd() {
        MapObject target = this.target;
        // Once the target shows its last frame, its pending frame is set to -1.
        if (target.isLastFrame()) {
            target.animator.clearPendingFrame(-1);
        }
    }

    public final byte getFlip() {
        MapObject target = this.target;
        return 0;
    }

    public final int getX() {
        // A map scroll of 40 turns an object at screen X 100 into sprite X 60; getY applies the
        // same rule vertically.
        return target.getScreenX() - GameWorld.instance.map.getScrollX();
    }

    public final int getY() {
        return target.getScreenY() - GameWorld.instance.map.getScrollY();
    }
}
