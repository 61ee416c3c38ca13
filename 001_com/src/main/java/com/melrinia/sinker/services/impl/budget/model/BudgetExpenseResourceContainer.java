package com.melrinia.sinker.services.impl.budget.model;

import com.melrinia.sinker.web.protocol.Content;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * Контейнер для получения списка расходования средств бюджета
 */
public class BudgetExpenseResourceContainer {

	/**
	 * Дата начала расходования средств бюджета
	 */
	private final Date beginDate;

	/**
	 * Дата окончания расходования средств бюджета
	 */
	private final Date endDate;

    /**
     * Сумма лимита бюджета
     */
    private final BigDecimal limit;

    /**
     * Итоговая сумма расходования средств бюджета
     */
    private final BigDecimal totalAmount;

	/**
	 * Список расходования средств бюджета
	 */
	private final List<Content> items;

	/**
	 * The items list is kept by reference. BudgetExpenseResponse copies it into typed items.
	 */
	public BudgetExpenseResourceContainer(Date beginDate, Date endDate, BigDecimal limit, BigDecimal totalAmount, List<Content> items) {
        this.beginDate = beginDate;
        this.endDate = endDate;
        this.limit = limit;
        this.totalAmount = totalAmount;
		this.items = items;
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

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public List<Content> getItems() {
		return items;
	}
}
