/*
 * Exports budget planning reports: two CSV reports (budgets and limits, and budget account
 * operations) and a cash flow or budget calendar report in the iBank2 format. Each export builds a
 * Properties filter from the export filter, wraps it in a Request for a loader's invoke, casts the
 * response data to ListResponse and copies its content into a new list to iterate. The CSV exports
 * take their separator from export settings read through the client DAO and hand rows to a
 * report-specific processor. The iBank2 export also attaches the response header and the budget's
 * accounts, with bank names resolved by BIC. Both DAOs are set once and shared by all exports.
 */
package com.melrinia.sinker.export.budget_reports;

import serial.CountersException;

import com.melrinia.ibank.export.machine.CsvExporter;
import com.melrinia.ibank.export.machine.budget_reports.BudgetReportsExportFilter;
import com.melrinia.ibank.export.machine.budget_reports.CashFlowAndBudgetCalendarReportData;
import com.melrinia.ibank.export.machine.budget_reports.CsvBudgetItemReportProcessor;
import com.melrinia.ibank.export.machine.budget_reports.CsvBudgetReportProcessor;
import com.melrinia.ibank.export.machine.budget_reports.IBank2CashFlowAndBudgetCalendarReportExporter;
import com.melrinia.pc_banking.engine.BudgetCalendarReportLoader;
import com.melrinia.pc_banking.engine.BudgetOperationLoader;
import com.melrinia.pc_banking.engine.BudgetReportLoader;
import com.melrinia.pc_banking.engine.CashFlowReportLoader;
import com.melrinia.pc_banking.engine.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportHelper;
import com.melrinia.sinker.util.DateUtils;
import org.apache.commons.lang.StringUtils;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Экспортер отчетов из бюджетного планирования.
 *
 */
public class BudgetReportsExportEngine {

    /**
     * Client database DAO: it supplies export settings, client id and name, and budget accounts,
     * and is handed to loaders under "$client_dao".
     */
    private IJeevesDao clientDao;
    /**
     * iBank2 database DAO, used to resolve bank names by BIC and handed to loaders under
     * "$ibank_dao".
     */
    private IJeevesDao ibankDao;

    /**
     * Конструктор.
     *
     * @param clientDao DAO БД клиента
     * @param ibankDao DAO БД iBank2
     */
    public BudgetReportsExportEngine(IJeevesDao clientDao, IJeevesDao ibankDao) {
        this.clientDao = clientDao;
        this.ibankDao = ibankDao;
    }

    /**
     * Экспортировать отчет по бюджетам и лимитам в виде CSV.
     *
     * @param filter фильтр экспорта
     * @param out выходной поток
     * @throws Exception при ошибках
     */
    public void exportBudgetReportAsCsv(BudgetReportsExportFilter filter, OutputStream out) throws Exception {
        ExportHelper exportHelper = new ExportHelper(clientDao);
        // The CSV separator comes from export settings loaded through the client DAO on each call.
        CsvExporter exporter = new CsvExporter(exportHelper.getExportSettings().getSeparatorType(), out,
                new CsvBudgetReportProcessor());
        // загружаем отчет по бюджетам и лимитам
        BudgetReportLoader loader = new BudgetReportLoader();
        // Uses the general filter, so sections go in as the joined SECTION_IDS list rather than a
        // single SECTION_ID.
        Request loaderRequest = new Request(null, null, createReportFilter(filter), null);
        Response loaderResponse = loader.invoke(loaderRequest);
        // The loader's data must be a ListResponse; any other type fails here with
        // ClassCastException.
        ListResponse listResponse = (ListResponse) loaderResponse.getData();

        // Rows are copied into a new list whose iterator drives the exporter, which writes to out.
        List dataList = new ArrayList<>();
        dataList.addAll(listResponse.getContent());

        exporter.export(dataList.iterator());
    }

    /**
     * Экспортировать отчет по операциям бюджетных счетов в виде CSV.
     *
     * @param filter фильтр экспорта
     * @param out выходной поток
     * @throws Exception при ошибках
     */
    public void exportBudgetItemReportAsCsv(BudgetReportsExportFilter filter, OutputStream out) throws Exception {
        // Maps each Status int value to its description for the row processor, and is built fresh
        // on every call.
        Map<Integer, String> debtorStatusMap = new HashMap<>();
        for (Status status : Status.values()) {
            debtorStatusMap.put(status.intValue(), status.getDescription());
        }

        ExportHelper exportHelper = new ExportHelper(clientDao);
        CsvExporter exporter = new CsvExporter(exportHelper.getExportSettings().getSeparatorType(), out,
                new CsvBudgetItemReportProcessor(debtorStatusMap));
        // загружаем список бюджетных операций
        BudgetOperationLoader loader = new BudgetOperationLoader();
        // The item-report filter adds budget code, first section id, operation type, accounts and
        // BICs to the common part.
        Request loaderRequest = new Request(null, null, createReportFilter(filter, true), null);
        Response loaderResponse = loader.invoke(loaderRequest);
        ListResponse listResponse = (ListResponse) loaderResponse.getData();

        List dataList = new ArrayList<>();
        dataList.addAll(listResponse.getContent());

        exporter.export(dataList.iterator());
    }

    /**
     * Экспортировать отчет платежный календарь/кассовое исполнение в формате iBank2.
     *
     * @param filter фильтр экспорта
     * @param out выходной поток
     * @param reportType тип отчета
     * @throws Exception при ошибках
     */
    public void exportCashFlowAndBudgetCalendarAsIbank2(
            BudgetReportsExportFilter filter, OutputStream out, String reportType) throws Exception {
        
        RequestHandler loader;
        // Only "cash_flow" and "budget_calendar" are accepted. Other values throw before any
        // loading, and a null reportType throws NullPointerException from the string switch.
        switch (reportType) {
            case "cash_flow":
                loader = new CashFlowReportLoader();
                break;
            case "budget_calendar":
                loader = new BudgetCalendarReportLoader();
                break;
            default: throw new RuntimeException("Неверный тип экспортируемого отчета: " + reportType);
        }
        
        Request loaderRequest = new Request(null, null, createReportFilter(filter), null);        
        Response loaderResponse = loader.invoke(loaderRequest);
        
        ListResponse listResponse = (ListResponse) loaderResponse.getData();
        List dataList = new ArrayList<>();
        dataList.addAll(listResponse.getContent());
                
        CashFlowAndBudgetCalendarReportData data = new CashFlowAndBudgetCalendarReportData();
        // The response header goes to the exporter alongside the row iterator.
        data.setHeaderParams(listResponse.getHeader());
        data.setBudgetCodeIterator(dataList.iterator());
        // Accounts are loaded after the report rows, using the budget id from the same filter, and
        // are added to data before the exporter runs.
        putAccounts(data, filter.getBudgetId());

        IBank2CashFlowAndBudgetCalendarReportExporter exporter = new IBank2CashFlowAndBudgetCalendarReportExporter(out);
        // The exporter receives both the original filter and the assembled data.
        exporter.export(filter, data);
    }

    // создание системного объекта-фильтра для загрузчика отчета
    private Properties createReportFilter(BudgetReportsExportFilter filter) {
        // General reports get only the common part plus SECTION_IDS.
        return createReportFilter(filter, false);
    }

    // создание системного объекта-фильтра для загрузчика предметного отчета
    private Properties createReportFilter(BudgetReportsExportFilter filter, boolean forItemReport) {
        // Properties is a Hashtable and rejects null values, which is why optional entries below
        // are put only when present.
        Properties systemRequestParams = new Properties();

        // DAO'ы
        systemRequestParams.put("$client_dao", this.clientDao);
        // Loaders read the DAOs from the same map as the filter values, under keys starting with
        // "$".
        systemRequestParams.put("$ibank_dao", this.ibankDao);

        // общая часть фильтра
        systemRequestParams.put("BUDGET_ID", String.valueOf(filter.getBudgetId()));
        // The boolean flag is encoded as "1" or "0".
        systemRequestParams.put("INCLUDE_NON_BUDGET", filter.isIncludeNonBudget() ? "1" : "0");

        // Begin and end dates are optional, and an absent date leaves its key out entirely; the
        // text format is whatever DateUtils.getSDF returns.
        SimpleDateFormat sdf = DateUtils.getSDF();
        Date beginDate = filter.getFilterBeginDate();
        if (beginDate != null) {
            systemRequestParams.put("BDATE", sdf.format(beginDate));
        }
        Date endDate = filter.getFilterEndDate();
        if (endDate != null) {
            systemRequestParams.put("EDATE", sdf.format(endDate));
        }

        if (forItemReport) {
            // специальная часть для фильтра по предметному отчету
            systemRequestParams.put("BUDGET_CODE", filter.getBudgetCode());
            if (filter.getSectionIds() != null && !filter.getSectionIds().isEmpty()) {
                // Only the first section id is sent, so sections [5, 7] give SECTION_ID "5"; an
                // empty or null list leaves the key out.
                systemRequestParams.put("SECTION_ID", String.valueOf(filter.getSectionIds().get(0)));
            }
            String operType = filter.getOperType();
            if (operType != null) {
                systemRequestParams.put("OPER_TYPE", operType);
            }
            List<String> accounts = filter.getAccounts();
            if (accounts != null) {
                // Lists are joined with ";", so accounts ["A", "B"] become "A;B" and an empty list
                // becomes an empty string.
                systemRequestParams.put("ACCOUNTS", StringUtils.join(accounts, ";"));
            }
            List<String> bics = filter.getBics();
            if (bics != null) {
                systemRequestParams.put("BICS", StringUtils.join(bics, ";"));
            }
        } else {
            // специальная часть для фильтра по отчету о бюджетах и лимитах
            if (filter.getSectionIds() != null) {
                // All section ids are joined with ";", so [5, 7] gives "5;7"; unlike the item
                // report, an empty list still adds the key with an empty string.
                systemRequestParams.put("SECTION_IDS", StringUtils.join(filter.getSectionIds(), ";"));
            }
        }

        return systemRequestParams;
    }

    private void putAccounts(CashFlowAndBudgetCalendarReportData data, long budgetId)
            throws CountersException, SinkerException {
        
        // The client id from sync info is passed to the accounts listing as its client argument,
        // and the client name is read once and reused for every account.
        long clientId = clientDao.getClientIdFromSyncInfo();
        String clientName = clientDao.getClientName();

        List<BudgetAccountsInfo> accountsInfoList = clientDao.listBudgetAccountsInfo(budgetId, Long.valueOf(clientId));

        for (BudgetAccountsInfo accountsInfo : accountsInfoList) {
            // Each record's BANK_BIC and ACCOUNT values are cast to String, paired with a bank
            // name and the client name, and added to data in listing order.
            String bankBic = (String) accountsInfo.getValue("BANK_BIC");
            String accountNumber = (String) accountsInfo.getValue("ACCOUNT");
            String bankName = getBankNameByBic(bankBic);
            
            data.addAccount(new CashFlowAndBudgetCalendarReportData.Account(
                    clientName, bankBic, bankName, accountNumber));
        }
    }
    
    private String getBankNameByBic(String bankBic) {
        // BIC "0" stands for the cash desk and gets the fixed name "Касса" without a lookup.
        if ("0".equals(bankBic))
            return "Касса";
        
        // Any other BIC goes to loadExistRussianSwiftInfo, and the name field of its result is
        // returned.
        RussianSWIFTInfo swiftInfo = ibankDao.loadExistRussianSwiftInfo(bankBic);
        return swiftInfo.name;
    }

}
