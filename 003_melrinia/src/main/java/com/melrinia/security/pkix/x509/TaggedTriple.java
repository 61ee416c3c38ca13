/*
 * Holds a GeneralNames, a TripleRecord and an ObjectDigestInfo, and encodes them as a sequence.
 * The first is untagged, the second goes under tag 0 and the third under tag 1. The constructor
 * does no null checks, so any of the three may be null, and encode adds each field through an
 * IfPresent method.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;

import java.io.IOException;
import java.io.OutputStream;

public class TaggedTriple extends PrimitiveBase {
    private final GeneralNames first;
    private final TripleRecord second;
    private final ObjectDigestInfo third;

    public TaggedTriple(GeneralNames first, TripleRecord second, ObjectDigestInfo third) {
        super(TaggedTriple.class);
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public GeneralNames getFirst() {
        return first;
    }

    public TripleRecord getSecond() {
        return second;
    }

    public ObjectDigestInfo getThird() {
        return third;
    }

    public static final Decoder2 DECODER = new TaggedFieldsDecoder();

    public static TaggedTriple fromBytes( byte[] der ) throws PKIXException {
        try {
            return (TaggedTriple) BerUtil.decode( DECODER, der );
        } catch ( DecodingException e ) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e );
        }
    }

    @Override
    public void encode(Asn1Tag type, OutputStream stream) throws IOException {
        ASN1Sequence seqv = new ASN1Sequence();
        seqv.addIfPresent( first );
        // Context tags 0 and 1 mark which field each element is, since position alone would be
        // ambiguous when an earlier field is absent.
        seqv.addTaggedIfPresent( Asn1Tag.valueOf( 0L ), second );
        seqv.addTaggedIfPresent( Asn1Tag.valueOf( 1L ), third );
        seqv.encode( type, stream );
    }
}
