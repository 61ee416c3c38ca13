/*
 * Handles a pick from the year menu: the popup's displayed date is moved to the chosen year and
 * the popup redrawn.
 */
package com.melrinia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

class YearMenuListener implements ActionListener {
  final MonthLabelListener listener;

  YearMenuListener(MonthLabelListener listener) {
    this.listener = listener;
  }

  public void actionPerformed(ActionEvent event) {
    JMenuItem item = (JMenuItem) event.getSource();
    listener.POPUP.calendar.setTime(listener.POPUP.displayDate);
    // The menu item's text must parse as an integer, or NumberFormatException ends the handler
    // before the popup is changed.
    listener.POPUP.calendar.set(1, Integer.parseInt(item.getText()));
    listener.POPUP.calendar.set(11, 12);
    listener.POPUP.calendar.set(12, 0);
    listener.POPUP.calendar.set(13, 0);
    listener.POPUP.calendar.set(14, 0);
    listener.POPUP.displayDate = listener.POPUP.calendar.getTime();
    listener.POPUP.refresh(listener.POPUP.displayDate);
  }
}
