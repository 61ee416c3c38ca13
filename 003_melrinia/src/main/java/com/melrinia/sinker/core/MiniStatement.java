/*
 * Describes one card mini statement line and builds a doc/mini_statement DefaultContent from it.
 * compareTo sorts lines by card, then date, then currency.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MiniStatement implements Comparable {
    public String cardNumber;
    public Date operDate;
    public String operType;
    public BigDecimal amount;
    public String amountCurrency;
    public Date statementDate;

    /**
     * operType and amount are ignored, so two lines that differ only in amount compare as 0.
     * cardNumber, operDate and amountCurrency must be non-null on both sides.
     */
    public int compareTo(Object o) {
        MiniStatement other = (MiniStatement) o;

        if (!cardNumber.equals(other.cardNumber)) return cardNumber.compareTo(other.cardNumber);

        if (!operDate.equals(other.operDate)) return operDate.compareTo(other.operDate);

        return amountCurrency.compareTo(other.amountCurrency);
    }

    /**
     * A new formatter is made on each call. Both dates carry the time to the second, and amount
     * uses BigDecimal.toString, so 12.50 stays "12.50".
     */
    public DefaultContent toDefaultContent() {
        SimpleDateFormat fm = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        DefaultContent content = new DefaultContent("doc/mini_statement");
        content.add("CN", cardNumber);
        content.add("OD", fm.format(operDate));
        content.add("OT", operType);
        content.add("A", amount.toString());
        content.add("OC", amountCurrency);
        content.add("SD", fm.format(statementDate));
        return content;
    }
}
