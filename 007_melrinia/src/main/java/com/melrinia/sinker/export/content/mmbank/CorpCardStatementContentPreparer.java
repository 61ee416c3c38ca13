/*
 * Sets the title and underlined label lines for a corporate card account statement. The account
 * number and period start go into DOC_LABEL, and the period end goes into its own END_DATE_LABEL
 * field.
 */
package com.melrinia.sinker.export.content.mmbank;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.IUserDataContentPreparer;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;

import java.util.Map;

public class CorpCardStatementContentPreparer implements IUserDataContentPreparer {
    public void prepare(PersistentDocument pd, Map content) {
        content.put("DOC_TITLE", "ВЫПИСКА");
        DocumentContent record = RecordConverter.buildRecord(pd.getType(), pd.getContent());
        // Each value is wrapped in <u> tags, while the surrounding wording stays outside them.
        content.put("DOC_LABEL", new StringBuilder()
                .append("Выписка по счету корпоративной пластиковой карты <u>")
                .append(record.getValueByName("ACCOUNT")).append("</u>")
                .append(" за период с <u>").append(record.getValueByName("BEGIN_DATE")).append("</u>").toString());
        content.put("END_DATE_LABEL", "по <u>" + record.getValueByName("END_DATE") + "</u>");
    }
}
