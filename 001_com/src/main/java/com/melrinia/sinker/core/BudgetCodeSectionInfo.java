/*
 * Client-scheme reference record of type budget_codes_sections. Its content array is converted to
 * and from document form through DocumentTypes.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

/**
 * Fields come from the meta registered under this type name. Its named form adds "ID" from the
 * external id.
 */
@Ref(type = "budget_codes_sections", scheme = RefUpdateScheme.TUS_CLIENT) 
public class BudgetCodeSectionInfo extends ClientRef {

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("budget_codes_sections", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        DefaultContent dc = DocumentTypes.createDocumentData("budget_codes_sections", this.content).toFlatContent();
        // ID is set after flattening, so the value a reader sees is the external id turned into
        // text by String.valueOf.
        dc.set("ID", String.valueOf(getExternalId()));
        return dc;
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        // Only the content array is rebuilt; the ID written by toDefaultContentWithNames is not
        // read back into the external id.
        this.content = DocumentTypes.toContentArray("budget_codes_sections", dc);
    }
}
