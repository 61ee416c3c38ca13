/*
 * A test that reports whether one object matches.
 */
package com.melrinia.util;

public interface Predicate
{
	public boolean matches(Object obj);
}
