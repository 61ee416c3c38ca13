/*
 * Pairs an AlgorithmIdentifier with an OctetStringValue digest and converts the pair to and from a
 * BER sequence. The constructor checks both values through PKIXUtils.verifyNotNull, but the
 * setters store whatever they are given. encode writes the algorithm and then the digest, with no
 * optional elements. fromBytes reads that form back through DECODER and wraps decoding failures in
 * PKIXException.
 */
package com.melrinia.security.pkix.esf;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

public class HashAlgAndValue extends PrimitiveBase {
    private AlgorithmIdentifier hashAlgorithm;
    private OctetStringValue digest;
    public static final Decoder2 DECODER = new CertIdPrimitive();

    public HashAlgAndValue(AlgorithmIdentifier hash, OctetStringValue digest) {
        super(HashAlgAndValue.class);
        PKIXUtils.verifyNotNull(hash, digest);
        this.hashAlgorithm = hash;
        this.digest = digest;
    }

    public static HashAlgAndValue fromBytes(byte[] array) throws PKIXException {
        try {
            return (HashAlgAndValue) BerUtil.decode(DECODER, array);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }

    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(AlgorithmIdentifier hashAlg) {
        // Unlike the constructor, this does no null check, so a null set here later reaches encode
        // as a required element.
        this.hashAlgorithm = hashAlg;
    }

    public OctetStringValue getDigest() {
        return digest;
    }

    public void setDigest(OctetStringValue digest) {
        // Like setHashAlgorithm, this skips the constructor's null check.
        this.digest = digest;
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        ASN1Sequence enc = new ASN1Sequence();
        // Field order must match CertIdPrimitive, which reads the same sequence back.
        enc.add(hashAlgorithm);
        enc.add(digest);
        enc.encode(tag, out);
    }
}
