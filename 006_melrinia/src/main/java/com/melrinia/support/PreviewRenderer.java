/*
 * Base for preview elements that draw through a shared PreviewGraphicsEngine. Subclasses report
 * their size through measureWidth and measureHeight, while callers assign width, height and
 * spacing via setters. reset does nothing here.
 */
package com.melrinia.support;

import com.melrinia.harver.print.PreviewGraphicsEngine;

public abstract class PreviewRenderer {

	protected PreviewGraphicsEngine engine;
	protected int width;
	protected int height;
	protected int spacing;
	protected boolean enabled;

	/**
	 * @param engine rendering context
	 */
	protected PreviewRenderer(PreviewGraphicsEngine engine) {
		this.engine = engine;
	}

	public abstract int measureWidth();

	public boolean isEnabled() {
		return enabled;
	}

	public void reset() {
	}

	public abstract int measureHeight();

	public void setWidth(int width) {
		this.width = width;
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setHeight(int height) {
		this.height = height;
	}
}
