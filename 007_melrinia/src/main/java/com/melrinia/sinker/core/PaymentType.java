/*
 * Converts the inherited ClientRef content to and from the "payment_types" record through
 * RecordConverter, for document output, for the named form and for loading back.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class PaymentType extends ClientRef {

    @Override
    public DocumentContent toDocumentContent() {
        return RecordConverter.buildRecord("payment_types", content);
    }

    /**
     * @return record with names
     */
    @Override
    public KeyValueContent toDefaultContentWithNames() {
        return RecordConverter.buildRecord("payment_types", content).toKeyValueContent();
    }

    @Override
    public void fromDefaultContntent(KeyValueContent dc) {
        // Replaces the whole inherited content with what RecordConverter reads from dc under
        // "payment_types".
        this.content = RecordConverter.fromRecord("payment_types", dc);
    }

}
