/*
 * Offline print handler for persistent documents identified by an array of export requests. It
 * creates a document data provider over those requests and a document form loader, both backed by
 * the client DAO and the inherited export service.
 */
package com.melrinia.sinker.print.document;

import com.melrinia.ibank.print.AbstractPrintFormLoader;
import com.melrinia.ibank.print.ExportRequest;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.IPrintDataProvider;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.print.AbstractOfflinePrintHandler;
import com.melrinia.sinker.services.rest.ServiceLogger;

import java.util.Arrays;

/**
 * Обработчик оффлайновой печати документов
 */
public class DocumentPrintHandler extends AbstractOfflinePrintHandler<PersistentDocument> {
    /**
     * Array of requests, one document for each; its order is the print order.
     */
    private final ExportRequest[] exportRequest;

    public DocumentPrintHandler(IJeevesDao clientDao, IJeevesDao iBankDao, ExportRequest[] exportRequest, ServiceLogger logger) {
        super(clientDao,iBankDao, logger);
        this.exportRequest = exportRequest;
    }

    @Override
    public IPrintDataProvider<PersistentDocument> getDataProvider() {
        // A new provider with a fresh iterator is created on every call. Arrays.asList wraps the
        // array without copying it.
        return new DocumentPrintDataProvider(clientDao, Arrays.asList(exportRequest), exportService);
    }

    @Override
    public AbstractPrintFormLoader<PersistentDocument> getPrintFormLoader(ExporterType exporterType) throws Exception {
        // The form loader reads templates only through the client DAO.
        return new DocumentPrintFormLoader(clientDao, exporterType);
    }
}
