/**
 * Growable synchronized array list of objects. Size counts the stored elements and capacity is the
 * array length. When the array is full, add and insert grow it by a single slot, so each growth
 * copies every element. Out-of-range reads return null and out-of-range removals do nothing.
 */
public final class ObjectList
{
	private int size;

	private int capacity;

	private Object[] array;

	public ObjectList()
	{
		this.capacity = 1;
		this.array = new Object[this.capacity];
		this.size = 0;
	}

	public final synchronized void swap(int index0, int index1)
	{
		Object n0;
		Object n1;

		n0 = this.array[index0];
		n1 = this.array[index1];

		this.array[index1] = n0;
		this.array[index0] = n1;
	}

	/**
	 * Refuses any capacity below the current size, and copies only the live elements into the new
	 * array.
	 */
	private synchronized void ensureCapacity(int newCapacity)
	{
		Object[] old;

		if (newCapacity < this.size)
			return;

		if (this.size > 0)
		{
			old = this.array;
			this.array = new Object[newCapacity];
			System.arraycopy(old, 0, this.array, 0, this.size);
		}
		else
			this.array = new Object[newCapacity];

		this.capacity = newCapacity;
	}

	/**
	 * Returns false instead of throwing if storing the element fails.
	 */
	public final synchronized boolean add(Object o)
	{
		try
		{
			if (this.size >= this.capacity)
				this.ensureCapacity(this.capacity + 1);

			this.array[this.size] = o;
			++this.size;
		}
		catch (Exception e)
		{
			return false;
		}
		return true;
	}

	public final synchronized Object get(int index)
	{
		if (index < 0 || index >= this.size)
			return null;
		return this.array[index];
	}

	/**
	 * Clamps the index into 0 to size, so -5 inserts at the front and a too-large index appends.
	 * Later elements shift right by one.
	 */
	public final synchronized boolean insert(Object e, int index)
	{
		try
		{
			if (this.size >= this.capacity)
				this.ensureCapacity(this.capacity + 1);

			int target;
			target = index;

			if (index < 0)
				target = 0;

			if (target > this.size)
				target = this.size;

			System.arraycopy(this.array, target, this.array, target + 1, this.size - target);
			++this.size;
			this.array[target] = e;
		}
		catch (Exception ex)
		{

			return false;
		}
		return true;
	}

	public final synchronized int indexOf(Object o)
	{
		int i = 0;

		while (i < this.size)
		{
			if (this.array[i].equals(o))
				return i;
			++i;
		}

		return -1;
	}

	/**
	 * Shifts later elements left and nulls the freed last slot so it keeps no stale reference.
	 */
	public final synchronized void removeAt(int index)
	{
		if (index < 0 || index >= this.size)
			return;
		System.arraycopy(this.array, index + 1, this.array, index, this.size - index - 1);
		--this.size;
		this.array[this.size] = null;
	}

	/**
	 * Removes only the first element that equals o.
	 */
	public final synchronized void remove(Object o)
	{
		int index;
		if ((index = this.indexOf(o)) != -1)
			this.removeAt(index);
	}

	public final synchronized void clear()
	{
		int j = 0;

		while (j < this.size)
		{
			this.array[j] = null;
			++j;
		}

		this.size = 0;
	}

	public final int size()
	{
		return this.size;
	}

	public final boolean isEmpty()
	{
		boolean n = false;
		if (this.size == 0)
			n = true;
		return n;
	}
}
