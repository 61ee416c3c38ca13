/*
 * Builds the same DOC_LABEL and END_DATE_LABEL layout as the statement preparer, but with the
 * request title and request wording, for a corporate card statement request.
 */
package com.melrinia.sinker.export.content.mmbank;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.IUserDataContentPreparer;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;

import java.util.Map;

public class CorpCardStatementRequestContentPreparer implements IUserDataContentPreparer {
    public void prepare(PersistentDocument pd, Map content) {
        content.put("DOC_TITLE", "ЗАПРОС ВЫПИСКИ");
        DocumentContent record = RecordConverter.buildRecord(pd.getType(), pd.getContent());
        // Account and begin date are inserted as stored between <u> tags, and the end date is kept
        // in a separate field.
        content.put("DOC_LABEL", new StringBuilder()
                .append("Запрашиваем выписку по счету корпоративной пластиковой карты <u>")
                .append(record.getValueByName("ACCOUNT")).append("</u>")
                .append(" за период с <u>").append(record.getValueByName("BEGIN_DATE")).append("</u>").toString());
        content.put("END_DATE_LABEL", "по <u>" + record.getValueByName("END_DATE") + "</u>");
    }
}
