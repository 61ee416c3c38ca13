/*
 * Exports one report chosen by name. REPORT_TYPE and REQUEST_PARAMS must both be present and
 * non-empty; if either is missing, it is logged and the request is rejected with error code 4. The
 * parameters JSON becomes a Map, and ReportFactory builds the report for the type name. The report
 * is given the client session and exports into a memory buffer, whose bytes become the raw
 * response.
 */
package com.melrinia.ui;

import com.melrinia.util.DatabaseSession;

import com.melrinia.service.Response;

import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.SinkerServer;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.Map;
import java.util.Properties;

public class ReportExporter2 implements RequestHandler {
    @Override
    public Response handle(ServiceRequest req) throws ServiceException {
        Properties propertiesMap = req.parameters;

        DatabaseSession client_db = (DatabaseSession)propertiesMap.get("$client_db");

        String reportTypeName = propertiesMap.getProperty("REPORT_TYPE");
        if (StringUtils.isEmpty(reportTypeName)) {
            SinkerServer.logMessage("ExportReport: " + MessageFormat.format(Messages.getMessage("ParamNotFound"), "REPORT_TYPE"));
            throw new ServiceException(4, Messages.getMessage("ExportReportError"));
        }

        String reportParametrsAsString = propertiesMap.getProperty("REQUEST_PARAMS");
        if (StringUtils.isEmpty(reportParametrsAsString)) {
            SinkerServer.logMessage("ExportReport: " + MessageFormat.format(Messages.getMessage("ParamNotFound"), "REQUEST_PARAMS"));
            throw new ServiceException(4, Messages.getMessage("ExportReportError"));
        }

        // Gson maps JSON into a raw Map with numbers as Double, so 5 arrives as 5.0. Malformed
        // JSON throws here, outside the try, and is not converted to a ServiceException.
        Map reportParametrsAsPropertiesMap = JsonSupport.getGson().fromJson(reportParametrsAsString, Map.class);

        // TODO сделать наверное более умное создание отчетов
        AbstractJasperReport report = ReportFactory.createReport(reportTypeName);
        // The report gets the same session that was read from "$client_db".
        report.setDatabase(client_db);

        ByteArrayOutputStream fileAsByteArray = new ByteArrayOutputStream();

        try {
            report.exportReport(reportParametrsAsPropertiesMap, fileAsByteArray);
            byte[] bytes = fileAsByteArray.toByteArray();
            return new Response(req.queryName, bytes, "raw-properties");
        } catch (Exception e) {
            // The underlying exception is only logged; the thrown ServiceException carries just
            // the message, not the cause.
            SinkerServer.logError("ExportReport: " + Messages.getMessage("ExportReportError"), e);
            throw new ServiceException(4, Messages.getMessage("ExportReportError"));
        }
    }

    @Override
    public boolean usesClientDb() {
        // Signals that this handler works with the client database, which handle reads from
        // "$client_db".
        return true;
    }
}
