/*
 * Builds the title and two HTML-tagged labels for a corporate card account statement. The account
 * comes from the raw document map, and both period bounds are read by name.
 */
package com.melrinia.ibank.print.document.content.rncb;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class RncbCorpCardStatementContentPreparer implements IUserDataContentPreparer {

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument document, Map<String, Object> content) {
        content.put("DOC_TITLE", "ВЫПИСКА");

        StringBuilder sb = new StringBuilder();
        // The account and start date are wrapped in <u> tags, so whatever renders DOC_LABEL must
        // accept this markup. A missing value is appended as the text "null".
        sb.append("Выписка по счету корпоративной пластиковой карты ")
                .append("<u>").append((String) document.get("ACCOUNT")).append("</u>")
                .append(" за период с ").append("<u>").append(document.getValueByName("BEGIN_DATE")).append("</u>");

        content.put("DOC_LABEL", sb.toString());

        // A fresh builder keeps the end-date label separate from DOC_LABEL.
        sb = new StringBuilder();
        sb.append("по ").append("<u>").append(document.getValueByName("END_DATE")).append("</u>");

        content.put("END_DATE_LABEL", sb.toString());
    }
}
