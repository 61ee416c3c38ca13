/*
 * Maps the inherited ClientRef content to and from the "hcs_provider" record, and adds the
 * external id to the named key-value form.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class HcsProvider extends ClientRef {

    private static final String tableName = "hcs_provider";

    public HcsProvider() {
    }

    @Override
    public DocumentContent toDocumentContent() {
        return RecordConverter.buildRecord(tableName, content);
    }

    @Override
    public KeyValueContent toDefaultContentWithNames() {
        KeyValueContent defaultContent = RecordConverter.buildRecord(tableName, content).toKeyValueContent();
        // Reads the inherited externalId field directly rather than through a getter, so 7 gives
        // "7".
        defaultContent.putField("ID", Long.toString(this.externalId));
        return defaultContent;
    }

    @Override
    public void fromDefaultContntent(KeyValueContent dc) {
        this.content = RecordConverter.fromRecord(tableName, dc);
    }

}
