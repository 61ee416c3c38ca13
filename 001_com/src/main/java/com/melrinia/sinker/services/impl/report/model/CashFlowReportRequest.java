/*
 * Input for both the cash flow and budget calendar reports, read by ReportServiceHelper through
 * its getters.
 */
package com.melrinia.sinker.services.impl.report.model;

import com.melrinia.sinker.services.rest.validation.NotNull;

import java.util.Date;
import java.util.List;

public class CashFlowReportRequest {

    private Date beginDate;
    private Date endDate;
    @NotNull(message = "Отсутствует идентификатор бюджета")
    private Long budgetId;
    @NotNull(message = "Отсутствуют идентификаторы аналитических разрезов")
    private List<Long> sectionIds;
    @NotNull(message = "Отсутствует признак включения внебюджетных статей в отчет")
    private boolean includeNonBudget;

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Long getBudgetId() {
        return budgetId;
    }

    public List<Long> getSectionIds() {
        return sectionIds;
    }

    public boolean isIncludeNonBudget() {
        return includeNonBudget;
    }
}
