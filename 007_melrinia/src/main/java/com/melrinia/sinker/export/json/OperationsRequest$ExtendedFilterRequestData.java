package com.melrinia.sinker.export.json;

/**
 * Optional extended filter for an operations request; the amounts are kept as strings and none of
 * the fields is validated here.
 */
public class OperationsRequest$ExtendedFilterRequestData {
    public String amountFrom;
    public String amountTo;
    public String corrName;
    public String corrBankBic;
    public String corrAcc;
    public String corrInn;
    public String docNum;
    public String chargeKbk;
    public String operDetails;
    public String efName;
    public String efValue;
    public String efOperand;
    public String operType;

    public OperationsRequest$ExtendedFilterRequestData() {
    }
}
