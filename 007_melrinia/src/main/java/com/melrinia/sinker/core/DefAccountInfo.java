/*
 * Maps the inherited ClientRef content to and from the "default_accounts" record through
 * RecordConverter, for document output, for a named key-value form and for reading one back.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class DefAccountInfo extends ClientRef {

    @Override
    public DocumentContent toDocumentContent() {
        return RecordConverter.buildRecord("default_accounts", content);
    }

    /**
     * @return record with names
     */
    @Override
    public KeyValueContent toDefaultContentWithNames() {
        return RecordConverter.buildRecord("default_accounts", content).toKeyValueContent();
    }

    @Override
    public void fromDefaultContntent(KeyValueContent dc) {
        // Replaces the whole inherited content with what RecordConverter reads from dc under the
        // same table name.
        this.content = RecordConverter.fromRecord("default_accounts", dc);
    }

}
