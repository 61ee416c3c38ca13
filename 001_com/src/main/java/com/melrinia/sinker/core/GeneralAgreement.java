/*
 * Client reference for type general_agreement under TUS_CLIENT, kept in the inherited content
 * array and converted to and from DocumentTypes forms under that same type name.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

@Ref(type = "general_agreement", scheme = RefUpdateScheme.TUS_CLIENT)
public class GeneralAgreement extends ClientRef {

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("general_agreement", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        // Returns the flat form as is, without an ID entry.
        return DocumentTypes.createDocumentData("general_agreement", this.content).toFlatContent();
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        // Replaces the whole content array with the values extracted from dc.
        this.content = DocumentTypes.toContentArray("general_agreement", dc);
    }
}
