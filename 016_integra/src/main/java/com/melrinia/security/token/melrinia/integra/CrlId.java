package com.melrinia.security.token.melrinia.integra;

/**
 * Basic structure of <tt>id-ad-ocsp</tt> CrlId extension.
 *
 */
public class CrlId extends Asn1Extension {

    private ASN1IA5String crlUrl;
    private ASN1Integer crlNumber;
    private ASN1GeneralizedTime crlTime;

    public static final AlgorithmOid oid = new AlgorithmOid("1.3.6.1.5.5.7.48.1.3");

    /**
     * All three fields are optional and explicitly tagged: [0] IA5String URL, [1] INTEGER number,
     * [2] GeneralizedTime.
     */
    private static final Asn1Encoder.SequenceBuilder template;
    static {
        template = new Asn1Encoder.SequenceBuilder();
        template.addOptional(ASN1Explicit.createDecoder(Asn1Tag.contextSpecific(0L), ASN1IA5String.DECODER));
        template.addOptional(ASN1Explicit.createDecoder(Asn1Tag.contextSpecific(1L), ASN1Integer.DECODER));
        template.addOptional(ASN1Explicit.createDecoder(Asn1Tag.contextSpecific(2L), ASN1GeneralizedTime.DECODER));
    }

    public CrlId(Extension extension) throws Asn1Exception {
        super(extension, CrlId.class, CrlId.oid);
        Asn1Encoder sequence = Asn1Encoder.parseSequence(CrlId.template, extension.getValueBytes());

        // Indices follow the template order.
        ASN1Explicit crlurl = (ASN1Explicit) sequence.get(0);
        ASN1Explicit crlnum = (ASN1Explicit) sequence.get(1);
        ASN1Explicit crltim = (ASN1Explicit) sequence.get(2);

        // Each field stays null unless its tagged element is present; getContent unwraps the
        // explicit tag.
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
        // Covers the same three fields as equals, so equal objects hash alike.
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
