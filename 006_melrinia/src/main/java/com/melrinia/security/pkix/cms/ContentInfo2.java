package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Any;
import com.melrinia.security.asn1.ASN1Decoder;
import com.melrinia.security.asn1.ASN1Decoder2;
import com.melrinia.security.asn1.ASN1Encoder;
import com.melrinia.security.asn1.ASN1Exception;
import com.melrinia.security.asn1.ASN1ObjectIdentifier;
import com.melrinia.security.asn1.ASN1Parameters;
import com.melrinia.security.asn1.ASN1Tag;
import com.melrinia.security.asn1.Asn1OctetString;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.support.Asserts;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Pairs a content-type identifier with content held as ASN1Any, encoded as the identifier followed
 * by the content under explicit tag [0].
 */
public class ContentInfo2 extends TaggedPrimitive {

    public static final ASN1ObjectIdentifier DATA_OID = new ASN1ObjectIdentifier
            (new long[]{1, 2, 840, 113549, 1, 7, 1});
    public static final ASN1ObjectIdentifier SIGNED_DATA_OID = new ASN1ObjectIdentifier
            (new long[]{1, 2, 840, 113549, 1, 7, 2});
    public static final ASN1ObjectIdentifier ENVELOPED_DATA_OID = new ASN1ObjectIdentifier
            (new long[]{1, 2, 840, 113549, 1, 7, 3});
    public static final ASN1ObjectIdentifier DIGESTED_DATA_OID = new ASN1ObjectIdentifier
            (new long[]{1, 2, 840, 113549, 1, 7, 5});
    public static final ASN1ObjectIdentifier ENCRYPTED_DATA_OID = new ASN1ObjectIdentifier
            (new long[]{1, 2, 840, 113549, 1, 7, 6});
    public static final ASN1Decoder TEMPLATE = new OtherKeyAttributeDecoder();
    private final ASN1ObjectIdentifier contentType;
    private ASN1Any content;

    /**
     * A null content leaves the object without content; hasContent() then returns false and
     * getContent() cannot be used.
     */
    public ContentInfo2(final ASN1ObjectIdentifier oid, final ASN1Parameters content) {
        super(ContentInfo2.class);
        this.contentType = oid;
        if (content != null) {
            if (content instanceof ASN1Any) {
                this.content = (ASN1Any)content;
            }
            else {
                // Re-encode the value so it is kept in its generic form
                try {
                    // Encoding then parsing a value built in memory is not expected to fail, so
                    // failure is treated as unreachable.
                    this.content = ASN1Any.parse(ASN1Decoder2.encode(content));
                }
                catch (ASN1Exception e) {
                    Asserts.unreachable("InvalidBERException while converting ASN1Value to ASN1Any");
                }
            }
        }
    }
    
    public ContentInfo2(final byte[] data) {
        this(ContentInfo2.DATA_OID, new Asn1OctetString(data));
    }
    
    public ContentInfo2(final SignedData data) {
        this(ContentInfo2.SIGNED_DATA_OID, data);
    }
    
    public ContentInfo2(final KeyAgreeRecipientInfo data) {
        this(ContentInfo2.ENVELOPED_DATA_OID, data);
    }
    
    public ContentInfo2(final RecipientKeyInfo data) {
        this(ContentInfo2.DIGESTED_DATA_OID, data);
    }
    
    public ContentInfo2(final SignedDataInfo data) {
        this(ContentInfo2.ENCRYPTED_DATA_OID, data);
    }
    
    public ASN1ObjectIdentifier getContentType() {
        return this.contentType;
    }
    
    public boolean hasContent() {
        return this.content != null;
    }
    
    // Decodes the content with the template that matches the content type
    public ASN1Parameters getContent() throws PKIXException {
        try {
            if (this.contentType.equals(ContentInfo2.DATA_OID)) {
                return this.content.decodeWith(Asn1OctetString.TEMPLATE);
            }
            if (this.contentType.equals(ContentInfo2.SIGNED_DATA_OID)) {
                return this.content.decodeWith(SignedData.TEMPLATE);
            }
            if (this.contentType.equals(ContentInfo2.ENVELOPED_DATA_OID)) {
                return this.content.decodeWith(KeyAgreeRecipientInfo.TEMPLATE);
            }
            if (this.contentType.equals(ContentInfo2.DIGESTED_DATA_OID)) {
                return this.content.decodeWith(RecipientKeyInfo.TEMPLATE);
            }
            if (this.contentType.equals(ContentInfo2.ENCRYPTED_DATA_OID)) {
                return this.content.decodeWith(SignedDataInfo.decoder);
            }
            return this.content;
        }
        catch (ASN1Exception e) {
            throw new PKIXException(e);
        }
    }
    
    /**
     * Fails with PKIXException rather than a cast error when the content type is not SIGNED_DATA.
     */
    public SignedData getSignedData() throws PKIXException {
        if (this.contentType.equals(ContentInfo2.SIGNED_DATA_OID)) {
            try {
                return (SignedData)this.content.decodeWith(SignedData.TEMPLATE);
            }
            catch (ASN1Exception ex) {
                throw new PKIXException(ex);
            }
        }
        throw new PKIXException("It is not a SIGNED_DATA");
    }
    
    public KeyAgreeRecipientInfo getEnvelopedData() throws PKIXException {
        if (this.contentType.equals(ContentInfo2.ENVELOPED_DATA_OID)) {
            try {
                return (KeyAgreeRecipientInfo)this.content.decodeWith(KeyAgreeRecipientInfo.TEMPLATE);
            }
            catch (ASN1Exception ex) {
                throw new PKIXException(ex);
            }
        }
        throw new PKIXException("It is not an ENVELOPED_DATA");
    }
    
    public ASN1Any getContentAny() {
        return this.content;
    }
    
    /**
     * Decoding failures are reported with code 2, the same code the other parse methods in this
     * package use.
     */
    public static ContentInfo2 parseContentInfo(final byte[] encoded) throws PKIXException {
        try {
            return (ContentInfo2)ASN1Decoder2.decode(ContentInfo2.TEMPLATE, encoded);
        }
        catch (ASN1Exception e) {
            throw new PKIXException(2, e);
        }
    }
    
    @Override
    public void encode(final ASN1Tag hint, final OutputStream target) throws IOException {
        final ASN1Encoder enc = new ASN1Encoder();
        enc.addElement(this.contentType);
        // A null content is passed through as is, so encoding depends on how the encoder treats a
        // missing tagged element.
        enc.addTaggedElement(ASN1Tag.contextSpecific(0L), this.content);
        enc.encode(hint, target);
    }
}
