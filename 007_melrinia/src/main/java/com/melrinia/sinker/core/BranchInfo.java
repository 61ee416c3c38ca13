/*
 * Converts a branch record between its content array and the "branches" record format through
 * RecordConverter, adding the external id under "ID" in the named form.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class BranchInfo extends ClientRef {
    
    @Override
    public DocumentContent toDocumentContent() {
        return RecordConverter.buildRecord("branches", content);
    }
    
    @Override
    public KeyValueContent toDefaultContentWithNames() {
        KeyValueContent kv = RecordConverter.buildRecord("branches", content).toKeyValueContent();
        // The ID comes from getExternalId, not from content, so setExternalId must run before this
        // call.
        kv.setField("ID", String.valueOf(getExternalId()));
        return kv;
    }
    
    @Override
    public void fromDefaultContntent(KeyValueContent kv) {
        this.content = RecordConverter.fromRecord("branches", kv);
    }
}
