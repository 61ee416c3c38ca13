/*
 * A key data field for an INN that registers itself as a document listener. It is valid only when
 * the base check passes and the text is empty or at least 9 characters long, so "12345678" fails.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.util.AliasTextField;

public class INNKeyDataField extends KeyDataField {
    @Override
    public void setRequired(boolean required) {
        // флаг не используется, только подписываемся на изменения документа
        ((AliasTextField) getComponent()).getDocument().addDocumentListener(
                this);
    }

    @Override
    public boolean isValid() {
        String val = getValue2().toString();
        boolean inn = (val.equals("") || val.length() >= 9);
        return super.isValid() && inn;
    }
}
