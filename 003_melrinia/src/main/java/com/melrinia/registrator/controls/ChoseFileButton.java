/*
 * Button that asks for a file with an AWT file dialog and writes the chosen path into the form
 * field named first in getControlNames. Subclasses override getControlNames, so this action writes
 * into whatever field they list first.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.primitives.FormField;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;

public class ChoseFileButton extends BaseControl {
    private JButton button = new JButton();

    @Override
    public String[] getControlNames() {
        return new String[]{"FileName"};
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        FileDialog fileDialog = new FileDialog(WizardFrame.getFrame(), Scenario.getInstance().getLocalizedString("choose_file"));
        fileDialog.setLocationRelativeTo(null);
        // FileDialog is modal, so show blocks until the user picks a file or cancels. A cancel
        // gives a null file and empties the field.
        fileDialog.show();
        FormField formField = (FormField) this.getOwner().getControl(this.getControlNames()[0]);
        if (fileDialog.getFile() != null) {
            // The stored path is the dialog's directory string joined directly to the file name.
            formField.setValue(fileDialog.getDirectory() + fileDialog.getFile());
        } else
            formField.setValue("");
    }

    @Override
	public AbstractButton getButton() {
        return this.button;
    }
}
