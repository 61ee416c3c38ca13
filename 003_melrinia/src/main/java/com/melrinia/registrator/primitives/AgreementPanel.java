/*
 * A panel that pairs a checkbox with a wrapped, read-only text area for a personal-data agreement.
 * Both components get mouse listeners built with this panel and the agreement, and the panel's
 * value is the checkbox state.
 */
package com.melrinia.registrator.primitives;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;

class AgreementPanel extends JPanel {
	final JCheckBox acceptBox = new JCheckBox();
	final JTextArea textArea = new JTextArea();
	final PersDataAgreement agreement;

	public AgreementPanel(PersDataAgreement agreement) {
		super(new GridBagLayout());
		this.agreement = agreement;
		
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
		// Disabled and transparent, the text area reads as a label rather than an editor.
		textArea.setEnabled(false);
		textArea.setOpaque(false);
		textArea.addMouseListener(new AgreementToggleListener(this,
				agreement));
		acceptBox.addMouseListener(new AgreementReleaseListener(this, agreement));
		
		GridBagConstraints c = new GridBagConstraints();
		// The checkbox sits at the top of its cell, and the text area fills the rest of the row,
		// taking all extra width and height.
		c.anchor = GridBagConstraints.NORTH;
		add(acceptBox, c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets = new Insets(3, 1, 0, 0);
		add(textArea, c);
	}
	
	public Boolean getValue() {
		return acceptBox.isSelected();
	}

	/**
	 * The value must be a non-null Boolean, because null fails when it is unboxed for setSelected.
	 */
	public void setValue(Object value) {
		acceptBox.setSelected((Boolean) value);
	}
}
