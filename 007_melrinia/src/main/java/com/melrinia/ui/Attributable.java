/*
 * Declares a value that can be read and replaced as a plain Object.
 */
package com.melrinia.ui;

public interface Attributable
{

	public abstract Object getValue();

	public abstract void setValue(Object obj);
}
