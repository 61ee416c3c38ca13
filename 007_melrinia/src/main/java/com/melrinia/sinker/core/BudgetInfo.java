/*
 * Converts a budget record between its content array and the "budget" record format through
 * RecordConverter, both plainly and with named keys, and back again.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class BudgetInfo extends ClientRef {
    
    @Override
    public DocumentContent toDocumentContent() {
        return RecordConverter.buildRecord("budget", content);
    }
    
    @Override
    public KeyValueContent toDefaultContentWithNames() {
        return RecordConverter.buildRecord("budget", content).toKeyValueContent();
    }
    
    @Override
    public void fromDefaultContntent(KeyValueContent kv) {
        this.content = RecordConverter.fromRecord("budget", kv);
    }
}
