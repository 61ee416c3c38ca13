package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.DecodingException;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

public class CrlNumber extends ExtensionBase {

    private AsnInteger number;

    public final static PolicyOid oid = new PolicyOid("2.5.29.20");

    public CrlNumber(AsnInteger number) {
        super(CrlNumber.class);
        debug("number = " + number);
        // The value constructor and setNumber both pass the number through
        // PKIXUtils.verifyNotNull, while the decoding constructor stores whatever
        // AsnInteger.decode returns.
        PKIXUtils.verifyNotNull(number);
        this.number = number;
    }

    public CrlNumber(Extension extension) throws DecodingException {
        super(extension, CrlNumber.class, oid);
        number = AsnInteger.decode(extension.getExtnValueBytes());
    }

    public void setNumber(AsnInteger number) {
        debug("number = " + number);
        PKIXUtils.verifyNotNull(number);
        this.number = number;
    }

    public AsnInteger getNumber() {
        return number;
    }

    /**
     * Builds the text from the integer's byte-array form using PKIXUtils.arrayToString.
     */
    public String getNumberString() {
        return PKIXUtils.arrayToString(number.toByteArray());
    }

    @Override
    public Extension getExtension(boolean critical) {
        return buildExtension(oid, critical, number.encode());
    }

    /**
     * Hash and equality depend only on number, with null counting as 0 for the hash and equal only
     * to null.
     */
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
