/*
 * Supplies owner details for the key-check step from the imported certificate held in client info.
 * The tax number and EDRPOU code come from the certificate extensions, and any other key is
 * matched against the subject name attributes. Constructing it also routes the current step to the
 * device test step or the file-key test step.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.Scenario;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.NameAttribute;
import com.melrinia.security.pkix.x509.X500Name;

public class ImportCheckKeyOwnerInfo extends CheckKeyOwnerInfo {

	private final Certificate certificate;

	public ImportCheckKeyOwnerInfo() {
		certificate = (Certificate) RegistrationHelper.getClientInfo().getObject("certificate");
		Scenario scenario = Scenario.getInstance();
		boolean isDevice = KeyStorageHelper.getInstance().getKeyStorage()
		.isDevice();
		String nextStepKey = isDevice ? "importUsbTest" : "importTestKey";		
		// The route is stored under the current step id, so the scenario moves to the chosen test
		// step after this one.
		scenario.getNextSteps().put(scenario.getCurrentStep().getId(),nextStepKey);
	}

	@Override
	public String getOwnerInfo(String st) {
		if("INNCode".equals(st)){
			String inn = com.melrinia.util.security.CertificateExtensionUtils.getTaxNumber(certificate.getInfo().getExtensions());
			return inn == null ? "" : inn;
		}else if("EDRPOUCode".equals(st)){
			String edrpou = com.melrinia.util.security.CertificateExtensionUtils.getEdrpouCode(certificate.getInfo().getExtensions());
			return edrpou == null ? "" : edrpou;
		}else{
			X500Name x500Name = certificate.getInfo().getSubject();
			try {
				for (NameAttribute type : NameAttribute.getAll()) {
					// Keys are compared with each NameAttribute's toString. An unknown key or a
					// decoding failure gives null, while a missing extension gives an empty
					// string.
					if(type.toString().equals(st)){
						return x500Name.getAttributeValue(type);
					}
				}
				return null;
			} catch (DecodingException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
}
