/*
 * Flattens one Content row from the budget item operations loader into read-only string fields for
 * the response.
 */
package com.melrinia.sinker.services.impl.report.model;

import com.melrinia.sinker.web.protocol.Content;

public class BudgetItemOperationsDetail {
    private final String docId;
    private final String operDate;
    private final String docDate;
    private final String operCode;
    private final String numDoc;
    private final String recipient;
    private final String code;
    private final String amount;
    private final String docStatus;
    private final String rcptBankBic;
    private final String rcptBankName;
    private final String rcptAccount;

    /**
     * Each field is copied from a fixed Content key, and several names differ from their keys.
     * docDate reads DATE_DOC, operCode reads DOC_TYPE, docStatus reads ST, and the rcpt fields
     * read RECIPIENT_BANK_BIC, RECIPIENT_BANK_NAME and RECIPIENT_ACCOUNT. Values are kept as the
     * loader supplies them, with no trimming or parsing.
     */
    public BudgetItemOperationsDetail(Content item) {
        this.docId = item.get("ID");
        this.operDate = item.get("OPER_DATE");
        this.docDate = item.get("DATE_DOC");
        this.operCode = item.get("DOC_TYPE");
        this.numDoc = item.get("NUM_DOC");
        this.recipient = item.get("RECIPIENT");
        this.code = item.get("CODE");
        this.amount = item.get("AMOUNT");
        this.docStatus = item.get("ST");
        this.rcptBankBic = item.get("RECIPIENT_BANK_BIC");
        this.rcptBankName = item.get("RECIPIENT_BANK_NAME");
        this.rcptAccount = item.get("RECIPIENT_ACCOUNT");
    }

    public String getDocId() {
        return docId;
    }

    public String getOperDate() {
        return operDate;
    }

    public String getDocDate() {
        return docDate;
    }

    public String getOperCode() {
        return operCode;
    }

    public String getNumDoc() {
        return numDoc;
    }

    public String getRecipient() {
        return recipient;
    }

    public String getCode() {
        return code;
    }

    public String getAmount() {
        return amount;
    }

    public String getDocStatus() {
        return docStatus;
    }

    public String getRcptBankBic() {
        return rcptBankBic;
    }

    public String getRcptBankName() {
        return rcptBankName;
    }

    public String getRcptAccount() {
        return rcptAccount;
    }
}
