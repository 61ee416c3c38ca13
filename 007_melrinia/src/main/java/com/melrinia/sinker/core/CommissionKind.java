/*
 * Converts a commission kind record between its content array and the "commission_kind" record
 * format through RecordConverter. Each conversion passes the table name as a literal, and the
 * named form gets no added ID.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class CommissionKind extends ClientRef {
    
    private final static String TABLE_NAME = "commission_kind";
    
    @Override
    public DocumentContent toDocumentContent() {
        return RecordConverter.buildRecord("commission_kind", content);
    }
    
    @Override
    public KeyValueContent toDefaultContentWithNames() {
        return RecordConverter.buildRecord("commission_kind", content).toKeyValueContent();
    }
    
    @Override
    public void fromDefaultContntent(KeyValueContent kv) {
        this.content = RecordConverter.fromRecord("commission_kind", kv);
    }
}
