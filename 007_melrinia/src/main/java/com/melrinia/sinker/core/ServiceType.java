/*
 * Converts a service_type record between the inherited content field and its document or key/value
 * forms, and adds the external id under ID in the key/value form.
 */
package com.melrinia.sinker.core;

import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.document.DocumentContent;

public class ServiceType extends ClientRef {
	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord(SERVICE_TYPE_TABLE, content);
	}

	@Override
	public KeyValueContent toDefaultContentWithNames() {
		KeyValueContent kvc = RecordConverter.buildRecord(SERVICE_TYPE_TABLE,
				content).toKeyValueContent();
		// Reads the inherited externalId field directly and stores it with putField rather than
		// setField.
		kvc.putField("ID", Long.toString(externalId));
		return kvc;
	}

	@Override
	public void fromDefaultContntent(KeyValueContent values) {
		content = RecordConverter.fromRecord(SERVICE_TYPE_TABLE, values);
	}

	/**
	 * A single record name shared by all three conversions, so they cannot drift apart.
	 */
	private static final String SERVICE_TYPE_TABLE = "service_type";
}
