/*
 * Immutable description of a budget code section: a name, an integer type, and a flag that
 * isDefault returns to say whether this section is the default one.
 */
package com.melrinia.ibank.print.document.data;

public class InfBudgetCodeSection {

    private final String name;
    private final int type;
    private final boolean defaultFlag;

    public InfBudgetCodeSection(String name, int type, boolean defaultFlag) {
        this.name = name;
        this.type = type;
        this.defaultFlag = defaultFlag;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public boolean isDefault() {
        return defaultFlag;
    }
}
