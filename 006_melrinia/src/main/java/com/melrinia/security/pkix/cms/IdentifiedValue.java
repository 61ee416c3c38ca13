package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.security.pkix.utils.PKIXUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An identifier with an optional value; unlike OidAndValue, the value may be null and is then left
 * out of the encoding.
 */
public class IdentifiedValue extends TaggedPrimitive {
    private ASN1ObjectIdentifier oid;
    private ASN1Parameters value;
    public static final ASN1Decoder TEMPLATE = new IdentifiedValueTemplate();
    
    public IdentifiedValue(final ASN1ObjectIdentifier oid) {
        super(IdentifiedValue.class);
        PKIXUtils.verifyNotNull(oid);
        this.oid = oid;
    }
    
    public static IdentifiedValue parseIdentifiedValue(final byte[] encoded) throws PKIXException {
        try {
            return (IdentifiedValue)ASN1Decoder2.decode(IdentifiedValue.TEMPLATE, encoded);
        }
        catch (ASN1Exception e) {
            throw new PKIXException(2, e);
        }
    }
    
    public void setOid(final ASN1ObjectIdentifier oid) {
        PKIXUtils.verifyNotNull(oid);
        this.oid = oid;
    }
    
    /**
     * Null is accepted here and clears the value.
     */
    public void setValue(final ASN1Parameters value) {
        this.value = value;
    }
    
    public ASN1ObjectIdentifier getOid() {
        return this.oid;
    }
    
    public ASN1Parameters getValue() {
        return this.value;
    }
    
    @Override
    public void encode(final ASN1Tag hint, final OutputStream target) throws IOException {
        final ASN1Encoder enc = new ASN1Encoder();
        enc.addElement(this.oid);
        // An absent value is skipped, so the encoding holds only the identifier.
        enc.addOptionalElement(this.value);
        enc.encode(hint, target);
    }
}
