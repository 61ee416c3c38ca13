/*
 * Validates the string parameters of a cash-flow report request, keeps them in fields, and gives
 * them back to the report base class as query properties and report parameters. prepareData throws
 * a RuntimeException with a Russian message on the first value that is missing or malformed.
 * getParameters and getQueryProperties read fields that only prepareData sets, so it has to run
 * before either of them.
 */
package com.melrinia.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class CashFlowReport extends AbstractJasperReport {

	private static final String KEY_BUDGET_ID = "budgetId";
	private static final String KEY_SECTION_IDS = "sectionIds";
	private static final String KEY_INCLUDE_NON_BUDGET = "includeNonBudget";
	private static final String KEY_BEGIN_DATE = "beginDate";
	private static final String KEY_END_DATE = "endDate";

	private long budgetId;
	private String sectionIds;
	private String includeNonBudget;
	private String beginDate;
	private String endDate;
	
	public CashFlowReport() {
		super(new com.melrinia.sinker.CashFlowReportLoader(), "cash_flow", "cash_flow_report", "cash_flow");
	}
	
	@Override
	protected void prepareData(Map params) {
		// The budget id must be present and parse as a long; it is the only parameter stored in
		// converted form.
		String param = (String) params.get(KEY_BUDGET_ID);
		if (param == null) {
			throw new RuntimeException("Отсутствует идентификатор бюджета");
		} else {
			try {
				budgetId = Long.parseLong(param);
			} catch (NumberFormatException e) {
				throw new RuntimeException("Неверный формат идентификатора бюджета", e);
			}
		}
		sectionIds = (String) params.get(KEY_SECTION_IDS);		
		if (sectionIds == null) {
			throw new RuntimeException("Отсутствуют идентификаторы аналитических разрезов");
		} else {
			// Section ids are a semicolon-separated list, and each entry must parse as a long
			// while the field keeps the original string; for example "3;17" passes, "3;x" fails on
			// "x", and an empty string fails because split yields one empty entry.
			String[] secIds = sectionIds.split(";");
			for (String secId : secIds) {
				try {
					Long.parseLong(secId);
				} catch (NumberFormatException e) {
					throw new RuntimeException("Неверный формат идентификатора аналитического разреза: " + secId, e);
				}
			}
		}
		includeNonBudget = (String) params.get(KEY_INCLUDE_NON_BUDGET);
		if (includeNonBudget == null) {
			throw new RuntimeException("Отсутствует признак включения внебюджетных статей в отчет");
		} else if (!"0".equals(includeNonBudget) && !"1".equals(includeNonBudget)) {
			throw new RuntimeException("Неверный формат признака включения внебюджетных статей в отчет: " + includeNonBudget);
		}
		beginDate = (String) params.get(KEY_BEGIN_DATE);
		if (beginDate == null) {
			throw new RuntimeException("Отсутствует начальная дата составления отчета по движению денежных средств");
		}		
		endDate = (String) params.get(KEY_END_DATE);
		if (endDate == null) {
			throw new RuntimeException("Отсутствует конечная дата составления отчета по движению денежных средств");
		}
		// Both dates are parsed only to check their format and order, while the fields keep the
		// raw strings; equal dates pass because after is strict.
		SimpleDateFormat formatter = DateUtils.getDateFormat();
		if (parseDate(beginDate, formatter, "Неверный формат начальной даты составления отчета")
				.after(parseDate(endDate, formatter, "Неверный формат конечной даты составления отчета"))) {
			throw new RuntimeException("Начальная дата составления отчета по движению денежных средств должна быть не позже конечной");
		}
	}

	@Override
	protected Map getParameters() {
		Map params = new HashMap();
		// TS is the moment this report is built, formatted by DateUtils.
		params.put("TS", DateUtils.formatWithTimeZone(new Date()));
		params.put("ACCOUNTS", AccountListBuilder.buildAccountMaps(budgetId));
		return params;
	}
	
	@Override
	protected java.util.Properties getQueryProperties() {
		Properties props = new Properties();
		// The validated strings go to the query under fixed property names, and TYPE is the
		// constant "doc/cash_flow_report".
		props.put("BUDGET_ID", Long.toString(budgetId));
		props.put("SECTION_IDS", sectionIds);
		props.put("INCLUDE_NON_BUDGET", includeNonBudget);
		props.put("BDATE", beginDate);
		props.put("EDATE", endDate);
		props.put("TYPE", "doc/cash_flow_report");
		return props;
	}
	
	/**
	 * Converts a ParseException into a RuntimeException carrying the given message, so callers
	 * need no checked exception handling.
	 */
	private Date parseDate(String dateString, SimpleDateFormat formatter, String failMessge) {
		try {
			return formatter.parse(dateString);
		} catch (ParseException e) {
			throw new RuntimeException(failMessge, e); 
		}		
	}

}
