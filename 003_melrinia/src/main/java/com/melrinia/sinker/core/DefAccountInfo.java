/*
 * Client-scheme reference entry registered as "default_accounts" under TUS_CLIENT. It stores a raw
 * content array and converts it to and from document data and flat content using that same type
 * name.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

@Ref(type = "default_accounts", scheme = RefUpdateScheme.TUS_CLIENT)
public class DefAccountInfo extends ClientRef {
	@Override
	public DocumentData toDocumentContent() {
		return DocumentTypes.createDocumentData("default_accounts", this.content);
	}
	
	@Override
	public DefaultContent toDefaultContentWithNames() {
		return DocumentTypes.createDocumentData("default_accounts", this.content).toFlatContent();
	}
	
	@Override
	public void fromDefaultContntent(DefaultContent dc) {
		this.content = DocumentTypes.toContentArray("default_accounts", dc);
	}
}
