/*
 * Pairs a report header with its detail rows; both are fixed at construction.
 */
package com.melrinia.sinker.services.impl.budget.model;

import java.util.List;

public class BudgetReportResponse {

    private final BudgetReportHeader header;
    private final List<BudgetReportDetail> details;

    /**
     * Keeps the given list itself, so later changes by the caller show in the response.
     */
    public BudgetReportResponse(BudgetReportHeader header, List<BudgetReportDetail> details) {
        this.header = header;
        this.details = details;
    }

    public BudgetReportHeader getHeader() {
        return header;
    }

    public List<BudgetReportDetail> getDetails() {
        return details;
    }

}
