/*
 * Keeps the general-agreement reference record as inherited ClientRef content. It converts that
 * content through RecordConverter under one table name for document output, for the named
 * key-value form and for reading back.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

/**
 * Общее соглашение на оказание услуг дистанционного банковского обслуживания
 */
public class GeneralAgreement extends ClientRef {

    /**
     * All three conversions use this name, so changing it changes which record this class reads
     * and writes everywhere.
     */
    private static final String tableName = "general_agreement";

    /**
     * Конструктор
     */
    public GeneralAgreement() {
    }

    @Override
    public DocumentContent toDocumentContent() {
        return RecordConverter.buildRecord(tableName, content);
    }

    /**
     * @return record with names
     */
    @Override
    public KeyValueContent toDefaultContentWithNames() {
        return RecordConverter.buildRecord(tableName, content).toKeyValueContent();
    }

    @Override
    public void fromDefaultContntent(KeyValueContent dc) {
        this.content = RecordConverter.fromRecord(tableName, dc);
    }

}
