/*
 * Client reference for type ext_accounts kept in the inherited content array; each conversion goes
 * through DocumentTypes under that type name.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

@Ref(type = "ext_accounts", scheme = RefUpdateScheme.TUS_CLIENT)
public class ExtAccountsInfo extends ClientRef {

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("ext_accounts", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        DefaultContent dc = DocumentTypes.createDocumentData("ext_accounts", this.content).toFlatContent();
        // After flattening, puts the entry's external id as a decimal string under key ID, e.g.
        // external id 42 becomes "42", so the flat output carries the id.
        dc.set("ID", String.valueOf(getExternalId()));
        return dc;
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        this.content = DocumentTypes.toContentArray("ext_accounts", dc);
    }
}
