package com.melrinia.ui;

import com.melrinia.signer.MelriniaSignerSession;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Key card of the registration wizard: the user's login, the key store (a key file or a USB
 * token), the token's PIN and the key's password.
 */
public class FocusOwner extends JPanel {

    private static ResourceBundle messages = BundleLoader.loadBundle(FocusOwner.class, "rc/KeyChoicePanel");

    JTextField focusComponent = new JTextField(24);
    private JComboBox typeCombo = new JComboBox(new String[] {
            messages.getString("keyOnDisk"), messages.getString("usbToken")});
    JTextField textField = new JTextField(18);
    JButton button = new JButton(messages.getString("choose"));
    private JPasswordField pinField = new JPasswordField(18);
    JPasswordField inputField = new JPasswordField(18);
    private MelriniaSignerSession session;
    private ActionListener nextListener;

    public FocusOwner() {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 5, 4, 5);
        addRow(c, "yourLogin", focusComponent, null);
        addRow(c, "keystoreType", typeCombo, null);
        addRow(c, "keyStore", textField, button);
        addRow(c, "pin", pinField, null);
        addRow(c, "pass", inputField, null);

        ActionKeyListener keys = new ActionKeyListener(this);
        textField.addActionListener(keys);
        button.addActionListener(keys);
        button.addKeyListener(keys);
        inputField.addKeyListener(keys);
        addComponentListener(new ShownFocusAdapter(this));
    }

    private void addRow(GridBagConstraints c, String label, java.awt.Component field, JButton extra) {
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        add(new JLabel(messages.getString(label)), c);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = extra == null ? GridBagConstraints.REMAINDER : 1;
        add(field, c);
        if (extra != null) {
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.fill = GridBagConstraints.NONE;
            add(extra, c);
        }
    }

    public void setSession(MelriniaSignerSession session) {
        this.session = session;
    }

    /** Enter in the password field goes on, like the Next button. */
    public void addNextListener(ActionListener listener) {
        nextListener = listener;
    }

    public String getLogin() {
        return focusComponent.getText().trim();
    }

    public String getCertPath() {
        return textField.getText().trim();
    }

    public String getPin() {
        return new String(pinField.getPassword());
    }

    public String getPassword() {
        return new String(inputField.getPassword());
    }

    /** The login, the key store and the key's password are given. */
    public boolean isComplete() {
        return getLogin().length() != 0 && getCertPath().length() != 0 && inputField.getPassword().length != 0;
    }

    public void resetFields() {
        textField.setText("");
        pinField.setText("");
        inputField.setText("");
    }

    /** The Choose button: a key file from the disk, or one of the connected tokens. */
    void activate() {
        Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
        if (typeCombo.getSelectedIndex() == 0) {
            FileDialog dialog = new FileDialog(frame, messages.getString("keyStoreChooser"), FileDialog.LOAD);
            dialog.setVisible(true);
            if (dialog.getFile() != null) {
                textField.setText(new File(dialog.getDirectory(), dialog.getFile()).getPath());
            }
        } else {
            TokenSelectDialog dialog = new TokenSelectDialog(frame, session);
            dialog.setVisible(true);
            if (dialog.getSelectedId() != null) {
                textField.setText(dialog.getSelectedId());
            }
        }
        inputField.requestFocus();
    }

    /** Enter in the key store field: on to the password. */
    void commit() {
        inputField.requestFocus();
    }

    /** Enter in the password field. */
    void confirm() {
        if (nextListener != null) {
            nextListener.actionPerformed(new ActionEvent(inputField, ActionEvent.ACTION_PERFORMED, "next"));
        }
    }
}
