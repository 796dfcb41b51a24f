/*
 * Holds public arrays of tile and shape data plus a Vector of entries; the constructor sets only
 * the looping flag, so the arrays start null and entries starts empty.
 */
import java.util.Vector;

public final class MapData
{

  public short[] tileIndex;

  public short[] tileFlags;

  public short[] tileRows;

  public short[] tileCols;

  public int[] offsetsX;

  public int[] lineData;

  public int[] rectData;

  public int[] roundRectData;

  public short[] palette;

  public Vector entries = new Vector();

  short[] extra;

  boolean looping;

  protected MapData(boolean looping)
  {
    this.looping = looping;
  }
}
