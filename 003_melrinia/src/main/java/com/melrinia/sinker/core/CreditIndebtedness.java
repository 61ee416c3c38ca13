package com.melrinia.sinker.core;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

/**
 * Credit indebtedness bound to the "credit_indebtedness" document type; content must match that
 * type's layout.
 */
public class CreditIndebtedness extends ClientRef {
	@Override
	public DocumentData toDocumentContent() {
		return DocumentTypes.createDocumentData("credit_indebtedness", this.content);
	}
	
	@Override
	public DefaultContent toDefaultContentWithNames() {
		return DocumentTypes.createDocumentData("credit_indebtedness", this.content).toFlatContent();
	}
	
	@Override
	public void fromDefaultContntent(DefaultContent dc) {
		this.content = DocumentTypes.toContentArray("credit_indebtedness", dc);
	}
}
