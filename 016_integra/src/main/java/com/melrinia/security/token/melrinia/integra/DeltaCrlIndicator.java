/*
 * Holds the integer carried by a delta CRL indicator extension. After the Asn1Extension OID check
 * the constructor parses the whole value with ASN1Integer.parse, just as CrlNumber does under its
 * own OID, and equality, hashing and the string form depend only on that integer.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;

/**
 * Delta CRL Indicator extension.
 *
 */
public class DeltaCrlIndicator extends Asn1Extension {

    private ASN1Integer deltaValue;

    public static final PolicyOid oid = new PolicyOid("2.5.29.27");

    public DeltaCrlIndicator(Extension extension) throws DecodingException {
        super(extension, DeltaCrlIndicator.class, DeltaCrlIndicator.oid);
        // Nothing else in the class assigns this field, so the equality and hash of an instance
        // stay fixed after construction.
        deltaValue = ASN1Integer.parse(extension.getValueBytes());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((deltaValue == null) ? 0 : deltaValue.hashCode());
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
        DeltaCrlIndicator other = (DeltaCrlIndicator) obj;
        if (deltaValue == null) {
            if (other.deltaValue != null) {
                return false;
            }
        } else if (!deltaValue.equals(other.deltaValue)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "DeltaCRLIndicator [deltaValue=" + deltaValue + "]";
    }
}
