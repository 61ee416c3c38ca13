/*
 * Orders AccountOperation objects by partial-payment number: null sorts before non-null, two nulls
 * are equal, and other values are parsed as integers and compared through
 * DocField.compareNullable.
 */
package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

final class AccountOperationComparator2 implements Comparator {

    public int compareByPartialPay(AccountOperation o1, AccountOperation o2) {
        if (o1.zzzzzzNumPartialPay == null) {
            return o2.zzzzzzNumPartialPay == null ? 0 : -1;
        }
        if (o2.zzzzzzNumPartialPay == null) {
            return 1;
        }
        // Integer.parseInt throws NumberFormatException for a non-numeric value such as "1a", so
        // one bad operation aborts the whole sort.
        return DocField.compareNullable(Integer.parseInt(o1.zzzzzzNumPartialPay),
                Integer.parseInt(o2.zzzzzzNumPartialPay));
    }

    public int compare(Object o1, Object o2) {
        return compareByPartialPay(((AccountOperation) o1), ((AccountOperation) o2));
    }
}
