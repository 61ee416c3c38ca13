/*
 * Modal dialog that asks for the password of the key named by alias and returns it through
 * getPassword. The constructor shows the dialog and returns only once the dialog is disposed. The
 * apply button, or Enter in the password field, stores the typed characters without checking their
 * content. Escape or closing the window leaves the result null.
 */
package com.melrinia.registrator.controls;

import com.melrinia.util.LanguageIndicator;
import com.melrinia.registrator.Scenario;

import java.awt.Container;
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
import javax.swing.JPasswordField;

class KeyPasswordDialog implements ActionListener, KeyListener
{
    private JDialog dialog;

    private JPasswordField passwordField = new JPasswordField();
    private JButton applyButton = new JButton(Scenario.getInstance().getLocalizedString("key_manager_apply"));

    private char[] password = null;

    public KeyPasswordDialog(Frame owner, String title, String alias, Container parent)
    {
        dialog = new JDialog(owner, title);
        dialog.setModal(true);
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();

        dialog.getContentPane().setLayout(gridbag);
        JLabel lb = new JLabel(Scenario.getInstance().getLocalizedString("key_manager_add_password_for_key") +
                alias + "\"");
        c.weightx = 1.0;
        // Every component keeps gridwidth REMAINDER, so the heading, the password field and the
        // apply button each sit on a row of their own.
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        gridbag.setConstraints(lb, c);
        dialog.getContentPane().add(lb);

        passwordField.setColumns(15);
        passwordField.setEchoChar('*');
        passwordField.addKeyListener(this);
        passwordField.setName("ChkPassField");
        LanguageIndicator li = new LanguageIndicator(passwordField, false, dialog );
        gridbag.setConstraints(li, c);
        dialog.getContentPane().add(li);

        applyButton.addActionListener(this);
        applyButton.setName("OkB");
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        gridbag.setConstraints(applyButton, c);
        dialog.getContentPane().add(applyButton);

        dialog.pack();
        // The dialog is positioned relative to the given parent container, not to the owner frame.
        dialog.setLocationRelativeTo(parent);
        dialog.show();
    }

    private void confirmPassword()
    {
        // An empty field gives a zero-length array, not null, so callers can tell an empty
        // confirmed password from a cancel.
        password = passwordField.getPassword();
        dialog.dispose();
    }

   @Override
   public void actionPerformed(ActionEvent ev)
    {
        if(ev.getSource().equals(applyButton))
            confirmPassword();
    }

    public char[] getPassword()
    {
        return password;
    }

    @Override
    public void keyTyped(KeyEvent ev) {}
    @Override
    public void keyPressed(KeyEvent ev)
    {
        // Enter confirms at once, even when the field is empty, because no blank check is made
        // here, unlike in the alias dialogs.
        if(ev.getKeyCode() == ev.VK_ENTER)
            confirmPassword();
        else if(ev.getKeyCode() == ev.VK_ESCAPE) dialog.dispose();
    }
    @Override
    public void keyReleased(KeyEvent ev) {}
}
