/*
 * Holds an algorithm identifier and a public key bit string and encodes them as a sequence in that
 * order. It is built either from both parts or from a java.security.PublicKey. For a PublicKey,
 * parsePublicKeyInfo decodes the getEncoded bytes through PublicKeyInfoTemplate, and the two
 * fields are copied into the new object. Both fields go through verifyNotNull in the constructors
 * and setters.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BitString;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;
import com.melrinia.security.pkix.utils.PKIXUtils;
import com.melrinia.security.pkix.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PublicKey;

public class PublicKeyInfo extends PrimitiveBase {

    public static final Decoder2 TEMPLATE = new PublicKeyInfoTemplate();
    private AlgorithmIdentifier algorithm;
    private BitString publicKey;

    public PublicKeyInfo(final AlgorithmIdentifier algorithm, final BitString data) {
        super(PublicKeyInfo.class);
        PKIXUtils.verifyNotNull(algorithm, data);
        this.algorithm = algorithm;
        this.publicKey = data;
    }
    
    public PublicKeyInfo(final PublicKey publicKey) throws PKIXException {
        super(PublicKeyInfo.class);
        PKIXUtils.verifyNotNull(publicKey);
        // A constructor cannot return the parsed object itself, so a temporary instance is parsed
        // and its two fields are taken over. A key whose encoded bytes do not decode makes this
        // constructor throw PKIXException.
        final PublicKeyInfo pubKeyInfo = parsePublicKeyInfo(publicKey.getEncoded());
        this.algorithm = pubKeyInfo.algorithm;
        this.publicKey = pubKeyInfo.publicKey;
    }
    
    public static PublicKeyInfo parsePublicKeyInfo(final byte[] encodedKey) throws PKIXException {
        try {
            return (PublicKeyInfo)BerUtil.decode(PublicKeyInfo.TEMPLATE, encodedKey);
        }
        catch (DecodingException e) {
            // Decoding errors become PKIXException with INCORRECT_DECODING_ASN1, so the PublicKey
            // constructor reports them the same way.
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }
    
    public BitString getPublicKey() {
        return this.publicKey;
    }
    
    public AlgorithmIdentifier getAlgorithm() {
        return this.algorithm;
    }
    
    public void setAlgorithm(final AlgorithmIdentifier algorithm) {
        PKIXUtils.verifyNotNull(algorithm);
        this.algorithm = algorithm;
    }
    
    public void setPublicKey(final BitString publicKey) {
        PKIXUtils.verifyNotNull(publicKey);
        this.publicKey = publicKey;
    }
    
    @Override
    public void encode(final Asn1Tag hint, final OutputStream target) throws IOException {
        final ASN1Sequence enc = new ASN1Sequence();
        enc.add(this.algorithm);
        enc.add(this.publicKey);
        enc.encode(hint, target);
    }
}
