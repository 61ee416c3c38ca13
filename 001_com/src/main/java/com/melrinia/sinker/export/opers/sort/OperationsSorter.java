/*
 * Maps each short field code in the sort setting to a comparator over one AccountOperation field.
 * OpersComparatorFactory finds an entry by matching getId against the text after the direction
 * sign, and it negates the result for descending order. Every field comparator except NPP and AC
 * goes through compareNullsFirst. A null field therefore sorts before any value, and two nulls
 * compare equal.
 */
package com.melrinia.sinker.export.opers.sort;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

public enum OperationsSorter {
    DOC_NUM("ND", (o1, o2) -> compareNullsFirst(o1.documentNumber, o2.documentNumber)),
    OPER_DATE("OD", (o1, o2) -> compareNullsFirst(o1.date, o2.date)),
    DEBET("D", (o1, o2) -> compareNullsFirst(o1.debit, o2.debit)),
    CREDIT("C", (o1, o2) -> compareNullsFirst(o1.credit, o2.credit)),
    OPER_CODE("OC", (o1, o2) -> compareNullsFirst(o1.operationCode, o2.operationCode)),
    CORR_ACC("CA", (o1, o2) -> compareNullsFirst(o1.corrAcc, o2.corrAcc)),
    CORR("CN", (o1, o2) -> compareNullsFirst(o1.corrName, o2.corrName)),
    DATE_DOC("DD", (o1, o2) -> compareNullsFirst(o1.documentDate, o2.documentDate)),
    /**
     * Always returns 0, so an AC key never changes the order. In a chained setting it leaves the
     * decision to the next key.
     */
    ACCOUNT("AC", (o1, o2) -> 0),
    CORR_INN("CI", (o1, o2) -> compareNullsFirst(o1.corrInn, o2.corrInn)),
    CORR_BANK("CBN", (o1, o2) -> compareNullsFirst(o1.corrBankName, o2.corrBankName)),
    CORR_BANK_BIC("CBB", (o1, o2) -> compareNullsFirst(o1.corrBankBic, o2.corrBankBic)),
    CORR_BANK_ACC("CBA", (o1, o2) -> compareNullsFirst(o1.corrBankAcc, o2.corrBankAcc)),
    CBC("CK", (o1, o2) -> compareNullsFirst(o1.chargeKbk, o2.chargeKbk)),
    CODE("CODE", (o1, o2) -> compareNullsFirst(o1.zzzzzzzzzzzCode, o2.zzzzzzzzzzzCode)),
    REZ_FIELD("RF", (o1, o2) -> compareNullsFirst(o1.rezField, o2.rezField)),
    CONDITION("NP", (o1, o2) -> compareNullsFirst(o1.paymentPurpose, o2.paymentPurpose)),
    /**
     * Reads paymentPurpose, the same field as NP, so REF and NP give the same order.
     */
    REFERENCE("REF", (o1, o2) -> compareNullsFirst(o1.paymentPurpose, o2.paymentPurpose)),

    NUM_PARTIAL_PAY("NPP", (o1, o2) -> {
        // Nulls sort first, matching compareNullsFirst; a non-null value that is not a decimal integer makes
        // parseInt throw NumberFormatException during sorting.
        if (o1.zzzzzzNumPartialPay == null && o2.zzzzzzNumPartialPay == null) {
            return 0;
        } else if (o1.zzzzzzNumPartialPay == null) {
            return -1;
        } else if (o2.zzzzzzNumPartialPay == null) {
            return 1;
        }

        // Both values are non-null here. Comparing the parsed ints puts "9" before "10", where
        // string comparison would put "10" first.
        return compareNullsFirst(Integer.parseInt(o1.zzzzzzNumPartialPay), Integer.parseInt(o2.zzzzzzNumPartialPay));
    }),

    /**
     * Поле для сортировки "Код назначения платежа"
     */
    CODE_PURPOSE("CODE_PURPOSE", (o1, o2) -> compareNullsFirst(o1.zzzzzzzzzzzzzzzCodePurpose, o2.zzzzzzzzzzzzzzzCodePurpose));

    /**
     * Compared with equals, so case matters: "nd" matches no constant and the factory throws.
     */
    private final String id;
    private final Comparator<AccountOperation> comparator;

    OperationsSorter(String id, Comparator<AccountOperation> comparator) {
        this.id = id;
        this.comparator = comparator;
    }

    final String getId() {
        return id;
    }

    final Comparator<AccountOperation> getComparator() {
        return comparator;
    }

    /**
     * Raw Comparable: both arguments come from the same field, so compareTo sees matching types.
     * The identity check also covers the case where both values are null.
     */
    private static int compareNullsFirst(Comparable value1, Comparable value2) {
        if (value1 == value2) {
            return 0;
        } else if (value1 == null) {
            return -1;
        } else if (value2 == null) {
            return 1;
        } else {
            return value1.compareTo(value2);
        }
    }
}
