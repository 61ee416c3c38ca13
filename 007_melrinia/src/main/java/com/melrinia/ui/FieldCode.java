/*
 * Gives each client field the numeric string code that identifies it; codes run from 2 to 30 and
 * are all distinct, and several numbers in that range have no constant.
 */
package com.melrinia.ui;

public enum FieldCode {

    LAST_NAME("2"),
    FIRST_NAME("3"),
    PATRONYMIC("4"),
    ORGANIC_NUMBER("5"),
    BIRTH_DATE("6"),
    LAST_NAME_LATIN("7"),
    FIRST_NAME_LATIN("8"),
    STATUS("9"),
    IS_NONRESIDENT("10"),
    ACCOUNT("11"),
    CARD_NUMBER("12"),
    CARD_EXPIRE_MONTH("13"),
    CARD_EXPIRE_YEAR("14"),
    CARD_TYPE_CURRENCY_ID("15"),
    IDCARD_TYPE("16"),
    IDCARD_SERIAL("17"),
    IDCARD_NUMBER("18"),
    IDCARD_ISSUE_DATE("19"),
    IDCARD_ISSUER("20"),
    DEPARTMENT("21"),
    OCCUPATION("22"),
    COMMENTS("23"),
    CLIENT_ID("25"),
    PRIMARY_DOC_ID("27"),
    DEPARTMENT_CODE("30");

    private final String code;

    FieldCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
