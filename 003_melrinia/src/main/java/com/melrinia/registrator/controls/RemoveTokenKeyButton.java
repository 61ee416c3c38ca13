/*
 * Button that deletes a key from a token device after the user confirms the deletion and logs in
 * with that key. register hides the button on devices that cannot hold many keys; otherwise it
 * enables the button when the selected token table has rows. actionPerformed finds the first
 * selected row's key by its id in the login context's key list, then refreshes the table and the
 * dependent buttons.
 */
package com.melrinia.registrator.controls;

import com.melrinia.awtx.MessageDialog;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.AppConfig;
import com.melrinia.registrator.primitives.StorageTokenTable;
import com.melrinia.security.token.DevicePrivateKey;
import com.melrinia.security.token.LoginContext;

import java.awt.event.ActionEvent;
import java.text.MessageFormat;

public class RemoveTokenKeyButton extends AdminTokenKey {

    @Override
    public void register() {

        // super.register runs first, so the listener is attached even when the button is hidden
        // afterwards.
        super.register();
        LoginContext logonContext = AppConfig.getLoginContext2();
        if (!logonContext.getDevice().canContainManyKeys()) {
            setButtonVisible(false);
            return;
        }//if

        StorageTokenTable table = getSelectedTokenTable();
        if (null == table) return;

        setButtonEnabled(table.hasRows());

    }


    @Override
    public void actionPerformed(ActionEvent ev) {


        StorageTokenTable table = getSelectedTokenTable();
        if (null == table) return;


        com.melrinia.awtx.LabeledItem[] items = table.getSelectedRows();

        if (items.length == 0) {
            WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
                    Scenario.getInstance().getLocalizedString("key_manager_error_choose_key"));
            return;
        }
        {
            // Only the first selected row counts: with the rows for ids 5 and 7 selected, key 5 is
            // the one offered. The id attribute must hold a decimal long.
            long id = Long.parseLong((String) items[0].getAttribute("id"));

            LoginContext logonContext = AppConfig.getLoginContext2();
            DevicePrivateKey keys[] = logonContext.getPrivateKeyList();

            if (null == keys) {
                // With no key list, the table is refilled from null and nothing is deleted.
                fillTokenTable(table, keys);
                return;
            }

            for (int i = 0; i < keys.length; i++) {

                if (keys[i].getKeypairId() == id) {


                    int option = MessageDialog.showConfirmDialog(
                            getButton(), Scenario.getInstance().getLocalizedString("error_attention"),
                            MessageFormat.format(Scenario.getInstance().getLocalizedString("warn_delete_key"), new Long(keys[i].getKeypairId()).toString()),
                            3, 1);
                    if (option == javax.swing.JOptionPane.YES_OPTION) {

                        // A failed login stops here without deleting anything or refreshing the
                        // table.
                        if (!loginWithKey(keys[i])) return;

                        keys[i].delete();

                        fillTokenTable(table, logonContext.getPrivateKeyList());


                        ((PrintTokenButton) getOwner().getControl("PrintTokenButton")).setButtonEnabled(table.hasRows());
                        ((RemoveTokenKeyButton) getOwner().getControl("RemoveTokenKeyButton")).setButtonEnabled(table.hasRows());
                        ((ChangeTokenAliasButton) getOwner().getControl("ChangeTokenAliasButton")).setButtonEnabled(table.hasRows());

                    }//if
                    // The loop stops at the first matching id whether or not the user agreed. If
                    // no id matches, nothing happens.
                    break;
                }//if

            }//for

        }//block

    }//actionPerformed


}
