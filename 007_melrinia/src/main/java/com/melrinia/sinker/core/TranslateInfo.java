/*
 * Converts a translate_names record between the inherited content field and its document or
 * key/value forms, passing the same record name to RecordConverter each time.
 */
package com.melrinia.sinker.core;

import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.document.DocumentContent;

public class TranslateInfo extends ClientRef {
	
	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord("translate_names",content);
	}

	@Override
	public KeyValueContent toDefaultContentWithNames() {
		KeyValueContent kvc =  RecordConverter.buildRecord("translate_names",content).toKeyValueContent();
		return kvc;
	}

	@Override
	public void fromDefaultContntent(KeyValueContent values) {
		// Replaces content completely with the record parsed from values.
		content=RecordConverter.fromRecord("translate_names", values);
	}
        
}
