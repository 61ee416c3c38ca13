/*
 * Decodes an extended key usage extension value into a sequence of key purpose OIDs. After the
 * Asn1Extension OID check, the constructor decodes the value bytes with a static parser that reads
 * a SEQUENCE OF object identifiers through PolicyOid.DECODER and keeps the resulting ASN1Sequence
 * unchanged. Equality and hashing rest on that sequence alone.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.SequenceParser;
import com.melrinia.util.PolicyOid;

/**
 * Extended Key Usage extension.
 *
 */
public class ExtKeyUsage extends Asn1Extension {

    private final ASN1Sequence keyPurposeIds;

    public static final PolicyOid oid = new PolicyOid("2.5.29.37");
    /**
     * Built once at class load and shared by all instances; the purposes are decoded as the same
     * OID type used for the extension identifiers themselves.
     */
    private static final SequenceParser template = ASN1Sequence.newParser(PolicyOid.DECODER);

    public ExtKeyUsage(Extension extension) throws DecodingException {
        super(extension, ExtKeyUsage.class, ExtKeyUsage.oid);
        keyPurposeIds = ASN1Sequence.decode(ExtKeyUsage.template, extension.getValueBytes());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((keyPurposeIds == null) ? 0 : keyPurposeIds.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ExtKeyUsage other = (ExtKeyUsage) obj;
        if (keyPurposeIds == null) {
            if (other.keyPurposeIds != null) {
                return false;
            }
        } else if (!keyPurposeIds.equals(other.keyPurposeIds)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "ExtKeyUsage [keyPurposeIds=" + keyPurposeIds + "]";
    }
}
