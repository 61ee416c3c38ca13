/*
 * Maps a type name and a pattern string to a java.text.Format. "date" gives a DotDateFormat,
 * "text" and "fixed-text" give a CharToken, "number" gives a StringNumberFormat and "amount" gives
 * a GroupedNumberFormat. Patterns are split on ';' by StringTokenizer, which skips empty tokens,
 * so ";4" yields only "4". Any other type name raises IllegalArgumentException.
 */
package com.melrinia.text;

import java.text.Format;
import java.text.ParseException;
import java.util.StringTokenizer;

public class FormaterFactory {
  public static Format getFormater(String type, String pattern) throws ParseException,
      IllegalArgumentException {
    // Type names are matched exactly and case-sensitively, so "Date" is rejected.
    if (type.equals("date"))
      return constructDateFormat(pattern);
    if (type.equals("text"))
      return constructTextFormat(pattern, false);
    if (type.equals("fixed-text"))
      return constructTextFormat(pattern, true);
    if (type.equals("number"))
      return constructNumberFormat(pattern);
    if (type.equals("amount"))
      return constructAmountFormat(pattern);
    throw new IllegalArgumentException(new StringBuilder().append("Formater with name ")
        .append(type)
        .append(" not found.")
        .toString());
  }

  /**
   * The pattern has the form numPattern;precision, and precision defaults to 15 here. For example
   * "10d;4" becomes the pattern "10f" with precision 4.
   */
  private static Format constructAmountFormat(String pattern) throws ParseException {
    StringTokenizer strTokenizer = new StringTokenizer(pattern, ";");
    String numPattern = "";
    if (strTokenizer.hasMoreTokens()) {
      numPattern = strTokenizer.nextToken();
    }

    int prec = 15;

    // An empty pattern, or one made only of ';', leaves numPattern empty, so charAt(-1) throws
    // StringIndexOutOfBoundsException.
    if (numPattern.charAt(numPattern.length() - 1) == 'd') {
      numPattern = numPattern.substring(0, numPattern.length() - 1) + 'f';
    }

    if (strTokenizer.hasMoreTokens()) {
      // A precision token that is not numeric throws NumberFormatException.
      prec = new Integer(strTokenizer.nextToken()).intValue();
    }

    return new GroupedNumberFormat(numPattern, prec);
  }

  private static Format constructNumberFormat(String pattern) throws ParseException {
    StringTokenizer strTokenizer = new StringTokenizer(pattern, ";");
    String numPattern = "";
    if (strTokenizer.hasMoreTokens()) {
      numPattern = strTokenizer.nextToken();
    }

    // Same parsing as the amount format, except precision defaults to 0 and no digit grouping is
    // applied.
    int prec = 0;

    if (numPattern.charAt(numPattern.length() - 1) == 'd') {
      numPattern = numPattern.substring(0, numPattern.length() - 1) + 'f';
    }

    if (strTokenizer.hasMoreTokens()) {
      prec = new Integer(strTokenizer.nextToken()).intValue();
    }

    return new StringNumberFormat(numPattern, prec);
  }

  private static Format constructDateFormat(String pattern) throws ParseException {
    // Only a one-character pattern is accepted and passed to DotDateFormat; any other length
    // throws ParseException at offset 0.
    if (pattern.length() == 1) {
      return new com.melrinia.ui.DotDateFormat(pattern.charAt(0));
    }
    throw new ParseException("Данное правило не поддерживаетс date", 0);
  }

  /**
   * The pattern is gravity;text, and a leading '!' on the text sets inverted and is removed; for
   * example "1;!abc" gives gravity 1, text "abc", inverted. A missing part leaves gravity 0 or the
   * text empty, and a non-numeric first token throws NumberFormatException.
   */
  private static Format constructTextFormat(String pattern, boolean isFixed)
      throws ParseException {
    StringTokenizer strTokenizer = new StringTokenizer(pattern, ";");
    int gravity = 0;
    String patternStr = "";
    if (strTokenizer.hasMoreTokens()) {
      gravity = Integer.parseInt(strTokenizer.nextToken());
    }
    if (strTokenizer.hasMoreTokens()) {
      patternStr = strTokenizer.nextToken();
    }
    boolean inverse = false;
    if (patternStr.startsWith("!")) {
      inverse = true;
      patternStr = patternStr.substring(1);
    }
    com.melrinia.util.CharToken result = new com.melrinia.util.CharToken(patternStr, gravity);
    result.setInverted(inverse);
    result.setFixed(isFixed);
    return result;
  }
}
