/*
 * Payment field keys. Each carries a string code equal to its declaration position, from "0" for
 * RCPT_INN to "16" for CODE.
 */
package com.melrinia.ui;

enum PaymentField {
    RCPT_INN("0"),
    RCPT_NAME("1"),
    RCPT_ACCOUNT("2"),
    RCPT_BANK_BIC("3"),
    PAYMENT_DETAILS("4"),
    IS_CHARGE("5"),
    CHARGE_CREATOR("6"),
    CHARGE_KBK("7"),
    CHARGE_OKATO("8"),
    CHARGE_BASIS("9"),
    CHARGE_PERIOD("10"),
    CHARGE_NUM_DOC("11"),
    CHARGE_DATE_DOC("12"),
    CHARGE_TYPE("13"),
    NOTE("14"),
    RCPT_KPP("15"),
    CODE("16");

    private final String code;

    PaymentField(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
