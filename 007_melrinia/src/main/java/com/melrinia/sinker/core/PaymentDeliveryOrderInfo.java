/*
 * Maps the inherited ClientRef content to and from the "payment_delivery_order" record, and adds
 * the external id to the named key-value form.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class PaymentDeliveryOrderInfo extends ClientRef {
    private static final String tableName = "payment_delivery_order";

    @Override
    public DocumentContent toDocumentContent() {
        return RecordConverter.buildRecord(tableName, content);
    }

    /**
     * @return record with names
     */
    @Override
    public KeyValueContent toDefaultContentWithNames() {
        KeyValueContent defaultContent = RecordConverter.buildRecord(tableName, content).toKeyValueContent();
        // Adds ID as the decimal text of getExternalId after conversion, so 15 gives "15".
        defaultContent.setField("ID", String.valueOf(this.getExternalId()));
        return defaultContent;
    }

    @Override
    public void fromDefaultContntent(KeyValueContent dc) {
        this.content = RecordConverter.fromRecord(tableName, dc);
    }
}
