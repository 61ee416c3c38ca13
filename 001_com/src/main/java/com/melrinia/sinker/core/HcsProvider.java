/*
 * Client reference for type hcs_provider under TUS_IBANK, kept in the inherited content array and
 * converted through DocumentTypes under that type name.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

@Ref(type = "hcs_provider", scheme = RefUpdateScheme.TUS_IBANK)
public class HcsProvider extends ClientRef {

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("hcs_provider", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        DefaultContent dc = DocumentTypes.createDocumentData("hcs_provider", this.content).toFlatContent();
        // Adds the external id under key ID, e.g. external id 7 becomes the string "7".
        dc.set("ID", String.valueOf(getExternalId()));
        return dc;
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        // Replaces the whole content array with the values extracted from dc.
        this.content = DocumentTypes.toContentArray("hcs_provider", dc);
    }
}
