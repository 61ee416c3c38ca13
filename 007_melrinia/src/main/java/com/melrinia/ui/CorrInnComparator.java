/*
 * Orders account operations by their corrInn field through DocField.compareNullable. compare casts
 * both raw arguments to AccountOperation, so any other element type fails with ClassCastException.
 */
package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

final class CorrInnComparator implements Comparator {
    public int compareOperations(final AccountOperation operation1,
                                 final AccountOperation operation2) {
        return DocField.compareNullable(operation1.corrInn, operation2.corrInn);
    }

    public int compare(final Object o1, final Object o2) {
        return compareOperations((AccountOperation) o1, (AccountOperation) o2);
    }
}
