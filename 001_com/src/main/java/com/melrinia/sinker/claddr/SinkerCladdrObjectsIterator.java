/*
 * Steps through a fixed list of address objects in order, filling in each object's type
 * abbreviation as it is handed out.
 */
package com.melrinia.sinker.claddr;

import com.melrinia.sinker.core.CladdrObject;

import java.util.List;
import java.util.NoSuchElementException;

class SinkerCladdrObjectsIterator implements CladdrObjectsIterator{

	private List<CladdrObject> objectSet = null;
	private int curIndex;
	private int objectCount;

	SinkerCladdrObjectsIterator(List<CladdrObject> objectSet) {
		this.objectSet = objectSet;
		// The count is captured once, so hasNext and getSize ignore any later change to the list's
		// length.
		this.objectCount = objectSet.size();
		this.curIndex = 0;
	}

	@Override
	public boolean hasNext() {
		if (curIndex < objectCount) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public CladdrObject next(){
		if (this.hasNext()){
			CladdrObject result = objectSet.get(curIndex++);
			// Each call looks up the abbreviation from the type table Handler loads on first use.
			// The list element itself is modified, so the change is visible through the list as
			// well.
			result.setAbbrev(Handler.getAbbrevName(result.type));
			return result;
		} else {
			throw new NoSuchElementException();
		}
	}

	@Override
	public int getSize() {
		return objectCount;
	}
}
