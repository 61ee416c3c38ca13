package com.melrinia.security.provider;

/**
 * Где лежат ключи провайдера: в файле или на смарт-карте (протокол URL хранилища).
 */
public enum KeyStorageType {
    FILE("file"),
    MSKEY("mskey");

    private final String protocol;

    private KeyStorageType(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Returns null for a protocol that names no storage.
     */
    public static KeyStorageType fromValue(String protocol) {
        for (KeyStorageType type : values()) {
            if (type.protocol.equals(protocol))
                return type;
        }
        return null;
    }
}
