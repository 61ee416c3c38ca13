/*
 * Holds a cash flow and budget calendar report request. validate checks the fields in declaration
 * order and throws a RuntimeException for the first one missing, so a caller learns of one gap at
 * a time. The order of the two filter dates is not compared here.
 */
package com.melrinia.sinker.export.json;

import java.util.Date;
import java.util.List;

public class CashFlowAndBudgetCalendarReportRequest {
    
    public Long budgetId;
    public Date filterBeginDate;
    public Date filterEndDate;
    public List<Long> sectionIds;
    public Boolean includeNonBudget;
    
    public void validate() {
        if (budgetId == null) {
            throw new RuntimeException("Отсутствует идентификатор бюджета");
        }
        if (filterBeginDate == null) {
            throw new RuntimeException("Не задана начальная дата фильтра операций, учитываемых в отчете");
        }
        if (filterEndDate == null) {
            throw new RuntimeException("Не задана конечная дата фильтра операций, учитываемых в отчете");
        }
        // An empty list is rejected just like a null one.
        if (sectionIds == null || sectionIds.isEmpty()) {
            throw new RuntimeException("Отсутствует список с идентификаторами аналитических разрезов");
        }
        // Boolean rather than boolean, so null is told apart from an explicit false.
        if (includeNonBudget == null) {
            throw new RuntimeException("Отсутствует признак включения внебюджетных статей в отчет");
        }
    }

}
