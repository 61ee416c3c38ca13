/*
 * Decodes an EnvelopedData from five schema entries: an integer, an optional tag-0
 * CertificateRevocationSet, a TaggedValueSet of RecipientInfo items, a KekRecipientInfo and an
 * optional tag-1 AttributeSet2.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.primitive.BaseDecoder;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.TaggedValueSet;

import java.io.InputStream;

final class EnvelopedDataParser extends BaseDecoder {

    public EnvelopedDataParser() {
        schema.add(AsnInteger.DECODER);
        schema.addOptional(Asn1Tag.valueOf(0L), CertificateRevocationSet.TEMPLATE);
        schema.add(TaggedValueSet.newReader(RecipientInfo.DECODER));
        schema.add(KekRecipientInfo.DECODER);
        schema.addOptional(Asn1Tag.valueOf(1L), AttributeSet2.DECODER);
    }
    
    @Override
    public final TaggedEncodable decode(Asn1Tag prevTag,
            InputStream stream) {
        ASN1Sequence seq = parseElements(prevTag, stream);
        // Expects all five positions to be present, the two optional ones included. Indices 1 and
        // 4 therefore correspond to the optional fields, and every cast below depends on this
        // fixed order.
        Asn1Assert.assertTrue(seq.size()==5);
        return new EnvelopedData(
            (AsnInteger)seq.get(0),
            (CertificateRevocationSet)seq.get(1),
            (TaggedValueSet)seq.get(2),
            (KekRecipientInfo)seq.get(3),
            (AttributeSet2)seq.get(4)
        );
    }

}
