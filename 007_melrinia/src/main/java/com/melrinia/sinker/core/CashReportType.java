/*
 * Converts a cash report type record between its content array and the "cash_report_type" record
 * format through RecordConverter. Its named form also carries the external id under "ID".
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class CashReportType extends ClientRef {
    
    private final static String TABLE_NAME = "cash_report_type";
    
    @Override
    public DocumentContent toDocumentContent() {
        return RecordConverter.buildRecord("cash_report_type", content);
    }
    
    @Override
    public KeyValueContent toDefaultContentWithNames() {
        KeyValueContent kv = RecordConverter.buildRecord("cash_report_type", content).toKeyValueContent();
        // The id is read from the externalId field, not from content, so it must be set before
        // this call. This class uses putField here, while its siblings use setField.
        kv.putField("ID", Long.toString(externalId));
        return kv;
    }
    
    @Override
    public void fromDefaultContntent(KeyValueContent kv) {
        this.content = RecordConverter.fromRecord("cash_report_type", kv);
    }
}
