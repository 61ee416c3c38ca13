package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.IntegerValue;
import com.melrinia.security.asn1.ReferenceValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.X500Name;

import java.io.InputStream;

/**
 * Field order here must match CrlOcspRef.encode: name, reference, optional integer.
 */
final class CrlOcspRefDecoder extends AbstractPrimitiveDecoder {
    public CrlOcspRefDecoder() {
        builder.addField(X500Name.DECODER);
        builder.addField(ReferenceValue.DECODER);
        builder.addOptionalField(IntegerValue.DECODER);
    }

    @Override
    public final ASN1Parameters decode(ASN1Tag tag, InputStream in) {
        // Unlike the sibling decoders, there is no size check or added error context; an absent
        // integer is passed to setExtension at index 2.
        ASN1Encoder childs = decodeSequence(tag, in);
        CrlOcspRef crl = new CrlOcspRef(
                (X500Name) childs.get(0),
                (ReferenceValue) childs.get(1));
        crl.setExtension((IntegerValue) childs.get(2));
        return crl;
    }
}
