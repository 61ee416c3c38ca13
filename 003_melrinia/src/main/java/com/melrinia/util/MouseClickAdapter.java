package com.melrinia.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Extends MouseAdapter abstract class. Shows the popup menu when the right
 * mouse button is pressed.
 */
public class MouseClickAdapter extends MouseAdapter {
	private ClipboardPopup popupMenu;

	public MouseClickAdapter(ClipboardPopup cp) {
		popupMenu = cp;
	}

	@Override
	public void mousePressed(MouseEvent event) {
		// The menu opens only on a press of BUTTON3, at the press point in the source component's
		// coordinates.
		if (MouseEvent.BUTTON3 == event.getButton()) {
			popupMenu.show(event.getComponent(), event.getX(), event.getY());
		}
	}
}
