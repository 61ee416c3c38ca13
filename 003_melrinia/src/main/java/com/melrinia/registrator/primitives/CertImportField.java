/*
 * Text field holding a certificate file path. When the file changes, it loads the certificate and
 * fills the owner and serial fields found in the shared registry, or clears them. A
 * CertFileKeyListener built with this field is attached to its component. The loaded certificate
 * is also put into the registration client info. Nothing is saved by the field itself.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.util.DecodingException;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.controls.BaseControl;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.NameAttribute;

import java.io.File;

import javax.xml.bind.DatatypeConverter;

/**
 * <p/>
 * Компонента для импорта сертификата в виде текстового поля
 */
public class CertImportField extends BaseImportField {


    public CertImportField() {
        getComponent().addKeyListener(new CertFileKeyListener(this));
    }

    public void onFileChanged() {
        // Only an existing regular file triggers loading; any other path clears the owner and
        // serial fields.
        if (isExistingFile(getValue2().toString()))
            loadCertificate();
        else clearCertFields();
    }

    public String[] getFieldNames() {
        // Index 0 names the path field, 1 the owner field and 2 the serial field; both methods
        // below look the controls up through these names.
        return new String[]{"CertFileName", "OwnerField", "SerialField"};
    }

    private void clearCertFields() {
        OwnerField owner = (OwnerField) getRegistry().getControl(getFieldNames()[1]);
        SerialField serial = (SerialField) getRegistry().getControl(getFieldNames()[2]);
        owner.setValue("");
        serial.setValue("");
    }

    private void loadCertificate() {
        FormField certFile = (FormField) getRegistry().getControl(getFieldNames()[0]);
        OwnerField owner = (OwnerField) getRegistry().getControl(getFieldNames()[1]);
        SerialField serial = (SerialField) getRegistry().getControl(getFieldNames()[2]);
        // The fields are cleared first, so any early return leaves them empty and the client info
        // unchanged.
        owner.setValue("");
        serial.setValue("");
        Certificate cert = null;
        try {
            String file = (String) certFile.getValue2();
            if (file == null || "".equals(file))
                return;
            cert = Certificate.getInstance(new File(file));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            // The owner is the subject's CN attribute. If decoding fails, the owner stays empty
            // but the serial is still filled.
            owner.setValue(cert.getInfo().getSubject().getAttributeValue(
                    NameAttribute.CN));
        } catch (DecodingException e) {
        }
        // toByteArray gives the two's-complement form, which can carry a leading zero byte. For
        // example, serial 255 gives bytes 00 FF and the text "00FF".
        serial.setValue(DatatypeConverter.printHexBinary(cert.getSerialNumber().toByteArray()).toUpperCase());
        RegistrationHelper.getClientInfo().setValue("certificate", cert, "Certificate");
    }

    public void loadValue() {
        super.loadValue();
        BaseControl rButton = (BaseControl) getRegistry().getControl("CertStorage");
        // The path field is hidden while the button of the "CertStorage" control is selected.
        if(rButton.getButton().isSelected()) getComponent().setVisible(false);
    }

    public void saveValue() {}
}
