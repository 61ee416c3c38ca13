/*
 * Mutable holder returned by the client service's welcome-info endpoint, where WelcomeInfoLoader
 * produces it. It groups a list of LoginData records, the last sync time as text, an
 * incoming-documents flag and a set of counters. Every setter stores its value as given, and every
 * getter returns it, with no checks.
 */
package com.melrinia.sinker.services.impl.client.model;

import java.util.List;

public class WelcomeInfoResponse {

    // Список данных по входам в систему
    private List<LoginData> logins;

    // Дата и время последней синхронизации
    private String lastSynchDate;

    // Признак наличия входящих документов
    private boolean hasIncoming;

    // Количество заявок на перевод средств, ожидающих акцепта
    private int paymentRequestCountForAccept;

    // Количество заявок на перевод средств
    private int paymentRequestCount;

    // Количество договоров инкассации
    private int encashedContractCount;

    // Количество действующих ключей ЭП
    private int activeKeysCount;

    // Количество срочных писем
    private int urgentLettersCount;

    // Количество токенов
    private int tokensCount;

    // Количество мобильных устройств
    private int mobileCount;


    /**
     * The list is returned as stored, so callers see and can change the same instance; it is null
     * until setLogins is called.
     */
    public List<LoginData> getLogins() {
        return logins;
    }

    public String getLastSynchDate() {
        return lastSynchDate;
    }

    /**
     * The is prefix on hasIncoming makes the bean property name hasIncoming.
     */
    public boolean isHasIncoming() {
        return hasIncoming;
    }

    /**
     * All counters are int and start at 0, so a field the loader never sets reports zero rather
     * than absent; negative values are not rejected.
     */
    public int getPaymentRequestCountForAccept() {
        return paymentRequestCountForAccept;
    }

    public int getPaymentRequestCount() {
        return paymentRequestCount;
    }

    public int getEncashedContractCount() {
        return encashedContractCount;
    }

    public int getActiveKeysCount() {
        return activeKeysCount;
    }

    public int getUrgentLettersCount() {
        return urgentLettersCount;
    }

    public int getTokensCount() {
        return tokensCount;
    }

    public int getMobileCount() {
        return mobileCount;
    }

    public void setLogins(List<LoginData> logins) {
        this.logins = logins;
    }

    /**
     * The sync time is stored as text, already formatted by whoever sets it.
     */
    public void setLastSynchDate(String lastSynchDate) {
        this.lastSynchDate = lastSynchDate;
    }

    public void setHasIncoming(boolean hasIncoming) {
        this.hasIncoming = hasIncoming;
    }

    public void setPaymentRequestCountForAccept(int paymentRequestCountForAccept) {
        this.paymentRequestCountForAccept = paymentRequestCountForAccept;
    }

    public void setPaymentRequestCount(int paymentRequestCount) {
        this.paymentRequestCount = paymentRequestCount;
    }

    public void setEncashedContractCount(int encashedContractCount) {
        this.encashedContractCount = encashedContractCount;
    }

    public void setActiveKeysCount(int activeKeysCount) {
        this.activeKeysCount = activeKeysCount;
    }

    public void setUrgentLettersCount(int urgentLettersCount) {
        this.urgentLettersCount = urgentLettersCount;
    }

    public void setTokensCount(int tokensCount) {
        this.tokensCount = tokensCount;
    }

    public void setMobileCount(int mobileCount) {
        this.mobileCount = mobileCount;
    }


}
