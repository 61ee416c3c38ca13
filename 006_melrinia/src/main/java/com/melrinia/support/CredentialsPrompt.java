/*
 * Wraps a credentials dialog: each request positions the dialog, shows it, then reads back the
 * credentials it collected.
 */
package com.melrinia.support;

import java.awt.Frame;

public class CredentialsPrompt {
    SmsAuthResources dialog;

    public CredentialsPrompt(Frame owner, String title, String msg) {
        dialog = new SmsAuthResources(owner, title, msg);
    }

    /**
     * Positioning runs before show so the dialog appears already placed; the result is read only
     * after show returns.
     */
    public Credentials requestCredentials() {
        WindowUtils.positionDialog(dialog);
        dialog.show();
        return dialog.getCredentials();
    }
}
