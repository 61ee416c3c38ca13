/*
 * Window listener for an OptionDialog. Closing the window stores -1 as the selected option before
 * closing the dialog. Opening it gives keyboard focus to the first button in the dialog's button
 * panel.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;

class DialogWindowListener extends WindowAdapter {
	final OptionDialog dialog;

	DialogWindowListener(OptionDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		dialog.selectedOption = -1;
		dialog.closeDialog();
	}

	@Override
	public void windowOpened(WindowEvent e) {

		Container buttons = dialog.buttonPanel;
		if (buttons == null) {
			return;
		}

		Component[] comps = buttons.getComponents();
		for (int i = 0; i < comps.length; i++) {

			if (comps[i] instanceof JButton) {

				// для диалога с тремя вариантами фокус получает кнопка "Нет"
				if (dialog.optionType == 3) {

					JButton button = (JButton) comps[i];
					// The match is against the localized "button.no" text; when no button's action
					// command matches, no button receives focus.
					if (button.getActionCommand().equals(
							dialog.resources.getString("button.no"))) {
						comps[i].requestFocus();
						return;
					}
				} else {
					comps[i].requestFocus();
					return;
				}
			}
		}
	}
}
