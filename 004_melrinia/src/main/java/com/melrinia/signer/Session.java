package com.melrinia.signer;

import com.melrinia.signer.entities.CertInfo;
import com.melrinia.signer.entities.CryptoTypeInfo;
import com.melrinia.signer.entities.KeyInfo;
import com.melrinia.signer.entities.KeyPressResult;
import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.SignData;

/**
 * Thin native bridge. Every method takes the session id returned by Signer.openSession as its
 * first argument, and all state is kept on the native side.
 */
final class Session {

    private Session() {
    }

    /**
     * Some entries, such as this one, have no caller in MelriniaSignerSession.
     */
    static native void setIBankMode(String sessionId, boolean isIBank);

    static native String[] getAvailableCrypto(String sessionId, String[] cryptoTypes);

    static native String getCryptoTypeVersion(String sessionId, String cryptoType);

    static native CryptoTypeInfo getCryptoTypeInfo(String sessionId, String cryptoType);

    static native String[] getKeyStoreList(String sessionId, int type);

    /**
     * create=true makes a new store, and create=false opens an existing one.
     */
    static native KeystoreInfo setKeystore(String sessionId, int type, String id, boolean create);

    static native String getKeystoreId(String sessionId);

    static native KeystoreInfo getKeystoreInfo(String sessionId);

    static native void forgetKeystore(String sessionId);

    static native void setPin(String sessionId, String pin);

    static native void changePin(String sessionId, String newPin);

    /**
     * algOid is the signature algorithm OID, and algParamsOid is the curve parameter set OID.
     */
    static native void createNewKey(String sessionId, String keyAlias, int days, String algOid,
                                    String algParamsOid, String password);

    static native KeyPressResult sendKeyPressEvent(String sessionId, int keyPressed);

    static native void setKeyId(String sessionId, String id);

    static native void changeKeyAlias(String sessionId, String newAlias);

    static native void changeKeyPassword(String sessionId, String newPassword);

    static native void deleteKey(String sessionId);

    static native KeyInfo[] listKeys(String sessionId);

    static native KeyInfo setKey(String sessionId, String id);

    static native void setKeyPassword(String sessionId, String password);

    static native KeyInfo getKeyInfo(String sessionId);

    static native void forgetKey(String sessionId);

    static native byte[] getPublicKey(String sessionId);

    static native byte[] getSubjectPublicKeyInfo(String sessionId);

    static native byte[] rawSign(String sessionId, byte[] data);

    static native byte[] cmsSign(String sessionId, SignData signData);

    public static native byte[][] groupCmsSign(String sessionId, SignData[] dataArray);

    /**
     * Takes both a decoded string and a binary array as data inputs, together with hash and
     * signature names.
     */
    static native boolean verifySign(String sessionId, String dataDecoded, byte[] dataBinaryArray,
                                     byte[] certBinary, byte[] signatureBinary, String hashName, String signName);

    static native void initDigest(String sessionId, String algorithmOid, String digestAlgorithmOid);

    static native void initDigestByCurrentKey(String sessionId);

    static native void updateDigest(String sessionId, byte[] digestData);

    static native byte[] finalizeDigest(String sessionId);

    static native byte[] confirmByMelriniaMactoken(String sessionId, byte[] encryptedData, String certificate);

    static native String[] getAvailableCspReaders(String sessionId);

    /**
     * The meaning of the flags bits and of the location value is defined only on the native side.
     */
    static native CertInfo[] listCertificates(String sessionId, int flags);

    static native KeyInfo setKeyByCertificate(String sessionId, byte[] certId);

    static native byte[] importCertificate(String sessionId, byte[] cert, int location);

    static native void deleteCertificate(String sessionId, byte[] certId, int location);

}
