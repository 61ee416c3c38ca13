/*
 * Picks the stamp status, date and operator key from the current state and its history record.
 * Accepted states use the ST_READY time. ST_EXECUTED uses the HistoryUtils executed date. Rejected
 * states use the ST_REJECTED time and also set DOCUMENT_REJECT_DATE. Any other state, or a state
 * with no history record, adds nothing.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.components.StampStatus;
import com.melrinia.ibank.print.document.HistoryUtils;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Тип штампа
 * <ul>
 *     <li>Принято - ST_READY, ST_ON_EXECUTE, ST_ACCEPTED</li>
 *     <li>Исполнено - ST_EXECUTED</li>
 *     <li>Отказ - ST_REJECTED, ST_DELETED_AFTER_REJECT</li>
 *  </ul>
 */
public class BargainBankStampContentPreparer implements  IBankDataContentPreparer {

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document) {
        return true;
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> context) {
        InfStatus stateCode = document.getStateCode();
        InfHistory history = document.getHistory();

        // Every branch below needs this record, so without it no stamp data is put.
        InfHistoryRecord info = history.getStateChangeRecord(stateCode);
        if (info == null) {
            return;
        }

        // Created per call, so no formatter is shared between calls.
        SimpleDateFormat sdfD = new SimpleDateFormat("dd.MM.yyyy");             //формат даты

        if (InfStatus.oneOf(stateCode, InfStatus.ST_READY, InfStatus.ST_ON_EXECUTE, InfStatus.ST_ACCEPTED)) {
            context.put("STAMP_STATUS", StampStatus.ACCEPTED);

            // ST_READY gets no operator key; ST_ON_EXECUTE and ST_ACCEPTED take it from the
            // current state's record.
            if (InfStatus.ST_READY != stateCode) {
                context.put("OPER_KEY", info.getKeyId());
            }
            // The date comes from the ST_READY record even in later states, and is null when that
            // record is missing.
            context.put("STAMP_DATE", getDate(history, InfStatus.ST_READY, sdfD));
        }
        if (InfStatus.ST_EXECUTED == stateCode) {
            context.put("STAMP_STATUS", StampStatus.EXECUTED);
            context.put("OPER_KEY", info.getKeyId());
            context.put("STAMP_DATE", sdfD.format(HistoryUtils.getExecutedDate(document, service)));
        }
        if (InfStatus.ST_REJECTED == stateCode
                || InfStatus.ST_DELETED_AFTER_REJECT == stateCode) {
            context.put("STAMP_STATUS", StampStatus.REJECTED);

            String date = getDate(history, InfStatus.ST_REJECTED, sdfD);
            context.put("DOCUMENT_REJECT_DATE", date);

            // Same record as info, already known to be non-null.
            context.put("OPER_KEY", history.getStateChangeRecord(stateCode).getKeyId());
            context.put("STAMP_DATE", date);
        }
    }

    /**
     * Returns null when the record or its action time is missing.
     */
    private String getDate(InfHistory history, InfStatus status, SimpleDateFormat sdfD) {
        InfHistoryRecord record = history.getStateChangeRecord(status);

        Date d = null;
        if (record != null) {
            d = record.getActionTime();
        }

        if (d == null) {
            return null;
        }
        return sdfD.format(d);
    }
}
