/*
 * Card number field: it works like the account field but enables "PAddCardButton" from four
 * characters, and its save stores nothing.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.util.AliasTextField;

public class CardFild extends AccountField {
	public void saveValue() {}
	public void loadValue() {
		((AliasTextField) getComponent()).getDocument().addDocumentListener(this);
		super.loadValue();
	}

	protected int getMinLength() {
		return 4;
	}
	protected String getAddButtonName() {
		return "PAddCardButton";
	}
}
