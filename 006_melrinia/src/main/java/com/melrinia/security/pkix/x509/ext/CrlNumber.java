package com.melrinia.security.pkix.x509.ext;

import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

/**
 * Wraps a single integer value; the setter and value constructor reject null, so a CrlNumber built
 * from a value always has one.
 */
public class CrlNumber extends ExtensionBase {

    private IntegerValue number;

    public final static ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier("2.5.29.20");

    public CrlNumber(IntegerValue number) {
        super(CrlNumber.class);
        debug("number = " + number);
        PKIXUtils.verifyNotNull(number);
        this.number = number;
    }

    public CrlNumber(Extension extension) throws ASN1Exception {
        super(extension, CrlNumber.class, oid);
        // The extension value is decoded directly as an integer, with no tagging or wrapper
        // sequence.
        number = IntegerValue.decode(extension.getExtnValueBytes());
    }

    public void setNumber(IntegerValue number) {
        debug("number = " + number);
        PKIXUtils.verifyNotNull(number);
        this.number = number;
    }

    public IntegerValue getNumber() {
        return number;
    }

    /**
     * Throws if number is null, which only a failed decode could leave.
     */
    public String getNumberString() {
        return PKIXUtils.arrayToString(number.toByteArray());
    }

    @Override
    public Extension getExtension(boolean critical) {
        // The encoding is the bare integer, the same form the decoding constructor reads.
        return buildExtension(oid, critical, number.encode());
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
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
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
