package com.melrinia.security.pkix.x509.ext;

import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.GeneralizedTime;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

/**
 * Wraps one time value; the setter and value constructor reject null.
 */
public class InvalidityDate extends ExtensionBase {

    private GeneralizedTime time;

    public final static ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(
            "2.5.29.24");

    public InvalidityDate(GeneralizedTime time) {
        super(InvalidityDate.class);
        debug("time = " + time);
        PKIXUtils.verifyNotNull(time);
        this.time = time;
    }

    public InvalidityDate(Extension extension) throws ASN1Exception {
        super(extension, InvalidityDate.class, oid);
        // The extension value is decoded directly as a GeneralizedTime, with no wrapper.
        time = GeneralizedTime.decode(extension.getExtnValueBytes());
    }

    public void setTime(GeneralizedTime time) {
        debug("time = " + time);
        PKIXUtils.verifyNotNull(time);
        this.time = time;
    }

    public GeneralizedTime getTime() {
        return time;
    }

    @Override
    public Extension getExtension(boolean critical) {
        // Emits the bare time encoding, the form the decoding constructor expects.
        return buildExtension(oid, critical, time.encode());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashes the same field equals compares, keeping the two consistent.
        result = prime * result + ((time == null) ? 0 : time.hashCode());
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
        InvalidityDate other = (InvalidityDate) obj;
        if (time == null) {
            if (other.time != null) {
                return false;
            }
        } else if (!time.equals(other.time)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "InvalidityDate [time=" + time + "]";
    }

}
