package com.melrinia.sinker.services.impl.budget.model;

/**
 * Контейнер для данных хэдера отчета бюджета
 */
public class BudgetReportHeader {

    /**
     * Дата начала периода
     */
    private final String beginDate;

    /**
     * Дата окончания периода
     */
    private final String endDate;

    /**
     *  Полное Наименование бюджета
     */
    private final String budgetName;

    /**
     * Dates are kept as preformatted strings, not Date, so they are passed through unchanged.
     */
    public BudgetReportHeader(String beginDate, String endDate, String budgetName) {
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.budgetName = budgetName;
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
}
