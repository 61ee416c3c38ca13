/*
 * Builds a ZIP archive of operation documents and returns a response naming the temporary file
 * that holds it. A path function turns each document row into an entry name made of a category
 * folder and a file name built by the helper. A ZipMelriniaExporter fed by an offline print
 * handler, wrapped with that function, writes the documents into the archive.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.IUserAccountInfo;
import com.melrinia.ibank.print.NamedPrintHandlerWrapper;
import com.melrinia.ibank.print.ZipMelriniaExporter;
import com.melrinia.sinker.dao.IJeevesDao;
import com.melrinia.sinker.export.ExportDocumentUtils;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.print.operation_document.OperationDocumentOfflinePrintHandler;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.export.model.OperationDocumentExportData;
import org.apache.commons.lang.StringUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.Map;
import java.util.function.Function;
import java.util.zip.ZipOutputStream;

/**
 * Выгружает документы по операциям в формате ZIP.
 */
public class ExportOperationDocumentsZip extends ExportOperationDocuments {

    @Override
    protected ExportResponse makeExportResponse(IJeevesDao dao, IJeevesDao localDao, ExporterType type,
            OperationDocumentExportData data, DocumentsOpersExporterHelper helper) throws Exception {
        IUserAccountInfo userAccountInfo = helper.getAccountInfo();
        // функция, вычисляющая путь документа в архиве: папка категории и имя файла
        Function<Map<String, Object>, String> documentCategoryNameFunc = row -> {
            // Row values are cast straight to String, so a non-String value under any of these
            // keys throws ClassCastException during export.
            String adi = (String) row.get("ADI");
            String oc = (String) row.get("OC");
            String documentOrder = (String) row.get("OD");
            String docDate = (String) row.get("DD");
            String docNum = (String) row.get("ND");
            // Account info and the external flag are captured from the enclosing method, so every
            // row uses the same values; the result is the last segment of the entry path.
            final String exportName = helper.getFileName(documentOrder, docDate, docNum, adi, oc, userAccountInfo,
                    data.isExternal());
            // Папка в архиве: исходящие, если заполнено поле D, иначе входящие
            String folder = StringUtils.isEmpty((String) row.get("D")) ? "Входящие" : "Исходящие";
            // Example: folder "Входящие" and exportName "doc.pdf" give the entry path
            // "Входящие/doc.pdf". The forward slash is the ZIP path separator, so each category
            // becomes a folder.
            return MessageFormat.format("{0}/{1}", folder, exportName);
        };

        // The temp file's name, not its content, goes into the response, so the caller finds the
        // archive by that name.
        File file = ExportUtils.createTempExportFile();
        // try-with-resources closes the stream, writing the ZIP central directory, after the
        // return value is built but before the method returns, so the file is complete once the
        // caller gets it.
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            final String processName = helper.getReportName(data);
            // The wrapper pairs the print handler with the path function, which supplies the entry
            // names.
            final ZipMelriniaExporter exp = new ZipMelriniaExporter(type, zipOutputStream,
                    new NamedPrintHandlerWrapper(new OperationDocumentOfflinePrintHandler(dao, localDao,
                            helper.getOperationsReport(), userAccountInfo, data), documentCategoryNameFunc));
            exp.exportReport();
            // Pushes bytes held by the BufferedOutputStream through to the file before the
            // response is built.
            zipOutputStream.flush();
            return ExportDocumentUtils.makeZipExportResponse(file.getName(), processName);
        }
    }

}
