/*
 * Carries the parameters of a statement query: the client, the account, the date range, the
 * external-account flag, optional operation and document filters, and an optional
 * StatementRequestExtFields with further filters. It is a plain mutable holder, and nothing here
 * checks that beginDate precedes endDate or that any field is set.
 */
package com.melrinia.sinker.services.impl.statement.model;

import java.util.Date;

public class StatementRequest {
    private String clientId;
    private String accountId;

    /**
     * The setters keep the Date objects they are given, not copies, so changing a Date after
     * passing it in also changes this request's range.
     */
    private Date beginDate;
    private Date endDate;

    /**
     * A primitive boolean, so it is false unless setExternalAccount(true) is called.
     */
    private boolean externalAccount;

    private String currency;
    private String operationCode;
    private String operationHash;

    /**
     * Document cipher, number and date are kept as raw strings. payDocDate is not parsed here,
     * unlike beginDate and endDate, which are held as Date.
     */
    private String payDocCipher;    // шифр документа
    private String payDocNumber;    // номер документа
    private String payDocDate;      // дата документа

    /**
     * Stays null until setExtendedFilter is called, so readers must allow for a request that has
     * no extended filters.
     */
    private StatementRequestExtFields extendedFilter;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isExternalAccount() {
        return externalAccount;
    }

    public void setExternalAccount(boolean externalAccount) {
        this.externalAccount = externalAccount;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getOperationCode() {
        return operationCode;
    }

    public void setOperationCode(String operationCode) {
        this.operationCode = operationCode;
    }

    public String getOperationHash() {
        return operationHash;
    }

    public void setOperationHash(String operationHash) {
        this.operationHash = operationHash;
    }

    public String getPayDocCipher() {
        return payDocCipher;
    }

    public void setPayDocCipher(String payDocCipher) {
        this.payDocCipher = payDocCipher;
    }

    public String getPayDocNumber() {
        return payDocNumber;
    }

    public void setPayDocNumber(String payDocNumber) {
        this.payDocNumber = payDocNumber;
    }

    public String getPayDocDate() {
        return payDocDate;
    }

    public void setPayDocDate(String payDocDate) {
        this.payDocDate = payDocDate;
    }

    public StatementRequestExtFields getExtendedFilter() {
        return extendedFilter;
    }

    public void setExtendedFilter(StatementRequestExtFields extendedFilter) {
        this.extendedFilter = extendedFilter;
    }

}
