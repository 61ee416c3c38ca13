/*
 * Prepares an offline budget report for one budget. parseRequest validates the budget id, the
 * semicolon-separated section ids and the 0/1 non-budget flag, and stores them.
 * getAdditionalFields then adds a timestamp and the budget's accounts, and getProperties passes
 * the stored values on under fixed keys. All three parameters are required, and a missing or
 * malformed one raises RuntimeException.
 */
package com.melrinia.sinker.export.budget_reports;

import com.melrinia.pc_banking.engine.BudgetReportLoader;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.print.report.AbstractOfflineReportPrintDataProvider;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class OfflineBudgetReportExporter extends AbstractOfflineReportPrintDataProvider {

	private static final String BUDGET_ID = "budgetId";
	private static final String SECTION_IDS = "sectionIds";
	private static final String INCLUDE_NON_BUDGET = "includeNonBudget";
	
	private long budgetId;
	/**
	 * The original string is kept; parseRequest only checks that each part parses as a long.
	 */
	private String sectionIds;
	private String includeNonBudget;

    public OfflineBudgetReportExporter(IJeevesDao ibankDao, IJeevesDao clientDao) {
        super("GET_BUDGET_REPORT", "budget_report", 
              "budget_report_client", new BudgetReportLoader(), ibankDao, clientDao);
    }

    @Override
    public void parseRequest(Map<String, String> params) {
        //идентификатор бюджета, обязательное поле
        String budgetIdStr = params.get(BUDGET_ID);
        if (budgetIdStr == null)
            throw new RuntimeException("Отсутствует идентификатор бюджета");
        try { budgetId = Long.parseLong(budgetIdStr);
        } catch (NumberFormatException ex) {
            throw new RuntimeException("Неверный формат идентификатора бюджета", ex);
        }

        //идентификаторы аналитических разрезов, обязательное поле
        sectionIds = params.get(SECTION_IDS);
        if (sectionIds == null)
            throw new RuntimeException("Отсутствуют идентификаторы аналитических разрезов");
        // For example, "3;7" checks 3 and 7, and "3;x" fails on x. split drops trailing empty
        // parts, so "3;7;" passes, while "3;;7" or an empty string fails on an empty id.
        for (String id : sectionIds.split(";")) {
            try { Long.parseLong(id);
            } catch (NumberFormatException ex) {
                throw new RuntimeException("Неверный формат идентификатора " +
                        "аналитического разреза: " + id, ex);
            }
        }

        //признак включения внебюджетных статей в отчет
        includeNonBudget = params.get(INCLUDE_NON_BUDGET);
        if (includeNonBudget == null)
            throw new RuntimeException("Отсутствует признак включения " +
                    "внебюджетных статей в отчет");
        // Only the exact strings "0" and "1" are accepted; "true" or " 1" is rejected.
        if (!"0".equals(includeNonBudget) && !"1".equals(includeNonBudget))
            throw new RuntimeException("Неверный формат признака включения " +
                    "внебюджетных статей в отчет: " + includeNonBudget);
    }

    @Override
    public Map<String, Object> getAdditionalFields(ListResponse<Content> content) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("TS", DateUtils.timeFormat(new Date()));
        // Every account of the budget is listed, since this report takes no account filter.
        result.put("ACCOUNTS", ExportBudgetReportUtils.getAccounts(ibankDao,
                clientDao, budgetId));
        return result;
    }

    @Override
    public Properties getProperties() {
        Properties props = new Properties();
        // Every value is non-null after a successful parseRequest, which Properties requires.
        props.put("BUDGET_ID", Long.toString(budgetId));
        props.put("SECTION_IDS", sectionIds);
        props.put("INCLUDE_NON_BUDGET", includeNonBudget);
        props.put("TYPE", "budget_report");
        return props;
    }
}
