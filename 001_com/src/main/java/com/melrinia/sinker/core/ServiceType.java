/*
 * Builds document data and flat content from the inherited content and rebuilds content from flat
 * values.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

/**
 * This reference type adds its type key and the TUS_IBANK update scheme; its records convert through DocumentTypes.
 */
@Ref(type = "service_type", scheme = RefUpdateScheme.TUS_IBANK)
public class ServiceType extends ClientRef {

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("service_type", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        DefaultContent dc = DocumentTypes.createDocumentData("service_type", this.content).toFlatContent();
        // Adds the external id as a string under key ID, after flattening, so it takes precedence
        // over any ID the flattening produced.
        dc.set("ID", String.valueOf(getExternalId()));
        return dc;
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        // Replaces content with the array DocumentTypes builds from dc for service_type.
        this.content = DocumentTypes.toContentArray("service_type", dc);
    }
}
