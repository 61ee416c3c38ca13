package com.melrinia.sinker.services.impl.report.model;

import java.util.Date;
import java.util.List;

/**
 * Parameters of the budget item report: budget, item code or operation type, section, period and
 * the banks' accounts.
 */
public class BudgetItemOperationsReportRequest {

    private Long budgetId;
    private String operType;
    private String budgetCode;
    private Long sectionId;
    private Date beginDate;
    private Date endDate;
    private List<BudgetItemBicAccounts> bicAccounts;

    public Long getBudgetId() {
        return budgetId;
    }

    public void setBudgetId(Long budgetId) {
        this.budgetId = budgetId;
    }

    public String getOperType() {
        return operType;
    }

    public void setOperType(String operType) {
        this.operType = operType;
    }

    public String getBudgetCode() {
        return budgetCode;
    }

    public void setBudgetCode(String budgetCode) {
        this.budgetCode = budgetCode;
    }

    public Long getSectionId() {
        return sectionId;
    }

    public void setSectionId(Long sectionId) {
        this.sectionId = sectionId;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public List<BudgetItemBicAccounts> getBicAccounts() {
        return bicAccounts;
    }

    public void setBicAccounts(List<BudgetItemBicAccounts> bicAccounts) {
        this.bicAccounts = bicAccounts;
    }
}
