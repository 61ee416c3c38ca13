package com.melrinia.ui;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import javax.swing.text.DocumentFilter;
import javax.swing.text.NumberFormatter;

class NullableNumberFormatter extends NumberFormatter {
	private final MaskedFormatterFactory factory;

	/**
     * @param factory owning formatter factory
     * @param format
     */
    public NullableNumberFormatter(MaskedFormatterFactory factory, NumberFormat format) {
	  super(format);
	  this.factory = factory;
      // Edits that would leave unparseable text are rejected as they are typed.
      setAllowsInvalid(false);
    }

    @Override
    public Object stringToValue(String text) throws ParseException {
      // Empty text maps to a null value, so the field can be cleared.
      if (text.length() == 0) {
        return null;
      }
      return super.stringToValue(text);
    }

    @Override
    protected DocumentFilter getDocumentFilter() {
      DocumentFilter f = super.getDocumentFilter();
      // Assumes a DecimalFormat; integer-only formats keep the default filter, others are wrapped
      // in NumberDocumentFilter.
      if (((DecimalFormat)getFormat()).isParseIntegerOnly()) {
        return f;
      }
      return new NumberDocumentFilter(this, f);
    }
}
