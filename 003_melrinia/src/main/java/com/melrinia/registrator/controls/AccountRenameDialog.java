/*
 * Modal dialog that asks for a new account alias, applies it through the login context's account
 * manager and copies it into the owner's "USBName" control. The constructor builds and shows the
 * dialog. Because the dialog is modal, the constructor returns only after the dialog closes, so
 * getAlias is meaningful only after that. The apply button and the Enter key both lead to
 * performRename, which checks the text, renames the account and disposes the dialog. Escape closes
 * the dialog without renaming.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.AppConfig;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.primitives.USBName;
import com.melrinia.util.AliasTextField;
import com.melrinia.util.CharToken;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;

public class AccountRenameDialog implements ActionListener, KeyListener
{
	final RenameToken token;
	private AliasTextField aliasField;
	private JButton applyButton;
	/**
	 * Stays null unless a non-blank alias was applied, so Escape or closing the window leaves
	 * getAlias returning null.
	 */
	private String alias;
	private JDialog dialog;

	
	public AccountRenameDialog(RenameToken token, Frame owner, String title)
	{
		this.token = token;
		aliasField = new AliasTextField();
		applyButton = new JButton(Scenario.getInstance().getLocalizedString("apply"));
		alias = null;
		dialog = new JDialog(owner, title);
		dialog.setModal(true);
		GridBagLayout constraintLayout = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		dialog.getContentPane().setLayout(constraintLayout);

		JLabel emptyLabel = new JLabel("");
		gbc.gridwidth = 2;

		constraintLayout.setConstraints(emptyLabel, gbc);
		dialog.getContentPane().add(emptyLabel);

		JLabel aliasLabel = new JLabel(Scenario.getInstance().getLocalizedString("new_alias"));

		Font font = aliasLabel.getFont();
		// XOR flips the bold bit: a plain label font becomes bold, while an already bold one would
		// turn plain.
		aliasLabel.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD));

		gbc.gridwidth = 2;
		constraintLayout.setConstraints(aliasLabel, gbc);
		dialog.getContentPane().add(aliasLabel);
		aliasField.setColumns(15);
		aliasField.addKeyListener(this);
		CharToken charToken = new CharToken("", 40);
		charToken.setLimitEnforced(false);
		aliasField.setFormat(charToken);

		gbc.insets.left = 2;
		gbc.gridwidth = 2;
		constraintLayout.setConstraints(aliasField, gbc);
		dialog.getContentPane().add(aliasField);
		applyButton.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD));
		applyButton.addActionListener(this);
		// Starts disabled because the field starts empty; keyReleased turns it on and off as text
		// changes.
		applyButton.setEnabled(false);
		
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.CENTER;

		constraintLayout.setConstraints(applyButton, gbc);
		dialog.getContentPane().add(applyButton);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		// Blocks here until dispose is called, because the dialog was made modal above.
		dialog.show();
	}
	
	public void actionPerformed(ActionEvent ev)
	{
		if (ev.getSource().equals(applyButton))
		{
			performRename();
		}
	}
	
	private void performRename()
	{
		// Whitespace-only input counts as empty, and Enter reaches this check even while the apply
		// button is disabled.
		if (aliasField.getText().trim().length() == 0)
		{
			WizardFrame.showWarning(
					Scenario.getInstance().getLocalizedString("error_attention"), 
					Scenario.getInstance().getLocalizedString("error_empty_alias"));
			clearField();
			return;
		}
		
		// The raw text is kept, so leading and trailing spaces go into both the rename and the
		// USBName value.
		alias = aliasField.getText();
		
		AppConfig.getLoginContext2().getAccountManager().rename(alias);

		clearField();

		// A null result is tolerated, so owners without a "USBName" control still get the rename.
		USBName usbNameField = (USBName)token.getOwner().getControl("USBName");
		if (null != usbNameField)
		{
			usbNameField.setValue(alias);
		}
		
		// Closing the dialog lets the blocked constructor return.
		dialog.dispose();
	}
	
	private void clearField()
	{
		aliasField.setText("");
	}

	public String getAlias() {
		return alias;
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ENTER)
		{
			performRename();
		}
		else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
		{
			dialog.dispose();
		}
		else if (aliasField.getText().trim().length() == 0)
		{
			applyButton.setEnabled(false);
		}
		else if (aliasField.getText().trim().length() > 0)
		{
			applyButton.setEnabled(true);
		}
	}

}
