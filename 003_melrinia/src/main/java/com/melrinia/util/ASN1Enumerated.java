/*
 * Represents the ASN.1 universal-class value with tag number 10 as a subtype of the integer type,
 * so it reuses the parent's integer storage. decode parses BER content through the shared DECODER,
 * and encode writes the value under TAG.
 */
package com.melrinia.util;

public class ASN1Enumerated
        extends AsnInteger {

    private static final long serialVersionUID = 5075460216131961186L;

    public static final Asn1Tag TAG = new Asn1Tag(Asn1TagClass.UNIVERSAL, 10L);

    public Asn1Tag getTag() {
        return TAG;
    }

    public static final Decoder2 DECODER = new EnumeratedType();

    public ASN1Enumerated(long value) {
        super(value);
    }

    ASN1Enumerated(byte[] encoded) {
        super(encoded);
    }

    public long getValue() {
        return longValue();
    }
    
    public static ASN1Enumerated decode(byte[] content)
            throws DecodingException {

        // The cast assumes DECODER yields an ASN1Enumerated; any other result type throws
        // ClassCastException.
        return (ASN1Enumerated) BerUtil.decode(DECODER, content);
    }

    public byte[] encode() {
        return BerUtil.getEncoded(getTag(), this);
    }
}
