/*
 * Bank-scheme reference record of type branches. Its content array goes through DocumentTypes to
 * DocumentData and to flat DefaultContent, and comes back from DefaultContent.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

@Ref(type = "branches", scheme = RefUpdateScheme.TUS_IBANK) 
public class BranchInfo extends ClientRef {

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("branches", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        DefaultContent dc = DocumentTypes.createDocumentData("branches", this.content).toFlatContent();
        // After flattening, ID is set from getExternalId, so the named form carries the record's
        // external id as text.
        dc.set("ID", String.valueOf(getExternalId()));
        return dc;
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        // Only content is rebuilt; the ID entry is not read back into the external id.
        this.content = DocumentTypes.toContentArray("branches", dc);
    }
}
