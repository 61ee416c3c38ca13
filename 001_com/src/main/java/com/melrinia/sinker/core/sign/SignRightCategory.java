/*
 * Lists the categories of signing rights, each with a signature count, whether settings are taken
 * by account, a display text, and three flags for payment, mixed and non-payment documents. A
 * count of -1 marks a variable count, and -2 marks the special last category. valueOf(int,
 * boolean) recovers a constant from a stored count and account flag.
 */
package com.melrinia.sinker.core.sign;

/** Тип прав по подписи документа, поставленного на подпись. */
public enum SignRightCategory {
    /**
     * Flags per constant: NO is non-payment only; BY_ACCOUNT is payment and mixed; the numbered
     * and variable by-account constants are mixed only; FIXED and VARIABLE carry all three; the -2
     * category carries none and has an empty description.
     */
    NO(0, false, "Нет", false, false, true),
    BY_ACCOUNT(0, true, "По счету", true, true, false),
    BY_ACCOUNT_1(1, true, "1 / По счету", false, true, false),
    BY_ACCOUNT_2(2, true, "2 / По счету", false, true, false),
    BY_ACCOUNT_3(3, true, "3 / По счету", false, true, false),
    BY_ACCOUNT_4(4, true, "4 / По счету", false, true, false),
    BY_ACCOUNT_5(5, true, "5 / По счету", false, true, false),
    BY_ACCOUNT_6(6, true, "6 / По счету", false, true, false),
    BY_ACCOUNT_7(7, true, "7 / По счету", false, true, false),
    BY_ACCOUNT_8(8, true, "8 / По счету", false, true, false),
    BY_ACCOUNT_VARIABLE(-1, true, "Переменное / По счету", false, true, false),
    FIXED_1(1, false, "1", true, true, true),
    FIXED_2(2, false, "2", true, true, true),
    FIXED_3(3, false, "3", true, true, true),
    FIXED_4(4, false, "4", true, true, true),
    FIXED_5(5, false, "5", true, true, true),
    FIXED_6(6, false, "6", true, true, true),
    FIXED_7(7, false, "7", true, true, true),
    FIXED_8(8, false, "8", true, true, true),
    VARIABLE(-1, false, "Переменное", true, true, true),
    DIFFERENT_CHILDREN_NUMBER_SIGNATURES(-2, false, "", false, false, false);


    private final int signNum;
    private final boolean byAccount;
    private final String description;
    private final boolean payment;
    private final boolean mixed;
    private final boolean nonPayment;

    private SignRightCategory(int signNum, boolean byAccount, String description, boolean payment, boolean mixed,
                              boolean nonPayment) {
        this.signNum = signNum;
        this.byAccount = byAccount;
        this.description = description;
        this.payment = payment;
        this.mixed = mixed;
        this.nonPayment = nonPayment;
    }

    /**
     * Every (signNum, byAccount) pair is unique among the constants, so the scan is unambiguous:
     * (0, false) gives NO and (0, true) gives BY_ACCOUNT. Pairs such as (9, true) or (-2, true)
     * throw IllegalArgumentException.
     */
    public static SignRightCategory valueOf(int signNum, boolean byAccount) {
        for (SignRightCategory signRightCategory : values()) {
            if (signNum == signRightCategory.getSignNum() && byAccount == signRightCategory.isByAccount()) {
                return signRightCategory;
            }
        }
        throw new IllegalArgumentException("Не найдена категория права подписи документа с signNum = " +
                signNum + ", byAccount = " + byAccount);
    }

    /**
     * Целочисленное представление типа прав подписи документа
     */
    public final int getSignNum() {
        return signNum;
    }

    /**
     * Возвращает true, если права подписи настраиваются "по счету"
     */
    public final boolean isByAccount() {
        return byAccount;
    }

    public final String getDescription() {
        return description;
    }

    public final boolean isPayment() {
        return payment;
    }

    public final boolean isMixed() {
        return mixed;
    }

    public final boolean isNonPayment() {
        return nonPayment;
    }
}
