package com.melrinia.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Card of the registration and password wizards: the ticker password of the user, typed twice.
 */
public class SetPasswordPanel extends JPanel {

    private static ResourceBundle bundle = BundleLoader.loadBundle(SetPasswordPanel.class, "rc/SetPasswordPanel");

    JPasswordField passwordField = new JPasswordField(20);
    private JPasswordField confirmField = new JPasswordField(20);
    private JTextField loginField = new JTextField(20);

    public SetPasswordPanel() {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 5, 4, 5);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        add(new JLabel(bundle.getString("helpText")), c);
        loginField.setEditable(false);
        addRow(c, "yourLogin", loginField);
        addRow(c, "newPassword", passwordField);
        addRow(c, "confirmPassword", confirmField);
        addComponentListener(new TableFocusAdapter(this));
    }

    private void addRow(GridBagConstraints c, String label, JTextField field) {
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.EAST;
        add(new JLabel(bundle.getString(label)), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        add(field, c);
    }

    /** Enter in the confirmation field goes on, like the Next button. */
    public void addConfirmListener(ActionListener listener) {
        confirmField.addActionListener(listener);
    }

    /** Shows the login the password is set for. */
    public void setConfigKey(String login) {
        loginField.setText(login);
    }

    public void clearPasswords() {
        passwordField.setText("");
        confirmField.setText("");
    }

    /** Both fields must hold the same, non-empty password; otherwise the user is told why. */
    public boolean validatePasswords() {
        char[] password = passwordField.getPassword();
        char[] confirm = confirmField.getPassword();
        String error = null;
        if (password.length == 0) {
            error = bundle.getString("emptyPassword");
        } else if (!Arrays.equals(password, confirm)) {
            error = bundle.getString("passwordsDiffer");
        }
        Arrays.fill(confirm, ' ');
        if (error != null) {
            JOptionPane.showMessageDialog(this, error, bundle.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    public char[] getPassword() {
        return passwordField.getPassword();
    }
}
