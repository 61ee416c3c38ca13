package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

import java.math.BigDecimal;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.Content;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Daily turnover and balances for one account; ordered by date only.
 */
public class AccountSaldo extends JeevesOrm implements Comparable {

    // Ñ÷¸ò
    public int accountId;
    // Äàòà
    public Date date;
    // Íà÷àëüíûé îñòàòîê(ïëàòåæíàÿ âàëþòà)
    public BigDecimal inSaldo;
    // Îáîðîòû (äåáåò) çà äåíü
    public BigDecimal sDebit;
    // Îáîðîòû (äåáåò) çà äåíü ũðòíàÿ âàëþòà
    public BigDecimal sDebitN;
    // Îáîðîòû (êðåäèò) çà äåíü
    public BigDecimal sCredit;
    // Îáîðîòû (êðåäèò) çà äåíü ũðòíàÿ âàëþòà
    public BigDecimal sCreditN;
    // Íà÷àëüíûé îñòàòîê(ũðòíàÿ âàëþòà)
    public BigDecimal saldoInN;
    // Êîíå÷íûé îñòàòîê çà äåíü
    public BigDecimal outSaldo;
    // Êîíå÷íûé îñòàòîê çà äåíü ũðòíàÿ âàëþòà
    public BigDecimal outSaldoN;
    public String zClientName;
    public String zBankName;
    public String zBic;
    public String zCurrencyRate;
    public BigDecimal zKeyId;
    public String zSign;
    public String zSignTs;
    public String zzOwnerKeyInf;

    /**
     * Shared static SimpleDateFormat, not thread-safe.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    /**
     * ñòðîêîâîå ïðåäñòàâëåíèå çíà÷åíèÿ
     */
    @Override
    public String toString() {
        return "accountId=" + accountId + ";date=" + date + ";inSaldo=" + inSaldo + ";debit=" + sDebit + ";credit="
                + sCredit + ";outSaldo=" + outSaldo;
    }

    public DefaultContent toDefaultContent(String account, DecimalFormat df) {
        DefaultContent dc = new DefaultContent(getType());

        dc.add("AC", account); // Ñ÷¸ò
        // A null date throws during formatting.
        String sd;
        synchronized (sdf) {
            sd = sdf.format(date);
        }
        dc.add("SD", sd); // Äàòà

        // Optional turnovers are left out when null; only "OR" is always written, so outSaldo must
        // be set.
        if (sDebit != null) {
            dc.add("D", df.format(sDebit)); // Îáîðîòû (äåáåò) çà äåíü
        }
        if (sDebitN != null) {
            dc.add("DN", df.format(sDebitN)); // Îáîðîòû ũðòíàÿ âàëþòà (äåáåò) çà äåíü
        }
        if (sCredit != null) {
            dc.add("C", df.format(sCredit)); // Îáîðîòû (êðåäèò) çà äåíü
        }
        if (sCreditN != null) {
            dc.add("CN", df.format(sCreditN)); // Îáîðîòû ũðòíàÿ âàëþòà (êðåäèò) çà äåíü
        }
        dc.add("OR", df.format(outSaldo)); // Êîíå÷íûé îñòàòîê çà äåíü
        if (outSaldoN != null) {
            dc.add("ORN", df.format(outSaldoN)); // Êîíå÷íûé îñòàòîê ũðòíàÿ âàëþòà çà äåíü
        }
        return dc;

    }

    @Override
    public int compareTo(Object other) {
        // Full timestamps are compared, unlike AccountOperation, which compares by day.
        if (date.before(((AccountSaldo) other).date)) {
            return -1;
        } else if (date.after(((AccountSaldo) other).date)) {
            return 1;
        }
        return 0;
    }

    /**
     * Content type used by toDefaultContent; subclasses can override it to relabel the output.
     */
    public String getType() {
        return "doc/overturns";
    }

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
        c.put("OR", format.format(outSaldo));
        if ( outSaldoN != null ) {
            c.put("ORN", format.format(outSaldoN));
        }
        return c;
    }
}
