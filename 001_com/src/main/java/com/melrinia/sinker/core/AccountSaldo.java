/*
 * Daily balance row of one account. It holds incoming and outgoing balances and debit and credit
 * turnovers, each with an N twin, plus client, bank and signature details. toContent writes the
 * account and amounts into a protocol Content under short keys. compareTo orders rows by date, so
 * a sorted list runs from oldest to newest.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.Content;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Остаток по счёту
 * 
 *
 */
public class AccountSaldo extends JeevesOrm implements Comparable {

    public int        accountId;
    public Date       date;
    public BigDecimal inSaldo;
    public BigDecimal saldoInN;
    public BigDecimal sDebit;
    public BigDecimal sDebitN;
    public BigDecimal sCredit;
    public BigDecimal sCreditN;
    public BigDecimal outSaldo;
    public BigDecimal outSaldoN;

    public String     zClientName;//Клиент
    public String     zBankName;//Банк
    public String     zBic;//Бик
    public String     zCurrencyRate;//Курс валюты
    public BigDecimal zKeyId;//Key_id
    public String     zSign;//Sign
    public String     zSignTs;//Sign_ts
    public String     zzOwnerKeyInf;//Owner_key_inf

    @Override
    public String toString() {
        StringBuffer bdr = new StringBuffer();
        bdr.append("accountId=").append(String.valueOf(accountId)); //1
        bdr.append("; date=").append(DateUtils.formatDate(date));  //2
        bdr.append("; inSaldo=").append(String.valueOf(inSaldo)); //3
        bdr.append("; saldoInN=").append(String.valueOf(saldoInN)); //4
        bdr.append("; sDebit=").append(String.valueOf(sDebit)); //5
        bdr.append("; sDebitN=").append(String.valueOf(sDebitN)); //6
        bdr.append("; sCredit=").append(String.valueOf(sCredit)); //7
        bdr.append("; sCreditN=").append(String.valueOf(sCreditN)); //8
        bdr.append("; outSaldo=").append(String.valueOf(outSaldo)); //9
        bdr.append("; outSaldoN=").append(String.valueOf(outSaldoN)); //10
        bdr.append("; zClientName=").append(zClientName); //11
        bdr.append("; zBankName=").append(zBankName); //12
        bdr.append("; zBic=").append(zBic); //13
        bdr.append("; zCurrencyRate=").append(zCurrencyRate); //14
        bdr.append("; zKeyId=").append(String.valueOf(zKeyId)); //15
        bdr.append("; zSign=").append(String.valueOf(zSign)); //16
        bdr.append("; zSignTs=").append(String.valueOf(zSignTs)); //17
        bdr.append("; zzOwnerKeyInf=").append(zzOwnerKeyInf); //18
        return bdr.toString();
    }

    /**
     * Optional amounts are put only when they are non-null, so a missing key, not an empty value,
     * marks an absent amount. inSaldo, saldoInN and the client, bank and signature fields are not
     * written.
     */
    public Content toContent(String clientAccount, NumberFormat format) {
        Content c = new Content();
        c.put("AC", clientAccount);
        c.put("SD", DateUtils.formatDate(date));
        if ( sDebit != null ) {
            c.put("D", format.format(sDebit));
        }
        if ( sDebitN != null ) {
            c.put("DN", format.format(sDebitN));
        }
        if ( sCredit != null ) {
            c.put("C", format.format(sCredit));
        }
        if ( sCreditN != null ) {
            c.put("CN", format.format(sCreditN));
        }
        // Unlike the other amounts, outSaldo is always formatted, so it must be set before this
        // call.
        c.put("OR", format.format(outSaldo));
        if ( outSaldoN != null ) {
            c.put("ORN", format.format(outSaldoN));
        }
        return c;
    }

    /**
     * Only dates are compared, so rows of different accounts on the same day give 0. An earlier
     * row against a later one gives -1. Because the Comparable is raw, the argument is cast and
     * must be an AccountSaldo. Both dates must be non-null.
     */
    @Override
    public int compareTo(Object obj) {
        if ( date.before(((AccountSaldo)obj).date) ) {
            return -1;
        }
        else if ( date.after(((AccountSaldo)obj).date) ) {
            return 1;
        }
        else {
            return 0;
        }
    }

}
