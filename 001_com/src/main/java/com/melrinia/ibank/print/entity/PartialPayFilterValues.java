package com.melrinia.ibank.print.entity;

/**
 * Перечисление возможных комбинаций фильтров для операций частичной оплаты определенного типа.
 */
public enum PartialPayFilterValues {

    /* Список операций частичной оплаты:
     финансовые документы (с фильтром по коду операции и коду документа):
     -На оплату БД по входящей инкассовой операции
     16 / 2
     -На оплату БД по ВЭД (вход. инкассо)
     16 / 6
     -На оплату БД п/п
     16 / 1
     */

    INCOMING_PAYMENT_REQUEST("-1", "16", "2"),
    /**
     * Constants differ only by the document code; the operation type "-1" and operation code "16"
     * are shared.
     */
    INCOMING_ENCASHED_CONTRACT("-1", "16", "6"),
    PAYMENT("-1", "16", "1"),
    ;

    private final String operTypeValue;
    private final String operCodeValue;
    private final String payDocCipherValue;

    private PartialPayFilterValues(final String operTypeValue,
                                   final String operCodeValue,
                                   final String payDocCipherValue) {
        this.operTypeValue = operTypeValue;
        this.operCodeValue = operCodeValue;
        this.payDocCipherValue = payDocCipherValue;
    }

    /**
     * Strips an optional "doc/" prefix and upper-cases the rest to form the constant name, e.g.
     * "doc/payment" gives PAYMENT; an unmatched name makes valueOf throw IllegalArgumentException,
     * and a null docType throws NullPointerException.
     */
    public static PartialPayFilterValues getDocTypeFilter(final String docType) {
        final String enumName = docType.startsWith("doc/") ? docType.substring("doc/".length()) : docType;
        return valueOf(enumName.toUpperCase());
    }

    public final String getOperTypeValue() {
        return operTypeValue;
    }

    public final String getOperCodeValue() {
        return operCodeValue;
    }

    public final String getPayDocCipherValue() {
        return payDocCipherValue;
    }
}
