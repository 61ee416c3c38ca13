/*
 * Converts the inherited content array to and from document forms under the type name empl_cards.
 * All three methods must use the same name so that the field layout stays consistent.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

public class EmplCardsInfo extends ClientRef {


    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("empl_cards", content);
    }


    @Override
    public DefaultContent toDefaultContentWithNames() {
        DocumentData dd = DocumentTypes.createDocumentData("empl_cards", content);
        return dd.toFlatContent();
    }

    @Override
    public void fromDefaultContntent(DefaultContent def) {
        // Replaces the whole content array instead of merging into it.
        content = DocumentTypes.toContentArray("empl_cards", def);
    }
}
