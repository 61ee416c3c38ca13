package com.melrinia.util;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * <p>
 * This class implements a simple <em>entrySet</em> view of a map whose class
 * extends <code>MapView</code>.
 * </p>
 * 
 * @see MapView
 */
class EntryIterator extends AbstractSet 
{		
	final MapView owner;

	/**
	 * Constructs an <em>entrySet</em> view of a map whose fields are stored
	 * into the given <em>owner</em> map.
	 * 
	 * @param owner
	 *            an instance of a class extending <code>MapView</code>.
	 */
	EntryIterator(MapView owner) 
	{
		this.owner = owner;
	}

	/** {@inheritDoc} */
	public Iterator iterator() 
	{ 
		return new MapEntryIterator(owner); 
	}

	/** {@inheritDoc} */
	public int size() 
	{ 
		// Counts by walking a fresh iterator on every call, so the cost is linear and the result
		// reflects the owner's current contents.
		final Iterator i = new MapEntryIterator(owner);
		int count = 0;
		
		while (i.hasNext()) {
			i.next();
			++count;
		}
		
		return count;				
	}                               
}
