/*
 * Converts a budget codes reference record between its content array and the "budget_codes_ref"
 * record format through RecordConverter, in both directions.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class BudgetCodesRefInfo extends ClientRef {
    
    private final static String TABLE_NAME = "budget_codes_ref";
    
    @Override
    public DocumentContent toDocumentContent() {
        // Each of the three methods writes the table name as its own literal, so renaming the
        // table means changing all three calls.
        return RecordConverter.buildRecord("budget_codes_ref", content);
    }
    
    @Override
    public KeyValueContent toDefaultContentWithNames() {
        return RecordConverter.buildRecord("budget_codes_ref", content).toKeyValueContent();
    }
    
    @Override
    public void fromDefaultContntent(KeyValueContent kv) {
        this.content = RecordConverter.fromRecord("budget_codes_ref", kv);
    }
}
