/**
 * Holds three item lists keyed 0 to 2 and a gold amount; the constructor publishes itself as the
 * static instance, so the most recently built inventory is the one shared.
 */
public final class Inventory {
   private KeyedObjectMap slots;
   public static Inventory instance;
   /**
    * Gold is held apart from the slot lists.
    */
   int gold;

   public final void setGold(int gold) {
      this.gold = gold;
   }

   public final int getGold() {
      return this.gold;
   }

   public Inventory() {
      this.slots = new KeyedObjectMap();
      this.slots.put(0, new ObjectList());
      this.slots.put(1, new ObjectList());
      this.slots.put(2, new ObjectList());
      instance = this;
   }

   public final ObjectList getSlot(int slot) {
      return (ObjectList)this.slots.valueAt(slot);
   }

   public final void addItem(int slot, CharacterStats item) {
      this.addItem(slot, item, item.getCount());
   }

   public final void removeItem(int slot, CharacterStats item) {
      this.getSlot(slot).remove(item);
   }

   public final void addItem(int slot, CharacterStats item, int amount) {
      ObjectList list = this.getSlot(slot);

      for(int i = 0; i < list.size(); ++i) {
         CharacterStats existing;
         // Items merge by level: if the slot already holds one of the same level, its count grows
         // by amount and the passed item is not stored; e.g. count 2 plus amount 5 gives 7.
         if((existing = (CharacterStats)list.get(i)).getLevel() == item.getLevel()) {
            existing.setCount(existing.getCount() + amount);
            return;
         }
      }

      item.setCount(amount);
      list.add(item);
   }
}
