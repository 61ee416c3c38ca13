/*
 * Credit entry stored as a content array of document type "credits". It converts to named document
 * data, to flat content, and back from flat content, each time by that type name.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

public class CreditInfo extends ClientRef {
	@Override
	public DocumentData toDocumentContent() {
		return DocumentTypes.createDocumentData("credits", this.content);
	}
	
	@Override
	public DefaultContent toDefaultContentWithNames() {
		return DocumentTypes.createDocumentData("credits", this.content).toFlatContent();
	}
	
	@Override
	public void fromDefaultContntent(DefaultContent dc) {
		this.content = DocumentTypes.toContentArray("credits", dc);
	}
}
