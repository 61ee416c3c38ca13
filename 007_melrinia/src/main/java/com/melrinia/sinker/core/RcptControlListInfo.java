/*
 * Converts a recipient control list record between the inherited content field and its document or
 * key/value forms, passing the name rcpt_control_list to RecordConverter in every direction so the
 * conversions stay matched.
 */
package com.melrinia.sinker.core;

import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.document.DocumentContent;

public class RcptControlListInfo extends ClientRef {	

	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord("rcpt_control_list",content);
	}
	
	@Override
	public KeyValueContent toDefaultContentWithNames() {
		KeyValueContent kvc =  RecordConverter.buildRecord("rcpt_control_list",content).toKeyValueContent();
		return kvc;
	}

	@Override
	public void fromDefaultContntent(KeyValueContent values) {
		content=RecordConverter.fromRecord("rcpt_control_list", values);
	}
	
}
