/*
 * Shows a service exception in a modal error box, titled from the bundle and placed over the
 * optional parent.
 */
package com.melrinia.ui;

import java.awt.Component;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

public class LoginErrorDialog {
    private Component parent;
    private ResourceBundle bundle = BundleLoader.loadBundle(getClass(), "rc/LoginExceptionDialog");

    public LoginErrorDialog() {
    }

    public LoginErrorDialog(Component c) {
        parent = c;
    }

    public void showError(ServiceException se) {
        // Для ошибки с кодом 8 убирается префикс "SERVER: "
        String msg = se.getMessage();
        // substring(7) keeps the space before the text, and trim then drops it.
        if (se.getErrorCode() == 8 && msg.startsWith("SERVER: ")) {
            msg = msg.substring(7).trim();
        }
        // The html wrapper makes JOptionPane render the message as HTML.
        msg = "<html>" + msg + "</html>";
        JOptionPane.showMessageDialog(parent, msg, bundle.getString("errorTitle"), JOptionPane.ERROR_MESSAGE);
    }
}
