/*
 * Writes a budget report to a file named in the request. The report kind and the client database
 * session come from the request parameters, and a JSON payload for that kind is parsed, validated
 * and copied into one BudgetReportsExportFilter. BudgetReportExporter2 then writes the report to
 * the open stream. Any failure inside the export is logged and turned into a ServiceException with
 * code 4. On success the response carries only an empty EncodedText, so the report reaches the
 * caller through the file.
 */
package com.melrinia.ui;

import com.melrinia.ibank.export.machine.budget_reports.BudgetReportsExportFilter;

import com.melrinia.service.Response;
import com.melrinia.util.DatabaseSession;

import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.export.json.BudgetItemReportRequest;
import com.melrinia.sinker.export.json.BudgetReportRequest;
import com.melrinia.sinker.export.json.CashFlowAndBudgetCalendarReportRequest;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class BudgetReportExporter implements RequestHandler {

    public Response handle(ServiceRequest request) throws ServiceException {
        final Properties p = request.parameters;
        String fileName = p.getProperty("FILE");
        DatabaseSession ds = (DatabaseSession) p.get("$client_db");
        // The kind is resolved before the try block, so a failure in fromCode is not wrapped into
        // the ServiceException below.
        final OperationKind reportType = OperationKind.fromCode(p.getProperty("REPORT_TYPE"));
        final BudgetReportExporter2 export = new BudgetReportExporter2(ds);

        BudgetReportsExportFilter req = new BudgetReportsExportFilter();
        // Try-with-resources closes the file whether or not writing succeeds. An exception while
        // creating the stream, such as a NullPointerException from a missing FILE property, is
        // caught by the same handler.
        try (FileOutputStream fos = new FileOutputStream(new File(fileName))) {
            switch (reportType) {
                case BUDGET: {
                    BudgetReportRequest budgetReq = JsonSupport.getGson().fromJson(p.getProperty("REQUEST_PARAMS"), BudgetReportRequest.class);
                    budgetReq.validate();
                    req.setBudgetId(budgetReq.budgetId);
                    req.setSectionIds(budgetReq.sectionIds);
                    req.setIncludeNonBudget(budgetReq.includeNonBudget);
                    export.writeBudgetReport(req, fos);
                    break;
                }
                // Cash flow and budget calendar share one request type and one export call;
                // reportType is passed on to exportReport, which is the only place the two kinds
                // differ here.
                case CASH_FLOW:
                case BUDGET_CALENDAR: {
                    CashFlowAndBudgetCalendarReportRequest dateReq = JsonSupport.getGson().fromJson(p.getProperty("REQUEST_DATA"), CashFlowAndBudgetCalendarReportRequest.class);
                    dateReq.validate();
                    req.setBudgetId(dateReq.budgetId);
                    req.setFilterBeginDate(dateReq.filterBeginDate);
                    req.setFilterEndDate(dateReq.filterEndDate);
                    req.setSectionIds(dateReq.sectionIds);
                    req.setIncludeNonBudget(dateReq.includeNonBudget);
                    export.exportReport(req, fos, reportType);
                    break;
                }
                case BUDGET_ITEM_OPERS: {
                    BudgetItemReportRequest dateReq = JsonSupport.getGson().fromJson(p.getProperty("REQUEST_DATA"), BudgetItemReportRequest.class);
                    dateReq.validate();
                    req.setBudgetId(dateReq.budgetId);
                    req.setBudgetCode(dateReq.budgetCode);
                    req.setAccounts(dateReq.accounts);
                    req.setBics(dateReq.bics);
                    req.setFilterBeginDate(dateReq.filterBeginDate);
                    req.setFilterEndDate(dateReq.filterEndDate);
                    // The item request carries a single sectionId while the filter takes a list,
                    // so the id is wrapped in a one-element list.
                    List sectionIds = new ArrayList<>();
                    sectionIds.add(dateReq.sectionId);
                    req.setSectionIds(sectionIds);
                    req.setOperType(dateReq.operType);
                    export.writeBudgetSections(req, fos);
                    break;
                }
                default:
                    // This exception is thrown inside the try, so it too is logged and replaced by
                    // the generic ServiceException.
                    throw new RuntimeException("Неизвестный тип отчета: " + reportType);
            }
        } catch (Exception e) {
            SinkerServer.logError("MachineExportBudgetReports: " + Messages.getMessage("MachineExportBudgetReportsError"), e);
            throw new ServiceException(4, Messages.getMessage("MachineExportBudgetReportsError"));
        }

        EncodedText encodedText = new EncodedText();
        return new Response(request.queryName, encodedText, "object");
    }

    public boolean usesClientDb() {
        return true;
    }

}
