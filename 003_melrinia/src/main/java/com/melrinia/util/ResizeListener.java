/*
 * Passes every resize of the watched component to its OverflowToolBar's relayout, so the toolbar
 * recomputes its layout whenever its size changes.
 */
package com.melrinia.util;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

class ResizeListener extends ComponentAdapter
{
	final OverflowToolBar owner;
	
	ResizeListener(OverflowToolBar toolBar)
	{
		owner = toolBar;
	}
	
	@Override
	public void componentResized(ComponentEvent e)
	{
		owner.relayout();
	}
}
