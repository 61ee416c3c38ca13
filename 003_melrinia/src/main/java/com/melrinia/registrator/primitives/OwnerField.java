/*
 * Required, read-only field showing the certificate owner from client info; it saves nothing.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.RegistrationHelper;

public class OwnerField extends TextField {

    public OwnerField () {}

    @Override
    public void saveValue() {}

    @Override
    public void loadValue(){
        setRequired(true);
        super.loadValue();
        this.setEditable(false);
        // Resets to empty first, so a missing or empty owner leaves the field invalid.
        this.setValue("");

        String owner = (String) RegistrationHelper.getClientInfo().getValue("certOwner");

        if(owner!=null && !"".equals(owner)) {
            this.setValue(owner);
        }
    }   //loadValue()

    @Override
    public boolean isValid(){
        return !("".equals(getValue2()));
    }
}
