/**
 * Keeps a static map of ResourceEntry objects keyed by resourceId. register and add skip ids
 * already present, find returns the stored entry, and clearAll empties everything.
 */
public final class ItemRegistry 
{
	private static KeyedObjectMap items = new KeyedObjectMap();
	
	public static void clearAll()
	{
		// Walks backward so that removing index i from the parallel key and value lists never
		// shifts an entry not yet visited.
		for (int i = items.size() - 1; i >= 0; --i)
		{
			ResourceEntry entry = (ResourceEntry)items.valueAt(i);
			
			if (entry.image != null)
				entry.image.entries.removeAllElements();
			entry.image = null;
			items.keys.removeAt(i);
			items.values.removeAt(i);
		}
	}
	
	public static void register(byte fileIndex)
	{
		ResourceEntry resources = find(fileIndex);
		if (resources != null) 
			return;
			
		resources = new ResourceEntry(fileIndex);
		items.put(resources.resourceId, resources);
	}
	
	public static void add(ResourceEntry resources)
	{
		ResourceEntry res = find(resources.resourceId);
		if (res != null) 
			return;
			
		items.put(resources.resourceId, resources);
	}
	
	public static ResourceEntry find(byte resId)
	{ 
		return (ResourceEntry)items.get(resId);
	}
}
