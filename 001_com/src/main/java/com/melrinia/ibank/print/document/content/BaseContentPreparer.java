/*
 * Fills fields shared by all document types: rejection date and reason, client and bank comments,
 * and the document id. Each field is added only when its source value is present, so templates
 * must tolerate missing keys.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;

import java.text.SimpleDateFormat;
import java.util.Map;

/**
 * Базовый генератор документов.
 * Заполняет данными из свойств документа поля шаблона, общие для всех типов документов.
 */

public class BaseContentPreparer implements IBankDataContentPreparer {

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument doc) {
        return true;
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> model) {
        InfStatus docStatus = doc.getStateCode();
        // A document deleted after rejection still takes its rejection data from the ST_REJECTED
        // history record. The code calls that record directly, so such a record must exist for
        // these two statuses.
        if (InfStatus.ST_REJECTED == docStatus || InfStatus.ST_DELETED_AFTER_REJECT == docStatus) {
            InfHistory history = doc.getHistory();
            InfHistoryRecord lastStateHistoryRecord = history.getStateChangeRecord(InfStatus.ST_REJECTED);
            // The date is formatted as dd.MM.yyyy and the reason is the record's description text.
            model.put("DOCUMENT_REJECT_DATE", new SimpleDateFormat("dd.MM.yyyy").format(lastStateHistoryRecord.getActionTime()));
            model.put("DOCUMENT_REJECT_REASON", lastStateHistoryRecord.getDescription());
        }
        String clientComment;
        // Util.isEmpty decides whether a comment is shown, so an empty comment adds no
        // CLIENT_COMMENTS key.
        if (!Util.isEmpty(clientComment = doc.getClientComment())) {
            model.put("CLIENT_COMMENTS", clientComment);
        }
        String bankComment;
        if (!Util.isEmpty(bankComment = doc.getComment())) {
            model.put("BANK_COMMENTS", bankComment);
        }
        Long id;
        // The id goes into the model as a string, and only when the document has one.
        if ((id = doc.getId()) != null) {
            model.put("DOC_ID", id.toString());
        }
    }
}
