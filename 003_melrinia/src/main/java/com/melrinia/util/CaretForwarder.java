/*
 * Caret listener that calls updateValidity on the DatePickerField given at construction each time
 * the caret moves in a component it is attached to.
 */
package com.melrinia.util;

import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

public class CaretForwarder implements CaretListener {
    final DatePickerField dateField;

    protected CaretForwarder(DatePickerField datepickerfield) {
        dateField = datepickerfield;
    }

    @Override
    public void caretUpdate(CaretEvent caretevent) {
        dateField.updateValidity();
    }
}
