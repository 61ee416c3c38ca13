/*
 * Validates the budget calendar report's request parameters and turns them into report parameters
 * and query properties. prepareData checks and stores each request value in the fields, and
 * getParameters and getQueryProperties read those fields, so prepareData has to run before either
 * of them. Any missing or malformed value stops the report with a RuntimeException.
 */
package com.melrinia.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class BudgetCalendarReport extends AbstractJasperReport {
    private static final String BUDGET_ID_KEY = "budgetId";
    private static final String SECTION_ID_KEY = "sectionId";
    private static final String INCLUDE_NON_BUDGET_KEY = "includeNonBudget";
    private static final String BEGIN_DATE_KEY = "beginDate";
    private static final String END_DATE_KEY = "endDate";
    private long budgetId;
    private String sectionIds;
    private String includeNonBudget;
    private String beginDate;
    private String endDate;

    public BudgetCalendarReport() {
        // Passes the budget calendar calculator to the base report, together with the report and
        // template names it uses.
        super(new com.melrinia.sinker.BudgetCalendarCalculator(), "budget_calendar",
                "budget_calendar_report", "budget_calendar_report");
    }

    @Override
    protected void prepareData(Map params) {
        // Each required key is read as a String; a value of any other type would fail the cast
        // with ClassCastException.
        String budgetIdString = (String) params.get(BUDGET_ID_KEY);

        if (budgetIdString == null) {
            throw new RuntimeException("Отсутствует идентификатор бюджета");
        }

        try {
            budgetId = Long.parseLong(budgetIdString);
        } catch (NumberFormatException exc) {
            throw new RuntimeException("Неверный формат идентификатора бюджета",
                    exc);
        }

        sectionIds = (String) params.get(SECTION_ID_KEY);

        if (sectionIds == null) {
            throw new RuntimeException(
                    "Отсутствуют идентификаторы аналитических разрезов");
        }

        // The list is semicolon-separated, for example "3;17" gives ["3", "17"]; an empty string
        // gives [""], which fails parsing below.
        String[] sectionIdStrings = sectionIds.split(";");

        for (String sectionIdString : sectionIdStrings) {
            try {
                // The parsed value is discarded; only the format is checked, because the query
                // receives the raw sectionIds string unchanged.
                Long.parseLong(sectionIdString);
            } catch (NumberFormatException exc) {
                throw new RuntimeException(
                        "Неверный формат идентификатора аналитического разреза: " +
                        sectionIdString, exc);
            }
        }

        includeNonBudget = (String) params.get(INCLUDE_NON_BUDGET_KEY);

        if (includeNonBudget == null) {
            throw new RuntimeException(
                    "Отсутствует признак включения внебюджетных статей в отчет");
        }

        // Only the exact strings "0" and "1" pass; "true" or " 1" are rejected.
        if (!"0".equals(includeNonBudget) && !"1".equals(includeNonBudget)) {
            throw new RuntimeException(
                    "Неверный формат признака включения внебюджетных статей в отчет: " +
                    includeNonBudget);
        }

        beginDate = (String) params.get(BEGIN_DATE_KEY);

        if (beginDate == null) {
            throw new RuntimeException(
                    "Отсутствует начальная дата составления отчета по платежному календарю");
        }

        endDate = (String) params.get(END_DATE_KEY);

        if (endDate == null) {
            throw new RuntimeException(
                    "Отсутствует конечная дата составления отчета по платежному календарю");
        }

        // The local Date variables shadow the String fields, so the fields are read through this;
        // the fields keep the original text that goes into the query.
        SimpleDateFormat df = DateUtils.getDateFormat();
        Date beginDate = parseDate(this.beginDate, df,
                "Неверный формат начальной даты составления отчета");
        Date endDate = parseDate(this.endDate, df,
                "Неверный формат конечной даты составления отчета");

        // after is strict, so equal begin and end dates are allowed, giving a one-day report.
        if (beginDate.after(endDate)) {
            throw new RuntimeException(
                    "Начальная дата составления отчета по платежному календарю должна быть не позже конечной");
        }
    }

    @Override
    protected Map getParameters() {
        Map params = new HashMap();
        // BANK_TIME is the current time formatted when the parameters are built, not a time taken
        // from the request.
        params.put("BANK_TIME",
                com.melrinia.ibank.export.DateUtils.formatDate(new Date()));
        params.put("ACCOUNTS", AccountListBuilder.buildAccountMaps(budgetId));

        return params;
    }

    @Override
    protected Properties getQueryProperties() {
        Properties props = new Properties();
        // These keys are the query's own names for the validated values; TYPE is fixed for this
        // report.
        props.put("BUDGET_ID", Long.toString(budgetId));
        props.put("SECTION_IDS", sectionIds);
        props.put("INCLUDE_NON_BUDGET", includeNonBudget);
        props.put("BDATE", beginDate);
        props.put("EDATE", endDate);
        props.put("TYPE", "doc/budget_calendar_report");

        return props;
    }

    private Date parseDate(String dateString, SimpleDateFormat df,
        String errorMessage) {
        try {
            return df.parse(dateString);
        } catch (ParseException exc) {
            throw new RuntimeException(errorMessage, exc);
        }
    }
}
