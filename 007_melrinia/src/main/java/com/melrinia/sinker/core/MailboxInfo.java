/*
 * Converts the inherited ClientRef content to and from the "mailboxes" record through
 * RecordConverter, for document output, for the named form and for loading back.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class MailboxInfo extends ClientRef {

    @Override
    public DocumentContent toDocumentContent() {
        return RecordConverter.buildRecord("mailboxes", content);
    }

    /**
     * @return record with names
     */
    @Override
    public KeyValueContent toDefaultContentWithNames() {
        return RecordConverter.buildRecord("mailboxes", content).toKeyValueContent();
    }

    @Override
    public void fromDefaultContntent(KeyValueContent dc) {
        // Replaces the whole inherited content with what RecordConverter reads from dc.
        content = RecordConverter.fromRecord("mailboxes", dc);
    }
}
