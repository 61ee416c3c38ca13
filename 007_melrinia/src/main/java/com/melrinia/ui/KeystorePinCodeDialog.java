/*
 * Modal Swing dialog that asks for a keystore PIN before the keystore at a URL is used.
 * promptPinCode is the entry point: it skips the dialog when isPinSet reports false, registers the
 * resource bundle, builds the dialog under the caller's window and blocks in setVisible until the
 * dialog closes. The OK button stays disabled until the password field holds text; startPinCheck
 * then locks both buttons and hands the check to an AuthThread. The outcome is read from the
 * confirmed field, and a false value becomes an exception for the caller.
 */
package com.melrinia.ui;

import com.melrinia.util.AppConfig;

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
import java.net.URL;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import com.melrinia.security.KeyStoreManager;

public class KeystorePinCodeDialog extends JDialog {
    KeyStoreManager keyStore;
    URL keystoreUrl;
    /**
     * Read by promptPinCode after the modal dialog closes; false makes promptPinCode throw.
     */
    boolean confirmed;
    Exception error;

    JPasswordField pinField;
    JLabel messageLabel;

    JButton okButton;
    JButton cancelButton;

    private KeystorePinCodeDialog(Dialog owner, KeyStoreManager keyStore, URL keystoreUrl) {
        super(owner);
        init(keyStore, keystoreUrl);
    }

    private KeystorePinCodeDialog(Frame owner, KeyStoreManager keyStore, URL keystoreUrl) {
        super(owner);
        init(keyStore, keystoreUrl);
    }

    private void init(KeyStoreManager keyStore, URL keystoreUrl) {
        this.keyStore = keyStore;
        this.keystoreUrl = keystoreUrl;

        setTitle(localize("title"));
        // Modal, so that setVisible(true) in promptPinCode blocks until the dialog is hidden.
        setModal(true);
        setResizable(false);
        setBackground(AppConfig.getCurrent().getControl());

        // Построение интерфейса
        setContentPane(buildPanel());
        // pack runs after the content pane is built so the dialog takes the panel's preferred
        // size; it cannot be resized afterwards.
        pack();

        // Обработчики событий
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
           .put(KeyStroke.getKeyStroke("ESCAPE"), "ESCAPE");
        // Escape anywhere in the window runs the same ActionDelegate type that the Cancel button
        // uses.
        rootPane.getActionMap().put("ESCAPE", new ActionDelegate(this));
        addWindowListener(new WindowCloseHandler(this));
    }

    private JPanel buildPanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        // Панель для ввода и отбражения информации

        JPanel infoPanel = new JPanel(new GridBagLayout());
        LinerBorder etchedBorder = new LinerBorder();
        etchedBorder.setEdges(2);
        infoPanel.setBorder(etchedBorder);
        GridBagConstraints c;

        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(8, 8, 0, 8);
        // The path loses its first character, e.g. "/keys/main.p12" shows as "keys/main.p12"; an
        // empty path would make substring(1) throw.
        infoPanel.add(createLabel(
            MessageFormat.format(localize("enterPinCode"), keystoreUrl.getFile().substring(1))), c);

        c = new GridBagConstraints();
        c.insets = new Insets(8, 8, 0, 0);
        infoPanel.add(createLabel(localize("password")), c);
        
        pinField = new JPasswordField(25);
        ComponentAlignment.setBottomAlign(pinField);
        pinField.setEchoChar('*');
        pinField.addActionListener(new ActionForwarder2(this));
        pinField.getDocument().addDocumentListener(new OwnerDocumentListener(this));
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.insets = new Insets(8, 4, 0, 8);
        c.weightx = 1.0;
        infoPanel.add(pinField, c);

        // A single space gives the label one line of height at pack time, reserving room for a
        // later message without resizing the dialog.
        messageLabel = createLabel(" ");
        messageLabel.setForeground(Color.RED);

        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        c.insets = new Insets(8, 8, 8, 8);
        // weighty 1.0 on this row puts spare vertical space below the message instead of between
        // rows.
        c.weighty = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        infoPanel.add(messageLabel, c);

        c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        panel.add(infoPanel, c);

        // Панель для кнопок "ОК" и "Отмена"

        JPanel buttonsPanel = new JPanel(new GridLayout(1, 0, 10, 0));

        okButton = new JButton(localize("ok"));
        ComponentAlignment.setMiddleAlign(okButton);
        // Starts disabled: an empty field cannot be submitted until updateOkButton sees at least
        // one character.
        okButton.setEnabled(false);
        okButton.addActionListener(new ActionForwarder2(this));
        buttonsPanel.add(okButton);

        cancelButton = new JButton(localize("cancel"));
        ComponentAlignment.setMiddleAlign(cancelButton);
        cancelButton.addActionListener(new ActionDelegate(this));
        buttonsPanel.add(cancelButton);

        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.EAST;
        c.insets = new Insets(12, 10, 10, 10);
        c.weightx = 1.0;
        panel.add(buttonsPanel, c);

        return panel;
    }

    private JLabel createLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.PLAIN));
        return label;
    }

    final void startPinCheck() {
        // The enabled state doubles as a guard: with an empty field, or while a check runs (OK is
        // disabled below), a repeated call returns at once.
        if (!okButton.isEnabled()) {
            return;
        }

        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        okButton.setEnabled(false);
        cancelButton.setEnabled(false);

        // The check runs on its own thread; this method returns without waiting for it.
        new AuthThread(this).start();
    }

    final void updateOkButton() {
        okButton.setEnabled(pinField.getPassword().length > 0);
    }

    final void close() {
        // Hiding ends the modal wait in promptPinCode; dispose then releases the window's native
        // resources.
        setVisible(false);
        dispose();
    }

    private static String localize(String key) {
        return ResourceManager.getInstance().getString("KeystorePinCodeDialog." + key);
    }

    public static void promptPinCode(Component parent, KeyStoreManager keyStore, URL keystoreUrl) throws Exception {
        if (!keyStore.isPinSet(keystoreUrl)) {
            return;
        }

        Window parentWindow = null;
        // A Window parent is used directly; any other component is resolved to the window
        // containing it, and a null parent leaves the owner null.
        if (parent instanceof Window) {
            parentWindow = (Window) parent;
        } else if (parent != null) {
            parentWindow = SwingUtilities.getWindowAncestor(parent);
        }

        // The bundle must be registered before construction, because init and buildPanel already
        // call localize.
        ResourceManager.getInstance()
            .addBundle(KeystorePinCodeDialog.class, "rc.KeystorePinCodeDialog");

        // A Frame owner takes the Frame constructor; everything else goes to the Dialog one, where
        // a null passes the cast and gives a dialog without an owner.
        KeystorePinCodeDialog dialog = (parentWindow instanceof Frame)
                ? new KeystorePinCodeDialog((Frame) parentWindow, keyStore, keystoreUrl)
                : new KeystorePinCodeDialog((Dialog) parentWindow, keyStore, keystoreUrl);
        dialog.setLocationRelativeTo(parentWindow);
        dialog.setVisible(true);

        if (!dialog.confirmed) {
            throw new Exception(localize("pinCodeRequired"));
        }
    }
}
