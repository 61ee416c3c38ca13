/*
 * Holds one card transaction and renders it as a DefaultContent with short keys, formatting dates
 * as dd.MM.yyyy and amounts with a DecimalFormat supplied by the caller. compareTo sorts
 * operations by the calendar day of transDate, then by amount.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SksOperation implements Comparable {
    /**
     * One formatter shared by every instance, used for both transDate and operDate.
     */
    private static final SimpleDateFormat sdf =
            new SimpleDateFormat("dd.MM.yyyy");

    public long sksId;
    public Date transDate;
    public BigDecimal transAmount;
    public String transCurrency;
    public String transType;
    public Date operDate;
    public BigDecimal operAmount;
    public BigDecimal commissionAmount;
    public String commissionCode;
    public String commission;
    public String cardNumber;
    public String cardHolder;
    public String cardType;
    public String transDetails;
    public String slip;

    @Override
    public int compareTo(Object o) {
        SksOperation target = (SksOperation) o;
        // Clears the time of day on both dates in the default time zone, so two operations on the
        // same day compare equal here and fall through to the amount rules.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(transDate);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date d1 = calendar.getTime();
        calendar.setTime(target.transDate);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        Date d2 = calendar.getTime();
        if (d1.before(d2))
            return -1;
        if (d1.after(d2))
            return 1;
        // Different signs use plain ascending order, so on the same day negative amounts sort
        // before zero, and zero before positive amounts.
        if (transAmount.signum() != target.transAmount.signum())
            return transAmount.compareTo(target.transAmount);
        // With the same sign, positive amounts ascend by value and negative amounts ascend by
        // magnitude; for example, -5 against -20 gives -(1) = -1, so -5 comes first.
        switch (transAmount.signum()) {
        // Zero reaches this branch only when both amounts are zero, and case 1 then returns 0.
        default:
        case 1:
            return transAmount.compareTo(target.transAmount);
        case -1:
            return -transAmount.compareTo(target.transAmount);
        }
    }

    public DefaultContent toDefaultContent(DecimalFormat df) {
        DefaultContent defaultContent = new DefaultContent("");
        defaultContent.add("S_ID", addFieldValue(Long.toString(sksId)));
        // transDate, operDate, transAmount and operAmount must be non-null, because only the
        // String fields have null replaced by an empty string.
        defaultContent.add("TD", addFieldValue(sdf.format(transDate)));
        defaultContent.add("TA", addFieldValue(df.format(transAmount)));
        defaultContent.add("TC", addFieldValue(transCurrency));
        defaultContent.add("TT", addFieldValue(transType));
        defaultContent.add("OD", addFieldValue(sdf.format(operDate)));
        defaultContent.add("OA", addFieldValue(df.format(operAmount)));
        // CA is written only when commissionAmount is set, so the key is absent otherwise instead
        // of holding an empty string.
        if (commissionAmount != null) {
            defaultContent.add("CA", df.format(commissionAmount));
        }
        defaultContent.add("CC", addFieldValue(commissionCode));
        defaultContent.add("C", addFieldValue(commission));
        defaultContent.add("CN", addFieldValue(cardNumber));
        defaultContent.add("CH", addFieldValue(cardHolder));
        defaultContent.add("CT", addFieldValue(cardType));
        defaultContent.add("DET", addFieldValue(transDetails));
        defaultContent.add("S", addFieldValue(slip));
        return defaultContent;
    }

    /**
     * Turns null into an empty string, so every key that goes through here is present in the
     * output.
     */
    private String addFieldValue(String data) {
        return data == null ? "" : data;
    }

}
