/*
 * Button that deletes the private key of an unlocked key storage, then refreshes the storage table
 * and the dependent buttons. It stops at once if unlockKeyStorage returns null, and it calls
 * checkKeystoreWritable before deleting.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.primitives.StorageTable;
import com.melrinia.security.CryptoHelper;

import java.awt.event.ActionEvent;

public class RemoveKeyButton extends AdminKey {

    @Override
    public String[] getControlNames() {
        return new String[]{"PrintStorageButton", "RemoveKeyButton", "CopyKeyButton", "ChangePasswordButton", "ChangeAliasButton", "FirstStorageTable", "SecondStorageTable"};
    }

    @Override
    public void actionPerformed(ActionEvent ev) {


        StorageTable table = unlockKeyStorage();
        if (null == table) return;


        checkKeystoreWritable();

        CryptoHelper.getPrivateKey().delete();

        fillKeyTable(table);

        PrintStorageButton prntBtn = (PrintStorageButton) getOwner().getControl("PrintStorageButton");

        // Each button is enabled from table.hasRows(), so deleting the last key disables all five,
        // this one included. Each named control must be held by the owner with the type it is cast
        // to here.
        prntBtn.setButtonEnabled(table.hasRows());
        ((RemoveKeyButton) getOwner().getControl("RemoveKeyButton")).setButtonEnabled(table.hasRows());
        ((CopyKeyButton) getOwner().getControl("CopyKeyButton")).setButtonEnabled(table.hasRows());
        ((ChangePasswordButton) getOwner().getControl("ChangePasswordButton")).setButtonEnabled(table.hasRows());
        ((ChangeAliasButton) getOwner().getControl("ChangeAliasButton")).setButtonEnabled(table.hasRows());
    }


}
