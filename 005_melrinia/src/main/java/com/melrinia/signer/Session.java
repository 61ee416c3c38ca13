/*
 * Declares the signer library's JNI entry points as static natives, each taking the session id
 * first. They link only once Signer's static initializer has loaded the library, so Signer must be
 * initialized before any of them is called. Keystore types cross as int codes, key ids as strings,
 * and certificates and certificate ids as byte arrays.
 */
package com.melrinia.signer;

import com.melrinia.signer.entities.CertInfo;
import com.melrinia.signer.entities.CryptoTypeInfo;
import com.melrinia.signer.entities.KeyInfo;
import com.melrinia.signer.entities.KeyPressResult;
import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.SignData;

final class Session {
    private Session() {
    }

    static native void setIBankMode(String id, boolean mode);

    static native String[] getAvailableCrypto(String id, String[] crypto);

    /**
     * MelriniaSignerSession passes its crypto type string as modulePath, here and in
     * getCryptoTypeInfo.
     */
    static native String getCryptoTypeVersion(String id, String modulePath);

    static native CryptoTypeInfo getCryptoTypeInfo(String id, String modulePath);

    static native String[] getKeyStoreList(String id, int kStoreType);

    /**
     * newStore set to false opens an existing keystore; true creates one.
     */
    static native KeystoreInfo setKeystore(String id, int kStoreType, String kStoreId, boolean newStore);

    static native String getKeystoreId(String id);

    static native KeystoreInfo getKeystoreInfo(String id);

    static native void forgetKeystore(String id);

    static native void setPin(String id, String pin);

    static native void changePin(String id, String pin);

    /**
     * keyLength comes before the OIDs and the password comes last, unlike the order in
     * MelriniaSignerSession.createNewKey.
     */
    static native void createNewKey(String id, String alias, int keyLength, String signAlgOID, String paramsOID, String keyPass);

    static native KeyPressResult sendKeyPressEvent(String id, int keyPressEvent);

    /**
     * MelriniaSignerSession sends its long key id in decimal form.
     */
    static native void setKeyId(String id, String keyId);

    static native void changeKeyAlias(String id, String alias);

    static native void changeKeyPassword(String id, String password);

    static native void deleteKey(String id);

    static native KeyInfo[] listKeys(String id);

    static native KeyInfo setKey(String id, String alias);

    static native void setKeyPassword(String id, String password);

    static native KeyInfo getKeyInfo(String id);

    static native void forgetKey(String id);

    static native byte[] getPublicKey(String id);

    static native byte[] rawSign(String id, byte[] dataToSign);

    static native byte[] cmsSign(String id, SignData signData);

    public static native byte[][] groupCmsSign(String id, SignData[] signDataArray);

    /**
     * The signature, content, content public key, a timestamp server URL and an algorithm name for
     * that URL all arrive as arguments.
     */
    static native boolean verifySign(String id, String signatureAlgorithm, byte[] sign, byte[] contentData, byte[] contentPublicKey, String tstServerUrl, String urlSignatureAlgorithm);

    static native boolean setTrustSignFontSize(String id, int fontSize);

    /**
     * MelriniaSignerSession passes a key container as the algorithmName argument.
     */
    static native void initDigest(String id, String algorithmName, String algorithmOID);

    static native void initDigestByCurrentKey(String id);

    static native void updateDigest(String id, byte[] data);

    static native byte[] finalizeDigest(String id);

    static native byte[] confirmByMelriniaMactoken(String id, byte[] dataToSign, String configuration);

    static native String[] getAvailableCspReaders(String id);

    static native CertInfo[] listCertificates(String id, int keyStoreType);

    /**
     * Selects a key by certificate id instead of by alias, returning the same KeyInfo type as
     * setKey.
     */
    static native KeyInfo setKeyByCertificate(String id, byte[] certId);

    static native byte[] importCertificate(String id, byte[] certificate, int keyStoreType);

    static native void deleteCertificate(String id, byte[] certId, int keyStoreType);
}
