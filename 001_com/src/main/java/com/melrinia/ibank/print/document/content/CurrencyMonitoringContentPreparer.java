/*
 * Fills bank-side print data for a currency monitoring document: submission and adoption dates,
 * the advance return date flag, and stamp fields chosen by the current state. Dates are taken from
 * the last cycle of the status history and formatted as dd.MM.yyyy. Subclasses in the package can
 * change the acceptance status property through getSignStatusProperty. They can also add fields
 * through prepareCustomData, which runs after the dates are stored and before the stamp data is
 * collected. isNeededToPrepare always returns true, so this preparer never opts out.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.components.StampStatus;
import com.melrinia.ibank.print.document.HistoryUtils;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Optional;

public class CurrencyMonitoringContentPreparer implements IBankDataContentPreparer {
    /**
     * Boolean system property copied into data, read with true as the fallback argument.
     */
    private static final String ADVANCE_RETURN_DATE_ENABLE = "documents.cur_monitoring.advance_return_date.enable";

    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> data) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        InfHistory history = doc.getHistory();

        // The status the bank sets on acceptance is resolved from the property named by
        // getSignStatusProperty. Its date becomes ADOPTION_DATE and also chooses between the sent
        // and accepted stamps.
        InfStatus signStatus = service.getStatusByProperty(getSignStatusProperty(), null);
        data.put("ADVANCE_RETURN_DATE_ENABLE",
                service.getBooleanSystemProperty(ADVANCE_RETURN_DATE_ENABLE, true));

        // Each date is null when that status has no change record in the last history cycle.
        data.put("SUBMISSION_DATE", getDate(history, InfStatus.ST_READY, dateFormat));
        data.put("ADOPTION_DATE", getDate(history, signStatus, dateFormat));

        prepareCustomData(service, doc, data);

        collectDataForStamp(service, data, doc, signStatus, dateFormat);
    }

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument doc) {
        return true;
    }

    /**
     * Property key naming the bank acceptance status. Package subclasses may return a different
     * key.
     */
    String getSignStatusProperty() {
        return "documents.cur_monitoring.bank_acceptance_state";
    }

    /**
     * Empty hook for extra fields. It sees data after both dates are set, and anything it writes
     * can be overwritten by the stamp step.
     */
    void prepareCustomData(IExportService service, InfExportDocument doc, Map<String, Object> data) {

    }

    /**
     * Stamp fields are written only when the history has a change record for the current state.
     * The three state checks match disjoint states, so at most one block runs.
     */
    private void collectDataForStamp(IExportService service, Map<String, Object> data, InfExportDocument doc, InfStatus signStatus, SimpleDateFormat dateFormat) {
        InfHistory history = doc.getHistory();
        InfStatus state = doc.getStateCode();
        InfHistoryRecord rec = history.getStateChangeRecord(state);
        if(rec == null) return;

        if(InfStatus.oneOf(state, InfStatus.ST_READY, InfStatus.ST_ON_EXECUTE, InfStatus.ST_ACCEPTED)) {
            // With no adoption date the stamp shows "sent to bank", dated with SUBMISSION_DATE
            // when present. Otherwise it shows "accepted" with the owner name, the key of the
            // state record, and ADOPTION_DATE falling back to SUBMISSION_DATE.
            if(Util.isEmpty(getDate(history, signStatus, dateFormat))) {
                data.put("STAMP_STATUS", StampStatus.SENT_TO_BANK);
                Optional.ofNullable(data.get("SUBMISSION_DATE")).ifPresent(submissionDate -> data.put("STAMP_DATE", submissionDate));
            }
            else {
                data.put("STAMP_STATUS", StampStatus.ACCEPTED);
                data.put("INQ_OWNER_KEY_INF", getOwnerKeyInf(history, state));
                data.put("OPER_KEY", rec.getKeyId());
                data.put("STAMP_DATE", data.get("ADOPTION_DATE") == null ? data.get("SUBMISSION_DATE") : data.get("ADOPTION_DATE"));
            }
        }

        if(InfStatus.ST_EXECUTED == state) {
            data.put("STAMP_STATUS", StampStatus.EXECUTED);
            // The executed date comes from HistoryUtils rather than from the state record, and is
            // used for both EXECUTED_DATE and STAMP_DATE.
            String executedDate = dateFormat.format(HistoryUtils.getExecutedDate(doc, service));
            data.put("EXECUTED_DATE", executedDate);
            data.put("STAMP_DATE", executedDate);
            data.put("INQ_OWNER_KEY_INF", getOwnerKeyInf(history, state));
            data.put("OPER_KEY", rec.getKeyId());
        }

        if(InfStatus.ST_REJECTED == state || InfStatus.ST_DELETED_AFTER_REJECT == state) {
            data.put("STAMP_STATUS", StampStatus.REJECTED);
            // The date always comes from the last ST_REJECTED record, even when the document is in
            // ST_DELETED_AFTER_REJECT.
            String rejectDate = getDate(history, InfStatus.ST_REJECTED, dateFormat);
            data.put("DOCUMENT_REJECT_DATE", rejectDate);
            data.put("STAMP_DATE", rejectDate);
            data.put("INQ_OWNER_KEY_INF", getOwnerKeyInf(history, state));
        }
    }

    /**
     * Returns the action time of the status's last-cycle record as formatted text, or null when
     * there is no such record.
     */
    private String getDate(InfHistory history, InfStatus status, SimpleDateFormat dateFormat) {
        InfHistoryRecord rec = history.getStateChangeRecordInLastCycle(status);
        return rec == null ? null : dateFormat.format(rec.getActionTime());
    }

    /**
     * Returns the subject name from the last-cycle record of the given status. The record is
     * dereferenced without a null check, so it must exist.
     */
    private String getOwnerKeyInf(InfHistory history, InfStatus status) {
        InfHistoryRecord rec = history.getStateChangeRecordInLastCycle(status);
        return rec.getSubjectName();
    }
}
