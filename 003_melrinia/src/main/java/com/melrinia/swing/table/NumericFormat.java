package com.melrinia.swing.table;

import com.melrinia.util.MoneyFormat;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Format for numeric and monetary values. Parsing normalizes the text through
 * the converter and returns an Integer or a BigDecimal; formatting delegates
 * to the converter.
 */
class NumericFormat extends Format {
  private MoneyFormat converter;
  private boolean integerValues;

  public NumericFormat(MoneyFormat converter, boolean integerValues) {
    this.converter = converter;
    this.integerValues = integerValues;
  }

  @Override
  public Object parseObject(String source, ParsePosition pos) {
    // Text is normalized by the converter before parsing. ParsePosition is not updated, so callers
    // that check its index will see nothing parsed.
    String value = converter.parse(source, new ParsePosition(0));

    if ( integerValues) {
      // Integer.valueOf and the BigDecimal constructor throw NumberFormatException on text they
      // cannot parse.
      return Integer.valueOf(value);
    } else {
        return new BigDecimal(value);
    }

  }

  @Override
  public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
    // Formats the value's string form, so obj must not be null.
    return converter.format(obj.toString(), toAppendTo, pos);
  }
}
