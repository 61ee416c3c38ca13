/*
 * Closes the overlay's owner when a mouse click lands inside the overlay's bounds; clicks anywhere
 * else do nothing.
 */
package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClickListener extends MouseAdapter
{
	final CloseButtonOverlay owner;

	ClickListener(CloseButtonOverlay overlay)
	{
		owner = overlay;
	}

	public void mouseClicked(MouseEvent evt)
	{
		if (owner.bounds.contains(evt.getPoint()))
			owner.owner.close();
	}
}
