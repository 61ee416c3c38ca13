/*
 * Modal dialog that asks only for a new alias, for use by ChangeTokenAliasButton. The apply button
 * starts disabled, and keyReleased enables it while the field holds non-blank text. Confirming
 * stores the field text in alias and disposes the dialog. The constructor returns only after the
 * dialog closes, and getAlias stays null unless a non-blank alias was confirmed.
 */
package com.melrinia.registrator.controls;

import com.melrinia.util.CharToken;
import com.melrinia.util.AliasTextField;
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

class ChangeTokenAliasDialog implements ActionListener, KeyListener {

    final ChangeTokenAliasButton button;

    private JDialog dialog;


    private AliasTextField aliasField = new AliasTextField();
    private JButton applyButton = new JButton(Scenario.getInstance().getLocalizedString("key_manager_apply"));

    private String alias = null;

    protected ChangeTokenAliasDialog(ChangeTokenAliasButton button, Frame owner, String title) {

        this.button = button;

        dialog = new JDialog(owner, title);
        dialog.setModal(true);
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        dialog.getContentPane().setLayout(gridbag);


        c.weightx = 1.0;
        // These insets and the EAST anchor set below stay on c and reach the components added
        // later. The label, alias field and apply button all keep gridwidth 1, so the three share
        // one row.
        c.insets = new Insets(2, 2, 2, 2);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;

        c.weightx = 0.0;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        c.fill = GridBagConstraints.NONE;

        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;


        JLabel passlb2 = new JLabel(Scenario.getInstance().getLocalizedString("key_manager_enter_new_alias"));
        c.weightx = 0.0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        gridbag.setConstraints(passlb2, c);
        dialog.getContentPane().add(passlb2);

        aliasField.setColumns(15);
        aliasField.setName("AliasField");
        // The field gets both listeners. Enter fires actionPerformed, while keyReleased handles
        // Escape and keeps the apply button's enabled state in step with the text.
        aliasField.addKeyListener(this);
        aliasField.addActionListener(this);
        // alias input is limited to 40 characters
        CharToken token = new CharToken("", 40);
        token.setTrimming(false);
        aliasField.setFormat(token);


        c.weightx = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(aliasField, c);
        dialog.getContentPane().add(aliasField);

        applyButton.addActionListener(this);
        applyButton.setName("OkB");
        // Starts disabled because the field starts empty.
        applyButton.setEnabled(false);
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.CENTER;
        gridbag.setConstraints(applyButton, c);
        dialog.getContentPane().add(applyButton);


        dialog.pack();
        dialog.setLocationRelativeTo(button.getOwner().getContainer());
        dialog.show();
    }//ctor

    @Override
    public void actionPerformed(ActionEvent ev) {
        // Blank or space-only text shows a warning and clears the field, leaving the dialog open.
        // Otherwise the untrimmed text is accepted.
        if (aliasField.getText().trim().length() == 0) {
            WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
                    Scenario.getInstance().getLocalizedString("key_manager_error_one_simbol"));
            clearInput();
        } else confirmAlias();

    }

    private void clearInput() {

        aliasField.setText("");
    }


    protected String getAlias() {
        return alias;
    }


    private void confirmAlias() {

        alias = aliasField.getText();
        dialog.dispose();
    }

    @Override
    public void keyTyped(KeyEvent ev) {

    }

    @Override
    public void keyPressed(KeyEvent ev) {

    }

    /**
     * Escape closes the dialog without setting alias. Any other key re-checks the text: typing "a"
     * into an empty field enables apply, and deleting it back to "" disables apply again.
     */
    @Override
    public void keyReleased(KeyEvent ev) {

        // Enter on key release confirms only a non-blank alias, matching the check in actionPerformed.
        if (ev.getKeyCode() == KeyEvent.VK_ENTER) {
            if (aliasField.getText().trim().length() > 0) confirmAlias();
        }
        else if (ev.getKeyCode() == KeyEvent.VK_ESCAPE) dialog.dispose();
        else if (aliasField.getText().trim().length() == 0) applyButton.setEnabled(false);
        else if (aliasField.getText().trim().length() > 0) applyButton.setEnabled(true);
    }


}
