package com.melrinia.util;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * The amount of the limit can be entered only while "add the recipient" is checked.
 */
class AddRecipientListener implements ItemListener {
	final RecipientLimitTable docsPanel;

	AddRecipientListener(RecipientLimitTable docsPanel) {
		this.docsPanel = docsPanel;
	}

	public void itemStateChanged(ItemEvent e) {
		docsPanel.amountField.setEnabled(e.getStateChange() == ItemEvent.SELECTED);
	}
}
