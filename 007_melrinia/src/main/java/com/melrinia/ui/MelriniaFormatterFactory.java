package com.melrinia.ui;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;

/**
 * Gives a field that holds its own format the formatter for it: a number formatter for decimal
 * formats, none otherwise (the field then filters its document itself).
 */
public class MelriniaFormatterFactory extends DefaultFormatterFactory {

    public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField field) {
        if (field instanceof FormatHolder) {
            return createFormatter(((FormatHolder) field).getFormat());
        }
        return super.getFormatter(field);
    }

    public JFormattedTextField.AbstractFormatter createFormatter(Format format) {
        if (format instanceof DecimalFormat) {
            return new FormattedNumberFormatter(this, (NumberFormat) format);
        }
        return null;
    }
}
