package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.IUserAccountInfo;
import com.melrinia.ibank.print.MelriniaExporter;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportDocumentUtils;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.print.operation_document.OperationDocumentOfflinePrintHandler;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.export.model.OperationDocumentExportData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Выгружает документы по выбранным операциям выписки одним отчетом.
 */
public class ExportOperationDocuments {

    public ExportResponse doExport(IJeevesDao dao, IJeevesDao localDao, ExporterType type,
            OperationDocumentExportData data) throws Exception {
        return makeExportResponse(dao, localDao, type, data, new DocumentsOpersExporterHelper(localDao, dao, data));
    }

    protected ExportResponse makeExportResponse(IJeevesDao dao, IJeevesDao localDao, ExporterType type,
            OperationDocumentExportData data, DocumentsOpersExporterHelper helper) throws Exception {
        IUserAccountInfo userAccountInfo = helper.getAccountInfo();
        File file = AppStore.currentAppStore().createTempGzipFile();
        try (OutputStream stream = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            final String processName = helper.getReportName(data);
            final MelriniaExporter exp = ExportUtils.getMelriniaExporter(type, stream, processName);
            exp.setInput(new OperationDocumentOfflinePrintHandler(dao, localDao, helper.getOperationsReport(),
                    userAccountInfo, data)).exportReport();
            stream.flush();
            return ExportDocumentUtils.makeExportResponse(type, file.getName(), processName, exp.isLandscape());
        }
    }

}
