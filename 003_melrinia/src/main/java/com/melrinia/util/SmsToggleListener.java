/*
 * On each action event, shows the owning dialog's SMS controls only if the selected method equals
 * the localized SMS label, then refocuses the password field and re-packs the dialog.
 */
package com.melrinia.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SmsToggleListener implements ActionListener {

	final SmsAuthDialog owner;

	SmsToggleListener(SmsAuthDialog owner) {
		this.owner = owner;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		boolean smsMode = SmsAuthDialog.messages.getString("method.sms").equals(
				owner.methodCombo.getSelectedItem());
		owner.sendSmsButton.setVisible(smsMode);
		owner.languageLabel.setVisible(smsMode);
		owner.languageCombo.setVisible(smsMode);
		owner.translitCheckBox.setVisible(smsMode);
		owner.spacerLabel.setVisible(smsMode);
		owner.passwordField.requestFocus();
		owner.pack();
	}
}
