/*
 * Client-scheme reference record of type accept_limits. Its content array is turned into
 * DocumentData, flat DefaultContent and back through DocumentTypes.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

@Ref(type = "accept_limits", scheme = RefUpdateScheme.TUS_CLIENT)
public class AcceptLimitsInfo extends ClientRef {

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("accept_limits", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        return DocumentTypes.createDocumentData("accept_limits", this.content).toFlatContent();
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        // Replaces the whole content array with one rebuilt from dc under the accept_limits type.
        this.content = DocumentTypes.toContentArray("accept_limits", dc);
    }
}
