/*
 * Prepares an offline report on the operations of one budget item and hands the base provider a
 * BudgetOperationLoader and both DAOs. parseRequest has to run first, because it validates the
 * request map and fills the fields that getAdditionalFields and getProperties read later. A
 * missing or malformed budget id, item code or date raises RuntimeException. Section id, accounts,
 * BICs and operation type are optional: if absent they are not assigned, and null ones are left
 * out of the properties.
 */
package com.melrinia.sinker.export.budget_reports;

import serial.CountersException;

import com.melrinia.pc_banking.engine.BudgetOperationLoader;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.print.report.AbstractOfflineReportPrintDataProvider;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class OfflineBudgetItemOpersExporter extends AbstractOfflineReportPrintDataProvider {

	private static final String BUDGET_ID = "budgetId";
	private static final String BUDGET_CODE = "budgetCode";
	private static final String SECTION_ID = "sectionId";
	private static final String ACCOUNTS = "accounts";
	private static final String BICS = "bics";
	private static final String OPER_TYPE = "operType";
	private static final String BEGIN_DATE = "beginDate";
	private static final String END_DATE = "endDate";
	
	/**
	 * Primitive, so it stays 0 until parseRequest assigns it.
	 */
	private long budgetId;
	private String budgetCode;
	/**
	 * A non-null value makes getAdditionalFields load the section and add its name and type.
	 */
	private Long sectionId;
	/**
	 * Kept as one semicolon-separated string and split only when the fields are built.
	 */
	private String accounts;
	private String bics;
	private String operType;
	private String beginDate;
	private String endDate;

    public OfflineBudgetItemOpersExporter(IJeevesDao ibankDao, IJeevesDao clientDao) {
        super("GET_BUDGET_ITEM_OPERATIONS", "budget_item_opers", 
              "budget_item_extract", new BudgetOperationLoader(), ibankDao, clientDao);
    }

    @Override
    public void parseRequest(Map<String, String> params) {
        //идентификатор бюджета, обязательное поле
        String budgetIdStr = params.get(BUDGET_ID);
        if (budgetIdStr == null)
            throw new RuntimeException("Отсутствует идентификатор бюджета");
        // Input such as "12a" fails here, and the parse error is wrapped with a readable message.
        try { budgetId = Long.parseLong(budgetIdStr);
        } catch (NumberFormatException ex) {
            throw new RuntimeException("Неверный формат идентификатора бюджета", ex);
        }

        //код статьи списания, обязательное поле
        budgetCode = params.get(BUDGET_CODE);
        if (budgetCode == null) throw new RuntimeException("Код статьи списания");

        //дата начала интервала списаний, обязательное поле
        beginDate = params.get(BEGIN_DATE);
        if (beginDate == null)
            throw new RuntimeException("Отсутствует начальная дата составления отчета по статье бюджета");

        //дата конца интервала списаний, обязательное поле
        endDate = params.get(END_DATE);
        if (endDate == null)
            throw new RuntimeException("Отсутствует конечная дата составления отчета по статье бюджета");

        // Both dates are parsed only to check their order; the raw strings are what go into the
        // properties.
        Date bDate = DateUtils.parseDate(beginDate, "Неверный формат начальной даты " +
                "составления отчета по статье бюджета");
        Date eDate = DateUtils.parseDate(endDate, "Неверный формат конечной даты " +
                "составления отчета по статье бюджета");
        // The order check runs only when both parsed dates are non-null. after() is strict, so
        // equal begin and end dates pass, while a begin date one day after the end date fails.
        if (bDate != null && eDate != null && bDate.after(eDate))
            throw new RuntimeException("Дата начала интервала для " +
                    "составления отчета по статье бюджета должна быть не позже даты окончания");

        //идентификатор аналитического разреза, необязательное поле
        String secIdStr = params.get(SECTION_ID);
        // If the parameter is absent, sectionId is not assigned here.
        if (secIdStr != null) {
            try { sectionId = Long.parseLong(secIdStr);
            } catch (NumberFormatException ex) {
                throw new RuntimeException("Неверный формат идентификатора аналитического " +
                        "разреза: " + secIdStr, ex);
            }
        }

        //счета, необязательное поле
        accounts = params.get(ACCOUNTS);

        //бики получателей, необязательное поле
        bics = params.get(BICS);

        //тип операций, необязательное поле
        operType = params.get(OPER_TYPE);
    }

    @Override
    public Map<String, Object> getAdditionalFields(ListResponse<Content> content) {
        Map<String, Object> result = new HashMap<String, Object>();
        // TS holds the time at which the fields are built, not the time the request was parsed.
        result.put("TS", DateUtils.timeFormat(new Date()));
        result.put("BUDGET_CODE", budgetCode);
        // The budget's accounts are loaded through clientDao on every call. ACCOUNTS_COUNT is the
        // size of this full list, even when a subset of accounts was requested.
        List budgetAccounts = ExportBudgetReportUtils.loadBudgetAccounts(
                clientDao, budgetId);
        result.put("ACCOUNTS_COUNT", budgetAccounts.size());
        // For example, "A;B" becomes [A, B]; when no accounts were given, null is passed on.
        List<String> accountsNums = accounts != null ? Arrays.asList(accounts.split(";")) : null;
        result.put("ACCOUNTS", ExportBudgetReportUtils.getAccounts(ibankDao, clientDao,
                budgetAccounts, accountsNums));
        // A failed section lookup throws, so no partial section fields are added.
        if (sectionId != null) {
            BudgetCodeSectionInfo budgetCodeSection = getBudgetCodeSection();
            result.put("SECTION_NAME", budgetCodeSection.getStringValue("NAME"));
            result.put("SECTION_TYPE_ID", budgetCodeSection.getStringValue("TYPE"));
        }
        return result;
    }

    @Override
    public Properties getProperties() {
        // Properties rejects null values. The required fields are non-null once parseRequest
        // succeeds, and each optional one is guarded.
        Properties props = new Properties();
        props.put("BDATE", beginDate);
        props.put("EDATE", endDate);
        props.put("BUDGET_ID", Long.toString(budgetId));
        props.put("BUDGET_CODE", budgetCode);
        if (accounts != null) props.put("ACCOUNTS", accounts);
        if (bics != null) props.put("BICS", bics);
        if (sectionId != null) props.put("SECTION_ID", Long.toString(sectionId));
        if (operType != null) props.put("OPER_TYPE", operType);
        props.put("TYPE", "budget_item_opers-table");
        return props;
    }

    /**
     * Both a null lookup result and a CountersException from clientDao become a RuntimeException
     * that names the section id.
     */
    private BudgetCodeSectionInfo getBudgetCodeSection() {
        try {
            BudgetCodeSectionInfo res = clientDao.loadBudgetCodeSection(sectionId);
            if (res == null) throw new RuntimeException("Справочник аналитических разрезов не найден по идентификатору: " +
                    sectionId);
            return res;
        } catch (CountersException ex) {
            throw new RuntimeException("Ошибка при загрузке справочника аналитических разрезов", ex);
        }
    }
}
