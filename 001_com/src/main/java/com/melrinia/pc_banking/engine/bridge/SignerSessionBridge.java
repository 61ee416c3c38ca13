/*
 * Exposes the operations of an open signer session, each looking the session up by id in
 * SignerSessionManager and delegating to it. Arguments arrive mostly as strings and are converted
 * here: keystore types through their integer codes, sizes and ids through Integer or Long. The
 * public key is returned as hex text.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.pc_banking.engine.SignerSessionManager;
import com.melrinia.signer.entities.AlgorithmParams;
import com.melrinia.signer.KeyInfo;
import com.melrinia.signer.entities.KeyPressResult;
import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.KeystoreType;
import com.melrinia.signer.entities.Pkc9Attribute;
import com.melrinia.signer.SignData;
import com.melrinia.util.Utils;

import java.util.List;

@Bridge(threadsCount = 1)
public class SignerSessionBridge {

    @BridgeMethod
    public List<String> getAvailableCrypto(String sessionId, String[] cryptoProviders) {
        return SignerSessionManager.getSession(sessionId).getAvailableCrypto(cryptoProviders);
    }

    @BridgeMethod
    public List<KeystoreInfo> listKeystores(String sessionId, String keystoreType) {
        // keystoreType is the decimal code of a KeystoreType; a non-numeric value throws
        // NumberFormatException.
        return SignerSessionManager.getSession(sessionId).listKeystores(KeystoreType.getByCode(Integer.parseInt(keystoreType)));

    }

    @BridgeMethod(forceToJson = true)
    public KeystoreInfo setKeystore(String sessionId, String keystoreType, String keystoreId) {
        return SignerSessionManager.getSession(sessionId).setKeystore(
                KeystoreType.getByCode(Integer.parseInt(keystoreType)), keystoreId);
    }

    @BridgeMethod(forceToJson = true)
    public KeystoreInfo createKeystore(String sessionId, String keystoreType, String keystoreProvider) {
        return SignerSessionManager.getSession(sessionId).createKeystore(
                KeystoreType.getByCode(Integer.parseInt(keystoreType)), keystoreProvider);
    }

    @BridgeMethod
    public void setPin(String sessionId, String pin) {
        SignerSessionManager.getSession(sessionId).setPin(pin);
    }

    @BridgeMethod(forceToJson = true)
    public KeystoreInfo getKeystoreInfo(String sessionId) {
        return SignerSessionManager.getSession(sessionId).getKeystoreInfo();
    }

    @BridgeMethod
    public void forgetKeystore(String sessionId) {
        SignerSessionManager.getSession(sessionId).forgetKeystore();
    }

    @BridgeMethod
    public List<KeyInfo> listKeys(String sessionId) {
        return SignerSessionManager.getSession(sessionId).listKeys();
    }

    @BridgeMethod
    public void setKey(String sessionId, String id) {
        SignerSessionManager.getSession(sessionId).setKey(id);
    }

    @BridgeMethod
    public void setKeyPassword(String sessionId, String password) {
        SignerSessionManager.getSession(sessionId).setKeyPassword(password);
    }

    @BridgeMethod(forceToJson = true)
    public KeyInfo getKeyInfo(String sessionId) {
        return SignerSessionManager.getSession(sessionId).getKeyInfo();
    }

    @BridgeMethod
    public String getPublicKey(String sessionId) {
        // The raw key bytes are converted to a hex string for transport.
        return Utils.bytesToHex(SignerSessionManager.getSession(sessionId).getPublicKey());
    }

    @BridgeMethod
    public String createNewKey(String sessionId, String name, String algorithmParamsName, String publicKeySizeCode) {
        // publicKeySizeCode must be a decimal integer string; the algorithm parameters are looked
        // up by name.
        return SignerSessionManager.getSession(sessionId).createNewKey(
                name, AlgorithmParams.getByName(algorithmParamsName), Integer.valueOf(publicKeySizeCode));
    }

    @BridgeMethod(forceToJson = true)
    public KeyPressResult sendKeyPressEvent(String sessionId, int keyEvent) {
        return SignerSessionManager.getSession(sessionId).sendKeyPressEvent(keyEvent);
    }

    @BridgeMethod
    public void setExternalKeyId(String sessionId, String externalKeyId) {
        // The id travels as a string and is parsed as a long; a non-numeric value throws
        // NumberFormatException.
        SignerSessionManager.getSession(sessionId).setExternalKeyId(Long.valueOf(externalKeyId));
    }

    @BridgeMethod
    public void changePin(String sessionId, String newPin) {
        SignerSessionManager.getSession(sessionId).changePin(newPin);
    }

    @BridgeMethod
    public void changeKeyAlias(String sessionId, String newKeyAlias) {
        SignerSessionManager.getSession(sessionId).changeKeyAlias(newKeyAlias);
    }

    @BridgeMethod
    public void changeKeyPassword(String sessionId, String newKeyPassword) {
        SignerSessionManager.getSession(sessionId).changeKeyPassword(newKeyPassword);
    }

    @BridgeMethod
    public void deleteKey(String sessionId) {
        SignerSessionManager.getSession(sessionId).deleteKey();
    }

    @BridgeMethod
    public void forgetKey(String sessionId) {
        SignerSessionManager.getSession(sessionId).forgetKey();
    }

    @BridgeMethod
    public String cmsSign(String sessionId, String dataForSign, String securityToken) {
        // Records this session id in the manager before signing, in addition to passing it to
        // getSession below.
        SignerSessionManager.setSignSessionId(sessionId);
        SignData.SignPropertiesBuilder builder = SignData.asString(dataForSign);
        // The extra attribute is added only when a security token is supplied; with null the data
        // is signed without it.
        if (securityToken != null) {
            builder.attributes(new Pkc9Attribute("1.2.643.2.66.1.2", 12, securityToken));
        }
        // build() runs after the optional attribute is set, so the attribute is part of what is
        // signed.
        return SignerSessionManager.getSession(sessionId).cmsSign(builder.build());
    }

    @BridgeMethod
    public boolean setTrustSignFontSize(String sessionId, String fontSize) {
        // fontSize must be a decimal integer string; the session's boolean result is returned
        // unchanged.
        return SignerSessionManager.getSession(sessionId).setTrustSignFontSize(Integer.valueOf(fontSize));
    }

    @BridgeMethod
    public void close(String sessionId) {
        SignerSessionManager.getSession(sessionId).close();
    }

    @BridgeMethod
    public void shared(String sessionId) {
        // Only records the id as the transport session in the manager; unlike the other calls it
        // does not look the session up.
        SignerSessionManager.setTransportSessionId(sessionId);
    }

}
