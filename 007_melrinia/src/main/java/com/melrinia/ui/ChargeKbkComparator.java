package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

/**
 * Orders account operations by chargeKbk; the null handling comes from
 * DocField.compareNullable. Arguments that are not AccountOperation throw
 * ClassCastException.
 */
final class ChargeKbkComparator implements Comparator {

   public int compare(Object o1, Object o2) {
      return compareByKbk((AccountOperation) o1, (AccountOperation) o2);
   }

   public int compareByKbk(AccountOperation op1, AccountOperation op2) {
      return DocField.compareNullable(op1.chargeKbk, op2.chargeKbk);
   }
}
