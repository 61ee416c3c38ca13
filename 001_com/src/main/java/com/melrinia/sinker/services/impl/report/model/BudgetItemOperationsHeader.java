/*
 * Read-only header of the budget item operations report, built from the Content that
 * ReportServiceHelper passes to BudgetOperationLoader and then reads back.
 */
package com.melrinia.sinker.services.impl.report.model;

import com.melrinia.sinker.web.protocol.Content;

public class BudgetItemOperationsHeader {
    private final String limit;
    private final String beginDate;
    private final String endDate;
    private final String budgetName;
    private final String budgetBeginDate;
    private final String budgetEndDate;
    private final String budgetItemDesc;
    private final String totalExpense;
    private final String totalExpensePercent;

    /**
     * Where field names differ from their keys, BDATE and EDATE give the period dates, ITEM_DESC
     * the budget item description and TOTAL_PERCENT the expense percentage. Every value stays an
     * unparsed string with no defaults.
     */
    public BudgetItemOperationsHeader(Content header) {
        this.limit = header.get("LIMIT");
        this.beginDate = header.get("BDATE");
        this.endDate = header.get("EDATE");
        this.budgetName = header.get("BUDGET_NAME");
        this.budgetBeginDate = header.get("BUDGET_BEGIN_DATE");
        this.budgetEndDate = header.get("BUDGET_END_DATE");
        this.budgetItemDesc = header.get("ITEM_DESC");
        this.totalExpense = header.get("TOTAL_EXPENSE");
        this.totalExpensePercent = header.get("TOTAL_PERCENT");
    }

    public String getLimit() {
        return limit;
    }

    public String getBeginDate() {
        return beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getBudgetName() {
        return budgetName;
    }

    public String getBudgetBeginDate() {
        return budgetBeginDate;
    }

    public String getBudgetEndDate() {
        return budgetEndDate;
    }

    public String getBudgetItemDesc() {
        return budgetItemDesc;
    }

    public String getTotalExpense() {
        return totalExpense;
    }

    public String getTotalExpensePercent() {
        return totalExpensePercent;
    }
}
