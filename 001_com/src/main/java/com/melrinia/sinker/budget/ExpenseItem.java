package com.melrinia.sinker.budget;

import java.math.BigDecimal;

/**
 * Статья бюджета в отчете: код статьи, сумма, бюджет.
 */
public class ExpenseItem {
    private String code;
    private BigDecimal amount;
    private Long budgetId;
    private String budgetName;

    public boolean hasCode() {
        return code != null && !code.isEmpty();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setBudgetId(Long budgetId) {
        this.budgetId = budgetId;
    }

    public void setBudgetName(String budgetName) {
        this.budgetName = budgetName;
    }
}
