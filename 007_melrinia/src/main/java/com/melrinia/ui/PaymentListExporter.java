/*
 * A request handler that builds a payment registry report from request parameters and returns it
 * exported as bytes. title, status and filteredByExecuteDate are required, and each missing or
 * empty one fails with error code 4. docIds, the dates and query are passed on as given, possibly
 * null. The report is written to memory in the LISP export format with Cp1251 encoding. Any export
 * failure is logged and rethrown as a ServiceException with the same code.
 */
package com.melrinia.ui;

import com.melrinia.service.Response;

import com.melrinia.ibank.export.ExportFormat;
import com.melrinia.ibank.export.ReportExporter;
import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

public class PaymentListExporter implements RequestHandler {

    private static final String TITLE_KEY = "title";
    private static final String STATUS_KEY = "status";
    private static final String DOC_IDS_KEY = "docIds";
    private static final String BEGIN_DATE_KEY = "beginDate";
    private static final String END_DATE_KEY = "endDate";
    private static final String QUERY_KEY = "query";
    private static final String FILTERED_BY_EXECUTE_DATE_KEY = "filteredByExecuteDate";

    public Response handle(ServiceRequest request) throws ServiceException {
        Properties params = request.parameters;

        String title = params.getProperty(TITLE_KEY);
        if (StringUtils.isEmpty(title)) {
            throw new ServiceException(4,
                    Messages.getMessage("ParamNotFound", TITLE_KEY));
        }

        String status = params.getProperty(STATUS_KEY);
        if (StringUtils.isEmpty(status)) {
            throw new ServiceException(4,
                    Messages.getMessage("ParamNotFound", STATUS_KEY));
        }

        // Must be present, yet any text other than true (ignoring case) parses as false.
        String f = params.getProperty(FILTERED_BY_EXECUTE_DATE_KEY);
        if (StringUtils.isEmpty(f)) {
            throw new ServiceException(4,
                    Messages.getMessage("ParamNotFound", FILTERED_BY_EXECUTE_DATE_KEY));
        }

        PaymentRegistryReport report = new PaymentRegistryReport(
                title,
                status,
                params.getProperty(DOC_IDS_KEY),
                params.getProperty(BEGIN_DATE_KEY),
                params.getProperty(END_DATE_KEY),
                params.getProperty(QUERY_KEY),
                Boolean.parseBoolean(f)
        );

        // The whole report is buffered in memory before the response is built.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            report.export(new ReportExporter(ExportFormat.LISP).setOutput(os, "Cp1251"));

            // Передаем массив байтов в виде свойств.
            return new Response(request.queryName, os.toByteArray(), "raw-properties");
        } catch (Exception e) {
            // Logged here as well as rethrown, with the original exception kept as the cause.
            SinkerServer.logError("ExportPaymentList: " + Messages.getMessage("ExportPaymentListError"), e);
            throw new ServiceException(4,
                    Messages.getMessage("ExportPaymentListError"), e);
        }
    }

    public boolean usesClientDb() {
        return true;
    }
}
