/*
 * On a close request, a dialog whose message label is showing builds OtpCredentials from the
 * chosen method, the password and the serial. It then resets itself to the credentials view, shows
 * the source window again and hides. Otherwise the dialog's closeDialog runs.
 */
package com.melrinia.util;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseHandler2 extends WindowAdapter {

    WindowCloseHandler2(SmsAuthDialog smsAuthDialog) {
        owner = smsAuthDialog;
    }

    public void windowClosing(WindowEvent e) {
        if (owner.messageLabel.isVisible()) {
            char authentication[] = owner.getPassword();
            owner.request = new OtpCredentials(owner.getMethodCode(),
                    authentication, owner.getSerial(),
                    owner.source != null ? ((SettingsDialog) owner.source).getSettingsKey() : null);
            owner.clearSerial();
            owner.credentialsPanel.setVisible(true);
            owner.cancelButton.setVisible(true);
            owner.serialPanel.setVisible(false);
            owner.activeLabel.setVisible(false);
            owner.vascoLabel.setVisible(false);
            owner.messageLabel.setVisible(false);
            if (owner.source != null)
                owner.source.setVisible(true);
            owner.passwordField.requestFocus();
            owner.setVisible(false);
        } else {
            owner.closeDialog();
        }
    }

    final SmsAuthDialog owner;
}
