/*
 * Decodes a SEQUENCE of up to three optional elements, each under its own context tag, into a
 * TaggedIssuerInfo. decode reads positions 0, 1 and 2 and casts them in the order they were
 * registered.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.security.pkix.primitive.AbstractPrimitiveDecoder;

import java.io.InputStream;

final class HolderTemplate extends AbstractPrimitiveDecoder
{

    public HolderTemplate()
    {
        super();

        // Context tags 0, 1 and 2 tell the optional elements apart, so any of them may be missing.
        builder.addOptional( Asn1Tag.valueOf( 0L ), IssuerSerial.TEMPLATE );
        builder.addOptional( Asn1Tag.valueOf( 1L ), GeneralNames.TEMPLATE );
        builder.addOptional( Asn1Tag.valueOf( 2L ), TypedAlgorithmInfo.TEMPLATE );
    }

    @Override
    public final TaggedEncodable decode( Asn1Tag tag, InputStream source )
    {
        // Calls builder.decode directly instead of decodeSequence.
        final ASN1Sequence sequence = (ASN1Sequence) builder.decode( tag, source );
        return new TaggedIssuerInfo( (IssuerSerial) sequence.get( 0 ), (GeneralNames) sequence
            .get( 1 ), (TypedAlgorithmInfo) sequence.get( 2 ) );
    }
}
