/*
 * Builds export responses that point at a temporary file, and makes entry names unique within a
 * set.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;

import java.util.Set;

public class ExportDocumentUtils {

    static final String CHARACTER_ENCODING = "UTF-8";

    private ExportDocumentUtils() {
    }

    public static ExportResponse makeExportResponse(ExporterType type, String fn, String docName, boolean isLandscape) {
        return makeExportResponse(type.getFileExtension(), fn, docName, isLandscape);
    }

    public static ExportResponse makeZipExportResponse(String fn, String docName) {
        return makeExportResponse("zip", fn, docName, false);
    }

    /**
     * Метод создания ответа для процедуры экспорта.
     *
     * @param format Формат файла.
     * @param fn Имя файла.
     * @param formatDocName Имя документа с датой и номером.
     * @param landscape Ориентация документа.
     * @return Ответ процедуры.
     */
    public static ExportResponse makeExportResponse(String format, String fn, String formatDocName, boolean landscape) {
        ExportResponse response = new ExportResponse();
        // The path is the given temporary file name under a fixed offline workspace prefix.
        response.setFilePath("offline://webapp/workspace/tmp/" + fn);
        response.setLandscape(landscape);
        response.setFormat(format);
        // HTML output gets no file name; other formats get the document name plus the format as
        // extension, e.g. "Doc.pdf".
        if (!ExporterType.HTML.getFileExtension().equals(format)) {
            response.setFileName(formatDocName + "." + format);
        }
        return response;
    }

    /**
     * Returns the name if it was new to the set; otherwise inserts " 1", " 2" and so on before the
     * last dot until unused, so a second "a.pdf" becomes "a 1.pdf". The chosen name is added to
     * the set, and a name without a dot makes insert throw StringIndexOutOfBoundsException.
     */
    public static String prepareEntryName(String entryName, Set<String> entries) {
        if (entries.add(entryName)) {
            return entryName;
        }
        int index = 1;
        String newEntry;
        do {
            StringBuilder numberedName = new StringBuilder(entryName);
            numberedName.insert(entryName.lastIndexOf("."), " " + index++);
            newEntry = numberedName.toString();
        } while (!entries.add(newEntry));
        return newEntry;
    }

}
