/*
 * Converts data for the accept_rule_clauses table between key-value and document records through
 * the inherited content field.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class AcceptRuleClausesInfo extends ClientRef {

	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord("accept_rule_clauses", content);
	}

	@Override
	public KeyValueContent toDefaultContentWithNames() {
		KeyValueContent kvc = RecordConverter.buildRecord("accept_rule_clauses", content).toKeyValueContent();
		kvc.setField("ID", String.valueOf(getExternalId()));
		return kvc;
	}

	@Override
	public void fromDefaultContntent(KeyValueContent record) {
		content = RecordConverter.fromRecord("accept_rule_clauses", record);
	}
}
