/*
 * Handles picking the first storage file. After the base handler runs, it loads the file named in
 * the first name field into the shared KeyStorageHelper and lists each key's name and id in the
 * first table. It then enables the print, remove, change-password and change-alias buttons when
 * either table has rows. The copy button is enabled only when both tables have rows.
 */
package com.melrinia.registrator.controls;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.primitives.FormField;
import com.melrinia.registrator.primitives.StorageTable;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.file.FileStorage;
import com.melrinia.security.file.FileStorageLoader;

import java.awt.event.ActionEvent;
import java.util.Enumeration;

public class FirstChooseFileButton extends ChoseFileButton{
    
    
    @Override
    public String[] getControlNames() {
        // Order matters: index 0 is the file name field, 1 the first table and 2 the second table,
        // as actionPerformed uses them.
        return new String[]{
          "FirstFileName","FirstStorageTable","SecondStorageTable","PrintStorageButton", "RemoveKeyButton", "CopyKeyButton", "ChangePasswordButton", "ChangeAliasButton"
        };
    }
    
    
    
    @Override
    public void actionPerformed(ActionEvent evt) {
        super.actionPerformed(evt);
        
        Scenario wiz = Scenario.getInstance();
        StorageTable first = (StorageTable) getOwner().getControl(getControlNames()[1]);
        FormField name = (FormField) getOwner().getControl(getControlNames()[0]);
        // The table is cleared before loading, so an empty name or a failed load leaves it empty.
        first.clearRows();
        
        try {
            String fileName = (String) name.getValue2();
            if (null == fileName || "".equals(fileName)) {
                // With no file name, the method returns before touching the helper or the button
                // states.
                return;
            }
            FileStorage fs = FileStorageLoader.getFileStorage(fileName, null);
            // Rebinding the helper makes this file the storage that later key actions work on.
            KeyStorageHelper.getInstance().init(fs);
        } catch (Exception ex) {
            // Any load failure is reported to the user as not a storage.
            ex.printStackTrace();
            WizardFrame.showWarning(wiz.getLocalizedString("error"), wiz.getLocalizedString("error_not_a_storage"));
            return;
        }
        
        Enumeration names = KeyStorageHelper.getInstance().getKeyStorage().getKeyNames().elements();
        Enumeration ids = KeyStorageHelper.getInstance().getKeyStorage().getStringKeyIds().elements();

        // Names and ids are walked in step, so the id list must hold at least as many entries as
        // the name list; each pair becomes one row.
        while (names.hasMoreElements()) {
            LabeledItem li = new LabeledItem("","");
            li.setAttribute("Name", names.nextElement());
            li.setAttribute("Id", ids.nextElement());
            first.setValue(li);
        }
        

        // The second table is read only to decide the button states: for example, keys in the
        // first table and an empty second table enable every button but copy.
        StorageTable second = (StorageTable) getOwner().getControl(getControlNames()[2]);

        ((PrintStorageButton) getOwner().getControl("PrintStorageButton")).setButtonEnabled(first.hasRows() || second.hasRows());
        ((RemoveKeyButton) getOwner().getControl("RemoveKeyButton")).setButtonEnabled(first.hasRows() || second.hasRows());
        ((CopyKeyButton) getOwner().getControl("CopyKeyButton")).setButtonEnabled(first.hasRows() && ((StorageTable) getOwner().getControl(getControlNames()[2])).hasRows());
        ((ChangePasswordButton) getOwner().getControl("ChangePasswordButton")).setButtonEnabled(first.hasRows() || second.hasRows());
        ((ChangeAliasButton) getOwner().getControl("ChangeAliasButton")).setButtonEnabled(first.hasRows() || second.hasRows());

    }
    
}
