/*
 * Builds one read-only budget expense row from a Content record by reading fixed string keys. Ids,
 * the client id, the version and the queue value are parsed with NumberUtils.parseLong, the amount
 * with NumberUtils.parseBigDecimal, the two dates with DateUtils.parseDate, and the status from
 * its integer code; the remaining columns are kept as the raw strings. The constructor has package
 * access, so rows are created inside this model package, where BudgetExpenseResponse maps each
 * Content of its container through it.
 */
package com.melrinia.sinker.services.impl.budget.model;

import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.sinker.web.protocol.Content;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Контейнер для данных по списку списаний по статье бюджета.
 */
public class BudgetExpenseResponseItem {

    /**
     * ID документа
     */
    private final Long docId;

    /**
     * ID клиента
     */
    private final Long clientId;

    /**
     * Дата операции
     */
    private final Date dateDoc;

    /**
     * Номер документа
     */
    private final String numDoc;

    /**
     * Наименование клиента
     */
    private final String payerName;

    /**
     * Наименование клиента
     */
    private final String internalPayerName;

    /**
     * Код операции документа(напр КРД)
     */
    private final String operCode;

    /**
     * Наименование получателя
     */
    private final String rcptName;

    /**
     * Статус документа
     */
    private final Status status;

    /**
     * Версия документа
     */
    private final Long lastUpdateNumber;

    /**
     * Детали платежа(код статьи по которой производится списание)
     */
    private final String itemCode;

    /**
     * Сумма платежа
     */
    private final BigDecimal itemAmount;

    /**
     * Счет списания
     **/
    private final String payerAccount;

    /**
     * БИК плательщика
     **/
    private final String payerBankBic;

    /**
     * БИК банка получателя
     **/
    private final String recipientBankBic;

    /**
     * ИНН получателя
     **/
    private final String recipientInn;

    /**
     * Назначение платежа
     **/
    private final String paymentDetails;

    /**
     * Счет получателя
     **/
    private final String recipientAcc;

    /**
     * Дата исполнения
     **/
    private final Date operDate;

    /**
     * Очередь исполнения
     **/
    private final Long operId;

    /**
     * Текущий статус исполнения
     **/
    private final String currentAction;

    /**
     * Fields are filled in one pass with no cross-checks between columns, so a row missing a key
     * keeps whatever the parser or Content.get yields for it, except for the null-guarded dates
     * and the status code below.
     */
    BudgetExpenseResponseItem(Content content) {
        this.docId = NumberUtils.parseLong(content.get("ID"));
        this.clientId = NumberUtils.parseLong(content.get("CID"));
        // The null check stops parseDate from ever being handed a missing OD value; a row without
        // it simply gets a null operation date.
        this.dateDoc = content.get("OD") == null ? null : DateUtils.parseDate(content.get("OD"));
        this.numDoc = content.get("ND");
        this.payerName = content.get("CN");
        this.internalPayerName = content.get("INTERNAL_CN");
        this.operCode = content.get("DOC_TYPE");
        this.rcptName = content.get("RECIPIENT");
        // ST must be present and numeric. Integer.parseInt throws NumberFormatException on null or
        // text such as "abc", and since BudgetExpenseResponse maps items in a stream, one bad row
        // aborts building the whole response.
        this.status = Status.valueOf(Integer.parseInt(content.get("ST")));
        this.lastUpdateNumber = NumberUtils.parseLong(content.get("V"));
        this.itemCode = content.get("CODE");
        // The amount is passed through NumberUtils.parseBigDecimal, so a caller summing items
        // should not assume it was scaled or rounded here.
        this.itemAmount = NumberUtils.parseBigDecimal(content.get("SUM"));
        this.payerAccount = content.get("PA");
        this.payerBankBic = content.get("PBIC");
        this.recipientBankBic = content.get("RECIPIENT_BANK_BIC");
        this.recipientInn = content.get("RECIPIENT_INN");
        this.paymentDetails = content.get("PAYMENT_DETAILS");
        this.recipientAcc = content.get("RECIPIENT_ACC");
        // Execution date follows the same rule as OD: an absent OPER_DATE yields null instead of a
        // parse attempt.
        this.operDate = content.get("OPER_DATE") == null ? null : DateUtils.parseDate(content.get("OPER_DATE"));
        this.operId = NumberUtils.parseLong(content.get("OPER_ID"));
        this.currentAction = content.get("CURRENT_ACTION");
    }

    /**
     * Getters return the stored values as parsed, with no defaults applied, so the dates may be
     * null.
     */
    public Long getDocId() {
        return docId;
    }

    public Long getClientId() {
        return clientId;
    }

    public Date getDateDoc() {
        return dateDoc;
    }

    public String getNumDoc() {
        return numDoc;
    }

    public String getPayerName() {
        return payerName;
    }

    public String getInternalPayerName() {
        return internalPayerName;
    }

    public String getOperCode() {
        return operCode;
    }

    public String getRcptName() {
        return rcptName;
    }

    public Status getStatus() {
        return status;
    }

    public Long getLastUpdateNumber() {
        return lastUpdateNumber;
    }

    public String getItemCode() {
        return itemCode;
    }

    public BigDecimal getItemAmount() {
        return itemAmount;
    }

    public String getPayerAccount() {
        return payerAccount;
    }

    public String getPayerBankBic() {
        return payerBankBic;
    }

    public String getRecipientBankBic() {
        return recipientBankBic;
    }

    public String getRecipientInn() {
        return recipientInn;
    }

    public String getPaymentDetails() {
        return paymentDetails;
    }

    public String getRecipientAcc() {
        return recipientAcc;
    }

    public Date getOperDate() {
        return operDate;
    }

    public Long getOperId() {
        return operId;
    }

    public String getCurrentAction() {
        return currentAction;
    }
}
