package com.melrinia.security.pkix.esf;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes a sequence of hashAlgorithm then digest; both are required fields.
 */
public class HashAlgAndValue extends TaggedPrimitive {
    private AlgorithmIdentifier hashAlgorithm;
    private Asn1OctetString digest;
    public static final ASN1Decoder DECODER = new HashAlgAndValueDecoder();

    public HashAlgAndValue(AlgorithmIdentifier hash, Asn1OctetString digest) {
        super(HashAlgAndValue.class);
        // Both arguments are checked, but the setters below do not check, so a later setter can
        // store null.
        PKIXUtils.verifyNotNull(hash, digest);
        this.hashAlgorithm = hash;
        this.digest = digest;
    }

    public static HashAlgAndValue fromBytes(byte[] array) throws PKIXException {
        try {
            return (HashAlgAndValue) ASN1Decoder2.decodeBytes(DECODER, array);
        } catch (ASN1Exception e) {
            // Decoding failures are rethrown as PKIXException with code 2, the same code every
            // fromBytes here uses.
            throw new PKIXException(2, e);
        }
    }

    public AlgorithmIdentifier getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(AlgorithmIdentifier hashAlg) {
        this.hashAlgorithm = hashAlg;
    }

    public Asn1OctetString getDigest() {
        return digest;
    }

    public void setDigest(Asn1OctetString digest) {
        this.digest = digest;
    }

    @Override
    public void encode(ASN1Tag tag, OutputStream out) throws IOException {
        ASN1Encoder enc = new ASN1Encoder();
        // Field order must match HashAlgAndValueDecoder, which reads the same sequence back.
        enc.add(hashAlgorithm);
        enc.add(digest);
        enc.encode(tag, out);
    }
}
