/*
 * Converts a salary_employees record between the inherited content field and its document or
 * key/value forms, using the same record name for each conversion.
 */
package com.melrinia.sinker.core;

import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.document.DocumentContent;

public class SalaryEmployeesInfo extends ClientRef {

	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord("salary_employees",content);
	}

	@Override
	public KeyValueContent toDefaultContentWithNames() {
		KeyValueContent kvc = RecordConverter.buildRecord("salary_employees",content).toKeyValueContent();
		// After conversion, writes the external id as text under ID, so the key/value view
		// identifies the entry even when the record fields alone do not.
		kvc.setField("ID", String.valueOf(this.getExternalId()));
		return kvc;
	}

	@Override
	public void fromDefaultContntent(KeyValueContent values) {
		content=RecordConverter.fromRecord("salary_employees", values);
	}

}
