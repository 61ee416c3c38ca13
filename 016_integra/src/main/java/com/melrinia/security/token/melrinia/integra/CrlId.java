/*
 * Decodes the OCSP CRL identifier extension into three optional values: a CRL URL string, a CRL
 * number and a CRL time. After the Asn1Extension OID check, the constructor decodes the value
 * bytes with a static map in which each value sits inside an explicit context tag 0, 1 or 2, then
 * unwraps each present tag with getContent. Values absent from the encoding leave their field
 * null, and equals and hashCode compare all three fields with nulls treated as equal.
 */
package com.melrinia.security.token.melrinia.integra;

import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DecodingException;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TagTypeMap;
import com.melrinia.util.PolicyOid;

/**
 * Basic structure of <tt>id-ad-ocsp</tt> CrlId extension.
 *
 */
public class CrlId extends Asn1Extension {

    private ASN1IA5String crlUrl;
    private ASN1Integer crlNumber;
    private ASN1GeneralizedTime crlTime;

    public static final PolicyOid oid = new PolicyOid("1.3.6.1.5.5.7.48.1.3");

    private static final TagTypeMap template;
    static {
        // Built with new TagTypeMap rather than ASN1Sequence.newBuilder; all three entries are
        // optional, so a sequence with none of the tags leaves every field null.
        template = new TagTypeMap();
        template.addOptional(ASN1Explicit.createDecoder(Asn1Tag.valueOf(0L), ASN1IA5String.DECODER));
        template.addOptional(ASN1Explicit.createDecoder(Asn1Tag.valueOf(1L), ASN1Integer.DECODER));
        template.addOptional(ASN1Explicit.createDecoder(Asn1Tag.valueOf(2L), ASN1GeneralizedTime.DECODER));
    }

    public CrlId(Extension extension) throws DecodingException {
        super(extension, CrlId.class, CrlId.oid);
        ASN1Sequence sequence = ASN1Sequence.decode(CrlId.template, extension.getValueBytes());

        // Each slot holds the explicit wrapper, not the inner value, so these casts are to
        // ASN1Explicit and the inner types are cast only after the null checks below.
        ASN1Explicit crlurl = (ASN1Explicit) sequence.get(0);
        ASN1Explicit crlnum = (ASN1Explicit) sequence.get(1);
        ASN1Explicit crltim = (ASN1Explicit) sequence.get(2);

        // For example, an encoding with only tags 0 and 2 gives a URL and a time while crlNumber
        // stays null.
        if (crlurl != null) {
            crlUrl = (ASN1IA5String) crlurl.getContent();
        }
        if (crlnum != null) {
            crlNumber = (ASN1Integer) crlnum.getContent();
        }
        if (crltim != null) {
            crlTime = (ASN1GeneralizedTime) crltim.getContent();
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((crlNumber == null) ? 0 : crlNumber.hashCode());
        result = prime * result + ((crlTime == null) ? 0 : crlTime.hashCode());
        result = prime * result + ((crlUrl == null) ? 0 : crlUrl.hashCode());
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
        CrlId other = (CrlId) obj;
        if (crlNumber == null) {
            if (other.crlNumber != null) {
                return false;
            }
        } else if (!crlNumber.equals(other.crlNumber)) {
            return false;
        }
        if (crlTime == null) {
            if (other.crlTime != null) {
                return false;
            }
        } else if (!crlTime.equals(other.crlTime)) {
            return false;
        }
        if (crlUrl == null) {
            if (other.crlUrl != null) {
                return false;
            }
        } else if (!crlUrl.equals(other.crlUrl)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "CrlID [crlURL=" + crlUrl + ", crlNum=" + crlNumber + ", crlTime=" + crlTime + "]";
    }
}
