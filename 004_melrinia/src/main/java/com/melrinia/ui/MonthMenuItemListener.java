/*
 * Moves the panel's selected date to the month picked in a popup menu, with the item's index in
 * the popup as the month number, resets the time to noon and passes the date to updateDate.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class MonthMenuItemListener implements ActionListener {
	final PopupMouseListener owner;

	MonthMenuItemListener(PopupMouseListener listener) {
		owner = listener;
	}

	public void actionPerformed(ActionEvent e) {
		JMenuItem item = (JMenuItem) e.getSource();
		JPopupMenu parent = (JPopupMenu) item.getParent();
		owner.panel.calendar.setTime(owner.panel.selectedDate);
		// Adding the difference lets Calendar clamp the day: from the 31st, index 1 gives the last
		// day of February.
		owner.panel.calendar.add(Calendar.MONTH,
				parent.getComponentIndex(item) - owner.panel.calendar.get(Calendar.MONTH));
		owner.panel.calendar.set(Calendar.HOUR_OF_DAY, 12);
		owner.panel.calendar.set(Calendar.MINUTE, 0);
		owner.panel.calendar.set(Calendar.SECOND, 0);
		owner.panel.calendar.set(Calendar.MILLISECOND, 0);
		owner.panel.selectedDate = owner.panel.calendar.getTime();
		owner.panel.updateDate(owner.panel.selectedDate);
	}
}
