package com.melrinia.ui;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

final class PaymentPurposeComparator implements Comparator {

    /**
     * Orders operations by payment purpose, with null handled by DocField.compareNullable.
     */
    public int comparePurpose(AccountOperation first, AccountOperation anotherOne) {
        return DocField.compareNullable(first.paymentPurpose, anotherOne.paymentPurpose);
    }

    public int compare(Object obj, Object obj1) {
        return comparePurpose(((AccountOperation) obj), (AccountOperation) obj1);
    }
}
