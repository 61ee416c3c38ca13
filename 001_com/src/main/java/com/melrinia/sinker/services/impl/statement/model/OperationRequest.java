/*
 * Holds the query parameters for a request for one operation's details. Each field carries a
 * QueryParam annotation that names its parameter, so any code reading those annotations takes the
 * names from them and not from the field names. The class only stores values through plain getters
 * and setters and checks nothing.
 */
package com.melrinia.sinker.services.impl.statement.model;

import com.melrinia.sinker.services.rest.QueryParam;

/**
 * Параметры запроса для получения детальной информации об операции.
 */
public class OperationRequest {

    /**
     * Уникальный идентификатор операции
     */
    @QueryParam("operUid")
    private String operUid;

    /**
     * Идентификатор операции
     */
    @QueryParam("operId")
    private String operId;

    /**
     * Хэш операции
     */
    @QueryParam("operHash")
    private String operHash;

    /**
     * Дата операции
     */
    @QueryParam("operDate")
    private String operDate;

    /**
     * Признак внешнего счета
     */
    @QueryParam("external")
    private boolean external;

    /**
     * Идентификатор клиента
     */
    @QueryParam("clientId")
    private Long clientId;

    /**
     * Номер счета
     */
    @QueryParam("account")
    private String account;

    public String getOperUid() {
        return operUid;
    }

    public void setOperUid(String operUid) {
        this.operUid = operUid;
    }

    public String getOperId() {
        return operId;
    }

    public void setOperId(String operId) {
        this.operId = operId;
    }

    public String getOperHash() {
        return operHash;
    }

    public void setOperHash(String operHash) {
        this.operHash = operHash;
    }

    public String getOperDate() {
        return operDate;
    }

    public void setOperDate(String operDate) {
        this.operDate = operDate;
    }

    /**
     * external is a primitive boolean, so an instance on which setExternal was never called
     * reports false rather than an unset state.
     */
    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    /**
     * clientId is a boxed Long, so unlike external it stays null until it is set.
     */
    public Long getClientId() {
        return clientId;
    }

    public void setClientId(Long clientId) {
        this.clientId = clientId;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
