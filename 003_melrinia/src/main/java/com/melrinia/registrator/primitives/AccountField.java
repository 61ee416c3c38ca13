/*
 * Text field for an account number. It can verify a check digit and enables a named add button
 * once enough characters are typed. loadValue registers the field as a listener on its own
 * document, so every insert, remove or attribute change re-evaluates the button. Saving stores
 * nothing.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.util.AliasTextField;
import com.melrinia.util.CodecUtils;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.controls.BaseControl;

public class AccountField extends TextField {
	public void validateChecksum(String localCode) {
		String text = ((AliasTextField) getComponent()).getText();
		// The fifth character (index 4) must equal the digit computed from localCode and the whole
		// text. Texts of four characters or fewer skip the check. A mismatch shows a warning and
		// throws, so the caller's step is aborted.
		if(text.length() > 4 && text.charAt(4) != CodecUtils.computeCheckDigit(localCode, text)) {
			WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"), Scenario.getInstance().getLocalizedString("acc_err"));
			throw new IllegalArgumentException("acc_err");
		}
	}

	public void saveValue() {}

	private void updateAddButtonState() {
		// The button is looked up by name in the registry on every edit. If no control has that
		// name, nothing happens.
		BaseControl button = (BaseControl) getRegistry().getControl(getAddButtonName());
		if(null != button) {
			// For example, with the default minimum of 5, "1234" leaves the button disabled and
			// "12345" enables it.
			button.setButtonEnabled(((String) getValue2()).length() >= getMinLength());
		}
	}

	/**
	 * The default minimum length of account
	 *
	 * @return 5
	 */
	protected int getMinLength() {
		return 5;
	}

	public void loadValue() {
		((AliasTextField) getComponent()).getDocument().addDocumentListener(this);
		super.loadValue();
	}

	public void changedUpdate(javax.swing.event.DocumentEvent documentevent) {
		updateAddButtonState();
	}

	public void insertUpdate(javax.swing.event.DocumentEvent documentevent) {
		updateAddButtonState();
	}

	public void removeUpdate(javax.swing.event.DocumentEvent documentevent) {
		updateAddButtonState();
	}

	protected String getAddButtonName() {
		return "AddAccount";
	}
}
