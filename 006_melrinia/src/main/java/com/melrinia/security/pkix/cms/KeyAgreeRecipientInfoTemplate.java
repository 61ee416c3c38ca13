/*
 * Decodes a two-field sequence, a recipient identifier and an octet string, into a
 * KeyAgreeRecipientInfo2 after checking that exactly two fields were read.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.util.Asn1Assert;

import java.io.InputStream;

final class KeyAgreeRecipientInfoTemplate extends AbstractPrimitiveDecoder {
    public KeyAgreeRecipientInfoTemplate() {
        this.builder.add(KeyAgreeRecipientIdentifier.CODEC);
        this.builder.add(OctetStringValue.DECODER);
    }
    
    @Override
    public final TaggedEncodable decode(final Asn1Tag tag, final InputStream source) {
        final ASN1Sequence dec = decodeSequence(tag, source);
        // The count check runs before the casts, so indices 0 and 1 match the order registered in
        // the constructor.
        Asn1Assert.assertTrue(dec.size() == 2);
        return new KeyAgreeRecipientInfo2((KeyAgreeRecipientIdentifier)dec.get(0), (OctetStringValue)dec.get(1));
    }
}
