/*
 * Turns a BudgetInfo record into a read-only response: the constructor pulls each value once by
 * key, and the getters only return what it stored.
 */
package com.melrinia.sinker.services.impl.budget.model;

import com.melrinia.sinker.core.BudgetInfo;

import java.util.Date;

public class BudgetResponse {

    private final String budgetId;
    private final String version;
    private final BudgetStatus status;
    private final String budgetName;
    private final String budgetOrderId;
    private final String budgetOrderType;
    private final Date beginDate;
    private final Date endDate;
    private final String budgetCodesRefId;

    /**
     * Each getValue result is cast to the expected type, so a value of another type stops
     * construction with a ClassCastException.
     */
    public BudgetResponse(BudgetInfo budgetInfo) {
        // The id and version are kept as the text String.valueOf makes of them.
        this.budgetId = String.valueOf(budgetInfo.getExternalId());
        this.version = String.valueOf(budgetInfo.getVersion());
        // STATE may be any Number, and its int value picks the enum constant; a stored 1 gives
        // ACTIVE, while a code outside 0 to 3 makes BudgetStatus.valueOf throw
        // IllegalArgumentException.
        this.status = BudgetStatus.valueOf(((Number) budgetInfo.getValue("STATE")).intValue());
        this.budgetName = (String) budgetInfo.getValue("BUDGET_NAME");
        this.budgetOrderId = (String) budgetInfo.getValue("BUDGET_ORDER_ID");
        this.budgetOrderType = (String) budgetInfo.getValue("BUDGET_ORDER_TYPE");
        this.beginDate = (Date) budgetInfo.getValue("BEGIN_DATE");
        this.endDate = (Date) budgetInfo.getValue("END_DATE");
        this.budgetCodesRefId = budgetInfo.getStringValue("REF_ID");
    }

    public String getBudgetId() {
        return budgetId;
    }

    public String getVersion() {
        return version;
    }

    public BudgetStatus getStatus() {
        return status;
    }

    public String getBudgetName() {
        return budgetName;
    }

    public String getBudgetOrderId() {
        return budgetOrderId;
    }

    public String getBudgetOrderType() {
        return budgetOrderType;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getBudgetCodesRefId() {
        return budgetCodesRefId;
    }

}
