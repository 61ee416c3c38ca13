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
    // Text is normalized by the converter before parsing. On success the whole text is treated as
    // parsed and ParsePosition's index is moved to its end.
    int start = pos.getIndex();
    String value = converter.parse(source, new ParsePosition(0));
    pos.setIndex(source.length());

    try {
      if ( integerValues) {
        // Text that cannot be parsed yields null with the error index set.
        return Integer.valueOf(value);
      } else {
          return new BigDecimal(value);
      }
    } catch (NumberFormatException e) {
      pos.setIndex(start);
      pos.setErrorIndex(start);
      return null;
    }

  }

  @Override
  public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
    // Formats the value's string form, so obj must not be null.
    return converter.format(obj.toString(), toAppendTo, pos);
  }
}
