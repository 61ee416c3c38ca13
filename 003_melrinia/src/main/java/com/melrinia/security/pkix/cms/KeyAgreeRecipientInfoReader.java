package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.ExplicitTaggedParser;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValue;

import java.io.InputStream;

/**
 * Парсер для элемента {@link KeyAgreeRecipientInfo}: version, originator [0] EXPLICIT,
 * ukm [1] EXPLICIT OPTIONAL, keyEncryptionAlgorithm, recipientEncryptedKeys.
 */
final class KeyAgreeRecipientInfoReader extends BaseDecoder {

    public KeyAgreeRecipientInfoReader() {
        schema.add(AsnInteger.DECODER);
        schema.add(new ExplicitTaggedParser(Asn1Tag.valueOf(0), OriginatorIdentifierOrKey.DECODER));
        schema.addOptional(new ExplicitTaggedParser(Asn1Tag.valueOf(1), OctetStringValue.DECODER));
        schema.add(AlgorithmIdentifier.TEMPLATE);
        schema.add(SignatureSet.TEMPLATE);
    }

    @Override
    public final TaggedEncodable decode(Asn1Tag tag, InputStream in) {
        ASN1Sequence seq = parseElements(tag, in);
        KeyAgreeRecipientInfo info = new KeyAgreeRecipientInfo(
            (AsnInteger) seq.get(0),
            (OriginatorIdentifierOrKey) ((TaggedValue) seq.get(1)).getValue(),
            (AlgorithmIdentifier) seq.get(3),
            (SignatureSet) seq.get(4));
        if (seq.get(2) != null)
            info.setUkm((OctetStringValue) ((TaggedValue) seq.get(2)).getValue());
        return info;
    }
}
