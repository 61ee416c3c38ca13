/*
 * Converts a budget code section record between its content array and the "budget_codes_sections"
 * record format through RecordConverter.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class BudgetCodeSectionInfo extends ClientRef {
    
    @Override
    public DocumentContent toDocumentContent() {
        return RecordConverter.buildRecord("budget_codes_sections", content);
    }
    
    @Override
    public KeyValueContent toDefaultContentWithNames() {
        KeyValueContent kv = RecordConverter.buildRecord("budget_codes_sections", content).toKeyValueContent();
        // The ID is set after conversion from the externalId, not from content, so the external id
        // must be set before calling this.
        kv.setField("ID", String.valueOf(getExternalId()));
        return kv;
    }
    
    @Override
    public void fromDefaultContntent(KeyValueContent kv) {
        this.content = RecordConverter.fromRecord("budget_codes_sections", kv);
    }
}
