/*
 * Pairs an Element2 with an int index in one mutable holder.
 */
package com.melrinia.util;

class IndexedRef {
	Element2 target;
	int index;

	IndexedRef(Element2 target, int index) {
		this.target = target;
		this.index = index;
	}
}
