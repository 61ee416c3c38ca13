/*
 * An ItemComparator whose compare accepts every pair, shown as "*".
 */
package com.melrinia.util;

public final class AcceptAllFilter extends ItemComparator {

	@Override
	public boolean compare(Element2 e1, Element2 e2) {
		return true;
	}
	
	@Override
	public String toString() {
		return "*";
	}
}
