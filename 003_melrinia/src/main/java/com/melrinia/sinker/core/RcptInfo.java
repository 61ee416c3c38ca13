/*
 * Converts the inherited content array to and from document forms for recipients. The @Ref
 * annotation also gives the plural alias recipients and the update scheme TUS_CLIENT, while every
 * conversion call passes the singular type name.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

/**
 * Reference data of the "recipient" document type. All conversions use that name.
 */
@Ref(type = "recipient", scheme = RefUpdateScheme.TUS_CLIENT, alias = "recipients")
public class RcptInfo extends ClientRef {


    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("recipient", content);
    }


    @Override
    public DefaultContent toDefaultContentWithNames() {
        DocumentData dd = DocumentTypes.createDocumentData("recipient", content);
        return dd.toFlatContent();
    }

    @Override
    public void fromDefaultContntent(DefaultContent def) {
        // Replaces the whole content array instead of merging into it.
        content = DocumentTypes.toContentArray("recipient", def);
    }
}
