/*
 * Client reference for type rcpt_charge_accounts under TUS_IBANK; its values live in the inherited
 * content array and pass through DocumentTypes under that type name.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

@Ref(type = "rcpt_charge_accounts", scheme = RefUpdateScheme.TUS_IBANK)
public class RcptChargeAccountsInfo extends ClientRef {
    public RcptChargeAccountsInfo() {
    }

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("rcpt_charge_accounts", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        // Flattens the content, then adds the external id as a string under key ID, e.g. 3 becomes
        // "3".
        DefaultContent dc = DocumentTypes.createDocumentData("rcpt_charge_accounts", this.content).toFlatContent();
        dc.set("ID", String.valueOf(getExternalId()));
        return dc;
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        // Replaces the whole content array with the values extracted from dc.
        this.content = DocumentTypes.toContentArray("rcpt_charge_accounts", dc);
    }
}
