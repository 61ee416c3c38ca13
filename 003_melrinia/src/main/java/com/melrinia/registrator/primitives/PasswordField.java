/*
 * Masked password input for the registration wizard that checks the entered text on saveValue. The
 * checks run in a fixed order: minimum length first, then every registered ValueFormatter through
 * format2, and then, only for the field named "PasswordAgain", equality with the field named
 * "Password" taken from the registry. Each failed check shows a localized warning and throws
 * IllegalArgumentException carrying the string id, which lets the caller stop the step. A
 * successful confirmation stores the password in client info.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.validators.ValidationHost;
import com.melrinia.registrator.validators.ValueFormatter;
import com.melrinia.util.CharToken;
import com.melrinia.util.LanguageIndicator;
import com.melrinia.util.FormatDocumentFilter;

import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.text.PlainDocument;

public class PasswordField extends FormField
        implements ValidationHost {

    /**
     * Returned by getComponent. It starts as passwordField itself and is replaced by a
     * LanguageIndicator wrapper once setPasswordVisible is called.
     */
    private JComponent component;
    private JPasswordField passwordField;

    /**
     * Holds ValueFormatter objects, which format2 consults in insertion order.
     */
    private ArrayList validators = new ArrayList();
    /**
     * Lower bound on password length, checked first in saveValue and changed through
     * setErrorLevel.
     */
    private int minLength = 6;

    public void addFormatter(ValueFormatter vof) {
        validators.add(vof);
    }

    public void removeFormatter(ValueFormatter vof) {
        validators.remove(vof);
    }

    public PasswordField() {
        passwordField = new JPasswordField();
        passwordField.enableInputMethods(true);
        passwordField.setEchoChar('*');
        passwordField.setColumns(14);
        component = passwordField;
    }

    public void setMaxLength(int maxLength) {
        // Zero or a negative value installs nothing, while a positive value replaces any filter
        // already on the document.
        if (maxLength > 0) {
            FormatDocumentFilter filter = new FormatDocumentFilter(new CharToken("", maxLength));
            PlainDocument document = (PlainDocument) passwordField.getDocument();
            document.setDocumentFilter(filter);
        }
    }

    public JComponent getComponent() {
        return component;
    }

    public JPasswordField getPasswordField() {
        return passwordField;
    }

    public void setPasswordVisible(Boolean isVisible) {
        component = new LanguageIndicator(passwordField, isVisible.booleanValue());
    }

    public Object getValue2() {
        return new String(passwordField.getPassword());
    }

    public void setValue(Object value) {
        passwordField.setText((String) value);
    }

    public void loadValue() {

    }

    public void setErrorLevel(int minLength) {
        this.minLength = minLength;
    }

    public void saveValue() {
        // Example: with minLength 6, a five-character entry shows the warning text followed by "6"
        // and throws before any formatter runs.
        if (passwordField.getPassword().length < minLength) {
            WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("key_manager_error_attention"), Scenario.getInstance().getLocalizedString("short_password_sym") + minLength);
            throw new IllegalArgumentException("short_password_sym");
        }

        String errorStringId;
        if ((errorStringId = format2(new String(passwordField.getPassword()))) != null) {
            WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
                    Scenario.getInstance().getLocalizedString(errorStringId));

            throw new IllegalArgumentException(errorStringId);
        }

        if ("PasswordAgain".equals(getName3())) {
            PasswordField pwdf = (PasswordField) getRegistry().getControl("Password");
            if (!getValue2().equals(pwdf.getValue2())) {
                WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
                        Scenario.getInstance().getLocalizedString("coincidence_password"));

                // Clears every PasswordField in the registry, "Password" included, so both entries
                // must be typed again.
                clearPasswordFields();
                throw new IllegalArgumentException("coincidence_password");
            }

            // Reached only when both entries match, so the stored value equals this field's own
            // value.
            RegistrationHelper.getClientInfo().setValue("key_password", pwdf.getValue2(), "String");
        }
    }

    private void clearPasswordFields() {
        for (Object field : getRegistry().getControls()) {
            if (field instanceof PasswordField) {
                ((PasswordField) field).setValue("");
            }
        }
    }

    public String format2(Object value) {
        Object[] validators = this.validators.toArray();
        for (int i = 0; i < validators.length; i++) {
            ValueFormatter vf = (ValueFormatter) validators[i];
            String errorStringId;
            // The first formatter returning a non-null id wins and later formatters are not
            // called. A null result means every formatter accepted the value.
            if ((errorStringId = vf.format(value)) != null) {
                return errorStringId;
            }
        }
        return null;
    }

}
