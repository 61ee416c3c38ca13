/*
 * Maps each merchant-operation export column to the key its value has in the report row maps, and
 * the CSV preparers look values up through getReportFieldName. Most constants use their own name
 * as the key, but a few differ, so lookups must go through the getter rather than name().
 */
package com.melrinia.ibank.export.machine.sbp;

public enum MerchantOperationsExportFields {
    MERCHANT_NAME("MERCHANT_NAME"),
    BEGIN_DATE("BEGIN_DATE"),
    END_DATE("END_DATE"),
    INCOME_SUM("INCOME_SUM"),
    EXPENSE_SUM("EXPENSE_SUM"),
    SALDO("SALDO"),
    CLN_ACCOUNT_ID("ACCOUNT_ID"),
    CLIENT_ACCOUNT_BY_ID("CLIENT_ACCOUNT_BY_ID"),
    CLN_ACC("CLN_ACC"),
    ACCOUNT_CATEGORY("ACCOUNT_CATEGORY"),
    OPER_DATE("OPER_DATE"),
    OPER_TYPE("OPER_TYPE"),
    OPER_AMOUNT("OPER_AMOUNT"),
    NUM_DOC("NUM_DOC"),
    SBP_CORR_NUMBER("SBP_CORR_NUMBER"),
    CORR_NAME("CORR_NAME"),
    CORR_ACC("CORR_ACC"),
    CORR_BANK_BIC("CORR_BANK_BIC"),
    CORR_BANK_NAME("CORR_BANK_NAME"),
    CORR_BANK_ACC("CORR_BANK_ACC"),
    OPER_INCOME("INCOME"),
    OPER_EXPENSE("EXPENSE"),
    NOTE_PAYMENT("NOTE_PAYMENT"),
    CLN_NAME("CLN_NAME");


    MerchantOperationsExportFields(String reportFieldName) {
        this.reportFieldName = reportFieldName;
    }

    private String reportFieldName;

    public final String getReportFieldName() {
        return reportFieldName;
    }
}
