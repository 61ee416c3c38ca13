package com.melrinia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JTextField;

/**
 * The button beside a date text field that drops down the month calendar (CalendarPopup) under
 * the field, opened on the date the field holds (dd.MM.yyyy), or on today.
 */
public class CalendarField extends JButton implements ActionListener {

    private final JTextField textField;

    /** Set by the popup when a press on this button closed it, so that press does not reopen it. */
    private boolean ownerClicked;

    public CalendarField(JTextField textField) {
        this.textField = textField;
        setFocusable(false);
        addActionListener(this);
    }

    public JTextField getTextField() {
        return textField;
    }

    public void setOwnerClicked(boolean ownerClicked) {
        this.ownerClicked = ownerClicked;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (ownerClicked) {
            ownerClicked = false;
            return;
        }
        Date date = null;
        try {
            date = new SimpleDateFormat("dd.MM.yyyy").parse(textField.getText().trim());
        } catch (ParseException ex) {
            // not a date yet: the calendar opens on today
        }
        CalendarPopup.openPopup(date, this);
    }
}
