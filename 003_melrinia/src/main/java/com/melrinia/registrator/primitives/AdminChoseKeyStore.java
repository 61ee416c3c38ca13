/*
 * Key store chooser that refuses a new token: it shows a "keystore is empty" warning and throws,
 * so the calling step cannot proceed.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;

public class AdminChoseKeyStore extends ChoseKeyStore {
    protected void onNewToken() {
        WizardFrame
                .showWarning(
                        Scenario.getInstance().getLocalizedString("error"),
                        Scenario.getInstance().getLocalizedString(
                                "keystore_is_empty"));
        throw new IllegalArgumentException("keystore_is_empty");
    }
}
