/*
 * Maps hyphenated names to script identifiers and back, prefixing reserved words with two
 * underscores, and turns Rhino script values into plain Java objects. fromSafeName reverses
 * toSafeName for lowercase names such as "font-size" ↔ "fontSize" and "new" ↔ "__new".
 */
package com.melrinia.ui;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

import java.math.BigDecimal;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts between hyphenated names and camel-case script-safe names.
 */
public class JsNames {
  public final static String[] RESERVED_WORDS = new String[] {
    "break", "else", "new", "var", "case", "finally", "return", "void",
    "catch", "for", "switch", "while", "continue", "function", "this",
    "with", "default", "if", "throw", "delete", "in", "try", "do",
    "instanceof", "typeof"
  };
  
  /**
   * StringTokenizer skips empty segments, so repeated or trailing dashes vanish, e.g. "a--b-"
   * becomes "a_b".
   */
  static String dashesToUnderscores(String dashed) {
    if(dashed.indexOf('-') > -1) {
      StringBuffer buf = new StringBuffer();
      StringTokenizer tokenizer = new StringTokenizer(dashed, "-");
      while(tokenizer.hasMoreTokens()) {
        if(buf.length() > 0) {
          buf.append('_');
        }
        buf.append(tokenizer.nextToken());
      }
      dashed = buf.toString();
    }
    
    return dashed;
  }
  
  static String fromSafeName(String safe) {
    // Only a prefixed reserved word returns early, e.g. "__new" gives "new"; other prefixed names
    // continue without the underscores.
    if(safe.startsWith("__")) {
      safe = safe.substring(2);
      for (int i = 0; i < RESERVED_WORDS.length; i++) {
        if(RESERVED_WORDS[i].equals(safe)) {
          return safe;
        }
      }
    }

    // Inserts a dash at each lower-to-upper boundary, so "fontSize" becomes "font-size" after
    // lowercasing.
    Pattern p = Pattern.compile("([a-z])([A-Z])");
    Matcher m = p.matcher(safe);
    safe = m.replaceAll("$1-$2");
    return safe.toLowerCase();
  }
  
  public static String toSafeName(String name) {
    // Reserved words are escaped and returned without camel-casing.
    for (int i = 0; i < RESERVED_WORDS.length; i++) {
      if(RESERVED_WORDS[i].equals(name)) {
        return "__" + name;
      }
    }
    if(name.indexOf('-') > -1) {
      // Lowercasing first makes "Font-SIZE" become "fontSize".
      name = name.toLowerCase();
      StringBuffer buf = new StringBuffer();
      StringTokenizer tokenizer = new StringTokenizer(name, "-");
      while(tokenizer.hasMoreTokens()) {
        String next = tokenizer.nextToken();
        if(buf.length() == 0) {
          buf.append(next);
        } else {
          buf.append(next.substring(0, 1).toUpperCase());
          buf.append(next.substring(1));
        }
      }
      name = buf.toString();
    }

    return name;
  }

  public static Object toPlainValue(Object value) {
    if(value instanceof Undefined) {
      return null;
    }
    if(value instanceof Wrapper) {
      return ((Wrapper)value).unwrap();
    }
    if(value instanceof Double) {
      // NaN and infinities have no BigDecimal form, so they stay Double.
      if(((Double)value).isNaN() || ((Double)value).isInfinite()) {
        return value;
      }
      // Going through toString keeps the short decimal text, so 0.1 stays 0.1 instead of the long
      // binary expansion of the double.
      return new BigDecimal(((Double)value).toString());
    }
    if(value instanceof NativeArray) {
      // Elements are copied unconverted; nested arrays or wrappers are not unwrapped.
      Object[] arr = ((NativeArray)value).toArray();
      Vector list = new Vector(arr.length);
      for (int i = 0; i < arr.length; i++) {
        list.addElement(arr[i]);
      }
      return list;
    }

    return value;
  }
}
