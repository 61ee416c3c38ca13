/*
 * Holds an account statement for one date: the opening balance and its items. init derives the
 * debit and credit totals and the closing balance.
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
     * The transient fields are derived by init and are skipped by Java serialization.
     */
    public transient BigDecimal out_saldo;
    public transient BigDecimal credit;
    public transient BigDecimal debit;
    public OperationItem[] item;

    /**
     * item and in_saldo must be non-null, and init must run before out_saldo, credit or debit are
     * read. Null item amounts count as zero. For example, in_saldo 100 with credits 30 and debits
     * 50 gives out_saldo 80.
     */
    public void init() {
        debit = new BigDecimal(0);
        debit.setScale(2);
        credit = new BigDecimal(0);
        credit.setScale(2);
        for (int i = 0; i < item.length; i++) {
            if (item[i].debit != null) debit = debit.add(item[i].debit);
            if (item[i].credit != null) credit = credit.add(item[i].credit);
        }
        out_saldo = in_saldo.add(credit.subtract(debit));
    }

    /**
     * Writes a header line, then one line per item through OperationItem.toString.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("bic: " + bic + ", acc: " + account + ", date: " + date + "\n");
        for (int i = 0; i < item.length; i++) {
            sb.append(item[i].toString()).append("\n");
        }
        return sb.toString();
    }
}
