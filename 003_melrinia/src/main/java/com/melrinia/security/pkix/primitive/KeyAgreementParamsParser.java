package com.melrinia.security.pkix.primitive;

import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Utf8String;

import java.io.InputStream;

/**
 * Reads a TemplateIdentifier: template name, optional digest algorithm, template digest.
 */
final class KeyAgreementParamsParser extends BaseDecoder {

    public KeyAgreementParamsParser() {
        schema.add(Utf8String.DECODER);
        schema.addOptional(AlgorithmIdentifier.TEMPLATE);
        schema.add(OctetStringValue.DECODER);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        ASN1Sequence elements = parseElements(tag, in);
        return new TemplateIdentifier((Utf8String) elements.get(0),
                (AlgorithmIdentifier) elements.get(1),
                (OctetStringValue) elements.get(2));
    }
}
