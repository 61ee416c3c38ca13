/*
 * Single-method test that accepts or rejects an array of objects.
 */
package com.melrinia.ui;

public interface ArrayPredicate {

	public boolean accept(Object[] elementData);

}
