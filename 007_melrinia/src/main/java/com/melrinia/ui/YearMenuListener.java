/*
 * Moves the popup calendar to the year picked from the menu, keeping the selected day and month,
 * then stores and shows the new date.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;

import javax.swing.JMenuItem;

/**
 * Слушатель пунктов меню выбора года.
 */
class YearMenuListener implements ActionListener
{
    final DatePicker picker;

    YearMenuListener(DatePicker picker)
    {
        this.picker = picker;
    }

    public void actionPerformed(ActionEvent event)
    {
        JMenuItem item = (JMenuItem)event.getSource();

        // Set the current date's year to the selected one and update the
        // calendar accordingly
        this.picker.popup.calendar.setTime(this.picker.popup.selectedDate);
        // The item text must be a plain year number, otherwise parseInt throws.
        this.picker.popup.calendar.set(Calendar.YEAR, Integer.parseInt(item.getText()));
        // Setting noon and zeroing minutes, seconds and milliseconds leaves selectedDate with no
        // stray time of day.
        this.picker.popup.calendar.set(Calendar.HOUR_OF_DAY, 12);
        this.picker.popup.calendar.set(Calendar.MINUTE, 0);
        this.picker.popup.calendar.set(Calendar.SECOND, 0);
        this.picker.popup.calendar.set(Calendar.MILLISECOND, 0);
        this.picker.popup.selectedDate = this.picker.popup.calendar.getTime();
        this.picker.popup.showDate(this.picker.popup.selectedDate);
    }
}
