/*
 * Converts the inherited content array of the idcard_types type through DocumentTypes. It wraps
 * the array as DocumentData, flattens that data for the named form, and rebuilds the array from a
 * DefaultContent.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

public class IdCardsTypes extends ClientRef {

	public DocumentData toDocumentContent() {
		return DocumentTypes.createDocumentData("idcard_types", content);
	}
	public DefaultContent toDefaultContentWithNames() {
		return DocumentTypes.createDocumentData("idcard_types", content).toFlatContent();
	}
	public void fromDefaultContntent(DefaultContent replicationContent) {
		content = DocumentTypes.toContentArray("idcard_types", replicationContent);
	}	
	
}
