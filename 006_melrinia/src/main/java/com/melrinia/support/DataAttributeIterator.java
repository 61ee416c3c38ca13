/*
 * Walks the attribute collection held by the owner ConfigMap and yields only its data- attributes.
 * Each one comes back as a new entry with the "data-" prefix removed, so "data-id" becomes "id".
 */
package com.melrinia.support;

import java.util.Iterator;
import java.util.Map;

class DataAttributeIterator implements Iterator
{
	private Iterator iterator;
	private Attribute2 current;

	final ConfigMap owner;

	DataAttributeIterator(ConfigMap map)
	{
		this.owner = map;
		this.iterator = this.owner.owner.iterator();
	}
	
	@Override
	public boolean hasNext() {

		// hasNext itself advances to the next data attribute, so it must be called once before
		// each next; calling it twice in a row skips an attribute.
		while (this.iterator.hasNext()) {
			this.current = (Attribute2)this.iterator.next();
			if (this.current.isDataAttribute()) {
				return true;
			}
		}

		return false;
	}
	
	public Map.Entry nextEntry() {
		
		return new Attribute2(current.getName().substring("data-".length()), current.getValue());
	}

	@Override
	public void remove() {
		
		// Removal uses the full prefixed name of the attribute last found by hasNext.
		this.owner.owner.remove(this.current.getName());
	}

	@Override
	public Object next() {
		
		return nextEntry();
	}

}
