/*
 * Walks either an Object array or a Vector by index, serving both as an Enumeration with a movable
 * cursor and as an Iterable. The constructor used sets isVector, and getElement uses that flag to
 * choose the lookup.
 */
package com.melrinia.support;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Implements iterator for array or Vector of Object
 */
public class ElementEnumerator implements Iterable, Enumeration
{
	Object source;
	int position;
	/**
	 * Size is captured at construction, so later changes to a Vector's length are not seen by
	 * hasMoreElements, nextElement or contains.
	 */
	int size;
	boolean isVector;
	
	public ElementEnumerator(Object[] source)
	{
		this.source = source;
		position = 0;
		isVector = false;
		size = source.length;
	}

	public ElementEnumerator(Vector source)
	{
		this.source = source;
		position = 0;
		isVector = true;
		size = source.size();
	}
	
	@Override
	public boolean hasMoreElements()
	{
		return position < size;
	}

	public void rewind()
	{
		position = 0;
	}

	public void stepBack()
	{
		position--;
	}

	public int getSize()
	{
		return size;
	}

	public Object getElement(int itemIndex)
	{
		if(isVector)
			return ((Vector)getSource()).elementAt(itemIndex);
		else
			return ((Object[])getSource())[itemIndex];
	}

	public Object getElementAt(int itemIndex)
	{
		return getElement(itemIndex);
	}

	public boolean contains(Object item)
	{

		// A null item never matches, even when the source holds nulls.
		if(item != null)
		{
			for(int i=0; i < size; i++)
			{
				if(item.equals(getElement(i)))
					return true;
			}
		}
		return false;
	}

	@Override
	public Object nextElement()
	{
		if(position < size)
			return getElement(position++);
		else
			throw new NoSuchElementException();
	}

	private Object getSource()
	{
		return source;
	}

    @Override
    public Iterator iterator()
    {
        // iterator() ignores the cursor: it always starts at the first element, whatever position
        // or rewind have done.
        if(isVector)
            return ((Vector)getSource()).iterator();
        else
            return Arrays.asList((Object[])getSource()).iterator();
    }

}
