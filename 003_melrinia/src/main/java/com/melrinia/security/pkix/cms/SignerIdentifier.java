/*
 * A two-way choice that names a signer either by an IssuerAndSerialNumber or by a subject key
 * identifier octet string. The variant is held in type and the value in the inherited inner field.
 * Because the constructor is private, code outside this class can get instances only through the
 * two factories. When encoding, the subject key identifier is written under context tag 0 and
 * IssuerAndSerialNumber keeps its own tag, and getTag reports the same choice.
 */
package com.melrinia.security.pkix.cms;

import com.melrinia.security.pkix.exception.PKIXException;
import com.melrinia.security.pkix.primitive.TaggedPrimitive;
import com.melrinia.util.Asn1Assert;
import com.melrinia.util.Asn1Tag;
import com.melrinia.util.BerUtil;
import com.melrinia.util.DecodingException;
import com.melrinia.util.Decoder2;
import com.melrinia.util.OctetStringValue;
import com.melrinia.util.TaggedEncodable;

import java.io.IOException;
import java.io.OutputStream;

public final class SignerIdentifier extends TaggedPrimitive {
    public static final Decoder2 PARSER=new SignerIdentifierDecoder();

    public static  enum Type {
        ISSUER_AND_SERIALNUMBER,SUBJECT_KEY_IDENTIFIER
    }
    
    private final Type type;
    
    private SignerIdentifier(Type type,TaggedEncodable value) {
        super(SignerIdentifier.class,value);
        this.type=type;
    }
    
    /**
     * Decodes the whole array with PARSER and casts the result. A DecodingException becomes a
     * PKIXException carrying INCORRECT_DECODING_ASN1 and the original cause.
     */
    public static SignerIdentifier decode(byte [] data) throws PKIXException{
        try {
            return (SignerIdentifier) BerUtil.decode(PARSER, data);
        } catch (DecodingException e) {
            throw new PKIXException(PKIXException.INCORRECT_DECODING_ASN1, e);
        }
    }
    
    public static SignerIdentifier ofIssuerAndSerialNumber(IssuerAndSerialNumber issuerAndSerialNumber){
        return new SignerIdentifier(Type.ISSUER_AND_SERIALNUMBER, issuerAndSerialNumber);
    }
    
    public static SignerIdentifier ofSubjectKeyIdentifier(OctetStringValue subjectKeyIdentifier){
        return new SignerIdentifier(Type.SUBJECT_KEY_IDENTIFIER, subjectKeyIdentifier);
    }
    
    public final Type getType(){
        return type;
    }
    
    /**
     * Returns null rather than throwing when the other variant is held, so check getType first.
     */
    public final IssuerAndSerialNumber getIssuerAndSerialNumber(){
        if(type==Type.ISSUER_AND_SERIALNUMBER){
            return (IssuerAndSerialNumber)inner;
        }else{
            return null;
        }
    }
    
    public final OctetStringValue getSubjectKeyIdentifier(){
        if(type==Type.SUBJECT_KEY_IDENTIFIER){
            return (OctetStringValue)inner;
        }else{
            return null;
        }
    }

    @Override
    public final Asn1Tag getTag() {
        // Must agree with encode(OutputStream): tag 0 for the key identifier variant, and
        // IssuerAndSerialNumber's own TAG otherwise.
        if(type==Type.SUBJECT_KEY_IDENTIFIER){
            return Asn1Tag.valueOf(0L);
        }else{
            Asn1Assert.assertTrue(type==Type.ISSUER_AND_SERIALNUMBER);
            return IssuerAndSerialNumber.TAG;
        }
    }

    @Override
    public final void encode(OutputStream out) throws IOException {
        if(type==Type.SUBJECT_KEY_IDENTIFIER){
            // Passes context tag 0 to the inner octet string's encode, whereas the issuer variant
            // below is encoded with its own tag.
            inner.encode(Asn1Tag.valueOf(0L), out);
        }else{
            Asn1Assert.assertTrue(type==Type.ISSUER_AND_SERIALNUMBER);
            inner.encode(out);
        }
    }

    @Override
    public final void encode(Asn1Tag asn1Tag, OutputStream out) throws IOException {
        // The tag passed in is ignored, because a CHOICE cannot be retagged implicitly. Output
        // always uses the variant tag that encode(OutputStream) selects.
        encode(out);
    }
    
    
}
