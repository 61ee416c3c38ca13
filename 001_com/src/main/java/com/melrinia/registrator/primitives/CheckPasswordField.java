/*
 * Key test run as this field's validation: validateValue runs the TEST_OPEN_KEY step, records the
 * key's store path and alias, freezes the crypto helper, then runs the inherited test and the
 * TEST_KEY step. createTestResult also copies each result item into the scenario as a TestKey
 * record.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.common.VariableStore;
import com.melrinia.util.XmlElement;
import com.melrinia.document.DefaultContent;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.ScenarioRunner;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.file.FileStorage;

import java.util.Vector;

public class CheckPasswordField extends TestKey {
	
	@Override
	public void validateValue() {
        validateInput();

        ScenarioRunner.runStep("TEST_OPEN_KEY");

        // Path and alias are read after TEST_OPEN_KEY has run; the cast needs the private key's
        // storage to be a FileStorage, else a ClassCastException is thrown.
        VariableStore dict = ScenarioRunner.getVariables();
        dict.setVariable(
                "keystore_path",
                ((FileStorage) CryptoHelper.getPrivateKey().getKeyStorage())
                        .getKeystorePath(), "String"
        );
        dict.setVariable(
                "key_alias",
                CryptoHelper.getPrivateKey().getName(), "String"
        );

        CryptoHelper.getInstance().freeze();

        performTest();

        ScenarioRunner.runStep("TEST_KEY");
        // The global store's keystore_path is reset to an empty string once the TEST_KEY step
        // returns.
        ScenarioRunner.getVariables().getGlobalStore().set(
                "keystore_path", "",
                "String"
        );
	}

    @Override
    protected XmlElement createTestResult() {
        XmlElement result = super.createTestResult();
        Vector tagList= result.getChildren();
        for (int i = 0; i < tagList.size(); i++) {
            XmlElement xitemNode = (XmlElement) tagList
                    .get(i);
            DefaultContent newLine = new DefaultContent(
                    "TestKey");
            // Each record takes KEY_ID, MESSAGE and SIGNATURE from the identificator, message and
            // signature child texts; the result itself is returned unchanged.
            newLine.add(
                    "KEY_ID",
                    (String) xitemNode
                            .getChildText("identificator")
            );
            newLine.add(
                    "MESSAGE",
                    (String) xitemNode
                            .getChildText("message")
            );
            newLine.add(
                    "SIGNATURE",
                    (String) xitemNode
                            .getChildText("signature")
            );
            Scenario.addTestKeyContent(newLine);
        }
        return result;
    }

}
