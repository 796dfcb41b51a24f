/**
 * Growable byte list over a public array that starts with one slot and grows by exactly one slot
 * whenever an add finds it full, so each append past capacity copies the whole array. The mutators
 * and get are synchronized on the instance, while getSize and isEmpty read size without the lock.
 * Reads and writes outside 0..size-1 return 0 instead of throwing, so a stored zero and a bad
 * index look the same to callers.
 */
public final class ByteArrayList {

    private int capacity;
    public byte data[];
    private int size;

    public ByteArrayList() {
        capacity = 1;
        size = 0;
        data = new byte[capacity];
    }

    /**
     * Requests below size are ignored, but a request between size and the current capacity
     * reallocates to the smaller length. Only the first size bytes are copied across.
     */
    private synchronized void ensureCapacity(int newCapacity) {
        if (newCapacity < size) {
            return;
        }
        if (size > 0) {
            byte newArray[] = data;
            data = new byte[newCapacity];
            System.arraycopy(newArray, 0, data, 0, size);
        } else {
            data = new byte[newCapacity];
        }
        capacity = newCapacity;
    }

    public final synchronized boolean add(byte value) {
        try {
            if (size >= capacity) {
                ensureCapacity(capacity + 1);
            }
            data[size] = value;
            size++;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The old byte is returned widened to int.
     */
    public final synchronized int set(byte value, int index) {
        if (index < 0 || index >= size) {
            return 0;
        }
        byte oldValue = data[index];
        data[index] = value;
        return oldValue;
    }

    public final synchronized byte get(int index) {
        if (index < 0 || index >= size) {
            return 0;
        }
        return data[index];
    }

    /**
     * Drops element 0 by shifting the remaining size-1 bytes down one place; an empty list is left
     * unchanged.
     */
    public final synchronized void removeFirst(int index) {
        if (0 >= size) {
            return;
        }
        System.arraycopy(data, 0 + 1, data, 0, size - 1);
        size--;
    }

    /**
     * Only size is reset, so the array and capacity are kept and later adds overwrite the old
     * bytes without reallocating.
     */
    public final synchronized void clear() {
        size = 0;
    }

    public final int getSize() {
        return size;
    }

    public final boolean isEmpty() {
        if (size == 0) {
            return true;
        }
        return false;
    }
}
