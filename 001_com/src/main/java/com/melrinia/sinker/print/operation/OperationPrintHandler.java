/*
 * Offline print handler for operation statements. It passes the OperationsRequest to the operation
 * data provider, together with both DAOs and the inherited export service. The request's format
 * goes to the form loader, which picks the template.
 */
package com.melrinia.sinker.print.operation;

import com.melrinia.ibank.print.AbstractPrintFormLoader;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.IPrintDataProvider;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.json.OperationsRequest;
import com.melrinia.sinker.print.AbstractOfflinePrintHandler;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

/**
 * Обработчик оффлайновой печати операций
 */
public class OperationPrintHandler extends AbstractOfflinePrintHandler<ListResponse<Content>> {

    /**
     * Supplies both the filter values for the data provider and the format used in the template
     * name.
     */
    private final OperationsRequest request;

    public OperationPrintHandler(IJeevesDao clientDao, IJeevesDao iBankDao, ServiceLogger logger, OperationsRequest request) {
        super(clientDao, iBankDao, logger);
        this.request = request;
    }

    @Override
    public IPrintDataProvider<ListResponse<Content>> getDataProvider() {
        // A new provider is built on each call, all from the same request.
        return new OperationPrintDataProvider(clientDao, iBankDao, request, exportService);
    }

    @Override
    public AbstractPrintFormLoader<ListResponse<Content>> getPrintFormLoader(ExporterType exporterType) throws SinkerException {
        // Templates are loaded through the client DAO, and the request format becomes part of the
        // form name.
        return new OperationPrintFormLoader(clientDao, request.format, exporterType);
    }
}
