/**
 * String-keyed map on parallel lists, the twin of KeyedObjectMap. A key and its value share an
 * index, so both lists must always change together.
 */
public final class NamedObjectMap {

    /**
     * These lists are public, so code that writes to either one directly must keep both the same
     * length and order.
     */
    public ObjectList keys;
    public ObjectList values;

    public NamedObjectMap() {
        keys = new ObjectList();
        values = new ObjectList();
    }

    /**
     * An existing key is never overwritten: put returns false and the first value stays.
     */
    public final synchronized boolean put(String key, Object value) {
        // The check and the add run under the map's lock, so two concurrent puts of the same key
        // cannot both add it.
        if (keys.indexOf(key) < 0) {
            keys.add(key);
            values.add(value);
            return true;
        }
        return false;
    }

    public final synchronized Object get(String key) {
        int index = keys.indexOf(key);
        // A stored null value also comes back as null, so a null result alone cannot tell that a
        // key is absent.
        if (index < 0) {
            return null;
        }
        return values.get(index);
    }
}
