/*
 * Binds the inherited content to the sks_amount document type and converts it to DocumentData, to
 * a flat DefaultContent of named fields, and back from a DefaultContent.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;
import com.melrinia.util.DocumentTypes;

public class SksAmountInfo extends ClientRef {
    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("sks_amount", content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        return DocumentTypes.createDocumentData("sks_amount", content).toFlatContent();
    }

    @Override
    public void fromDefaultContntent(DefaultContent df) {
        // Replaces content with the array built from df, so nothing from the previous content is
        // kept.
        content = DocumentTypes.toContentArray("sks_amount", df);
    }
}
