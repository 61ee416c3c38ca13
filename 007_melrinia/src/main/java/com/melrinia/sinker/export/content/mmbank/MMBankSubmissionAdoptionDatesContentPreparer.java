/*
 * Fills the submission date, acceptance date and print stamp fields of a document from its current
 * status and its state history. accepts skips new documents, documents awaiting signature and
 * letters already delivered to the client. For a READY document fillContent only blanks the
 * fields. Otherwise it takes the submission date from the latest ON_EXECUTE record, and the
 * acceptance date from the type's acceptance state when that state appears after the latest
 * ON_EXECUTE. A REJECTED or EXECUTED status then overrides the stamp. The acceptance state comes
 * from a system property chosen per document type, or is ACCEPTED for types not listed.
 */
package com.melrinia.sinker.export.content.mmbank;

import com.melrinia.ui.DocumentHistoryUtils;
import com.melrinia.ui.DocumentStatus;
import com.melrinia.ibank.export.DateUtils;
import com.melrinia.ibank.export.StampStatus;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.History;
import com.melrinia.sinker.export.content.HistoryRecord;
import com.melrinia.sinker.export.content.IBankDataContentPreparer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MMBankSubmissionAdoptionDatesContentPreparer implements IBankDataContentPreparer {

    /**
     * Keys are document type suffixes without the "doc/" part, and values are system property
     * names holding the acceptance state code.
     */
    private static final Map STATE_KEYS_BY_DOC_TYPE;

    private static final int ACCEPTED_STATE_CODE;

    public boolean accepts(PersistentDocument doc) {
        DocumentStatus docStatus = DocumentStatus.valueOf(doc.getStatus());
        return docStatus != DocumentStatus.NEW && docStatus !=  DocumentStatus.ON_SIGN
            && !("doc/letter".equals(doc.getType()) && docStatus == DocumentStatus.DELIVERED_TO_CLIENT);
    }

    public void fillContent(PersistentDocument doc, History history, Map context) {
        DocumentStatus docStatus = DocumentStatus.valueOf(doc.getStatus());
        // A READY document gets four blank fields and no STAMP_STATUS at all.
        if (docStatus == DocumentStatus.READY) {
            context.put("iBANK_SYSTEM_DATE", "");
            context.put("SUBMISSION_DATE", "");
            context.put("PRINT_STAMP", "");
            context.put("INFO", "");
            return;
        }
        StampStatus printStamp = null;
        String stampDate = null;
        // iBANK_SYSTEM_DATE is formatted by DateUtils, while the submission, acceptance and stamp
        // dates use this day.month.year pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        HistoryRecord record = findLastRecordWithStatus(history, DocumentStatus.ON_EXECUTE);
        if (record != null) {
            Date systemDate = record.getActionTime();
            context.put("iBANK_SYSTEM_DATE", DateUtils.formatDate(systemDate));
            stampDate = sdf.format(systemDate);
            context.put("SUBMISSION_DATE", stampDate);
            printStamp = StampStatus.SENT_TO_BANK;
        }
        // Drops the first four characters, so "doc/inquiry" becomes the map key "inquiry".
        String docTypeLetter = doc.getType().substring(4);
        DocumentStatus adoptionState = statusFromDocType(docTypeLetter);
        // The acceptance date is looked up only when the acceptance state occurs after the latest
        // ON_EXECUTE record, and acceptance replaces the submission stamp and date.
        if (hasStatusBeforeExecute(history, adoptionState)) {
            record = findLastRecordWithStatus(history, adoptionState);
            String adoptionDate = sdf.format(record.getActionTime());
            context.put("ADOPTION_DATE", adoptionDate);
            printStamp = StampStatus.ACCEPTED;
            stampDate = adoptionDate;
        } else {
            // OPER_KEY is blanked only when the document was not accepted.
            context.put("OPER_KEY", "");
        }
        // REJECTED also removes any acceptance date, while EXECUTED keeps it; both clear the stamp
        // date. Other statuses keep the stamp chosen above, which stays null when there is no
        // ON_EXECUTE record and no acceptance.
        switch (docStatus) {
            case REJECTED :
                context.remove("ADOPTION_DATE");
                printStamp = StampStatus.REJECTED;
                stampDate = null;
                break;
            case EXECUTED :
                printStamp = StampStatus.EXECUTED;
                stampDate = null;
        }
        context.put("STAMP_STATUS", printStamp);
        // The two stamp date keys are set only when a date remains, so rejected and executed
        // stamps print without one.
        if (stampDate != null) {
            context.put("STAMP_DATE", stampDate);
            context.put("STAMP_DATE_138i", stampDate);
        }
    }

    // Scans the history backwards down to the latest NEW record and returns the earliest match found after it.
    private static HistoryRecord findLastRecordWithStatus(History history, DocumentStatus status) {
        HistoryRecord record = null;
        List records = history.getRecords();
        for (int i = records.size() - 1; i >= 0; --i) {
            HistoryRecord nextRecord = (HistoryRecord) records.get(i);
            DocumentStatus nextRecordStatus = DocumentStatus.valueOf(nextRecord.getStateCode());
            if (nextRecordStatus == DocumentStatus.NEW) {
                break;
            }
            if (nextRecordStatus == status) {
                record = nextRecord;
            }
        }
        return record;
    }

    /**
     * A mapped property must hold a decimal integer state code, which is then resolved through
     * DocumentStatus.valueOf like the ACCEPTED fallback.
     */
    private static DocumentStatus statusFromDocType(String docType) {
        String key = (String) STATE_KEYS_BY_DOC_TYPE.get(docType);
        return DocumentStatus.valueOf(
                key == null ? ACCEPTED_STATE_CODE : Integer.valueOf(DocumentHistoryUtils.getSystemProperty(key))
        );
    }

    /**
     * Walking backwards, it checks only the records after the latest ON_EXECUTE, or the whole
     * history if there is none; for example, NEW, ON_EXECUTE, ACCEPTED gives true, while NEW,
     * ACCEPTED, ON_EXECUTE gives false.
     */
    private static boolean hasStatusBeforeExecute(History history, DocumentStatus docStatus) {
        List records = history.getRecords();
        for (int i = records.size() - 1; i >= 0; --i) {
            HistoryRecord nextRecord = (HistoryRecord) records.get(i);
            DocumentStatus nextRecordStatus = DocumentStatus.valueOf(nextRecord.getStateCode());
            if (nextRecordStatus == DocumentStatus.ON_EXECUTE) {
                break;
            }
            if (nextRecordStatus == docStatus) {
                return true;
            }
        }
        return false;
    }

    static {
        STATE_KEYS_BY_DOC_TYPE = new HashMap();
        STATE_KEYS_BY_DOC_TYPE.put("inquiry", "documents.inquiry.bank_acceptance_state");
        STATE_KEYS_BY_DOC_TYPE.put("inquiry_voucher_docs", "documents.inquiry_voucher_docs.bank_acceptance_state");
        STATE_KEYS_BY_DOC_TYPE.put("bargain_passport_renewal", "documents.bargain_passport_renewal.bank_receive_state");
        STATE_KEYS_BY_DOC_TYPE.put("bargain_passport_closing", "documents.bargain_passport_closing.bank_receive_state");
        // This code is the fallback acceptance state for types missing from the map.
        ACCEPTED_STATE_CODE = DocumentStatus.ACCEPTED.getCode();
    }
}
