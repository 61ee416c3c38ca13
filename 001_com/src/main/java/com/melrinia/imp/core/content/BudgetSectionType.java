/*
 * Lists the two budget section kinds, each with a display name and a one-character code.
 * valueOfCode maps a code back to its constant by searching the values in order.
 */
package com.melrinia.imp.core.content;

public enum BudgetSectionType {
    EXPENSE("Списание", "0"),
    INCOME("Поступление", "1"),
    ;

    private final String name;
    private final String code;

    BudgetSectionType(String name, String code) {
        this.name = name;
        this.code = code;
    }

    public final String getName() {
        return name;
    }

    public final String getCode() {
        return code;
    }

    /**
     * Returns null when no constant has the given code. A null argument also returns null, because
     * equals is called on the constant's code and not on the argument.
     */
    public static BudgetSectionType valueOfCode(String value) {
        for (BudgetSectionType type : values()) {
            if (type.code.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
