/*
 * Wraps one native signer session as an object. Each method forwards to the matching static native
 * in Session, or to Signer for close, passing the session id held here. Calls such as listKeys,
 * rawSign and getKeyInfo name no keystore or key, so they depend on what setKeystore, setKey or
 * setKeyId chose earlier for the same id. Digests are split into init, update and finalize steps.
 */
package com.melrinia.signer;

import com.melrinia.signer.entities.AlgorithmParams;
import com.melrinia.signer.entities.CryptoTypeInfo;
import com.melrinia.signer.entities.DigestAlgorithm;
import com.melrinia.signer.entities.KeyInfo;
import com.melrinia.signer.entities.KeyPressResult;
import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.KeystoreType;
import com.melrinia.signer.entities.SignData;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class MelriniaSignerSession {
    /**
     * The handle passed first to every native call. The constructor is package-private, so
     * sessions are only made inside this package.
     */
    private final String id;

    MelriniaSignerSession(String id) {
        this.id = id;
    }

    public String[] getAvailableCrypto(String... crypto) {
        return Session.getAvailableCrypto(this.id, crypto);
    }

    public String getCryptoTypeVersion(String cryptoType) {
        return Session.getCryptoTypeVersion(this.id, cryptoType);
    }

    public CryptoTypeInfo getCryptoTypeInfo(String cryptoType) {
        return Session.getCryptoTypeInfo(this.id, cryptoType);
    }

    /**
     * Selects each keystore in turn, reads its info, then calls forgetKeystore at once. Whenever
     * any id is returned, the session therefore ends with forgetKeystore having run, whatever
     * keystore was selected before the call. No ids gives an empty list.
     */
    public List<KeystoreInfo> listKeystores(KeystoreType keystoreType) {
        return Arrays.stream(getKeystoresIds(keystoreType))
                .map(id -> {
                    KeystoreInfo info = setKeystore(keystoreType, id);
                    forgetKeystore();
                    return info;
                })
                .collect(Collectors.toList());
    }

    public String[] getKeystoresIds(KeystoreType keystoreType) {
        return Session.getKeyStoreList(this.id, keystoreType.getCode());
    }

    /**
     * Opens an existing keystore. createKeystore differs only in passing true for the new-store
     * flag.
     */
    public KeystoreInfo setKeystore(KeystoreType keystoreType, String keystoreId) {
        return Session.setKeystore(this.id, keystoreType.getCode(), keystoreId, false);
    }

    public KeystoreInfo createKeystore(KeystoreType keystoreType, String keystoreId) {
        return Session.setKeystore(this.id, keystoreType.getCode(), keystoreId, true);
    }

    public void setPin(String pin) {
        Session.setPin(this.id, pin);
    }

    public void changePin(String pin) {
        Session.changePin(this.id, pin);
    }


    public String getKeystoreId() {
        return Session.getKeystoreId(this.id);
    }

    public KeystoreInfo getKeystoreInfo() {
        return Session.getKeystoreInfo(this.id);
    }

    public void forgetKeystore() {
        Session.forgetKeystore(this.id);
    }

    /**
     * Arrays.asList gives a fixed-size list, so add and remove throw.
     */
    public List<KeyInfo> listKeys() {
        return Arrays.asList(Session.listKeys(this.id));
    }

    public KeyInfo setKey(String alias) {
        return Session.setKey(this.id, alias);
    }

    public void setKeyPassword(String password) {
        Session.setKeyPassword(this.id, password);
    }

    public KeyInfo getKeyInfo() {
        return Session.getKeyInfo(this.id);
    }

    public byte[] getPublicKey() {
        return Session.getPublicKey(this.id);
    }

    /**
     * The native call takes its arguments in a different order: alias, keyLength, signature
     * algorithm OID, parameters OID, and the password last.
     */
    public void createNewKey(String alias, String keyPassword, AlgorithmParams algorithmParams, int keyLength) {
        Session.createNewKey(
                this.id,
                alias,
                keyLength,
                algorithmParams.getSignAlgorithmOid(),
                algorithmParams.getOid(),
                keyPassword
        );
    }

    public KeyPressResult sendKeyPressEvent(int keycode) {
        return Session.sendKeyPressEvent(this.id, keycode);
    }

    /**
     * The numeric id reaches native code as its decimal string, so 42 becomes "42".
     */
    public void setKeyId(long id) {
        Session.setKeyId(this.id, String.valueOf(id));
    }

    public void changeKeyAlias(String alias) {
        Session.changeKeyAlias(this.id, alias);
    }

    public void changeKeyPassword(String password) {
        Session.changeKeyPassword(this.id, password);
    }

    public void deleteKey() {
        Session.deleteKey(this.id);
    }

    public void forgetKey() {
        Session.forgetKey(this.id);
    }

    public byte[] rawSign(byte[] hash) {
        return Session.rawSign(this.id, hash);
    }

    /**
     * Wraps the raw bytes in a SignData built with the builder's defaults for everything else.
     */
    public byte[] cmsSign(byte[] data) {
        return Session.cmsSign(this.id, SignData.ofBytes(data).build());
    }

    public byte[] cmsSign(SignData signData) {
        return Session.cmsSign(this.id, signData);
    }

    /**
     * Turns each array into a SignData the same way cmsSign(byte[]) does, keeping the order, then
     * signs the whole group in one native call.
     */
    public byte[][] groupCmsSign(byte[]... data) {
        return groupCmsSign(
                Arrays.stream(data)
                        .map(bytes -> SignData.ofBytes(bytes).build())
                        .toArray(SignData[]::new)
        );
    }

    public byte[][] groupCmsSign(SignData... signData) {
        return Session.groupCmsSign(this.id, signData);
    }

    /**
     * Starts a digest tied to the currently selected key rather than to a named container and
     * algorithm.
     */
    public void initDigest() {
        Session.initDigestByCurrentKey(this.id);
    }

    public void initDigest(String keyContainer, DigestAlgorithm algorithm) {
        Session.initDigest(this.id, keyContainer, algorithm.getOid());
    }

    public void updateDigest(byte[] data) {
        Session.updateDigest(this.id, data);
    }

    public byte[] finalizeDigest() {
        return Session.finalizeDigest(this.id);
    }

    public boolean setTrustSignFontSize(int fontSize) {
        return Session.setTrustSignFontSize(this.id, fontSize);
    }

    /**
     * Closes through Signer rather than Session, using the same id.
     */
    public void close() {
        Signer.closeSession(this.id);
    }

    @Override
    public String toString() {
        return "MelriniaSignerSession{" +
                "id='" + id + '\'' +
                '}';
    }
}
