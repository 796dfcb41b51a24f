/**
 * Holds a level number, a label, an active flag and an item list created on first use by add or
 * getItemIds; setScript and getScript access the level, while start and stop set the flag.
 */
public final class PlayerState
{
  private int level;

  String label;

  private IntList inventory;
  boolean active = false;

  public final void add(short itemId)
  {
    getItemIds().add(itemId);
  }

  public final IntList getItemIds()
  {
    if (inventory == null) {
      inventory = new IntList();
    }
    return inventory;
  }

  public final void setScript(int level)
  {
    this.level = level;
  }

  public final int getScript() {
    return level;
  }

  public final void setText(String label) {
    this.label = label;
  }

  public final String getText() {
    return label;
  }

  public final void start() {
    active = true;
  }

  public final void stop() {
    active = false;
  }
}
