package com.melrinia.registrator.primitives;

import com.melrinia.registrator.RegistrationHelper;
import com.melrinia.registrator.Scenario;
import com.melrinia.registrator.WizardFrame;
import com.melrinia.registrator.AppConfig;
import com.melrinia.security.ApplicationException;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.KeyStorageHelper;
import com.melrinia.security.token.Device;
import com.melrinia.security.token.DeviceException;
import com.melrinia.security.token.LoginContext;
import com.melrinia.util.AppContext;
import com.melrinia.util.CodecUtils;
import com.melrinia.util.XmlElement;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Prim for pass pin-code to check validity of key
 */

public class USBTest extends PasswordField {
    /**
     * Maps a "process" outcome name to the step that follows it, filled by loadStrings; keys
     * looked up are "success", "successPki" and "blockPIN".
     */
    protected Hashtable steps=new Hashtable(); //hashtable with escapes from previous state to next state

    @Override
    public void saveValue()
    {
        Scenario scenario=Scenario.getInstance();
        AppContext.getInstance();
        // The pki.enable init property picks which outcome key is used on success; the property
        // must be present, since toString is called on it.
        String success=Boolean.parseBoolean(RegistrationHelper.getInitProperty("pki.enable").toString())?"successPki":"success";
        try {
            //make signed request
            RegistrationHelper.authenticateClient(buildSignedRequest());
            //if success escape from 'success'
            scenario.getScenarios().put(scenario.getNavigator().current(),steps.get(success));
        } catch (Exception e){
            // A PUK-blocked device with no PUK code resumes the scenario; a PIN-blocked device
            // that has a PUK code goes to the "blockPIN" step; any other failure is rethrown, a
            // checked exception being wrapped in a RuntimeException.
            LoginContext loginContext = AppConfig.getLoginContext2();
            if (e instanceof DeviceException && ((DeviceException) e).isBlockedPIN() && loginContext.getDevice().hasPUKCode()) {
                //if pin was blocked and exist puk-code
                scenario.getScenarios().put(scenario.getNavigator().current(),steps.get("blockPIN"));
            } else if (e instanceof DeviceException && ((DeviceException) e).isBlockedPUK() && !loginContext.getDevice().hasPUKCode()) {
                //if puk was blocked  and not exist puk-code in token
                scenario.resumeFromStep(true);
            } else if (e instanceof RuntimeException) throw (RuntimeException)e;
            else throw new RuntimeException(e);
        }
    }

    /**
     * Signs a fixed 32-byte zero message with the private key using the entered PIN and wraps key
     * id, message and signature as hex in a Client/TestKey element.
     */
    protected XmlElement buildSignedRequest() {
        byte[] message=new byte[32]; //test message
        byte[] signature = new byte[32];
        Device deviceStorage = KeyStorageHelper.getInstance().getDeviceStorage();
        try{
            try {
                // Closing first makes openSession always start a new session with the typed PIN;
                // an IllegalStateException from close is ignored.
                deviceStorage.getLoginContext().closeSession();//close session for device
            } catch (IllegalStateException e) { }
            deviceStorage.getLoginContext().openSession((String) getValue2()); //open session with PIN
            signature = CryptoHelper.getPrivateKey().getSignEngine().sign(message);//sign message
        }catch(DeviceException e){
            // On a device error the PIN box is cleared and the error shown before rethrowing, so
            // saveValue can route by the blocked state.
            getPasswordField().setText("");
            (new ApplicationException(e)).show(WizardFrame.getFrame());
            throw e;
        }catch(Exception e){
            // Other failures are only printed, so the request is still built and the signature
            // stays 32 zero bytes.
            e.printStackTrace();

        }
        XmlElement client = new XmlElement();
        client.setTagName("Client");
        XmlElement testKey = new XmlElement();
        testKey.setTagName("TestKey");
        testKey.setAttribute("identificator", CryptoHelper.getPrivateKey().getStringKeypairId());
        testKey.setAttribute("message", CodecUtils.bytesToHex(message));
        testKey.setAttribute("signature", CodecUtils.bytesToHex(signature));
        client.addChild(testKey);
        return client;
    }

    public void loadStrings(Enumeration hashTags) {
        while (hashTags.hasMoreElements()) {  //while exists nodes
            XmlElement tag = (XmlElement) hashTags.nextElement();
            // Missing attributes become empty strings, and a repeated process name keeps the last
            // nextStep.
            steps.put(tag.getAttribute("process", ""), tag.getAttribute("nextStep", ""));
        }
    }


}
