/*
 * Format that hands text filtering to a DecimalInputFormat. In integer mode the filtered string
 * parses as an Integer, otherwise as a BigDecimal; formatting passes the object's toString through
 * the converter.
 */
package com.melrinia.ui;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

class ValueFormatAdapter extends Format {
  private DecimalInputFormat converter;
  private boolean integerMode;

  public ValueFormatAdapter(DecimalInputFormat aConverter, boolean isInteger) {
    super();
    converter = aConverter;
    integerMode = isInteger;
  }

  @Override
  public Object parseObject(String source, ParsePosition pos) {
    String parsed = converter.parseFiltered(source, pos);
    // Integer.valueOf and the BigDecimal constructor throw NumberFormatException for text they
    // cannot read.
    return integerMode ? (Object)Integer.valueOf(parsed) : (Object)new BigDecimal(parsed);
  }

  @Override
  public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
    return converter.appendFiltered(obj.toString(), toAppendTo, pos);
  }
}
