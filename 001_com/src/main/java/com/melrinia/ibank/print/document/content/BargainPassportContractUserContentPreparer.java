/*
 * Adds a currency name to the print model only when the document's CURRENCY_CODE is exactly three
 * uppercase Latin letters. Any other value leaves the model unchanged.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

public class BargainPassportContractUserContentPreparer implements IUserDataContentPreparer {

    private static final String OLD_DOC_PATTERN = "[A-Z]{3}";

    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> model) {
        String currencyCode = doc.getValueByName("CURRENCY_CODE");
        // String.matches requires the whole value to match, so "USD" passes while "840" or "usd"
        // do not. The value must be non-null because matches is called on it.
        if (currencyCode.matches(OLD_DOC_PATTERN)) {
            model.put("CURRENCY_CODE_NAME", service.getCurrencyCodeName(currencyCode));
        }
    }

}
