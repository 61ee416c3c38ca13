/*
 * Builds two text lines for a currency sale request and stores them in the context map. The first
 * is a request sentence that names the client bank and, when present, the amount and currency. The
 * second is the commission line, with the commission account or a blank to fill in by hand. Both
 * lines read values straight from the decoded document record.
 */
package com.melrinia.sinker.export.content.mmbank;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.IUserDataContentPreparer;

import java.util.Map;

public class MMBankCurrencySaleContentPreparer implements IUserDataContentPreparer {

    @Override
    public void prepare(PersistentDocument doc, Map context) {
        DocumentContent dc = RecordConverter.buildRecord(doc.getType(), doc.getContent());
        StringBuilder bld = new StringBuilder();
        String clnBnkName = dc.getValueByName("CLN_BNK_NAME");
        bld.append("Просим ").append(clnBnkName).append(" продать валюту");
        String saleSum = dc.getValueByName("SALE_SUM");
        // The amount and currency are added only when SALE_SUM is non-empty, and SALE_CURRENCY
        // itself is not checked; for example, SALE_SUM "1000" with SALE_CURRENCY "USD" adds " 1000
        // (USD)".
        if (StringUtils.isNotEmpty(saleSum)) {
            bld.append(" ").append(saleSum).append(" (").append(dc.getValueByName("SALE_CURRENCY")).append(")");
        }
        bld.append(" за рубли на следующих условиях:");
        context.put("ASKING_FOR_SALE_INFO", bld.toString());

        bld = new StringBuilder("в российских рублях N ");
        String acc = dc.getValueByName("COMMISSION_ACCOUNT");
        if (StringUtils.isNotEmpty(acc)) {
            bld.append("<u>").append(acc).append("</u>");
        } else {
            bld.append("<u>____________________</u>");
        }
        // The full CLN_BNK_NAME is used here, commas included, unlike the purchase preparer, which
        // cuts it at the last comma.
        bld.append(" в ").append(dc.getValueByName("CLN_BNK_NAME")).
                append(" либо удержать из суммы рублей, вырученных от продажи иностранной валюты.");

        context.put("COMMISSION_INFO", bld.toString());
    }
    
}
