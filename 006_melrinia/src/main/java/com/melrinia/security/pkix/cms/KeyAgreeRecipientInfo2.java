/*
 * Holds a recipient identifier and an octet string and encodes them, in that order, as a sequence.
 * The constructor passes both parts through verifyNotNull, while the setters assign whatever they
 * receive. parseKeyAgreeRecipientInfo decodes bytes through TEMPLATE, which reads the same two
 * fields back and calls the constructor.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

public class KeyAgreeRecipientInfo2 extends TaggedPrimitive {

    /**
     * Shared decoder used by parseKeyAgreeRecipientInfo; it registers the identifier and then the
     * octet string, the order encode writes them.
     */
    public static final Decoder2 TEMPLATE = new KeyAgreeRecipientInfoTemplate();
    private KeyAgreeRecipientIdentifier recipientId;
    private OctetStringValue originatorKey;

    public KeyAgreeRecipientInfo2(final KeyAgreeRecipientIdentifier recipientIdentifier, final OctetStringValue uKM) {
        super(KeyAgreeRecipientInfo2.class);
        PKIXUtils.verifyNotNull(recipientIdentifier, uKM);
        this.recipientId = recipientIdentifier;
        this.originatorKey = uKM;
    }
    
    public void setRecipientId(final KeyAgreeRecipientIdentifier recipientIdentifier) {
        this.recipientId = recipientIdentifier;
    }
    
    public void setOriginatorKey(final OctetStringValue uKM) {
        this.originatorKey = uKM;
    }
    
    public KeyAgreeRecipientIdentifier getRecipientId() {
        return this.recipientId;
    }
    
    public OctetStringValue getOriginatorKey() {
        return this.originatorKey;
    }
    
    public static KeyAgreeRecipientInfo2 parseKeyAgreeRecipientInfo(final byte[] encoded) throws PKIXException {
        try {
            return (KeyAgreeRecipientInfo2)BerUtil.decode(KeyAgreeRecipientInfo2.TEMPLATE, encoded);
        }
        catch (DecodingException e) {
            // Decoding failures are wrapped with code 2, the same code
            // ContentInfo2.parseContentInfo uses.
            throw new PKIXException(2, e);
        }
    }
    
    @Override
    public void encode(final Asn1Tag hint, final OutputStream target) throws IOException {
        final ASN1Sequence enc = new ASN1Sequence();
        enc.add(this.recipientId);
        enc.add(this.originatorKey);
        enc.encode(hint, target);
    }
}
