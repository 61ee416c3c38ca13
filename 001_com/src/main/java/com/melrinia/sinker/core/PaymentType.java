/*
 * Client reference for type payment_types under TUS_IBANK, kept in the inherited content array and
 * converted through DocumentTypes under that same type name.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

@Ref(type = "payment_types", scheme = RefUpdateScheme.TUS_IBANK)
public class PaymentType extends ClientRef {

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("payment_types", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        // Returns the flattened content with no ID entry.
        return DocumentTypes.createDocumentData("payment_types", this.content).toFlatContent();
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        // Replaces the whole content array with the values extracted from dc.
        this.content = DocumentTypes.toContentArray("payment_types", dc);
    }
}
