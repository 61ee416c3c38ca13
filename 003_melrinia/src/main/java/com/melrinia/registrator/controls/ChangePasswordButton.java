/*
 * Changes the password of the key in the active file key storage, and also acts as a validation
 * host that collects value formatters. actionPerformed opens the storage, checks that it is
 * writable, and asks for the current and new passwords. It then verifies the current one, re-keys,
 * re-dates and stores the key, and reports success.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.primitives.StorageTable;
import com.melrinia.registrator.validators.ValidationHost;
import com.melrinia.registrator.validators.ValueFormatter;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.PrivateKey;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * Смена пароля на ключ.
 */
public class ChangePasswordButton extends AdminKey implements ValidationHost {
    /**
     * Holds formatters in the order they were added; format2 consults them in that order.
     */
    private ArrayList validators = new ArrayList();
    int minLength = 6;

    @Override
    public void addFormatter(ValueFormatter valueFormatter) {
        this.validators.add(valueFormatter);
    }

    @Override
    public void removeFormatter(ValueFormatter valueFormatter) {
        this.validators.remove(valueFormatter);
    }

    /**
     * Returns the first non-null message, so the earliest-added failing formatter wins. For
     * example, if the first formatter returns null and the second returns "too short", the result
     * is "too short". A result of null means every formatter passed or none was added.
     */
    @Override
    public String format2(Object value) {
        Object[] formatters = this.validators.toArray();
        for (int i = 0; i < formatters.length; ++i) {
            String message;
            if ((message = ((ValueFormatter)formatters[i]).format(value)) == null) continue;
            return message;
        }
        return null;
    }

    /**
     * Stores the given number in minLength, which starts at 6.
     */
    @Override
    public void setErrorLevel(int n) {
        this.minLength = n;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        StorageTable storageTable = this.openActiveStorage();
        if (storageTable == null)
            return;

        checkKeystoreWritable();

        PasswordChangeDialog passwordChangeDialog = new PasswordChangeDialog(this, WizardFrame.getFrame(), Scenario.getInstance().getLocalizedString("key_manager_change_password_dialog"));

        // A null current password ends the action before any check or change.
        if (passwordChangeDialog.getCurrentPassword() == null)
            return;

        try {
            if (!this.checkKeyPassword(storageTable, passwordChangeDialog.getCurrentPassword()))
                return;
        }
        catch (Exception e) {
            // A failing check is printed to the error stream and ends the action, leaving the
            // password unchanged.
            e.printStackTrace();
            return;
        }

        PrivateKey privateKey = CryptoHelper.getPrivateKey();
        privateKey.changePassword(passwordChangeDialog.getCurrentPassword(), passwordChangeDialog.getNewPassword());
        privateKey.setDate(Scenario.getInstance().getDate());
        privateKey.store();

        WizardFrame.showInfo(Scenario.getInstance().getLocalizedString("key_manager_passwod_successfully_changed"), Scenario.getInstance().getLocalizedString("key_manager_passwod_successfully_changed"));
    }

}
