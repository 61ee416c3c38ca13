/*
 * Client reference for "credit_rate_hist": the content array is turned into document data or flat
 * content by that type name, and fromDefaultContntent replaces the array from flat content.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

public class CreditRateHist extends ClientRef {
	@Override
	public DocumentData toDocumentContent() {
		return DocumentTypes.createDocumentData("credit_rate_hist", this.content);
	}
	
	@Override
	public DefaultContent toDefaultContentWithNames() {
		return DocumentTypes.createDocumentData("credit_rate_hist", this.content).toFlatContent();
	}
	
	@Override
	public void fromDefaultContntent(DefaultContent dc) {
		this.content = DocumentTypes.toContentArray("credit_rate_hist", dc);
	}
}
