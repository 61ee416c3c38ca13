/*
 * Maps data for the accept_limits table between a key-value record and a document record. It holds
 * the data in the inherited content field, which is set by fromDefaultContntent and read by the
 * two builders.
 */
package com.melrinia.sinker.core;

import com.melrinia.document.DocumentContent;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.ui.RecordConverter;

public class AcceptLimitsInfo extends ClientRef {

	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord("accept_limits", content);
	}

	@Override
	public KeyValueContent toDefaultContentWithNames() {
		return RecordConverter.buildRecord("accept_limits", content).toKeyValueContent();
	}

	@Override
	public void fromDefaultContntent(KeyValueContent record) {
		content = RecordConverter.fromRecord("accept_limits", record);
	}
}
