/*
 * Declares a single compareTo over an untyped Object; inside this package the name refers to this
 * interface rather than java.lang.Comparable.
 */
package com.melrinia.sinker.core;

public interface Comparable {
	public int compareTo(Object obj);
}
