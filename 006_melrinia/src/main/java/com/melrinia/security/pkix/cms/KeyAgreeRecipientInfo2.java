package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds a recipient identifier followed by an octet string; the constructor requires both to be
 * non-null.
 */
public class KeyAgreeRecipientInfo2 extends TaggedPrimitive {

    public static final ASN1Decoder TEMPLATE = new KeyAgreeRecipientInfoTemplate();
    private KeyAgreeRecipientIdentifier recipientId;
    private Asn1OctetString originatorKey;

    public KeyAgreeRecipientInfo2(final KeyAgreeRecipientIdentifier recipientIdentifier, final Asn1OctetString uKM) {
        super(KeyAgreeRecipientInfo2.class);
        PKIXUtils.verifyNotNull(recipientIdentifier, uKM);
        this.recipientId = recipientIdentifier;
        this.originatorKey = uKM;
    }
    
    /**
     * Unlike the constructor, the setters accept null, which leaves an instance that may not
     * encode as a complete pair.
     */
    public void setRecipientId(final KeyAgreeRecipientIdentifier recipientIdentifier) {
        this.recipientId = recipientIdentifier;
    }
    
    public void setOriginatorKey(final Asn1OctetString uKM) {
        this.originatorKey = uKM;
    }
    
    public KeyAgreeRecipientIdentifier getRecipientId() {
        return this.recipientId;
    }
    
    public Asn1OctetString getOriginatorKey() {
        return this.originatorKey;
    }
    
    /**
     * Decoding failures are wrapped as PKIXException with code 2.
     */
    public static KeyAgreeRecipientInfo2 parseKeyAgreeRecipientInfo(final byte[] encoded) throws PKIXException {
        try {
            return (KeyAgreeRecipientInfo2)ASN1Decoder2.decode(KeyAgreeRecipientInfo2.TEMPLATE, encoded);
        }
        catch (ASN1Exception e) {
            throw new PKIXException(2, e);
        }
    }
    
    @Override
    public void encode(final ASN1Tag hint, final OutputStream target) throws IOException {
        final ASN1Encoder enc = new ASN1Encoder();
        // The identifier must come first to match the order KeyAgreeRecipientInfoTemplate expects
        // when decoding.
        enc.addElement(this.recipientId);
        enc.addElement(this.originatorKey);
        enc.encode(hint, target);
    }
}
