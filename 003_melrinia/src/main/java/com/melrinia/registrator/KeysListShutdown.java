/*
 * Closes the wizard window and clears the shared frame. It then unfreezes the crypto helper and
 * runs the script that refills key information; failures are only printed.
 */
package com.melrinia.registrator;

import com.melrinia.ui.AppContext2;
import com.melrinia.security.CryptoHelper;

public class KeysListShutdown implements ActionCallback {
    @Override
    public void execute() {
        WizardFrame.frame.dispose();
        WizardFrame.frame = null;
        try {
            CryptoHelper.getInstance().unfreeze();
            AppContext2.invokeScript("keys_list.fill-keys-info", new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
