/*
 * Wraps the budget item operations header and the list of operation rows returned by
 * getBudgetItemOperationsReport.
 */
package com.melrinia.sinker.services.impl.report.model;

import java.util.List;

public class BudgetItemOperationsReportResponse {

    private final BudgetItemOperationsHeader header;
    private final List<BudgetItemOperationsDetail> operations;

    /**
     * Both references are stored as given, so the list keeps the order in which the loader
     * produced the rows.
     */
    public BudgetItemOperationsReportResponse(
        BudgetItemOperationsHeader header,
        List<BudgetItemOperationsDetail> operations) {

        this.header = header;
        this.operations = operations;
    }

    public BudgetItemOperationsHeader getHeader() {
        return header;
    }

    public List<BudgetItemOperationsDetail> getOperations() {
        return operations;
    }
}
