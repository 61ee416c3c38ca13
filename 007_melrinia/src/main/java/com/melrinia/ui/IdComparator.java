/*
 * Comparator that returns 0 only for two ReportNode objects with equal positions; every other
 * pair, in either order, compares as 1.
 */
package com.melrinia.ui;

import java.util.Comparator;

class IdComparator implements Comparator {
   final DoubleClickHandler handler;
   
   IdComparator(DoubleClickHandler handler) {
      this.handler = handler;
   }
   
   public int compare(Object arg0, Object arg1) {
      if (!(arg0 instanceof ReportNode)) return 1;
      if (!(arg1 instanceof ReportNode)) return 1;
      ReportNode m0 = (ReportNode)arg0;
      ReportNode m1 = (ReportNode)arg1;
      if (m0.getPosition() == m1.getPosition()) return 0;
      return 1;
   }
}
