/*
 * Pairs a field map with a row iterator; the same iterator is returned each time, so reading the
 * rows consumes them for every caller.
 */
package com.melrinia.ui;

import java.util.Iterator;
import java.util.Map;

public class ExportData {
   private final Map fields;
   private final Iterator rows;

   public ExportData(Map fields, Iterator rows) {
      this.fields = fields;
      this.rows = rows;
   }

   public Map getFields() {
      return fields;
   }

   public Iterator getRows() {
      return rows;
   }
}
