package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.document.HistoryUtils;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfStatus;

import java.util.Map;

/**
 * Adds the formatted date on which the document was executed, taken from its history, only for
 * documents whose state code is the executed status.
 */
public class ExecutedDateContentPreparer implements IBankDataContentPreparer {

    @Override
    public boolean isNeededToPrepare(IExportService service, InfExportDocument document) {
        // Any other state skips prepareContent, so EXECUTED_DATE stays absent.
        return InfStatus.ST_EXECUTED == document.getStateCode();
    }

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> parameters) {
        parameters.put("EXECUTED_DATE", DateExportUtils.formatDate(HistoryUtils.getExecutedDate(document, service)));
    }

}
