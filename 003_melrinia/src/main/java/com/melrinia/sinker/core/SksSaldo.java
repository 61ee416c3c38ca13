/*
 * Holds one dated balance row for an account and renders it as a DefaultContent with short keys.
 * compareTo orders rows by saldoDate alone and returns 0 only for identical instants, because the
 * time of day is kept.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SksSaldo implements Comparable {
    /**
     * One formatter shared by every instance and used for saldoDate.
     */
    private static final java.text.SimpleDateFormat sdf =
            new java.text.SimpleDateFormat("dd.MM.yyyy");

    public long sksId;
    public Date saldoDate;
    public BigDecimal debetAmount;
    public BigDecimal creditAmount;
    public BigDecimal remainder;

    @Override
    public int compareTo(Object o) {
        SksSaldo target = (SksSaldo) o;
        if (saldoDate.before(target.saldoDate))
            return -1;
        if (saldoDate.after(target.saldoDate))
            return 1;
        return 0;
    }

    public DefaultContent toDefaultContent(DecimalFormat df) {
        DefaultContent defaultContent = new DefaultContent("");
        defaultContent.add("S_ID", addFieldValue(Long.toString(sksId)));
        defaultContent.add("SD", addFieldValue(sdf.format(saldoDate)));
        // DA and CA are added only when their amounts are set, while R is always formatted, so
        // remainder and saldoDate must be non-null.
        if (debetAmount != null) {
            defaultContent.add("DA", df.format(debetAmount));
        }
        if (creditAmount != null) {
            defaultContent.add("CA", df.format(creditAmount));
        }
        defaultContent.add("R", addFieldValue(df.format(remainder)));
        return defaultContent;
    }

    private String addFieldValue(String data) {
        return data == null ? "" : data;
    }
}
