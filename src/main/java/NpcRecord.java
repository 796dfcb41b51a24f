/**
 * Read-only description of one NPC placed on a map: the sprite kind to draw, its tile column and
 * row, its starting animation, whether it wanders, an interaction code and the talk script it
 * runs. Every field is set once in the constructor and is afterwards only read through the
 * getters.
 */
public final class NpcRecord
{

  private short spriteKind;

  private byte tileY;

  private byte animation;

  private boolean wandering;

  private String name;

  private byte interaction;

  private short talkScript;

  private byte tileX;

  /**
   * The world argument is not stored, and no field can change after construction.
   */
  public NpcRecord(GameWorld world, String name, short spriteKind, byte tileX, byte tileY, byte animation, boolean wandering, byte interaction, short talkScript)
  {
    this.name = name;
    this.spriteKind = spriteKind;
    this.tileX = tileX;
    this.tileY = tileY;
    this.animation = animation;
    this.wandering = wandering;
    this.interaction = interaction;
    this.talkScript = talkScript;
  }

  public final String getName()
  {
    return name;
  }

  public final short getSpriteKind()
  {
    return spriteKind;
  }

  public final byte getTileX()
  {
    return tileX;
  }

  public final byte getTileY()
  {
    return tileY;
  }

  public final byte getAnimation()
  {
    return animation;
  }

  public final boolean isWandering()
  {
    return wandering;
  }

  public final byte getInteraction()
  {
    return interaction;
  }

  public final short getTalkScript()
  {
    return talkScript;
  }
}
