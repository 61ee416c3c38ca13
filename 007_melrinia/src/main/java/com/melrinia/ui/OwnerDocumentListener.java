/*
 * Forwards every document change (insertion, removal or attribute change) to the owning dialog, so
 * it recomputes its OK button's state.
 */
package com.melrinia.ui;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class OwnerDocumentListener implements DocumentListener {
	final KeystorePinCodeDialog owner;

	OwnerDocumentListener(KeystorePinCodeDialog owner) {
		this.owner = owner;
	}

	public void removeUpdate(DocumentEvent e) {
		owner.updateOkButton();
	}

	public void insertUpdate(DocumentEvent e) {
		owner.updateOkButton();
	}

	public void changedUpdate(DocumentEvent e) {
		owner.updateOkButton();
	}
}
