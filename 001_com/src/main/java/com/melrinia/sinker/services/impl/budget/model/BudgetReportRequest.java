/*
 * Carries the input of a budget report request: which budget, which analytic sections, and whether
 * non-budget items are included. Constraints are declared through the service's own validation
 * annotations, and values are read back through plain accessors.
 */
package com.melrinia.sinker.services.impl.budget.model;

import com.melrinia.sinker.services.rest.validation.NotEmpty;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Pattern;

import java.util.List;

public class BudgetReportRequest {

    /**
     * The pattern \d+ describes a non-empty run of digits, such as "1057"; letters or a sign do
     * not match it.
     */
    @Pattern(message = "Некорректный идентификатор бюджета", regexp = "\\d+")
    @NotEmpty(message = "Идентификатор бюджета должен быть задан")
    private String budgetId;

    @NotEmpty(message = "Идентификаторы аналитических разрезов должны быть заданы")
    private List<String> sectionIds;

    /**
     * As a primitive, this field reads as false when the input never sets it.
     */
    @NotNull(message = "Признак включения внебюджетных статей в отчет должен быть задан")
    private boolean includeNonBudget;

    public String getBudgetId() {
        return budgetId;
    }

    public void setBudgetId(String budgetId) {
        this.budgetId = budgetId;
    }

    public List<String> getSectionIds() {
        return sectionIds;
    }

    public void setSectionIds(List<String> sectionIds) {
        this.sectionIds = sectionIds;
    }

    public boolean isIncludeNonBudget() {
        return includeNonBudget;
    }

    public void setIncludeNonBudget(boolean includeNonBudget) {
        this.includeNonBudget = includeNonBudget;
    }

}
