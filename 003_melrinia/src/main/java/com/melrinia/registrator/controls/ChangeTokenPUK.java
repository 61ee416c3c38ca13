/*
 * Variant of the PIN button that opens the same dialog in mode 1, the PUK_MODE value, and adds
 * ChangeTokenPUK to its control names.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.AppConfig;
import com.melrinia.registrator.WizardFrame;

import java.awt.event.ActionEvent;

public class ChangeTokenPUK extends ChangeTokenPIN {
    @Override
    public void register() {
        super.register();
        // When the device reports no PUK code, the control registered as ChangeTokenPUK is
        // disabled after the base registration has run.
        if (!AppConfig.getLoginContext2().getDevice().hasPUKCode()) {
            BaseControl changeTokenPUK = (BaseControl)this.getOwner().getControl("ChangeTokenPUK");
            changeTokenPUK.setButtonEnabled(false);
        }
    }

    @Override
    public String[] getControlNames() {
        return new String[]{"RenameToken",
                            "PrintTokenButton",
                            "ChangeTokenPIN",
                            "ChangeTokenPUK"};
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        new ChangePinDialog(this, WizardFrame.getFrame(), 1);
    }
}
