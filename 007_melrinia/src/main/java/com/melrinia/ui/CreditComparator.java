/*
 * Orders AccountOperation objects by their credit, leaving null handling to
 * DocField.compareNullable. Arguments of any other type raise ClassCastException in compare.
 */
package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

final class CreditComparator
        implements Comparator {
    public int compareCredit(AccountOperation operation1, AccountOperation operation2) {
        return DocField.compareNullable(operation1.credit, operation2.credit);
    }

    public int compare(Object o1, Object o2) {
        AccountOperation operation1 = (AccountOperation) o1;
        AccountOperation operation2 = (AccountOperation) o2;
        return compareCredit(operation1, operation2);
    }
}
