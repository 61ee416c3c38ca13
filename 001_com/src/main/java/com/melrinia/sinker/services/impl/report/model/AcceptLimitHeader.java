/*
 * Header of the acceptance limit report, carrying only the report date already formatted as a
 * string.
 */
package com.melrinia.sinker.services.impl.report.model;

public class AcceptLimitHeader {

    // Дата отчета
    private final String reportDate;

    public AcceptLimitHeader(String reportDate) {
        this.reportDate = reportDate;
    }

    public String getReportDate() {
        return reportDate;
    }
}
