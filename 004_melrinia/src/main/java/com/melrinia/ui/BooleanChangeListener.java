/*
 * Callback interface that receives a single boolean whenever watched state changes.
 */
package com.melrinia.ui;

public interface BooleanChangeListener
{
	public abstract void onStateChanged(boolean state);
}
