package com.melrinia.security.pkix.x509.ext;

import com.melrinia.util.PolicyOid;
import com.melrinia.util.DecodingException;
import com.melrinia.util.DateValue;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.Extension;

public class InvalidityDate extends ExtensionBase {

    private DateValue time;

    public final static PolicyOid oid = new PolicyOid(
            "2.5.29.24");

    public InvalidityDate(DateValue time) {
        super(InvalidityDate.class);
        debug("time = " + time);
        // The value constructor and setTime both pass time through PKIXUtils.verifyNotNull; the
        // decoding constructor relies on DateValue.decode instead.
        PKIXUtils.verifyNotNull(time);
        this.time = time;
    }

    public InvalidityDate(Extension extension) throws DecodingException {
        super(extension, InvalidityDate.class, oid);
        // The extension value is decoded directly as a DateValue, with no wrapper.
        time = DateValue.decode(extension.getExtnValueBytes());
    }

    public void setTime(DateValue time) {
        debug("time = " + time);
        PKIXUtils.verifyNotNull(time);
        this.time = time;
    }

    public DateValue getTime() {
        return time;
    }

    @Override
    public Extension getExtension(boolean critical) {
        // The bytes from time.encode() become the octet string content of the new Extension,
        // matching the direct decode in the Extension constructor.
        return buildExtension(oid, critical, time.encode());
    }

    /**
     * Hash and equality depend only on time, with null counting as 0 for the hash and equal only
     * to null.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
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
