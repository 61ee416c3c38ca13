/*
 * Converts a rcpt_control_list_recipients record between the inherited content field and its
 * document or key/value forms, using one record name for all three conversions so that reading and
 * writing stay in step.
 */
package com.melrinia.sinker.core;

import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.document.DocumentContent;

public class RcptControlListRecipientsInfo extends ClientRef{

	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord("rcpt_control_list_recipients",content);
	}

	@Override
	public KeyValueContent toDefaultContentWithNames() {
		// Adds no extra fields: the key/value view is the plain converted record.
		KeyValueContent kvc =  RecordConverter.buildRecord("rcpt_control_list_recipients",content).toKeyValueContent();
		return kvc;
	}

	@Override
	public void fromDefaultContntent(KeyValueContent values) {
		content=RecordConverter.fromRecord("rcpt_control_list_recipients", values);
	}
	
}
