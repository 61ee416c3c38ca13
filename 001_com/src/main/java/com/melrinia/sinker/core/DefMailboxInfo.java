/*
 * Client reference for type default_mailboxes whose values sit in the inherited content array; all
 * three conversions pass the same type name to DocumentTypes, so a rename must touch each of them.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

@Ref(type = "default_mailboxes", scheme = RefUpdateScheme.TUS_CLIENT)
public class DefMailboxInfo extends ClientRef {
    public DefMailboxInfo() {
    }

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("default_mailboxes", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        // Flattens a freshly built DocumentData; no ID entry is added here.
        return DocumentTypes.createDocumentData("default_mailboxes", this.content).toFlatContent();
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        // Replaces the whole content array with what DocumentTypes extracts from dc.
        this.content = DocumentTypes.toContentArray("default_mailboxes", dc);
    }
}
