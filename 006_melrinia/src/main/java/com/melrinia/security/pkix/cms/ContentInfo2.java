/*
 * Holds a content-type identifier and its content in generic ASN1Any form, and encodes them as a
 * sequence with the content under tag [0]. Each typed constructor picks the identifier from its
 * argument's class and passes both to the main constructor. That constructor converts any value
 * that is not already an ASN1Any by encoding it and parsing the bytes back. Reading goes the other
 * way: getContent and the typed getters decode the stored ASN1Any on every call, using the
 * template chosen by the content type, and turn DecodingException into PKIXException.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.asn1.ASN1Any;
import com.melrinia.util.Decoder2;
import com.melrinia.util.BerUtil;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.DecodingException;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.OctetStringValue;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.util.Asn1Assert;

import java.io.IOException;
import java.io.OutputStream;

public class ContentInfo2 extends TaggedPrimitive {

    /**
     * Content-type identifiers compared with equals in getContent and the typed getters; each
     * typed constructor uses one of them.
     */
    public static final PolicyOid DATA_OID = new PolicyOid
            (new long[]{1, 2, 840, 113549, 1, 7, 1});
    public static final PolicyOid SIGNED_DATA_OID = new PolicyOid
            (new long[]{1, 2, 840, 113549, 1, 7, 2});
    public static final PolicyOid ENVELOPED_DATA_OID = new PolicyOid
            (new long[]{1, 2, 840, 113549, 1, 7, 3});
    public static final PolicyOid DIGESTED_DATA_OID = new PolicyOid
            (new long[]{1, 2, 840, 113549, 1, 7, 5});
    public static final PolicyOid ENCRYPTED_DATA_OID = new PolicyOid
            (new long[]{1, 2, 840, 113549, 1, 7, 6});
    public static final Decoder2 TEMPLATE = new OtherKeyAttributeDecoder();
    private final PolicyOid contentType;
    /**
     * Null only when the constructor received null content; hasContent lets callers check this
     * before decoding.
     */
    private ASN1Any content;

    public ContentInfo2(final PolicyOid oid, final TaggedEncodable content) {
        super(ContentInfo2.class);
        this.contentType = oid;
        // Null content is accepted and leaves the field null.
        if (content != null) {
            if (content instanceof ASN1Any) {
                // An ASN1Any argument is stored directly, with no conversion.
                this.content = (ASN1Any)content;
            }
            else {
                // Re-encode the value so it is kept in its generic form
                try {
                    this.content = ASN1Any.parse(BerUtil.encode(content));
                }
                catch (DecodingException e) {
                    // Bytes just produced by BerUtil.encode are expected to parse, so a failure is
                    // reported through Asn1Assert.unreachable instead of being declared to
                    // callers.
                    Asn1Assert.unreachable("InvalidBERException while converting TaggedEncodable to ASN1Any");
                }
            }
        }
    }
    
    public ContentInfo2(final byte[] data) {
        // Wraps raw bytes in an octet string under DATA_OID; getContent decodes them back with
        // OctetStringValue.DECODER.
        this(ContentInfo2.DATA_OID, new OctetStringValue(data));
    }
    
    public ContentInfo2(final SignedData data) {
        this(ContentInfo2.SIGNED_DATA_OID, data);
    }
    
    /**
     * Each typed constructor pairs one argument class with one identifier, and getContent uses the
     * same pairing to choose a template. For example, a KeyAgreeRecipientInfo goes in under
     * ENVELOPED_DATA_OID and comes back through KeyAgreeRecipientInfo.TEMPLATE.
     */
    public ContentInfo2(final KeyAgreeRecipientInfo data) {
        this(ContentInfo2.ENVELOPED_DATA_OID, data);
    }
    
    public ContentInfo2(final RecipientKeyInfo data) {
        this(ContentInfo2.DIGESTED_DATA_OID, data);
    }
    
    public ContentInfo2(final SignedDataInfo data) {
        this(ContentInfo2.ENCRYPTED_DATA_OID, data);
    }
    
    public PolicyOid getContentType() {
        return this.contentType;
    }
    
    public boolean hasContent() {
        return this.content != null;
    }
    
    // Decodes the content with the template that matches the content type
    public TaggedEncodable getContent() throws PKIXException {
        // The checks run in order and stop at the first matching identifier; nothing decoded is
        // kept, so each call decodes again.
        try {
            if (this.contentType.equals(ContentInfo2.DATA_OID)) {
                return this.content.decodeWith(OctetStringValue.DECODER);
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
            // An unrecognized content type returns the stored ASN1Any itself, undecoded.
            return this.content;
        }
        catch (DecodingException e) {
            throw new PKIXException(e);
        }
    }
    
    /**
     * Unlike getContent, rejects any other content type with a PKIXException instead of returning
     * the generic value.
     */
    public SignedData getSignedData() throws PKIXException {
        if (this.contentType.equals(ContentInfo2.SIGNED_DATA_OID)) {
            try {
                return (SignedData)this.content.decodeWith(SignedData.TEMPLATE);
            }
            catch (DecodingException ex) {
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
            catch (DecodingException ex) {
                throw new PKIXException(ex);
            }
        }
        throw new PKIXException("It is not an ENVELOPED_DATA");
    }
    
    public ASN1Any getContentAny() {
        return this.content;
    }
    
    public static ContentInfo2 parseContentInfo(final byte[] encoded) throws PKIXException {
        try {
            return (ContentInfo2)BerUtil.decode(ContentInfo2.TEMPLATE, encoded);
        }
        catch (DecodingException e) {
            // Decoding failures are wrapped with code 2; the cast above expects TEMPLATE to
            // produce a ContentInfo2.
            throw new PKIXException(2, e);
        }
    }
    
    @Override
    public void encode(final Asn1Tag hint, final OutputStream target) throws IOException {
        // The identifier is written first, then the content inside an element tagged [0]; hint
        // carries the caller's tag choice to the outer sequence.
        final ASN1Sequence enc = new ASN1Sequence();
        enc.add(this.contentType);
        enc.addTaggedElement(Asn1Tag.valueOf(0L), this.content);
        enc.encode(hint, target);
    }
}
