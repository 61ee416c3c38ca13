/*
 * Keeps the action and drop-down buttons of an ActionDropDownButton highlighted together: entering
 * sets rollover on both, and leaving clears it only while the popup menu is hidden.
 */
package com.melrinia.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class RolloverAdapter extends MouseAdapter
{
	final ActionDropDownButton owner;

	RolloverAdapter(ActionDropDownButton owner) {
		this.owner = owner;
	}

	public void mouseExited(MouseEvent event)
	{
		owner.actionButton.getModel().setRollover(!owner.popupMenu.isVisible());
		owner.dropDownButton.getModel().setRollover(!owner.popupMenu.isVisible());
	}

	public void mouseEntered(MouseEvent event)
	{
		owner.actionButton.getModel().setRollover(true);
		owner.dropDownButton.getModel().setRollover(true);
	}
}
