public final class PlayerState
{
  private int level;

  String label;

  private IntList inventory;
  boolean active = false;

  public final void addItem(short itemId)
  {
    getInventory().add(itemId);
  }

  /**
   * Created on first use, so this never returns null.
   */
  public final IntList getInventory()
  {
    if (inventory == null) {
      inventory = new IntList();
    }
    return inventory;
  }

  public final void setLevel(int level)
  {
    this.level = level;
  }

  public final int getLevel() {
    return level;
  }

  public final void setLabel(String label) {
    this.label = label;
  }

  public final String getLabel() {
    return label;
  }

  public final void activate() {
    active = true;
  }

  public final void deactivate() {
    active = false;
  }
}
