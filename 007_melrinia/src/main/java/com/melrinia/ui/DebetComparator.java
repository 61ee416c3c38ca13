/*
 * Orders account operations by debit amount, leaving null handling to DocField.compareNullable;
 * any argument that is not an AccountOperation fails the cast in compare.
 */
package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

final class DebetComparator implements Comparator {
   public int compareDebet(AccountOperation first, AccountOperation second) {
      return DocField.compareNullable(first.debit, second.debit);
   }

   public int compare(Object first, Object second) {
      return this.compareDebet((AccountOperation)first, (AccountOperation)second);
   }
}
