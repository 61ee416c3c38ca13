/*
 * Orders acquiring operations by their two dates and then by amount. byXprocFirst picks xprocDate
 * or transDate as the primary key, and the other date only breaks ties. The owner passed to the
 * constructor is stored but not read by compare.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.AquiringOperation;

import java.util.Comparator;

class OperationComparator implements Comparator {
  private boolean byXprocFirst;
  final AcquiringOperationsLoader owner;

  OperationComparator(AcquiringOperationsLoader owner, boolean byXprocFirst) {
    this.owner = owner;
    this.byXprocFirst = byXprocFirst;

  }

  @Override
  public int compare(Object lObj, Object rObj) {
    AquiringOperation lOper = (AquiringOperation) lObj;
    AquiringOperation rOper = (AquiringOperation) rObj;

    int result;
    if (byXprocFirst) {
      result = lOper.xprocDate.compareTo(rOper.xprocDate);
      if (result == 0) result = lOper.transDate.compareTo(rOper.transDate);
    } else {
      result = lOper.transDate.compareTo(rOper.transDate);
      if (result == 0) result = lOper.xprocDate.compareTo(rOper.xprocDate);
    }

    // Two operations compare as equal only when both dates and the amount match.
    if (result == 0) result = lOper.amount.compareTo(rOper.amount);
    return result;
  }
}
