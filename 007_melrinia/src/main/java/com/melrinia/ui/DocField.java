/*
 * Ties each sortable document field to a short code and a comparator instance created once when
 * the enum loads. The code and comparator are readable only inside this package, and
 * compareNullable is a shared helper for ordering values that may be null.
 */
package com.melrinia.ui;

import java.util.Comparator;

public enum DocField {
    DOC_NUM("ND", new DocNumComparator()),
    OPER_DATE("OD", new DateComparator()),
    DEBET("D", new DebetComparator()),
    CREDIT("C", new CreditComparator()),
    OPER_CODE("OC", new OperCodeComparator()),
    CORR_ACC("CA", new CorrAccComparator()),
    CORR("CN", new CorrComparator()),
    DATE_DOC("DD", new OperationDateComparator()),
    ACCOUNT("AC", new UnorderedOperationComparator()),

    CORR_INN("CI", new CorrInnComparator()),
    CORR_BANK("CBN", new CorrBankComparator()),
    CORR_BANK_BIC("CBB", new CorrBankBicComparator()),
    CORR_BANK_ACC("CBA", new OperationCorrBankAccComparator()),
    CBC("CK", new ChargeKbkComparator()),
    CODE("CODE", new AccountOperationCodeComparator()),

    CONDITION("NP", new PaymentPurposeComparator()),

    REFERENCE("REF", new ReferenceComparator()),
    NUM_PARTIAL_PAY("NPP", new AccountOperationComparator2());

    private final String code;
    private final Comparator comparator;

    DocField(String code, Comparator comparator) {
        this.code = code;
        this.comparator = comparator;
    }

    String getCode() {
        return code;
    }

    Comparator getComparator() {
        return comparator;
    }

    /**
     * The same reference, including two nulls, gives 0; otherwise null sorts first, so
     * compareNullable(null, "A") is -1 and compareNullable("A", null) is 1.
     */
    static int compareNullable(Comparable left, Comparable right) {
        if (left == right) return 0;
        else if (left == null) return -1;
        else if (right == null) return 1;
        else return left.compareTo(right);
    }

}
