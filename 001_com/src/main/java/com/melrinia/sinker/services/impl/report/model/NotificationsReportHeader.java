/*
 * Holds the period bounds and the part and message totals of a notifications report, read by key
 * from a string map at construction.
 */
package com.melrinia.sinker.services.impl.report.model;

import java.util.Map;

public class NotificationsReportHeader {
    private final String beginDate;
    private final String endDate;
    private final String totalParts;
    private final String totalMessages;

    /**
     * Absent keys give null fields because Map.get returns null; dates and totals are neither
     * parsed nor checked.
     */
    public NotificationsReportHeader(Map<String, String> parameters) {
        beginDate = parameters.get("BEGIN_DATE");
        endDate = parameters.get("END_DATE");
        totalParts = parameters.get("TOTAL_PARTS");
        totalMessages = parameters.get("TOTAL_MESSAGES");
    }

    public String getEndDate() {
        return endDate;
    }

    public String getTotalMessages() {
        return totalMessages;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public String getTotalParts() {
        return totalParts;
    }
}
