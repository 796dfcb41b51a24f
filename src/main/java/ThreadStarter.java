/**
 * Holds one thread in slot 0 of a keyed map and starts it on request; storeThread keeps only the
 * first thread stored, and startThread starts the thread in slot 0.
 */
public final class ThreadStarter {

    private KeyedObjectMap threadSlots;

    public ThreadStarter() {
        threadSlots = new KeyedObjectMap();
    }

    public final void storeThread(Thread thread, int unusedIndex) {
        if (threadSlots.get(0) != null) {
            return;
        }
        threadSlots.put(0, thread);
    }

    public final boolean startThread(int key) {
        Thread thread;
        if ((thread = (Thread) this.threadSlots.get(0)) == null) {
            return false;
        }
        try {
            // A thread can start only once; a second start throws IllegalThreadStateException,
            // which is caught and reported as false.
            thread.start();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
