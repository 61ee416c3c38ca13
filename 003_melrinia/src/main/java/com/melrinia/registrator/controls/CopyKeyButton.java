/*
 * Copies the current private key from the unlocked storage into the file storage shown in the
 * other table. It temporarily switches the shared KeyStorageHelper singleton to the destination
 * storage and binds it back to the storage held before on each return. If the destination uses an
 * old format that cannot take new keys, the user may pick a new, not yet existing file instead.
 * chooseKeyStorageFile binds that file and its path is written into the chooser field.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.primitives.FormField;
import com.melrinia.registrator.primitives.StorageTable;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.KeyStorage;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.file.FileStorage;
import com.melrinia.security.file.FileStorageLoader;

import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JOptionPane;

public class CopyKeyButton extends AdminKey {
    
    public CopyKeyButton() {
    }
    
    @Override
    public void actionPerformed(ActionEvent ae) {
        // unlockKeyStorage yields the table of the storage the key comes from, or null when
        // unlocking did not go ahead, which ends the action.
        StorageTable master = unlockKeyStorage();
        if (master == null) return;

        StorageTable slave = getSecondStorageTable();
        String slaveName = "SecondFileName";
        FormField slaveChooser = (FormField) getOwner().getControl(slaveName);

        // The destination is whichever table is not the source: the second table by default, or
        // the first when the source is the second.
        if (master == slave) {
            slave = getFirstStorageTable();
            slaveName = "FirstFileName";
            slaveChooser = (FormField) getOwner().getControl(slaveName);
        }
        
        checkKeystoreWritable();
        // Remembered so the helper can be bound back to the source storage on every return below.
        KeyStorage initial = KeyStorageHelper.getInstance().getKeyStorage();
        
        
        String destStorageFile = (String) ((FormField) getOwner().getControl(slaveName)).getValue2();
        
        // The destination file name is read from the destination table's chooser field, and the
        // helper is switched to that storage.
        FileStorage toCopyTo = FileStorageLoader.getFileStorage(destStorageFile, null);
        KeyStorageHelper.getInstance().init(toCopyTo);
        
        
        // Called again now that the helper points at the destination.
        checkKeystoreWritable();

        // An old-format storage cannot take new keys: offer to create a new storage file instead
        if (!KeyStorageHelper.getInstance().getFileStorage().isInsertNewKeySupported()) {
            int res = WizardFrame.askYesNo(Scenario.getInstance().getLocalizedString("key_manager_error_attention"), Scenario.getInstance().getLocalizedString("key_manager_old_keystore_format"));
            if (res != JOptionPane.YES_OPTION) {
                KeyStorageHelper.getInstance().init(initial);
                return;
            }
            
            try { 
                String fileName = chooseKeyStorageFile();
                if (fileName == null) {
                    KeyStorageHelper.getInstance().init(initial);
                    return;
                }
                // The chosen path goes into the destination chooser; chooseKeyStorageFile has
                // already bound the helper to the new storage.
                slaveChooser.setValue(fileName);
            } catch (Exception ex) {
                ex.printStackTrace();
                KeyStorageHelper.getInstance().init(initial);
                return;
            }
        }
        
        // When isAliasTaken reports the key's name for the destination, the copy stops and the
        // source storage is restored.
        if (isAliasTaken(CryptoHelper.getPrivateKey().getName())) {
            KeyStorageHelper.getInstance().init(initial);
            return;
        }
        
        
        PrivateKey toCopy = CryptoHelper.getPrivateKey();
        
        // The key is written with the scenario's date, then the destination table is refilled so
        // it lists the new key.
        KeyStorageHelper.getInstance().getFileStorage().copyKeyToKeyStore(toCopy, Scenario.getInstance().getDate());
        
        fillKeyTable(slave);
        // Bind the helper back to the storage held before the copy, as the early returns above
        // also do.
        KeyStorageHelper.getInstance().init(initial);
    }
    
    
    /**
     * Asks for a file in which to create a new storage; returns its absolute path after binding
     * the helper to it, or null when the dialog is cancelled.
     */
    private String chooseKeyStorageFile() {
        FileDialog dialog = new FileDialog(WizardFrame.getFrame());
        dialog.setVisible(true);

        if (dialog.getFile() != null) {
            File toLoad = new File(dialog.getDirectory() + dialog.getFile());

            // The new storage must not overwrite an existing file; ask again
            if (toLoad.exists()) {
                WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
                                 Scenario.getInstance().getLocalizedString("key_manager_cannot_create_keystore"));
                // An existing file brings a warning, and the dialog is shown again through
                // recursion until the user picks a new name or cancels.
                return chooseKeyStorageFile();
            }
            
            FileStorage fs = FileStorageLoader.getFileStorage(toLoad.getAbsolutePath(), null);
            KeyStorageHelper.getInstance().init(fs);
            return toLoad.getAbsolutePath();
        }
        return null;
    }
}
