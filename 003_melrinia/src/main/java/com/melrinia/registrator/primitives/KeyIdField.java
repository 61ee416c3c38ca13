/*
 * Clears the scenario contents, then shows the key value stored under this field type's key name,
 * if one exists.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.FieldTypeRegistry;
import com.melrinia.registrator.Scenario;

public class KeyIdField extends TextField {

    @Override
    public void loadValue() {
        Scenario sc = Scenario.getInstance();
        sc.clearContents();

        String keyParamName = sc.getKeyValue(FieldTypeRegistry.getType(getName3()).keyName);

        if (keyParamName != null) {
            setValue(keyParamName);
        }
    }
}
