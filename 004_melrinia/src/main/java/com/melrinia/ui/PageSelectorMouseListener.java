/*
 * Handles clicks on the period selector's navigation labels. The << and >> labels move the
 * navigator's year back or forward by one. A click on the year label opens a popup menu of nearby
 * years. All year arithmetic reads the navigator's shared calendar.
 */
package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Mouse listener for the year navigation labels of the period selector popup.
 */
class PageSelectorMouseListener extends MouseAdapter {

    final PeriodSelectorPopup navigator;

    PageSelectorMouseListener(PeriodSelectorPopup navigator) {
	this.navigator = navigator;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
	// The event source must be a JLabel, or this cast throws ClassCastException.
	String text = ((JLabel) e.getComponent()).getText();
	if (">>".equals(text)) {
	    navigator.setYear(navigator.calendar.get(Calendar.YEAR) + 1);
	} else if ("<<".equals(text)) {
	    navigator.setYear(navigator.calendar.get(Calendar.YEAR) - 1);
	} else if (e.getComponent() == navigator.yearLabel) {
	    // click on year - create and show year selector popup
	    int currentYear = navigator.calendar.get(Calendar.YEAR);
	    JLabel label = (JLabel) e.getSource();
	    JPopupMenu yearSelector = new JPopupMenu();
	    // Builds nine items, from currentYear-5 to currentYear+3. For a current year of 100 that
	    // is 95 to 103, so index 5 holds 100.
	    for (int year = currentYear - 5; year < currentYear + 4; year++) {
		JMenuItem item = new JMenuItem(Integer.toString(year));
		// Each item's listener is given this listener, which gives it access to the navigator.
		item.addActionListener(new MenuItemActionListener(this));
		yearSelector.add(item);
	    }
	    // Disable current selected year (center).
	    yearSelector.getComponent(5).setEnabled(false);
	    // Opens the popup directly below the label, shifted 3 pixels left.
	    yearSelector.show(label, -3, label.getHeight());
	}
    }
}
