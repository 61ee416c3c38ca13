/*
 * Mouse handler for day labels in a DatePicker popup. Only labels showing a hand cursor count as
 * selectable days. Hovering highlights such a label with the theme's primary control color.
 * Clicking one writes the day into the picker's calendar and text field, notifies the field's key
 * listeners, removes the picker's outside-click listener and hides the popup.
 */
package com.melrinia.support;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;

class DayCellMouseListener implements MouseListener {

    private Color savedBackground;
    private Color highlightColor;
    final DatePicker picker;

    DayCellMouseListener(DatePicker datePicker) {
        this.picker = datePicker;
        this.highlightColor = Theme.getInstance().getPrimaryControl();
    }

    @Override
    public void mouseClicked(MouseEvent me) {

        JLabel saker = (JLabel) me.getSource();

        // Labels without a hand cursor are not selectable days, so clicks on them are ignored.
        if (Cursor.HAND_CURSOR != saker.getCursor().getType()) {
            return;
        }

        // The label's name must hold the day number, for example "15"; a non-numeric name throws
        // NumberFormatException.
        int _cellId = Integer.parseInt(saker.getName());
        picker.calendar.set(Calendar.DAY_OF_MONTH, _cellId);

        // A colon in the current text means a date-time format is in use, so the hour and minute
        // are taken from the current clock before formatting.
        if (picker.textField.getText().contains(":")) {
            Calendar _tempCal = Calendar.getInstance();
            picker.calendar.set(Calendar.HOUR_OF_DAY, _tempCal.get(Calendar.HOUR_OF_DAY));
            picker.calendar.set(Calendar.MINUTE, _tempCal.get(Calendar.MINUTE));

            picker.textField.setText(picker.timeFormat.format(picker.calendar.getTime()));
        } else {
            picker.textField.setText(picker.dateFormat.format(picker.calendar.getTime()));
        }

        KeyListener[] _listeners = picker.textField.getKeyListeners();
        for (KeyListener li : _listeners) {
            // Each key listener is called directly with a synthetic VK_CLEAR press rather than
            // through the event queue.
            li.keyPressed(new KeyEvent(picker.textField, KeyEvent.KEY_PRESSED,
                    new Date().getTime(), 0, KeyEvent.VK_CLEAR));
        }
        Toolkit.getDefaultToolkit().removeAWTEventListener(picker.outsideClickListener);

        picker.popup.hide();

    }

    @Override
    public void mousePressed(MouseEvent me) {

    }

    @Override
    public void mouseReleased(MouseEvent me) {

    }

    @Override
    public void mouseEntered(MouseEvent me) {

        JLabel saker = (JLabel) me.getSource();
        if (Cursor.HAND_CURSOR == saker.getCursor().getType()) {
            savedBackground = saker.getBackground();
            saker.setBackground(highlightColor);
        }
    }

    @Override
    public void mouseExited(MouseEvent me) {

        JLabel saker = (JLabel) me.getSource();
        saker.setBackground(savedBackground);
    }
}
