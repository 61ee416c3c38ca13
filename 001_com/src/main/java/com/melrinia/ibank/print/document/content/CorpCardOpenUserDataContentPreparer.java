/*
 * Stores the export service's nominative name for the NEW_ACCOUNT_CURRENCY code under
 * VERBAL_NEW_ACCOUNT_CURRENCY.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class CorpCardOpenUserDataContentPreparer implements IUserDataContentPreparer {
    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> data) {
        data.put("VERBAL_NEW_ACCOUNT_CURRENCY", service.getNominativeCurrencyName((String) doc.get("NEW_ACCOUNT_CURRENCY")));
    }
}
