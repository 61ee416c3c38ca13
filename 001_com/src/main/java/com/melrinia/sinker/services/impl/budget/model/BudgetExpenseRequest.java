package com.melrinia.sinker.services.impl.budget.model;

import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.services.rest.validation.NotEmpty;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Pattern;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Контейнер для различных параметров для получения данных по статьям бюджета
 */
public class BudgetExpenseRequest {

	/**
	 * id Бюджета
	 */
	@Pattern(regexp = "\\d+", message = /*Некорректный идентификатор бюджета*/"Некорректный идентификатор бюджета")
	private String budgetId;

	/**
	 * Код статьи
	 */
	private String code;

	/**
	 * id аналитического разреза
	 */
	@Pattern(regexp = "\\d+", message = /*Некорректный идентификатор аналитического разреза*/"Некорректный идентификатор аналитического разреза")
	private String sectionId;

	/**
	 * Набор статусов бюджетных списаний
	 */
	@NotEmpty(message = /*Отсутствует набор статусов бюджетных списаний*/"Отсутствует набор статусов бюджетных списаний")
	private Set<Status> statuses;

	/**
	 * Дата начала периода
	 */
	private Date reportBeginDate;

	/**
	 * Дата конца периода
	 */
	private Date reportEndDate;

	/**
	 * Список счетов
	 */
	private List<String> filterAccounts;

	/**
	 * Список БИК
	 */
	private List<String> filterBics;

	/**
	 * Тип операции
	 */
	@NotNull(message = /*Отсутствует тип операции*/"Отсутствует тип операции")
	private int budgetExpenseType;

	/**
	 * The lists and the set are stored by reference without copying.
	 */
	public BudgetExpenseRequest(String budgetId, String code, String sectionId, Set<Status> statuses, Date reportBeginDate, Date reportEndDate, List<String> filterAccounts, List<String> filterBics, int budgetExpenseType) {
		this.budgetId = budgetId;
		this.code = code;
		this.sectionId = sectionId;
		this.statuses = statuses;
		this.reportBeginDate = reportBeginDate;
		this.reportEndDate = reportEndDate;
		this.filterAccounts = filterAccounts;
		this.filterBics = filterBics;
		this.budgetExpenseType = budgetExpenseType;
	}

	public String getBudgetId() {
		return budgetId;
	}

	public String getCode() {
		return code;
	}

	public String getSectionId() {
		return sectionId;
	}

	public Set<Status> getStatuses() {
		return statuses;
	}

	public Date getReportBeginDate() {
		return reportBeginDate;
	}

	public Date getReportEndDate() {
		return reportEndDate;
	}

	public List<String> getFilterAccounts() {
		return filterAccounts;
	}

	public List<String> getFilterBics() {
		return filterBics;
	}

	public int getBudgetExpenseType() {
		return budgetExpenseType;
	}
}
