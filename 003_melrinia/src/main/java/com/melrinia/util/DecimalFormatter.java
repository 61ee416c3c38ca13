/*
 * Number formatter for a text field that rejects invalid edits as they are typed and returns null
 * for empty text instead of failing to parse it.
 */
package com.melrinia.util;

import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.text.NumberFormatter;

class DecimalFormatter extends NumberFormatter {

    final MaskedFormatterFactory factory;

    public DecimalFormatter(MaskedFormatterFactory f, NumberFormat format) {

        super(format);

        factory = f;

        setAllowsInvalid(false);
    }

    @Override
    public Object stringToValue(String text) throws ParseException {

        return text.length() == 0 ? null : super.stringToValue(text);
    }
}
