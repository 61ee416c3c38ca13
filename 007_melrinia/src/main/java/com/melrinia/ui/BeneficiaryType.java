package com.melrinia.ui;

/**
 * Fields of a beneficiary record in the reference export, in output order. Each code is the
 * record key the value is read from; the constant name is the written label.
 */
enum BeneficiaryType {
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
    PAYMENT_DETAILS("21");    // Назначение платежа

    private final String code;

    BeneficiaryType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
