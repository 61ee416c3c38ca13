/*
 * Exports a thesaurus on request. It reads a JSON object from REQUEST_PARAMS and an exporter name
 * from THESAURUS_NAME, runs the matching exporter into memory and returns the bytes as a
 * "raw-properties" response. A missing or empty parameter fails with service code 4 and a
 * ParamNotFound message naming the key.
 */
package com.melrinia.ui;

import com.melrinia.sinker.SinkerServer;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.ServiceException;
import com.melrinia.service.Response;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.Properties;

public class ThesaurusExportHandler implements RequestHandler {
    private static final String REQUEST_PARAMS_KEY = "REQUEST_PARAMS";
    private static final String THESAURUS_NAME_KEY = "THESAURUS_NAME";

    public Response handle(ServiceRequest r) throws ServiceException {
        Properties params = r.parameters;
        String requestParams = params.getProperty(REQUEST_PARAMS_KEY);
        if (StringUtils.isEmpty(requestParams)) {
            throw new ServiceException(4,
                    Messages.getMessage("ParamNotFound", REQUEST_PARAMS_KEY));
        }

        String thesaurusName = params.getProperty(THESAURUS_NAME_KEY);
        if (StringUtils.isEmpty(thesaurusName)) {
            throw new ServiceException(4,
                    Messages.getMessage("ParamNotFound", THESAURUS_NAME_KEY));
        }

        try {
            Map requestParamsMap = JsonSupport.getGson().fromJson(requestParams, Map.class);
            // The name is matched to the enum in upper case, so "accounts" selects ACCOUNTS. An
            // unknown name makes valueOf throw, and the catch below handles it.
            ReportExporter exporter = ReportExporterFactory.createExporter(ExporterType.valueOf(thesaurusName.toUpperCase()));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            exporter.export(requestParamsMap, out);
            return new Response(r.queryName, out.toByteArray(), "raw-properties");
        } catch (Exception e) {
            SinkerServer.logError("ExportThesaurus: " + Messages.getMessage("ExportThesaurusError"), e);
            throw new ServiceException(4, Messages.getMessage("ExportThesaurusError"));
        }

    }

    public boolean usesClientDb() {
        return true;
    }
}
