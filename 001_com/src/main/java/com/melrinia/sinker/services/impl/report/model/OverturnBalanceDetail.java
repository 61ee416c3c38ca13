/*
 * Turns one account balance record into a row of display strings. The currency comes from the
 * account info, the date goes through DateUtils, and each debit, credit and closing amount, in
 * account and national currency, goes through the shared number format. Opening balances are not
 * on the record: the constructor asks the loader to derive them from the closing balance and the
 * two turnovers, using the account type.
 */
package com.melrinia.sinker.services.impl.report.model;

import com.melrinia.pc_banking.engine.BalanceLoader;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.NumberUtils;

import java.math.BigDecimal;
import java.text.NumberFormat;

public class OverturnBalanceDetail {
    private final String currency;
    private final String saldoDate;
    private final String saldoDebit;
    private final String saldoDebitNational;
    private final String saldoCredit;
    private final String saldoCreditNational;
    private final String outRemainder;
    private final String outRemainderNational;
    private final String inRemainder;
    private final String inRemainderNational;

    public OverturnBalanceDetail(AccountSaldo saldo, BalanceLoader loader, BalanceLoader.AccInfo accInfo) {
        NumberFormat nf = NumberUtils.getFormat();
        BigDecimal inSaldo;

        currency = accInfo.getCurrency();
        saldoDate = DateUtils.formatDate(saldo.date);
        // Each amount is formatted only when present; a null source field leaves the matching
        // string null rather than empty text.
        saldoDebit = saldo.sDebit != null ? nf.format(saldo.sDebit) : null;
        saldoDebitNational = saldo.sDebitN != null ? nf.format(saldo.sDebitN) : null;
        saldoCredit = saldo.sCredit != null ? nf.format(saldo.sCredit) : null;
        saldoCreditNational = saldo.sCreditN != null ? nf.format(saldo.sCreditN) : null;
        outRemainder = saldo.outSaldo != null ? nf.format(saldo.outSaldo) : null;
        outRemainderNational = saldo.outSaldoN != null ? nf.format(saldo.outSaldoN) : null;
        // The account-currency opening balance is always requested, even when the closing balance
        // is null; a null result leaves inRemainder null.
        inSaldo = loader.getInSaldo(saldo.outSaldo, saldo.sDebit, saldo.sCredit, accInfo.getType());
        inRemainder = inSaldo != null ? nf.format(inSaldo) : null;
        // Reset before the national pass so that, when outSaldoN is null, the account-currency
        // result from above is not formatted into inRemainderNational.
        inSaldo = null;
        if (saldo.outSaldoN != null)
            inSaldo = loader.getInSaldo(saldo.outSaldoN, saldo.sDebitN, saldo.sCreditN, accInfo.getType());
        inRemainderNational = inSaldo != null ? nf.format(inSaldo) : null;

    }

    public String getCurrency() {
        return currency;
    }

    public String getSaldoDate() {
        return saldoDate;
    }

    public String getSaldoDebit() {
        return saldoDebit;
    }

    public String getSaldoDebitNational() {
        return saldoDebitNational;
    }

    public String getSaldoCredit() {
        return saldoCredit;
    }

    public String getSaldoCreditNational() {
        return saldoCreditNational;
    }

    public String getOutRemainder() {
        return outRemainder;
    }

    public String getOutRemainderNational() {
        return outRemainderNational;
    }

    public String getInRemainder() {
        return inRemainder;
    }

    public String getInRemainderNational() {
        return inRemainderNational;
    }
}
