/*
 * Handles clicks on a calendar panel's labels. `>>` and `<<` move the year one forward or back. A
 * click on the year label pops up a menu of nine years, from five before to three after the
 * current one.
 */
package com.melrinia.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

class PageClickListener extends MouseAdapter {

    final CalendarPanel owner;

    PageClickListener(final CalendarPanel owner) {
        this.owner = owner;
    }

    @Override
    public void mouseClicked(MouseEvent event) {

        String text = ((JLabel) event.getComponent()).getText();
        if (">>".equals(text)) {
            owner.setYear(owner.calendar.get(Calendar.YEAR) + 1);
        } else if ("<<".equals(text)) {
            owner.setYear(owner.calendar.get(Calendar.YEAR) - 1);
        } else if (event.getComponent() == owner.yearLabel) {
            int currYear = owner.calendar.get(Calendar.YEAR);
            JLabel component = (JLabel) event.getSource();
            JPopupMenu popup = new JPopupMenu();

            JMenuItem mi;
            for (int i = -5; i <= 3; i++) {
                mi = new JMenuItem(Integer.toString(currYear + i));
                mi.addActionListener(new YearItemListener(this));
                popup.add(mi);
            }
            // Index 5 is the item for `i=0`, the current year, which is disabled because choosing
            // it would change nothing.
            popup.getComponent(5).setEnabled(false);
            // Opens just below the label, shifted 3 pixels left.
            popup.show(component, -3, component.getHeight());
        }
    }
}
