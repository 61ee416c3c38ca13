/*
 * Validates the string parameters of a budget-item operations report and turns them into report
 * parameters and query properties for the base Jasper report. prepareData parses and checks the
 * incoming map and stores the results in fields. getParameters and getQueryProperties only read
 * those fields, so they rely on prepareData having run first. The budget id, budget code and both
 * dates are required. The section id, account list, BIC list and operation type are optional and
 * narrow the query only when present, and a section id also triggers a database lookup that adds
 * the section's name and type to the report.
 */
package com.melrinia.ui;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.document.DocumentData;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.BudgetOperationLoader2;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BudgetItemExtractReport extends AbstractJasperReport {

    /**
     * Keys looked up in the map passed to prepareData; each value is expected to be a String.
     */
    private static final String BUDGET_ID_PARAM = "budgetId";
    private static final String BUDGET_CODE_PARAM = "budgetCode";
    private static final String SECTION_ID_PARAM = "sectionId";
    private static final String ACCOUNTS_PARAM = "accounts";
    private static final String BICS_PARAM = "bics";
    private static final String OPER_TYPE_PARAM = "operType";
    private static final String BEGIN_DATE_PARAM = "beginDate";
    private static final String END_DATE_PARAM = "endDate";
    
    private long budgetId;
    private String budgetCode;
    /**
     * Boxed so that null can mean no section filter; getParameters and getQueryProperties both
     * test it for null.
     */
    private Long sectionId;
    private String accounts;
    private String bics;
    private String operType;
    /**
     * Kept as the original text rather than as Date, because getQueryProperties passes them on
     * unchanged.
     */
    private String beginDate, endDate;
    
    public BudgetItemExtractReport() {
        super(new BudgetOperationLoader2(), 
                "doc/budget_item_extract",
                "budget_item_opers", "budget_item_extract");
    }
    
    @Override
    protected void prepareData(Map params) {

        // A missing id and a non-numeric one both end in a RuntimeException, the second wrapping
        // the NumberFormatException, so no report is built without a valid budget id.
        String budgetIdText = (String) params.get(BUDGET_ID_PARAM);
        if (budgetIdText == null) {
            throw new RuntimeException("Отсутствует идентификатор бюджета");
        }
        try {
            budgetId = Long.parseLong(budgetIdText);
        }
        catch (NumberFormatException ex) {
            throw new RuntimeException("Неверный формат идентификатора бюджета", ex);
        }
        
        budgetCode = (String) params.get(BUDGET_CODE_PARAM);
        if (budgetCode == null) {
            throw new RuntimeException("Код статьи списания");
        }
        
        beginDate = (String) params.get(BEGIN_DATE_PARAM);
        if (beginDate == null) {
            throw new RuntimeException("Отсутствует начальная дата составления отчета по статье бюджета");
        }
        endDate = (String) params.get(END_DATE_PARAM);
        if (endDate == null) {
            throw new RuntimeException("Отсутствует конечная дата составления отчета по статье бюджета");
        }
        // The dates are parsed only to validate them; the parsed values are not stored.
        SimpleDateFormat dateFormat = DateUtils.getDateFormat();
        Date beginDt = parseDate(beginDate, dateFormat, 
                "Неверный формат начальной даты составления отчета по статье бюджета");
        Date endDt = parseDate(endDate, dateFormat, 
                "Неверный формат конечной даты составления отчета по статье бюджета");
        if (beginDt != null && endDt != null) {
            // The check uses after, so equal dates are accepted: begin and end on the same day
            // pass, while a begin one day later than the end throws.
            if (beginDt.after(endDt)) {
                throw new RuntimeException("Дата начала интервала для составления отчета по статье бюджета"+
                        " должна быть не позже даты окончания");
            }
        }
        
        // Unlike the budget id, an absent section id is allowed and leaves sectionId unchanged;
        // only present but non-numeric text fails.
        String sectionIdText = (String) params.get(SECTION_ID_PARAM);
        if (sectionIdText != null) {
            try {
                sectionId = Long.parseLong(sectionIdText);
            }
            catch (NumberFormatException ex) {
                throw new RuntimeException("Неверный формат идентификатора аналитического" + 
                        " разреза: " + sectionIdText, ex);
            }
        }
        
        // Stored without validation; accounts is a semicolon-separated list that getParameters
        // splits later.
        accounts = (String) params.get(ACCOUNTS_PARAM);
        bics = (String) params.get(BICS_PARAM);
        operType = (String) params.get(OPER_TYPE_PARAM);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    protected Map getParameters() {
        // Raw map keyed by report parameter names; its values mix String, Integer and List.
        Map reportParameters = new HashMap();
        reportParameters.put("TS", DateUtils.formatWithTimeZone(new Date()));
        reportParameters.put("BUDGET_CODE", budgetCode);
        
        // ACCOUNTS_COUNT counts all accounts of the budget, not just the ones selected by the
        // accounts parameter.
        List budgetAccounts = AccountListBuilder.loadBudgetAccounts(budgetId);
        reportParameters.put("ACCOUNTS_COUNT", budgetAccounts.size());

        // Stays null when no accounts parameter was given and is passed to buildAccountMaps as it
        // is; otherwise "A;B" becomes the list [A, B].
        List accountsList = null;
        if (accounts != null) {
            accountsList = Arrays.asList(accounts.split(";"));
        }
        // This local list shadows the accounts field for the rest of the method.
        List accounts = AccountListBuilder.buildAccountMaps(budgetAccounts, accountsList);
        reportParameters.put("ACCOUNTS", accounts);
        
        // The section lookup runs only when a section id was supplied, so SECTION_NAME and
        // SECTION_TYPE_ID are absent otherwise.
        if (sectionId != null) {
            BudgetCodeSectionInfo sectionInfo = loadSectionInfo();
            DocumentData content = sectionInfo.toDocumentContent();
            reportParameters.put("SECTION_NAME", content.getStringField("NAME"));
            reportParameters.put("SECTION_TYPE_ID", content.getStringField("TYPE"));
        }
        return reportParameters;
    }
    
    @Override
    protected Properties getQueryProperties() {
        
        // Optional filters are added only when set, because Properties, being a Hashtable, rejects
        // null values.
        Properties queryProperties = new Properties();
        queryProperties.put("BDATE", beginDate);
        queryProperties.put("EDATE", endDate);
        queryProperties.put("BUDGET_ID", Long.toString(budgetId));
        queryProperties.put("BUDGET_CODE", budgetCode);

        if (accounts != null) {
            queryProperties.put("ACCOUNTS", accounts);
        }
        if (bics != null) {
            queryProperties.put("BICS", bics);
        }
        if (sectionId != null) {
            queryProperties.put("SECTION_ID", Long.toString(sectionId.longValue()));
        }
        if (operType != null) {
            queryProperties.put("OPER_TYPE", operType);
        }
        // The query type is fixed and is the same for every call.
        queryProperties.put("TYPE", "budget_item_opers-table");
        return queryProperties;
    }

    /**
     * On success the parsed date is returned; a ParseException becomes a RuntimeException carrying
     * the caller's message.
     */
    private Date parseDate(String beginDate, SimpleDateFormat dateFormat, String errorMessage) {
        try {
            return dateFormat.parse(beginDate);
        } catch (ParseException ex) {
            throw new RuntimeException(errorMessage, ex);
        }
    }

    private BudgetCodeSectionInfo loadSectionInfo() {
        try {
            // The section is matched on its externalId field, compared with sectionId.
            ObjectQuery query = new ObjectQuery(BudgetCodeSectionInfo.class, "externalId == {0}");
            query.bindParameter(0, sectionId);
            SortableObjectSet objects = database.query(query);
            // No match and more than one match are both rejected, so the returned object is the
            // only section with this external id.
            if (objects.size() != 1) {
                throw new RuntimeException("Справочник аналитических разрезов не найден" +
                        " по идентификатору: " + sectionId);
            }
            return (BudgetCodeSectionInfo) objects.getObject(0);
        } catch (ChainedException ex) {
            throw new RuntimeException("Ошибка при загрузке справочника аналитических разрезов", ex);
        }
    }
}
