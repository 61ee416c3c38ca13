package com.melrinia.sinker.services.impl.budget.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Контейнер для данных по списку списаний по статье бюджета.
 */
public class BudgetExpenseResponse {

    /**
     * Итоговая сумма расходования средств бюджета
     */
    private final BigDecimal totalAmount;

    /**
     * Дата начала расходования средств бюджета
     */
    private final Date beginDate;

    /**
     * Дата конца расходования средств бюджета
     */
    private final Date endDate;

    /**
     * лимит бюджета
     */
    private final BigDecimal limit;

    /**
     * Список списаний по статье бюджета
     */
    private final List<BudgetExpenseResponseItem> items;

    /**
     * Copies the scalar fields. It then maps every Content row through BudgetExpenseResponseItem,
     * keeping their order in a new list.
     */
    public BudgetExpenseResponse(BudgetExpenseResourceContainer container) {
        this.beginDate = container.getBeginDate();
        this.endDate = container.getEndDate();
        this.limit = container.getLimit();
        this.totalAmount = container.getTotalAmount();
        this.items = container.getItems().stream()
            .map(BudgetExpenseResponseItem::new)
            .collect(Collectors.toList());
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public BigDecimal getLimit() {
        return limit;
    }

    public List<BudgetExpenseResponseItem> getItems() {
        return items;
    }
}
