/*
 * Describes a keystore: id, type, login and PIN state, trust-sign support and crypto details. The
 * class has only getters; nothing in it assigns the fields, which start as null, 0 or false. The
 * type is kept as a raw int and converted to KeystoreType on each getType call.
 */
package com.melrinia.signer.entities;

public class KeystoreInfo {
    private String id;
    /**
     * Raw numeric code; callers see it only through the KeystoreType conversion, except in
     * toString.
     */
    private int type;
    private boolean loginRequired;
    private String encryptedPath;
    private String chipType;
    private String shortName;
    private boolean isTrustSignSupported;
    private boolean isUserPinDefault;
    private boolean isUserPinLocked;
    private boolean isAdminPinLocked;
    private String cryptoType;
    private String cryptoName;

    public String getId() {
        return id;
    }

    /**
     * Converts the stored code through KeystoreType.getByCode on every call. What an unknown code
     * yields depends on that method.
     */
    public KeystoreType getType() {
        return KeystoreType.getByCode(type);
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public String getEncryptedPath() {
        return encryptedPath;
    }

    public String getChipType() {
        return chipType;
    }

    public String getShortName() {
        return shortName;
    }

    public boolean isTrustSignSupported() {
        return isTrustSignSupported;
    }

    public boolean isUserPinDefault() {
        return isUserPinDefault;
    }

    public boolean isUserPinLocked() {
        return isUserPinLocked;
    }

    public boolean isAdminPinLocked() {
        return isAdminPinLocked;
    }

    public String getCryptoType() {
        return cryptoType;
    }

    public String getCryptoName() {
        return cryptoName;
    }

    @Override
    public String toString() {
        // Prints the raw int type rather than the KeystoreType, and quotes string fields without
        // escaping them.
        return "Keystore{" +
            "id='" + id + '\'' +
            ", type=" + type +
            ", loginRequired=" + loginRequired +
            ", encryptedPath='" + encryptedPath + '\'' +
            ", chipType='" + chipType + '\'' +
            ", shortName='" + shortName + '\'' +
            ", isTrustSignSupported=" + isTrustSignSupported +
            ", isUserPinDefault=" + isUserPinDefault +
            ", isUserPinLocked=" + isUserPinLocked +
            ", isAdminPinLocked=" + isAdminPinLocked +
            ", cryptoType='" + cryptoType + '\'' +
            ", cryptoName='" + cryptoName + '\'' +
            '}';
    }
}
