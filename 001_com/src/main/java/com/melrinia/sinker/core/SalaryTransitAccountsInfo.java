/*
 * Converts salary transit account records between the inherited content and document forms, each
 * conversion passing the type key salary_transit_accounts to DocumentTypes.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

/**
 * Справочник транзитных счетов
 */
@Ref(type = "salary_transit_accounts", scheme = RefUpdateScheme.TUS_CLIENT)
public class SalaryTransitAccountsInfo extends ClientRef {

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("salary_transit_accounts", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        DefaultContent dc = DocumentTypes.createDocumentData("salary_transit_accounts", this.content).toFlatContent();
        // Sets ID from getExternalId after flattening, so this value replaces any ID entry the
        // flattening produced.
        dc.set("ID", String.valueOf(getExternalId()));
        return dc;
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        // Rebuilds content from dc alone, so the previous content plays no part in the result.
        this.content = DocumentTypes.toContentArray("salary_transit_accounts", dc);
    }
}
