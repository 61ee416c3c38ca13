/*
 * Turns a budget-expense listing request into a list response. invoke reads and checks the request
 * properties, builds a BudgetExpenseRequest and passes it to getBudgetExpenseData, which other
 * callers can also use with their own logger. getBudgetExpenseData narrows the report period to
 * the budget's own dates when a budget id is given, fills a BudgetExtractReport filter, lists the
 * items and sums their AMOUNT values. invoke then puts the narrowed dates, the limit and the total
 * in the header, and the items in the content. makeStateFilter maps the numeric STATES code to a
 * fixed group of document statuses.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.SinkerException;

import com.melrinia.sinker.budget.BudgetExtractReport;
import com.melrinia.sinker.budget.BudgetUtils;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.services.impl.budget.model.BudgetExpenseRequest;
import com.melrinia.sinker.services.impl.budget.model.BudgetExpenseResourceContainer;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class BudgetExpenseListLoader implements RequestHandler {

	/**
	 * Все операции
	 */
	private static final int ALL = 0;

	/**
	 * Новые операции
	 */
	private static final int NEW = 1;

	/**
	 * Исполненные операции
	 */
	private static final int EXECUTED = 2;

	/**
	 * Отклоненные операции
	 */
	private static final int REJECTED = 3;

	/**
	 * Удаленные операции
	 */
	private static final int DELETED = 4;

	/**
	 * Обрабатывает запрос на получение листинга по расходам бюджета.
	 */
	@Override
	public Response invoke(Request request) throws SinkerException {
		RequestParam param = request.param;
		// The data-access object arrives inside the request parameters under "$client_dao", so
		// each call works with the DAO its caller supplied.
		IJeevesDao dao = (IJeevesDao) param.get("$client_dao");

		// Извлекаем идентификатор бюджета
		String id = param.getProperty("BUDGET_ID");
		Long budgetIdFilter = null;
		// A blank BUDGET_ID leaves the filter null, and then no clamping to budget dates happens
		// later. A non-numeric value raises SinkerException code 4 with the ParamNotFound message.
		if (!isEmpty(id)) {
			try {
				budgetIdFilter = new Long(id);
			} catch (NumberFormatException nfe) {
				throw new SinkerException(4,
						Messages.get("ParamNotFound", "BUDGET_ID"));
			}
		}

		Long sectionIdFilter = null;
		String code = param.getProperty("CODE");
		// CODE and SECTION_ID go together: SECTION_ID is read only when CODE is present. It is
		// parsed here without a catch, so a missing or non-numeric value surfaces as
		// NumberFormatException.
		if (isEmpty(code)) {
			code = null;
		} else {
			id = param.getProperty("SECTION_ID");
			sectionIdFilter = new Long(id);
		}

		String operTypeFilter = param.getProperty("OPER_TYPE");

		// OPER_TYPE is required. It is converted with Integer.valueOf only when the request is
		// built, so a non-numeric value passes this check and fails there with
		// NumberFormatException.
		if (isEmpty(operTypeFilter)) {
			throw new SinkerException(4,
					Messages.get("ParamNotFound", "OPER_TYPE"));
		}

		String accountsParam = param.getProperty("ACCOUNTS");
		List<String> accountFilter;
		if (isEmpty(accountsParam)) {
			accountFilter = null;
		} else {
			// ACCOUNTS and BICS are semicolon-separated, so "A;B" becomes [A, B]. A blank value
			// means no filter (null).
			accountFilter = Arrays.asList(accountsParam.split(";"));
		}

		String bicParam = param.getProperty("BICS");
		List<String> bicsFilter;
		if (isEmpty(bicParam)) {
			bicsFilter = null;
		} else {
			bicsFilter = Arrays.asList(bicParam.split(";"));
		}

		// Формируем список статусов по которым вести поиск
		String stateCode = param.getProperty("STATES");
		if (isEmpty(stateCode)) {
			throw new SinkerException(4,
					Messages.get("ParamNotFound", "STATES"));
		}
		int stateCodeInt;
		try {
			// STATES is a single code from 0 (ALL) to 4 (DELETED). A non-number is reported as
			// InvalidParam. An unknown number such as 7 passes here and fails later in
			// makeStateFilter.
			stateCodeInt = Integer.parseInt(stateCode);
		} catch (NumberFormatException nfe) {
			throw new SinkerException(4,
					Messages.get("InvalidParam", "STATES", stateCode));
		}

		String bdate = param.getProperty("BDATE");
		Date bDate = null;
		// An empty BDATE or EDATE stays null, meaning no bound, unless a budget id later supplies
		// one.
		if (!isEmpty(bdate)) {
			try {
				bDate = DateUtils.getSDF().parse(bdate);
			} catch (ParseException pe) {
				throw new SinkerException(4,
						Messages.get("InvalidParam", "BDATE", bdate));
			}
		}

		String edate = param.getProperty("EDATE");
		Date eDate = null;
		if (!isEmpty(edate)) {
			try {
				eDate = DateUtils.getSDF().parse(edate);
			} catch (ParseException pe) {
				throw new SinkerException(4,
						Messages.get("InvalidParam", "EDATE", edate));
			}
		}

		// The ids are turned back into strings for BudgetExpenseRequest, and getBudgetExpenseData
		// parses them again with NumberUtils.parseLong. The status array becomes a Set.
		BudgetExpenseRequest budgetExpenseRequest = new BudgetExpenseRequest(
				budgetIdFilter == null ? null : String.valueOf(budgetIdFilter),
				code,
				sectionIdFilter == null ? null : String.valueOf(sectionIdFilter),
				Arrays.stream(makeStateFilter(stateCodeInt)).collect(Collectors.toSet()),
				bDate, eDate, accountFilter, bicsFilter, Integer.valueOf(operTypeFilter));
		// Passing a null logger sends any failure to Handler.writeLog instead.
		BudgetExpenseResourceContainer budgetExpenseData = getBudgetExpenseData(dao, null, budgetExpenseRequest);

		ListResponse listResponse = new ListResponse();

		Content headerContent = new Content();
		headerContent.put("CT", param.getProperty("TYPE"));

		// The header dates are the narrowed period returned by getBudgetExpenseData, not the raw
		// BDATE/EDATE; a missing date is put as null.
		headerContent.put("BDATE", budgetExpenseData.getBeginDate() == null ? null :
				DateUtils.formatDate(budgetExpenseData.getBeginDate()));
		headerContent.put("EDATE", budgetExpenseData.getEndDate() == null ? null :
				DateUtils.formatDate(budgetExpenseData.getEndDate()));
		headerContent.put("LIMIT", budgetExpenseData.getLimit() == null ? null : budgetExpenseData.getLimit().toString());
		// The total is never null, because the sum starts at BigDecimal.ZERO; an empty item list
		// gives "0".
		headerContent.put("TOTAL_AMOUNT", budgetExpenseData.getTotalAmount().toString());

		listResponse.setResponseType(ResponseType.list);
		listResponse.setContent(budgetExpenseData.getItems());
		listResponse.setHeader(headerContent);

		return new Response(request.uid, listResponse, "list");
	}

	/**
	 * Every exception thrown inside, including the sectionId check below, is caught, logged and
	 * rethrown as a new SinkerException code 4 with a fixed message, so the original message
	 * survives only as the cause.
	 */
	public BudgetExpenseResourceContainer getBudgetExpenseData(IJeevesDao dao, ServiceLogger logger,
															   BudgetExpenseRequest request) throws SinkerException {

		try {
			if (request.getCode() != null) {
				if (request.getSectionId() == null) {
					throw new SinkerException(4, Messages.get("ParamNotFound", "sectionId"));
				}
			}

			Date beginDate = request.getReportBeginDate();
			Date endDate = request.getReportEndDate();
			Long budgetId = NumberUtils.parseLong(request.getBudgetId());
			if (budgetId != null) {
				BudgetInfo budgetInfo = BudgetUtils.findBudgetInfo(dao, budgetId);
				Date bbDate = (Date) budgetInfo.getValue("BEGIN_DATE");
				Date bedate = (Date) budgetInfo.getValue("END_DATE");
				// A requested start before the budget's BEGIN_DATE is raised to it, and a missing
				// or later end is cut to END_DATE; a period inside the budget stays unchanged.
				// Without a budget id, the dates stay as given, possibly null.
				if (beginDate == null || beginDate.before(bbDate)) {
					beginDate = bbDate;
				}
				if (endDate == null || endDate.after(bedate)) {
					endDate = bedate;
				}
			}

			BudgetExtractReport.BudgetExtractFilter budgetFilter = new BudgetExtractReport.BudgetExtractFilter();
			budgetFilter.setBudgetId(budgetId);
			budgetFilter.setAccounts(request.getFilterAccounts() == null ?
					null : request.getFilterAccounts().toArray(new String[0]));
			budgetFilter.setBics(request.getFilterBics() == null ?
					null : request.getFilterBics().toArray(new String[0]));
			// The filter takes dates as text, so they are formatted with DateUtils.formatDate.
			budgetFilter.setBdate(beginDate == null ? null : DateUtils.formatDate(beginDate));
			budgetFilter.setEdate(endDate == null ? null : DateUtils.formatDate(endDate));
			budgetFilter.setBudgetCode(request.getCode());
			budgetFilter.setOperType(String.valueOf(request.getBudgetExpenseType()));
			budgetFilter.setSectionId(NumberUtils.parseLong(request.getSectionId()));
			budgetFilter.setStates(request.getStatuses().toArray(new Status[0]));

			budgetFilter.setLoadForChildren(true);
			BudgetExtractReport be = new BudgetExtractReport(dao, budgetFilter);

			BudgetItemInfo bbii = be.getBudgetItemInfo();
			// The value at content position 3 of the item info is used as the limit. With no item
			// info it stays null, and the LIMIT header is null.
			BigDecimal limit = bbii == null ? null : (BigDecimal) bbii.content[3];

			BigDecimal amount = BigDecimal.ZERO;
			List<Content> items = be.list();
			for (Content c : items) {
				// Each AMOUNT string is parsed into a BigDecimal, so the sum is exact. A null or
				// non-numeric AMOUNT throws and ends in the catch below.
				amount = amount.add(new BigDecimal(c.get("AMOUNT")));
			}

			return new BudgetExpenseResourceContainer(beginDate, endDate, limit, amount, items);
		} catch (Exception e) {
			if (logger == null) {
				Handler.writeLog("BudgetOperationLoader: Невозможно получить отчет по статье бюджета", e);
			} else {
				logger.error("Невозможно получить отчет по статье бюджета", e);
			}
			throw new SinkerException(4, "Невозможно получить отчет по статье бюджета", e);
		}
	}


	/**
	 * Формирует фильтр статусов по которым формировать отчет
	 *
	 * @param statusCode статус
	 */
	private Status[] makeStateFilter(int statusCode) {
		// Each call returns a new array. ALL lists exactly the union of the four other groups, 14
		// statuses, with no overlap between those groups.
		switch (statusCode) {
			// Все операции
			case ALL:
				return new Status[]{
						Status.NEW, Status.DRAFT, Status.ON_SIGN, Status.ON_EXECUTE, Status.EXECUTED, Status.REJECTED,
						Status.NEW_LOCAL, Status.DRAFT_LOCAL, Status.DELETED_DRAFT_LOCAL, Status.DELETED_LOCAL, Status.ON_SIGN_LOCAL,
						Status.FOR_ACCEPTANCE, Status.NOT_ACCEPTED, Status.DELETED_AFTER_REJECT
				};
			// Новые операции
			case NEW:
				return new Status[]{
						Status.NEW, Status.DRAFT, Status.ON_SIGN, Status.NEW_LOCAL, Status.DRAFT_LOCAL, Status.FOR_ACCEPTANCE,
						Status.NOT_ACCEPTED, Status.ON_SIGN_LOCAL
				};
			// Исполненные операции
			case EXECUTED:
				return new Status[]{
						Status.ON_EXECUTE, Status.EXECUTED
				};
			// Отклоненные документы
			case REJECTED:
				return new Status[]{
						Status.REJECTED
				};
			// Удаленные операции
			case DELETED:
				return new Status[]{
						Status.DELETED_AFTER_REJECT, Status.DELETED_LOCAL, Status.DELETED_DRAFT_LOCAL
				};
			default:
				// An unknown code throws a plain RuntimeException, which invoke does not wrap into
				// SinkerException.
				throw new RuntimeException("Unknown state filter code: " + statusCode);
		}
	}

	private boolean isEmpty(String s) {
		// Whitespace-only strings count as empty.
		return s == null || s.trim().length() == 0;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}
}
