/*
 * Converts the inherited content array to and from document forms under the type name
 * operation_types. All three methods must use the same name so the field layout matches.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

public class OperationsInfo extends ClientRef {


    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("operation_types", content);
    }


    @Override
    public DefaultContent toDefaultContentWithNames() {
        DocumentData dd = DocumentTypes.createDocumentData("operation_types", content);
        return dd.toFlatContent();
    }

    @Override
    public void fromDefaultContntent(DefaultContent def) {
        // Replaces the whole content array instead of merging into it.
        content = DocumentTypes.toContentArray("operation_types", def);
    }
}
