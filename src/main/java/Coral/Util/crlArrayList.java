package Coral.Util;

public class crlArrayList 
{
	private			Object[]	_mStoredObjects;

	private			int			_mGrowthSize;
	
	private			int			_mListSize;

	public crlArrayList()
	{
		this(32, 32);
	}
	
	public crlArrayList (int initialCapacity, int growthSize)
	{
		_mStoredObjects = new Object[initialCapacity];
		_mGrowthSize = growthSize;
	}
	
	public int size()
	{
		return _mListSize;
	}

	/**
	 * Checks to see if the specified object is in the list
	 * 
	 * @param	obj	-	object to check for
	 * @return	true if the object is in the list, otherwise false
	 */
	public boolean contains(Object obj)
	{
		for (int i=0; i < _mListSize; i++)
		{
			if (_mStoredObjects[i].equals(obj))
				return true;
		}
		return false;
	}

	/**
	 *  Gets the index of the specified object in the list
	 *  
	 * @param	obj	-	object to find	
	 * @return	index of the object, or -1 if it is not in the list
	 */
	public int indexOf(Object obj)
	{
		for (int i=0; i < _mListSize; i++)
		{
			if (_mStoredObjects[i].equals(obj))
				return i;
		}
		return -1;
	}

	/**
	 * Gets the object at this index.
	 * 
	 * @param	index	- index of object
	 * @return The object that is at the index specified.
	 */
	public Object get (int index)
	{
		return _mStoredObjects[index];
	}

	/**
	 * Removes the object at the specified index, shifting the following
	 * objects down by one.
	 * 
	 * @param	index	- index of the object to remove
	 * @return	Object that was removed
	 */
	public Object remove (int index)
	{
		Object toRemove = _mStoredObjects[index];
		
		for (int i=index+1; i<_mListSize; i++)
		{
			_mStoredObjects[i-1] = _mStoredObjects[i];
		}
		
		_mListSize--;
		// After the shift, the slot just past the new end still holds the last element; clearing
		// it drops that extra reference.
		_mStoredObjects[_mListSize] = null;
		
		return toRemove;
	}

	/**
	 * Removes the specified object.  If this object is not in the list, then 
	 * this method returns false..
	 * 
	 * @param	obj	- object to remove
	 * @return	true if the object was removed from the list.
	 */
	public boolean remove (Object obj)
	{
		int foundIndex = -1;
		
		for (int i=0; i < _mListSize; i++)
		{
			// Only the first equal element is removed; later duplicates stay.
			if (_mStoredObjects[i].equals(obj))
			{
				foundIndex = i;
				break;
			}
		}
		
		if (foundIndex == -1)
			return false;
		
		for (int i=foundIndex+1; i<_mListSize; i++)
		{
			_mStoredObjects[i-1] = _mStoredObjects[i];
		}
		
		_mListSize--;
		// After the shift, the slot just past the new end still holds the last element; clearing
		// it drops that extra reference.
		_mStoredObjects[_mListSize] = null;
		
		return true;
	}


	/**
	 * Removes all objects from this list.
	 */
	public void clear()
	{
		// Only the slots in use are cleared; the storage keeps its capacity.
		for (int i=0; i < _mListSize; i++)
		{
			_mStoredObjects[i] = null;
		}
		
		_mListSize = 0;
	}

	/**
	 * Adds the specificied object to the end of this list.
	 * 
	 * @param	obj	-	object to add to end of this list
	 */
	public void add (Object obj)
	{
		// Grows only when every slot is used; with the defaults the 33rd add grows storage from 32
		// to 64.
		if (_mListSize >= _mStoredObjects.length)
		{
			// Increase storage array size
			increaseCapacity();
		}
		
		_mStoredObjects[_mListSize] = obj;
		_mListSize++;
	}	

	/**
	 * Inserts the object at the specified index in this List.
	 * 
	 * @param	index	-	What index to insert the object
	 * @param	obj		-	Object to add.
	 */
	public void add (int index, Object obj)
	{
		if (_mListSize >= _mStoredObjects.length)
		{
			// Increase storage array size
			increaseCapacity();
		}
		
		// The shift runs from the end downward so each element is moved before it is overwritten;
		// e.g. size 3, index 1 moves [2] to [3], then [1] to [2].
		for (int i=_mListSize; i > index; i--)
		{
			_mStoredObjects[i] = _mStoredObjects[i-1];
		}
		
		_mStoredObjects[index] = obj;
		_mListSize++;
	}	

	/**
	 * Sets the element at the specified location of this list to the specified object.
	 * 
	 * @param 	index	- index of the element to replace
	 * @param	element	- Object to add 
	 * @return	The object previously at the specified location
	 */
	public Object set (int index, Object element)
	{
		Object prevObj = _mStoredObjects[index];
		
		_mStoredObjects[index] = element;
		
		return prevObj;
	}

	/**
	 * Gets the array representation of this objects list
	 * 
	 * @return	Object array of the list
	 */
	public Object[] toArray()
	{
		// This is a new array sized to the list, so changing it does not change this list.
		Object[] toreturn = new Object[_mListSize];
		
		System.arraycopy(_mStoredObjects, 0, toreturn, 0, _mListSize); 

		return toreturn;
	}
	
	/**
	 * Copies all of the elements in this list, in order, into the specified
	 * array and returns it. The array must be large enough to hold the list.
	 * 
	 * @param 	obj	- array to fill in and return
	 */
	public Object[] toArray(Object obj[])
	{
		// Slots of obj past the list size are left as they were.
		System.arraycopy(_mStoredObjects, 0, obj, 0, _mListSize);
		
		return obj;
		
	}

	/**
	 * Trims this list to its current size to minimize excess storage space. If 
	 * you append a large number of elements to a list, 
	 * you can use this operation to reduce the storage 
	 * reserved for the list to just what it needs.
	 */
	public void trimToSize()
	{
		// If no change in size, return.
		if (_mStoredObjects.length == _mListSize)	
		return;

		// After trimming, the length equals the size, so the next add reallocates.
		Object[]	mNewStoredObjects = new Object[_mListSize];
		
		System.arraycopy(_mStoredObjects, 0, mNewStoredObjects, 0, _mListSize);
		
		_mStoredObjects = mNewStoredObjects;
	}

	// ---------------- PRIVATE METHODS ------------------
	
	private void increaseCapacity()
	{
		// Get the current array size.
		int currSize = _mStoredObjects.length;
		
		// Increase the size;
		currSize += _mGrowthSize;
		
		// If no change in size, grow by one.
		if (currSize == _mStoredObjects.length)	
			currSize++;

		// Growth is a fixed step, not a multiple of the size, so n adds cause about n / growth
		// reallocations.
		Object[]	mNewStoredObjects = new Object[currSize];
		
		System.arraycopy(_mStoredObjects, 0, mNewStoredObjects, 0, _mListSize);
		
		_mStoredObjects = mNewStoredObjects;
	}
}
