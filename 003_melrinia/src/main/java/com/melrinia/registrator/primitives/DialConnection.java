/*
 * Invisible form field with no value. On save it opens a connection dialog while a
 * ConnectionChecker runs on its own thread, and it throws if the checker reports no connection.
 * When AppConfig has dial-up disabled, saving does nothing.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.AppConfig;
import com.melrinia.registrator.ConnectionChecker;
import com.melrinia.registrator.ConnectionDialog;
import com.melrinia.util.ComponentUtils;

import javax.swing.JComponent;
import javax.swing.JLabel;

public class DialConnection extends FormField {
    private JComponent label = new JLabel();

    public DialConnection() {
        label.setVisible(false);
    }

    @Override
    public Object getValue2() {
        return null;
    }

    @Override
    public void setValue(Object o) {
    }

    @Override
    public JComponent getComponent() {
        return label;
    }

    @Override
    public void loadValue() {
    }

    @Override
    public void saveValue() {
        if (!AppConfig.isDialupEnabled()) {
            return;
        }

        ConnectionDialog dialog = new ConnectionDialog();
        ComponentUtils.placeWindow(dialog);

        ConnectionChecker checker = new ConnectionChecker(dialog);
        new Thread(checker).start();
        // isConnected is read only after show returns.
        dialog.show();
        
        if( !checker.isConnected() ) {
            // The message is the key "connection_not_established", and the throw stops the save.
            throw new IllegalArgumentException("connection_not_established");
        }
    }
}
