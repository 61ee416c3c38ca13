/*
 * Writes an SMS notification statistics report to an output stream. The FileInfo status picks the
 * row format, and the other fields become loader parameters. SmsReportLoader returns a
 * BudgetOperationBundle, whose operations ExportWriter writes using the session's export settings.
 */
package com.melrinia.ui;

import com.melrinia.util.DatabaseSession;

import com.melrinia.sinker.BudgetOperationBundle;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SmsReportLoader;
import com.melrinia.service.Response;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Properties;

public class SmsReportWriter {
    private SmsReportWriter() {
    }

    public static void writeReport(DatabaseSession dataSession, FileInfo fileInfo, OutputStream os) throws ServiceException {
        DataProvider dataProvider;
        // Only SMS_DETAILED_REPORT and SMS_CLIENT_REPORT are handled; any other status throws
        // RuntimeException before any data is loaded.
        switch (fileInfo.getStatus()) {
            case SMS_DETAILED_REPORT: {
                dataProvider = new OperationTableFormat();
                break;
            }
            case SMS_CLIENT_REPORT: {
                dataProvider = new ColumnSourceImpl();
                break;
            }
            default: {
                throw new RuntimeException("Неизвестный тип отчета по статистике уведомлений: " + fileInfo.getStatus());
            }
        }

        BudgetOperationBundle result;
        // A ServiceException from loading reaches callers wrapped in RuntimeException.
        try {
            result = buildReportData(dataSession, fileInfo);
        } catch (ServiceException e) {
            throw new RuntimeException(e);
        }

        Iterator iterator = result.operations.iterator();

        PrintExportService printExportService = new PrintExportService(dataSession);
        new ExportWriter(printExportService.getExportSettings().getSettings(), os, dataProvider).
                writeRows(iterator);
    }

    private static BudgetOperationBundle buildReportData(DatabaseSession dataSession, FileInfo fileInfo) throws ServiceException {
        Properties parameters = new Properties();
        parameters.put("$client_db", dataSession);
        // TYPE is the lowercase enum name, e.g. SMS_CLIENT_REPORT becomes "sms_client_report".
        parameters.put("TYPE", fileInfo.getStatus().name().toLowerCase());
        SimpleDateFormat dateFormat = DateUtils.getDateFormat();
        // The created and modified timestamps bound the period as BDate and EDate in the shared
        // date format.
        parameters.put("BDate", dateFormat.format(fileInfo.getCreated()));
        parameters.put("EDate", dateFormat.format(fileInfo.getModified()));
        parameters.put("ADDRESS_TYPE", String.valueOf(fileInfo.getType()));
        parameters.put("SORTING_ORDER", fileInfo.getLabel());
        Integer parentId = fileInfo.getParentId();
        // MESSAGE_TYPE is added only for a non-null parent id, since Properties, being a
        // Hashtable, rejects null values.
        if (parentId != null)
            parameters.put("MESSAGE_TYPE", String.valueOf(parentId));

        ServiceRequest request = new ServiceRequest(null, null, parameters, null);
        SmsReportLoader loader = new SmsReportLoader();
        Response serviceResult = loader.handle(request);
        return (BudgetOperationBundle)serviceResult.getData();
    }
}
