/*
 * Converts a recipient record between the inherited content field and its document or key/value
 * forms, passing the record name recipient to RecordConverter each time.
 */
package com.melrinia.sinker.core;

import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.document.DocumentContent;

public class RcptInfo extends ClientRef {

	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord("recipient",content);
	}
	
	@Override
	public KeyValueContent toDefaultContentWithNames() {
		KeyValueContent kvc =  RecordConverter.buildRecord("recipient",content).toKeyValueContent();
		return kvc;
	}

	@Override
	public void fromDefaultContntent(KeyValueContent values) {
		// Replaces content completely with the parsed record; it does not merge.
		content=RecordConverter.fromRecord("recipient", values);
	}

}
