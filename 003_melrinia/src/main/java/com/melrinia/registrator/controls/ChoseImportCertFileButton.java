/*
 * Lets the user pick a certificate file and shows its owner and serial. The inherited action first
 * writes the chosen path into CertFileName, the first name here. This class then clears the owner
 * and serial fields, loads the certificate from that path, fills both fields, and publishes it as
 * the client info "certificate" value. register hides the button while the CertStorage choice is
 * selected.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.primitives.FormField;
import com.melrinia.registrator.primitives.OwnerField;
import com.melrinia.registrator.primitives.SerialField;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.NameAttribute;
import com.melrinia.util.DecodingException;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.xml.bind.DatatypeConverter;

/** Кнопка выбора файла сертификата на диске.
 */

public class ChoseImportCertFileButton extends ChoseFileButton {
    @Override
    public String[] getControlNames() {
        return new String[]{"CertFileName",
                            "OwnerField",
                            "SerialField"};
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        super.actionPerformed(actionEvent);

        Scenario scenario = Scenario.getInstance();
        FormField formField = (FormField)this.getOwner().getControl(this.getControlNames()[0]);
        OwnerField ownerField = (OwnerField)this.getOwner().getControl(this.getControlNames()[1]);
        SerialField serialField = (SerialField)this.getOwner().getControl(this.getControlNames()[2]);
        // Fields are cleared before loading, so a cancel or a bad file leaves them empty rather
        // than showing a previous certificate.
        ownerField.setValue("");
        serialField.setValue("");
        Certificate certificate = null;
        try {
            String certStoragePath = (String) formField.getValue2();
            // An empty path ends the action without a warning and without touching "certificate".
            if (certStoragePath == null || "".equals(certStoragePath)) {
                return;
            }
            certificate = Certificate.getInstance(new File(certStoragePath));
        }
        catch (Exception exception) {
            exception.printStackTrace();
            WizardFrame.showWarning(scenario.getLocalizedString("error"), scenario.getLocalizedString("error_not_a_cert"));
            return;
        }
        try {
            ownerField.setValue(certificate.getInfo().getSubject().getAttributeValue(NameAttribute.CN));
        }
        catch (DecodingException e) {
            // the owner name is optional
        }
        // Uses the same serial format as the storage choice: two's-complement bytes in hex, so 255
        // shows as 00FF.
        serialField.setValue(DatatypeConverter.printHexBinary(certificate.getSerialNumber().toByteArray()).toUpperCase());
        RegistrationHelper.getClientInfo().setValue("certificate", certificate, "Certificate");
    }

    @Override
    public void register() {
        super.register();
        // Expects a CertStorage control on the same form; while it is selected, this file chooser
        // is hidden.
        BaseControl certStorageControl = (BaseControl)this.getOwner().getControl("CertStorage");

        boolean certStorageSelected = certStorageControl.getButton().isSelected();
        if (certStorageSelected) {
            this.getButton().setVisible(false);
        }
    }
}
