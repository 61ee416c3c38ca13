/*
 * Moves keyboard focus from the action's source component to the next one. The transfer runs
 * directly on the event dispatch thread, or is queued there from any other thread.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

final class FocusTransferListener implements ActionListener {
	public void actionPerformed(ActionEvent e) {
		// The source must be a Component, or the cast throws.
		final Component component = (Component) e.getSource();
		if (SwingUtilities.isEventDispatchThread()) {
			component.transferFocus();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					component.transferFocus();
				}
			});
		}
	}

}
