/*
 * Validates the request parameters for a cash flow report and keeps them in fields, mostly as the
 * original strings, then hands them on as report Properties and as extra print fields. The
 * superclass receives fixed report identifiers, a new CashFlowReportLoader and both DAOs.
 * parseRequest must succeed before getProperties or getAdditionalFields is called, because both
 * read the fields it sets. Any missing or malformed parameter stops parsing with a
 * RuntimeException.
 */
package com.melrinia.sinker.export.budget_reports;

import com.melrinia.pc_banking.engine.CashFlowReportLoader;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.print.report.AbstractOfflineReportPrintDataProvider;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class OfflineCashFlowReportExporter extends AbstractOfflineReportPrintDataProvider {

	private static final String BUDGET_ID = "budgetId";
	private static final String SECTION_IDS = "sectionIds";
	private static final String INCLUDE_NON_BUDGET = "includeNonBudget";
	private static final String BEGIN_DATE = "beginDate";
	private static final String END_DATE = "endDate";

	/**
	 * Holds zero until parseRequest parses the budget id; getProperties and the accounts lookup
	 * both read it.
	 */
	private long budgetId;
	/**
	 * Kept as the raw semicolon-separated string; parseRequest only checks that each part is a
	 * number.
	 */
	private String sectionIds;
	private String includeNonBudget;
	private String beginDate;
	private String endDate;

	public OfflineCashFlowReportExporter(IJeevesDao ibankDao, IJeevesDao clientDao) {
		// getAdditionalFields later reads ibankDao and clientDao from the superclass, which gets
		// them here.
		super("GET_CASH_FLOW_REPORT", "cash_flow_report", "cash_flow", new CashFlowReportLoader(), ibankDao, clientDao);
	}

	/**
	 * Checks run in a fixed order and the first failure throws, so fields assigned by earlier
	 * checks keep their new values when a later check fails.
	 */
	@Override
	public void parseRequest(Map<String, String> params) {

		// budget id
		String budgetIdStr = params.get(BUDGET_ID);
		if (budgetIdStr == null) {
			throw new RuntimeException("Отсутствует идентификатор бюджета");
		}
		try {
			budgetId = Long.parseLong(budgetIdStr);
		} catch (NumberFormatException e) {
			throw new RuntimeException("Неверный формат идентификатора бюджета", e);
		}

		// sections id
		sectionIds = params.get(SECTION_IDS);
		if (sectionIds == null) {
			throw new RuntimeException("Отсутствуют идентификаторы аналитических разрезов");
		}
		// For example, "12;34" splits into "12" and "34", and both pass. An empty string yields
		// one empty part, which fails parsing. Java's split drops trailing empty parts, so "12;"
		// is accepted.
		String[] parts = sectionIds.split(";");
		for (String part : parts) {
			try {
				// The parsed value is discarded; the loop only validates the parts.
				Long.parseLong(part);
			} catch (NumberFormatException e) {
				throw new RuntimeException("Неверный формат идентификатора аналитического разреза: " + part, e);
			}
		}

		// include non budget categories flag
		includeNonBudget = params.get(INCLUDE_NON_BUDGET);
		if (includeNonBudget == null) {
			throw new RuntimeException("Отсутствует признак включения внебюджетных статей в отчет");
		}
		// Only the exact strings "0" and "1" pass, so a value such as "true" is rejected.
		if (!"0".equals(includeNonBudget) && !"1".equals(includeNonBudget)) {
			throw new RuntimeException("Неверный формат признака включения внебюджетных статей в отчет: " + includeNonBudget);
		}

		beginDate = params.get(BEGIN_DATE);
		if (beginDate == null) {
			throw new RuntimeException("Отсутствует начальная дата составления отчета по движению денежных средств");
		}
		endDate = params.get(END_DATE);
		if (endDate == null) {
			throw new RuntimeException("Отсутствует конечная дата составления отчета по движению денежных средств");
		}
		// The dates are parsed only to compare them; the fields keep the original strings.
		Date bd = DateUtils.parseDate(beginDate, "Неверный формат начальной даты составления отчета");
		Date ed = DateUtils.parseDate(endDate, "Неверный формат конечной даты составления отчета");
		// after() is strict, so a begin date equal to the end date is accepted.
		if (bd.after(ed)) {
			throw new RuntimeException("Начальная дата составления отчета по движению денежных средств должна быть не позже конечной");
		}
	}

	@Override
	public Map<String, Object> getAdditionalFields(ListResponse<Content> responseContent) {
		Map<String, Object> fields = new HashMap<String, Object>();
		// The timestamp is taken when this method is called, not when the request was parsed.
		fields.put("TS", DateUtils.timeFormat(new Date()));
		fields.put("ACCOUNTS", ExportBudgetReportUtils.getAccounts(ibankDao, clientDao, budgetId));
		return fields;
	}

	@Override
	public Properties getProperties() {
		Properties props = new Properties();
		// The property keys differ from the request parameter names. Properties rejects null
		// values, so parseRequest must have set every field first.
		props.put("BUDGET_ID", Long.toString(budgetId));
		props.put("SECTION_IDS", sectionIds);
		props.put("INCLUDE_NON_BUDGET", includeNonBudget);
		props.put("BDATE", beginDate);
		props.put("EDATE", endDate);
		props.put("TYPE", "doc/cash_flow_report");
		return props;
	}
}
