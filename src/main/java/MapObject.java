/*
 * A map actor built on Actor that moves in grid steps, can show an icon instead of its sprite, and
 * carries a speech label. setMoveDirection first only turns the object; a second call with the
 * same direction starts a step if GameWorld allows it. update then applies the velocity each frame
 * until isMoveFinished sees 16 pixels covered. Positions are in 1/256-pixel units, so drawing
 * shifts them right by 8.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapObject extends Actor {

    private int type;
    private short frameCounter;

    public byte spriteType;
    public PlayerState speech;
    public MapObject facedObject;
    public boolean wandering;
    public boolean active;
    public boolean showIcon;
    public int iconIndex;
    public byte encounterSlot;
    public int heightLevel;
    public boolean frozen;
    public byte interaction;
    public byte moveDirection;
    private int lastX;
    private int lastY;

    /**
     * The ResourceEntry is looked up in ItemRegistry first and registered only when absent, so
     * objects with the same image index share one entry.
     */
    public MapObject(byte image_index) {
        active = true;
        showIcon = false;
        frozen = false;
        interaction = -1;
        moveDirection = -1;
        ResourceEntry image = ItemRegistry.find(image_index);
        if (image == null) {
            image = new ResourceEntry(image_index);
            ItemRegistry.add(image);
        }
        animator = new BoxView(image.image, this);
        spriteType = image.resourceId;
        speech = new PlayerState();
        showIcon = false;
    }

    /**
     * No animator is created here, so methods that use it need one assigned before they run.
     */
    public MapObject() {
        active = true;
        showIcon = false;
        frozen = false;
        interaction = -1;
        moveDirection = -1;
        speech = new PlayerState();
    }

    public final void tick() {
        frameCounter++;
    }

    public final short getFrameCounter() {
        return frameCounter;
    }

    public final void resetFrameCounter(int param) {
        frameCounter = 0;
    }

    public final void setAnimationFrame(int frame) {
        animator.setFrame(frame);
    }

    public final int getFrameCount() {
        // frame data is stored as pairs
        return animator.data.tileIndex.length >>> 1;
    }

    public final boolean isLastFrame() {
        if (animator.getPartIndex() == animator.getPartCount() - 1) {
            return true;
        }
        return false;
    }

    /**
     * While a step is in progress, velocityX and velocityY are the per-update velocity in 1/256
     * pixel units until isMoveFinished clears them.
     */
    public final void update() {
        // While an icon is shown, the object neither moves nor animates.
        if (showIcon) {
            return;
        }
        if (!isMoveFinished()) {
            moveX(velocityX);
            screenY += velocityY;
        }
        animator.advance();
    }

    public final void draw(Graphics g, int x, int y) {
        if (showIcon) {
            Image image = SpriteManager.instance.getImage(SceneryIcons.imageIds[iconIndex]);
            // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM. The icon is placed at the object's
            // pixel position plus 8 horizontally, minus the map scroll, plus its per-icon offset.
            g.drawImage(image, (screenX >> 8) + 8 + x - GameWorld.instance.map.getScrollX() + SceneryIcons.iconOffsets[iconIndex][0], (screenY >> 8) + y - GameWorld.instance.map.getScrollY() + SceneryIcons.iconOffsets[iconIndex][1], 33);
            return;
        }
        try {
            // Each heightLevel shifts the sprite down by 16 pixels. A paint failure is only
            // logged, and the label is still drawn.
            animator.paint(g, x, y + (heightLevel << 4));
        } catch (Exception e) {
            GameUtil.log(new StringBuffer().append("is erro ").append(speech.label).toString());
        }
        if (!showIcon && speech.active && speech.label != null) {
            g.setColor(0xffffff);
            // The label is centred 36 pixels above the object's position, using the same height
            // shift.
            g.drawString(speech.label, (screenX >> 8) - GameWorld.instance.map.getScrollX() + x,
                    ((screenY >> 8) - 4 - 32) - GameWorld.instance.map.getScrollY() + y + (heightLevel << 4), 33);
        }
    }

    public final void setType(int type_) {
        if (type == type_) {
            return;
        }
        type = type_;
    }

    public final int getType() {
        return type;
    }

    /**
     * Directions 0 to 3 are up, down, left and right (from the velocity signs) and map to flags 8,
     * 4, 2 and 1. A call with a new direction only turns the object; other values store the
     * direction without changing flags. A repeat call sets the velocity to delta << 8, so delta 2
     * gives 512, which is 2 pixels per update. It also records the step's start position.
     */
    public final void setMoveDirection(byte dir, int delta) {
        if (moveDirection != dir) {
            moveDirection = dir;
            switch (dir) {
                case 0:
                    flags = 8;
                    return;

                case 1:
                    flags = 4;
                    return;

                case 2:
                    flags = 2;
                    return;

                case 3:
                    flags = 1;
                    return;
            }
            return;
        }
        if (!GameWorld.instance.canMove(this)) {
            return;
        }
        switch (dir) {
            case 0:
                velocityY = -(delta << 8);
                break;

            case 1:
                velocityY = delta << 8;
                break;

            case 2:
                velocityX = -(delta << 8);
                break;

            case 3:
                velocityX = delta << 8;
                break;
        }
        lastX = screenX;
        lastY = screenY;
    }

    /**
     * A step ends at exactly 4096 units (16 pixels) from its start. The comparison is exact, so
     * the per-update speed must divide 4096 evenly; delta 2 finishes after eight updates.
     */
    public final boolean isMoveFinished() {
        if (velocityX == 0 && velocityY == 0) {
            return true;
        }
        if (velocityX != 0 && GameUtil.abs(screenX - lastX) == 4096) {
            velocityX = 0;
            return true;
        }
        if (velocityY != 0 && GameUtil.abs(screenY - lastY) == 4096) {
            velocityY = 0;
            return true;
        }
        return false;
    }
}
