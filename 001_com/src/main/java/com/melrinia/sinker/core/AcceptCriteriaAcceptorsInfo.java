/*
 * Client-scheme reference record of type accept_criteria_acceptors. Its content array is converted
 * to and from document form through DocumentTypes under that type name.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

@Ref(type = "accept_criteria_acceptors", scheme = RefUpdateScheme.TUS_CLIENT) 
public class AcceptCriteriaAcceptorsInfo extends ClientRef {

    @Override
    public DocumentData toDocumentContent() {
        return DocumentTypes.createDocumentData("accept_criteria_acceptors", this.content);
    }

    @Override
    public DefaultContent toDefaultContentWithNames() {
        return DocumentTypes.createDocumentData("accept_criteria_acceptors", this.content).toFlatContent();
    }

    @Override
    public void fromDefaultContntent(DefaultContent dc) {
        this.content = DocumentTypes.toContentArray("accept_criteria_acceptors", dc);
    }
}
