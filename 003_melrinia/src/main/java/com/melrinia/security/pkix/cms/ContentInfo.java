/*
 * Pairs a content-type object identifier with one content value and encodes them as a SEQUENCE,
 * with the content under explicit context tag [0]. The content is kept as a generic Asn1Value.
 * Typed content is re-encoded and parsed into that form at construction, and it is decoded back
 * into a typed object only when a getter asks for it, with the decoder chosen by the content type.
 * The public constants are the PKCS #7 content-type identifiers. They drive both that choice and
 * the convenience constructors. The static decode reads whole structures through CODEC.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.Asn1Value;
import com.melrinia.util.ASN1Sequence;
import com.melrinia.util.BerUtil;
import com.melrinia.util.Decoder2;
import com.melrinia.util.DecodingException;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.PolicyOid;
import com.melrinia.util.TaggedEncodable;
import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.PrimitiveBase;

import java.io.IOException;
import java.io.OutputStream;

public class ContentInfo extends PrimitiveBase{
    
    public static final PolicyOid DATA=new PolicyOid(new long[] {1,2,840,113549,1,7,1});
    public static final PolicyOid SIGNED_DATA=new PolicyOid(new long[] {1,2,840,113549,1,7,2});
    public static final PolicyOid ENVELOPED_DATA=new PolicyOid(new long[] {1,2,840,113549,1,7,3});
    public static final PolicyOid DIGESTED_DATA=new PolicyOid(new long[] {1,2,840,113549,1,7,5});
    public static final PolicyOid ENCRYPTED_DATA=new PolicyOid(new long[] {1,2,840,113549,1,7,6});
    
    private final PolicyOid contentType;
    /**
     * This is null when the object was built with null content. getContent always reads it, and
     * the typed getters read it once the type matches, without a null check, so call hasContent
     * first.
     */
    private Asn1Value content;
    
    public ContentInfo(PolicyOid contentType, TaggedEncodable content){
        super(ContentInfo.class);
        this.contentType=contentType;
        // A value that is already an Asn1Value is kept as is. Any other encodable is encoded and
        // the bytes decoded into the generic form, so all content is stored the same way.
        if(content!=null){
            if(content instanceof Asn1Value){
                this.content=(Asn1Value)content;
            }else
                try{
                    // Re-encode the value and wrap it as a generic ASN.1 value
                    this.content=Asn1Value.decode(BerUtil.getEncoded(content));
                }catch(DecodingException ex){
                    // Bytes just produced by BerUtil.getEncoded are expected to decode, so a
                    // failure here is asserted as unreachable rather than reported to the caller.
                    Asn1Assert.unreachable("InvalidBERException while converting ASN1Value to ASN1Any");
                }
        }
    }
    
    public ContentInfo(byte[] data){
        // Raw bytes are wrapped as an OCTET STRING and labelled with the DATA type.
        this(DATA,new OctetStringValue(data));
    }
    
    public ContentInfo(SignedData data){
        this(SIGNED_DATA,data);
    }
    
    public ContentInfo(EnvelopedData data){
        this(ENVELOPED_DATA,data);
    }
    
    public ContentInfo(DigestedData2 data){
        this(DIGESTED_DATA,data);
    }
    
    public ContentInfo(DigestedData data){
        this(ENCRYPTED_DATA,data);
    }

    public PolicyOid getContentType(){
        return contentType;
    }
    
    public boolean hasContent(){
        return content!=null;
    }
    
    /**
     * The decoder is picked by content type. For example, SIGNED_DATA yields a SignedData parsed
     * with SignedData.TEMPLATE, while an unrecognised type returns the stored generic value
     * undecoded. Nothing is cached, so each call decodes again.
     */
    public TaggedEncodable getContent() throws PKIXException{
        
        try {
            TaggedEncodable data;
            
            if(contentType.equals(DATA))
                data=content.decodeWith(OctetStringValue.DECODER);
            else if(contentType.equals(SIGNED_DATA))
                data=content.decodeWith(SignedData.TEMPLATE);
            else if(contentType.equals(ENVELOPED_DATA))
                data=content.decodeWith(EnvelopedData.TEMPLATE);  
            else if(contentType.equals(DIGESTED_DATA))
                data=content.decodeWith(DigestedData2.PARSER);
            else if(contentType.equals(ENCRYPTED_DATA))
                data=content.decodeWith(DigestedData.PARSER);
            else
                data=this.content;

            return data;
        } catch (DecodingException ex) {
            throw new PKIXException(ex);
        }
    }
    
    /**
     * Unlike getContent, this refuses any other content type with a PKIXException instead of
     * returning something else.
     */
    public SignedData getSignedData() throws PKIXException{
        SignedData data=null;
        if(contentType.equals(SIGNED_DATA))
            try {
                data=(SignedData) content.decodeWith(SignedData.TEMPLATE);
            } catch (DecodingException ex) {
                throw new PKIXException(ex);
            }
        else
            throw new PKIXException("It is not a SIGNED_DATA");
        
        return data;
    }
    
    /**
     * Same contract as getSignedData, but for the ENVELOPED_DATA type and the EnvelopedData
     * template.
     */
    public EnvelopedData getEnvelopedData() throws PKIXException{
        EnvelopedData data=null;
        if(contentType.equals(ENVELOPED_DATA))
            try {
                data=(EnvelopedData) content.decodeWith(EnvelopedData.TEMPLATE);
            } catch (DecodingException ex) {
                throw new PKIXException(ex);
            }
        else
            throw new PKIXException("It is not a SIGNED_DATA");
        
        return data;
    }
    
    public Asn1Value getRawContent(){
        return content;
    }
    
    /**
     * Decoder used by decode; its result is cast to ContentInfo.
     */
    public static final Decoder2 CODEC=new ContentEncryptionTemplate();
    
    public static ContentInfo decode(byte [] data) throws PKIXException{
        
        try {
            return (ContentInfo) BerUtil.decode(CODEC,data);
        } catch (DecodingException ex) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1,ex);
        }
    }

    @Override
    public void encode(Asn1Tag tag, OutputStream out) throws IOException {
        
        ASN1Sequence sequence=new ASN1Sequence();
        sequence.addElement(contentType);
        // The explicit [0] wrapper keeps the content's own tag inside it, so a reader can decode
        // the content with its own decoder later.
        sequence.addExplicit(Asn1Tag.valueOf(0),content);
        
        sequence.encode(tag, out);
    }

}
