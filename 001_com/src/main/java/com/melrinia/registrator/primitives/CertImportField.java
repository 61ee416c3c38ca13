/*
 * File-path field for a certificate that fills the page's owner and serial fields from the chosen
 * file. updateCertificateInfo reads the certificate when the path names an existing file and
 * clears both fields otherwise. readCertificate also stores the parsed certificate in the scenario
 * variables under the name certificate. The field is hidden at initialize when the page's
 * CertStorage button is selected.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.ScenarioRunner;
import com.melrinia.registrator.controls.ButtonControl;
import com.melrinia.security.asn1.Asn1Exception;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.NameAttribute;

import java.io.File;

import javax.xml.bind.DatatypeConverter;

public class CertImportField extends BaseImportField {

	public CertImportField() {
		super();
	
	getComponent().addKeyListener(new CertFileKeyListener(this));
	}

	public void updateCertificateInfo() {   
		if (isExistingFile(getValue().toString())){
			readCertificate();
		} else {
			clearOwnerAndSerial();
		}
	}
	   
	public String[] getFieldNames() {
		return new String[] {"CertFileName", "OwnerField", "SerialField"};
	}
	
	private void clearOwnerAndSerial() {
		OwnerField ownerField = (OwnerField) getPage () .getElement(getFieldNames()[1]);
		SerialField serialField= (SerialField) getPage () .getElement(getFieldNames()[2]);
        
        ownerField.setValue("");
        serialField.setValue("");
	}

	private void readCertificate() {
		BasePrimitive certFileField = ((BasePrimitive) getPage () .getElement (getFieldNames()[0]));
		OwnerField ownerField = (OwnerField) getPage () .getElement(getFieldNames()[1]);
		SerialField serialField= (SerialField) getPage () .getElement(getFieldNames()[2]);

        // Both fields are cleared first, so a blank path or an unreadable file leaves them empty
        // rather than showing the previous certificate.
        ownerField.setValue("");
        serialField.setValue("");

        Certificate cert = null;

		try {
			String fileName = ((String) certFileField.getValue());
            if (fileName == null || "".equals(fileName)) {
                return;
            }
        	cert = Certificate.getInstance(new File(fileName));
	    } catch(Exception e) {
	    	e.printStackTrace();
	    	return;
		}

        // A failure to read the subject CN leaves the owner empty, but the serial is still filled.
        try {		
			ownerField.setValue ( cert.getInfo().getSubject().getAttributeValue(NameAttribute.CN) );
		} catch (Asn1Exception e) {
		}
		// Hex of the serial's two's-complement bytes, so a serial of 128 gives 0080 because
		// BigInteger adds a sign byte.
		serialField.setValue ( DatatypeConverter.printHexBinary(cert.getSerialNumber().toByteArray()).toUpperCase() );
	    ScenarioRunner.getVariables().setVariable("certificate", cert, "Certificate");
	}

	/**
	 * if CertStorage control is selected turn field off
	 */
	@Override
	public void initialize() {
		super.initialize();
		ButtonControl certStorage = (ButtonControl) getPage().getElement( "CertStorage" );
        if (certStorage.getComponent().isSelected()) {
        	getComponent().setVisible(false);
        }
    }
  
	@Override
	public void validateValue() {
		/* skip */
	}
}
