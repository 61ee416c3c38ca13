/*
 * Builds an EncryptedContentInfo from a parsed sequence. The octet string goes to the constructor,
 * the optional date to setAlgorithm and the optional IdentifiedValue to setParameters.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.DateValue;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;

import java.io.InputStream;

/**
 * Parses a required octet string followed by an optional date and an optional
 * IdentifiedValue.
 */
final class SignerInfoDecoder extends BaseDecoder {
    public SignerInfoDecoder() {
        this.schema.add(OctetStringValue.DECODER);
        this.schema.addOptional(DateValue.DECODER);
        this.schema.addOptional(IdentifiedValue.TEMPLATE);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag expectedTag, InputStream source) {
        ASN1Sequence elements = this.parseElements(expectedTag, source);
        EncryptedContentInfo value = new EncryptedContentInfo((OctetStringValue) elements.getValue(0));
        // Indexes 1 and 2 go to the setters as parsed, with no check here, so either optional part
        // may stay unset.
        value.setAlgorithm((DateValue) elements.getValue(1));
        value.setParameters((IdentifiedValue) elements.getValue(2));
        return value;
    }
}
