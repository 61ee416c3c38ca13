/*
 * Button that opens the PIN change dialog for the token, passing mode 0, the value of PIN_MODE.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.WizardFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;

public class ChangeTokenPIN extends BaseControl {
    private JButton button = new JButton();
    /**
     * Dialog modes: 0 changes the PIN and 1 the PUK, as passed by this class and by
     * ChangeTokenPUK.
     */
    protected static final int PIN_MODE = 0;
    protected static final int PUK_MODE = 1;

    @Override
    public AbstractButton getButton() {
        return this.button;
    }

    @Override
    public String[] getControlNames() {
        return new String[]{"RenameToken",
                            "PrintTokenButton",
                            "ChangeTokenPIN"};
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        new ChangePinDialog(this, WizardFrame.getFrame(), 0);
    }
}
