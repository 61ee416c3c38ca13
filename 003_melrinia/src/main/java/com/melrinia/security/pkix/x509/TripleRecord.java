/*
 * Holds a GeneralNames, an AsnInteger and a BitString, and encodes them as a sequence in that
 * order. Only the first two go through verifyNotNull in the constructor, so the third may be null.
 * encode adds the third through addIfPresent, while the first two are added unconditionally.
 * fromBytes decodes through DECODER and wraps decoding errors in PKIXException.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BerUtil;
import com.melrinia.util.BitString;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class TripleRecord extends PrimitiveBase {
    private final GeneralNames first;
    private final AsnInteger second;
    private final BitString third;

    public TripleRecord( GeneralNames first, AsnInteger second, BitString third ) {
        super(TripleRecord.class);
        PKIXUtils.verifyNotNull(first,second);
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public GeneralNames getFirst() {
        return first;
    }

    public AsnInteger getSecond() {
        return second;
    }

    public BitString getThird() {
        return third;
    }

    public static final Decoder2 DECODER = new ComponentDecoder();

    /**
     * The decoded object is cast to TripleRecord. A DecodingException is kept as the cause of the
     * PKIXException.
     */
    public static TripleRecord fromBytes( byte[] der ) throws PKIXException {
        try {
            return (TripleRecord) BerUtil.decode( DECODER, der );
        } catch ( DecodingException e ) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e );
        }
    }

    @Override
    public void encode(Asn1Tag type, OutputStream stream) throws IOException {
        ASN1Sequence seqv = new ASN1Sequence();
        seqv.add( first );
        seqv.add( second );
        seqv.addIfPresent( third );
        seqv.encode( type, stream );
    }
}
