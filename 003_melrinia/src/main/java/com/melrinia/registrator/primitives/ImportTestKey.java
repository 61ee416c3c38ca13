/*
 * Imports a client's file-stored private key and certificate into the registration scenario after
 * checking that they belong together. saveValue checks the password length first, then
 * verifyKeyOwnership loads the key by alias, signs a test buffer and verifies it with the
 * certificate. On success, a CheckCert request carrying the certificate goes to
 * RegistrationHelper.checkRootKey, and only if that passes are the key and certificate records
 * filled and persisted. verifyKeyOwnership sets the certificate field that every later step reads,
 * so it must run first. loadProcessSteps must fill stepMap before saveValue picks the next step.
 */
package com.melrinia.registrator.primitives;

import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.AppConfig;
import com.melrinia.registrator.DefaultRegistrator;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.GepardManager;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.NameAttribute;
import com.melrinia.util.CodecUtils;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.DecodingException;
import com.melrinia.util.XmlElement;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is able to import the essential data into the scenario
 * from the file-based Crypto Storage. The Client's private key
 * and certificates are imported in this mode.
 */

public class ImportTestKey extends PasswordField {

    /**
     * Maps each process name to the name of its next step, as loaded by loadProcessSteps;
     * saveValue reads the "successClient" and "successNewClient" entries.
     */
    protected Hashtable stepMap = new Hashtable();
    /**
     * Set by verifyKeyOwnership from the client info; the request and fill methods dereference it,
     * so they depend on that call having run.
     */
    Certificate certificate = null;

    /**
     * The flow for this process. To determine whether the private key
     * corresponds to the certificate, there is sending appropriated
     * Check Cert request. If the check is done
     * successfully, the Client info is saved in the current scenario.
     */
    @Override
    public void saveValue() {

        // A password shorter than 6 characters throws here, so key storage is never touched.
        checkPasswordLength();
        Scenario sc = Scenario.getInstance();
        if (!verifyKeyOwnership()) {
            WizardFrame.showWarning(sc.getLocalizedString("key_manager_error_attention"), sc.getLocalizedString("key_manager_error_wrong_password_or_invalid_cert"));
            // On a failed ownership check the wizard advances and the method returns before any
            // request is sent.
            sc.goNext();
            return;
        }

        if (sendCertCheckRequest()){
            fillClientScenario();
            fillResultScenario();
            String processName = (DefaultRegistrator.isCreated()) ? "successClient" : "successNewClient";
            // Replaces the current navigator step's entry with the mapped next step; stepMap needs
            // an entry for processName, because Hashtable rejects a null value.
            sc.getScenarios().put(sc.getNavigator().current(), stepMap.get(processName));
        } else {
            // The failure reason is read from client info as a localization key under
            // "check_error".
            String msg = (String) RegistrationHelper.getClientInfo().getValue("check_error");
            WizardFrame.showWarning(sc.getLocalizedString("key_manager_error_attention"), sc.getLocalizedString(msg));
            sc.goNext();
        }
    }

    private boolean sendCertCheckRequest() {
        // sending Check Cert request
        XmlElement root = new XmlElement();
        root.setName("Client");
        XmlElement checkRootCert = new XmlElement();
        checkRootCert.setName("CheckCert");
        // The whole encoded certificate is sent as a hex attribute of a single CheckCert child
        // under the Client root.
        checkRootCert.setAttribute("certificate", CodecUtils.bytesToHex(certificate.encode()));
        root.addChild(checkRootCert);
        return RegistrationHelper.checkRootKey(root);
    }

   /**
    * Checks whether the certificate was issued for this key.
    * @return  The result of the check
    */
    protected boolean verifyKeyOwnership () {
        String keyAlias = (String) RegistrationHelper.getClientInfo().getValue("key_alias");
        com.melrinia.security.PrivateKey privk = KeyStorageHelper
                .getInstance().getFileStorage()
                .getPrivateKey(keyAlias, getPasswordField().getPassword());

        // The key is registered with CryptoHelper before the check, so it stays set even when
        // verification later fails.
        CryptoHelper.setPrivateKey(privk);

        byte[] result;
        // Java zero-fills the array, so the same 32 bytes are signed and then verified.
        byte[] data = new byte[32];
        ConfigEntry ce = RegistrationHelper.getClientInfo();
        try {
            // Any signing failure, such as a key that could not be loaded, is reported as a failed
            // ownership check.
            result = (privk).getSignEngine().sign(data);
        }catch(Exception e) {
            e.printStackTrace();
            return false;
        }
        certificate = (Certificate) ce.getValue("certificate");
        try {
            // The signature passes through PKIXUtils.swap before the certificate's verify adapter
            // checks it against the same data.
            if(!GepardManager.getVerifyAdapter(certificate).verify(data, PKIXUtils.swap(result))) {
                return false;
            }

            // The password is stored in client info only after the signature verifies.
            ce.setValue("key_password", String.valueOf(getPasswordField().getPassword()), "String");
            return true;
        }catch(CryptoException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills the result scenario with contents of the file-based certificate.
     */
    private void fillResultScenario() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Scenario sc = Scenario.getInstance();

        // Certificate record: serial in upper case, hex-encoded public key info, validity dates as
        // dd.MM.yyyy and the subject CN; a CN decoding error is printed and the remaining values
        // are still set.
        sc.setCertValue("1", certificate.printSerialNumber().toUpperCase());
        sc.setCertValue("3", CodecUtils.bytesToHex(certificate.getInfo().getSubjectPublicKeyInfo().encode()));
        sc.setCertValue("4", sdf.format(certificate.getNotBefore()));
        sc.setCertValue("5", sdf.format(certificate.getNotAfter()));
        try {
            sc.setCertValue("6", certificate.getInfo().getSubject()
                    .getAttributeValue(NameAttribute.CN));
        } catch (DecodingException e) {
            e.printStackTrace();
        }
        // Copies the scenario's key value "0" into certificate value "7".
        sc.setCertValue("7", Scenario.getInstance().getKeyValue("0"));
        sc.setCertValue("10", CodecUtils.bytesToHex(certificate.encode()));

        // Persists after all certificate values are set; fillClientScenario has already persisted
        // the key record.
        sc.persistCertContent();
    } //fillResultScenario()


    /**
     * Fills the current scenario with contents of the file-based keys and certificate.
     */
    private void fillClientScenario () {
        Scenario sc = Scenario.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

        // key creation time
        sc.setKeyValue("1", sdf.format(new java.util.Date()));

        // set KeyParams.AlgorithmIdentifier
        if (certificate.getAlgorithmIdentifier().getAlgorithm().equals(OidUA.PKI_DSTU4145_WITH_GOST3411)) {
            sc.setKeyValue("2", "DSTU 4145-2002");
        } // if
        else if (certificate.getAlgorithmIdentifier().getAlgorithm().equals(OidUA.PKI_GOST34310_WITH_GOST34311)) {
            sc.setKeyValue("2", "GOST R 34.10-94");
        } // if
        else {
            WizardFrame.showWarning(sc.getLocalizedString("key_manager_error_attention"), sc.getLocalizedString("check_cert_structure"));
            throw new IllegalArgumentException(sc.getLocalizedString("check_cert_structure"));
        } // else

        sc.setKeyValue("3", "MELRINIA");
        sc.setKeyValue("4", "com.melrinia.security.gost.server.GOSTPublicKeySpec");

        try {
            // If the public key conversion throws PKIXException, the exception is printed and key
            // value "5" is left unset by this call.
            sc.setKeyValue("5", CodecUtils.bytesToHex(
                    PKIXUtils.swap(
                            GepardManager.convertPubKeyBitStringToBytes(
                                    certificate.getAlgorithmIdentifier().getAlgorithm(),
                                    certificate.getInfo().getSubjectPublicKeyInfo().getSubjectPublicKey())
                    ))
            );
        } // try

        catch (PKIXException e) {
            e.printStackTrace();
        }

        // Hex of the encoded subject public key info, used as value "13" for clients and as value
        // "8" otherwise.
        String title = CodecUtils.bytesToHex(certificate.getInfo().getSubjectPublicKeyInfo().encode());

        // For a client user the subject CN, T and OU attributes and the validity dates are copied;
        // a DecodingException skips the rest of that block, but the organization identifier and
        // title are still set.
        if (AppConfig.isUserType("client")) {
            Name subject = certificate.getInfo().getSubject();
            try {
                // set Owner Name
                sc.setKeyValue("8", subject.getAttributeValue(NameAttribute.CN));

                // set Title
                sc.setKeyValue("11", subject.getAttributeValue(NameAttribute.T));

                // set Department
                sc.setKeyValue("15", subject.getAttributeValue(NameAttribute.OU));

                sc.setAdd2KeyValue("20", sdf.format(certificate.getNotBefore()));
                sc.setAdd2KeyValue("21", sdf.format(certificate.getNotAfter()));
            } //try
            catch (DecodingException e) {
                e.printStackTrace();
            }

            // set Organization Identifier
            sc.setKeyValue("14", com.melrinia.util.security.CertificateUtils.getOrgIdentifier(certificate));

            sc.setKeyValue("13", title);
        } //if
        else {
            sc.setKeyValue("8", title);
        } //else

        // The key record is persisted once, after every branch has set its values.
        sc.persistKeyContent();
    }

    /**
      * Ensures the correctness of the password entered
      */
    protected void checkPasswordLength() {
        // Example: a 5-character password shows the warning, clears the field and throws, and
        // saveValue stops.
        if (getPasswordField().getPassword().length < 6) {
            WizardFrame.showWarning(Scenario.getInstance().getLocalizedString("key_manager_error_attention"),
                    Scenario.getInstance().getLocalizedString("short_password"));
            setValue("");
            throw new IllegalArgumentException("short_password");
        } //if
    }

    /**
     * This method loads the steps of the current scenario (process).
     * @param keys An enumeration associated with the instances of the
     *             specified XMLElements
     */
    public void loadProcessSteps(Enumeration keys) {
        while (keys.hasMoreElements()) {
           XmlElement e = (XmlElement) keys.nextElement();
           // Missing attributes default to an empty string, and a repeated process name overwrites
           // the earlier next step.
           stepMap.put(e.getAttribute("process", ""), e.getAttribute("nextStep", ""));
        }
    }
}
