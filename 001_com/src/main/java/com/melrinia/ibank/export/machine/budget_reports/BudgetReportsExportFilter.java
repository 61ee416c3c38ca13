package com.melrinia.ibank.export.machine.budget_reports;

import java.util.Date;
import java.util.List;

/**
 * Отбор для экспорта бюджетных отчетов: бюджет, период, разрезы, статья, счета и БИК.
 */
public class BudgetReportsExportFilter {
    private long budgetId;
    private Date filterBeginDate;
    private Date filterEndDate;
    private List<Long> sectionIds;
    private boolean includeNonBudget;
    private String budgetCode;
    private String operType;
    private List<String> accounts;
    private List<String> bics;

    public long getBudgetId() {
        return budgetId;
    }

    public void setBudgetId(long budgetId) {
        this.budgetId = budgetId;
    }

    public Date getFilterBeginDate() {
        return filterBeginDate;
    }

    public void setFilterBeginDate(Date filterBeginDate) {
        this.filterBeginDate = filterBeginDate;
    }

    public Date getFilterEndDate() {
        return filterEndDate;
    }

    public void setFilterEndDate(Date filterEndDate) {
        this.filterEndDate = filterEndDate;
    }

    public List<Long> getSectionIds() {
        return sectionIds;
    }

    public void setSectionIds(List<Long> sectionIds) {
        this.sectionIds = sectionIds;
    }

    public boolean isIncludeNonBudget() {
        return includeNonBudget;
    }

    public void setIncludeNonBudget(boolean includeNonBudget) {
        this.includeNonBudget = includeNonBudget;
    }

    public String getBudgetCode() {
        return budgetCode;
    }

    public void setBudgetCode(String budgetCode) {
        this.budgetCode = budgetCode;
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }

    public List<String> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<String> accounts) {
        this.accounts = accounts;
    }

    public List<String> getBics() {
        return bics;
    }

    public void setBics(List<String> bics) {
        this.bics = bics;
    }
}
