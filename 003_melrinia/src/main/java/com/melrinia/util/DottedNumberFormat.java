package com.melrinia.util;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.StringTokenizer;

/**
 * A format for numbers with dots.
 * At most three digits are taken between dots.
 */
public class DottedNumberFormat extends CharToken {

  public DottedNumberFormat() {
    super("0123456789.", 15);
    setInverted(true);
  }

  /**
   * Parses text from a string to produce an object.
   *
   * @param source the String to parse
   * @param pos    the position to start parsing at, on input
   * @return the parsed part of the source
   */
  @Override
  public String parse(String source, ParsePosition pos) {
    int result = pos.getIndex();
    int length = result;
    String str = super.parse(source, pos);
    StringTokenizer toker = new StringTokenizer(str, ".");
    int i;
    // Takes at most four dot-separated groups; a group longer than three digits counts only three
    // characters and stops the scan.
    for (i = 0; toker.hasMoreTokens() && i <= 3; i++) {
      String token = toker.nextToken();
      if (token.length() > 3) {
        length += 3;
        i++;
        break;
      } else {
        length += token.length();
      }
    }
    // Adds one character for each dot between the groups read, for example "12.345" gives 2 + 3 +
    // 1 = 6.
    length += i - 1;
    // With no groups read, i - 1 is negative, so the end is clamped to the start and an empty
    // string is returned.
    if (length < result) length = result;
    pos.setIndex(length);
    return source.substring(result, length);
  }

  /**
   * Formats a string to produce a string.
   *
   * @param text the string to format; a dot is appended when it ends
   *            with a complete group of three digits
   * @param buffer unused
   * @param pos unused
   * @return a new buffer with the formatted text
   */
  @Override
  public StringBuffer format(String text, StringBuffer buffer, FieldPosition pos) {
    String s = text;

    // Lengths 3, 7 and 11 mean a group of three has just been completed after zero, one or two
    // dots, so the next dot is added.
    if (s.length() == 3 ||
        s.length() == 7 ||
        s.length() == 11)
      s += ".";

    return new StringBuffer(s);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof DottedNumberFormat) {
      // Equality compares only the accepted characters and the maximum length.
      CharToken tok = (CharToken) obj;
      return (chars.equals(tok.chars) && maxLength == tok.maxLength);
    }
    return false;
  }
}
