/*
 * Keeps map objects in one list and draws them in list order at a shared offset, so later items
 * paint over earlier ones. sortByRow reorders the list so that items with smaller screen rows come
 * first.
 */
import javax.microedition.lcdui.Graphics;

public final class RenderList
{
  private ObjectList items = new ObjectList();

  private MapObject outer = null;
  private MapObject inner = null;
  private MapObject current = null;

  public final ObjectList getItems()
  {
    return items;
  }

  public final MapObject getItem(int index) {
    return (MapObject)items.get(index);
  }

  public final void addItem(MapObject item) {
    items.add(item);
  }

  public final int getItemCount() {
    return items.size();
  }

  public final void drawAll(Graphics g, int xOffset, int yOffset)
  {
    for (int i = 0; i < items.size(); i++)
    {

      current = ((MapObject)items.get(i));

      // interaction 3 items (wandering monsters) show only while no talk is open and no script runs.
      if ((current.interaction != 3) || ((Hud.getInstance().isReady()) && (!StoryScreen.scriptActive)))
      {
        current.draw(g, xOffset, yOffset);
      }
    }
  }

  /**
   * This is a selection sort by row, where a row is screenY shifted right by 8 (screenY 1280 is
   * row 5), and each position i takes the later item with the smallest row. An equal row also wins
   * when item i has spriteType 0 or 26 to 29, or when item i lacks showIcon while the candidate
   * has it.
   */
  public final void sortByRow()
  {
    int maxY = 0;
    int sortIndex = 0;
    for (int i = 0; i < items.size() - 1; i++)
    {

      outer = ((MapObject)items.get(i));
      maxY = outer.screenY >> 8;

      sortIndex = 0;
      for (int j = i + 1; j < items.size(); j++)
      {

        inner = ((MapObject)items.get(j));
        if ((maxY > inner.screenY >> 8) || ((maxY == (inner.screenY >> 8)) && (((!outer.showIcon) && (inner.showIcon)) || (outer.spriteType == 0) || (outer.spriteType == 27) || (outer.spriteType == 29) || (outer.spriteType == 28) || (outer.spriteType == 26))))
        {
          maxY = inner.screenY >> 8;
          sortIndex = j;
        }
      }

      // j starts above i, so 0 only means that no better item was found.
      if (sortIndex != 0)
      {

        items.swap(i, sortIndex);
      }
    }
  }

  public final void removeAt(int index)
  {
    items.removeAt(index);
  }

  public final void clear() {
    items.clear();
  }

  public final void remove(MapObject item) {
    items.remove(item);
  }
}
