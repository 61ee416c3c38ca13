/*
 * Converts the inherited content array to and from document forms under the type name
 * deposit_rate_hist. All three methods must use the same name, or the field layout read back will
 * not match the one written.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

public class DepositRateHist extends ClientRef {


    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("deposit_rate_hist", content);
    }


    @Override
    public DefaultContent toDefaultContentWithNames() {
        DocumentData dd = DocumentTypes.createDocumentData("deposit_rate_hist", content);
        return dd.toFlatContent();
    }

    @Override
    public void fromDefaultContntent(DefaultContent def) {
        // Replaces the whole content array instead of merging into it.
        content = DocumentTypes.toContentArray("deposit_rate_hist", def);
    }
}
