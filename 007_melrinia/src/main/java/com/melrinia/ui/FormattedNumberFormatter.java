package com.melrinia.ui;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.text.DocumentFilter;
import javax.swing.text.NumberFormatter;

/**
 * A number formatter that rejects invalid edits and maps empty text to null.
 */
class FormattedNumberFormatter extends NumberFormatter {

    final MelriniaFormatterFactory owner;

    /**
     * Invalid edits are refused as they are typed instead of being accepted and reverted on
     * commit.
     */
    public FormattedNumberFormatter(MelriniaFormatterFactory owner, NumberFormat format) {
        super(format);
        this.owner = owner;
        setAllowsInvalid(false);
    }

    /**
     * Treats an empty string as null so the value can be cleared.
     */
    @Override
    public Object stringToValue(String text) throws ParseException {
        // Empty text gives null instead of a parse error, so the field can be cleared.
        Object value = text.length() == 0 ? null : super.stringToValue(text);

        return value;
    }

    @Override
    protected DocumentFilter getDocumentFilter() {
        DocumentFilter filter = super.getDocumentFilter();
        // The format must be a DecimalFormat or this cast fails; integer-only formats keep the
        // plain filter.
        if (((DecimalFormat) getFormat()).isParseIntegerOnly()) {
            return filter;
        }
        return new DecimalDocumentFilter(this, filter);
    }


    @Override
    protected JFormattedTextField getFormattedTextField() {
        return super.getFormattedTextField();
    }
}
