/*
 * Button that opens an AccountRenameDialog, passing itself, the wizard frame and a localized
 * title; it uses a plain JButton and needs register to hook its click.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;

public class RenameToken extends BaseControl {

    private JButton button = new JButton();

    @Override
    public AbstractButton getButton() {
        return button;
    }

    @Override
    public void actionPerformed(ActionEvent ev) {

        new AccountRenameDialog(
                this, WizardFrame.getFrame(), Scenario.getInstance().getLocalizedString("usbtoken_change_alias_dialog"));

    }//actionPerformed
}
