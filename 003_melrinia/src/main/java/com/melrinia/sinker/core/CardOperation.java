/*
 * Card transaction that is written to "cards" content and sorted by day and then by signed amount.
 * compareTo and toDefaultContent both read operDate and operAmount, which must be non-null; the
 * other fields are optional in the output.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CardOperation implements Comparable {
    public long xAccId;
    public long xCardId;
    public String operId;
    public BigDecimal cardAmount;
    public BigDecimal operAmount;
    public Date paymentDate;
    public Date operDate;
    public String currency;
    public String operDetails;
    public BigDecimal operFee;
    public int xOperType;
    public String number;

    /**
     * Pattern for every date field in the output; the time of day is dropped.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    public DefaultContent toDefaultContent(DecimalFormat df) {

        DefaultContent dc = new DefaultContent("cards");

        // operDate and operAmount have no empty fallback, unlike payment_date, oper_fee and
        // card_amount below, which are written as empty strings when null.
        dc.add("oper_date", sdf.format(operDate));
        dc.add("oper_amount", df.format(operAmount));
        dc.add("account_id", String.valueOf(xAccId));
        dc.add("card_id", String.valueOf(xCardId));

        if (paymentDate != null)
            dc.add("payment_date", sdf.format(paymentDate));
        else
            dc.add("payment_date", "");

        if (operFee != null)
            dc.add("oper_fee", df.format(operFee));
        else
            dc.add("oper_fee", "");

        if (cardAmount != null)
            dc.add("card_amount", df.format(cardAmount));
        else
            dc.add("card_amount", "");

        dc.add("oper_type", String.valueOf(xOperType));
        // currency and operDetails are added as they are, null included.
        dc.add("oper_currency", currency);
        dc.add("oper_details", operDetails);

        return dc;

    }

    @Override
    public int compareTo(Object o) {
        CardOperation comp = (CardOperation) o;

        // Both operation dates are truncated to midnight in the default time zone, so only the
        // calendar day counts here.
        Calendar cal = Calendar.getInstance();
        cal.setTime(this.operDate);
        cal.set(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE), 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Date date1 = cal.getTime();

        cal.setTime(comp.operDate);
        cal.set(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE), 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Date date2 = cal.getTime();

        if (date1.before(date2))
            return -1;
        else if (date1.after(date2))
            return 1;

        BigDecimal amt1 = this.operAmount;
        BigDecimal amt2 = comp.operAmount;

        // Different signs order directly, negatives first; with equal signs, negatives are negated
        // so -50 sorts before -100, while positives stay ascending.
        if (amt1.signum() != amt2.signum())
            return amt1.compareTo(amt2);

        switch (amt1.signum()) {
            case -1:
                amt1 = amt1.negate();
                amt2 = amt2.negate();
                // no break
            default:
                return amt1.compareTo(amt2);
        }

    }
}
