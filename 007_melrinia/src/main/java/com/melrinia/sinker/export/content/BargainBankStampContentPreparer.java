/*
 * Sets stamp fields for bargain documents from the current status and its history record. READY,
 * ON_EXECUTE and ACCEPTED produce an accepted stamp dated by the READY record; EXECUTED uses the
 * execution date from DocumentHistoryUtils; REJECTED also records the rejection date. Other
 * statuses, or no record for the current status, add nothing.
 */
package com.melrinia.sinker.export.content;

import com.melrinia.ibank.export.StampStatus;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.ui.DocumentStatus;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Заполнение штампа для документов bargain_*
 */
public class BargainBankStampContentPreparer implements IBankDataContentPreparer {

    /**
     * Formatter for day.month.year output, held per instance and reused by every call on it.
     */
    private SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");

    public boolean accepts(PersistentDocument doc) {
        return true;
    }

    public void fillContent(PersistentDocument doc, History hist, Map content) {
        DocumentStatus status = DocumentStatus.valueOf(doc.getStatus());

        HistoryRecord record = DocumentHistoryUtils.findStatusRecord(hist, status);

        // Without a history record for the current status no stamp fields are set at all.
        if (record == null) return;
        
        List statuses = Arrays.asList(DocumentStatus.READY, DocumentStatus.ON_EXECUTE, DocumentStatus.ACCEPTED);
        if (statuses.contains(status)) {
            content.put("STAMP_STATUS", StampStatus.ACCEPTED);
            // READY gives no OPER_KEY; ON_EXECUTE and ACCEPTED take the key ID from their own
            // status record.
            if (status != DocumentStatus.READY) {
                content.put("OPER_KEY", record.getKeyId());
            }
            // The stamp date comes from the READY record even for ON_EXECUTE and ACCEPTED, and is
            // null when the history has no READY record.
            content.put("STAMP_DATE_138i", formatRecordDate(hist, DocumentStatus.READY));
        }

        if (status == DocumentStatus.EXECUTED) {
            content.put("STAMP_STATUS", StampStatus.EXECUTED);
            content.put("OPER_KEY", record.getKeyId());
            content.put("STAMP_DATE_138i", DATE_FORMAT.format(
                            DocumentHistoryUtils.getExecuteDate(hist, doc)));
        }

        if (status == DocumentStatus.REJECTED) {
            content.put("STAMP_STATUS", StampStatus.REJECTED);
            String formattedDate = formatRecordDate(hist, DocumentStatus.REJECTED);
            content.put("DOCUMENT_REJECT_DATE", formattedDate);
            // Repeats the lookup done at the top with the same status, so it yields the key of
            // that same record.
            content.put("OPER_KEY", DocumentHistoryUtils.findStatusRecord(hist, status).getKeyId());
            content.put("STAMP_DATE_138i", formattedDate);
        }
    }

    /**
     * Returns the action time of the record found for the given status, formatted as
     * day.month.year, or null if there is no record or no action time.
     */
    private String formatRecordDate(History hist, DocumentStatus status) {
        HistoryRecord rec = DocumentHistoryUtils.findStatusRecord(hist, status);
        Date date = null;
        if (rec != null) {
            date = rec.getActionTime();
        }

        return date == null ? null : DATE_FORMAT.format(date);
    }
}
