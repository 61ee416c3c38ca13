/*
 * Result of both getCashFlowReport and getBudgetCalendarReport, pairing one header with the detail
 * rows in the loader's order.
 */
package com.melrinia.sinker.services.impl.report.model;

import java.util.List;

public class CashFlowReportResponse {

    private final CashFlowHeader header;
    private final List<CashFlowDetail> details;

    public CashFlowReportResponse(CashFlowHeader header, List<CashFlowDetail> details) {
        this.header = header;
        this.details = details;
    }

    public CashFlowHeader getHeader() {
        return header;
    }

    public List<CashFlowDetail> getDetails() {
        return details;
    }
}
