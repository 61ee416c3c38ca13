/*
 * Converts a salary_transit_accounts record between the inherited content field and its document
 * or key/value forms, using the same record name for each conversion.
 */
package com.melrinia.sinker.core;

import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.document.DocumentContent;

public class SalaryTransitAccountsInfo extends ClientRef {

	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord("salary_transit_accounts",content);
	}

	@Override
	public KeyValueContent toDefaultContentWithNames() {
		KeyValueContent kvc = RecordConverter.buildRecord("salary_transit_accounts",content).toKeyValueContent();
		// Writes the external id under ID after conversion; for example, an external id of 15
		// gives ID "15" in the returned key/value content.
		kvc.setField("ID", String.valueOf(this.getExternalId()));
		return kvc;
	}

	@Override
	public void fromDefaultContntent(KeyValueContent values) {
		content=RecordConverter.fromRecord("salary_transit_accounts", values);
	}
	
}
