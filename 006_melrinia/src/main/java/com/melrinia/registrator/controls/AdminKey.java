/*
 * Base for key-management buttons that work on one of two key storage tables on a form.
 * promptForKeyTable chains the steps. First, selectAndInitStorage picks the table holding a
 * selection and installs the key file named beside it into the global key storage helper. Then a
 * password is asked for, the private key is loaded into the global crypto helper, and a signed
 * test request is sent over a short session. fillKeyTable, isAliasTaken and checkKeystoreWritable
 * read that globally installed storage, so selectAndInitStorage has to run before them.
 */
package com.melrinia.registrator.controls;

import com.melrinia.util.XmlElement;
import com.melrinia.support.BankUtils;
import com.melrinia.registrator.MessageDialogs;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.ClientSession;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.primitives.Primitive;
import com.melrinia.registrator.primitives.StorageTable;
import com.melrinia.awtx.ListItem;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.file.FileStorage;
import com.melrinia.security.file.FileStorageLoader;

import java.io.File;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.JButton;

/**
 * Базовый класс для введения для администраторских хранилищ
 */
public abstract class AdminKey extends FormControl {

    protected JButton button = new JButton();

    @Override
    public AbstractButton getButton() {
        return button;
    }

    @Override
    public void resetButton() {
        super.resetButton();
        setButtonEnabled(false);
    }

    protected String getFirstKeyName() {
        // Runs the whole selection again, so it re-installs the key storage and shows the
        // choose-key error when nothing is selected. It returns an empty string in that case,
        // otherwise the Name field of the first selected item.
        StorageTable tbl = selectAndInitStorage();
        if (tbl == null) {
            return "";
        } else {
            return (String)tbl.getSelectedItems()[0].getField("Name");
        }
    }

    protected XmlElement buildKeyTestRequest() {
        // Signs a freshly allocated 32-byte array with the key held by the crypto helper, so it
        // must run after checkKeyPassword has installed that key. The message and signature go in
        // hex together with the key pair id.
        byte[] message = new byte[32];
        byte[] signature = CryptoHelper.getPrivateKey().getSignEngine().
                           sign(message);
        XmlElement request = new XmlElement();
        request.setName("Client");
        XmlElement testKey = new XmlElement();
        testKey.setName("TestKey"); // NOI18N
        testKey.setAttribute("identificator", CryptoHelper.getPrivateKey().
                        getStringKeypairId()); // NOI18N
        testKey.setAttribute("message", BankUtils.toHex(message)); // NOI18N
        testKey.setAttribute("signature", BankUtils.toHex(signature)); // NOI18N
        request.addChild(testKey);
        return request;
    }

    protected StorageTable getFirstStorageTable() {
        return (StorageTable) getForm().
               getPrimitive("FirstStorageTable");
    }

    protected StorageTable getSecondStorageTable() {
        return (StorageTable) getForm().
                getPrimitive("SecondStorageTable");
    }
    
    private int getActiveTableIndex() {
        // The first table wins when both tables hold a selection; 0 means neither table has one.
        if (getFirstStorageTable().hasSelection()) {
            return 1;
            
        } else if (getSecondStorageTable().hasSelection()) {
            return 2;
        } else {
            return 0;
        }        
    }
    
    protected boolean checkKeyPassword(StorageTable storageTable, char[] password) {
            // Replaces the globally held private key before connecting, because the test request
            // built below signs with whatever key is installed there.
            CryptoHelper.setPrivateKey(
                       KeyStorageHelper.getInstance().getKeyStorage().
                       getPrivateKey( (String)storageTable.getSelectedItems()[0].
                                     getField("Name"),
                       password));
            // If the connection fails, the method returns false without sending the request.
            if (!ClientSession.connect()) {
                return false;
            }
            try {
                return RegistrationHelper.registerClientByKey(
                        buildKeyTestRequest());
            } finally {
                // Disconnects even when registration throws, so no session is left open after a
                // check.
                ClientSession.disconnect();
            }  
    }
    
    protected StorageTable selectAndInitStorage() {
        StorageTable tbl;
        Primitive filenameTxtDev;
        switch (getActiveTableIndex()) {
            case 1:
                tbl = getFirstStorageTable();
                filenameTxtDev = (Primitive) getForm().
                     getPrimitive("FirstFileName");
                break;
            case 2:
                tbl = getSecondStorageTable();
                filenameTxtDev = (Primitive) getForm().
                     getPrimitive("SecondFileName");
                break;
            default:
               MessageDialogs.showError(Scenario.getInstance().getString("key_manager_error_attention"),
                                       Scenario.getInstance().getString("key_manager_error_choose_key"));
               return null;
        }
        // The key file path comes from the file-name field paired with the chosen table, and the
        // loaded storage is installed globally for the later helper calls.
        FileStorage fileStorage = FileStorageLoader.getFileStorage((String)filenameTxtDev.getValue(), null);
        KeyStorageHelper.getInstance().init(fileStorage);       
        return tbl;
    }
    
    protected StorageTable promptForKeyTable() {
        StorageTable tbl = selectAndInitStorage();
        if (tbl == null) {
            return null;
        }
        KeyPasswordDialog  dnPwd=new KeyPasswordDialog(MessageDialogs.getMainFrame(),
                                                      Scenario.getInstance().getString("key_manager_" + getActionName() + "_dialog"),
                                                      getFirstKeyName(),
                                                      getForm().getFormContext());
        // A null password stops the flow before any key is loaded.
        char[] password=dnPwd.getPassword();
        if (password == null) {
            return null;
        }
        try {
            if (checkKeyPassword(tbl, password))
                return tbl;
            else 
                return null;
        } catch (Exception e) {
            // Any exception while loading the key or contacting the server is printed and returned
            // as null, the same result as a failed check.
            e.printStackTrace();
            return null;
        }
    }    

    protected void fillKeyTable(StorageTable tbl) {
        Enumeration keyAliases = KeyStorageHelper.getInstance().
                                 getKeyStorage().
                                 getKeyNames().elements();
        Enumeration keyIds = KeyStorageHelper.getInstance().
                             getKeyStorage().getStringKeyIds().
                             elements();
        // Names and ids are paired by position, so both lists must have the same length and order.
        // The table is cleared first so that repeated fills do not pile up rows.
        tbl.clear();

        while (keyAliases.hasMoreElements()) {
            ListItem listItem = new ListItem("", "");
            listItem.setField("Name", keyAliases.nextElement());
            listItem.setField("Id", keyIds.nextElement());
            tbl.addItem(listItem);
        }        
    }
    
    protected boolean isAliasTaken(String alias) {
        Enumeration keyAliases = KeyStorageHelper.getInstance().
                                 getKeyStorage().
                                 getKeyNames().elements();
        while (keyAliases.hasMoreElements()) {
            // Returns true only for a matching alias whose confirmation dialog answers something
            // other than 0. An answer of 0 lets the loop continue, so an accepted duplicate ends
            // in false.
            if (alias.equals(keyAliases.nextElement())) {
                if (MessageDialogs.showConfirm(Scenario.getInstance().getString("key_manager_error_attention"),
                            Scenario.getInstance().getString("key_manager_error_key_whith_alias") + " "+alias
                             +" "+Scenario.getInstance().getString("key_manager_error_already_contented")) != 0) {
                    return true;
                }
            }
        }
        return false;
    }   
    
    protected void checkKeystoreWritable() {
        File file=new File(KeyStorageHelper.getInstance().getFileStorage().getKeystorePath());
        // A keystore file that does not exist yet passes. Only an existing file that cannot be
        // written shows the error and aborts the caller with IllegalArgumentException.
        if (file.exists()&&!file.canWrite()) {
            MessageDialogs.showError(Scenario.getInstance().getString("error"),
                                    Scenario.getInstance().getString("read_only_file"));
            throw new IllegalArgumentException("file readOnly");
        }
    }
    
}
