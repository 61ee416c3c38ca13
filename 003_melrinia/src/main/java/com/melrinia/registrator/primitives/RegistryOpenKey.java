/*
 * Runs TestKey's save with the "std" crypto instance selected and CryptoHelper cleared, then
 * restores the previous instance. Only when that save returns normally does it go on. It then
 * records the new key pair id as "NEW_KEY_ID", loads key-change content and, for a
 * LoginStepShutdown handler, requires a new login.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.LoginStepShutdown;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.gepard.CryptoFactory;

public class RegistryOpenKey extends TestKey {

    public void saveValue() {
  	    String cryptoKey = CryptoFactory.getInstance().getType();
        CryptoFactory.useInstance("std");
        CryptoHelper.clear();
        try {
            super.saveValue();
        } finally {
            // Restores the previous instance even if super.saveValue throws.
            CryptoFactory.useInstance(cryptoKey);
        }

        Scenario.getCurrentContent().add("NEW_KEY_ID", String.valueOf(CryptoHelper.getPrivateKey().getKeypairId()));
        RegistrationHelper.loadKeyChangeContent(Scenario.getCurrentContent());

        if (WizardFrame.getShutdownHandler() instanceof LoginStepShutdown) {
            ((LoginStepShutdown) WizardFrame.getShutdownHandler()).setLoginRequired(true);
        }
    }

}
