/*
 * Bank-scheme reference record of type banks_details_history. Its content array is converted to
 * and from document form through DocumentTypes under that type name.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

@Ref(type = "banks_details_history", scheme = RefUpdateScheme.TUS_IBANK) 
public class BanksDetailsHistory extends ClientRef {

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("banks_details_history", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        return DocumentTypes.createDocumentData("banks_details_history", this.content).toFlatContent();
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        this.content = DocumentTypes.toContentArray("banks_details_history", dc);
    }
}
