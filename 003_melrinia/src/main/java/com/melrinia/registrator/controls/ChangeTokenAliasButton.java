/*
 * Renames a key pair stored on a hardware token. register hides the button for devices that cannot
 * hold several keys, and otherwise enables it only when the token table has rows. actionPerformed
 * takes the first selected row and asks for a new alias. It then finds the key whose keypair id
 * matches the row's id attribute, renames and stores it, and refreshes the table.
 */
package com.melrinia.registrator.controls;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.registrator.AppConfig;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.primitives.StorageTokenTable;
import com.melrinia.security.ApplicationException;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.DevicePrivateKey;

import java.awt.event.ActionEvent;

/**
 * Смена имени ключа
 */
public class ChangeTokenAliasButton extends AdminTokenKey {
    @Override
    public void register() {
        super.register();
        // A device that cannot hold several keys gets no rename button at all, and the table check
        // is skipped.
        if (!AppConfig.getLoginContext2().getDevice().canContainManyKeys()) {
            this.setButtonVisible(false);
            return;
        }
        StorageTokenTable storageTokenTable = this.getSelectedTokenTable();
        if (storageTokenTable == null)
            return;
        this.setButtonEnabled(storageTokenTable.hasRows());
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        StorageTokenTable storageTokenTable = this.getSelectedTokenTable();
        if (storageTokenTable == null)
            return;

        LabeledItem[] arrlabeledItem = storageTokenTable.getSelectedRows();
        // Only the first selected row is used; when none is selected, a warning is shown and
        // nothing changes.
        if (arrlabeledItem.length == 0) {
            WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("key_manager_error_attention"), Scenario.getInstance().getLocalizedString("key_manager_error_choose_key"));
            return;
        }
        ChangeTokenAliasDialog changeTokenAliasDialog = new ChangeTokenAliasDialog(this, WizardFrame.getFrame(), Scenario.getInstance().getLocalizedString("key_manager_change_alias_dialog"));
        String newAlias = changeTokenAliasDialog.getAlias();
        if (newAlias == null)
            return;

        DevicePrivateKey[] arrdevicePrivateKey = AppConfig.getLoginContext2().getPrivateKeyList();
        // The row's id attribute must be a decimal long string; otherwise Long.parseLong throws
        // NumberFormatException before any key is touched.
        long l = Long.parseLong((String)arrlabeledItem[0].getAttribute("id"));


        // With no key list, the table is refilled from null and nothing is renamed.
        if (arrdevicePrivateKey == null) {
            this.fillTokenTable(storageTokenTable, arrdevicePrivateKey);
            return;
        }

        // Stops at the first matching keypair id. A DeviceException from setName or store is shown
        // to the user, and the table is still refilled afterwards.
        for (int i = 0; i < arrdevicePrivateKey.length; ++i) {
            if (arrdevicePrivateKey[i].getKeypairId() != l)
                continue;
            try {
                arrdevicePrivateKey[i].setName(newAlias);
                arrdevicePrivateKey[i].store();
            }
            catch (DeviceException e) {
                new ApplicationException(e).show(this.getButton());
            }
            break;
        }
        this.fillTokenTable(storageTokenTable, arrdevicePrivateKey);
    }
}
