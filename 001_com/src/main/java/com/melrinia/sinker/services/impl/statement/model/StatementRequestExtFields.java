/*
 * Holds the extra optional filters that StatementRequest can carry in its extendedFilter field.
 * These are amount bounds, correspondent details, operation type, document number, a charge KBK
 * value, operation details, a reference, and the efName, efOperand and efValue strings. Every
 * field is a String with a plain getter and setter and is null until set.
 */
package com.melrinia.sinker.services.impl.statement.model;

public class StatementRequestExtFields {
    /**
     * minAmount and maxAmount are strings, not numbers. Nothing here parses them or checks that
     * minAmount does not exceed maxAmount, so a value such as "1 000,50" is stored unchanged and
     * its format is left to the code that reads it.
     */
    private String minAmount;
    private String maxAmount;
    private String correspondentName;
    private String correspondentBankBic;
    private String correspondentAccount;
    private String correspondentInn;
    private String operationType;

    private String numDoc;

    /**
     * This chargeKbk is a filter value held in the request, separate from the per-operation
     * chargeKbk that StatementOperationChargeFields reads.
     */
    private String chargeKbk;
    private String operationDetails;

    /**
     * efName, efOperand and efValue are set through three independent setters. The class does not
     * require that they be set together, so a reader may find any of them null while the others
     * are set.
     */
    private String efName;
    private String efOperand;
    private String efValue;

    private String reference;

    public String getMinAmount() {
        return minAmount;
    }

    public void setMinAmount(String minAmount) {
        this.minAmount = minAmount;
    }

    public String getMaxAmount() {
        return maxAmount;
    }

    public void setMaxAmount(String maxAmount) {
        this.maxAmount = maxAmount;
    }

    public String getCorrespondentName() {
        return correspondentName;
    }

    public void setCorrespondentName(String correspondentName) {
        this.correspondentName = correspondentName;
    }

    public String getCorrespondentBankBic() {
        return correspondentBankBic;
    }

    public void setCorrespondentBankBic(String correspondentBankBic) {
        this.correspondentBankBic = correspondentBankBic;
    }

    public String getCorrespondentAccount() {
        return correspondentAccount;
    }

    public void setCorrespondentAccount(String correspondentAccount) {
        this.correspondentAccount = correspondentAccount;
    }

    public String getCorrespondentInn() {
        return correspondentInn;
    }

    public void setCorrespondentInn(String correspondentInn) {
        this.correspondentInn = correspondentInn;
    }

    public String getOperationType() {
        return operationType;
    }

    public void setOperationType(String operationType) {
        this.operationType = operationType;
    }

    public String getNumDoc() {
        return numDoc;
    }

    public void setNumDoc(String numDoc) {
        this.numDoc = numDoc;
    }

    public String getChargeKbk() {
        return chargeKbk;
    }

    public void setChargeKbk(String chargeKbk) {
        this.chargeKbk = chargeKbk;
    }

    public String getOperationDetails() {
        return operationDetails;
    }

    public void setOperationDetails(String operationDetails) {
        this.operationDetails = operationDetails;
    }

    public String getEfName() {
        return efName;
    }

    public void setEfName(String efName) {
        this.efName = efName;
    }

    public String getEfOperand() {
        return efOperand;
    }

    public void setEfOperand(String efOperand) {
        this.efOperand = efOperand;
    }

    public String getEfValue() {
        return efValue;
    }

    public void setEfValue(String efValue) {
        this.efValue = efValue;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }
}
