/*
 * Form button that copies the entered MFO value, account number and selected currency into the
 * accounts table. It starts disabled. When pressed, it can first run an account checksum check,
 * then adds the row, clears the account field, refreshes the owner's buttons and enables the
 * RemoveAccount control.
 */
package com.melrinia.registrator.controls;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.primitives.AccountField;
import com.melrinia.registrator.primitives.AccountsTable;
import com.melrinia.registrator.primitives.ComboBox;
import com.melrinia.registrator.primitives.FormField;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;

/**
 * Кнопка добавления счета в таблицу счетов.
 */
public class AddAccountButton extends BaseControl {
    private JButton button = new JButton();

    @Override
    public String[] getControlNames() {
        return new String[]{"MFO", "Accounts", "Account"};
    }

    @Override
    public void register() {
        super.register();

        // Disabled until the owner's button refresh enables it.
        setButtonEnabled(false);
    }

    public void actionPerformed(ActionEvent e) {
        AccountsTable list = (AccountsTable) getOwner().getControl("Accounts");
        FormField mfo = (FormField) getOwner().getControl("MFO");
        AccountField account = (AccountField) getOwner().getControl("Account");
        ComboBox combo = (ComboBox) getOwner().getControl("Currency");

        // Runs the checksum check only when this init property is exactly "true"; the MFO display
        // text is passed to validateChecksum.
        String flag = (String) RegistrationHelper.getInitProperty("haron.check_account");
        if (flag != null && "true".equals(flag)) {
            account.validateChecksum(((LabeledItem) mfo.getValue2()).getDisplayText());
        }

        // Column order is MFO, account, currency; the values are read before the account field is
        // cleared.
        list.addRow(new Object[]{mfo.getValue2(), account.getValue2(), combo.getValue2()});

        // Only the account is cleared, so several accounts can be added under the same MFO and
        // currency.
        account.setValue("");

        getOwner().updateButtons();

        RemoveAccountsButton removeButton = (RemoveAccountsButton) getOwner().getControl("RemoveAccount");
        // After the first added row, removing becomes possible.
        removeButton.setButtonEnabled(true);
    }

    @Override
    public AbstractButton getButton() {
        return button;
    }
}
