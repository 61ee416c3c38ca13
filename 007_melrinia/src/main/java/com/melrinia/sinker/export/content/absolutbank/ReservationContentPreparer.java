/*
 * Fills one template field, OPER_VIEW_DESC, with the display text that OperationDescriptions gives
 * for the exchange operation's type and code as read from the stored document.
 */
package com.melrinia.sinker.export.content.absolutbank;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.content.IUserDataContentPreparer;
import com.melrinia.document.DocumentContent;
import com.melrinia.ui.OperationDescriptions;
import com.melrinia.ui.RecordConverter;

import java.util.Map;

public class ReservationContentPreparer implements IUserDataContentPreparer {
    public void prepare(PersistentDocument pd, Map content) {
        DocumentContent record = RecordConverter.buildRecord(pd.getType(), pd.getContent());
        // Type and code are passed exactly as read, with no check for empty values here.
        content.put(
                "OPER_VIEW_DESC",
                OperationDescriptions.getViewDescription(
                        record.getValueByName("XCHG_OPER_TYPE"),
                        record.getValueByName("XCHG_OPER_CODE"))
        );
    }
}
