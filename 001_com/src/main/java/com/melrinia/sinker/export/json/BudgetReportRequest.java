/*
 * Holds budget report parameters. validate requires a budget id, at least one analytic section id
 * and an explicit include-non-budget flag, which is boxed so that an unset value stays null.
 */
package com.melrinia.sinker.export.json;

import java.util.List;

public class BudgetReportRequest {
    public Long budgetId;
    public List<Long> sectionIds;
    public Boolean includeNonBudget;

    public void validate() {
        if (budgetId == null)
            throw new RuntimeException("Отсутствует идентификатор бюджета");
        if (sectionIds == null || sectionIds.isEmpty())
            throw new RuntimeException("Отсутствует список с идентификаторами аналитических разрезов");
        if (includeNonBudget == null)
            throw new RuntimeException("Отсутствует признак включения внебюджетных статей в отчет");
    }
}
