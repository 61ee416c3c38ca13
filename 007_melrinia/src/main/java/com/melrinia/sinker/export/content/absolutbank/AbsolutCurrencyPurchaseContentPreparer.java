/*
 * Reads the purchase rate kind from a stored currency purchase document and exposes it to the
 * template as two boolean flags, one for this-day and one for next-day rates.
 */
package com.melrinia.sinker.export.content.absolutbank;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.IUserDataContentPreparer;
import com.melrinia.ui.AcceptDay;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.RecordConverter;

import java.util.Map;

public class AbsolutCurrencyPurchaseContentPreparer implements IUserDataContentPreparer {
    public void prepare(PersistentDocument pd, Map content) {
        DocumentContent record = RecordConverter.buildRecord(pd.getType(), pd.getContent());
        AcceptDay rateKind = AcceptDay.fromDescription(record.getValueByName("PURCHASE_RATE_KIND"));
        // Each flag compares identity with one constant, so when the resolved kind is neither,
        // both flags are false.
        content.put("IS_THIS_DAY_RATE_KIND", AcceptDay.THIS_DAY == rateKind);
        content.put("IS_NEXT_DAY_RATE_KIND", AcceptDay.NEXT_DAY == rateKind);
    }
}
