/*
 * Agreement checkbox field whose requirement depends on its own name and on other wizard fields.
 * updateRequired recomputes the required flag in both loadValue and saveValue, and isValid uses
 * the flag left by the last of those calls. saveValue refuses an unchecked required box. It then
 * writes the outcome into Scenario key or client values, chosen by the field name through
 * FieldTypeRegistry.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.FieldTypeRegistry;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;

import javax.swing.JComponent;

public class PersDataAgreement extends FormField {

    private AgreementPanel agreementPanel = new AgreementPanel(this);
    private boolean required;

    public boolean isValid() {
        return agreementPanel.getValue() || !required;
    }

    public Object getValue2() {
        return agreementPanel.getValue();
    }

    public void setValue(Object value) {
        agreementPanel.setValue(value);
    }

    public JComponent getComponent() {
        return agreementPanel;
    }

    public void setText(String text) {
        agreementPanel.textArea.setText(text);
    }

    public void loadValue() {
        updateRequired();
    }

    public void saveValue() {
        Scenario scn = Scenario.getInstance();
        updateRequired();
        if (required && !agreementPanel.acceptBox.isSelected()) {
            WizardFrame.showWarning(scn.getLocalizedString("error"), scn.getLocalizedString("need_personal_data_agreement"));
            throw new IllegalArgumentException("need_personal_data_agreement");
        }
        
        // The "ClnPersDataAgreement" field also reaches the else branch below and sets its client
        // value to "1".
        if("ClnPersDataAgreement".equals(getName3()))
        {
          Scenario.getInstance().setKeyValue("12", "1");
          Scenario.getInstance().setWithKeyDefaults(true);
        }


        if ("KeyPersDataAgreement".equals(getName3())) {
            // The key agreement records "1" or "0" under the registry type's keyName and turns key
            // defaults on only when the box is checked.
            Scenario.getInstance().setKeyValue((FieldTypeRegistry.getType(getName3())).keyName, agreementPanel.getValue() ? "1" : "0");
            Scenario.getInstance().setWithKeyDefaults(agreementPanel.getValue());
        } else {
            Scenario.getInstance().setClientValue((FieldTypeRegistry.getType(getName3())).clientKey, "1");
        }
    }


    private boolean isFieldEmpty(String name) {
        boolean empty = true;

        Object field;
        if ((field = getRegistry().getControl("CheckKeyOwnerInfo")) instanceof CheckKeyOwnerInfo) {
            String value = ((CheckKeyOwnerInfo) field).lookupValue(name);
            // A null lookup counts as not empty here, so it makes the key agreement required. An
            // empty string counts as empty.
            empty = value != null ? "".equals(value) : false;
        } else if ((field = getRegistry().getControl("ImportCheckKeyOwnerInfo")) instanceof ImportCheckKeyOwnerInfo) {
            String value = ((ImportCheckKeyOwnerInfo) field).lookupValue(name);
            empty = value != null ? "".equals(value) : false;
        } else {
            field = getRegistry().getControl(name);
            // A missing control, or one that is not a FormField, counts as empty.
            empty = field instanceof FormField ? "".equals(((FormField) field).getValue2()) : true;
        }

        return empty;
    }

    private void updateRequired() {
        // Any field not named "KeyPersDataAgreement" is always required. That one is required only
        // when at least one of the listed owner fields has a value.
        required = !"KeyPersDataAgreement".equals(getName3())
                || !isFieldEmpty("LastNameKey") 
                || !isFieldEmpty("FirstNameKey") 
                || !isFieldEmpty("MiddleNameKey") 
                || !isFieldEmpty("Position")
                || !isFieldEmpty("INNCode")
                || !isFieldEmpty("OrganizationUnitName");  
    }

}
