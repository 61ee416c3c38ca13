/*
 * Converts a card-type currency record between its content array and the "card_types_currency"
 * record format through RecordConverter.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class CardTypesCurrencyInfo extends ClientRef {
    
    @Override
    public DocumentContent toDocumentContent() {
        return RecordConverter.buildRecord("card_types_currency", content);
    }
    
    @Override
    public KeyValueContent toDefaultContentWithNames() {
        return RecordConverter.buildRecord("card_types_currency", content).toKeyValueContent();
    }
    
    @Override
    public void fromDefaultContntent(KeyValueContent kv) {
        // Copies the value under "id" into key "2" before conversion, so the converter sees the id
        // there. This also changes the kv object the caller passed in.
        kv.putField("2", kv.getString("id"));
        this.content = RecordConverter.fromRecord("card_types_currency", kv);
    }
}
