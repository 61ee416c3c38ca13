/*
 * Orders AccountOperation objects by paymentPurpose through DocField.compareNullable; compare
 * casts both arguments, so any other type throws ClassCastException.
 */
package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

final class PaymentPurposeComparator implements Comparator {
  public int comparePaymentPurpose(AccountOperation o1, AccountOperation o2) {
    return DocField.compareNullable(o1.paymentPurpose, o2.paymentPurpose);
  }

  public int compare(Object o1, Object o2) {
    return comparePaymentPurpose((AccountOperation) o1, (AccountOperation) o2);
  }
}
