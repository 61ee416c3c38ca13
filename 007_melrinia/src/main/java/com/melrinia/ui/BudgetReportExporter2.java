/*
 * Exports budget data to an output stream in three shapes: a plain operation list, a section
 * listing with status descriptions, and a cash-flow or budget-calendar report with bank accounts.
 * Every path first turns the export filter into a Properties bag through buildParameters, wraps it
 * in a ServiceRequest, and runs a loader whose result is cast to BudgetOperationBundle. The
 * bundle's operations then reach a writer, either directly or through a report model. The database
 * session given to the constructor is shared by all of these steps and is itself placed in the
 * parameters.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.machine.budget_reports.CashFlowAndBudgetCalendarReportData;

import com.melrinia.ibank.export.machine.budget_reports.BudgetReportsExportFilter;

import com.melrinia.util.ObjectQuery;

import com.melrinia.util.SortableObjectSet;

import com.melrinia.util.DatabaseSession;

import com.melrinia.document.DocumentContent;

import com.melrinia.util.ChainedException;

import com.melrinia.sinker.BudgetCalendarCalculator;
import com.melrinia.sinker.BudgetOperationBundle;
import com.melrinia.sinker.BudgetOperationLoader2;
import com.melrinia.sinker.BudgetReportLoader;
import com.melrinia.sinker.CashFlowReportLoader;
import com.melrinia.sinker.ReferenceItemLoader;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.core.BudgetAccountsInfo;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class BudgetReportExporter2 {
    /**
     * The single session used for settings, parameter passing, account queries and the client
     * name.
     */
    private DatabaseSession dbConnection;

    public BudgetReportExporter2(DatabaseSession dbConnection) {
        this.dbConnection = dbConnection;
    }

    /**
     * Uses the base parameters, so all selected sections are sent together as SECTION_IDS, and
     * rows pass through an EnumValueCollector.
     */
    public void writeBudgetReport(BudgetReportsExportFilter request,
        OutputStream outputStream) throws ServiceException {
        PrintExportService printService = new PrintExportService(dbConnection);

        ExportWriter exportWriter = new ExportWriter(printService.getExportSettings().getSettings(),
                outputStream, new EnumValueCollector());

        Properties params = buildParameters(request);
        // Only the parameter bag is supplied; the other three request arguments are null on every
        // request this class builds.
        ServiceRequest serviceRequest = new ServiceRequest(null, null, params,
                null);

        BudgetReportLoader loader = new BudgetReportLoader();
        BudgetOperationBundle bundle = (BudgetOperationBundle) loader.handle(serviceRequest).getData();
        Iterator iterator = bundle.operations.iterator();
        exportWriter.writeRows(iterator);
    }

    /**
     * Unlike writeBudgetReport, this uses the extended parameters and a different loader, and it
     * converts status values through a prepared map.
     */
    public void writeBudgetSections(BudgetReportsExportFilter request,
        OutputStream outputStream) throws ServiceException {
        Map statuses = new HashMap();
        // Maps each DocumentStatus code to its description for the writer's MapValueCollector.
        for (DocumentStatus status : DocumentStatus.values()) {
            statuses.put(status.getCode(), status.getDescription());
        }
        PrintExportService printService = new PrintExportService(dbConnection);
        ExportWriter writer = new ExportWriter(printService.getExportSettings().getSettings(),
                outputStream, new MapValueCollector(statuses));
        Properties params = buildParameters(request, true);
        ServiceRequest serviceRequest = new ServiceRequest(null, null, params,
                null);
        BudgetOperationLoader2 loader = new BudgetOperationLoader2();
        BudgetOperationBundle bundle = (BudgetOperationBundle) loader.handle(serviceRequest).getData();
        writer.writeRows(bundle.operations.iterator());
    }

    /**
     * Picks the handler from kind, builds a report model from the bundle's header parameters and
     * operations, adds the budget's bank accounts, and hands everything to BudgetExportWriter.
     */
    public void exportReport(BudgetReportsExportFilter request, OutputStream outputStream,
        OperationKind kind) throws ServiceException, ChainedException {
        RequestHandler requestHandler;

        switch (kind) {
        case CASH_FLOW:
            requestHandler = new CashFlowReportLoader();
            break;
        case BUDGET_CALENDAR:
            requestHandler = new BudgetCalendarCalculator();
            break;
        // Any kind other than CASH_FLOW or BUDGET_CALENDAR fails here, before any data is loaded.
        default:
            throw new RuntimeException(
                "Неверный тип экспортируемого отчета: " + kind);
        }

        Properties params = buildParameters(request);

        ServiceRequest serviceRequest = new ServiceRequest(null, null, params,
                null);
        BudgetOperationBundle bundle = (BudgetOperationBundle) requestHandler.handle(serviceRequest).getData();

        CashFlowAndBudgetCalendarReportData model = new CashFlowAndBudgetCalendarReportData();
        model.setHeaderParams(bundle.parameters);
        // The iterator is handed over unconsumed, so the operations are read only when the report
        // is written.
        model.setBudgetCodeIterator(bundle.operations.iterator());

        long budgetId = request.getBudgetId();
        addBankAccounts(model, budgetId);

        BudgetExportWriter exportWriter =
            new BudgetExportWriter(outputStream);
        exportWriter.writeReport(request, model);
    }

    private Properties buildParameters(BudgetReportsExportFilter request) {
        return buildParameters(request, false);
    }

    /**
     * With extendedParams false only SECTION_IDS is added after the common keys; with true a
     * single SECTION_ID, BUDGET_CODE and the optional OPER_TYPE, ACCOUNTS and BICS are added
     * instead.
     */
    private Properties buildParameters(BudgetReportsExportFilter request, boolean extendedParams) {
        Properties params = new Properties();
        // The session object itself is stored here, next to the string-valued parameters.
        params.put("$client_db", dbConnection);
        params.put("BUDGET_ID", String.valueOf(request.getBudgetId()));

        SimpleDateFormat dateFormat = DateUtils.getDateFormat();
        // Encoded as "1" or "0" rather than a boolean.
        params.put("INCLUDE_NON_BUDGET", request.isIncludeNonBudget() ? "1" : "0");

        Date date = request.getFilterBeginDate();
        // Each date bound is omitted, not blanked, when the filter leaves it null.
        if (date != null) {
            params.put("BDATE", dateFormat.format(date));
        }
        date = request.getFilterEndDate();
        if (date != null) {
            params.put("EDATE", dateFormat.format(date));
        }

        if (extendedParams) {
            // Properties extends Hashtable, which rejects null values, so this path requires a
            // non-null budget code, unlike OPER_TYPE below, which is guarded.
            params.put("BUDGET_CODE", request.getBudgetCode());
            params.put("SECTION_ID",
                String.valueOf(request.getSectionIds().get(0)));
            String operationType = request.getOperType();
            if (operationType != null) {
                params.put("OPER_TYPE", operationType);
            }
            List accounts = request.getAccounts();
            if (accounts != null) {
                params.put("ACCOUNTS", StringUtils.join(accounts, ";"));
            }
            List bics = request.getBics();
            if (bics != null) {
                params.put("BICS", StringUtils.join(bics, ";"));
            }
        } else {
            params.put("SECTION_IDS", StringUtils.join(request.getSectionIds(), ";"));
        }
        return params;
    }

    /**
     * Queries the BudgetAccountsInfo records for this budget and the current client, and adds one
     * account row per record, each carrying the client name and the resolved bank name.
     */
    private void addBankAccounts(CashFlowAndBudgetCalendarReportData model, long budgetId) throws ChainedException, ServiceException {
        long clientId = com.melrinia.sinker.ClientSyncHelper.getClientId(dbConnection);

        ObjectQuery query = new ObjectQuery(BudgetAccountsInfo.class,
                "content.0=={0} && content.1=={1}");
        query.bindParameter(0, budgetId);
        query.bindParameter(1, clientId);

        SortableObjectSet documentSet = dbConnection.query(query);

        // Read once and reused for every account row.
        String clientName = SinkerServer.readClientName(dbConnection);

        Enumeration en = documentSet.enumerate();
        while (en.hasMoreElements()) {
            BudgetAccountsInfo accInfo = (BudgetAccountsInfo) en.nextElement();
            DocumentContent docContent = RecordConverter.buildRecord("budget_accounts", accInfo.content);

            String bankBic = docContent.getValueByName("BANK_BIC");
            String bankAccount = docContent.getValueByName("ACCOUNT");
            // Performs one reference lookup per account record.
            String bankName = lookupBankName(bankBic);

            CashFlowAndBudgetCalendarReportData.Account accountInfo = new CashFlowAndBudgetCalendarReportData.Account(clientName, bankBic,
                    bankName, bankAccount);
            model.addAccount(accountInfo);
        }
    }

    /**
     * Resolves a bank name by loading a reference item keyed by the BIC and returning its field
     * "1"; Map.get yields null when that field is absent.
     */
    private String lookupBankName(String bic) throws ServiceException {
        // BIC "0" denotes the cash desk
        if ("0".equals(bic)) {
            return "Касса";
        }

        Properties params = new Properties();
        // For example, BIC 123456789 gives the key "1.russian_swift.123456789".
        params.put("TID", "1.russian_swift." + bic);

        ServiceRequest serviceRequest = new ServiceRequest(null, null, params,
                null);
        ReferenceItemLoader handler = new ReferenceItemLoader();
        Map fields = (Map) handler.handle(serviceRequest).data;
        return (String) fields.get("1");
    }
}
