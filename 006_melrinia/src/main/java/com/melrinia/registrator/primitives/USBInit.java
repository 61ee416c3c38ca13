/*
 * Builds the panel for setting a token's access codes and then opening a session with the new PIN.
 * loadValue first closes an open session if the scenario's device does not match the token. It
 * then lays out labels in column 0 and fields in column 1: a name row for devices that hold many
 * keys, PIN and repeat, and PUK and repeat when the device has a PUK. Labels come from loadLabels,
 * so that call must come before loadValue. commit checks that each repeat matches, calls
 * initAccessCodes, and opens the session with the new PIN; every failure clears all five fields
 * first.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.support.MaxLengthFilter;
import com.melrinia.util.XmlElement;
import com.melrinia.support.PasswordWrapper;
import com.melrinia.support.DigitFilter;
import com.melrinia.registrator.MessageDialogs;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.ClientSession;
import com.melrinia.security.ApplicationException;
import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.LoginContext;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.PlainDocument;

public class USBInit extends Primitive {
	private JPanel panel = new JPanel();
	/**
	 * Read once, when the object is built.
	 */
	LoginContext loginContext = ClientSession.getLoginContext();
	/**
	 * Keys read by loadValue are NAME, PIN1, PIN2, PUK1 and PUK2; a missing key gives a label with
	 * null text.
	 */
	private Hashtable labels = new Hashtable();
	private JTextField nameField = new JTextField(20);
	private JPasswordField pinField = new JPasswordField(20);
	private JPasswordField pinRepeatField = new JPasswordField(20);
	private JPasswordField pukField = new JPasswordField(20);
	private JPasswordField pukRepeatField = new JPasswordField(20);
		
	/* (non-Javadoc)
	* @see com.melrinia.registrator.primitives.Primitive#getValue()
	*/
	@Override
	public Object getValue() {
		// Nothing is read or set through the value; the whole effect of this primitive happens in
		// commit.
		return null;
	}

	/* (non-Javadoc)
	* @see com.melrinia.registrator.primitives.Primitive#setValue(java.lang.Object)
	*/
	@Override
	public void setValue(Object value) {
	}

	/* (non-Javadoc)
	* @see com.melrinia.registrator.primitives.Primitive#getComponent()
	*/
	@Override
	public JComponent getComponent() {
		return panel;
	}
	
	/**
	 * A length of zero or less leaves the current filters in place, and nameField never gets one.
	 */
	public void setMaxLength(int  length) {
		if (length > 0) {
			// one filter instance is shared by all four fields
			MaxLengthFilter maxLengthFilter = new MaxLengthFilter(new DigitFilter( "", length));
			((PlainDocument) pinField.getDocument()).setDocumentFilter(maxLengthFilter);
			((PlainDocument) pinRepeatField.getDocument()).setDocumentFilter(maxLengthFilter);
			((PlainDocument) pukField.getDocument()).setDocumentFilter(maxLengthFilter);
			((PlainDocument) pukRepeatField.getDocument()).setDocumentFilter(maxLengthFilter);
		}		
	}	
	
	/* (non-Javadoc)
	 * @see com.melrinia.registrator.primitives.Primitive#loadValue()
	 */
	@Override
	public void loadValue() {
		// The session is closed when the scenario has no device or its serial differs, so a
		// session on another token is not carried into initialisation.
		if (loginContext != null && loginContext.isSessionOpened()) {
			if (!isSameDevice(loginContext)) {
				loginContext.closeSession();			
			}	
		}
		
		pinField.setEchoChar('*');
		pinField.enableInputMethods(true);
		pinRepeatField.setEchoChar('*');
		pinRepeatField.enableInputMethods(true);
		pukField.setEchoChar('*');
		pukField.enableInputMethods(true);
		pukRepeatField.setEchoChar('*');
		pukRepeatField.enableInputMethods(true);
		
		panel.setLayout(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.NORTHEAST;
		
		// Rows follow the shown items: with name and PUK, NAME is row 0, PIN1 1, PIN2 2, PUK1 3
		// and PUK2 4; with neither, PIN1 is 0 and PIN2 1.
		if (loginContext.getDevice().canContainManyKeys()) {
			panel.add(new JLabel((String) labels.get("NAME")), gbc);
			gbc.gridy++;
		}
		panel.add(new JLabel((String) labels.get("PIN1")), gbc);
		gbc.gridy++; 
		panel.add(new JLabel((String) labels.get("PIN2")), gbc);
	
		if (loginContext != null && loginContext.getDevice().hasPUKCode()) {
			gbc.gridy++;
			panel.add(new JLabel((String) labels.get("PUK1")), gbc); 
			gbc.gridy++;
			panel.add(new JLabel((String) labels.get("PUK2")), gbc);
		}
		// The field column restarts at row 0 and repeats the same conditions, so each field sits
		// beside its label.
		gbc.gridx = 1;
		gbc.gridy = 0; 
		gbc.anchor = GridBagConstraints.NORTHWEST;
		if (loginContext.getDevice().canContainManyKeys()) {
			panel.add(nameField, gbc);
			gbc.gridy++;
		}
		panel.add(pinField, gbc);
		// Clears values left from an earlier visit to this step.
		clearFields();
		gbc.gridy++;
		// Only the last field of the column is wrapped: the PUK repeat when a PUK is shown,
		// otherwise the PIN repeat.
		if (loginContext != null && loginContext.getDevice().hasPUKCode()) {	
			panel.add(pinRepeatField, gbc);
			gbc.gridy++; 
			panel.add(pukField, gbc);
			gbc.gridy++;
			panel.add(new PasswordWrapper(pukRepeatField, true), gbc);
		} else {
			panel.add(new PasswordWrapper(pinRepeatField, true), gbc);
		}
	}
	
	private boolean isSameDevice(LoginContext lc) {
		Device scenarioDevice = Scenario.getDevice();
		// A missing scenario device counts as a different device.
		boolean sameDevice = scenarioDevice != null
			&& scenarioDevice.getSerialNumber().equals(lc.getDevice().getSerialNumber());
		return sameDevice;
	}

	/**
	 * @see com.melrinia.registrator.primitives.Primitive#commit()
	 */
	@Override
	public void commit() {
		Scenario scenario = Scenario.getInstance();
		// A mismatch clears the fields, shows the message and throws with the message key, which
		// stops the step. PUK fields that were never shown stay empty and compare equal.
		if (!new String((pinField.getPassword())).equals(new String((pinRepeatField.getPassword())))) {
			clearFields();
			MessageDialogs.showMessage(
				scenario.getMessage("error"),
				scenario.getMessage("error_pin_repeat"));
			throw new IllegalArgumentException("error_pin_repeat");
		}
		if (!new String((pukField.getPassword())).equals(new String((pukRepeatField.getPassword())))) {
			clearFields();
			MessageDialogs.showMessage(
				scenario.getMessage("error"),
				scenario.getMessage("error_puk_repeat"));
			throw new IllegalArgumentException("error_puk_repeat");
		}		
		try {
			// Only devices that hold many keys get a name, trimmed; the others pass null.
			if (loginContext.getDevice().canContainManyKeys()) {
				loginContext.getAccountManager().initAccessCodes(nameField.getText().trim(), 
						new String(pinField.getPassword()), new String(pukField.getPassword()));
			} else {
				loginContext.getAccountManager().initAccessCodes(null, 
						new String(pinField.getPassword()), new String(pukField.getPassword()));				
			}
			// The session opens with the new PIN only after initAccessCodes returns without error.
			loginContext.openSession(new String(pinField.getPassword()));
		} catch (DeviceException e) {
			// The wrapped device error is shown over this panel and then rethrown.
			clearFields();
			ApplicationException e1 = new ApplicationException(e);
			e1.show(getComponent());	
			throw e1;
		}
	}
	
	private void clearFields() {
		nameField.setText("");
		pinField.setText("");
		pinRepeatField.setText("");
		pukField.setText("");
		pukRepeatField.setText("");
	}

	/**
	 * Each element maps its "primitive" attribute to its "text" attribute. A later duplicate
	 * replaces an earlier one, and a missing attribute becomes "".
	 */
	public void loadLabels(Enumeration en) {
		while (en.hasMoreElements()) {
			XmlElement n = (XmlElement) en.nextElement();
			labels.put(n.getAttribute("primitive", ""), n.getAttribute("text", ""));
		}
	}
	
	@Override
	protected JComponent getFocusComponent() {
		// Focus goes to the first field in the column.
		if (loginContext.getDevice().canContainManyKeys()) {
			return nameField;				
		} else {
			return pinField;
		}
	}
}
