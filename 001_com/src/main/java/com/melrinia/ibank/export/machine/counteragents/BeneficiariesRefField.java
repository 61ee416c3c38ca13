package com.melrinia.ibank.export.machine.counteragents;

/**
 * Field ids are the map keys read from each exported row; the constant name becomes the written
 * label.
 */
public enum BeneficiariesRefField {
    /**
     * Ids run from "0" upward without gaps, and the declaration order sets the line order in the
     * output.
     */
    INTERMED_BNK_NAME("0"),    // Название банка-посредника
    INTERMED_BNK_BIC("1"),    // Код банка-посредника
    INTERMED_BNK_BIC_TYPE("2"),    // Тип кода банка-посредника
    INTERMED_BNK_COUNTRY_CODE("3"),    // Код страны банка-посредника
    INTERMED_BNK_COUNTRY("4"),    // Страна банка-посредника
    INTERMED_BNK_CITY("5"),    // Город банка-посредника
    INTERMED_BNK_ADDR("6"),    // Адрес банка-посредника

    RCPT_BNK_NAME("7"),    // Название банка получателя
    RCPT_BNK_ACCOUNT("8"),    // Счет банка получателя
    RCPT_BNK_BIC("9"),    // Код банка получателя
    RCPT_BNK_BIC_TYPE("10"),    // Тип кода банка получателя
    RCPT_BNK_COUNTRY_CODE("11"),    // Код страны банка получателя
    RCPT_BNK_COUNTRY("12"),    // Страна нахождения банка получателя
    RCPT_BNK_CITY("13"),    // Город банка получателя
    RCPT_BNK_ADDR("14"),    // Адрес банка получателя

    RCPT_NAME("15"),    // Название получателя
    RCPT_ACCOUNT("16"),    // Счет получателя
    RCPT_COUNTRY_CODE("17"),    // Код страны получателя
    RCPT_COUNTRY("18"),    // Страна нахождения получателя
    RCPT_CITY("19"),    // Город получателя
    RCPT_ADDR("20"),    // Адрес получателя

    /**
     * Last field of each beneficiary record; adding a constant after it appends a new line to
     * every record.
     */
    PAYMENT_DETAILS("21");    // Назначение платежа

    private final String fieldId;

    private BeneficiariesRefField(String fieldId) {
        this.fieldId = fieldId;
    }

    public final String getFieldId() {
        return fieldId;
    }

}
