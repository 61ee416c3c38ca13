/*
 * Holds three parts that are encoded as a SEQUENCE under context tags 0, 1 and 2 in that order.
 * The parts are a TripleRecord, a GeneralNames and an ObjectDigestInfo, each added through
 * addOptional. TEMPLATE decodes the type, and getInstance runs BerUtil and turns a
 * DecodingException into a PKIXException. All three fields are final and have no setters, so an
 * instance cannot change after construction.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;

import java.io.IOException;
import java.io.OutputStream;

public class TripleSequence extends PrimitiveBase {

    private final TripleRecord firstPart;
    private final GeneralNames secondPart;
    private final ObjectDigestInfo thirdPart;

    /**
     * No null check is made here, and each part may be passed as null.
     */
    public TripleSequence(TripleRecord firstPart, GeneralNames secondPart, ObjectDigestInfo thirdPart) {
        super(TripleSequence.class);

        this.firstPart = firstPart;
        this.secondPart = secondPart;
        this.thirdPart = thirdPart;
    }

    public TripleRecord getFirstPart() {
        return firstPart;
    }

    public GeneralNames getSecondPart() {
        return secondPart;
    }

    public ObjectDigestInfo getThirdPart() {
        return thirdPart;
    }

    /**
     * Shared decoder, used by getInstance and by enclosing schemas such as the attribute
     * certificate info decoder.
     */
    public static final Decoder2 TEMPLATE = new CertListDecoder();

    /**
     * Decodes the bytes into an instance of this class.
     * 
     * @param bytes the bytes to decode
     * @return the decoded instance
     * @throws PKIXException if decoding fails
     */
    public static TripleSequence getInstance(byte[] bytes) throws PKIXException {
        try {
            return (TripleSequence) BerUtil.decode(TEMPLATE, bytes);
        }
        catch (DecodingException e) {
            // The DecodingException is kept as the cause, so callers see a single checked type
            // with the underlying error attached.
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence sequence = new ASN1Sequence();
        // Each part keeps its own context tag, so a reader tells the parts apart by tag and not by
        // position. Changing the tags would break round-tripping.
        sequence.addOptional(Asn1Tag.valueOf(0L), firstPart);
        sequence.addOptional(Asn1Tag.valueOf(1L), secondPart);
        sequence.addOptional(Asn1Tag.valueOf(2L), thirdPart);
        sequence.encode(tag, out);
    }

}
