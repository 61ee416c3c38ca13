/*
 * Maps numeric budget status codes, 0 through 3, to named states.
 */
package com.melrinia.sinker.services.impl.budget.model;

public enum BudgetStatus {

    RATIFIED(0),
    ACTIVE(1),
    BLOCKED(2),
    CLOSED(3);

    private int code;

    BudgetStatus(int code) {
        this.code = code;
    }

    /**
     * Scans the constants in declaration order for a matching code; an unknown code such as 4
     * throws.
     */
    public static BudgetStatus valueOf(int status) {
        for (BudgetStatus budgetStatus : values()) {
            if (budgetStatus.code == status)
                return budgetStatus;
        }

        throw new IllegalArgumentException("Неизвестный код статуса бюджета: " + status);
    }

}
