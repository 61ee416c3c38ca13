/*
 * Holds one statement operation read from a Content record. The constructor copies dozens of
 * values out of the record by fixed string keys into final String fields. It builds the charge
 * fields from the same record, and builds a StatementSignInfo only when a KEY_ID value is present.
 * Nothing is parsed or checked, so amounts, dates and codes keep the text form the record carries.
 * After construction the object is read through plain getters, and no method of this class changes
 * its fields.
 */
package com.melrinia.sinker.services.impl.statement.model;

import com.melrinia.sinker.web.protocol.Content;

public class StatementResponseOperation {

    /**
     * Every field is final and is assigned exactly once in the constructor, so a new field needs
     * its own key lookup there or the class will not compile.
     */
    private final String account;
    private final String currency;
    private final String operationAmount;   // сумма операции в валюте счета
    private final String operationDate;     // дата операции
    private final String operationType;     // вид операции
    private final String valueDate;         // дата валютирования (списания)
    private final String incomeBankDate;    // дата поступления в банк плательщика
    private final String creditDate;        // дата зачисления
    private final String operationCode;     // код вида операции
    private final String numDoc;            // номер документа (счет)
    private final String dateDoc;           // дата документа (счета)
    private final String correspondentInn;  // ИНН корреспондента
    private final String correspondentKpp;  // КПП корреспондента
    private final String correspondentName; // наименование корреспондента
    private final String correspondentAccount; // счет корреспондента
    private final String correspondentBankBic; //БИК банка корреспондента
    private final String correspondentBankAcc; // счет в банке корреспондента
    private final String correspondentBankName; // наименование банка корресподента
    private final String operationDebet;    // дебет операции
    private final String operationCredit;   // кредит операции
    private final String operationRubAmount;   // сумма операции в рублях
    private final String paymentNote;       // назначение платежа
    /**
     * Unlike the other fields, this one is not taken from a single key: the constructor passes the
     * whole record to StatementOperationChargeFields, so the field is never null once the object
     * exists.
     */
    private final StatementOperationChargeFields chargeFields;  // поля платежа

    private final String operationId;   //ID операции
    /**
     * From here on the fields carry no note, and their meaning rests only on the key each one is
     * read from in the constructor, for example reserveField from RF and rest from REST.
     */
    private final String reserveField;
    private final String clientInn;
    private final String clientKpp;
    private final String clientName;
    private final String clientAccount;
    private final String clientBankBic;
    private final String clientBankAccount;
    private final String clientBankName;
    private final String operationHash;
    private final String budgetCode;
    private final String queue;
    private final String conditionPayType;
    private final String conditionPay;
    private final String paymentType;
    private final String enclosureDocId;
    private final String partialPayNumber;
    private final String payDocCipher;
    private final String payDocNumber;
    private final String payDocDate;
    private final String remainderAmount;
    private final String paymentDetails;
    private final String rate;
    private final String docAmount;
    private final String docCurrency;
    private final String reference;
    private final String creditDebt;
    private final String code;
    private final String rest;
    private final String operationUid;

    private final String paymentDate;
    private final String docId; //  Внешний идентификатор документа

    /**
     * Null when the record has no KEY_ID value; see makeSignInfo.
     */
    private final StatementSignInfo statementSignInfo;
    private final String codePurpose;

    /**
     * Reads each key once, in an order that differs from the field declarations. Each assignment
     * stands alone, so that order does not matter. A missing key is not rejected: the field simply
     * holds whatever get returns for it.
     */
    public StatementResponseOperation(Content responseOperation) {
        this.account = responseOperation.get("AC");
        this.currency = responseOperation.get("CUR");
        this.operationAmount = responseOperation.get("OPER_AMOUNT");
        this.operationDate = responseOperation.get("OD");
        this.operationType = responseOperation.get("OPER_TYPE");

        this.paymentDate = responseOperation.get("PD");
        this.valueDate = responseOperation.get("VD");
        this.incomeBankDate = responseOperation.get("IBD");
        this.creditDate = responseOperation.get("CD");
        this.operationCode = responseOperation.get("OC");

        // docId is read from IDD, separately from the document number and date, which come from ND
        // and DD just below.
        this.docId = responseOperation.get("IDD");

        this.numDoc = responseOperation.get("ND");
        this.dateDoc = responseOperation.get("DD");

        // Correspondent values use keys that begin with C (CI, CN, CA, CBB, CBA, CBN and, further
        // down, CKPP). The matching client values use keys that begin with U, such as UI, UN and
        // UA.
        this.correspondentInn = responseOperation.get("CI");
        this.correspondentName = responseOperation.get("CN");
        this.correspondentAccount = responseOperation.get("CA");
        this.correspondentBankBic = responseOperation.get("CBB");
        this.correspondentBankAcc = responseOperation.get("CBA");
        this.correspondentBankName = responseOperation.get("CBN");

        // Debit and credit come from the bare keys D and C. These differ from the longer
        // C-prefixed correspondent keys, so changing one letter here would quietly read a
        // different value.
        this.operationDebet = responseOperation.get("D");
        this.operationCredit = responseOperation.get("C");
        this.operationRubAmount = responseOperation.get("RP");
        this.paymentNote = responseOperation.get("NP");
        this.correspondentKpp = responseOperation.get("CKPP");
        // Receives the whole record rather than one key, so the charge values are read by
        // StatementOperationChargeFields from this same Content.
        this.chargeFields = new StatementOperationChargeFields(responseOperation);
        this.operationId = responseOperation.get("OPERID");
        this.reserveField = responseOperation.get("RF");
        this.clientInn = responseOperation.get("UI");
        this.clientKpp = responseOperation.get("UKPP");
        this.clientName = responseOperation.get("UN");
        this.clientAccount = responseOperation.get("UA");
        this.clientBankBic = responseOperation.get("UBB");
        this.clientBankAccount = responseOperation.get("UBA");
        this.clientBankName = responseOperation.get("UBN");
        this.operationHash = responseOperation.get("HASH");
        this.budgetCode = responseOperation.get("BC");
        this.queue = responseOperation.get("QUEUE");
        this.conditionPayType = responseOperation.get("CONDITION_PAY_TYPE");
        this.conditionPay = responseOperation.get("CONDITION_PAY");
        this.paymentType = responseOperation.get("PT");
        this.enclosureDocId = responseOperation.get("ADI");
        this.partialPayNumber = responseOperation.get("NPP");
        this.payDocCipher = responseOperation.get("PDC");
        this.payDocNumber = responseOperation.get("PDN");
        this.payDocDate = responseOperation.get("PDD");
        this.remainderAmount = responseOperation.get("RS");
        // paymentDetails comes from REASON_PAYMENT and is kept apart from paymentNote, which is
        // read from NP.
        this.paymentDetails = responseOperation.get("REASON_PAYMENT");
        this.rate = responseOperation.get("RATE");
        this.docAmount = responseOperation.get("DS");
        this.docCurrency = responseOperation.get("DC");
        this.reference = responseOperation.get("REF");
        this.creditDebt = responseOperation.get("CDA");
        this.code = responseOperation.get("CODE");
        this.rest = responseOperation.get("REST");
        this.operationUid = responseOperation.get("OPERATION_UID");

        this.codePurpose = responseOperation.get("CODE_PURPOSE");

        // Built last and from the same record. When KEY_ID is absent, the field stays null rather
        // than holding an empty StatementSignInfo.
        this.statementSignInfo = makeSignInfo(responseOperation);

    }

    /**
     * KEY_ID acts as the switch: a null key id returns null at once, so the other four sign values
     * are read only when a key id exists. Otherwise the chained setters, each returning the same
     * instance, fill in SIGN, SIGN_TS, OWNER_KEY_INF and OPERATOR_ID, and any of these may still
     * be null on its own. Example: a record with KEY_ID but no SIGN yields a sign info whose
     * getSign returns null.
     */
    private StatementSignInfo makeSignInfo(Content responseOperation) {
        String keyId = responseOperation.get("KEY_ID");
        if (keyId == null) {
            return null;
        }
        return new StatementSignInfo(keyId)
                .setSign(responseOperation.get("SIGN"))
                .setSignTime(responseOperation.get("SIGN_TS"))
                .setOwnerKeyInfo(responseOperation.get("OWNER_KEY_INF"))
                .setOperatorId(responseOperation.get("OPERATOR_ID"));
    }

    /**
     * The getters return the stored values as they are, with no copying or formatting.
     */
    public String getAccount() {
        return account;
    }

    public String getCurrency() {
        return currency;
    }

    public String getOperationAmount() {
        return operationAmount;
    }

    public String getOperationDate() {
        return operationDate;
    }

    public String getOperationType() {
        return operationType;
    }

    public String getValueDate() {
        return valueDate;
    }

    public String getIncomeBankDate() {
        return incomeBankDate;
    }

    public String getCreditDate() {
        return creditDate;
    }

    public String getOperationCode() {
        return operationCode;
    }

    public String getNumDoc() {
        return numDoc;
    }

    public String getDateDoc() {
        return dateDoc;
    }

    public String getCorrespondentInn() {
        return correspondentInn;
    }

    public String getCorrespondentKpp() {
        return correspondentKpp;
    }

    public String getCorrespondentName() {
        return correspondentName;
    }

    public String getCorrespondentAccount() {
        return correspondentAccount;
    }

    public String getCorrespondentBankBic() {
        return correspondentBankBic;
    }

    public String getCorrespondentBankAcc() {
        return correspondentBankAcc;
    }

    public String getCorrespondentBankName() {
        return correspondentBankName;
    }

    public String getOperationDebet() {
        return operationDebet;
    }

    public String getOperationCredit() {
        return operationCredit;
    }

    public String getOperationRubAmount() {
        return operationRubAmount;
    }

    public String getPaymentNote() {
        return paymentNote;
    }

    /**
     * Never null, since the constructor always creates the charge fields.
     */
    public StatementOperationChargeFields getChargeFields() {
        return chargeFields;
    }

    public String getOperationId() {
        return operationId;
    }

    public String getReserveField() {
        return reserveField;
    }

    public String getClientInn() {
        return clientInn;
    }

    public String getClientKpp() {
        return clientKpp;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientAccount() {
        return clientAccount;
    }

    public String getClientBankBic() {
        return clientBankBic;
    }

    public String getClientBankAccount() {
        return clientBankAccount;
    }

    public String getClientBankName() {
        return clientBankName;
    }

    public String getOperationHash() {
        return operationHash;
    }

    public String getBudgetCode() {
        return budgetCode;
    }

    public String getQueue() {
        return queue;
    }

    public String getConditionPayType() {
        return conditionPayType;
    }

    public String getConditionPay() {
        return conditionPay;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public String getEnclosureDocId() {
        return enclosureDocId;
    }

    public String getPartialPayNumber() {
        return partialPayNumber;
    }

    public String getPayDocCipher() {
        return payDocCipher;
    }

    public String getPayDocNumber() {
        return payDocNumber;
    }

    public String getPayDocDate() {
        return payDocDate;
    }

    public String getRemainderAmount() {
        return remainderAmount;
    }

    public String getPaymentDetails() {
        return paymentDetails;
    }

    public String getRate() {
        return rate;
    }

    public String getDocAmount() {
        return docAmount;
    }

    public String getDocCurrency() {
        return docCurrency;
    }

    public String getReference() {
        return reference;
    }

    public String getCreditDebt() {
        return creditDebt;
    }

    public String getCode() {
        return code;
    }

    public String getRest() {
        return rest;
    }

    public String getOperationUid() {
        return operationUid;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public String getDocId() {
        return docId;
    }

    /**
     * Null when the record had no KEY_ID, so callers must check before reading the key or sign
     * values.
     */
    public StatementSignInfo getStatementSignInfo() {
        return statementSignInfo;
    }

    public String getCodePurpose() {
        return codePurpose;
    }
}
