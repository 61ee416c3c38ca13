/*
 * Renames the key in the active file key storage after its password is confirmed, then redraws the
 * key table. The steps run in a fixed order: open the storage, check that it is writable, ask for
 * the password and alias, verify the password, reject a taken alias, and only then rename, re-date
 * and store the key.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.primitives.StorageTable;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.PrivateKey;

import java.awt.event.ActionEvent;

/**
 * Диалог смены имени ключа.
 */
public class ChangeAliasButton extends AdminKey {
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        StorageTable storageTable = openActiveStorage();
        if (storageTable == null)
            return;
        checkKeystoreWritable();

        ChangeAliasDialog changeAliasDialog = new ChangeAliasDialog(this, WizardFrame.getFrame(), Scenario.getInstance().getLocalizedString("key_manager_change_alias_dialog"));
        if (changeAliasDialog.getPassword() == null)
            return;

        try {
            // Any exception during the password check ends the action silently, with the key
            // unchanged.
            if (!checkKeyPassword(storageTable, changeAliasDialog.getPassword()))
                return;
        }
        catch (Exception e) {
            return;
        }

        String newAlias = changeAliasDialog.getAlias();
        if (isAliasTaken(newAlias))
            return;

        // The rename applies to the key CryptoHelper currently returns, and it is stamped with the
        // scenario date before store.
        PrivateKey privateKey = CryptoHelper.getPrivateKey();
        privateKey.setName(newAlias);
        privateKey.setDate(Scenario.getInstance().getDate());
        privateKey.store();

        fillKeyTable(storageTable);
    }
}
