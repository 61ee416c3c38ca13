/*
 * Text field for an IBAN-form account number that keeps its page in step while the user types and
 * checks the number on request. Each edit enables the page's add button once the value is
 * complete. It also sets the MFO combo box: disabled and filled from the number at 29 characters,
 * enabled otherwise. validateAccount checks in a fixed order, and each failure throws through
 * fail, so only the first failure is reported.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.common.AccountValidator;
import com.melrinia.common.RestrictedTextField;
import com.melrinia.registrator.MessageDialog;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.controls.ButtonControl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.DocumentEvent;

public class AccountField extends TextField {
    /**
     * Groups: two letters, two digits, six digits as group 1, any run of zeros, then 1 to 19
     * letters or digits as group 2. For UA213223130000026007233566001 the zeros are skipped and
     * group 2 is 26007233566001.
     */
    private static final String ibanRegex = "^[a-zA-Z]{2}[0-9]{2}([0-9]{6})[0]*([a-zA-Z0-9]{1,19})$";
    private static final Pattern ibanPattern = Pattern.compile(ibanRegex);

    /**
     * Проверка формата счета
     */
    public void validateAccount() {
        String acc = (String) ((RestrictedTextField) getComponent())
                .getText();
        MFOComboBox mfo = getMfoField();

        if (!acc.startsWith("UA")) {
            fail("iban_err");
        }

        if (!mfo.containsMfo(extractMfoCode(acc))) {
            fail("iban_acc_mfo_err");
        }

        // If the text does not match the pattern, the whole text comes back; it still starts with
        // UA, so the digits-only check below rejects it.
        String a = extractAccountNumber(acc);
        if (!a.matches("[0-9]+"))
            fail("iban_acc_not_numbers");

        if (a.length() < 5) {
            fail("iban_acc_length_err");
        }

        if (!AccountValidator.isKeyValid(acc)) {
            fail("acc_key_err");
        }

        if (!AccountValidator.isAccountValid(acc)) {
            fail("acc_err");
        }
    }

    /**
     * Извлекает из аккаунта номер аккаунта (ibAccount).
     * Предполагается, что переданный аккаунт соответсвует шаблону iban.
     */
    private String extractAccountNumber(String acc) {
        Matcher matcher = ibanPattern.matcher(acc);
        return matcher.find() ? matcher.group(2) : acc;
    }

    /**
     * Извлекает из аккаунта МФО .
     * Предполагается, что переданный аккаунт соответсвует шаблону iban.
     */
    private String extractMfoCode(String acc) {
        // Takes characters 4 to 9, e.g. 322313 in the example above; text shorter than 10
        // characters makes substring throw StringIndexOutOfBoundsException.
        return acc.substring(4, 10);
    }

    /**
     * Shows the localized text for the key under the error title, then throws
     * IllegalArgumentException carrying the key so the calling sequence of checks stops here.
     */
    protected void fail(String errorKey) {
        MessageDialog.showMessage(Scenario.getInstance().getString ("error"), Scenario.getInstance()
                .getString(errorKey));
        throw new IllegalArgumentException(errorKey);
    }

    @Override
    public void validateValue() {
        // нет внутренней валидации
    }


    private void refreshAccountValidity() {
        ButtonControl addButton = (ButtonControl) getPage()
                .getElement(getAddButtonName());
        if (addButton != null) {
            String acc = (String) getValue();
            addButton.setEnabled(isValueComplete(acc));
        }
    }

    protected boolean isValueComplete(String acc) {
        return isIbanLength(acc);
    }

    @Override
    public void initialize() {
        ((RestrictedTextField) getComponent()).getDocument()
                .addDocumentListener(this);

        super.initialize();
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        refreshAccountValidity();
        updateMfoState();
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        refreshAccountValidity();
        updateMfoState();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        refreshAccountValidity();
        updateMfoState();
    }

    protected String getAddButtonName() {
        return "AddAccount";
    }

    /**
     * Установка активности поля мфо и заполнение его данными
     */
    private void updateMfoState() {
        MFOComboBox mfoComboBox = getMfoField();
        String acc = (String) getValue();
        boolean iban = isIbanLength(acc);
        mfoComboBox.setEnabled(!iban);
        if (iban) {
            String s = extractMfoCode(acc);
            mfoComboBox.selectMfo(s);
        }
    }

    private MFOComboBox getMfoField() {
        return (MFOComboBox) getPage()
                .getElement("MFO");
    }

    private boolean isIbanLength(String acc) {
        return acc.length() == 29;
    }
}
