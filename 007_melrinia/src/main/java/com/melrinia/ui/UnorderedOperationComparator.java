/*
 * Comparator that reports every pair of account operations as equal, so a stable sort keeps their
 * order; other argument types fail the cast.
 */
package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

final class UnorderedOperationComparator implements Comparator {
   public int compareOperations(AccountOperation ao0, AccountOperation ao1) {
      return 0;
   }

   public int compare(Object o0, Object o1) {
      return compareOperations(
         (AccountOperation)o0,
         (AccountOperation)o1);
   }
}
