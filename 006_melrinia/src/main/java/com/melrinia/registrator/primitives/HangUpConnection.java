/*
 * Scenario primitive whose only work is closing the connection to the server: loadValue calls
 * ClientSession.hangUp and shows any failure in an error dialog with the exception message, while
 * value, apply and the component do nothing.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.ClientSession;
import com.melrinia.registrator.MessageDialogs;
import com.melrinia.registrator.Scenario;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * Class <code>HangUpConnection</code> implements method for hangUp of the connection with server.
 */

public class HangUpConnection extends Primitive {

	/**
	 * The component is an invisible label, so this step shows nothing on screen for this
	 * primitive.
	 */
	private JComponent placeholderLabel = new JLabel();

	public HangUpConnection() {
		placeholderLabel.setVisible(false);
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public void setValue(Object obj) {
	}

	@Override
	public JComponent getComponent() {
		return placeholderLabel;
	}

	@Override
	public void loadValue() {
		try {
			ClientSession.hangUp();
		} catch (Exception e) {
			e.printStackTrace();
			MessageDialogs.showMessage(Scenario.getInstance().getString("error"), e
					.getMessage());
		}
	}

	@Override
	public void apply() {
	}
}
