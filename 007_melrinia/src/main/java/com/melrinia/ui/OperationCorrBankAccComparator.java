/*
 * Orders AccountOperation objects by their corrBankAcc field using DocField.compareNullable;
 * compare casts both arguments, so other types raise ClassCastException.
 */
package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

final class OperationCorrBankAccComparator implements Comparator {
    public int compareCorrBankAccount(AccountOperation v1, AccountOperation v2) {
        return DocField.compareNullable(v1.corrBankAcc, v2.corrBankAcc);
    }

    public int compare(Object v1, Object v2) {
        return compareCorrBankAccount((AccountOperation) v1, (AccountOperation) v2);
    }

}
