package com.melrinia.registrator.primitives;

import com.melrinia.util.AliasTextField;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;
import com.melrinia.security.KeyStorageHelper;

import java.util.Enumeration;

import javax.swing.JOptionPane;

/**
 * The component of the Key Manager Wizards for generating a file-based key.
 * The user must specify a key alias for it.
 */
public class KeyAliasField extends TextField {
   /**
    * Specifies a key alias in the appropriated field
    */
    @Override
    public void saveValue () {
        // The trimmed alias is used both for the check and for what is stored.
        String keyAlias = ((AliasTextField) getComponent()).getText().trim();

        // Only when the alias is new or the user agrees to replace it: the old key is deleted, key
        // value "0" is cleared and the alias is saved. On refusal nothing changes.
        if (isAliasUnique(keyAlias)) {
            KeyStorageHelper.getInstance().getKeyStorage().deleteKeyByName(keyAlias);
            Scenario.getInstance().setKeyValue("0", null);
            RegistrationHelper.getClientInfo().setValue("key_alias", ((AliasTextField) getComponent()).getText().trim(), "String");
        }
    }

 /**
  * Ensures that there is no private key with the same name,
  * unless the user agrees to replace it
  */
    protected boolean isAliasUnique (String keyAlias) {

        // Compares against every stored key name; the user is asked for each match, and one
        // refusal returns false.
        for  (Enumeration i = KeyStorageHelper.getInstance().getKeyStorage().getKeyNames().elements(); i.hasMoreElements(); ) {
           if (keyAlias.equals(i.nextElement())) {
               if (WizardFrame.askYesNo(Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
                   Scenario.getInstance().getLocalizedString("key_manager_error_key_whith_alias") +
                   " " + keyAlias + " " +
                   Scenario.getInstance().getLocalizedString("key_manager_error_already_contented")
                   ) != JOptionPane.YES_OPTION) {
                   return false;
               } //if
           } // if
        } //for

        return true;
    } //isAliasUnique()
}
