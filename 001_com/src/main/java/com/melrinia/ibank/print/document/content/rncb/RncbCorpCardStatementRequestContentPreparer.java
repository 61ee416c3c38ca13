/*
 * Fills DOC_TITLE, DOC_LABEL and END_DATE_LABEL for a request for a corporate card account
 * statement. The account and both period bounds are wrapped in <u> underline tags.
 */
package com.melrinia.ibank.print.document.content.rncb;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class RncbCorpCardStatementRequestContentPreparer implements IUserDataContentPreparer {

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument document, Map<String, Object> content) {
        content.put("DOC_TITLE", "ЗАПРОС ВЫПИСКИ");

        StringBuilder sb = new StringBuilder();
        // The cast throws ClassCastException if the ACCOUNT entry is not a String, and a missing
        // entry is appended as the text "null".
        sb.append("Запрашиваем выписку по счету корпоративной пластиковой карты ")
                .append("<u>").append((String) document.get("ACCOUNT")).append("</u>")
                .append(" за период с ").append("<u>").append(document.getValueByName("BEGIN_DATE")).append("</u>");

        content.put("DOC_LABEL", sb.toString());

        sb = new StringBuilder();
        // Only the end bound goes into END_DATE_LABEL, kept under its own key apart from the start
        // of the period.
        sb.append("по ").append("<u>").append(document.getValueByName("END_DATE")).append("</u>");

        content.put("END_DATE_LABEL", sb.toString());
    }
}
