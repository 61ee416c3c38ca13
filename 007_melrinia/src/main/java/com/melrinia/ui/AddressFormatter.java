/*
 * Builds a one-line address from a document's fields. For each component in a fixed order, it
 * reads the field named by the caller's prefix plus the component key and skips blank values. It
 * puts a short label before the value where one is set and joins the parts with ", ".
 */
package com.melrinia.ui;

import com.melrinia.document.DocumentContent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddressFormatter {
  /**
   * Insertion order of this LinkedHashMap is the output order; a null value means the component is
   * printed without a label.
   */
  private final static Map LABELS = new LinkedHashMap();

  static {
    LABELS.put("POSTAL_INDEX", null);
    LABELS.put("COUNTRY", null);
    LABELS.put("REGION", null);
    LABELS.put("DISTRICT", null);
    LABELS.put("CITY", null);
    LABELS.put("SETTLEMENT", null);
    LABELS.put("STREET", null);
    LABELS.put("HOUSE_NUM", "д.");
    LABELS.put("BUILDING", "корп./стр.");
    LABELS.put("FLAT_NUM", "кв.");
  }

  private AddressFormatter() {
  }

  public static String format(String addressPrefix, DocumentContent content) {
    String value;
    List componentList = new ArrayList();
    for (Iterator componentItr =  LABELS.entrySet().iterator(); componentItr.hasNext(); ) {
      Map.Entry component = (Map.Entry) componentItr.next();
      value = content.getValueByName(addressPrefix + component.getKey());
      if (StringUtils.hasText(value)) {
        // With prefix "ADDR_", a value "12" read from ADDR_FLAT_NUM becomes "кв. 12", while a CITY
        // value passes unchanged.
        componentList.add(component.getValue() == null ? value : component.getValue() + " " + value);
      }
    }
    return StringUtils.join(componentList, ", ");
  }
}
