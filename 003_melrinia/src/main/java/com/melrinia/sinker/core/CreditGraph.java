/*
 * Binds the raw content array to the "credit_graph" document type. All three methods pass that
 * same name to DocumentTypes, so the named form, the flat form and the reverse conversion stay
 * aligned.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

public class CreditGraph extends ClientRef {
	@Override
	public DocumentData toDocumentContent() {
		return DocumentTypes.createDocumentData("credit_graph", this.content);
	}
	
	@Override
	public DefaultContent toDefaultContentWithNames() {
		return DocumentTypes.createDocumentData("credit_graph", this.content).toFlatContent();
	}
	
	@Override
	public void fromDefaultContntent(DefaultContent dc) {
		this.content = DocumentTypes.toContentArray("credit_graph", dc);
	}

}
