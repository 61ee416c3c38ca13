/*
 * Client reference for "deposit_accounts": the content array is wrapped as document data or
 * flattened by that type name, and fromDefaultContntent rebuilds it from flat content.
 */
package com.melrinia.sinker.core;

import com.melrinia.util.DocumentTypes;
import com.melrinia.document.DefaultContent;
import com.melrinia.document.DocumentData;

public class DepositAccounts extends ClientRef {
	@Override
	public DocumentData toDocumentContent() {
		return DocumentTypes.createDocumentData("deposit_accounts", this.content);
	}
	
	@Override
	public DefaultContent toDefaultContentWithNames() {
		return DocumentTypes.createDocumentData("deposit_accounts", this.content).toFlatContent();
	}
	
	@Override
	public void fromDefaultContntent(DefaultContent dc) {
		this.content = DocumentTypes.toContentArray("deposit_accounts", dc);
	}
}
