/*
 * Holds the single integer of a CRL number extension. The constructor checks the OID through
 * Asn1Extension and parses the entire value as one integer with ASN1Integer.parse; equals,
 * hashCode and toString use only that integer.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;

/**
 * CRL Number Extension.
 *
 */
public class CrlNumber extends Asn1Extension {

    private ASN1Integer number;

    public static final PolicyOid oid = new PolicyOid("2.5.29.20");

    public CrlNumber(Extension extension) throws DecodingException {
        super(extension, CrlNumber.class, CrlNumber.oid);
        // A wrong OID has already thrown IllegalArgumentException in super, so parsing runs only
        // on this extension type; any exception from ASN1Integer.parse passes straight to the
        // caller.
        number = ASN1Integer.parse(extension.getValueBytes());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((number == null) ? 0 : number.hashCode());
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
        CrlNumber other = (CrlNumber) obj;
        if (number == null) {
            if (other.number != null) {
                return false;
            }
        } else if (!number.equals(other.number)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "CRLNumber [number=" + number + "]";
    }
}
