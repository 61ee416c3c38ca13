/*
 * Converts data for the accept_rule table between key-value and document records, holding it in
 * the inherited content field.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class AcceptRuleInfo extends ClientRef {

	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord("accept_rule", content);
	}

	@Override
	public KeyValueContent toDefaultContentWithNames() {
		KeyValueContent kvc = RecordConverter.buildRecord("accept_rule", content).toKeyValueContent();
		kvc.setField("ID", String.valueOf(getExternalId()));
		return kvc;
	}

	@Override
	public void fromDefaultContntent(KeyValueContent record) {
		content = RecordConverter.fromRecord("accept_rule", record);
	}
}
