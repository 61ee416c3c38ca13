/*
 * Certificate record returned in arrays by Session.listCertificates: an id, the encoded X.509
 * bytes and parsed properties, dumped as hex by toString.
 */
package com.melrinia.signer.entities;

import com.melrinia.security.util.Utils;

@SuppressWarnings({"unused", "SameParameterValue"})
public class CertInfo {
    private byte[] id = new byte[0];
    private byte[] x509 = new byte[0];
    private CertificateProperties properties;

    public CertInfo() {
    }

    public byte[] getId() {
        return id;
    }

    public byte[] getX509() {
        return x509;
    }

    public CertificateProperties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        // Both byte arrays start empty rather than null, but properties has no default, so this
        // throws NullPointerException when it is unset.
        return "CertInfo {\n" +
                "id='" + Utils.bytesToHex(id) + '\'' +
                "\nx509=" + Utils.bytesToHex(x509) +
                "\n" + properties.toString() +
                "\n}";
    }
}
