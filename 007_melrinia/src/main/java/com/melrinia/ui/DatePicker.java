/*
 * Handles clicks on a calendar popup's year and month labels by showing a drop-down menu of
 * choices. The year or month already in the owner's calendar is shown disabled, and each item gets
 * a listener that receives this picker.
 */
package com.melrinia.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class DatePicker implements MouseListener {

    final CalendarPopup owner;

    DatePicker(CalendarPopup owner) {
        this.owner = owner;
    }

    public void mouseClicked(MouseEvent e) {
        if (e.getSource().equals(owner.yearLabel)) {
            int year = owner.calendar.get(java.util.Calendar.YEAR);
            final JLabel label = (JLabel)e.getSource();
            JPopupMenu menu = new JPopupMenu();
            // A heavyweight popup draws the menu in its own window instead of inside the owner's
            // layered pane.
            menu.setLightWeightPopupEnabled(false);
            // Offsets -5 to 1 give seven items, so the current year (offset 0) lands at index 5,
            // the item disabled below.
            for (int i = -5; i <= 1; i++) {
                JMenuItem item = new JMenuItem(Integer.toString(year+i));
                item.addActionListener(new YearMenuListener(DatePicker.this));
                menu.add(item);
            }
            menu.getComponent(5).setEnabled(false);
            menu.show(label, -3, label.getHeight());
        } else {
            // Any source other than the year label is treated as the month label.
            int month = owner.calendar.get(java.util.Calendar.MONTH);
            final JLabel label = (JLabel)e.getSource();
            JPopupMenu menu = new JPopupMenu();
            menu.setLightWeightPopupEnabled(false);
            for (int i = 0; i < 12; i++) {
                JMenuItem item = new JMenuItem(CalendarPopup.messages.getString("calendar.month" + Integer.toString(i+1)));
                item.addActionListener(new MonthMenuListener(DatePicker.this));
                menu.add(item);
            }
            // Calendar.MONTH is zero-based, matching the item index, so month 0 disables the first
            // item. Item texts come from the keys calendar.month1 to calendar.month12.
            menu.getComponent(month).setEnabled(false);

            menu.show(label, -3, label.getHeight());
        }
    }

    public void mousePressed(MouseEvent mouseEvent) {
    }

    public void mouseReleased(MouseEvent mouseEvent) {
    }

    public void mouseEntered(MouseEvent mouseEvent) {
    }

    public void mouseExited(MouseEvent mouseEvent) {
    }
}
