/*
 * A read-only view of a registry reply that copies three string entries out of a map once, at
 * construction.
 */
package com.melrinia.sinker.services.impl.remote.registry;

import java.util.Map;

public class RegistryResponse {

    private final String systemId;
    private final String systemName;
    private final String keyId;

    /**
     * Package-private, so only code in this package builds it. A key missing from the map leaves
     * its field null.
     */
    RegistryResponse(final Map<String, String> params) {
        this.systemId = params.get("ibank.system.id");
        this.systemName = params.get("ibank.system.name");
        this.keyId = params.get("key.id");
    }

    public String getSystemId() {
        return systemId;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getKeyId() {
        return keyId;
    }
}
