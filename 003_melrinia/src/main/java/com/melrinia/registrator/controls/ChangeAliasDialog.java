/*
 * Modal dialog that asks for a key password and a new alias for the key named by
 * ChangeAliasButton.getFirstKeyName. The constructor builds and shows the dialog, and because the
 * dialog is modal it returns only after the dialog is disposed. The caller then reads getPassword
 * and getAlias. Both stay null if the dialog was closed with Escape or the window control, and
 * they are set together only when a non-blank alias was entered.
 */
package com.melrinia.registrator.controls;

import com.melrinia.util.AliasTextField;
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

class ChangeAliasDialog implements ActionListener, KeyListener {

    final ChangeAliasButton button;

    private JDialog dialog;

    private JPasswordField passwordField = new JPasswordField();
    private AliasTextField aliasField = new AliasTextField();
    private JButton applyButton = new JButton(Scenario.getInstance().getLocalizedString("key_manager_apply"));

    /**
     * Filled only by confirmInput; null means the user did not confirm.
     */
    private char[] password = null;
    private String alias = null;

    protected ChangeAliasDialog(ChangeAliasButton button, Frame owner, String title) {

        this.button = button;

        dialog = new JDialog(owner, title);
        dialog.setModal(true);
        GridBagLayout gridbag = new GridBagLayout();
        // One constraints object is reused for every component. GridBagLayout.setConstraints
        // stores a copy, so later changes to c do not alter components already added.
        GridBagConstraints c = new GridBagConstraints();

        dialog.getContentPane().setLayout(gridbag);

        JLabel lb = new JLabel(Scenario.getInstance().getLocalizedString("key_manager_change_alias_for_key") + button.getFirstKeyName() + "\"");
        c.weightx = 1.0;
        c.insets = new Insets(2, 2, 2, 2);
        // REMAINDER ends the row, so the heading gets a row of its own across both columns.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(lb, c);
        dialog.getContentPane().add(lb);

        JLabel passlb = new JLabel(Scenario.getInstance().getLocalizedString("key_manager_enter_password"));
        c.weightx = 0.0;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.NORTHEAST;
        c.fill = GridBagConstraints.NONE;
        gridbag.setConstraints(passlb, c);
        dialog.getContentPane().add(passlb);


        passwordField.setColumns(15);
        passwordField.setName("ChkPassField");
        passwordField.setEchoChar('*');
        passwordField.addKeyListener(this);
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        // The password field is placed inside the LanguageIndicator wrapper, so the wrapper is
        // what occupies the grid cell.
        LanguageIndicator li = new LanguageIndicator(passwordField, false, dialog);
        gridbag.setConstraints(li, c);
        dialog.getContentPane().add(li);

        JLabel passlb2 = new JLabel(Scenario.getInstance().getLocalizedString("key_manager_enter_new_alias"));
        c.weightx = 0.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        gridbag.setConstraints(passlb2, c);
        dialog.getContentPane().add(passlb2);

        aliasField.setColumns(15);
        aliasField.setName("AliasField");
        // Enter in the alias field fires this action listener, so Enter is checked the same way as
        // the apply button.
        aliasField.addActionListener(this);
        
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(aliasField, c);
        dialog.getContentPane().add(aliasField);

        applyButton.addActionListener(this);
        applyButton.setName("OkB");
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(applyButton, c);
        dialog.getContentPane().add(applyButton);


        dialog.pack();
        dialog.setLocationRelativeTo(button.getOwner().getContainer());
        // This call blocks until dispose is called, because the dialog is modal.
        dialog.show();
    }//ctor

    @Override
    public void actionPerformed(ActionEvent ev) {
        // An alias made only of spaces counts as blank: the dialog warns, clears both fields and
        // stays open. A non-blank alias is kept untrimmed, so " ab " is stored with its spaces.
        if (aliasField.getText().trim().length() == 0) {
            WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
                    Scenario.getInstance().getLocalizedString("key_manager_error_one_simbol"));
            clearInput();
        } else confirmInput();

    }

    private void clearInput() {
        passwordField.setText("");
        aliasField.setText("");
    }

    protected char[] getPassword() {
        return password;
    }

    protected String getAlias() {
        return alias;
    }

    private void confirmInput() {
        // If the field is empty, a confirmed password is a zero-length array, unlike the null left
        // when the dialog is cancelled.
        password = passwordField.getPassword();
        alias = aliasField.getText();
        dialog.dispose();
    }

    @Override
    public void keyPressed(KeyEvent ev) {
        // Enter in the password field goes through the same blank-alias check as the apply
        // button.
        if (ev.getKeyCode() == KeyEvent.VK_ENTER) actionPerformed(null);
        else if (ev.getKeyCode() == KeyEvent.VK_ESCAPE) dialog.dispose();
    }

    @Override
    public void keyReleased(KeyEvent ev) {}

    @Override
    public void keyTyped(KeyEvent ev) {}


}
