/*
 * Builds a record's attributes from an XML element: two amount fields are parsed as decimals,
 * eleven text fields are copied as strings, and a marker image flags the record as new until
 * clearNew removes it. A hash over all non-null values is computed once in the constructor and is
 * returned as the record's value.
 */
package com.melrinia.ui;

import com.melrinia.util.XmlElement;

import java.awt.Image;
import java.math.BigDecimal;

public class FormRecord extends AbstractAttributes {

  /**
   * Loaded once for the class and shared by every record as the value stored under the NEW key.
   */
  private static Image pointImage =
    BundleLoader.loadImage(ClientTickerDialog.class, "rc/point.png");

  private static final String caKey = "CA";
  private static final String cnKey = "CN";
  private static final String ciKey = "CI";
  private static final String ckppKey = "CKPP";
  private static final String ocKey = "OC";

  private static final String ndKey = "ND";
  private static final String cbbKey = "CBB";
  private static final String cbaKey = "CBA";
  private static final String cbnKey = "CBN";
  private static final String dKey = "D";
  private static final String cKey = "C";

  private static final String npKey = "NP";

  private static final String newKey = "NEW";
  private static final String ddKey = "DD";

  // keys whose values are parsed as decimal amounts
  private static final String[] amountKeys =
    new String[] {
    dKey,
    cKey,
  };

  // keys whose values are stored as plain strings
  private static final String[] fieldKeys =
    new String[] {
    ndKey,
    caKey,
    cnKey,
    ciKey,
    ckppKey,
    ocKey,
    cbbKey,
    cbaKey,
    cbnKey,
    npKey,
    ddKey,
  };

  private Integer hash;

  private boolean newCleared = false;

  public FormRecord(XmlElement record) {
    int h = 0;

    for (int i = 0; i < amountKeys.length; i++) {
      String key = amountKeys[i];
      String xValue = readFirstValue(record, key);
      // An empty amount string is stored as null, and so is one that fails to parse: D = "12.50"
      // becomes BigDecimal 12.50, while "abc" is stored as null and adds nothing to the hash.
      Object value = xValue.length() != 0 ? parseDecimal(xValue) : null;
      attributes.put(key, value);
      if (value != null) {
        // The hash is an int sum that wraps on overflow, and BigDecimal hashing depends on scale,
        // so "1.0" and "1.00" contribute different values.
        h += value.hashCode();
      }
    }

    for (int i = 0; i < fieldKeys.length; i++) {
      String key = fieldKeys[i];
      String value = readFirstValue(record, key);
      attributes.put(key, value);
      if (value != null)
        h += value.hashCode();
    }

    attributes.put(newKey, pointImage);
    this.hash = new Integer(h);
  }

  @Override
  public Object getValue() {
    return hash;
  }

  /**
   * Drops the marker image and records that it was cleared; calling it again changes nothing
   * further.
   */
  public void clearNew() {
    attributes.put(newKey, null);
    newCleared = true;
  }

  public boolean isNewCleared() {
    return newCleared;
  }

  private static Object parseDecimal(String value) {
    BigDecimal result = null;

    try {
      result = new BigDecimal(value);
    }
    catch (NumberFormatException e) {
      result = null;
    }

    return result;
  }
}
