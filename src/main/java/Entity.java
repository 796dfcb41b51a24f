/**
 * Base for map objects with their own update logic. Each starts on animation frame 0 and active.
 */
public abstract class Entity extends MapObject {
    public abstract void update();

    public Entity(byte stateId) {
        super((byte) 3);
        setAnimationFrame(0);
        this.active = true;
    }
}
