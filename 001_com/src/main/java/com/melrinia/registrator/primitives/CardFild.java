/*
 * Card-number variant of the account field: it reuses the edit listeners so the page's
 * PAddCardButton is enabled from four characters on, and it skips validation.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.common.RestrictedTextField;

public class CardFild extends AccountField {

    @Override
    public void validateValue() {
    }

    @Override
    public void initialize() {
        ((RestrictedTextField) getComponent()).getDocument().addDocumentListener(this);
        super.initialize();

    }


    protected int getCardLength() {
        return 4;
    }

    @Override
    protected boolean isValueComplete(String number) {
        return number.length() >= 4;
    }

    @Override
    protected String getAddButtonName() {
        return "PAddCardButton";
    }
}
