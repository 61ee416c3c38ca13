package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;

/*** Archive Cutoff Extension.
 *
 * <p> <tt>id-ad-ocsp</tt> -
 * <tt>{ iso(1) - identified-organization(3) - dod(6) - internet(1) - security(5) - mechanisms(5) - pkix (7) - ad (48) - ocsp(1) -
 * archiveCutoff (6)}</tt>.
 *
 */
public class ArchiveCutoff extends Asn1Extension {

    private final ASN1GeneralizedTime time;
    public static final PolicyOid oid = new PolicyOid("1.3.6.1.5.5.7.48.1.6");

    /**
     * The base constructor rejects a wrong OID with IllegalArgumentException before the value is
     * parsed. A malformed time raises DecodingException.
     */
    public ArchiveCutoff(Extension extension) throws DecodingException {
        super(extension, ArchiveCutoff.class, ArchiveCutoff.oid);
        time = ASN1GeneralizedTime.parse(extension.getValueBytes());
    }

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
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ArchiveCutoff other = (ArchiveCutoff) obj;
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
        return "ArchiveCutoff [time=" + time + "]";
    }
}
