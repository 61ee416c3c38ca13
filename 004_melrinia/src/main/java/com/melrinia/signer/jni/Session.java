/*
 * JNI entry points for per-session work: provider queries, keystore and key selection, PIN and
 * password handling, key creation, signing, hashing and certificates. Each method takes the
 * session id from Signer.openSession first; methods without a target argument act on the keystore,
 * key or digest that earlier calls with the same id selected, which is the order
 * MelriniaSignerSession follows.
 */
package com.melrinia.signer.jni;

import com.melrinia.signer.entities.CertInfo;
import com.melrinia.signer.entities.CryptoTypeInfo;
import com.melrinia.signer.entities.KeyInfo;
import com.melrinia.signer.entities.KeyPressResult;
import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.SignData;

public final class Session {

    private Session() {
    }

    /**
     * Some entries, such as this one, have no caller in MelriniaSignerSession.
     */
    public static native void setIBankMode(String sessionId, boolean isIBank);

    public static native String[] getAvailableCrypto(String sessionId, String[] cryptoTypes);

    public static native String getCryptoTypeVersion(String sessionId, String cryptoType);

    public static native CryptoTypeInfo getCryptoTypeInfo(String sessionId, String cryptoType);

    /**
     * type is the code of a KeystoreType; the returned ids can be passed to setKeystore with the
     * same type.
     */
    public static native String[] getKeyStoreList(String sessionId, int type);

    /**
     * create is false for MelriniaSignerSession.setKeystore and true for createKeystore; otherwise
     * it is the same call.
     */
    public static native KeystoreInfo setKeystore(String sessionId, int type, String id, boolean create);

    public static native String getKeystoreId(String sessionId);

    public static native KeystoreInfo getKeystoreInfo(String sessionId);

    public static native void forgetKeystore(String sessionId);

    public static native void setPin(String sessionId, String pin);

    public static native void changePin(String sessionId, String newPin);

    /**
     * days receives the validity argument of MelriniaSignerSession.createNewKey, and algOid and
     * algParamsOid both come from one AlgorithmParams constant, e.g. 1.2.643.7.1.1.3.2 and
     * 1.2.643.2.2.35.1 for CRYPTOPRO_2012_256_A.
     */
    public static native void createNewKey(String sessionId, String keyAlias, int days, String algOid,
                                    String algParamsOid, String password);

    public static native KeyPressResult sendKeyPressEvent(String sessionId, int keyPressed);

    /**
     * The id arrives as decimal text, e.g. the long 42 becomes "42", the same form KeyInfo.getId
     * parses with Long.parseLong.
     */
    public static native void setKeyId(String sessionId, String id);

    public static native void changeKeyAlias(String sessionId, String newAlias);

    public static native void changeKeyPassword(String sessionId, String newPassword);

    public static native void deleteKey(String sessionId);

    public static native KeyInfo[] listKeys(String sessionId);

    public static native KeyInfo setKey(String sessionId, String id);

    public static native void setKeyPassword(String sessionId, String password);

    public static native KeyInfo getKeyInfo(String sessionId);

    public static native void forgetKey(String sessionId);

    public static native byte[] getPublicKey(String sessionId);

    public static native byte[] getSubjectPublicKeyInfo(String sessionId);

    public static native byte[] rawSign(String sessionId, byte[] data);

    public static native byte[] cmsSign(String sessionId, SignData signData);

    public static native byte[][] groupCmsSign(String sessionId, SignData[] dataArray);

    public static native boolean verifySign(String sessionId, String dataDecoded, byte[] dataBinaryArray,
                                     byte[] certBinary, byte[] signatureBinary, String hashName, String signName);

    /**
     * The wrapper passes a digest OID from DigestAlgorithm here; updateDigest and then
     * finalizeDigest follow on the same session id.
     */
    public static native void initDigest(String sessionId, String algorithmOid, String digestAlgorithmOid);

    public static native void initDigestByCurrentKey(String sessionId);

    public static native void updateDigest(String sessionId, byte[] digestData);

    public static native byte[] finalizeDigest(String sessionId);

    public static native byte[] confirmByMelriniaMactoken(String sessionId, byte[] encryptedData, String certificate);

    public static native String[] getAvailableCspReaders(String sessionId);

    public static native CertInfo[] listCertificates(String sessionId, int flags);

    public static native KeyInfo setKeyByCertificate(String sessionId, byte[] certId);

    public static native byte[] importCertificate(String sessionId, byte[] cert, int location);

    public static native void deleteCertificate(String sessionId, byte[] certId, int location);

}
