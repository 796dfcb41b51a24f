/**
 * Maps int keys to objects using parallel keys and values lists whose positions correspond, so
 * every lookup is a linear search through IntList.indexOf. put never replaces: if the key is
 * already present, the old value stays and put returns false. get returns null for an absent key,
 * and valueAt reads by position without taking the lock.
 */
public final class KeyedObjectMap {

    public IntList keys = new IntList();
    public ObjectList values;

    public KeyedObjectMap() {
        values = new ObjectList();
    }

    public final synchronized void clear() {
        keys.clear();
        values.clear();
    }

    public final synchronized int size() {
        return keys.size();
    }

    private synchronized int indexOf(int key) {
        return keys.indexOf(key);
    }

    public final synchronized boolean put(int key, Object value) {
        int index = indexOf(key);
        if (index < 0) {
            keys.add(key);
            values.add(value);
            return true;
        }
        return false;
    }

    public final synchronized Object get(int key) {
        int index = indexOf(key);
        if (index < 0) {
            return null;
        }
        return values.get(index);
    }

    public final Object valueAt(int index) {
        return values.get(index);
    }
}
