/*
 * Read-only view of one certificate nested in CertInfo: subject, issuer, serial number, version,
 * validity period, thumbprint, signature algorithm and parameter set (each as name and OID) and
 * public key; toString prints them one per line.
 */
package com.melrinia.signer.entities;

import com.melrinia.security.util.Utils;

@SuppressWarnings({"unused", "SameParameterValue"})
public class CertificateProperties {
    private String subject;
    private String issuer;
    // The byte-array fields start as empty arrays and version as 0, so toString never receives a
    // null array for them; unset string fields print as "null".
    private byte[] serialNumber = new byte[0];
    private int version = 0;
    private ValidityPeriod period;
    private byte[] thumbprint = new byte[0];
    private String algName;
    private String algOid;
    private String paramsName;
    private String paramsOid;
    private byte[] publicKey = new byte[0];

    public CertificateProperties() {
    }

    public String getSubject() {
        return subject;
    }

    public String getIssuer() {
        return issuer;
    }

    // Returns the stored array itself, not a copy, so a caller who changes it also changes what
    // later calls and toString see.
    public byte[] getSerialNumber() {
        return serialNumber;
    }

    public int getVersion() {
        return version;
    }

    public ValidityPeriod getValidityPeriod() {
        return period;
    }

    public byte[] getThumbprint() {
        return thumbprint;
    }

    public String getAlgName() {
        return algName;
    }

    public String getAlgOid() {
        return algOid;
    }

    public String getParamsName() {
        return paramsName;
    }

    public String getParamsOid() {
        return paramsOid;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    @Override
    public String toString() {
        // period has no default, so this throws NullPointerException when it is unset.
        return "CertificateProperties {" +
                "\nsubject='" + subject + '\'' +
                "\nissuer='" + issuer + '\'' +
                "\nserialNumber=" + Utils.bytesToHex(serialNumber) +
                "\nversion='" + version + '\'' +
                "\nalgName='" + algName + '\'' +
                "\nalgOid='" + algOid + '\'' +
                "\nparamsName='" + paramsName + '\'' +
                "\nparamsOid='" + paramsOid + '\'' +
                "\n" + period.toString() +
                "\nthumbprint=" + Utils.bytesToHex(thumbprint) +
                "\npublicKey=" + Utils.bytesToHex(publicKey) +
                "\n}";
    }
}
