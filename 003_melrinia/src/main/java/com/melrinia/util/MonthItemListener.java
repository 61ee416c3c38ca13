/*
 * Handles a click on a month item: moves the popup's displayed date to that month in the same
 * year, normalises the time to noon and redraws the popup.
 */
package com.melrinia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class MonthItemListener implements ActionListener {
    final MonthLabelListener OWNER;

    MonthItemListener(MonthLabelListener mlel) {
        OWNER = mlel;
    }

    public void actionPerformed(ActionEvent e) {
        JMenuItem source = (JMenuItem) (e.getSource());
        JPopupMenu pMenu = (JPopupMenu) (source.getParent());
        OWNER.POPUP.calendar.setTime(OWNER.POPUP.displayDate);
        // The item's index in the menu is the 0-based Calendar month. Adding the difference,
        // rather than setting the field, keeps the year. Example: the current month is 2 and index
        // 7 is clicked, so 5 is added. Calendar.add clamps a day past the new month's end, for
        // example 31 to 30.
        OWNER.POPUP.calendar.add(Calendar.MONTH,
                pMenu.getComponentIndex(source) - OWNER.POPUP.calendar.get(Calendar.MONTH));
        // The time is fixed at noon with zero minutes, seconds and milliseconds.
        OWNER.POPUP.calendar.set(Calendar.HOUR_OF_DAY, 12);
        OWNER.POPUP.calendar.set(Calendar.MINUTE, 0);
        OWNER.POPUP.calendar.set(Calendar.SECOND, 0);
        OWNER.POPUP.calendar.set(Calendar.MILLISECOND, 0);
        OWNER.POPUP.displayDate = OWNER.POPUP.calendar.getTime();
        OWNER.POPUP.refresh(OWNER.POPUP.displayDate);
    }
}
