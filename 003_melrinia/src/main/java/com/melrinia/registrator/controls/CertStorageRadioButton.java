/*
 * Offers the certificate already held in key storage for the current key as an alternative to a
 * certificate file. register looks that certificate up, publishes its owner CN and hex serial into
 * client info, and enables and selects the radio button only when one is found. actionPerformed
 * mirrors the choice onto the sibling CertFile control and fills the owner and serial fields.
 * onConfirm copies the stored certificate into the shared "certificate" value. Every control named
 * in getControlNames is looked up through the owner, so all of them must exist on the same form.
 */
package com.melrinia.registrator.controls;

import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.primitives.FormField;
import com.melrinia.security.KeyStorage;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.PrivateKey;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.NameAttribute;
import com.melrinia.util.DecodingException;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JRadioButton;
import javax.xml.bind.DatatypeConverter;

public class CertStorageRadioButton extends BaseControl implements ActionListener {
    private final JRadioButton radioButton = new JRadioButton();

    @Override
    public String[] getControlNames() {
        return new String[]{"CertFile",
                            "CertFileName",
                            "CertChooseButton",
                            "OwnerField",
                            "SerialField"};
    }

    @Override
    public AbstractButton getButton() {
        return this.radioButton;
    }

    public void setSelected(boolean selected) {
        this.radioButton.setSelected(selected);
    }

    /**
     * Keeps the two choices exclusive by setting CertFile to the opposite of this button. It then
     * fills owner and serial from the storage_cert value set by register, or blanks both when
     * there is none, and hides the file name field and choose button while this button is
     * selected.
     */
    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        ((CertFileRadioButton)this.getOwner().getControl("CertFile")).setChecked(!this.radioButton.isSelected());

        Certificate certificate = (Certificate) RegistrationHelper.getClientInfo().getValue("storage_cert");
        FormField formField = (FormField) this.getOwner().getControl("OwnerField");
        FormField formField2 = (FormField) this.getOwner().getControl("SerialField");
        if (certificate != null) {
            try {
                // If CN decoding fails, the owner field keeps whatever value it already held.
                formField.setValue(certificate.getInfo().getSubject().getAttributeValue(NameAttribute.CN));
            }
            catch (DecodingException e) {}
            // The serial is the hex of the BigInteger's two's-complement bytes, so serial 255
            // becomes bytes 00 FF and shows as 00FF.
            formField2.setValue(DatatypeConverter.printHexBinary(certificate.getSerialNumber().toByteArray()).toUpperCase());
        } else {
            formField.setValue("");
            formField2.setValue("");
        }
        ((FormField) this.getOwner().getControl("CertFileName")).getComponent().setVisible(!this.radioButton.isSelected());
        ((BaseControl) this.getOwner().getControl("CertChooseButton")).getButton().setVisible(!this.radioButton.isSelected());
    }

    @Override
    public void register() {
        super.register();
        KeyStorage keyStorage = KeyStorageHelper.getInstance().getKeyStorage();
        // All three values are cleared first, so a lookup that finds nothing, or a certificate
        // that fails to parse, leaves null rather than the certificate of a previous key.
        RegistrationHelper.getClientInfo().setValue("storage_cert", null, "Certificate");
        RegistrationHelper.getClientInfo().setValue("certOwner", null, "String");
        RegistrationHelper.getClientInfo().setValue("certSerial", null, "String");
        String keyName = null;
        // Device storages are addressed by the private key's own name and other storages by
        // key_alias; both are read from client info.
        if (keyStorage.isDevice()) {
            keyName = ((PrivateKey)RegistrationHelper.getClientInfo().getValue("private_key")).getName();
        } else {
            keyName = (String) RegistrationHelper.getClientInfo().getValue("key_alias");
        }
        byte[] certificateBytes = keyStorage.getCertificate(keyName);
        // Null and empty results are treated alike as no certificate, which disables and unselects
        // the button.
        if (certificateBytes != null && certificateBytes.length != 0) {
            Certificate certificate = null;
            try {
                certificate = Certificate.getInstance(certificateBytes);
            }
            catch (PKIXException pKIXException) {
                // A certificate that fails to parse returns before the button is touched, so its
                // enabled and selected state stay as they were.
                return;
            }
            try {
                RegistrationHelper.getClientInfo().setValue("certOwner", certificate.getInfo().getSubject().getAttributeValue(NameAttribute.CN), "String");
            }
            catch (DecodingException decodingException) {
                // the owner name is optional
            }
            RegistrationHelper.getClientInfo().setValue("certSerial", DatatypeConverter.printHexBinary(certificate.getSerialNumber().toByteArray()).toUpperCase(), "String");
            RegistrationHelper.getClientInfo().setValue("storage_cert", certificate, "Certificate");
            this.getButton().setEnabled(true);
            this.setSelected(true);
        } else {
            this.setSelected(false);
            this.getButton().setEnabled(false);
        }
    }

    @Override
    public void onConfirm() {
        Certificate certificate = (Certificate) RegistrationHelper.getClientInfo().getValue("storage_cert");
        // Copies only when this choice is still selected and register found a certificate;
        // ChoseImportCertFileButton writes the same "certificate" key for the file choice.
        if (this.getButton().isSelected() && certificate != null) {
            RegistrationHelper.getClientInfo().setValue("certificate", certificate, "Certificate");
        }
    }
}
