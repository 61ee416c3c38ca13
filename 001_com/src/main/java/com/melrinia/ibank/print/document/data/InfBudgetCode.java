/*
 * Immutable record of one budget code: an id, the section it belongs to, the code string, its
 * level and a flag read back through hasParent. Every value is stored exactly as passed, with no
 * checks on the level or the code.
 */
package com.melrinia.ibank.print.document.data;

public class InfBudgetCode {

    private final long id;
    private final InfBudgetCodeSection budgetCodeSection;
    private final boolean parent;
    private final String code;
    private final int level;

    public InfBudgetCode(long id, InfBudgetCodeSection budgetCodeSection, boolean parent, String code, int level) {
        this.id = id;
        this.budgetCodeSection = budgetCodeSection;
        this.parent = parent;
        this.code = code;
        this.level = level;
    }

    public long getId() {
        return id;
    }

    public InfBudgetCodeSection getBudgetCodeSection() {
        return budgetCodeSection;
    }

    public boolean hasParent() {
        return parent;
    }

    public String getCode() {
        return code;
    }

    public int getLevel() {
        return level;
    }
}
