/**
 * Base for map objects with their own logic step; passes 3 to MapObject and starts at frame 0,
 * active and frozen.
 */
public abstract class Entity extends MapObject {
    public abstract void updateLogic();

    public Entity(byte stateId) {
        super((byte) 3);
        setAnimationFrame(0);
        this.active = true;
        this.frozen = true;
    }
}
