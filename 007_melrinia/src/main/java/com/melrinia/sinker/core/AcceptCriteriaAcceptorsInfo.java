/*
 * Converts data for the accept_criteria_acceptors table between a key-value record and a document
 * record. fromDefaultContntent replaces the inherited content field from a record. Both output
 * methods then build a fresh record from that field.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class AcceptCriteriaAcceptorsInfo extends ClientRef {

	@Override
	public void fromDefaultContntent(KeyValueContent record) {
		content = RecordConverter.fromRecord("accept_criteria_acceptors", record);
	}

	@Override
	public KeyValueContent toDefaultContentWithNames() {
		return RecordConverter.buildRecord("accept_criteria_acceptors", content).toKeyValueContent();
	}

	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord("accept_criteria_acceptors", content);
	}
}
