/*
 * Mouse listener for the calendar popup's labels. A click on the year label opens a menu of nearby
 * years. A click on any other source is treated as the month label and opens a menu of the twelve
 * months. Each item gets a listener that holds this object, so it can reach the shared popup
 * state.
 */
package com.melrinia.util;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class MonthLabelListener implements MouseListener {
    final CalendarPopup POPUP;

    MonthLabelListener(CalendarPopup pop) {
        POPUP = pop;
    }

    public void mouseClicked(MouseEvent evt) {
        if (evt.getSource().equals(POPUP.yearLabel)) {
            JLabel clicked;
            JMenuItem cur;
            JPopupMenu yearPop;
            int year = POPUP.calendar.get(Calendar.YEAR);

            clicked = (javax.swing.JLabel) (evt.getSource());
            yearPop = new JPopupMenu();
            // Forces a heavyweight popup window instead of a lightweight component.
            yearPop.setLightWeightPopupEnabled(false);

            // Seven items run from five years before to one year after the calendar's year.
            // Example: for year Y the items are Y-5 through Y+1, so the current year sits at index
            // 5.
            for (int yearIndex = -5; yearIndex <= 1; yearIndex++) {
                cur = new JMenuItem(Integer.toString(year + yearIndex));
                cur.addActionListener(new YearMenuListener(this));
                yearPop.add(cur);
            }

            // The current year is disabled because choosing it would change nothing.
            yearPop.getComponent(5).setEnabled(false);
            yearPop.show(clicked, -3, clicked.getHeight());
        } else {
            JPopupMenu monthPop;
            JLabel clicked;
            JMenuItem cur;

            int month = POPUP.calendar.get(Calendar.MONTH);

            clicked = (javax.swing.JLabel) (evt.getSource());
            monthPop = new JPopupMenu();
            monthPop.setLightWeightPopupEnabled(false);

            // Labels come from the resource keys calendar.month1 to calendar.month12. Item index
            // mon equals the 0-based Calendar month, which MonthItemListener relies on.
            for (int mon = 0; mon < 12; mon++) {
                cur = new JMenuItem(CalendarPopup.resources.getString("calendar.month" +
                        Integer.toString(mon + 1)));

                cur.addActionListener(new MonthItemListener(this));
                monthPop.add(cur);
            }

            // The current month is disabled in the same way.
            monthPop.getComponent(month).setEnabled(false);
            // The menu opens just below the label, shifted 3 pixels left.
            monthPop.show(clicked, -3, clicked.getHeight());
        }
    }

    /**
     * Only clicks are handled; the other mouse events do nothing.
     */
    public void mouseEntered(MouseEvent evt) {
    }

    public void mouseExited(MouseEvent evt) {
    }

    public void mousePressed(MouseEvent evt) {
    }

    public void mouseReleased(MouseEvent evt) {
    }
}
