/*
 * Extends StringNumberFormat so that format inserts a space between each group of three digits in
 * the first run of digits, and parse accepts those spaces. After parsing, the parse position is
 * mapped back onto the original, spaced text.
 */
package com.melrinia.text;

import java.text.FieldPosition;
import java.text.ParsePosition;

public class GroupedNumberFormat extends StringNumberFormat {
  public GroupedNumberFormat(String pattern, int precission) {
    super(pattern, precission);
  }

  @Override
  public StringBuffer format(String number, StringBuffer appendTo, FieldPosition position) {
    // The parent formats into a fresh buffer so grouping can rewrite the digits before they reach
    // appendTo.
    StringBuffer res = super.format(number, new StringBuffer(), position);

    return groupDigits(res, appendTo);
  }

  /**
   * Copies leading non-digits, then groups the first digit run from the right, then copies the
   * rest unchanged. For "-1234567.89" the digits are "1234567" (length 7): spaces go before k=1
   * and k=4, giving "-1 234 567.89".
   */
  private StringBuffer groupDigits(StringBuffer toGroup, StringBuffer appendTo) {
    StringBuilder digits = new StringBuilder();
    int i = 0;

    while ((i < toGroup.length()) && (!Character.isDigit(toGroup.charAt(i))))
      appendTo.append(toGroup.charAt(i++));
    while ((i < toGroup.length()) && (Character.isDigit(toGroup.charAt(i)))) {
      digits.append(toGroup.charAt(i++));
    }

    for (int k = 0; k < digits.length(); k++) {
      if ((k != 0) && ((digits.length() - k) % 3 == 0)) {
        appendTo.append(' ');
      }
      appendTo.append(digits.charAt(k));
    }

    for (int u = i; u < toGroup.length(); u++) {
      appendTo.append(toGroup.charAt(u));
    }
    return appendTo;
  }

  @Override
  public String parse(String source, ParsePosition pos) {
    // Spaces after the start index are removed before the parent parses the text. The loop then
    // walks the original string, skipping spaces, so that the parent's end index maps onto the
    // original string. For "1 234" from 0, the parent ends at 4 in "1234", and the walk moves k to
    // 5.
    String part1 = source.substring(0, pos.getIndex());
    String part2 = source.substring(pos.getIndex()).replace(" ", "");

    String res = super.parse(part1 + part2, pos);
    int k = part1.length();
    for (int n = part1.length(); n < pos.getIndex(); n++) {
      while (source.charAt(k) == ' ')
        k++;
      k++;
    }
    pos.setIndex(k);
    return res;
  }
}
