/*
 * Reads the sequence written by CrlOcspRef.encode and rebuilds a CrlOcspRef from it. The
 * constructor registers the fields in encoded order, and decode maps each decoded child back to
 * its field by position.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.asn1.ReferenceValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.X500Name;

import java.io.InputStream;

final class CrlOcspRefDecoder extends AbstractPrimitiveDecoder {
    public CrlOcspRefDecoder() {
        builder.addField(X500Name.DECODER);
        builder.addField(ReferenceValue.DECODER);
        builder.addOptionalField(AsnInteger.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        ASN1Sequence childs = decodeSequence(tag, in);
        CrlOcspRef crl = new CrlOcspRef(
                (X500Name) childs.get(0),
                (ReferenceValue) childs.get(1));
        // The extension is not a constructor argument, so the third, optional child is applied
        // through its setter.
        crl.setExtension((AsnInteger) childs.get(2));
        return crl;
    }
}
