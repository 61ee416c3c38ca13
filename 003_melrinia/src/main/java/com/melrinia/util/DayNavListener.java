package com.melrinia.util;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;

import javax.swing.JLabel;

/**
 * The arrows of the calendar popup's header: "<<" and ">>" move the shown month by a year,
 * "<" and ">" by a month.
 */
class DayNavListener extends MouseAdapter {

    final CalendarPopup popup;

    DayNavListener(CalendarPopup popup) {
        this.popup = popup;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        String text = ((JLabel) e.getSource()).getText().trim();
        if ("<<".equals(text)) {
            popup.navigate(-1, Calendar.YEAR);
        } else if ("<".equals(text)) {
            popup.navigate(-1, Calendar.MONTH);
        } else if (">".equals(text)) {
            popup.navigate(1, Calendar.MONTH);
        } else if (">>".equals(text)) {
            popup.navigate(1, Calendar.YEAR);
        }
    }
}
