/*
 * Keeps an array of RefCountedImage entries, at most one per id as add checks it, and publishes
 * the most recently constructed manager in the static instance field. add appends new entries,
 * removeById releases and possibly drops one, and getImage looks one up by id, returning null when
 * none is found.
 */
import javax.microedition.lcdui.Image;

public final class SpriteManager
{

  private RefCountedImage[] entries;

  private int count;

  public static SpriteManager instance;

  public SpriteManager()
  {
    instance = this;
  }

  public final void add(RefCountedImage image)
  {
    if (count != 0 && entries != null)
    {
      for (int i = 0; i < count; i++)
      {
        RefCountedImage existing = entries[i];
        // Duplicates are detected with matchesId, while removal and lookup compare getId directly.
        if (existing.matchesId(image.getId())) return;

      }
      // The array grows by exactly one slot per add, copying every existing entry.
      count++;
      RefCountedImage[] old = entries;
      entries = new RefCountedImage[count];
      System.arraycopy(old, 0, entries, 0, count - 1);
      entries[count - 1] = image;
      return;
    }
    entries = new RefCountedImage[] { image };
    count = 1;
  }

  public final void removeById(int id)
  {
    if (count != 0 && entries != null)
    {
      for (int i = 0; i < count; i++)
      {
        RefCountedImage entry = entries[i];
        if (entry.getId() == id)
        {
          // The entry is disposed and removed only when release(false) returns false; otherwise it
          // stays listed.
          if (!entry.release(false))
          {
            if (i == count - 1)
            {
              entries[i].dispose();
              entries[i] = null;
              count--;
            }
            else
            {
              entries[i].dispose();
              // Shifting the later entries left keeps their order and leaves no null slot below
              // count.
              System.arraycopy(entries, i + 1, entries, i, count - i - 1);
              entries[--count] = null;
            }
          }
          return;
        }
      }
      return;
    }
  }

  public final Image getImage(int id)
  {
    if (count != 0 && entries != null)
    {
      for (int i = 0; i < count; i++)
      {
        RefCountedImage ref = entries[i];
        if (ref.getId() == id) return ref.getImage();
      }
      return null;
    }
    return null;
  }
}
