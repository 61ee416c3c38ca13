package com.melrinia.ui;

/**
 * Budget report kinds exported by MACHINE_EXPORT_BUDGET_REPORTS, named in REPORT_TYPE by their
 * codes.
 */
public enum OperationKind {
    BUDGET("budget"),
    CASH_FLOW("cash_flow"),
    BUDGET_CALENDAR("budget_calendar"),
    BUDGET_ITEM_OPERS("budget_item_opers");

    private final String code;

    OperationKind(String code) {
        this.code = code;
    }

    /**
     * The kind with this code, ignoring case; an unknown or missing code throws.
     */
    public static OperationKind fromCode(String code) {
        for (OperationKind kind : values()) {
            if (kind.code.equalsIgnoreCase(code)) {
                return kind;
            }
        }
        throw new IllegalArgumentException("Неизвестный тип отчета: " + code);
    }
}
