/*
 * Client-scheme reference record of type budget_accounts. Its content array is converted to and
 * from document form by DocumentTypes under that name.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

@Ref(type = "budget_accounts", scheme = RefUpdateScheme.TUS_CLIENT) 
public class BudgetAccountsInfo extends ClientRef {

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("budget_accounts", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        return DocumentTypes.createDocumentData("budget_accounts", this.content).toFlatContent();
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        this.content = DocumentTypes.toContentArray("budget_accounts", dc);
    }
}
