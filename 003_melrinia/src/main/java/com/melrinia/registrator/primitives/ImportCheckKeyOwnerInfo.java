/*
 * Supplies key owner details for the import check from the certificate stored as the client value
 * "certificate". At construction it maps the navigator's current step to the importUsbTest or
 * importTestKey scenario, depending on whether the key storage is a device.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.util.DecodingException;
import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.Scenario;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.NameAttribute;
import com.melrinia.util.security.CertificateUtils;

public class ImportCheckKeyOwnerInfo extends CheckKeyOwnerInfo {
    private final Certificate certificate;

    public ImportCheckKeyOwnerInfo() {
        certificate = (Certificate) RegistrationHelper.getClientInfo()
                .getValue("certificate");
        Scenario scenario = Scenario.getInstance();
        String scr = KeyStorageHelper.getInstance().getKeyStorage()
                .isDevice() ? "importUsbTest" : "importTestKey";
        scenario.getScenarios().put(scenario.getNavigator().current(), scr);
    }

    @Override
    public String lookupValue(String keyName) {
        // INNCode and EDRPOUCode come from the certificate's identifiers. Any other key is matched
        // to a NameAttribute by its string form and returns that subject attribute's value.
        if ("INNCode".equals(keyName)) {
            return CertificateUtils.getOrgIdentifier(certificate);
        }
        if ("EDRPOUCode".equals(keyName)) {
            return CertificateUtils.getPersonIdentifier(certificate);
        }

        Name subj = certificate.getInfo().getSubject();

        try {
            for (NameAttribute attr : NameAttribute.copyValues())
                if (attr.toString().equals(keyName))
                    return subj.getAttributeValue(attr);
        } catch (DecodingException e) {
            e.printStackTrace();
        }
        return null;
    }

}
