/*
 * Converts the inherited ClientRef content to and from the "rcpt_control_list_banks" record
 * through RecordConverter, for document output, for the named form and for loading back.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class RcptControlListBanksInfo extends ClientRef {

    @Override
    public DocumentContent toDocumentContent() {
        return RecordConverter.buildRecord("rcpt_control_list_banks", content);
    }

    /**
     * @return record with names
     */
    @Override
    public KeyValueContent toDefaultContentWithNames() {
        return RecordConverter.buildRecord("rcpt_control_list_banks", content).toKeyValueContent();
    }

    @Override
    public void fromDefaultContntent(KeyValueContent dc) {
        // Replaces the whole inherited content with what RecordConverter reads from dc under the
        // same table name.
        this.content = RecordConverter.fromRecord("rcpt_control_list_banks", dc);
    }

}
