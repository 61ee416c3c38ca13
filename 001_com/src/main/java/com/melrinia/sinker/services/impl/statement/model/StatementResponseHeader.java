/*
 * Turns a statement header given as a string map into an immutable object. The constructor looks
 * up each value under its HN_ key from OperationsReportFields, turns the incomplete flag into a
 * boolean, and builds signature info through makeSignInfo. Every value except preliminary stays a
 * string exactly as found, and the getters just return it.
 */
package com.melrinia.sinker.services.impl.statement.model;

import java.util.Map;

public class StatementResponseHeader {
    private final String bic;
    private final String account;
    private final String beginDate;
    private final String endDate;
    private final String accountCategory;
    private final String currency;
    private final String inBalance;
    private final String outBalance;
    private final String inBalanceNational;
    private final String outBalanceNational;
    private final String creditValue;
    private final String debetValue;
    private final String creditValueNational;
    private final String debetValueNational;
    private final String lastOperationDate;
    private final String freeBalance;
    private final String freeBalanceDate;
    private final String timestamp;
    private final boolean preliminary;
    private final String cbrRate;
    private final String nominal;
    private final StatementSignInfo statementSignInfo;


    /**
     * The map is read only during construction and is not kept. An absent key yields null for its
     * field, and a null map throws NullPointerException on the first get.
     */
    public StatementResponseHeader(Map<String, String> map) {
        this.bic                = map.get(OperationsReportFields.HN_BIC);
        this.account            = map.get(OperationsReportFields.HN_ACCOUNT);
        this.accountCategory    = map.get(OperationsReportFields.HN_ACC_CATEGORY);
        this.currency           = map.get(OperationsReportFields.HN_CURRENCY);
        this.beginDate          = map.get(OperationsReportFields.HN_BEGIN_DATE);
        this.endDate            = map.get(OperationsReportFields.HN_END_DATE);
        this.inBalance          = map.get(OperationsReportFields.HN_IN_BALANCE);
        this.outBalance         = map.get(OperationsReportFields.HN_OUT_BALANCE);
        this.inBalanceNational  = map.get(OperationsReportFields.HN_IN_BALANCE_N);
        this.outBalanceNational = map.get(OperationsReportFields.HN_OUT_BALANCE_N);
        this.creditValue        = map.get(OperationsReportFields.HN_CREDIT_VALUE);
        this.debetValue         = map.get(OperationsReportFields.HN_DEBET_VALUE);
        this.creditValueNational= map.get(OperationsReportFields.HN_CREDIT_VALUE_N);
        this.debetValueNational = map.get(OperationsReportFields.HN_DEBET_VALUE_N);
        this.lastOperationDate  = map.get(OperationsReportFields.HN_LAST_OPERATION_DATE);
        this.freeBalance        = map.get(OperationsReportFields.HN_FREE_BALANCE);
        this.freeBalanceDate    = map.get(OperationsReportFields.HN_FREE_BALANCE_DATE);
        this.timestamp = map.get(OperationsReportFields.HN_TIMESTAMP);
        // Calling equals on the constant means an absent flag gives false instead of a
        // NullPointerException. Only the exact string "1" gives true, so "0", "true" or " 1" all
        // count as complete.
        this.preliminary = "1".equals(map.get(OperationsReportFields.HN_INCOMPLETE));
        this.cbrRate = map.get(OperationsReportFields.HN_CBR_RATE);
        this.nominal = map.get(OperationsReportFields.HN_NOMINAL);
        // Called last, after every other field is set, although makeSignInfo reads only the map
        // and none of the fields.
        this.statementSignInfo = makeSignInfo(map);
    }

    /**
     * Returns null when the value under HN_KEY_ID is null, and in that case it reads no sign, time
     * or owner values. Otherwise it starts from the key id and adds the other three values through
     * chained setters, each of which gets null if its key is missing.
     */
    private StatementSignInfo makeSignInfo(Map<String, String> map) {
        String keyId;
        if ((keyId = map.get(OperationsReportFields.HN_KEY_ID)) == null) {
            return null;
        }
        return (new StatementSignInfo(keyId))
                .setSign(        map.get(OperationsReportFields.HN_SIGN          ))
                .setSignTime(    map.get(OperationsReportFields.HN_SIGN_TS)      )
                .setOwnerKeyInfo(map.get(OperationsReportFields.HN_OWNER_KEY_INF));
    }


    public String getBic() {
        return bic;
    }

    public String getAccount() {
        return account;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getAccountCategory() {
        return accountCategory;
    }

    public String getCurrency() {
        return currency;
    }

    public String getInBalance() {
        return inBalance;
    }

    public String getOutBalance() {
        return outBalance;
    }

    public String getInBalanceNational() {
        return inBalanceNational;
    }

    public String getOutBalanceNational() {
        return outBalanceNational;
    }

    public String getCreditValue() {
        return creditValue;
    }

    public String getDebetValue() {
        return debetValue;
    }

    public String getCreditValueNational() {
        return creditValueNational;
    }

    public String getDebetValueNational() {
        return debetValueNational;
    }

    public String getLastOperationDate() {
        return lastOperationDate;
    }

    public String getFreeBalance() {
        return freeBalance;
    }

    public String getFreeBalanceDate() {
        return freeBalanceDate;
    }

    public String getTimestamp() {
        return timestamp;
    }

    /**
     * True only when the value under HN_INCOMPLETE was exactly "1" at construction.
     */
    public boolean isPreliminary() {
        return preliminary;
    }

    public String getCbrRate() {
        return cbrRate;
    }

    public String getNominal() {
        return nominal;
    }

    /**
     * Returns null for a header without a key id, so callers must check for null before reading
     * signature details.
     */
    public StatementSignInfo getStatementSignInfo() {
        return statementSignInfo;
    }
}
