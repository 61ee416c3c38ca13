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
 * A mandatory identifier and value pair; neither field can be set to null through the constructor
 * or setters.
 */
public class OidAndValue extends TaggedPrimitive {

    public static final ASN1Decoder TEMPLATE = new ContentInfoDecoder();
    private ASN1ObjectIdentifier oid;
    private ASN1Parameters value;

    public OidAndValue(final ASN1ObjectIdentifier oid, final ASN1Parameters value) {
        super(OidAndValue.class);
        PKIXUtils.verifyNotNull(oid, value);
        this.oid = oid;
        this.value = value;
    }
    
    /**
     * Decoding failures are wrapped as PKIXException with code 2.
     */
    public static OidAndValue parseOidAndValue(final byte[] encoded) throws PKIXException {
        try {
            return (OidAndValue)ASN1Decoder2.decode(OidAndValue.TEMPLATE, encoded);
        }
        catch (ASN1Exception e) {
            throw new PKIXException(2, e);
        }
    }
    
    public void setOid(final ASN1ObjectIdentifier oid) {
        PKIXUtils.verifyNotNull(oid);
        this.oid = oid;
    }
    
    public void setValue(final ASN1Parameters value) {
        PKIXUtils.verifyNotNull(value);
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
        // The value is written as is, with no tag, directly after the identifier.
        enc.addElement(this.value);
        enc.encode(hint, target);
    }
}
