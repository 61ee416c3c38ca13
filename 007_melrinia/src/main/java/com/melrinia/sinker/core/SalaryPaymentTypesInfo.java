/*
 * Converts a salary_payment_types record between the inherited content field and its document or
 * key/value forms, using the same record name for each conversion.
 */
package com.melrinia.sinker.core;

import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.document.DocumentContent;

public class SalaryPaymentTypesInfo extends ClientRef {

	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord("salary_payment_types",content);
	}

	@Override
	public KeyValueContent toDefaultContentWithNames() {
		// Unlike the other salary conversions here, this one adds no ID field, so the key/value
		// view holds only the record's own fields.
		KeyValueContent kvc = RecordConverter.buildRecord("salary_payment_types",content).toKeyValueContent();
		return kvc;
	}

	@Override
	public void fromDefaultContntent(KeyValueContent values) {
		content=RecordConverter.fromRecord("salary_payment_types", values);
	}
	
}
