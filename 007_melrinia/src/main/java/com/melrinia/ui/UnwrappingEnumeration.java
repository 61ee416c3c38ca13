/*
 * Wraps an Enumeration of KeyValueEntry objects and yields only each entry's value.
 */
package com.melrinia.ui;

import java.util.Enumeration;

class UnwrappingEnumeration implements Enumeration {
	private Enumeration wrappedEnumeration;

	UnwrappingEnumeration(Enumeration enumeration) {
		this.wrappedEnumeration = enumeration;
	}

	public boolean hasMoreElements() {
		return this.wrappedEnumeration.hasMoreElements();
	}

	public Object nextElement() {
		// An element that is not a KeyValueEntry throws ClassCastException.
		KeyValueEntry entry = (KeyValueEntry) this.wrappedEnumeration.nextElement();
		return entry.value;
	}
}
