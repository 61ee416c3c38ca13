/*
 * Converts a salary_card_types record between the inherited content field and its document or
 * key/value forms, using the same record name for each conversion.
 */
package com.melrinia.sinker.core;

import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.document.DocumentContent;

public class SalaryCardTypesInfo extends ClientRef {

	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord("salary_card_types",content);
	}

	@Override
	public KeyValueContent toDefaultContentWithNames() {
		KeyValueContent kvc = RecordConverter.buildRecord("salary_card_types",content).toKeyValueContent();
		// Sets ID from getExternalId after conversion, so the key/value view carries this entry's
		// external id under ID, e.g. an external id of 7 gives ID "7".
		kvc.setField("ID", String.valueOf(this.getExternalId()));
		return kvc;
	}

	@Override
	public void fromDefaultContntent(KeyValueContent values) {
		content=RecordConverter.fromRecord("salary_card_types", values);
	}
	
}
