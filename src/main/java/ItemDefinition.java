public final class ItemDefinition
{

  private short level;

  private byte rarity;

  private byte slot;

  private boolean stackable;

  private String title;

  private byte tier;

  private short price;

  private byte type;

  /**
   * The world argument is not stored, and no field can change after construction.
   */
  public ItemDefinition(GameWorld world, String title, short level, byte type, byte rarity, byte slot, boolean stackable, byte tier, short price)
  {
    this.title = title;
    this.level = level;
    this.type = type;
    this.rarity = rarity;
    this.slot = slot;
    this.stackable = stackable;
    this.tier = tier;
    this.price = price;
  }

  public final String getTitle()
  {
    return title;
  }

  public final short getLevel()
  {
    return level;
  }

  public final byte getType()
  {
    return type;
  }

  public final byte getRarity()
  {
    return rarity;
  }

  public final byte getSlot()
  {
    return slot;
  }

  public final boolean isStackable()
  {
    return stackable;
  }

  public final byte getTier()
  {
    return tier;
  }

  public final short getPrice()
  {
    return price;
  }
}
