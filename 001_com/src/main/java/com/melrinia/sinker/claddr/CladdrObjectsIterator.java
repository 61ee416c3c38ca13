/*
 * Walks a sequence of address objects one by one and reports their total count.
 */
package com.melrinia.sinker.claddr;

import com.melrinia.sinker.core.CladdrObject;

public interface CladdrObjectsIterator {
	public boolean hasNext();
	public CladdrObject next();
	public int getSize();
}
