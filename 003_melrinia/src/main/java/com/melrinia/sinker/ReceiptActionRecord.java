/*
 * Holds one receipt action (receipt id, action number and code, time, subject id, owner, limit
 * amount and signature), filled through setters. It renders the record either as a tab-separated
 * log line or as a bracketed debug string. The two static formatters are shared by every instance.
 */
package com.melrinia.sinker;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReceiptActionRecord
{
    static private final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    static private final DecimalFormat amountFormat = new DecimalFormat("0.00");

    private Long rcptId;
    private int actNum;
    private int action;
    private Date actTime;
    private long subjectId;
    private String subjectOwner;
    private BigDecimal limitAmnt;
    private String subjectSign;

    /**
     * Only the decimal separator is replaced in the locale's symbols, so amounts use '.' even
     * where the locale uses a comma.
     */
    static
    {
        DecimalFormatSymbols dfSymbols = amountFormat.getDecimalFormatSymbols();
        dfSymbols.setDecimalSeparator('.');
        amountFormat.setDecimalFormatSymbols(dfSymbols);
    }

    public void setRcptId(Long rcptId)
    {
        this.rcptId = rcptId;
    }

    public void setActNum(int actNum)
    {
        this.actNum = actNum;
    }

    public void setAction(int action)
    {
        this.action = action;
    }

    public void setActTime(Date actTime)
    {
        this.actTime = actTime;
    }

    public void setSubjectId(long subjectId)
    {
        this.subjectId = subjectId;
    }

    public void setSubjectOwner(String subjectOwner)
    {
        this.subjectOwner = subjectOwner;
    }

    public void setLimitAmnt(BigDecimal limitAmnt)
    {
        this.limitAmnt = limitAmnt;
    }

    public void setSubjectSign(String subjectSign)
    {
        this.subjectSign = subjectSign;
    }

    /**
     * Writes "index=value" pairs, each followed by a tab, plus one extra tab at the end; a null
     * field leaves its value empty, so actNum 2, action 5 and no time give "1=2\t2=5\t3=\t".
     * rcptId must be set, since longValue() is called on it.
     */
    public String toLogString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("0=").append(rcptId.longValue()).append('\t');
        sb.append("1=").append(actNum).append('\t');
        sb.append("2=").append(action).append('\t');
        sb.append("3=");
        if(actTime != null)
            sb.append(dateTimeFormat.format(actTime));
        sb.append('\t');
        sb.append("4=").append(subjectId).append('\t');
        sb.append("5=");
        if(subjectOwner != null)
            sb.append(subjectOwner);
        sb.append('\t');
        sb.append("6=");
        if(limitAmnt != null)
            sb.append(amountFormat.format(limitAmnt.doubleValue()));
        sb.append('\t');
        sb.append("7=");
        if(subjectSign != null)
            sb.append(subjectSign);
        sb.append('\t');
        sb.append('\t');
        return sb.toString();
    }

    /**
     * Unlike toLogString, nulls print as "null" and the time and amount use their default toString
     * forms.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("rcptId=").append(rcptId).append(";");
        sb.append("actNum=").append(actNum).append(";");
        sb.append("action=").append(action).append(";");
        sb.append("actTime=").append(actTime).append(";");
        sb.append("subjectId=").append(subjectId).append(";");
        sb.append("subjectOwner=").append(subjectOwner).append(";");
        sb.append("limitAmnt=").append(limitAmnt).append(";");
        sb.append("subjectSign=").append(subjectSign).append("]");
        return sb.toString();
    }
}
