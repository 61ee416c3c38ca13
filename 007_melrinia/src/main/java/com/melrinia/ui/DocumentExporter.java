/*
 * Handles a batch export of stored documents into one binary response. It takes the client
 * database session from the request parameters and parses the EXPORT_DATA JSON's exportDataArray
 * into export requests. The batch is rejected if it holds more requests than the service's limit.
 * For each request it picks the normal or recall Jasper form for the document type, loads the
 * document, builds one data row and fills the report. All filled prints are then exported together
 * into a memory buffer, and that buffer's bytes are returned. A failure on any document aborts the
 * whole export with error code 4.
 */
package com.melrinia.ui;

import com.melrinia.util.DatabaseSession;

import com.melrinia.service.Response;

import com.melrinia.ibank.export.ExportRequest;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.core.PersistentDocument;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

public class DocumentExporter implements RequestHandler {
    @Override
    public Response handle(ServiceRequest req) throws ServiceException {
        Properties propertiesMap = req.parameters;

        // The session is fetched with get rather than getProperty because it is stored as an
        // object, not a String.
        DatabaseSession client_db = (DatabaseSession)propertiesMap.get("$client_db");

        PrintExportService printExportService = new PrintExportService(client_db);

        int maxExportDocumentsCount = printExportService.getMaxExportDocumentsCount();

        String exportDataStr = req.parameters.getProperty("EXPORT_DATA");
        // Parsing happens before any try block, so malformed JSON propagates as the parser's own
        // exception, not as a ServiceException.
        JsonObject exportDataJson = new JsonParser().parse(exportDataStr).getAsJsonObject();
        ExportRequest[] exportRequests = JsonSupport.getGson().fromJson(exportDataJson.getAsJsonArray("exportDataArray"), ExportRequest[].class);

        int requestsSize = exportRequests.length;
        // The count is checked before anything is loaded: with a limit of 50 and 51 requests, the
        // error message is built from both numbers and nothing is filled.
        if (requestsSize > maxExportDocumentsCount) {
            throw new ServiceException(4, Messages.getMessage("DocCountLimitExceeded", maxExportDocumentsCount, requestsSize));
        }

        // The reference set is read once and reused for every request's form lookup.
        RecordSet docsReference = printExportService.getJasperDocsRef();

        List<JasperPrint> jasperPrints = new ArrayList<JasperPrint>();
        for (ExportRequest exportRequest : exportRequests) {
            // This lookup sits outside the try, so its failures are not wrapped in the ExportError
            // ServiceException.
            JasperDocumentInfo formData = DocumentHistoryUtils.createPrintFormInfo(exportRequest.getDocType(), docsReference);
            try {
                JasperReport jasperReport = printExportService.loadJasperReport(formData.getEntityName(), (exportRequest.isRecall() ? formData.getRecallFormName() : formData.getFormName()));
                // Each report gets a one-element list, so every filled print holds exactly one
                // document row.
                List<Map<String, ?>> reportData = new ArrayList<Map<String, ?>>();
                PersistentDocument persistentDocument = loadDocument(exportRequest.getId(), client_db);
                Map<String, Object> buildedData = printExportService.buildReportData(persistentDocument);
                reportData.add(buildedData);
                JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, printExportService.loadSubreports(jasperReport, formData.getEntityName()), new JRMapCollectionDataSource(reportData));
                jasperPrints.add(jasperPrint);
            } catch (Exception e) {
                // The first failing document ends the loop, and no partial archive is returned.
                throw new ServiceException(4, Messages.getMessage("ExportError"), e);
            }
        }

        try {
            // The entire export is built in memory before the byte array is handed to the
            // response.
            ByteArrayOutputStream zipArchive = new ByteArrayOutputStream();
            com.melrinia.ibank.export.ReportExporter print1RtReportExporter = new com.melrinia.ibank.export.ReportExporter(com.melrinia.ibank.export.ExportFormat.LISP);
            // All prints go through one exporter call, with the output written using the Cp1251
            // encoding.
            print1RtReportExporter.setInput(jasperPrints).setOutput(zipArchive, "Cp1251").exportReport();
            return new Response(req.queryName, zipArchive.toByteArray(), "raw-properties");
        } catch (Exception exc) {
            throw new ServiceException(4, Messages.getMessage("ExportError"), exc);
        }
    }

    private PersistentDocument loadDocument(Long id, DatabaseSession dataSession) throws ServiceException {
        // Delegates to the static loader, passing the same client session that was used to build
        // the export service.
        return PrintExportService.loadDocument(id, dataSession);
    }

    @Override
    public boolean usesClientDb() {
        // Signals that this handler works with the client database, which handle reads from the
        // "$client_db" parameter.
        return true;
    }
}
