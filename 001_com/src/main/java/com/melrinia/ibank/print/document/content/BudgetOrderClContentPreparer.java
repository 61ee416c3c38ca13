/*
 * Adds acceptance details to the print model of a client budget order that is awaiting acceptance
 * or executed. The acceptance block comes from service.getAcceptsInfo and is fetched only when the
 * document has any history. For executed documents, the time of the first item in that block is
 * also formatted as LAST_ACCEPT_DATE.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.TimeFormater;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * <p> 
 * Content preparer for <b>BudgetOrderCl</b> document.
 * Adds <b>ACCEPT_INFO</b> and <b>LAST_ACCEPT_DATE</b> blocks to doc context.
 * </p>  
 */
public class BudgetOrderClContentPreparer implements IBankDataContentPreparer {

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument doc) {
        // Only these two states lead to prepareContent; other states skip it.
        List<InfStatus> statuses = Arrays.asList(new InfStatus[] { InfStatus.ST_FOR_ACCEPTANCE, InfStatus.ST_EXECUTED });
        return statuses.contains(doc.getStateCode());
    }

    @Override
    public void prepareContent(final IExportService service, final InfExportDocument doc, Map<String, Object> model) {
        Map<String, Object> acceptInfo = getAcceptsInfoFromHistory(service, doc);
        if(acceptInfo != null) {
            model.put("ACCEPT_INFO", acceptInfo);
            // The state is checked again here, so LAST_ACCEPT_DATE is added only for executed
            // documents.
            if(doc.getStateCode() == InfStatus.ST_EXECUTED) {
                // The service's map must hold an acceptInfoItems list with at least one entry
                // whose actionTime is a Date. The first entry is taken as the latest acceptance.
                List<Map<String, Object>> acceptInfoItems = (List<Map<String, Object>>) acceptInfo.get("acceptInfoItems");
                Date lastAcceptDate = (Date) acceptInfoItems.get(0).get("actionTime");
                model.put("LAST_ACCEPT_DATE", TimeFormater.format(lastAcceptDate));
            }
        }
    }

    // Получение информации об акцептах документа
    private Map<String, Object> getAcceptsInfoFromHistory(final IExportService service, final InfExportDocument doc) {
        InfHistory history = doc.getHistory();
        InfHistoryRecord lastRecord = history.getLastRecord();
        // An empty history returns null and adds nothing. Otherwise the service result, which may
        // itself be null, decides whether ACCEPT_INFO is set.
        if (lastRecord == null ) {
            return null; // Только при отсутствии истории возвращаем null 
        }
        return service.getAcceptsInfo(doc); 
    }

}
