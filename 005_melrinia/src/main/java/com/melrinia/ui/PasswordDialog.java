/*
 * Modal dialog that asks for the password of the key alias held by a KeyStoreManager.
 * requestPassword returns at once when the key store already contains the alias. Otherwise it
 * registers the resource bundle, builds the dialog under the caller's window and blocks in
 * setVisible until the dialog closes, then throws unless confirmed is true. startVerification runs
 * only while OK is enabled; it disables both buttons and starts a VerifyThread.
 */
package com.melrinia.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import com.melrinia.security.KeyStoreManager;

public class PasswordDialog extends JDialog
{
    /**
     * Package-private, so the helper classes that receive this dialog can reach the key holder,
     * the result and any failure.
     */
    KeyStoreManager keyHolder;
    boolean confirmed;
    Exception failure;

    JPasswordField passwordField;
    JLabel messageLabel;
    JButton okButton;
    JButton cancelButton;

    private PasswordDialog(Dialog owner, KeyStoreManager keyHolder)
    {
        super(owner);
        initialize(keyHolder);
    }

    private PasswordDialog(Frame owner, KeyStoreManager keyHolder)
    {
        super(owner);
        initialize(keyHolder);
    }

    /**
     * The order matters. keyHolder is stored before buildPanel reads its alias, and pack runs
     * after the content pane is set so the size fits it. Escape is bound on the root pane for the
     * whole window.
     */
    private void initialize(KeyStoreManager keyHolder)
    {
        this.keyHolder = keyHolder;

        setTitle(localize("title"));
        setModal(true);
        setResizable(false);

        setBackground(ThemeManager.getCurrentTheme().getControl());
        setContentPane(buildPanel());
        pack();

        JRootPane root = getRootPane();
        root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("ESCAPE"), "ESCAPE");
        root.getActionMap().put("ESCAPE", new EscapeAction2(this));

        addWindowListener(new CloseListener(this));
    }

    private JPanel buildPanel()
    {
        JPanel contentPanel = new JPanel(new GridBagLayout());

        JPanel panel = new JPanel(new GridBagLayout());
        LinerBorder border = new LinerBorder();
        // bottom edge only
        border.setEtchStyle(2);
        panel.setBorder(border);

        GridBagConstraints constr1 = new GridBagConstraints();
        constr1.anchor = GridBagConstraints.WEST;
        constr1.gridwidth = GridBagConstraints.REMAINDER;
        constr1.insets = new Insets(8, 8, 0, 8);
        // The localized text is a MessageFormat pattern that takes the key alias as argument 0.
        String message = MessageFormat.format(localize("enterPassword"), keyHolder.getKeyAlias());
        panel.add(createLabel(message), constr1);

        GridBagConstraints constr2 = new GridBagConstraints();
        constr2.insets = new Insets(8, 8, 0, 0);
        panel.add(createLabel(localize("password")), constr2);

        passwordField = new JPasswordField(25);
        ComponentStyler.styleTextField(passwordField);
        passwordField.setEchoChar('*');
        passwordField.addActionListener(new PasswordEnterListener(this));
        passwordField.getDocument().addDocumentListener(new PasswordChangeListener(this));
        GridBagConstraints constr3 = new GridBagConstraints();
        constr3.fill = GridBagConstraints.HORIZONTAL;
        constr3.gridwidth = GridBagConstraints.REMAINDER;
        constr3.insets = new Insets(8, 4, 0, 8);
        constr3.weightx = 1.0;
        panel.add(passwordField, constr3);

        // A single space, rather than empty text, keeps the label one line tall, so pack reserves
        // its row before any message is shown.
        messageLabel = createLabel(" ");
        messageLabel.setForeground(Color.RED);
        GridBagConstraints constr4 = new GridBagConstraints();
        constr4.anchor = GridBagConstraints.NORTHWEST;
        constr4.insets = new Insets(8, 8, 8, 8);
        constr4.weighty = 1.0;
        constr4.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(messageLabel, constr4);

        GridBagConstraints constr5 = new GridBagConstraints();
        constr5.fill = GridBagConstraints.BOTH;
        constr5.weightx = 1.0;
        constr5.weighty = 1.0;
        constr5.gridwidth = GridBagConstraints.REMAINDER;
        contentPanel.add(panel, constr5);

        JPanel buttonPanel = new JPanel(new GridLayout(1, 0, 10, 0));
        okButton = new JButton(localize("ok"));
        ComponentStyler.styleButton(okButton);
        // OK starts disabled; updateOkButton enables it once the field holds at least one
        // character.
        okButton.setEnabled(false);
        okButton.addActionListener(new OkAction(this));
        buttonPanel.add(okButton);

        cancelButton = new JButton(localize("cancel"));
        ComponentStyler.styleButton(cancelButton);
        cancelButton.addActionListener(new CancelAction(this));
        buttonPanel.add(cancelButton);

        GridBagConstraints constr6 = new GridBagConstraints();
        constr6.anchor = GridBagConstraints.EAST;
        constr6.insets = new Insets(12, 10, 10, 10);
        constr6.weightx = 1.0;
        contentPanel.add(buttonPanel, constr6);
        return contentPanel;
    }

    /**
     * Derives a plain version of the label's default font, dropping any bold style the look and
     * feel applies.
     */
    private JLabel createLabel(String text)
    {
        JLabel label = new JLabel(text);
        Font font = label.getFont();
        font = font.deriveFont(Font.PLAIN);
        label.setFont(font);
        return label;
    }

    final void startVerification()
    {
        // Returns early when OK is disabled. This covers an empty password and a verification
        // already running, since both buttons stay off until something enables them again.
        if(!okButton.isEnabled())
            return;

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);
        new VerifyThread(this).start();
    }

    final void updateOkButton()
    {
        // getPassword returns a new char array each time, and only its length is checked here.
        char[] password = passwordField.getPassword();
        okButton.setEnabled(password.length > 0);
    }

    final void closeDialog()
    {
        setVisible(false);
        dispose();
    }

    private static String localize(String key)
    {
        ResourceManager rm = ResourceManager.getInstance();
        // Keys are prefixed, so localize("ok") reads KeyPasswordDialog.ok.
        StringBuilder buff = new StringBuilder("KeyPasswordDialog");
        buff.append('.');
        buff.append(key);
        return rm.getString(buff.toString());
    }

    public static void requestPassword(Component parent, KeyStoreManager keyHolder) throws Exception
    {
        if(keyHolder.containsKeyAlias(keyHolder.getKeyStore(), keyHolder.getKeyAlias()))
            return;

        // The owner is the parent itself if it is a Window, or else its window ancestor. A null
        // parent leaves window null.
        Window window = null;
        if(parent instanceof Window)
            window = (Window)parent;
        else if(parent != null)
            window = SwingUtilities.getWindowAncestor(parent);

        // The bundle is registered before the dialog is built, because initialize and buildPanel
        // call localize.
        ResourceManager.getInstance().addClassBundle(PasswordDialog.class, "rc.KeyPasswordDialog");
        // Any window that is not a Frame, including null, is cast to Dialog; JDialog accepts a
        // null owner.
        PasswordDialog dialog = window instanceof Frame ? new PasswordDialog((Frame)window, keyHolder) : new PasswordDialog(
            (Dialog)window,
            keyHolder);

        dialog.setLocationRelativeTo(window);
        // This call blocks because the dialog is modal, so confirmed is read only after the dialog
        // has closed.
        dialog.setVisible(true);
        if(!dialog.confirmed)
            throw new Exception(localize("passwordRequired"));
    }
}
