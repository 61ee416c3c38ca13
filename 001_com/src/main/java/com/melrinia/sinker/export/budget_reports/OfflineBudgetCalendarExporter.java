/*
 * Supplies the budget calendar report to the offline report printing base class. The constructor
 * binds the request name, the "budget_calendar_report" template, a BudgetCalendarReportLoader and
 * both DAOs. parseRequest checks the incoming parameters and keeps them in fields. getProperties
 * hands them back under the property names BUDGET_ID, SECTION_IDS, INCLUDE_NON_BUDGET, BDATE and
 * EDATE, and getAdditionalFields adds the current bank time and the budget's accounts. The other
 * methods read the fields that parseRequest sets, so it has to run first; otherwise budgetId stays
 * 0 and the strings stay null, and Properties.put rejects null values.
 */
package com.melrinia.sinker.export.budget_reports;

import com.melrinia.ibank.print.TimeFormater;
import com.melrinia.pc_banking.engine.BudgetCalendarReportLoader;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.print.report.AbstractOfflineReportPrintDataProvider;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class OfflineBudgetCalendarExporter extends AbstractOfflineReportPrintDataProvider {
    /**
     * Keys of the incoming parameter map; the "sectionId" key holds a semicolon-separated list of
     * ids, not a single id.
     */
    private static final String BUDGET_ID = "budgetId";
    private static final String BUDGET_SECTION_IDS = "sectionId";
    private static final String INCLUDE_NON_BUDGET = "includeNonBudget";
    private static final String BEGIN_DATE = "beginDate";
    private static final String END_DATE = "endDate";

    private long budgetId;
    /**
     * Kept as the raw strings received, so getProperties passes them on unchanged after
     * validation.
     */
    private String budgetSectionIds;
    private String includeNonBudget;
    private String beginDate;
    private String endDate;

    public OfflineBudgetCalendarExporter(IJeevesDao clientDao, IJeevesDao ibankDao) {
        super("GET_BUDGET_CALENDAR_REPORT", "budget_calendar_report", new BudgetCalendarReportLoader(),
                clientDao, ibankDao);
    }

    @Override
    public void parseRequest(Map<String, String> parameters) {
        // A missing id and a non-numeric id are rejected with different messages; the second wraps
        // the NumberFormatException.
        String value = parameters.get(BUDGET_ID);
        if (value == null) {
            throw new RuntimeException("Отсутствует идентификатор бюджета");
        }
        try {
            budgetId = Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new RuntimeException("Неверный формат идентификатора бюджета", e);
        }

        value = parameters.get(BUDGET_SECTION_IDS);
        budgetSectionIds = value;
        if (value == null) {
            throw new RuntimeException("Отсутствуют идентификаторы аналитических разрезов");
        }
        // Checks each id without keeping the parsed values: "12;40" passes, "12;x" fails naming
        // "x", "12;" passes because split drops trailing empty strings, and "" fails because it
        // splits to one empty id.
        for (String sectionId : budgetSectionIds.split(";")) {
            try {
                Long.parseLong(sectionId);
            } catch (NumberFormatException e) {
                throw new RuntimeException("Неверный формат идентификатора аналитического разреза: " + sectionId, e);
            }
        }

        value = parameters.get(INCLUDE_NON_BUDGET);
        includeNonBudget = value;
        if (value == null) {
            throw new RuntimeException("Отсутствует признак включения внебюджетных статей в отчет");
        }
        // Only the literal strings "0" and "1" are accepted; "true" or "false" are rejected.
        if (!"0".equals(value) && !"1".equals(value)) {
            throw new RuntimeException("Неверный формат признака включения внебюджетных статей в отчет: " + value);
        }

        value = parameters.get(BEGIN_DATE);
        beginDate = value;
        if (value == null) {
            throw new RuntimeException("Отсутствует начальная дата составления отчета по платежному календарю");
        }
        value = parameters.get(END_DATE);
        endDate = value;
        if (value == null) {
            throw new RuntimeException("Отсутствует конечная дата составления отчета по платежному календарю");
        }

        // These locals shadow the string fields and are used only for validation;
        // DateUtils.parseDate is given the error text for a bad format.
        Date beginDate = DateUtils.parseDate(this.beginDate, "Неверный формат начальной даты составления отчета");
        Date endDate = DateUtils.parseDate(this.endDate, "Неверный формат конечной даты составления отчета");
        // after is strict, so equal begin and end dates are allowed as a one-day report.
        if (beginDate.after(endDate)) {
            throw new RuntimeException("Начальная дата составления отчета по платежному календарю должна быть не позже конечной");
        }
    }

    @Override
    public Map<String, Object> getAdditionalFields(ListResponse<Content> data) {
        Map<String, Object> result = new HashMap<>();
        // BANK_TIME is the moment the fields are built, formatted by TimeFormater.
        result.put("BANK_TIME", TimeFormater.format(new Date()));
        // The account list is looked up for budgetId through both connections, so parseRequest
        // must already have set the id.
        result.put("ACCOUNTS", ExportBudgetReportUtils.getAccounts(ibankDao, clientDao, budgetId));
        return result;
    }

    @Override
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.put("BUDGET_ID", Long.toString(budgetId));
        properties.put("SECTION_IDS", budgetSectionIds);
        properties.put("INCLUDE_NON_BUDGET", includeNonBudget);
        // The dates go out as the received strings, not reformatted from the parsed Date values.
        properties.put("BDATE", beginDate);
        properties.put("EDATE", endDate);
        // The TYPE value repeats the template name passed to the constructor.
        properties.put("TYPE", "doc/" + "budget_calendar_report");
        return properties;
    }
}
