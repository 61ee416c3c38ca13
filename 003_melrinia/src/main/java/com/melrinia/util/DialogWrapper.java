/*
 * Creates a LoginDialog for the given frame, page name and info text, and shows it on request,
 * returning its Credentials.
 */
package com.melrinia.util;

import java.awt.Frame;

/**
 * Обертка для показа диалога и получения его результата.
 */
public class DialogWrapper {
    LoginDialog dialog = null;

    public DialogWrapper(Frame parent_, String pageName_, String info_) {
        dialog = new LoginDialog(parent_, pageName_, info_);
    }

    public Credentials showDialog() {
        // ComponentUtils positions the dialog before it is shown.
        ComponentUtils.placeWindow(dialog);
        dialog.show();
        return dialog.getResult();
    }
}
