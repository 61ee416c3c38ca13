package com.melrinia.registrator.primitives;

import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.AppConfig;
import com.melrinia.registrator.DefaultRegistrator;
import com.melrinia.security.ApplicationException;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.GepardManager;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.pkix.cms.OidUA;
import com.melrinia.security.pkix.exception.CryptoException;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Certificate;
import com.melrinia.security.pkix.x509.Name;
import com.melrinia.security.pkix.x509.NameAttribute;
import com.melrinia.security.token.DeviceException;
import com.melrinia.util.CodecUtils;
import com.melrinia.util.ConfigEntry;
import com.melrinia.util.DecodingException;
import com.melrinia.util.XmlElement;

import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class is able to import the essential data into the scenario
 * from the USB storage. The Client's private key
 * and certificates are imported in this mode.
 */
public class ImportUSBTest extends PasswordField{
    /**
     * Maps process names from loadProcessSteps to next steps; saveValue reads "blockPIN",
     * "successClient" and "successNewClient".
     */
    protected Hashtable stepMap = new Hashtable();
    Certificate certificate = null;

    /**
     * The flow for this process. To determine whether the private key
     * corresponds to the certificate, there is sending appropriated
     * Check Cert request. If the check is done
     * successfully, the Client info is saved in the current scenario.
     */
    @Override
    public void saveValue() {
        Scenario sc = Scenario.getInstance();

        try {
            // Device errors thrown during the ownership check are sorted below by PIN and PUK
            // state.
            if (!verifyKeyOwnership()) {
                WizardFrame.showWarning(sc.getLocalizedString("key_manager_error_attention"), sc.getLocalizedString("invalid_cert_for_privkey"));
                sc.goNext();
                return;
            }
        }

        catch (Exception e) {
            /* PIN was blocked */
            if ((e instanceof DeviceException) &&((DeviceException) e).isBlockedPIN() &&
                    KeyStorageHelper.getInstance().getDeviceStorage().hasPUKCode() ){
                // A blocked PIN on a token that has a PUK code goes to the "blockPIN" step and
                // skips the certificate check.
                sc.getScenarios().put(sc.getNavigator().current(), stepMap.get("blockPIN"));
                return;
            }

            /* PUK was blocked and the token has no PUK code */
            else if ((e instanceof DeviceException) && ((DeviceException)e).isBlockedPUK() &&
                    !KeyStorageHelper.getInstance().getDeviceStorage().hasPUKCode()) {

                // A blocked PUK on a token without a PUK code sends the wizard back, then
                // execution also continues below.
                sc.resumeFromStep(true);
            }

            else throw (DeviceException)e;
        }

        if (sendCertCheckRequest()){
            fillClientScenario();
            fillResultScenario();

            // Clears client content when client slot "1" has never been filled.
            if (sc.getClientValue("1") == null) {
                sc.clearClientContent();
            }
            String processName = (DefaultRegistrator.isCreated()) ? "successClient" : "successNewClient";
            sc.getScenarios().put(sc.getNavigator().current(), stepMap.get(processName));
        } //if
        else {
            String msg = (String) RegistrationHelper.getClientInfo().getValue("check_error");
            WizardFrame.showWarning(sc.getLocalizedString("key_manager_error_attention"), sc.getLocalizedString(msg));
            sc.goNext();
        } //else
    } //saveValue()

    private boolean sendCertCheckRequest() {
        // sending Check Cert request
        XmlElement root = new XmlElement();
        root.setName("Client");
        XmlElement checkRootCert = new XmlElement();
        checkRootCert.setName("CheckCert");
        checkRootCert.setAttribute("certificate", CodecUtils.bytesToHex(certificate.encode()));
        root.addChild(checkRootCert);
         return RegistrationHelper.checkRootKey(root);
    }

   /**
    * Checks whether the certificate was issued for this key.
    * @return  The result of the check
    */
    protected boolean verifyKeyOwnership () {
        // The private key comes from the client info under "private_key", not from file storage.
        com.melrinia.security.PrivateKey privk = (com.melrinia.security.PrivateKey)
                RegistrationHelper.getClientInfo().getValue("private_key");

        CryptoHelper.setPrivateKey(privk);

        // Starts as 32 zero bytes, so when signing fails with an exception other than a device
        // error the check verifies this buffer and normally fails.
        byte[] result = new byte[32];
        byte[] data = new byte[32];
        ConfigEntry ce = RegistrationHelper.getClientInfo();
        certificate = (Certificate) ce.getValue("certificate");
    try {
        try {
                // Closes any open session first; an IllegalStateException when no session is open
                // is ignored.
                KeyStorageHelper.getInstance().getDeviceStorage().getLoginContext().closeSession();
            }catch(IllegalStateException ex){
            }
            // Opens the session with the entered PIN before signing.
            KeyStorageHelper.getInstance().getDeviceStorage().getLoginContext()
                    .openSession((String) getValue2());
            result = privk.getSignEngine().sign(data);
        }catch (DeviceException e) {
            getPasswordField().setText("");
            new ApplicationException(e).show(WizardFrame.getFrame());
             throw e;
        } catch (Exception e){
            e.printStackTrace();
        }
        try{
            // The signature is byte-swapped to match the verify adapter's byte order.
            if(!GepardManager.getVerifyAdapter(certificate).verify(data, PKIXUtils.swap(result))) {
                return false;
            }
            return true;

        }catch(CryptoException e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Fills the result scenario with contents of the USB-based certificate.
     */
     private void fillResultScenario () {
        // Dates are stored as day.month.year, for example 05.03.2021.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Scenario sc = Scenario.getInstance();

        sc.setCertValue("1", certificate.printSerialNumber().toUpperCase());
        
        sc.setCertValue("3", CodecUtils.bytesToHex(certificate.getInfo().getSubjectPublicKeyInfo().encode()));
        sc.setCertValue("4", sdf.format(certificate.getNotBefore()));
        sc.setCertValue("5", sdf.format(certificate.getNotAfter()));

        try {
            sc.setCertValue("6", certificate.getInfo().getSubject()
                    .getAttributeValue(NameAttribute.CN));
        } //try
        
        catch (DecodingException e) {
            e.printStackTrace();
        } //catch

        // Copies key value "0" into certificate slot "7".
        sc.setCertValue("7", sc.getKeyValue("0"));
        sc.setCertValue("10", CodecUtils.bytesToHex(certificate.encode()));

        sc.persistCertContent();
    } //fillResultScenario()


    /**
     * Fills the current scenario with parameters of the USB devices.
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

        // Vendor and serial number come from the device storage, and the public key from the key
        // set in verifyKeyOwnership.
        sc.setKeyValue("3", KeyStorageHelper.getInstance().getDeviceStorage().getVendor());
        sc.setKeyValue("4", "com.melrinia.security.gost.server.GOSTPublicKeySpec");
        sc.setKeyValue("5", CodecUtils.bytesToHex(CryptoHelper.getPrivateKey().getPublicKeyBytes()));
        sc.setKeyValue("7", KeyStorageHelper.getInstance().getDeviceStorage().getSerialNumber());

        String title = CodecUtils.bytesToHex(certificate.getInfo().getSubjectPublicKeyInfo().encode());

        if (AppConfig.isUserType("client")) {
            Name subject = certificate.getInfo().getSubject();
            try {
                sc.setKeyValue("9", subject.getAttributeValue(NameAttribute.SRN));

                // set Owner Name
                String ownerName = subject.getAttributeValue(NameAttribute.GN);

                // if first and last name were specified
                String[] ownerNames = ownerName.split(" ");

                if (ownerNames.length == 2) {
                    sc.setKeyValue("8", ownerNames[0]);
                    sc.setKeyValue("10", ownerNames[1]);
                } //if

                else {
                    sc.setKeyValue("8", ownerName);
                } //else

                // set Title
                sc.setKeyValue("11", subject.getAttributeValue(NameAttribute.T));

                // set Department
                sc.setKeyValue("15", subject.getAttributeValue(NameAttribute.OU));
            } //try
            catch (DecodingException e) {
                e.printStackTrace();
            }
            // set Organization Identifier
            sc.setKeyValue("14", com.melrinia.util.security.CertificateUtils.getOrgIdentifier(certificate));

            sc.setKeyValue("13", title);

            sc.setAdd2KeyValue("20", sdf.format(certificate.getNotBefore()));
            sc.setAdd2KeyValue("21", sdf.format(certificate.getNotAfter()));
        }
           else {
               sc.setKeyValue("8", title);
        } //else

        sc.persistKeyContent();
    } //fillClientScenario()

     /**
     * This method loads the steps of the current scenario (process).
     * @param keys An enumeration associated with the instances of the
     *             specified XMLElements
     */
    public void loadProcessSteps(Enumeration keys) {
        while (keys.hasMoreElements()) {
           XmlElement e = (XmlElement) keys.nextElement();
           stepMap.put(e.getAttribute("process", ""), e.getAttribute("nextStep", ""));
        }
    }
}
