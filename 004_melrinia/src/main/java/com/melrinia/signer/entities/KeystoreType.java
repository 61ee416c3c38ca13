/*
 * Enumerates keystore kinds, each tied to a fixed integer code that getByCode turns back into a
 * constant.
 */
package com.melrinia.signer.entities;

public enum KeystoreType {

    HW_DEVICE(0),
    FILE_KEY_STORE(1),
    CRYPTO_PRO_CONTAINER(2),
    MELRINIA_MAC_TOKEN(3),
    SIGNAL_COM_CONTAINER(4),
    FILE_KEY_FOLDER(5),
    MESSAGE_PRO_CONTAINER(6),
    CCOM_STORE(7),
    VIP_NET_CONTAINER(8);

    private int code;

    KeystoreType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Scans values() comparing the code field, not the ordinal: 3 returns MELRINIA_MAC_TOKEN,
     * while 9 or -1 finishes the loop and throws IllegalArgumentException.
     */
    public static KeystoreType getByCode(int code) {
        for (KeystoreType keystoreType : values()) {
            if (keystoreType.code == code) {
                return keystoreType;
            }
        }
        throw new IllegalArgumentException("Unsupported keystore type: " + code);
    }
}
