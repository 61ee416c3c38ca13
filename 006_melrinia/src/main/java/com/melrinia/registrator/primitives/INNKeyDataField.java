package com.melrinia.registrator.primitives;

import com.melrinia.support.SerialField;

/**
 * Class <code>INNKeyDataField</code> key data field for INN code,
 * adds the document listener
 */

public class INNKeyDataField extends KeyDataField {

	@Override
	public void bindListeners(boolean enable) {
		// The enable flag is ignored: the listener is always added, so each call adds it again.
		final SerialField serField = (SerialField) getComponent();
		serField.getDocument().addDocumentListener(this);
	}

	@Override
	public boolean isValid(){
		String innCode = getValue().toString();
		// An empty code is allowed; otherwise it needs at least 9 characters, e.g. "12345678"
		// fails.
		boolean innCodeValid = (innCode.equals("") || innCode.length() >= 9);
    	return (super.isValid()&& innCodeValid); 
    }
}
