/*
 * Describes a signing key: alias, object identifiers, algorithm and crypto names, internal and
 * external ids, a system id and whether a password is set. The class has only getters and no
 * constructor; nothing in it assigns the fields, which start as null, 0 or false.
 */
package com.melrinia.signer;

public class KeyInfo {
    private String keyAlias;
    private String oid;
    private String oidName;
    private String signAlgorithmOid;
    private String algName;
    private String cryptoType;
    private long internalKeyId;
    private long externalKeyId;
    private int systemId;
    private boolean hasPassword;

    public String getKeyAlias() {
        return keyAlias;
    }

    public String getOid() {
        return oid;
    }

    public String getOidName() {
        return oidName;
    }

    public String getSignAlgorithmOid() {
        return signAlgorithmOid;
    }

    public String getAlgName() {
        return algName;
    }

    public String getCryptoType() {
        return cryptoType;
    }

    public long getInternalKeyId() {
        return internalKeyId;
    }

    public long getExternalKeyId() {
        return externalKeyId;
    }

    public int getSystemId() {
        return systemId;
    }

    /**
     * This boolean getter is named hasPassword, not isHasPassword, so tools that expect the
     * is-prefix convention will not see it as a property.
     */
    public boolean hasPassword() {
        return hasPassword;
    }

    @Override
    public String toString() {
        // Multi-line output with a tab before the first field; string fields are wrapped in single
        // quotes without escaping, so a null prints as 'null'.
        return "KeyInfo {\n" +
            "\tkeyAlias='" + keyAlias + '\'' +
            ", oid='" + oid + '\'' +
            ", oidName='" + oidName + '\'' +
            ", signAlgorithmOid='" + signAlgorithmOid + '\'' +
            ", algName='" + algName + '\'' +
            ", cryptoType='" + cryptoType + '\'' +
            ", internalKeyId=" + internalKeyId +
            ", externalKeyId=" + externalKeyId +
            ", systemId=" + systemId +
            ", hasPassword=" + hasPassword +
            "\n}";
    }
}
