package com.melrinia.util;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Puts the caret at the start of an empty date field when it gains focus (so typing fills the
 * mask from its first place) and rechecks the date when the field loses focus.
 */
class FocusValidator implements FocusListener {

    final DatePickerField field;

    FocusValidator(DatePickerField field) {
        this.field = field;
    }

    public void focusGained(FocusEvent e) {
        if (field.getText() == null || "".equals(field.getText())) {
            field.setCaretPosition(0);
        }
    }

    public void focusLost(FocusEvent e) {
        field.updateValidity();
    }
}
