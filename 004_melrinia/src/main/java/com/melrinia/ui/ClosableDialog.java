package com.melrinia.ui;

import com.melrinia.signer.MelriniaSignerSession;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * Asks for the PIN of a key store that requires a login and sets it in the signer session; a
 * wrong PIN is reported in the dialog and may be typed again.
 */
public class ClosableDialog extends JDialog {

    private static ResourceBundle bundle = BundleLoader.loadBundle(ClosableDialog.class, "rc/PinDialog");

    final MelriniaSignerSession pinStore;
    JPasswordField passwordField = new JPasswordField(16);
    JLabel statusLabel = new JLabel(" ");
    JButton submitButton = new JButton(bundle.getString("ok"));
    boolean success;
    Exception failure;

    private ClosableDialog(Window owner, MelriniaSignerSession session, String keystore) {
        super(owner, bundle.getString("title"), ModalityType.APPLICATION_MODAL);
        this.pinStore = session;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        JPanel content = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 6, 4, 6);
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.anchor = GridBagConstraints.WEST;
        content.add(new JLabel(bundle.getString("prompt") + " " + keystore), c);
        c.gridwidth = 1;
        content.add(new JLabel(bundle.getString("pin")), c);
        c.gridwidth = GridBagConstraints.REMAINDER;
        content.add(passwordField, c);
        content.add(statusLabel, c);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton cancel = new JButton(bundle.getString("cancel"));
        buttons.add(submitButton);
        buttons.add(cancel);
        c.anchor = GridBagConstraints.EAST;
        content.add(buttons, c);
        setContentPane(content);

        submitButton.setEnabled(false);
        submitButton.addActionListener(e -> submit());
        passwordField.addActionListener(e -> submit());
        passwordField.getDocument().addDocumentListener(new DocumentChangeListener2(this));
        cancel.addActionListener(new CloseAction(this));
        getRootPane().registerKeyboardAction(new DelegatingActionListener(this),
                KeyStroke.getKeyStroke("ESCAPE"), JComponent.WHEN_IN_FOCUSED_WINDOW);
        pack();
        setLocationRelativeTo(owner);
    }

    /**
     * Asks for the PIN of the key store just opened in the session. Returns once the PIN is set;
     * throws when the user gives up.
     */
    static void verifyLogin(Component parent, MelriniaSignerSession session, String keystore) {
        Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        ClosableDialog dialog = new ClosableDialog(owner, session, keystore);
        dialog.setVisible(true);
        if (!dialog.success) {
            throw new IllegalStateException(bundle.getString("cancelled"));
        }
    }

    private void submit() {
        if (passwordField.getPassword().length == 0) {
            return;
        }
        submitButton.setEnabled(false);
        statusLabel.setText(" ");
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        new PinSetThread(this).start();
    }

    /** The OK button waits for a PIN. */
    void updateState() {
        submitButton.setEnabled(passwordField.getPassword().length != 0);
    }

    void onSuccess() {
        dispose();
    }

    void close() {
        success = false;
        dispose();
    }
}
