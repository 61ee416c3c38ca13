package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1BitString;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PublicKey;

/**
 * A sequence of algorithm identifier followed by a bit-string key; both fields are kept non-null
 * by the constructor and setters.
 */
public class PublicKeyInfo extends TaggedPrimitive {

    public static final ASN1Decoder TEMPLATE = new PublicKeyInfoTemplate();
    private AlgorithmIdentifier algorithm;
    private Asn1BitString publicKey;

    public PublicKeyInfo(final AlgorithmIdentifier algorithm, final Asn1BitString data) {
        super(PublicKeyInfo.class);
        PKIXUtils.verifyNotNull(algorithm, data);
        this.algorithm = algorithm;
        this.publicKey = data;
    }
    
    /**
     * Takes its fields from the key's own encoded form, so it requires a key whose getEncoded()
     * gives this sequence; otherwise PKIXException.
     */
    public PublicKeyInfo(final PublicKey publicKey) throws PKIXException {
        super(PublicKeyInfo.class);
        PKIXUtils.verifyNotNull(publicKey);
        final PublicKeyInfo pubKeyInfo = parsePublicKeyInfo(publicKey.getEncoded());
        this.algorithm = pubKeyInfo.algorithm;
        this.publicKey = pubKeyInfo.publicKey;
    }
    
    public static PublicKeyInfo parsePublicKeyInfo(final byte[] encodedKey) throws PKIXException {
        try {
            return (PublicKeyInfo)ASN1Decoder2.decode(PublicKeyInfo.TEMPLATE, encodedKey);
        }
        catch (ASN1Exception e) {
            throw new PKIXException(2, e);
        }
    }
    
    public Asn1BitString getPublicKey() {
        return this.publicKey;
    }
    
    public AlgorithmIdentifier getAlgorithm() {
        return this.algorithm;
    }
    
    public void setAlgorithm(final AlgorithmIdentifier algorithm) {
        PKIXUtils.verifyNotNull(algorithm);
        this.algorithm = algorithm;
    }
    
    public void setPublicKey(final Asn1BitString publicKey) {
        PKIXUtils.verifyNotNull(publicKey);
        this.publicKey = publicKey;
    }
    
    @Override
    public void encode(final ASN1Tag hint, final OutputStream target) throws IOException {
        final ASN1Encoder enc = new ASN1Encoder();
        // Algorithm must come before the key to match the order PublicKeyInfoTemplate expects when
        // decoding.
        enc.addElement(this.algorithm);
        enc.addElement(this.publicKey);
        enc.encode(hint, target);
    }
}
