/*
 * Holds an attribute-certificate info value, an algorithm identifier and a bit-string digest, and
 * writes them as one sequence. The constructor and every setter pass their arguments through
 * PKIXUtils.verifyNotNull, so the three fields are meant to stay non-null between calls. fromBytes
 * decodes DER through the shared DECODER and casts the result, turning a DecodingException into a
 * PKIXException with the ASN.1 decoding code. encode writes the fields in declaration order.
 */
package com.melrinia.security.pkix.x509;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.BitString;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class AlgorithmDigest extends PrimitiveBase {
    private AttributeCertificateInfo objectType;
    private AlgorithmIdentifier algorithm;
    private BitString digest;
    public static final Decoder2 DECODER = new SignedValueDecoder();

    public AlgorithmDigest(AttributeCertificateInfo objectType, AlgorithmIdentifier algorithm, BitString digest) {
        super(AlgorithmDigest.class);
        PKIXUtils.verifyNotNull(objectType, algorithm, digest);
        this.objectType = objectType;
        this.algorithm = algorithm;
        this.digest = digest;
    }

    public AttributeCertificateInfo getObjectType() {
        return objectType;
    }

    public void setObjectType(AttributeCertificateInfo objectType) {
        PKIXUtils.verifyNotNull(objectType);
        this.objectType = objectType;
    }

    public AlgorithmIdentifier getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(AlgorithmIdentifier algorithm) {
        PKIXUtils.verifyNotNull(algorithm);
        this.algorithm = algorithm;
    }

    public BitString getDigest() {
        return digest;
    }

    public void setDigest(BitString digest) {
        PKIXUtils.verifyNotNull(digest);
        this.digest = digest;
    }

    /**
     * The cast assumes DECODER yields an AlgorithmDigest. A decoding failure surfaces only as
     * PKIXException, with the original error kept as its cause.
     */
    public static AlgorithmDigest fromBytes( byte[] der ) throws PKIXException {
        try {
            return (AlgorithmDigest) BerUtil.decode( DECODER, der );
        } catch ( DecodingException e ) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e );
        }
    }

    @Override
    public void encode(Asn1Tag type, OutputStream stream) throws IOException {
        // The add order fixes each field's position in the output, so reordering these calls
        // changes the encoding.
        ASN1Sequence seq = new ASN1Sequence();
        seq.add( objectType );
        seq.add( algorithm );
        seq.add( digest );
        seq.encode( type, stream );
    }
}
