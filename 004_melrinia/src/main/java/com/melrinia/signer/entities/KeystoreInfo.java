/*
 * Read-only description of one keystore, exposed through getters; no setter or constructor here
 * assigns the fields, so any left unset stay null or false.
 */
package com.melrinia.signer.entities;

public class KeystoreInfo {

    private String id;
    /**
     * Stored as the raw numeric code, which getType converts on every call.
     */
    private int type;
    private boolean loginRequired;
    private String chipType;
    private String shortName;
    private boolean isUserPinDefault;
    private boolean isUserPinLocked;
    private boolean isAdminPinLocked;
    private String cryptoType;
    private String cryptoName;

    public String getId() {
        return id;
    }

    /**
     * Maps the code through KeystoreType.getByCode: a stored 1 yields FILE_KEY_STORE, while any
     * code outside 0 to 8 throws IllegalArgumentException here rather than when the object was
     * filled.
     */
    public KeystoreType getType() {
        return KeystoreType.getByCode(type);
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }

    public String getChipType() {
        return chipType;
    }

    public String getShortName() {
        return shortName;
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
        // Prints type as the raw int, so it still works when getType would throw for an unknown
        // code.
        return "Keystore{"
                + "id='" + id + '\'' +
                ", type=" + type +
                ", loginRequired=" + loginRequired +
                ", chipType='" + chipType + '\'' +
                ", shortName='" + shortName + '\'' +
                ", isUserPinDefault=" + isUserPinDefault +
                ", isUserPinLocked=" + isUserPinLocked +
                ", isAdminPinLocked=" + isAdminPinLocked +
                ", cryptoType='" + cryptoType + '\'' +
                ", cryptoName='" + cryptoName + '\'' +
                '}';
    }
}
