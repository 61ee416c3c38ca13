package com.melrinia.registrator.primitives;

import com.melrinia.util.CharToken;
import com.melrinia.util.AliasTextField;
import com.melrinia.registrator.FieldTypeRegistry;
import com.melrinia.registrator.Scenario;

/**
 * The interface component for viewing and editing a certain part of the parameters
 * of the private key
 */

public class KeyDataField extends TextField {
    @Override
    public void loadValue () {
        // The token depends on whether a maximum length is set; zero means no length limit is
        // passed.
        CharToken ct;

        if (getMaxLength() == 0) {
            ct = new CharToken(getInitialText());
        } else {
            ct = new CharToken(getInitialText(), getMaxLength());
        } //if

        // The initial text, when not empty, is the set of characters allowed.
        ct.setInverted(!"".equals(getInitialText()));
        ((AliasTextField) getComponent()).setFormat(ct);

        // The key slot comes from the field type registered under getName3(); a null stored value
        // leaves the field as it is.
        String keyParamName = Scenario.getInstance().getKeyValue(FieldTypeRegistry.getType(getName3()).keyName);

        if (keyParamName != null) {
            setValue(keyParamName);
        } //if
    }

    @Override
    public void saveValue () {
        CharToken ct;

        if (getMaxLength() == 0) {
            ct = new CharToken(getInitialText());
        } else {
            ct = new CharToken(getInitialText(), getMaxLength());
        } //if

        ct.setInverted(!"".equals(getInitialText()));
        ((AliasTextField) getComponent()).setFormat(ct);

        // Writes the field text into the same key slot that loadValue reads.
        Scenario.getInstance().setKeyValue(FieldTypeRegistry.getType(getName3()).keyName, (String) getValue2());
    }
}
