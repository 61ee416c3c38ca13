/*
 * Binds the inherited content to the staff_cards document type, converting it to DocumentData, to
 * flat named content and back.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;
import com.melrinia.util.DocumentTypes;

public class StaffCardsInfo extends ClientRef {
    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("staff_cards", content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        DefaultContent df =
                DocumentTypes.createDocumentData("staff_cards", content).toFlatContent();
        // When the card number is null or empty, the decimal text of the inherited externalId is
        // written in its place; for example, externalId 4711 gives CARD_NUMBER "4711".
        if (df.getValue("CARD_NUMBER") == null ||
            "".equals(df.getValue("CARD_NUMBER")))
            df.set("CARD_NUMBER", new Long(externalId).toString());
        return df;
    }

    @Override
    public void fromDefaultContntent(DefaultContent df) {
        content = DocumentTypes.toContentArray("staff_cards", df);
    }
}
