/*
 * Holds one corporate-card account statement entry and turns it into flat "doc/cc_extract" content
 * for output. compareTo orders entries by calendar day, then by signed amount, where a debit
 * counts as negative and a credit as positive, so sorting puts each day's debits before its
 * credits. toDefaultContent writes the fields under short keys, along with an account id and an
 * output timestamp that the caller passes in.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CCAccountOperation implements Comparable {
    public Date date;
    public Date documentDate;

    public String documentNumber;
    public BigDecimal debit;
    public BigDecimal credit;
    public String corrAcc;
    public String corrName;
    public String corrInn;
    public String corrBankBic;
    public String corrBankName;
    public String paymentPurpose;
    public int cardId;
    public String cardNumber;
    public String cardHolderName;
    public BigDecimal fee;
    public Date transactionDate;
    public Date valueDate;
    public String operAuthCode;
    public String operCurrency;
    public String operDescription;
    public int accountId;
    public String operType;
    public BigDecimal operInCur;

    /**
     * Written out as OPER_AMOUNT; it plays no part in ordering.
     */
    public BigDecimal xOperAmount;
    

    /**
     * These static patterns are shared by all instances, and toDefaultContent formats with clones
     * of them because SimpleDateFormat keeps mutable state while formatting.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
    private static final SimpleDateFormat sdfh = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    
    @Override
    public int compareTo(Object o) {
        CCAccountOperation comp = (CCAccountOperation) o;

        // Both dates are cut to midnight in the default time zone, so two entries on the same day
        // but at different times compare by amount instead; date must be set on both objects.
        Calendar cal = Calendar.getInstance();
        cal.setTime(this.date);
        cal.set(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE), 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Date date1 = cal.getTime();

        cal.setTime(comp.date);
        cal.set(cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DATE), 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Date date2 = cal.getTime();

        if (date1.before(date2))
            return -1;
        else if (date1.after(date2))
            return 1;

        // теперь суммы операций
        BigDecimal ca1 = calcAmount(this.debit, this.credit);
        BigDecimal ca2 = calcAmount(comp.debit, comp.credit);

        // Opposite signs order directly: any debit (negative) comes before a zero, which comes
        // before any credit.
        if (ca1.signum() != ca2.signum())
            return ca1.compareTo(ca2);

        // With equal signs, negating debits orders them by size: debits of 50 and 100 become -50
        // and -100, are negated back to 50 and 100, and the 50 debit sorts first; credits stay
        // ascending.
        switch (ca1.signum()) {
            case -1:
                ca1 = ca1.negate();
                ca2 = ca2.negate();
                // no break
            default:
                return ca1.compareTo(ca2);
        }

    }

    public DefaultContent toDefaultContent(String id, Date od, DecimalFormat df) {
        SimpleDateFormat sdf = (SimpleDateFormat) CCAccountOperation.sdf.clone();
        SimpleDateFormat sdfh = (SimpleDateFormat) CCAccountOperation.sdfh.clone();

        DefaultContent dc = new DefaultContent("doc/cc_extract");

        dc.add("AC", id);
        // OD carries the caller's timestamp with hours and minutes; the entry's own date and
        // accountId are not written.
        dc.add("OD", sdfh.format(od));

        // A missing date leaves its key out entirely, while missing text and amounts below are
        // written as empty strings.
        if (documentDate != null)
            dc.add("DD", sdf.format(documentDate));
        if (transactionDate != null)
            dc.add("TD", sdf.format(transactionDate));
        if (valueDate != null)
            dc.add("VD", sdf.format(valueDate));
        dc.add("ND", addFieldValue(documentNumber));
        dc.add("D", debit != null ? df.format(debit) : "");
        dc.add("C", credit != null ? df.format(credit) : "");
        dc.add("CA", addFieldValue(corrAcc));
        dc.add("CN", addFieldValue(corrName));
        dc.add("CI", addFieldValue(corrInn));
        dc.add("CBB", addFieldValue(corrBankBic));
        dc.add("CBN", addFieldValue(corrBankName));
        dc.add("NP", addFieldValue(paymentPurpose));
        dc.add("CNUM", addFieldValue(cardNumber));
        dc.add("CHN", addFieldValue(cardHolderName));
        dc.add("FEE", fee != null ? df.format(fee) : "");
        dc.add("OAC", addFieldValue(operAuthCode));
        dc.add("OPC", addFieldValue(operCurrency));
        dc.add("ODESC", addFieldValue(operDescription));
        dc.add("OT", addFieldValue(operType));
        dc.add("OIC", operInCur != null ? df.format(operInCur) : "");
        dc.add("CARD_ID", Integer.toString(cardId));
        dc.add("OPER_AMOUNT", xOperAmount != null ? df.format(xOperAmount) : "");
        
        return dc;
    
    }

    private String addFieldValue(String value) {
        return value == null ? "" : value;
    }

    /**
     * Returns the debit negated when one is set, otherwise the credit as is; it returns null when
     * both are null, so compareTo needs one of them on every entry.
     */
    private BigDecimal calcAmount(BigDecimal debit, BigDecimal credit) {
        return (debit == null) ? credit : debit.negate();
    }
}
