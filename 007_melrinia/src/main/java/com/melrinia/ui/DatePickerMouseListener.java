/*
 * Toggles a CalendarButton's calendar popup on mouse click: a visible popup is hidden, and
 * otherwise the popup opens at the date read from the button's text field.
 */
package com.melrinia.ui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;

class DatePickerMouseListener implements MouseListener {
    final CalendarButton dateField;

    DatePickerMouseListener(CalendarButton dateField) {
        this.dateField = dateField;
    }

    public void mouseClicked(MouseEvent me) {
        // A disabled button ignores clicks entirely.
        if (!dateField.isEnabled()) return;

        if (dateField.isPopupVisible()) {
            dateField.setPopupVisible(false);
        } else {
            String v = dateField.textField.getText();
            Date date;
            try {
                date = dateField.dateFormat.parse(v);
            } catch (Exception e) {
                date = new Date();
            }
            CalendarPopup.show(date, dateField);
        }


    }

    public void mouseEntered(MouseEvent mouseEvent) {
    }

    public void mouseExited(MouseEvent mouseEvent) {
    }

    public void mousePressed(MouseEvent mouseEvent) {
    }

    public void mouseReleased(MouseEvent mouseEvent) {
    }
}
