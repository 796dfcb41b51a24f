/**
 * Stores ints in a growable array, where size counts the used slots and capacity the allocated
 * length; every method except size and isEmpty is synchronized on the list. Out-of-range reads and
 * writes return 0 instead of throwing, and removal shifts later elements down to keep them
 * contiguous.
 */
public final class IntList {
   private int[] data;
   private int capacity;
   private int size;

   public IntList() {
      this.capacity = 1;
      this.size = 0;
      this.data = new int[this.capacity];
   }

   /**
    * Reallocates to exactly newCapacity and copies the first size elements; a request below size
    * is ignored so no live element is dropped.
    */
   private synchronized void ensureCapacity(int newCapacity) {
      if(newCapacity < this.size) {
         return;
      } else {
         int[] oldData;
         if(this.size > 0) {
            System.arraycopy(oldData = this.data, 0, this.data = new int[newCapacity], 0, this.size);
         } else {
            this.data = new int[newCapacity];
         }

         this.capacity = newCapacity;
      }
   }

   public final synchronized boolean add(int value) {
      try {
         if(this.size >= this.capacity) {
            // Grows by one slot whenever the array is full, so from capacity 1 the second add
            // copies one element into a new array of 2, the third copies two into 3, and so on.
            this.ensureCapacity(this.capacity + 1);
         }

         this.data[this.size] = value;
         ++this.size;
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   public final synchronized int indexOf(int value) {
      for(int i = 0; i < this.size; ++i) {
         if(this.data[i] == value) {
            return i;
         }
      }

      return -1;
   }

   public final synchronized int get(int index) {
      // An out-of-range index yields 0, which cannot be told apart from a stored 0.
      return index >= 0 && index < this.size?this.data[index]:0;
   }

   public final synchronized int set(int value, int index) {
      if(index >= 0 && index < this.size) {
         int previous = this.data[index];
         this.data[index] = value;
         return previous;
      } else {
         return 0;
      }
   }

   public final synchronized void removeAt(int index) {
      if(index >= 0 && index < this.size) {
         // Moves the elements after index one place left; e.g. with size 4, removing index 1
         // copies the 2 elements at 2..3 to 1..2.
         System.arraycopy(this.data, index + 1, this.data, index, this.size - index - 1);
         --this.size;
      }
   }

   public final synchronized void clear() {
      // Only resets the count; the array and capacity are kept, so later adds overwrite the old
      // values.
      this.size = 0;
   }

   public final int size() {
      return this.size;
   }

   public final boolean isEmpty() {
      return this.size == 0;
   }

   /**
    * Appends each element through target.add, taking target's lock per call while this list's lock
    * is held.
    */
   public final synchronized void copyTo(IntList target) {
      for(int i = 0; i < this.size; ++i) {
         target.add(this.get(i));
      }

   }
}
