/*
 * Pairs an organization name with a sequence of notice numbers, all of which must be AsnInteger
 * values. It encodes them as a sequence with the numbers nested as an inner sequence. The sequence
 * passed in is stored and returned by reference. Additions through addNoticeNumber, or through the
 * object returned by getNoticeNumbers, therefore both change what encode writes. fromBytes decodes
 * through DECODER and wraps decoding errors in PKIXException.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.AsnInteger;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class NoticeReference extends PrimitiveBase {
    private final NameChoice organization;

    private final ASN1Sequence noticeNumbers;

    public NoticeReference( NameChoice organization, ASN1Sequence noticeNumbers ) throws IOException  {
        super(NoticeReference.class);
        PKIXUtils.verifyNotNull(organization);
        this.organization = organization;
        PKIXUtils.verifyNotNull(noticeNumbers);
        // Rejects a sequence holding any element other than an AsnInteger, with an IOException
        // instead of a PKIX exception.
        if ( ! noticeNumbers.allInstancesOf( AsnInteger.class )) {
            throw new IOException("Invalid noticeNumbers type");
        }
        this.noticeNumbers = noticeNumbers;
    }

    public static final Decoder2 DECODER = new AttributeTypeAndValueDecoder();

    public static NoticeReference fromBytes( byte[] der ) throws PKIXException {
        try {
            return (NoticeReference) BerUtil.decode( DECODER, der );
        } catch ( DecodingException e ) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e );
        }
    }

    public NameChoice getOrganization() {
        return this.organization;
    }

    /**
     * The parameter type keeps the all-AsnInteger rule that the constructor checked. The value is
     * appended to the stored sequence.
     */
    public void addNoticeNumber( AsnInteger value ) {
        this.noticeNumbers.add( value );
    }

    public ASN1Sequence getNoticeNumbers() {
        return this.noticeNumbers;
    }

    public AsnInteger getNoticeNumber(int index) {
        // Out-of-range lookups return null instead of throwing, but only where get reports them
        // with ArrayIndexOutOfBoundsException.
        try {
            return (AsnInteger) noticeNumbers.get(index);
        } catch (ArrayIndexOutOfBoundsException ignore) {
            return null;
        }
    }

    @Override
    public void encode(Asn1Tag type, OutputStream stream) throws IOException {
        ASN1Sequence seqv = new ASN1Sequence();
        seqv.add( this.organization );
        seqv.add( this.noticeNumbers );
        seqv.encode( type, stream );
    }
}
