/*
 * Base for printable items drawn through a preview graphics engine. Subclasses report their width
 * and height, and callers set offsets and padding, which subclasses read as protected fields.
 */
package com.melrinia.util;

import com.melrinia.harver.print.PreviewGraphicsEngine;

public abstract class PrintItem {
	/**
	 * Stays false unless a subclass sets it. isReady only reports it.
	 */
	protected boolean ready;
	protected PreviewGraphicsEngine engine;
	protected int offsetX;
	protected int offsetY;
	protected int padding;
	
	protected PrintItem(PreviewGraphicsEngine engine) {
		this.engine = engine;
	}

	public abstract int computeWidth();

	public boolean isReady() {
		return ready;
	}
	
	public void onStart() {
		// The empty method for derived classes
	}

	public abstract int computeHeight();
	
	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}
	public void setPadding(int padding) {
		this.padding = padding;
	}
	/**
	 * 
	 * @param offsetY {@linkplain PrintItem item}'s vertical offset
	 */
	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}
}
