/*
 * Walks either an Object array or a Vector with one forward cursor. The element count is fixed
 * when the enumerator is built, and elementAt reads the backing source by index without moving the
 * cursor.
 */
package com.melrinia.ui;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

public class ArrayEnumerator implements Enumeration {
	
	Object source;
	int cursor;
	int count;
	/**
	 * Tells elementAt which cast to apply to source.
	 */
	boolean fromVector;

	public ArrayEnumerator(Object[] newSource) {
		source = newSource;
		cursor = 0;
		fromVector = false;
		count = newSource.length;
	}
	
	public ArrayEnumerator(Vector newSource) {
		source = newSource;
		cursor = 0;
		fromVector = true;
		count = newSource.size();
	}

	@Override
	public boolean hasMoreElements() {
		return cursor < count;
	}

	public void rewind() {
		cursor = 0;
	}

	public void stepBack() {
		// Undoes one nextElement step, so the element that call returned comes back next.
		cursor--;
	}

	
	public int getCount() {
		return count;
	}
	
	public Object elementAt(int index) {
		return (fromVector) ? ((Vector)source).elementAt(index) : ((Object[])source)[index];
	}
	
	public Object getElement(int index) {
		return elementAt(index);
	}

	@Override
	public Object nextElement() {
		if (cursor < count) {
			return elementAt(cursor++);
		} else {
			throw new NoSuchElementException();
		}
	}

	public boolean remove(Object obj) {
		throw new UnsupportedOperationException("ArrayEnumerator: method \"remove\" is unsupported");
	}

}
