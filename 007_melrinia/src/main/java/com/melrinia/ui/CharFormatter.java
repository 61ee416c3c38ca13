/*
 * Formats and parses a digit field split into groups by dots; parsing takes at most three groups
 * from the text the superclass recognises and advances the position past them.
 */
package com.melrinia.ui;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.StringTokenizer;

//Formatter for single field representing digital sequence,
//     separated by some delimiter (tipacally - a dot)

public class CharFormatter extends CharMaskFormat {
  public CharFormatter(char sep) {
    super("0123456789"+sep, 10);
    setInverted(true);
  }

  @Override
  public StringBuffer replaceChars(String inBuffer, StringBuffer buffer,
                                   FieldPosition fp) {
    buffer = new StringBuffer(inBuffer);
    int len = inBuffer.length();
    // A dot is appended only at lengths 2 and 5, so "12" becomes "12." and "12345" becomes
    // "12345.".
    if ((len == 2) || (len == 5))
      inBuffer += ".";
    return new StringBuffer(inBuffer);
  }

  @Override
  public String parseTokenAt(String text, ParsePosition position) {
    int index = position.getIndex();
    int result = index;
       
    String parsedText = super.parseTokenAt(text, position);
    StringTokenizer tok = new StringTokenizer(parsedText, ".");
    int i = 0;
    
    // Only the first two groups are cut to two characters: for "12345" result advances 2 and i
    // ends at 1, adding no separator, so "12" is taken; "12.34" gives 2 + 2 + 1 = 5.
    while (tok.hasMoreTokens() && i <= 2) {
      String tokstr = tok.nextToken();
      if ((tokstr.length() > 2) && (i != 2)) {
        result += 2;
        i++;
        break;
      } else 
        result += tokstr.length();

      i++;
    }

    result += (i - 1);

    // With no tokens i stays 0 and result drops one below index, which this restores.
    if (result < index) result = index;

    position.setIndex(result);
    return text.substring(index, result);
  }
}
