/*
 * Converts a staff record between the inherited content field and its document or key/value forms,
 * passing the name staff to RecordConverter in every direction so the conversions match.
 */
package com.melrinia.sinker.core;

import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.document.DocumentContent;

public class StaffInfo extends ClientRef {

	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord("staff",content);
	}

	@Override
	public KeyValueContent toDefaultContentWithNames() {
		// Adds no fields after conversion; unlike StaffCardsInfo, no value is filled in from the
		// external id.
		KeyValueContent kvc =  RecordConverter.buildRecord("staff",content).toKeyValueContent();
		return kvc;
	}

	@Override
	public void fromDefaultContntent(KeyValueContent values) {
		content=RecordConverter.fromRecord("staff", values);
	}
	
}
