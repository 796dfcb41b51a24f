/**
 * Keeps a list of entities that can be ticked together and re-added to the game world when missing
 * from its sprite list.
 */
public final class EntityList {

    private ObjectList entities = new ObjectList();

    public final void registerMissing() {
        if (entities.isEmpty()) {
            return;
        }
        for (int i = 0; i < entities.size(); i++) {
            Entity entity = (Entity) entities.get(i);
            // An index of -1 means the entity is not in the world's sprite list yet, so it is
            // added; entities already present are skipped, so repeated calls add none twice.
            if (GameWorld.instance.sprites.getItems().indexOf(entity) == -1) {
                GameWorld.instance.addActor(entity);
            }
        }
    }

    public final void tickAll() {
        if (entities.isEmpty()) {
            return;
        }
        for (int i = 0; i < entities.size(); i++) {
            Entity entity = (Entity) entities.get(i);
            entity.updateLogic();
        }
    }

    public final void addEntity(Entity entity) {
        entities.add(entity);
    }

    public final void clear() {
        entities.clear();
    }
}
