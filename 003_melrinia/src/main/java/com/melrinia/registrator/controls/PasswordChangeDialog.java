/*
 * Shows a modal dialog that asks for the current password and for a new password typed twice,
 * checks the input and keeps the accepted values for the calling ChangePasswordButton. The
 * constructor builds the form and ends with show(). Because the dialog is modal, that call blocks
 * until the dialog is disposed, so the getters can be read as soon as the constructor returns. The
 * Apply button and Enter in any field both run actionPerformed, which stores the passwords only
 * when every check passes. Escape disposes the dialog without storing, so the getters then return
 * null.
 */
package com.melrinia.registrator.controls;

import com.melrinia.util.LanguageIndicator;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

class PasswordChangeDialog implements ActionListener, KeyListener {
	private JPasswordField currentPasswordField;
	private JPasswordField newPasswordField;
	private JPasswordField confirmPasswordField;

	private JButton okButton;
	/**
	 * Both stay null until a successful apply, so a null from the getters means the dialog was
	 * left without passing the checks.
	 */
	private char[] currentPassword = null;
	private char[] newPassword = null;
	private JDialog dialog;

	final ChangePasswordButton owner;
	protected PasswordChangeDialog(final ChangePasswordButton owner, Frame parentFrame, String title) {
		this.owner = owner;
		currentPasswordField = new JPasswordField();
		newPasswordField = new JPasswordField();
		confirmPasswordField = new JPasswordField();
		okButton = new JButton(Scenario.getInstance().getLocalizedString("key_manager_apply"));

		dialog = new JDialog(parentFrame, title);
		// Modality is what makes show() at the end of this constructor wait for the user.
		dialog.setModal(true);
		final GridBagLayout layout = new GridBagLayout();

		GridBagConstraints constr = new GridBagConstraints();
		dialog.getContentPane().setLayout(layout);

		final JLabel promt = new JLabel(Scenario.getInstance().getLocalizedString("key_manager_change_password_for_key") + owner.getFirstKeyName() + "\"");
		constr.weightx = 1.0d;
		constr.anchor = GridBagConstraints.NORTHEAST;
		constr.insets = new Insets(2, 2, 2, 2);
		// One constraints object is reused for every component; setConstraints records the current
		// values, so later changes do not move earlier components. REMAINDER here makes the prompt
		// span the whole first row.
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(promt, constr);
		dialog.getContentPane().add(promt);

		JLabel currentPasswordPromt = new JLabel(Scenario.getInstance().getLocalizedString("key_manager_password"));
		constr.weightx = 0.d;
		// Each row is a label with gridwidth 1 followed by a field with REMAINDER, which closes
		// the row.
		constr.gridwidth = 1;
		constr.fill = GridBagConstraints.NONE;
		layout.setConstraints(currentPasswordPromt, constr);
		dialog.getContentPane().add(currentPasswordPromt);

		currentPasswordField.setColumns(15);
		currentPasswordField.setName("ChkPassField");
		currentPasswordField.setEchoChar('*');
		currentPasswordField.enableInputMethods(true);
		currentPasswordField.addKeyListener(this);

		constr.weightx = 1.0d;
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(currentPasswordField, constr);
		dialog.getContentPane().add(currentPasswordField);

		JLabel newPasswordPromt = new JLabel(Scenario.getInstance().getLocalizedString("key_manager_new_password"));
		constr.weightx = 0.d;
		constr.gridwidth = 1;
		constr.fill = GridBagConstraints.NONE;
		layout.setConstraints(newPasswordPromt, constr);
		dialog.getContentPane().add(newPasswordPromt);

		newPasswordField.setColumns(15);
		newPasswordField.setName("NewPassField");
		newPasswordField.setEchoChar('*');
		newPasswordField.addKeyListener(this);
		newPasswordField.enableInputMethods(true);

		constr.weightx = 1.0d;
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(newPasswordField, constr);
		dialog.getContentPane().add(newPasswordField);

		JLabel confirmPasswordPromt = new JLabel(Scenario.getInstance().getLocalizedString("key_manager_new_password2"));
		constr.weightx = 0.d;
		constr.gridwidth = 1;
		constr.fill = GridBagConstraints.NONE;
		layout.setConstraints(confirmPasswordPromt, constr);
		dialog.getContentPane().add(confirmPasswordPromt);

		confirmPasswordField.setColumns(15);
		confirmPasswordField.setName("NewPassFieldCommit");
		confirmPasswordField.setEchoChar('*');
		confirmPasswordField.addKeyListener(this);
		// The confirmation field is not added itself; the LanguageIndicator built around it is the
		// component placed in the grid.
		LanguageIndicator langIndi = new LanguageIndicator(confirmPasswordField, true, dialog);

		constr.weightx = 1.0d;
		constr.gridwidth = GridBagConstraints.REMAINDER;
		constr.fill = GridBagConstraints.HORIZONTAL;
		layout.setConstraints(langIndi, constr);
		dialog.getContentPane().add(langIndi);

		okButton.addActionListener(this);
		okButton.setName("OkB");

		// gridwidth is still REMAINDER from the row above, so the button sits alone on the last
		// row, centred.
		constr.fill = GridBagConstraints.NONE;
		constr.weightx = 0.d;
		constr.anchor = GridBagConstraints.CENTER;
		layout.setConstraints(okButton, constr);
		dialog.getContentPane().add(okButton);

		// The dialog is packed before positioning so its final size is known when it is placed
		// relative to the owner's container.
		dialog.pack();
		dialog.setLocationRelativeTo(owner.getOwner().getContainer());
		dialog.show();
	}

	public void actionPerformed(ActionEvent ae) {
		// Checks run in a fixed order: new password length, then format of the confirmation, then
		// equality. For example, with minLength 6, "abc" fails at once, and "abcdef" with
		// confirmation "abcdeg" fails only at the match step.
		if(newPasswordField.getPassword().length < owner.minLength) {
			WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"), Scenario.getInstance().getLocalizedString("short_password_sym") + owner.minLength);
			clearFields();
			return;
		}
		String err;
		// format2 returns a localisation key for the error, or null when the text is acceptable.
		// Unlike the other two failures, this one keeps the typed text in the fields.
		if((err = owner.format2(new String(confirmPasswordField.getPassword()))) != null) {
			WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("key_manager_error_attention"), Scenario.getInstance().getLocalizedString(err));
			return;
		} else if(!new String(newPasswordField.getPassword()).equals(new String(confirmPasswordField.getPassword()))) {
			WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error"), Scenario.getInstance().getLocalizedString("coincidence_password"));
			clearFields();
			return;
		}
		// The current password is not checked here. It is taken as typed and left to the owner to
		// verify.
		storePasswords();
	}
	private void storePasswords() {
		currentPassword = currentPasswordField.getPassword();
		newPassword = newPasswordField.getPassword();
		// Disposing ends the modal wait, so the constructor returns with both passwords set.
		dialog.dispose();
	}
	private void clearFields() {
		currentPasswordField.setText("");
		newPasswordField.setText("");
		confirmPasswordField.setText("");
	}
	protected char[] getCurrentPassword () {
		return currentPassword;
	}
	protected char[] getNewPassword () {
		return newPassword;
	}
	public void keyPressed(KeyEvent ke) {
		// Enter runs the same length, format and match checks that Apply performs.
		if(ke.getKeyCode() == KeyEvent.VK_ENTER) {
			// The event argument is not read by actionPerformed, so passing null is enough.
			actionPerformed(null);
		} else if(ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
			// No values are stored, so both getters keep returning null.
			dialog.dispose();
		}
	}
	public void keyReleased(KeyEvent ke) {}
	public void keyTyped(KeyEvent ke) {}
}
