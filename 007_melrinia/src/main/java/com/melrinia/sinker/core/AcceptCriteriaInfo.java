/*
 * Converts data for the accept_criteria table between key-value and document records. It keeps the
 * parsed data in the inherited content field, which fromDefaultContntent overwrites and both
 * output methods read.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class AcceptCriteriaInfo extends ClientRef {

	@Override
	public void fromDefaultContntent(KeyValueContent record) {
		content = RecordConverter.fromRecord("accept_criteria", record);
	}

	@Override
	public KeyValueContent toDefaultContentWithNames() {
		return RecordConverter.buildRecord("accept_criteria", content).toKeyValueContent();
	}

	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord("accept_criteria", content);
	}
}
