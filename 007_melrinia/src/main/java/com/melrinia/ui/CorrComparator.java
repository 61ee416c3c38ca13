/*
 * Orders AccountOperation objects by corrName through DocField.compareNullable; compare casts both
 * arguments, so other types throw ClassCastException.
 */
package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

final class CorrComparator implements Comparator {

    public int compareByCorrName(AccountOperation o1, AccountOperation o2) {
        return DocField.compareNullable(o1.corrName, o2.corrName);
    }

    public int compare(Object o, Object o1) {
        return compareByCorrName((AccountOperation)o, (AccountOperation)o1);
    }
}
