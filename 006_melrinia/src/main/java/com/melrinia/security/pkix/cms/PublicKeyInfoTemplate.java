/*
 * Decodes a sequence of an algorithm identifier followed by a bit string into a PublicKeyInfo, the
 * order in which PublicKeyInfo.encode writes them.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.InputStream;

final class PublicKeyInfoTemplate extends AbstractPrimitiveDecoder {
    public PublicKeyInfoTemplate() {
        this.builder.add(AlgorithmIdentifier.TEMPLATE);
        this.builder.add(BitString.DECODER);
    }
    
    @Override
    public final TaggedEncodable decode(final Asn1Tag tag, final InputStream source) {
        final ASN1Sequence dec = decodeSequence(tag, source);
        // No size check is made here; the casts rely on the two registered decoders filling slots
        // 0 and 1.
        return new PublicKeyInfo((AlgorithmIdentifier)dec.get(0), (BitString)dec.get(1));
    }
}
