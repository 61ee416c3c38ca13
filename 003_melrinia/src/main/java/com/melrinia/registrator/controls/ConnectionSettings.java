/*
 * Button that opens the connection settings by running the profile.show-impex-dialog script with
 * two null arguments. While the script runs, the documentBrowser resource entry's is-new-client
 * value is temporarily set to "1".
 */
package com.melrinia.registrator.controls;

import com.melrinia.ui.AppContext2;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.InterpreterException;
import com.melrinia.util.AppContext;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;

/**
 * Кнопка настроек соединения. При нажатии вызывает скрипт profile.show-impex-dialog.
 */

public class ConnectionSettings extends BaseControl {
    private String[] componentNames = new String[]{"DialConnection"};
    private JButton button = new JButton();

    @Override
    public String[] getControlNames() {
        return this.componentNames;
    }

    @Override
    public AbstractButton getButton() {
        return this.button;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        ConfigEntry resourcesConfig = AppContext.getInstance().lookup("resources").getEntry("documentBrowser");
        // The previous value, even if null, is saved so it can be put back afterwards.
        Object previousValue = resourcesConfig.getValue("is-new-client");
        resourcesConfig.setValue("is-new-client", "1", "string");
        try {
            AppContext2.invokeScript("profile.show-impex-dialog", new Object[]{null, null});
        }
        catch (InterpreterException e) {
            // A script failure is only printed, and the user sees no message.
            e.printStackTrace();
        }
        finally {
            // The value is restored in finally, so the temporary "1" does not outlive the call
            // whether the script returns or throws.
            resourcesConfig.setValue("is-new-client", previousValue, "string");
        }
    }

}
