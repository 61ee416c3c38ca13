package com.melrinia.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

/** Switches the button image while the mouse is over its bounds */
class CalendarHoverListener extends MouseMotionAdapter {

	final CloseButton owner;

	CalendarHoverListener(CloseButton owner)
	{
		this.owner = owner;
	}

	public void mouseMoved(MouseEvent e)
	{
		// The image changes only inside the button bounds, not over the whole component.
		if (owner.bounds.contains(e.getPoint())) {
			owner.hovered = true;
			owner.imageCurrent = owner.imageOver;
		} else {
			owner.hovered = false;
			owner.imageCurrent = owner.imageNormal;
		}
		// Repaints on every mouse move, even when the state did not change.
		owner.repaint();
	}
}
