/*
 * Maps the inherited ClientRef content to and from the "ext_accounts" record. Unlike the plainer
 * converters, its named form also carries the external id.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class ExtAccountsInfo extends ClientRef {

    @Override
    public DocumentContent toDocumentContent() {
        return RecordConverter.buildRecord("ext_accounts", content);
    }

    /**
     * @return record with names
     */
    @Override
    public KeyValueContent toDefaultContentWithNames() {
        KeyValueContent defaultContent = RecordConverter.buildRecord("ext_accounts", content).toKeyValueContent();
        // Adds ID as the decimal text of getExternalId after conversion, so 42 gives "42".
        defaultContent.setField("ID", String.valueOf(this.getExternalId()));
        return defaultContent;
    }

    @Override
    public void fromDefaultContntent(KeyValueContent dc) {
        this.content = RecordConverter.fromRecord("ext_accounts", dc);
    }

}
