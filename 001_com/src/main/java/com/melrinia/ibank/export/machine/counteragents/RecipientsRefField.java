package com.melrinia.ibank.export.machine.counteragents;

/**
 * Ids "0".."16" are the keys read from each row map; the constant name becomes the written label.
 */
enum RecipientsRefField {
    RCPT_INN("0"),    // ИНН получателя
    RCPT_NAME("1"),    // Название получателя
    RCPT_ACCOUNT("2"),    // Счет получателя средств
    RCPT_BANK_BIC("3"),    // БИК банка получателя
    PAYMENT_DETAILS("4"),    // Назначение платежа

    /**
     * Charge fields sit between payment details and the note; their ids must stay unique.
     */
    IS_CHARGE("5"),    // Начисление
    CHARGE_CREATOR("6"),    // ПолучательНачислений
    CHARGE_KBK("7"),    // КБК
    CHARGE_OKATO("8"),    // ОКАТО
    CHARGE_BASIS("9"),    // ОснНалПлат
    CHARGE_PERIOD("10"),    // НалПлПер
    CHARGE_NUM_DOC("11"),    // НомерНалПлатНДок
    CHARGE_DATE_DOC("12"),    // ДатаНалПлатНДок
    CHARGE_TYPE("13"),    // ТипПлатежа

    NOTE("14"),    // Примечание

    RCPT_KPP("15"),    // КПП получателя

    CODE("16");    // Код

    private final String fieldId;

    private RecipientsRefField(String fieldId) {
        this.fieldId = fieldId;
    }

    public final String getFieldId() {
        return fieldId;
    }

}
