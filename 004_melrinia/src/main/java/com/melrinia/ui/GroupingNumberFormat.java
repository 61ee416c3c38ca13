/*
 * Formats decimal input as DecimalInputFormat does, then inserts a space between each group of
 * three digits of the integer part, and strips those spaces before handing text back to the
 * parent's parser. Anything before the first digit and everything after the first run of digits is
 * copied unchanged.
 */
package com.melrinia.ui;

import java.text.FieldPosition;
import java.text.ParsePosition;

/**
 * Формат чисел с группировкой разрядов целой части пробелами
 */
public class GroupingNumberFormat extends DecimalInputFormat {
  
  public GroupingNumberFormat(String format, int fractionLen) {
    super(format, fractionLen);
  }
  
  @Override
  public StringBuffer appendFiltered(String source, StringBuffer result, FieldPosition pos) {
    // The parent filters into a fresh buffer, and groupDigits then appends the grouped form to the
    // caller's result.
    return groupDigits(super.appendFiltered(source, new StringBuffer(), pos), result);
  }
  
  private StringBuffer groupDigits(StringBuffer source, StringBuffer result) {
    int i = 0;
    StringBuilder integerPart = new StringBuilder();
    while(i < source.length() && !Character.isDigit(source.charAt(i))) {
      result.append(source.charAt(i));
      i++;
    }
    while(i < source.length() && Character.isDigit(source.charAt(i))) {
      integerPart.append(source.charAt(i));
      ++i;
    }
    int length = integerPart.length();
    for(int j = 0; j < length; j++) {
      // A space goes before a digit whose count of remaining digits is a multiple of three: for
      // "1234567" (length 7) spaces go before indexes 1 and 4, giving "1 234 567".
      if(j != 0 &&  (length - j) % 3 == 0) {
        result.append(' ');
      }
      result.append(integerPart.charAt(j));
    }
    for(int j = i; j < source.length(); j++) {
      result.append(source.charAt(j));
    }
    return result;
  }
  
  @Override
  public String parseFiltered(String source, ParsePosition pos) {
    String left = source.substring(0, pos.getIndex());
    // Spaces are removed only from the parse position onward, so the index held by pos still
    // points at the same place in the rebuilt string.
    String right = source.substring(pos.getIndex()).replace(" ", "");
    return super.parseFiltered(left + right, pos);
  }
}
