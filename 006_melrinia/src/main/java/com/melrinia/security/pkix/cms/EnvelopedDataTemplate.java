/*
 * Decodes a five-field sequence into a KeyAgreeRecipientInfo. The fields are an integer, an
 * optional [0] revocation set, a set of recipient entries, an algorithm info, and an optional
 * explicitly tagged [1] attribute set. The constructor registers the field decoders in wire order,
 * and decode checks the count before casting each slot.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;
import com.melrinia.util.Asn1Assert;

import java.io.InputStream;

final class EnvelopedDataTemplate extends AbstractPrimitiveDecoder {
    public EnvelopedDataTemplate() {
        this.builder.add(AsnInteger.DECODER);
        this.builder.addOptional(Asn1Tag.valueOf(0L), CertificateRevocationSet.TEMPLATE);
        this.builder.add(TaggedValueSet.templateOf(RecipientInfo.DECODER));
        this.builder.add(OidAlgorithmInfo.decoder);
        this.builder.addOptionalTaggedElement(Asn1Tag.valueOf(1L), AttributeSet2.decoder);
    }
    
    @Override
    public final TaggedEncodable decode(Asn1Tag in, InputStream source) {
        ASN1Sequence dec;
        // The count must be five even when optional fields are absent, so indices 0 to 4 line up
        // with the builder order used for the casts.
        Asn1Assert.assertTrue((dec = decodeSequence(in, source)).size() == 5);
        return new KeyAgreeRecipientInfo((AsnInteger)dec.get(0), (CertificateRevocationSet)dec.get(1), (TaggedValueSet)dec.get(2), (OidAlgorithmInfo)dec.get(3), (AttributeSet2)dec.get(4));
    }
}
