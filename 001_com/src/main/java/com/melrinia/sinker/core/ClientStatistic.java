/*
 * Collects per-client usage statistics: three flags kept as strings, a send time taken at
 * construction, a day count and two digest-to-count tables. The add methods raise a per-digest
 * counter stored as decimal text in a Table. toString flattens everything into semicolon-separated
 * key=value pairs named by StatisticKeyFields.
 */
package com.melrinia.sinker.core;

import java.util.Date;

public class ClientStatistic extends JeevesOrm {

    /**
     * The setters store the flags as the text true or false, and the getters read them with
     * Boolean.valueOf, so a flag that was never set reads as false.
     */
    public String useRtf;
    public String usePdf;
    public String useZip;
    public long sendTime;
    public long daysFromLastSend;
    public Table confirmationInfo;
    public Table printInfo;

    public ClientStatistic() {
        // sendTime is the epoch time in milliseconds at which this object was built, not the time
        // of any later send.
        sendTime = new Date().getTime();
        confirmationInfo = new Table();
        printInfo = new Table();
    }

    public void setUseRtf(boolean useRtf) {
        this.useRtf = String.valueOf(useRtf);
    }

    public void setUsePdf(boolean usePdf) {
        this.usePdf = String.valueOf(usePdf);
    }

    public void setUseZip(boolean useZip) {
        this.useZip = String.valueOf(useZip);
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setDaysFromLastSend(long daysFromLastSend) {
        this.daysFromLastSend = daysFromLastSend;
    }

    public void addConfirmationInfo(String digest) {
        incrementCounter(confirmationInfo, digest);
    }

    public void addPrintInfo(String digest) {
        incrementCounter(printInfo, digest);
    }

    public boolean isUseRtf() {
        return Boolean.valueOf(useRtf);
    }

    public boolean isUsePdf() {
        return Boolean.valueOf(usePdf);
    }

    public boolean isUseZip() {
        return Boolean.valueOf(useZip);
    }

    private void incrementCounter(Table table, String key) {
        // A table with no holder yet, or a digest seen for the first time, starts at 1. Otherwise
        // the stored text is parsed and increased, so a digest already counted twice goes from 2
        // to 3.
        table.set(key, (table.holder != null && table.get(key) != null) ? String.valueOf((Integer.valueOf(table.get(key)) + 1)) : "1");
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(StatisticKeyFields.RTF).append("=").append(isUseRtf());
        sb.append(";").append(StatisticKeyFields.PDF).append("=").append(isUsePdf());
        sb.append(";").append(StatisticKeyFields.ZIP).append("=").append(isUseZip());
        sb.append(";").append(StatisticKeyFields.CLT).append("=").append(sendTime);
        sb.append(";").append(StatisticKeyFields.DLS).append("=").append(daysFromLastSend);
        sb.append(";").append(StatisticKeyFields.CNF).append("=");
        tableInfoToString(sb, confirmationInfo);
        sb.append(";").append(StatisticKeyFields.PRT).append("=");
        tableInfoToString(sb, printInfo);

        return sb.toString();
    }

    /**
     * Writes each entry as key|count followed by a comma, then removes the final comma, so two
     * digests give a|1,b|2; a null key array adds nothing.
     */
    private void tableInfoToString(StringBuilder sb, Table info) {
        String[] keys = info.getKeys();
        if (keys == null)
            return;
        for (String key : keys) {
            sb.append(key).append("|").append(info.get(key)).append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
    }
}
