package com.melrinia.ui;

/**
 * Lists transfer-related fields, such as correspondent data, the amount bounds, the document
 * number and the extra-field entries.
 */
public enum TransferField {
    CORR_NAME,
    CORR_BANK_BIC,
    CORR_ACC,
    CORR_INN,
    AMOUNT_FROM,
    AMOUNT_TO,
    DOC_NUM,
    CHARGE_KBK,
    OPER_DETAILS,
    OPER_TYPE,
    EF_NAME,
    EF_VALUE,
    EF_OPERAND
}
