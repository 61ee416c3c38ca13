package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JTextField;

/**
 * The button beside a text field that opens the period selector under that field.
 */
class FieldValidator extends JButton implements ActionListener {

    final JTextField field;

    FieldValidator(JTextField field) {
        super("...");
        this.field = field;
        addActionListener(this);
    }

    public void actionPerformed(ActionEvent e) {
        new PeriodSelectorPopup(field, null, null).showPopup();
    }
}
