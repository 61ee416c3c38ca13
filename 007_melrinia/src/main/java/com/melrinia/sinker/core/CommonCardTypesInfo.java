/*
 * Converts a common card type record between its content array and the "common_card_types" record
 * format through RecordConverter.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class CommonCardTypesInfo extends ClientRef {
    
    @Override
    public DocumentContent toDocumentContent() {
        return RecordConverter.buildRecord("common_card_types", content);
    }
    
    @Override
    public KeyValueContent toDefaultContentWithNames() {
        KeyValueContent kv = RecordConverter.buildRecord("common_card_types", content).toKeyValueContent();
        // The ID key is filled from getExternalId after conversion, so the external id must be set
        // before calling this.
        kv.setField("ID", String.valueOf(getExternalId()));
        return kv;
    }
    
    @Override
    public void fromDefaultContntent(KeyValueContent kv) {
        this.content = RecordConverter.fromRecord("common_card_types", kv);
    }
}
