/*
 * Holds the parameters of a budget item report request. validate requires only budgetId and then
 * budgetCode, and throws on the first one missing, while the dates, section, account and BIC lists
 * and operation type may stay null.
 */
package com.melrinia.sinker.export.json;

import java.util.Date;
import java.util.List;

public class BudgetItemReportRequest {

    public Long budgetId;
    public String budgetCode;
    public Date filterBeginDate;
    public Date filterEndDate;
    public Long sectionId;
    public List accounts;
    public List bics;
    public String operType;

    public void validate() {
        if (budgetId == null) {
            throw new RuntimeException("Отсутствует идентификатор бюджета");
        }
        if (budgetCode == null) {
            throw new RuntimeException("Отсутствует код статьи бюджета");
        }
    }

}
