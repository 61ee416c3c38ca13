/*
 * Shows a modal dialog that changes the token PIN when mode is 0, and the PUK for any other mode.
 * It takes the current value, the new value and its repeat. The three password fields feed the
 * document and key listeners, which keep Apply enabled only while all three are non-empty; Apply
 * or Enter then runs applyChange. applyChange works on the second login context from AppConfig:
 * for a PIN change on a CRYSTAL device it first reopens the session with the current PIN, then
 * checks the repeat and calls the account manager. A blocked PIN or PUK closes the dialog, moves
 * the scenario and rethrows the error.
 */
package com.melrinia.registrator.controls;

import com.melrinia.util.LanguageIndicator;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.AppConfig;
import com.melrinia.security.ApplicationException;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.LoginContext;

import java.awt.Font;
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ChangePinDialog implements ActionListener, KeyListener, DocumentListener {
    private JPasswordField currentPinField;
    private JPasswordField newPinField;
    private JPasswordField confirmPinField;
    private JButton applyButton;
    private JDialog dialog;
    /**
     * A mode of 0 selects the PIN wording and changePin; any other value selects the PUK wording
     * and changePuk.
     */
    int mode;
    /**
     * Handed to the window close listener together with this dialog.
     */
    final ChangeTokenPIN owner;

    /**
     * Builds and shows the dialog; since it is modal, show() blocks at the end until the dialog is
     * disposed, so the constructor returns only after the user has finished.
     */
    public ChangePinDialog(ChangeTokenPIN owner, Frame parent, int mode) {

        this.owner = owner;
        currentPinField = new JPasswordField();
        newPinField = new JPasswordField();
        confirmPinField = new JPasswordField();
        applyButton = new JButton(Scenario.getInstance().getLocalizedString("apply"));
        this.mode = mode;

        dialog = new JDialog(parent, Scenario.getInstance().getLocalizedString(mode == 0 ? "usbtoken3_2_change_pin_dialog" : "usbtoken3_2_change_puk_dialog"));
        dialog.addWindowListener(new PinWindowCloseListener(this, owner));
        dialog.setModal(true);

        GridBagLayout gb = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        dialog.getContentPane().setLayout(gb);

        JLabel l = new JLabel(Scenario.getInstance().getLocalizedString(mode == 0 ? "pin" : "puk"));
        Font f = l.getFont();
        // XOR with BOLD toggles the bold bit: a plain label font (style 0) becomes bold (0 ^ 1 =
        // 1), while an already bold font would turn plain.
        l.setFont(f.deriveFont(f.getStyle()^Font.BOLD));
        
        // Each row is a label of gridwidth 1 anchored north-east, followed by a field with
        // REMAINDER that ends the row and stretches horizontally.
        c.weightx = 0;
        c.gridwidth = 1;
        c.anchor = GridBagConstraints.NORTHEAST;
        c.fill = GridBagConstraints.NONE;
        gb.setConstraints(l, c);
        dialog.getContentPane().add(l);

        currentPinField.setColumns(15);
        currentPinField.setEchoChar('*');
        currentPinField.getDocument().addDocumentListener(this);
        currentPinField.addKeyListener(this);
        currentPinField.enableInputMethods(true);
        // Because the same constraints object is reused, insets.left stays 2 for every later
        // component.
        c.insets.left = 2;
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        gb.setConstraints(currentPinField, c);
        dialog.getContentPane().add(currentPinField);

        l = new JLabel(Scenario.getInstance().getLocalizedString(mode == 0 ? "new_pin" : "new_puk"));
        l.setFont(f.deriveFont(f.getStyle()^Font.BOLD));
        c.weightx = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        gb.setConstraints(l, c);
        dialog.getContentPane().add(l);

        newPinField.setColumns(15);
        newPinField.setEchoChar('*');
        newPinField.getDocument().addDocumentListener(this);
        newPinField.addKeyListener(this);
        newPinField.enableInputMethods(true);
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;
        gb.setConstraints(newPinField, c);
        dialog.getContentPane().add(newPinField);

        l = new JLabel(Scenario.getInstance().getLocalizedString(mode == 0 ? "new_pin_commit" : "new_puk_commit"));
        l.setFont(f.deriveFont(f.getStyle()^Font.BOLD));
        c.weightx = 0;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        gb.setConstraints(l, c);
        dialog.getContentPane().add(l);

        confirmPinField.setColumns(15);
        confirmPinField.setEchoChar('*');
        confirmPinField.getDocument().addDocumentListener(this);
        confirmPinField.addKeyListener(this);
        confirmPinField.enableInputMethods(true);
        c.weightx = 1.0;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.HORIZONTAL;

        // The confirm field is not added on its own; the LanguageIndicator built around it takes
        // its place in the last field row.
        LanguageIndicator li = new LanguageIndicator(confirmPinField, true, dialog);
        gb.setConstraints(li, c);
        dialog.getContentPane().add(li);

        applyButton.setFont(f.deriveFont(f.getStyle()^Font.BOLD));
        applyButton.addActionListener(this);
        // Starts disabled because all three fields start empty.
        applyButton.setEnabled(false);
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0;
        c.anchor = GridBagConstraints.CENTER;
        gb.setConstraints(applyButton, c);
        dialog.getContentPane().add(applyButton);

        dialog.pack();
        // Adds 25 pixels to the packed height; setLocationRelativeTo(null) then centres the dialog
        // on the screen.
        dialog.setSize(dialog.getWidth(), dialog.getHeight() + 25);
        dialog.setLocationRelativeTo(null);
        dialog.show();

    }

    /**
     * If the second login context has no open session, the scenario moves on to its next step.
     */
    final void ensureSessionOpened() {
        if (!AppConfig.getLoginContext2().isSessionOpened())
            Scenario.getInstance().goNext();
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        if (ae.getSource().equals(applyButton)) applyChange();
    }

    /**
     * Recomputed on every document change and key press; for example, with current and new filled
     * but confirm empty, Apply stays disabled.
     */
    public void updateApplyButton() {
        applyButton.setEnabled(newPinField.getPassword().length != 0 && confirmPinField.getPassword().length != 0
        && currentPinField.getPassword().length != 0);
    }

    private void applyChange() {

        
        // The current value is used both to open the CRYSTAL session and as the old value passed
        // to changePin or changePuk.
        String currentPin = new String(currentPinField.getPassword());
        LoginContext ctx = AppConfig.getLoginContext2();
        // CRYSTAL devices need a session opened with the current PIN before it can be changed
        if (mode == 0 && ctx.getDevice().getVendor().equals("CRYSTAL")) {
            // Any open session is closed first, so openSession below always checks the PIN just
            // entered.
            if (ctx.isSessionOpened()) ctx.closeSession();
            try {
                ctx.openSession(currentPin);
            } catch (DeviceException ex) {
                ApplicationException ae = new ApplicationException(ex);
                ae.show(WizardFrame.getFrame());
                // Fields are cleared on every failure, which also disables Apply until all three
                // fields are typed again.
                clearFields();
                // A blocked PIN or PUK leaves nothing to retry here: the dialog closes, the
                // scenario steps back and the error propagates out of the event handler.
                if (ex.isBlockedPUK() || ex.isBlockedPIN()) {
                    dialog.dispose();
                    Scenario.getInstance().goBack();
                    throw ae;
                }
                // Other device errors keep the dialog open for another attempt.
                return;
            }
        }
        
        
        String newPin = new String(newPinField.getPassword());
        // The repeat check runs after the CRYSTAL session step, so a mismatch is reported only
        // once the current PIN has been accepted.
        if (!newPin.equals(new String(confirmPinField.getPassword()))) {
            if (mode == 0)
                WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error_attention"), Scenario.getInstance().getLocalizedString("error_pin_repeat"));
            else
                WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("error_attention"), Scenario.getInstance().getLocalizedString("error_puk_repeat"));
            clearFields();
            return;
        }

        try {
            // The mode picks the account manager call; both calls take the old value first.
            if (mode == 0) ctx.getAccountManager().changePin(currentPin, newPin);
            else ctx.getAccountManager().changePuk(currentPin, newPin);
        } catch (DeviceException ex) {

            ApplicationException ae = new ApplicationException(ex);
            ae.show(WizardFrame.getFrame());

            clearFields();
            if (ex.isBlockedPIN() || ex.isBlockedPUK()) {
                // Before leaving, a blocked PIN or PUK closes any session still open; the scenario
                // then resumes from its step with false instead of going back.
                if (ctx != null && ctx.isSessionOpened()) ctx.closeSession();
                dialog.dispose();
                Scenario.getInstance().resumeFromStep(false);
                throw ae;
            }
            return;
        }

        // The same localized string serves as both title and message.
        WizardFrame.showInfo(
                Scenario.getInstance().getLocalizedString(mode == 0 ? "key_manager_passwod_successfully_changed" : "key_manager_puk_successfully_changed"),
                Scenario.getInstance().getLocalizedString(mode == 0 ? "key_manager_passwod_successfully_changed" : "key_manager_puk_successfully_changed")
        );
        clearFields();
        // Disposing ends the modal show() in the constructor.
        dialog.dispose();
    }

    private void clearFields() {
        // setText fires removeUpdate on non-empty fields, but Apply is also disabled directly, so
        // it is off even when the fields were already empty.
        currentPinField.setText("");
        newPinField.setText("");
        confirmPinField.setText("");
        applyButton.setEnabled(false);
    }

    @Override
    public void changedUpdate(DocumentEvent documentEvent) {
        // All three document events just recompute Apply, so insertions, removals and attribute
        // changes in any field are handled alike.
        updateApplyButton();
    }

    @Override
    public void insertUpdate(DocumentEvent documentEvent) {
        updateApplyButton();
    }

    @Override
    public void removeUpdate(DocumentEvent documentEvent) {
        updateApplyButton();
    }

    @Override
    public void keyPressed(KeyEvent keyEvent) {
        // keyPressed fires before a typed character reaches the document, so this reflects the
        // fields as they were; the document listener catches the change itself. Escape closes the
        // dialog without changing anything.
        updateApplyButton();
        // Enter submits only while Apply is enabled, so applyChange never runs with empty fields.
        if (keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
            if (applyButton.isEnabled()) applyChange();
        }
        else if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE)
            dialog.dispose();
    }

    @Override
    public void keyReleased(KeyEvent keyEvent) {}

    @Override
    public void keyTyped(KeyEvent keyEvent) {}
}
