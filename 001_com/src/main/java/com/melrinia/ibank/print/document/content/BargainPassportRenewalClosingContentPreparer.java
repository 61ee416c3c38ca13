/*
 * Adds submission and adoption dates, formatted as dd.MM.yyyy, to the print model of a bargain
 * passport renewal or closing. Both dates come from state changes in the last cycle of the
 * document history. The status that counts as adoption is configurable per document type.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;

import java.text.SimpleDateFormat;
import java.util.Map;

public class BargainPassportRenewalClosingContentPreparer implements IBankDataContentPreparer {
    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument doc) {
        return true;
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> model) {
        InfHistory history = doc.getHistory();
        // Дата приема определяется для последней коммуникации
        InfHistoryRecord submissionRecord = history.getStateChangeRecordInLastCycle(InfStatus.ST_READY);
        // With no ready-state record in the last cycle, none of SUBMISSION_DATE, ADOPTION_DATE or
        // STAMP_DATE is added.
        if (submissionRecord != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            model.put("SUBMISSION_DATE", sdf.format(submissionRecord.getActionTime()));
            // Определение даты принятия документа. Для этого ищем статус из настройки (по умолчанию "Исполнен") в последней коммуникации
            InfStatus adoptedStatus = service.getStatusByProperty("documents."+doc.getType().substring(4)+".bank_receive_state", InfStatus.ST_EXECUTED);
            InfHistoryRecord adoptedRecord = history.getStateChangeRecordInLastCycle(adoptedStatus);
            // An empty string, rather than a missing key, is put when the adoption status never
            // occurred in the last cycle.
            String adoptionDate = adoptedRecord != null ? sdf.format(adoptedRecord.getActionTime()) : "";
            model.put("ADOPTION_DATE", adoptionDate);
            // STAMP_DATE is set only for a real adoption date; otherwise the template sees no
            // STAMP_DATE from this preparer.
            if (!adoptionDate.isEmpty()) {
                model.put("STAMP_DATE", adoptionDate);
            }
        }

    }
}
