/*
 * Assembles the offline print job for operation documents. It holds the report, the account info
 * and the export settings, and on request it builds a data provider and a form loader. Both use
 * the inherited client DAO and the isExternal flag from the same export data, so the form chosen
 * for an operation matches the content prepared for it.
 */
package com.melrinia.sinker.print.operation_document;

import com.melrinia.ibank.export.machine.opers.OperationsReport;
import com.melrinia.ibank.print.AbstractPrintFormLoader;
import com.melrinia.ibank.print.CommonOpersDocumentContentHelper;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.IPrintDataProvider;
import com.melrinia.ibank.print.IUserAccountInfo;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.print.AbstractOfflinePrintHandler;
import com.melrinia.sinker.services.impl.export.model.OperationDocumentExportData;

import java.util.Map;

public class OperationDocumentOfflinePrintHandler extends AbstractOfflinePrintHandler<Map<String, String>> {

    private final OperationsReport report;
    private final IUserAccountInfo accountInfo;
    private final OperationDocumentExportData exportData;

    public OperationDocumentOfflinePrintHandler(IJeevesDao dao, IJeevesDao iBankDao, OperationsReport report, IUserAccountInfo accountInfo, OperationDocumentExportData exportData) {
        super(dao, iBankDao, null);
        this.report = report;
        this.accountInfo = accountInfo;
        this.exportData = exportData;
    }

    @Override
    public IPrintDataProvider<Map<String, String>> getDataProvider() {
        // Each call builds a new provider with its own copy of the hash list and its own index
        // counter. The content helper gets the account info and the inherited exportService.
        return new OperationDocumentOfflinePrintDataProvider(
                report, new CommonOpersDocumentContentHelper(accountInfo, exportService), clientDao, exportData);
    }

    @Override
    public AbstractPrintFormLoader<Map<String, String>> getPrintFormLoader(ExporterType exporterType) throws SinkerException {
        // isExternal is read from the same exportData that the provider uses, which keeps the
        // enclosure-or-operation choice consistent between form and content.
        return new OperationDocumentOfflinePrintFormLoader(clientDao, exportData.isExternal(), exporterType);
    }
}
