/*
 * Copies all entries of the document's map view into data in one putAll, replacing any keys
 * already there.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

/**
 * Переносит поля из документа в data
 */
public class ContentPreparerComponent implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> data) {
        data.putAll(doc.toMap());
    }
}
