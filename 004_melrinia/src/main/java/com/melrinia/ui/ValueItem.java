/*
 * A tree node carrying a name, an amount with its unit, an enabled flag and an included or
 * excluded mark; it always reports itself as expandable.
 */
package com.melrinia.ui;

import java.math.BigDecimal;

public class ValueItem extends TreeNode2 {
    private BigDecimal amount;
    private String unit;

    private boolean included = false;
    private boolean excluded = false;

    /**
     * Starts true, so a new item is not a leaf even when the filter hides it.
     */
    private boolean enabled = true;

    private String name2;

    public ValueItem(String name) {
        this.name2 = name;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getName2() {
        return name2;
    }

    public String toString() {
        // AmountFormatter renders the amount; a null unit shows up as the text null.
        return name2 + " " + AmountFormatter.format(amount) + " " + unit;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    // Листом считается только отключённый узел, скрытый фильтром
    public boolean isLeaf() {
        return !enabled && getFilterHidden();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void markIncluded() {
        // The two marks exclude each other. Both start false, so an item can be neither included
        // nor excluded.
        this.included = true;
        this.excluded = false;
    }

    public void markExcluded() {
        this.excluded = true;
        this.included = false;
    }

    public boolean isIncluded() {
        return included;
    }

    public boolean isExcluded() {
        return excluded;
    }

    public boolean isExpandable() {
        return true;
    }
}
