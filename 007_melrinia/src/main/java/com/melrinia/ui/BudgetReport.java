/*
 * Validates the budget report's request parameters and turns them into report inputs. prepareData
 * parses budgetId into a long, checks that sectionIds is a semicolon-separated list of numbers,
 * and accepts includeNonBudget only as "0" or "1". Any failed check throws a RuntimeException.
 * getParameters and getQueryProperties read the fields that prepareData stored, so both see the
 * validated values.
 */
package com.melrinia.ui;

import com.melrinia.sinker.BudgetReportLoader;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;


public class BudgetReport extends AbstractJasperReport {

  private static final String budgetIdKey = "budgetId";
  private static final String sectionIdsKey = "sectionIds";
  private static final String includeNonBudgetKey = "includeNonBudget";

  private long budgetId;
  private String sectionIds;
  private String includeNonBudget;

  public BudgetReport() {
    super(new BudgetReportLoader(), "budget", "budget_report", "budget_report_client");
  }

  @Override
  protected void prepareData(Map params) {
    String budgetIdValue = (String) params.get(budgetIdKey);
    if (budgetIdValue == null) {
      throw new RuntimeException("Отсутствует идентификатор бюджета");
    } else {
      try {
        budgetId = Long.parseLong(budgetIdValue);
      } catch (NumberFormatException ne) {
        throw new RuntimeException("Неверный формат идентификатора бюджета", ne);
      }
    }

    sectionIds = (String) params.get(sectionIdsKey);
    if (sectionIds == null) {
      throw new RuntimeException("Отсутствуют идентификаторы аналитических разрезов");
    }

    // Each id is parsed only to validate it; the original string is passed on unchanged as
    // SECTION_IDS. For example, "3;17" passes, while "" yields [""] and fails, and "3;x" fails on
    // "x". Trailing separators, as in "3;", are dropped by split.
    String[] ids = sectionIds.split(";");
    for (String id : ids) {
      try {
        Long.parseLong(id);
      } catch (NumberFormatException ne) {
        throw new RuntimeException("Неверный формат идентификатора аналитического разреза: " + id, ne);
      }
    }

    includeNonBudget = (String) params.get(includeNonBudgetKey);
    if (includeNonBudget == null) {
      throw new RuntimeException("Отсутствует признак включения внебюджетных статей в отчет");
    } else if (!"0".equals(includeNonBudget) && !"1".equals(includeNonBudget)) {
      throw new RuntimeException("Неверный формат признака включения внебюджетных статей в отчет: " + includeNonBudget);
    }
  }

  @Override
  protected Map getParameters() {
    Map params = new HashMap();
    // TS is the time at which the parameters are built, not a value taken from the request.
    params.put("TS", DateUtils.formatWithTimeZone(new Date()));
    params.put("ACCOUNTS", AccountListBuilder.buildAccountMaps(budgetId));
    return params;
  }

  @Override
  protected Properties getQueryProperties() {
    Properties props = new Properties();

    props.put("BUDGET_ID", Long.toString(budgetId));
    props.put("SECTION_IDS", sectionIds);
    props.put("INCLUDE_NON_BUDGET", includeNonBudget);
    // TYPE is fixed for this report and does not come from the request.
    props.put("TYPE", "budget_report");

    return props;
  }
}
