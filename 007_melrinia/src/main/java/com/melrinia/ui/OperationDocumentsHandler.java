/*
 * Serves an operation-documents request. The JSON in the REQUEST_DATA parameter is parsed and
 * validated. Documents are then read through the client database session stored under $client_db.
 * They are written as LISP-format report text in Cp1251 into an in-memory buffer, whose bytes
 * become the raw-properties response.
 */
package com.melrinia.ui;

import com.melrinia.util.DatabaseSession;

import com.melrinia.service.Response;

import com.melrinia.ibank.export.ExportFormat;
import com.melrinia.ibank.export.ReportExporter;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.sinker.export.json.OperationDocumentsRequest;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

public class OperationDocumentsHandler implements RequestHandler {

    public boolean usesClientDb() {
        return true;
    }

    @Override
    public Response handle(ServiceRequest handlerData) throws ServiceException {
        Properties props = handlerData.parameters;
        Gson gson = JsonSupport.getGson();
        try (ByteArrayOutputStream exportOut = new ByteArrayOutputStream()){
            OperationDocumentsRequest request = gson.fromJson(props.
                    getProperty("REQUEST_DATA"), OperationDocumentsRequest.class);
            request.validate();
            DatabaseSession clientDbSession = (DatabaseSession)props.get("$client_db");
            AccountDocumentsExporter source = new AccountDocumentsExporter(clientDbSession, request);
            new ReportExporter(ExportFormat.LISP)
                    .setInput(source.exportDocuments())
                    .setOutput(exportOut, "Cp1251")
                    .exportReport();

            return new Response(handlerData.queryName, exportOut.toByteArray(), "raw-properties");
        }
        catch (Exception e){
            // Any failure is reported as one ServiceException with code 4, a localized export
            // error message and the cause attached. This includes a missing REQUEST_DATA value,
            // which makes Gson return null so the validate call fails.
            throw new ServiceException(4, Messages.getMessage("ExportError"), e);
        }
    }
}
