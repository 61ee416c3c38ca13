/*
 * Builds the summary line of a balance turnover report: the covered period, the credit and debit
 * turnovers in account and national currency, and the loader's timestamp. The turnovers come from
 * an AccountSaldosTurnover built over the same array. Each is kept as its toString text, without
 * the number format that the detail rows use.
 */
package com.melrinia.sinker.services.impl.report.model;

import com.melrinia.pc_banking.engine.BalanceLoader;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.util.DateUtils;

import java.util.Date;

public class OverturnBalanceHeader {
    private final String beginDate;
    private final String endDate;
    private final String creditValue;
    private final String creditValueNational;
    private final String debitValue;
    private final String debitValueNational;
    private final String timestamp;

    public OverturnBalanceHeader(BalanceLoader balanceLoader, AccountSaldo[] balanceAccount, String startDate, String endDate) {
        // With records present, the period comes from the first and last array entries, so it
        // spans the records only when the array is in date order. With none, the requested start
        // and end strings are kept unformatted.
        if (balanceAccount.length > 0) {
            Date firstDate = balanceAccount[0].date;
            Date lastDate = balanceAccount[balanceAccount.length - 1].date;
            this.beginDate = DateUtils.formatDate(firstDate);
            this.endDate = DateUtils.formatDate(lastDate);
        } else {
            this.beginDate = startDate;
            this.endDate = endDate;
        }
        BalanceLoader.AccountSaldosTurnover turnover = new BalanceLoader.AccountSaldosTurnover(balanceAccount);
        creditValue = turnover.getCreditTurnover()
                .toString();
        creditValueNational = turnover.getCreditTurnoverN()
                .toString();
        debitValue = turnover.getDebitTurnover().toString();
        debitValueNational = turnover.getDebitTurnoverN().toString();
        this.timestamp = balanceLoader.getTimestamp();
    }

    public String getBeginDate() {
        return beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getCreditValue() {
        return creditValue;
    }

    public String getCreditValueNational() {
        return creditValueNational;
    }

    public String getDebitValue() {
        return debitValue;
    }

    public String getDebitValueNational() {
        return debitValueNational;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
