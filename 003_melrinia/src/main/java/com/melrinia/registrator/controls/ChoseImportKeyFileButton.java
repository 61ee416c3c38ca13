/*
 * Fills the import table with the keys of a file key container chosen by the user. The inherited
 * action writes the path into ImportFileName. The table is then cleared, the container is opened
 * from that path, and one row is added per key with its name and string id. Finally the path is
 * saved as storage_path in client info, and the owner is told to update its buttons.
 */
package com.melrinia.registrator.controls;

import com.melrinia.awtx.LabeledItem;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.primitives.FormField;
import com.melrinia.registrator.primitives.StorageTable;
import com.melrinia.security.ApplicationException;
import com.melrinia.security.KeyStorageException;
import com.melrinia.security.file.FileStorage;
import com.melrinia.security.file.FileStorageLoader;

import java.awt.event.ActionEvent;
import java.util.Enumeration;

/**
 * Кнопка выбора файла импортируемого ключевого контейнера; заполняет таблицу ключей из выбранного файла.
 */
public class ChoseImportKeyFileButton extends ChoseFileButton {
    @Override
    public String[] getControlNames() {
        return new String[]{"ImportFileName",
                            "ImportTable"};
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        super.actionPerformed(actionEvent);

        StorageTable storageTable = (StorageTable)this.getOwner().getControl(this.getControlNames()[1]);
        FormField formField = (FormField)this.getOwner().getControl(this.getControlNames()[0]);
        FileStorage keyStorage = null;
        // The table is cleared before the path check, so a cancelled dialog leaves it empty.
        storageTable.clearRows();
        try {
            String storagePath = (String) formField.getValue2();
            if (storagePath == null || "".equals(storagePath)) {
                return;
            }
            keyStorage = FileStorageLoader.getFileStorage(storagePath, null);
        }
        catch (KeyStorageException keyStorageException) {
            keyStorageException.printStackTrace();
            // An unreadable container is reported to the user, and storage_path is not updated.
            new ApplicationException(keyStorageException).show(this.getButton());
            return;
        }
        // Names and ids are walked in step, so the id list must have at least as many entries as
        // the name list, or nextElement throws NoSuchElementException.
        Enumeration keyNames = keyStorage.getKeyNames().elements();
        Enumeration keyIds = keyStorage.getStringKeyIds().elements();
        while (keyNames.hasMoreElements()) {
            // Rows get empty label text; the name and id travel only as attributes.
            LabeledItem labeledItem = new LabeledItem("",
                                                      "");
            labeledItem.setAttribute("Name", keyNames.nextElement());
            labeledItem.setAttribute("Id", keyIds.nextElement());
            storageTable.setValue(labeledItem);
        }
        RegistrationHelper.getClientInfo().setValue("storage_path", (String)formField.getValue2(), "String");
        this.getOwner().updateButtons();
    }
}
