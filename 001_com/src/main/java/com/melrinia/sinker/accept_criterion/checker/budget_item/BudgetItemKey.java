package com.melrinia.sinker.accept_criterion.checker.budget_item;

/**
 * Ключ, используемый для сопоставление элементов бюджета с содержимым сообщений.
 */
public class BudgetItemKey implements Comparable {
    /**
     * Keys are compared only through compareTo; there is no equals or hashCode, so the type is
     * meant for sorted maps.
     */
    private long budgetId;
    private int leftKey;

    public BudgetItemKey(long budgetId, int leftKey) {
        this.budgetId = budgetId;
        this.leftKey = leftKey;
    }

    /**
     * Сравнивает ключи сначала по идентификатору бюджета, затем по левому ключу.
     */
    @Override
    public int compareTo(Object o) {
        // A null argument sorts before this key.
        if (o == null) return 1;
        BudgetItemKey other = (BudgetItemKey) o;
        if (budgetId != other.budgetId) {
            return budgetId > other.budgetId ? 1 : -1;
        }
        if (leftKey != other.leftKey) {
            return leftKey > other.leftKey ? 1 : -1;
        }
        return 0;
    }
}
