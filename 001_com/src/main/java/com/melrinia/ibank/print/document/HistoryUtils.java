/*
 * Works out the date a document was executed. A payment document ("doc/payment", any case) with a
 * non-null EXECUTE_DATE value returns that value. Otherwise the history record of the change to
 * the executed status is used: its description's last ten characters are parsed as dd.MM.yyyy, and
 * its action time is the fallback. If no such record exists, the service's exception is thrown.
 */
package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryUtils {

    private HistoryUtils(){
    }

    /**
     * Дата проведения документа
     *
     *    {@link InfStatus#ST_EXECUTED}
     *
     * @return вернет, либо дату из конца описания записи о переводе в статус Исполнен,
     * либо время операции этого статуса.
     */
    public static Date getExecutedDate(InfExportDocument doc, IExportService service) {
        InfHistory history = doc.getHistory();
        // All three checks must pass. The value is then read with get and cast to Date, so a value
        // of another type gives ClassCastException.
        if ("doc/payment".equalsIgnoreCase(doc.getType()) && doc.keySet().contains("EXECUTE_DATE") && doc.getValueByName("EXECUTE_DATE") != null) {
            return (Date) doc.get("EXECUTE_DATE");
        }

        InfHistoryRecord irec = history.getStateChangeRecord(InfStatus.ST_EXECUTED);
        if (irec == null) {
            throw service.createException(MessageFormat.format("Не удалось найти в истории запись о переводе документа с id = {0} типа {1} в статус {2}",
                doc.getId(), doc.getType(), "Исполнен"));
        }
        String desc = irec.getDescription();
        String datestr = null;
        // The length above nine guarantees the ten-character tail exists. A description ending in
        // a dd.MM.yyyy date yields that date at midnight. A description ending in other text fails
        // to parse and falls through to the action time.
        if (desc != null && desc.length() > 9) {
            datestr = desc.substring(desc.length() - 10);
            try {
                return new SimpleDateFormat("dd.MM.yyyy").parse(datestr);
            } catch (ParseException e) {
                // не вышло, значит через стандартный способ берём
            }
        }
        return irec.getActionTime();
    }
}
