/*
 * Holds a budget report request. validate checks budgetId, then sectionIds, then includeNonBudget,
 * and throws on the first one missing. An empty list counts as missing, and because
 * includeNonBudget is a Boolean it must be set explicitly, even to false.
 */
package com.melrinia.sinker.export.json;

import java.util.List;

public class BudgetReportRequest {

    public Long budgetId;
    public List<Long> sectionIds;
    public Boolean includeNonBudget;

    public void validate() {
        if (budgetId == null) {
            throw new RuntimeException("Отсутствует идентификатор бюджета");
        }
        if (sectionIds == null || sectionIds.isEmpty()) {
            throw new RuntimeException("Отсутствует список с идентификаторами аналитических разрезов");
        }
        if (includeNonBudget == null) {
            throw new RuntimeException("Отсутствует признак включения внебюджетных статей в отчет");
        }
    }

}
