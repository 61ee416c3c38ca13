package com.melrinia.security.pkix.primitive;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.asn1.Asn1SequenceBuilder;
import com.melrinia.security.asn1.Asn1Structure;
import com.melrinia.security.asn1.Asn1Template;

import java.io.InputStream;

/**
 * Reads an inner sequence (binary curve parameters plus an object identifier) followed by an
 * optional octet string.
 */
final class DSTU4145ParamsDecoder extends AbstractPrimitiveDecoder {

    public DSTU4145ParamsDecoder() {
        Asn1SequenceBuilder sequence = new Asn1SequenceBuilder();
        sequence.add(ECBinaryParameters.DECODER);
        sequence.add(ASN1ObjectIdentifier.TEMPLATE);
        // The inner sequence must come first, because decode() reads it from index 0 as an
        // Asn1Structure.
        builder.add(sequence);
        builder.addOptional(Asn1OctetString.DECODER);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder#decode(com
     * .melrinia.security.asn1.ASN1Tag, java.io.InputStream)
     */
    @Override
    public final ASN1Parameters decode(ASN1Tag tag, InputStream input) {
        Asn1Template decoder = new Asn1Template();
        Asn1SequenceBuilder sequence = new Asn1SequenceBuilder();
        sequence.add(ECBinaryParameters.DECODER);
        sequence.add(ASN1ObjectIdentifier.TEMPLATE);
        decoder.add(sequence);
        decoder.addOptional(Asn1OctetString.DECODER);
        // Decoding uses the builder filled in the constructor.
        ASN1Encoder result = decodeSequence(tag, input);
        Asn1Structure params = (Asn1Structure) result.get(0);
        // Index 1 is the optional octet string, so it is null when that element is missing.
        Asn1OctetString oid = (Asn1OctetString) result.get(1);
        return new DSTU4145Params(params, oid);
    }

}
