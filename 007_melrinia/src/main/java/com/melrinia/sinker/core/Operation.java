/*
 * Holds one account's operations for a date together with the opening balance. init totals the
 * items' debits and credits and derives the closing balance, so it must run after item and
 * in_saldo are set.
 */
package com.melrinia.sinker.core;

import java.math.BigDecimal;
import java.util.Date;

public class Operation {

    public String bic;
    public String account;
    public Date date;

    public BigDecimal in_saldo;
    /**
     * These three fields are transient, so serialization skips them and init rebuilds them.
     */
    public transient BigDecimal   out_saldo;

    public transient BigDecimal credit;
    public transient BigDecimal debit;

    public OperationItem item[];

    public void init() {
        debit = new BigDecimal(0.0);
        debit.setScale(2);
        credit = new BigDecimal(0.0);
        credit.setScale(2);

        int n = item.length;
        for (int i = 0; i < n; i++) {
            BigDecimal curDebet = item[i].debit;
            // A null amount is skipped rather than counted as zero.
            if (curDebet != null) {
                debit = debit.add(curDebet);
            }
            BigDecimal curCredit = item[i].credit;
            if (curCredit != null) {
                credit = credit.add(curCredit);
            }
        }

        // The closing balance is the opening balance plus credits minus debits: in_saldo 100 with
        // debit 30 and credit 50 gives 120.
        out_saldo = in_saldo.add(credit.subtract(debit));
    }

    public String toString() {
        StringBuffer val = new StringBuffer();
        val.append("bic: " + bic + ", acc: " + account + ", date: " + date + "\n");

        for (int i = 0; i < item.length; i++) {
            val.append(item[i].toString()).append("\n");
        }

        return val.toString();
    }
}
