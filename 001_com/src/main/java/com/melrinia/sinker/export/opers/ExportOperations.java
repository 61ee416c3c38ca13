/*
 * Exports an account statement into a gzip-compressed temporary file and returns a response naming
 * it. The account number is looked up by id in either the external or the internal account records
 * and goes into the report title with the period dates. A MelriniaExporter fed by an
 * OperationPrintHandler writes the report, and any failure, including an unknown account, comes
 * out as SinkerException code 4.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.print.MelriniaExporter;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportDocumentUtils;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.export.json.OperationsRequest;
import com.melrinia.sinker.print.operation.OperationPrintHandler;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.DateUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.zip.GZIPOutputStream;

/**
 * Класс для экспорта выписки в отчет
 */
public class ExportOperations {

    public ExportResponse doExport(ServiceLogger logger, IJeevesDao dao, IJeevesDao localDao, ExporterType type,
            OperationsRequest request) throws SinkerException {
        try {
            String account;
            // External accounts are found by the long id, internal ones by the id's int value;
            // both paths fail the same way when nothing is found.
            if (request.external) {
                ExtAccountsInfo info = dao.findExtAccountsInfo(request.accountId.longValue());
                if (info == null) {
                    // This RuntimeException is caught below and rethrown as SinkerException with
                    // this as the cause.
                    throw new RuntimeException("Счет с идентификатором " + request.accountId + " не найден");
                }
                account = info.getStringValue("ACCOUNT");
            } else {
                AccountInfo info = dao.findAccount(request.accountId.intValue());
                if (info == null) {
                    throw new RuntimeException("Счет с идентификатором " + request.accountId + " не найден");
                }
                account = info.account;
            }

            File file = AppStore.currentAppStore().createTempGzipFile();
            try (OutputStream stream = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
                // Example: account 123 gives "Выписка по счету N 123 за период с " followed by the
                // two dates as DateUtils formats them.
                final String processName = MessageFormat.format("Выписка по счету N {0} за период с {1} по {2}",
                        account, DateUtils.formatDate(request.beginDate), DateUtils.formatDate(request.endDate));
                final MelriniaExporter exp = ExportUtils.getMelriniaExporter(type, stream, processName);
                exp.setInput(new OperationPrintHandler(dao, localDao, logger, request)).exportReport();
                stream.flush();
                // The gzip trailer is written when the stream closes, which happens after this
                // response is built but before it is returned.
                return ExportDocumentUtils.makeExportResponse(type, file.getName(), processName, exp.isLandscape());
            }
        } catch (Exception ex) {
            throw new SinkerException(4,"Ошибка при экспорте выписки", ex);
        }

    }

}
