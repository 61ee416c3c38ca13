/*
 * Binds the inherited content to the ua_recipients document type and converts it to DocumentData,
 * to a flat named DefaultContent, and back from a DefaultContent.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;
import com.melrinia.util.DocumentTypes;

public class UaRcptInfo extends ClientRef {
    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("ua_recipients", content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        return DocumentTypes.createDocumentData("ua_recipients", content).toFlatContent();
    }

    @Override
    public void fromDefaultContntent(DefaultContent df) {
        // Replaces content with the array built from df, keeping nothing of the previous value.
        content = DocumentTypes.toContentArray("ua_recipients", df);
    }
}
