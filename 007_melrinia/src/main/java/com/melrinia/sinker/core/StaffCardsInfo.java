/*
 * Converts a staff_cards record between the inherited content field and its document or key/value
 * forms, using the same record name for each conversion.
 */
package com.melrinia.sinker.core;

import com.melrinia.ui.RecordConverter;
import com.melrinia.ui.KeyValueContent;
import com.melrinia.document.DocumentContent;

public class StaffCardsInfo extends ClientRef {
	
	@Override
	public DocumentContent toDocumentContent() {
		return RecordConverter.buildRecord("staff_cards",content);
	}

	@Override
	public KeyValueContent toDefaultContentWithNames() {
		KeyValueContent kvc =  RecordConverter.buildRecord("staff_cards",content).toKeyValueContent();
		// A null or empty CARD_NUMBER falls back to the external id as text, e.g. externalId 42
		// gives "42"; a card number that is present is kept unchanged.
		if(kvc.getString("CARD_NUMBER") == null || "".equals(kvc.getString("CARD_NUMBER"))){
			kvc.setField("CARD_NUMBER", new Long(externalId).toString());
		}
		return kvc;
	}

	@Override
	public void fromDefaultContntent(KeyValueContent values) {
		content=RecordConverter.fromRecord("staff_cards", values);
	}
        
}
