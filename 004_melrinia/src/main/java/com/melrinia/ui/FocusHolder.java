package com.melrinia.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The ticker's login window: the user (from users.txt, or a new one), the key store of a new
 * user, the password, and OK, Cancel and Close. OK runs the action set by setAction.
 */
public class FocusHolder extends JFrame {

    private ResourceBundle bundle = BundleLoader.loadBundle(FocusHolder.class, "rc/LoginFrame");

    JComboBox userCombo;
    JTextField keystoreField;
    JButton chooseButton;
    JPasswordField passwordField;
    JTextField input;
    JButton okButton;
    JButton cancelButton;
    JButton closeButton;
    ActionListener confirmListener;

    public FocusHolder() {
        setTitle(bundle.getString("title"));
        BundleLoader.applyIcon(this);
        setDefaultCloseOperation(EXIT_ON_CLOSE);

        PropertyComboModel users = new PropertyComboModel();
        users.loadProperties(SettingsStorage.getInstance().getConfig().getProperties());
        users.addElement(UserInfo.NEW_USER);
        userCombo = new JComboBox(users);
        keystoreField = new JTextField(18);
        chooseButton = new JButton(bundle.getString("choose"));
        chooseButton.setEnabled(false);
        chooseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                new RegisterDialog(FocusHolder.this).showDialog();
            }
        });
        passwordField = new JPasswordField(18);
        input = passwordField;
        okButton = new JButton(bundle.getString("ok"));
        okButton.addActionListener(new DialogActionListener(this));
        cancelButton = new JButton(bundle.getString("cancel"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                reset();
            }
        });
        closeButton = new JButton(bundle.getString("close"));
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                TickerApplication.exit();
            }
        });
        userCombo.addItemListener(new ItemSelectionListener(this));
        getRootPane().setDefaultButton(okButton);

        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(4, 6, 4, 6);
        gbc.anchor = GridBagConstraints.EAST;
        form.add(new JLabel(bundle.getString("user")), gbc);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        form.add(userCombo, gbc);
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.EAST;
        form.add(new JLabel(bundle.getString("keystore")), gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        form.add(keystoreField, gbc);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        form.add(chooseButton, gbc);
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        form.add(new JLabel(bundle.getString("password")), gbc);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        form.add(passwordField, gbc);
        JPanel buttons = new JPanel();
        buttons.add(okButton);
        buttons.add(cancelButton);
        buttons.add(closeButton);
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        form.add(buttons, gbc);
        setContentPane(form);
        setFocusTraversalPolicy(new FieldFocusPolicy(this));
        pack();
        BundleLoader.centerWindow(this);
    }

    public void setAction(ActionListener action) {
        confirmListener = action;
    }

    public String getUserName() {
        UserInfo user = (UserInfo) userCombo.getSelectedItem();
        return user == null ? null : user.getKey();
    }

    public char[] getPassword() {
        return passwordField.getPassword();
    }

    /** Locks the window while the login runs. */
    public void activate() {
        BundleLoader.setBusy(getContentPane(), true);
    }

    public void deactivate() {
        BundleLoader.setBusy(getContentPane(), false);
    }

    public void reset() {
        passwordField.setText("");
        keystoreField.setText("");
        passwordField.requestFocus();
    }

    /** A password must be given; otherwise the user is told so. */
    static boolean checkPassword(FocusHolder holder, char[] password) {
        if (password.length != 0) {
            return true;
        }
        JOptionPane.showMessageDialog(holder, holder.bundle.getString("emptyPassword"),
                holder.bundle.getString("title"), JOptionPane.ERROR_MESSAGE);
        return false;
    }
}
