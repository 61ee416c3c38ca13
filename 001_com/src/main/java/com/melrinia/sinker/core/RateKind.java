/*
 * Client reference for type rate_kind under TUS_IBANK, kept in the inherited content array and
 * converted through DocumentTypes under that same type name.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

@Ref(type = "rate_kind", scheme = RefUpdateScheme.TUS_IBANK)
public class RateKind extends ClientRef {

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("rate_kind", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        // Returns the flattened content with no ID entry.
        return DocumentTypes.createDocumentData("rate_kind", this.content).toFlatContent();
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        // Replaces the whole content array with the values extracted from dc.
        this.content = DocumentTypes.toContentArray("rate_kind", dc);
    }
}
