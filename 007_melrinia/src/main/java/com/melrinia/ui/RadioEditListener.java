/*
 * Links the host dialog's value field to a radio button. Each action makes the field editable,
 * focusable and focused when the button is selected; otherwise it clears the field and makes it
 * unfocusable.
 */
package com.melrinia.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JRadioButton;

class RadioEditListener implements ActionListener {
    final JRadioButton radioButton;
    final DialogController host;

    RadioEditListener(DialogController dialogController, JRadioButton button) {
        host = dialogController;
        radioButton = button;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        host.valueField.setEditable(radioButton.isSelected());
        if (radioButton.isSelected()) {
            host.valueField.setFocusable(true);
            host.valueField.requestFocus();
        } else {
            host.valueField.setText("");
            host.valueField.setFocusable(false);
        }
    }
}
