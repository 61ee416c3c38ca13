/*
 * Reference entry whose content array is converted through DocumentTypes under the type name
 * commission_kind. It converts to DocumentData, to a flat DefaultContent with field names, and
 * back from a DefaultContent into content.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

@Ref(type="commission_kind", scheme=RefUpdateScheme.TUS_IBANK)
public class CommissionKind extends ClientRef {

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("commission_kind", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        return DocumentTypes.createDocumentData("commission_kind", this.content).toFlatContent();
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        this.content = DocumentTypes.toContentArray("commission_kind", dc);
    }
}
