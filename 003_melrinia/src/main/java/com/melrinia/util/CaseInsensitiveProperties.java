/*
 * A Properties table whose getProperty ignores key case, and whose printed form leaves out
 * credential and encoding entries.
 */
package com.melrinia.util;

import java.util.Enumeration;
import java.util.Properties;

class CaseInsensitiveProperties extends Properties {
  final Request outer;

  CaseInsensitiveProperties(Request request) {
    super();
    outer = request;
  }

  public String getProperty(String key) {
    // Only this table's own keys are scanned, so values held only in defaults are never found.
    // Among keys that differ only in case, whichever the enumeration yields first wins.
    Enumeration keys = keys();
    while (keys.hasMoreElements()) {
      String k = (String) keys.nextElement();
      if (k.equalsIgnoreCase(key))
        return super.getProperty(k);
    }
    return null;
  }

  // Leaves passwords, signatures and encodings out of the printed form
  public synchronized String toString() {
    int max = size() - 1;
    StringBuffer buf = new StringBuffer();
    Enumeration keys = keys();
    buf.append("{");
    int i = 0;
    while (keys.hasMoreElements()) {
      i++;
      Object key = keys.nextElement();
      if (key.equals("PASS") || key.equals("SIG") || key.equals("ENCODING")
              || key.equals("KEYPASS") || key.equals("Encoding"))
        continue;
      Object val = get(key);
      buf.append(key).append("=").append(val);
      // i counts every key, skipped ones included, so the comma is left off only after the last
      // key enumerated.
      if (i <= max)
        buf.append(", ");
    }
    buf.append("}");
    return buf.toString();
  }
}
