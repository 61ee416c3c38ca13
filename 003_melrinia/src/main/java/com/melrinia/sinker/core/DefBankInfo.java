/*
 * Client-scheme reference entry registered as "default_banks" under TUS_CLIENT. Its content array
 * converts to document data, to flat content and back, always under that one type name.
 */
package com.melrinia.sinker.core;

import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

@Ref(type = "default_banks", scheme = RefUpdateScheme.TUS_CLIENT)
public class DefBankInfo extends ClientRef {
	@Override
	public DocumentData toDocumentContent() {
		return DocumentTypes.createDocumentData("default_banks", this.content);
	}

	@Override
	public  DefaultContent toDefaultContentWithNames() {
		return DocumentTypes.createDocumentData("default_banks", this.content).toFlatContent();
	}
	
	@Override
	public void fromDefaultContntent(DefaultContent dc) {
		this.content = DocumentTypes.toContentArray("default_banks", dc);
	}
}
