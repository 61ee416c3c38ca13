/*
 * Save step for checking the password of a file keystore. It calls the inherited checkPassword,
 * stores the keystore path and key alias in the client info, and runs submit with the key check
 * action set to "TEST_OPEN_KEY". The buildRequest override hands each child of the request to the
 * scenario as a "TestKey" content holding key id, message and signature.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.document.DefaultContent;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.Scenario;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.file.FileStorage;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.XmlElement;

import java.util.Iterator;

public class CheckPasswordField extends TestKey {
     @Override
     public void saveValue() {
        checkPassword();
        // The action is "TEST_OPEN_KEY" only around submit and is set back to "TEST_KEY"
        // afterwards; if submit throws, that reset and the path clearing are skipped.
        RegistrationHelper.setKeyCheckAction("TEST_OPEN_KEY");
        ConfigEntry keystore = RegistrationHelper.getClientInfo();
        // The cast requires the private key's storage to be a FileStorage; any other storage type
        // throws ClassCastException here.
        keystore.setValue(
            "keystore_path",
            ((FileStorage)CryptoHelper.getPrivateKey().getKeyStorage()).getKeystorePath(),
            "String"
        );
        keystore.setValue("key_alias", CryptoHelper.getPrivateKey().getName(), "String");
        CryptoHelper.getInstance().freeze();
        submit();
        RegistrationHelper.setKeyCheckAction("TEST_KEY");
        // Once submit returns, the stored keystore path is blanked again.
        RegistrationHelper.getClientInfo().getFields().set("keystore_path", "", "String");
    }

    @Override
    protected XmlElement buildRequest(){
        XmlElement xmlElements = super.buildRequest();
        for (Iterator iterElements=xmlElements.getChildren().iterator(); iterElements.hasNext();) {
            XmlElement element = (XmlElement) iterElements.next();
            DefaultContent content = new DefaultContent("TestKey");
            content.add("KEY_ID", (String)element.getValue("identificator"));
            content.add("MESSAGE", (String)element.getValue("message"));
            content.add("SIGNATURE", (String)element.getValue("signature"));
            // setCurrentContent is called once per child in order, so the last call carries the
            // final child's values.
            Scenario.setCurrentContent(content);
        }
        return xmlElements;
    }
}
