/*
 * Describes one deposit account operation and turns it into a flat DefaultContent of short keys,
 * while compareTo orders operations by calendar day and then by amount. Number formats come from
 * the caller; dates always use the shared dd.MM.yyyy formatter.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DepositOperation implements Comparable {
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

    public BigDecimal accountId;

    public int operType;
    public Date operDate;
    public BigDecimal amount;
    public BigDecimal amountUAH;
    public BigDecimal rate;
    public String operDetails;

    public Date percentDateFrom;
    public Date percentDateTo;
    public Integer percentDays;

    /**
     * Both dates are reset to midnight in the default time zone, so two operations on the same day
     * fall through to the amount checks. Opposite signs order by value: negative, then zero, then
     * positive. Among negatives the order is reversed, so -50 comes before -100, while 50 comes
     * before 100. Any argument that is not a DepositOperation throws ClassCastException.
     */
    public int compareTo(Object o) {
        DepositOperation operation = (DepositOperation) o;

        Calendar c = Calendar.getInstance();
        c.setTime(operDate);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date d1 = c.getTime();
        c.setTime(operation.operDate);
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        Date d2 = c.getTime();
        if (d1.before(d2)) return -1;
        if (d1.after(d2)) return 1;

        if (amount.signum() != operation.amount.signum()) return amount.compareTo(operation.amount);

        switch (amount.signum()) {
            case -1:
                return -amount.compareTo(operation.amount);
            default:
                return amount.compareTo(operation.amount);
        }
    }

    /**
     * ID, OID, OD and A are always written, so accountId, operDate and amount must be non-null;
     * every other key is added only when its field is set. smf formats money values and rmf the
     * rate.
     */
    public DefaultContent toDefaultContent(DecimalFormat smf, DecimalFormat rmf) {
        DefaultContent content = new DefaultContent("");
        content.add("ID", addFieldValue(smf.format(accountId)));
        content.add("OID", addFieldValue(String.valueOf(operType)));
        content.add("OD", addFieldValue(sdf.format(operDate)));
        content.add("A", addFieldValue(smf.format(amount)));
        if (amountUAH != null) content.add("AUAH", addFieldValue(smf.format(amountUAH)));
        if (rate != null) content.add("R", addFieldValue(rmf.format(rate)));
        if (operDetails != null) content.add("ODTL", addFieldValue(operDetails));
        if (percentDateFrom != null) content.add("PBGN", addFieldValue(sdf.format(percentDateFrom)));
        if (percentDateTo != null) content.add("PEND", addFieldValue(sdf.format(percentDateTo)));
        if (percentDays != null) content.add("PDAY", addFieldValue(String.valueOf(percentDays)));
        return content;
    }

    /**
     * Turns a null into an empty string so that no key is stored with a null value.
     */
    private String addFieldValue(String value) {
        return (value == null) ? "" : value;
    }
}
