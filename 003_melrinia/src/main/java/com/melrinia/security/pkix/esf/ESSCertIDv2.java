/*
 * Pairs a hash algorithm identifier with a hash value and maps the pair to and from a two-element
 * ASN.1 sequence. The constructor requires both parts. Decoding goes through the shared DECODER
 * and BerUtil, and encode writes hashAlgorithm before hashValue under whatever tag the caller
 * supplies.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * SEQUENCE
 * {
 *  hashAlgorithm AlgorithmIdentifier
 *  hashValue OCTET STRING
 * }
 *
 */
public class ESSCertIDv2 extends PrimitiveBase {
    private AlgorithmIdentifier hashAlgorithm;
    private OctetStringValue hashValue;

    public static final Decoder2 DECODER = new AlgorithmPairParser();

    public ESSCertIDv2(AlgorithmIdentifier hashAlgorithm, OctetStringValue hashValue) {
        super(ESSCertIDv2.class);
        // Both parts are checked here before they are assigned, and this is the only null check in
        // the class, because the setters assign directly.
        PKIXUtils.verifyNotNull(hashAlgorithm, hashValue);
        this.hashAlgorithm = hashAlgorithm;
        this.hashValue = hashValue;
    }

    
    /**
     * A failure reported as DecodingException surfaces as a PKIXException with the
     * INCORRECT_DECODING_ASN1 code and the original exception as its cause.
     */
    public static ESSCertIDv2 decode(byte[] data) throws PKIXException {
        try {
            return (ESSCertIDv2) BerUtil.decode(DECODER, data);
        } catch (DecodingException ex) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, ex);
        }
    }

    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(AlgorithmIdentifier hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public OctetStringValue getHashValue() {
        return hashValue;
    }

    public void setHashValue(OctetStringValue hashValue) {
        this.hashValue = hashValue;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream dest) throws IOException {
        ASN1Sequence values = new ASN1Sequence();
        // The element order, algorithm then value, matches the SEQUENCE layout in the class
        // documentation.
        values.add(hashAlgorithm);
        values.add(hashValue);
        values.encode(tag, dest);
    }
}
