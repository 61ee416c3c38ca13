/*
 * Extends the shared currency conversion preparer with a COMMISSION_INFO sentence that names the
 * account and bank for the commission debit. Its wording is chosen by transfer kind.
 */
package com.melrinia.sinker.export.content.mmbank;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.CurrencyConvertContentPreparer;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.StringUtils;

import java.text.MessageFormat;
import java.util.Map;

public class MMBankCurrencyConvertContentPreparer extends CurrencyConvertContentPreparer {
    private static final String INSIDE_COMMISSION_TEMPLATE = "Комиссию за покупку иностранной валюты одного вида за иностранную валюту " +
            "другого вида просим списать с указанного счета нашей организации N {0} в {1}.";
    private static final String OUTSIDE_COMMISSION_TEMPLATE = "Комиссию за перевод просим списать с указанного счета N {0} в {1} либо " +
            "удержать из суммы купленной иностранной валюты.";

    @Override
    public void prepare(PersistentDocument pd, Map content) {
        // The parent's fields are put first, and COMMISSION_INFO is added on top of them.
        super.prepare(pd, content);
        DocumentContent record = RecordConverter.buildRecord(pd.getType(), pd.getContent());
        String transferCommAcc = record.getValueByName("TRANSFER_COMM_ACC");
        // An empty account becomes an underlined blank to fill in by hand; a value such as 40702
        // becomes <u>40702</u>.
        transferCommAcc = StringUtils.isNotEmpty(transferCommAcc) ? "<u>" + transferCommAcc + "</u>" : "<u>____________________</u>";
        // Any TRANSFER_KIND other than exactly INSIDE, including null, selects the outside
        // template.
        String tmpl = "INSIDE".equals(record.get("TRANSFER_KIND")) ? INSIDE_COMMISSION_TEMPLATE : OUTSIDE_COMMISSION_TEMPLATE;
        content.put(
                "COMMISSION_INFO",
                MessageFormat.format(tmpl, transferCommAcc, record.getValueByName("CLN_BNK_NAME"))
        );
    }
}
