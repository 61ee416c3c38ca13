/*
 * Extends the base currency-conversion content with a COMMISSION_INFO sentence naming the account
 * the commission is charged to. The parent fills content first, then a template is picked by
 * transfer kind and filled with the account and the client bank name.
 */
package com.melrinia.ibank.print.document.content.mmbank;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.CurrencyConvertContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.text.MessageFormat;
import java.util.Map;

public class MMBankCurrencyConvertContentPreparer extends CurrencyConvertContentPreparer {

    /**
     * {0} receives the underlined account markup and {1} the client bank name.
     */
    private static final String INSIDE_COMMISSION_INFO_TEMPLATE =
            "Комиссию за покупку иностранной валюты одного вида" +
                    " за иностранную валюту другого вида просим списать с указанного счета нашей организации N {0} в {1}.";

    private static final String OUTSIDE_COMMISSION_INFO_TEMPLATE =
            "Комиссию за перевод просим списать с указанного счета N {0} в {1}" +
                    " либо удержать из суммы купленной иностранной валюты.";

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument exportDocument, Map<String, Object> content) {
        super.prepareContent(exportService, exportDocument, content);
        String commAccount = exportDocument.getValueByName("TRANSFER_COMM_ACC");
        // Without a commission account, an underlined blank is printed for filling in by hand.
        String accountStr = commAccount != null
                ? "<u>" + commAccount + "</u>"
                : "<u>____________________</u>";
        // Only the exact string INSIDE selects the inside template; null or any other kind falls
        // back to the outside one.
        content.put("COMMISSION_INFO",
                MessageFormat.format("INSIDE".equals(exportDocument.get("TRANSFER_KIND"))
                        ? INSIDE_COMMISSION_INFO_TEMPLATE
                        : OUTSIDE_COMMISSION_INFO_TEMPLATE,
                        accountStr,
                        exportDocument.getValueByName("CLN_BNK_NAME")));
    }
}
