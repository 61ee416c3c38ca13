/*
 * Declares a two-argument compareTo over untyped objects; it is a separate type from
 * java.util.Comparator.
 */
package com.melrinia.sinker.core;

public interface Comparator {
	public int compareTo(Object obj1, Object obj2);
}
